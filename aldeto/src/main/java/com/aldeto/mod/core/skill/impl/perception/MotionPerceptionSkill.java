/*
 * Passive perception skill with the same rules as Material Perception: while its
 * "motion_perception" instance is enabled, it costs 1 MP per second and earns EXP for each paid
 * second. onToggle refuses to enable it while the "detection" instance is enabled, and otherwise
 * passes the change to onPerceptionSkillToggled. onTick does the server-side billing and turns the
 * skill off when MP runs out. getRange gives the level-scaled radius, optionally scaled by an
 * owner entity's size.
 */
package com.aldeto.mod.core.skill.impl.perception;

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

public class MotionPerceptionSkill extends Skill {

    private static final double RANGE_BASE = 5.0;
    /**
     * 15 extra blocks spread over the 9 steps from level 1 to 10, about 1.667 per level, so level
     * 10 reaches 20.
     */
    private static final double RANGE_PER_LEVEL = (20.0 - 5.0) / (10.0 - 1.0);

    public MotionPerceptionSkill() {
        super("motion_perception", "Motion Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/motion_perception.png"),
                SkillType.PASSIVE, false, "Perception");
    }

    public static double getRange(int level) {
        // Level is clamped to at least 1 but not capped: level 0 gives 5, level 4 gives 10 and
        // level 13 gives 25.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }

    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        if (owner == null) return baseRange;
        // Range is scaled by 0.5 plus half the owner's larger size value. A value of 1 leaves it
        // unchanged and a value of 3 doubles it.
        double size = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        return baseRange * (0.5 + size);
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance detectionInstance = data.getSkillInstance("detection");
            // Only enabling is blocked, and only while detection exists and is enabled.
            if (active && detectionInstance != null && detectionInstance.isEnabled()) {
                if (instance != null) {
                    instance.setEnabled(false);
                }
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(
                            Component.m_237113_("§cCannot enable Motion Perception while Detection is active!"),
                            true
                    );
                }
                // Returning skips onPerceptionSkillToggled, so no exclusion logic runs for a
                // refused enable.
                return;
            }
            
            data.onPerceptionSkillToggled(active);
        });
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("motion_perception");
            if (instance == null || !instance.isEnabled()) return;

            // Checked after the enabled test. Client calls stop here, so MP and EXP change only on
            // the server.
            if (player.m_9236_().f_46443_) return;

            // Gated on the level's time counter, so billing happens on ticks where that counter is
            // a multiple of 20.
            if (player.m_9236_().m_46467_() % 20 != 0) return;

            if (!data.consumeMP(1)) {
                // Failing to pay disables the skill until it is enabled again, and no EXP is
                // granted for that second.
                instance.setEnabled(false);
                return;
            }

            float baseGain = this.getBaseGain();

            if (data.hasTitle("Ruler of Sloth")) {
                baseGain *= 1.1f;
            }

            float levelFactor = 1.0f / (1.0f + level * 0.1f);
            // Truncated to int: level 1 yields 2 EXP per second (3 / 1.1 ≈ 2.73). With the Ruler
            // of Sloth title, level 10 yields 3.3 × 0.5 = 1.65, which is still 1.
            instance.addExperience((int)(baseGain * levelFactor), player);
        });
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 3f; }

    @Override
    public int getBaseCost() { return 100; }

    @Override
    public int getMpCost() { return 0; } // Tick-based: consumeMP(1) per second in onTick

    @Override
    public String getDescription() {
        return "A serpent's gift — the ability to sense the dance of motion even in stillness. "
                + "When creatures stir behind stone or shadow, their movements ripple through the "
                + "unseen currents around them, revealed to your watchful eyes as emerald flames "
                + "dancing in the dark.";
    }

    @Override
    public float getBaseExp() { return 40f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Moving entities glow green through walls",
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
