package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * "Pride" — the final tier in the Desire chain.
 *
 * Pride is learned via evolution from Dignity at max level, NOT directly
 * from combat or purchase.
 *
 * Effects:
 *   - Boosts EXP gain for all skill EXP progression by 50%
 *   - Boosts player EXP gain by 50%
 *   - Expands growth capacity for all stats by 50%
 */
public class PrideSkill extends Skill {

    public PrideSkill() {
        super(
                "pride",
                "Pride",
                new ResourceLocation("aldeto", "textures/gui/skills/pride.png"),
                SkillType.PASSIVE,
                false,
                "Other"
        );
    }

    // ═══════════════════════════════════════════════════════════════
    //  STATIC QUERY HELPERS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Returns the pride level for a player, or 0 if not present.
     */
    public static int getPrideLevel(Player player) {
        // Any missing link (player, capability data or skill instance) yields 0, so callers need
        // no null checks.
        if (player == null) return 0;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;

        SkillInstance instance = data.getSkillInstance("pride");
        // The stored level is returned as is. hasPride counts only levels above 0 as owning the
        // skill.
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Whether the player currently has Pride.
     */
    public static boolean hasPride(Player player) {
        return getPrideLevel(player) > 0;
    }

    /**
     * Returns the EXP multiplier for skill EXP gain: 1.5f if player has Pride, 1.0f otherwise.
     */
    public static float getSkillExpMultiplier(Player player) {
        // Flat 1.5 regardless of level. With getMaxLevel() at 1 there is no higher level to scale
        // with. Example: 200 skill EXP becomes 300.
        return hasPride(player) ? 1.5f : 1.0f;
    }

    /**
     * Returns the EXP multiplier for player EXP gain: 1.5f if player has Pride, 1.0f otherwise.
     */
    public static float getPlayerExpMultiplier(Player player) {
        // Same flat factor as the skill EXP multiplier, but kept separate so the two can change
        // independently.
        return hasPride(player) ? 1.5f : 1.0f;
    }

    // ═══════════════════════════════════════════════════════════════
    //  SKILL CONFIGURATION
    // ═══════════════════════════════════════════════════════════════

    @Override public int getMaxLevel() { return 1; }
    @Override public int getBaseCost() { return -1; } // evolution-only
    @Override public float getBaseGain() { return 0.0f; }
    @Override public float getBaseExp() { return 30.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 0.9f; }

    @Override
    public String getDescription() {
        // Text only. Of the effects described, this class computes just the two EXP multipliers.
        return "n% of the power to reach godhood. Upon acquiring, experience points and proficiency " +
                "will greatly increase, along with improved growth capacity for every ability. In " +
                "addition, the user will gain the ability to surpass the W system and interfere with " +
                "the MA Field.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Boosts all skill EXP gain by 50%",
                "Passive Effect: Boosts player EXP gain by 50%",
                "Passive Effect: Boosts growth capacity for all stats by 50%",
                "",
                "Final tier of the Desire chain.",
                "Cannot be learned through combat or purchase.",
                "Only attainable through evolution from Dignity at max level."
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Evolve from Dignity at max level",
                "Cannot be learned through combat or purchase"
        );
    }
}
