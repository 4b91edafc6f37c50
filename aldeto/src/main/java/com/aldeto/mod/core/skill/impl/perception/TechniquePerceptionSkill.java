/*
 * Defines a passive perception skill that cannot be switched on while the "detection" skill is
 * enabled, and that costs MP and grants experience while it stays on. The static getRange
 * overloads turn a level, and optionally an entity's size, into a block radius. onToggle checks
 * the detection skill before passing the new state to the player's spider data. When f_46443_ is
 * false, onTick charges one MP and awards experience once every 20 counts of m_46467_(), and it
 * disables the skill once MP runs out. The remaining overrides return constant tuning numbers and
 * tooltip text.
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

public class TechniquePerceptionSkill extends Skill {
    // Scaling: 5 blocks at level 1 to 20 blocks at level 10
    private static final double RANGE_BASE = 5.0;
    /**
     * Stored as 50/30 so that the nine level steps above level 1 add exactly 15 blocks, which
     * gives 20 blocks at level 10.
     */
    private static final double RANGE_PER_LEVEL = 50.0 / 30.0;  // = 5/3 ≈ 1.67 blocks per level

    public TechniquePerceptionSkill() {
        super("technique_perception", "Technique Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/technique_perception.png"),
                SkillType.PASSIVE, false, "Perception");
    }

    /**
     * Calculate perception range based on skill level
     * Formula: 5 + (level - 1) * (5/3) blocks
     * Level 1: 5 blocks
     * Level 5: ~11.7 blocks
     * Level 10: 20 blocks
     */
    public static double getRange(int level) {
        // Levels below 1, including 0 and negatives, are clamped to 1, so the range never falls
        // under RANGE_BASE. There is no upper clamp, so level 13 yields 25 blocks.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }

    /**
     * Get range with player size multiplier applied
     */
    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        // A null owner skips the size scaling and gets the plain level-based range.
        if (owner == null) return baseRange;

        // Scale with half of the larger of width and height
        double size = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        // The multiplier is 0.5 plus half of the larger of the two values. A larger value of 1.0
        // leaves the range unchanged, while 1.8 makes the multiplier 1.4, turning 5 blocks at
        // level 1 into 7.
        return baseRange * (0.5 + size);
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {

            // Prevent activation if detection is active
            SkillInstance detectionInstance = data.getSkillInstance("detection");
            // Only an attempt to turn the skill on is blocked, so turning it off always reaches
            // onPerceptionSkillToggled. A missing detection instance counts as inactive.
            if (active && detectionInstance != null && detectionInstance.isEnabled()) {
                // Force disable if trying to turn on
                if (instance != null) {
                    // Reverts the instance to disabled so the rejected activation does not stick.
                    // A null instance skips this step.
                    instance.setEnabled(false);
                }
                // The warning goes only to ServerPlayer instances; other Player types are refused
                // without a message.
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(
                            Component.m_237113_("§cCannot enable Technique Perception while Detection is active!"),
                            true
                    );
                }
                // Returning here means onPerceptionSkillToggled is never called for the rejected
                // activation.
                return;
            }

            data.onPerceptionSkillToggled(active);
        });
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The enabled state is read from the stored instance, not from the onTick arguments,
            // so a skill that onToggle or MP exhaustion disabled stops charging at once.
            SkillInstance instance = data.getSkillInstance("technique_perception");
            if (instance != null && instance.isEnabled()) {
                if (!player.m_9236_().f_46443_) {
                    // Upkeep and experience both run once per 20 counts of m_46467_(), not on
                    // every call.
                    if (player.m_9236_().m_46467_() % 20 == 0) {
                        // Check if player has enough MP for the upkeep cost
                        if (!data.consumeMP(1)) {
                            // Not enough MP - disable the skill
                            instance.setEnabled(false);
                            // Disabling here skips this cycle's experience. Unlike onToggle, it
                            // does not call onPerceptionSkillToggled.
                            return;
                        }

                        // Apply title bonus
                        float baseGain = this.getBaseGain();
                        if (data.hasTitle("Ruler of Sloth")) {
                            baseGain *= 1.1f;
                        }

                        // Apply level factor
                        float levelFactor = 1.0f / (1.0f + (level * 0.1f));

                        // The int cast truncates. At level 1 the gain is 3 × (1 / 1.1) ≈ 2.73,
                        // giving 2 EXP; at level 10 it is 3 × 0.5 = 1.5, giving 1.
                        instance.addExperience((int)(baseGain * levelFactor), player);
                    }
                }
            }
        });
    }

    @Override
    public int getCooldown(int level) {
        return 0;  // No cooldown for passive skill
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() {
        return 0;  // Passive skill, no per-use MP cost (has ongoing upkeep cost)
    }

    @Override
    public String getDescription() {
        return "Before the blade falls, the intention fires — this sense pierces the veil to reveal combat intent. Creatures whose hands move toward violence or craft burn crimson to your awakening sight, their martial preparations laid bare.";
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
        // The tooltip restates the formulas in getRange, onTick and onToggle but leaves out the
        // owner size scaling, so it must be edited by hand whenever those methods change.
        return List.of(
                "Passive Effect: Entities using items/attacking glow red through walls",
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
