/*
 * A passive Perception skill that can be switched on only while the player's "detection" instance
 * is off. While it is on, it takes 1 MP and grants experience once every 20 values of m_46467_().
 * onToggle and onTick both reach the player's data through SpiderCapability and do nothing when
 * that data is absent. onTick reads the enabled flag that onToggle or an MP shortage clears. The
 * static getRange overloads turn a level, and optionally an entity's size, into a radius without
 * needing an instance.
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

public class PresencePerceptionSkill extends Skill {

    // Lv1=5格，每级 +1.67 格
    private static final double RANGE_BASE      = 5.0;
    /**
     * Chosen so that nine steps from Lv1 add exactly 15 blocks: Lv10 gives 5 + 9 × 5/3 = 20.
     */
    private static final double RANGE_PER_LEVEL = 5.0 / 3.0; // ≈1.67

    public PresencePerceptionSkill() {
        super(
                "presence_perception",
                "Presence Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/presence_perception.png"),
                SkillType.PASSIVE,
                false,
                "Perception"
        );
    }

    public static double getRange(int level) {
        // Levels below 1 are clamped to 1, so level 0 or a negative level gives the 5-block base,
        // while Lv4 gives 5 + 3 × 1.67 = 10.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }

    /**
     * Multiplies the level range by 0.5 plus half the larger of owner.m_20205_() and
     * owner.m_20206_(), and a null owner gets the plain range. For example, a larger value of 1.0
     * gives a factor of 1.0 and leaves the range unchanged, while 0.6 gives 0.8 and turns Lv1's 5
     * blocks into 4.
     */
    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        if (owner == null) return baseRange;
        double ownerSize = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        double sizeFactor = 0.5 + ownerSize;
        return baseRange * sizeFactor;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // 互斥检查：Perception 选择技能不能与 Detection 同时启用
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            SkillInstance detection = spiderData.getSkillInstance("detection");

            // 如果尝试启用但 Detection 已经启用，拒绝操作
            if (active && detection != null && detection.isEnabled()) {
                if (instance != null) {
                    instance.setEnabled(false);
                }
                // The warning goes out only for a ServerPlayer, but the flag is cleared either
                // way.
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(
                            Component.m_237113_("§cCannot enable Presence Perception while Detection is active!"),
                            true
                    );
                }
                return;
            }

            // 通知 PlayerSpiderData 更新其他 Perception 技能
            spiderData.onPerceptionSkillToggled(active);
        });
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            // Looks up its own instance by id instead of taking one as a parameter, so a flag
            // cleared by onToggle or by the MP check below is what stops the drain.
            SkillInstance instance = spiderData.getSkillInstance("presence_perception");

            if (instance == null || !instance.isEnabled()) {
                return;
            }

            if (player.m_9236_().f_46443_) {
                return;
            }

            // 每秒消耗 1 MP
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // When consumeMP(1) fails, the skill is disabled and the return skips experience
                // for that second.
                if (!spiderData.consumeMP(1)) {
                    instance.setEnabled(false);
                    return;
                }

                // 经验获取
                float baseGain = getBaseGain();

                // Ruler of Sloth 头衔：+10%
                if (spiderData.hasTitle("Ruler of Sloth")) {
                    baseGain *= 1.1f;
                }

                // Experience shrinks as the level rises, and the int cast truncates it. At Lv1, 3
                // / 1.1 ≈ 2.73 gives 2. At Lv10, 3 × 0.5 = 1.5 gives 1, and the title bonus only
                // lifts that to 1.65, which is still 1.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
        });
    }

    /**
     * Cooldown and per-use MP cost are both 0; the only MP this class takes is the per-second
     * charge in onTick.
     */
    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public float getBaseExp() {
        return 40f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public String getDescription() {
        return "An attunement to the pulse of life itself. Even through the densest stone, the warmth of living hearts echoes to your awakened senses. Creatures hidden in darkness or sealed behind walls glow with ethereal life-force, betraying their presence to your uncanny sight.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: All living entities glow cyan through walls",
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
