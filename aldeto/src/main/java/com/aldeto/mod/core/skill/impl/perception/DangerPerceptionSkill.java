/*
 * Passive skill whose detection radius comes from static getRange helpers for other code to use.
 * onTick only charges 1 MP every 20th tick and grants experience while enabled. onToggle refuses
 * enabling while the "detection" skill is enabled, switching this instance back off and sending
 * the player a message. Otherwise it reports the toggle to PlayerSpiderData through
 * onPerceptionSkillToggled. No bell or targeting logic lives in this class.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DangerPerceptionSkill extends Skill {
    private static final double RANGE_BASE = 5.0;
    /**
     * 5/3 blocks per level, so level 10 reaches 5 + 9 × 5/3 = 20 blocks.
     */
    private static final double RANGE_PER_LEVEL = 5.0 / 3.0;
    public DangerPerceptionSkill() {
        super("danger_perception", "Danger Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/danger_perception.png"), SkillType.PASSIVE, false, "Perception");
    }

    public static double getRange(int level) {
        // Levels below 1 clamp to 1, giving a floor of 5 blocks. Level 4 gives 5 + 3 × 5/3 = 10
        // blocks.
        return RANGE_BASE + (RANGE_PER_LEVEL * (Math.max(1, level) - 1));
    }

    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        if (owner == null) {
            return baseRange;
        }
        // The radius is half the larger of the owner's m_20205_ and m_20206_ values, and the base
        // range is multiplied by 0.5 + radius. A larger value of 2 gives a radius of 1 and a
        // factor of 1.5, so level 1 becomes 7.5 blocks. A radius of 0.5 leaves the range
        // unchanged.
        double entityRadius = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        return baseRange * (0.5 + entityRadius);
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean isEnabled){
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance detectionInstance = data.getSkillInstance("detection");
            // Only enabling is blocked. A blocked enable returns without calling
            // onPerceptionSkillToggled, while disabling always reports false.
            if (isEnabled && detectionInstance != null && detectionInstance.isEnabled()) {
                if (instance != null) {
                    instance.setEnabled(false);
                }
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(Component.m_237113_("§cCannot enable Danger Perception while Detection is active!"), true);
                }
                return;
            }
            data.onPerceptionSkillToggled(isEnabled);
        });
    }

    @Override
    public void onTick(Player player, int level, int mode){
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance != null && instance.isEnabled()){
                // The capability lookup runs whatever the f_46443_ flag is, but the MP charge and
                // experience happen only when it is clear and on every 20th tick.
                if (!player.m_9236_().f_46443_ && player.m_9236_().m_46467_() % 20 == 0) {
                    if (!data.consumeMP(1)){
                        instance.setEnabled(false);
                        return;
                    }
                    float amount = getBaseGain();
                    if (data.hasTitle("Ruler of Sloth")){
                        amount *= 1.1f;
                    }
                    // The result is truncated to an int. Level 1 gives 3 / 1.1 ≈ 2.73, so 2. Level
                    // 10 gives 3 × 0.5 = 1.5, or 1.65 with Ruler of Sloth, and both become 1.
                    float multiplier = 1.0f / (1.0f + (level * 0.1f));
                    instance.addExperience((int) (amount * multiplier), player);
                }
            }
        });
    }

    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 3.0f; }
    @Override public int getBaseCost() { return 100; }
    @Override public int getMpCost() { return 0; }
    @Override public String getDescription() {
        return "An ancient instinct awakens within you. When hostile intent focuses upon your form, a ethereal bell tolls to warn of the coming strike — whether from within the shadows or beyond the veil of stone. The mastery of this sense grows with each use, extending your awareness across greater distances.";
    }
    @Override public float getBaseExp() { return 40.0f; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.5f; }
    @Override public float getTypeModifier() { return 1.1f; }
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Bell sound when entity targets player",
                "  • Range: 5 blocks at Lv1, up to 20 blocks at Lv10",
                "  • Formula: 5 + (level - 1) × 1.67 blocks",
                "  • MP Cost: 1 per second while active",
                "",
                "EXP Sources: Tick-based while active",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + level × 0.1)",
                "  • EXP per second = baseGain × levelFactor",
                "  • Title Bonus: +10% EXP (Ruler of Sloth)",
                "",
                "Note: Cannot be enabled while Detection is active"
        );
    }
}
