package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * ProbabilitySuperCorrectionSkill
 *
 * T2 passive equipable skill — evolution of Probability Correction.
 *
 * Passive effect (equipped):
 *   All chance-based skill procs have their chance multiplied by
 *   (1 + 0.10 * level), i.e. +10% per level instead of the T1 +5%.
 *   e.g. Lv1 = 1.10×, Lv5 = 1.50×, Lv10 = 2.00×.
 *
 * EXP sources:
 *   - +1 EXP per successful chance-based skill activation.
 *
 * Evolution:
 *   - Final evolution of the probability branch.
 *   - Cannot evolve further.
 */
public class ProbabilitySuperCorrectionSkill extends Skill {

    /**
     * This step is twice the T1 step of 0.05, so each level here adds as much as two T1 levels.
     */
    public static final float PROC_CHANCE_BONUS_PER_LEVEL = 0.10f; // +10% per level

    public ProbabilitySuperCorrectionSkill() {
        super("probability_super_correction",
              "Probability Super-Correction",
              new ResourceLocation("aldeto", "textures/gui/skills/probability_super_correction.png"),
              SkillType.PASSIVE,
              false,     // canEvolve = false (final evolution)
              "Passive");
    }

    // ─── Chance modifier ───────────────────────────────────────────────────────

    /**
     * Returns the multiplier that should be applied to any chance-based skill
     * proc chance roll while this passive skill is active.
     *
     * <p>Formula: 1.0 + 0.10 × level (Lv1=1.10×, Lv10=2.00×).
     *
     * @param level current level of this skill instance (1-10)
     * @return chance multiplier
     */
    public static float getProcChanceMultiplier(int level) {
        // For example, lv 3 gives 1.3 and level 0 gives 1.0. There is no clamp on level or result.
        return 1.0f + PROC_CHANCE_BONUS_PER_LEVEL * level;
    }

    // ─── EXP award helper ──────────────────────────────────────────────────────

    /**
     * Awards +1 EXP to Probability Super-Correction when a chance-based skill procs.
     *
     * @param player   the player procing a skill
     * @param instance the SkillInstance for Probability Super-Correction
     */
    public static void awardProcExp(Player player, SkillInstance instance) {
        // As with the T1 helper, the caller must pass the Super-Correction instance, since its id
        // is not checked.
        if (instance == null || !instance.isEnabled() || player == null) return;
        if (player.m_9236_().f_46443_) return;
        instance.addExperience(1, player);
    }

    // ─── Chance correction ─────────────────────────────────────────────────────

    /**
     * Applies the probability correction to a chance value directly.
     * If Probability Super-Correction is enabled, uses its +10%/level bonus.
     * Otherwise if Probability Correction is enabled, uses its +5%/level bonus.
     * Returns baseChance unchanged if neither is active.
     *
     * @param player     the player whose stats are checked
     * @param baseChance original proc chance (0.0–1.0)
     * @return adjusted chance after probability correction bonus
     */
    public static float applyChanceCorrection(Player player, float baseChance) {
        // A null player gets the chance back unchanged, as does a player with no spider data
        // (orElse below).
        if (player == null) return baseChance;

        return SpiderCapability.getSpiderData(player).map(data -> {
            // SuperCorrection takes priority over base Correction
            SkillInstance sc = data.getSkillInstance("probability_super_correction");
            // Super-Correction is checked first. If both tiers are enabled only its multiplier
            // applies, so the two never compound: 0.2 at sc lv 3 gives 0.26.
            if (sc != null && sc.isEnabled()) {
                return baseChance * getProcChanceMultiplier(sc.getLevel());
            }
            SkillInstance pc = data.getSkillInstance("probability_correction");
            if (pc != null && pc.isEnabled()) {
                // The fallback uses the T1 step of 5% per level, so 0.2 at lv 4 gives 0.24.
                return baseChance * ProbabilityCorrectionSkill
                        .getProcChanceMultiplier(pc.getLevel());
            }
            // The result is never clamped to 1.0. For example, 0.6 at Super-Correction lv 10 gives
            // 1.2.
            return baseChance;
        }).orElse(baseChance);
    }

    // ─── Skill metadata ────────────────────────────────────────────────────────

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 2.0f; }

    @Override
    public int getBaseCost() { return -1; }  // evolution-only; cannot be directly unlocked

    @Override
    public float getBaseExp() { return 50.0f; }

    @Override
    public float getGrowthRate() { return 1.8f; }

    @Override
    public float getDifficultyModifier() { return 1.0f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public String getDescription() {
        return "Your mastery of probability transcends mere correction. " +
               "You perceive the invisible threads of causality that govern chance itself, " +
               "bending them to your will. Every skill activation that once relied on fortune " +
               "now responds to your command — luck is no longer a factor, only inevitability.";
    }

    /** No further evolution from Probability Super-Correction. */
    @Override
    public List<String> getEvolutionChain() {
        // Returning an empty list agrees with canEvolve = false passed in the constructor.
        return List.of();
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Skill evolution from Probability Correction:",
            "Reach LV. 10 with 100% EXP on Probability Correction"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +10% to all proc chances per level",
            "  Lv1 = 1.10x proc chance, Lv10 = 2.00x proc chance",
            "",
            "Affects all chance-based skill activations",
            "  (Gale, Acid, Paralysis, Heavy, Dark, Flame, etc.)",
            "",
            "Final tier — cannot evolve further",
            "",
            "EXP Sources:",
            "  • Chance-based skill proc: 1 EXP per proc"
        );
    }
}
