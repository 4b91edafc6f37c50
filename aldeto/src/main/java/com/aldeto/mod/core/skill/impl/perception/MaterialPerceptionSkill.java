/*
 * Passive perception skill that, while enabled, takes 1 MP per second from the player's spider
 * data and grants EXP for each second it pays for. Enabling goes through onToggle, which refuses
 * while the player's "detection" instance is enabled and otherwise passes the change to
 * onPerceptionSkillToggled. onTick reads the same "material_perception" instance every tick, and
 * switches it off when MP runs out. The two static getRange overloads give the level-scaled
 * radius, optionally scaled by an owner entity's size, for callers elsewhere.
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

public class MaterialPerceptionSkill extends Skill {

    // Range scaling: Level 1 = 5 blocks, Level 10 = 20 blocks (linear)
    private static final double RANGE_BASE = 5.0;
    /**
     * Slope that makes level 1 give 5 and level 10 give 20: 15 blocks spread over 9 level steps,
     * so level 4 gives 5 + 1.667 × 3 = 10.
     */
    private static final double RANGE_PER_LEVEL = (20.0 - 5.0) / (10.0 - 1.0); // ~1.667 blocks per level

    public MaterialPerceptionSkill() {
        super("material_perception", "Material Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/material_perception.png"),
                SkillType.PASSIVE, false, "Perception");
    }

    /**
     * Calculate the material perception range given the skill level.
     * Lv1 = 5 blocks, Lv10 = 20 blocks.
     */
    public static double getRange(int level) {
        // Levels below 1 are clamped to 1, so level 0 or a negative level gives 5. There is no
        // upper clamp, so level 13 gives 25.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }

    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        // A null owner falls back to the unscaled level range.
        if (owner == null) return baseRange;
        // Half of the larger of the owner's two size values. The multiplier 0.5 + size is 1 when
        // that larger value is 1. A larger value of 2 raises a level-1 range from 5 to 7.5, and
        // anything under 1 shrinks it.
        double size = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        return baseRange * (0.5 + size);
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Check if Detection is active - mutual exclusion
            SkillInstance detectionInstance = data.getSkillInstance("detection");
            // Only enabling is refused, and only while the detection instance exists and is
            // enabled. Disabling always reaches onPerceptionSkillToggled.
            if (active && detectionInstance != null && detectionInstance.isEnabled()) {
                // Cannot enable if Detection is active
                if (instance != null) {
                    instance.setEnabled(false);
                }
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(
                            Component.m_237113_("§cCannot enable Material Perception while Detection is active!"),
                            true
                    );
                }
                // Returning here skips onPerceptionSkillToggled, so no exclusion logic runs for a
                // refused enable.
                return;
            }
            
            // Apply mutual exclusion and toggle
            data.onPerceptionSkillToggled(active);
        });
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("material_perception");
            // The skill's own enabled flag decides whether anything happens, not the tick
            // arguments. A missing instance counts as off.
            if (instance == null || !instance.isEnabled()) return;

            // Only on server
            if (player.m_9236_().f_46443_) return;

            // Only process maintenance logic every 20 ticks (1 second)
            if (player.m_9236_().m_46467_() % 20 != 0) return;

            // Material Perception costs 1 MP per second (tick-based)
            if (!data.consumeMP(1)) {
                // Running out of MP switches the skill off and grants no EXP for that second. The
                // player has to enable it again.
                instance.setEnabled(false);
                return;
            }

            // Grant EXP for maintaining the skill
            float baseGain = this.getBaseGain();

            // Apply title bonus
            if (data.hasTitle("Ruler of Sloth")) {
                baseGain *= 1.1f;
            }

            // Diminishing returns based on level
            float levelFactor = 1.0f / (1.0f + level * 0.1f);
            // The float product is truncated. Level 1 gives 3 / 1.1 ≈ 2.73, so 2 EXP per second;
            // level 10 gives 3 / 2 = 1.5, so 1.
            instance.addExperience((int)(baseGain * levelFactor), player);
        });
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    /**
     * Returns 0 because MP is charged per second in onTick rather than per use.
     */
    @Override
    public int getMpCost() {
        // Passive skill - costs 1 MP per second (tick-based)
        return 0;
    }

    @Override
    public String getDescription() {
        return "The miner's true companion. Beyond walls of earth and stone, "
                + "precious ores and rare materials shimmer with an inner radiance visible only to "
                + "those who possess this gift. Silver flames trace the veins of wealth hidden from "
                + "ordinary sight, beckoning the worthy forward to fortune.";
    }

    @Override
    public float getBaseExp() {
        return 40.0f;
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
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Material blocks (ores) glow silver through walls",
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
