package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * ProbabilityCorrectionSkill
 *
 * T1 passive equipable skill — understanding probability to correct the
 * randomness of chance-based skill activations.
 *
 * Passive effect (equipped):
 *   All chance-based skill procs have their chance multiplied by
 *   (1 + 0.05 * level), a small per-level improvement.
 *   e.g. Lv1 = 1.05×, Lv2 = 1.10×, Lv10 = 1.50×.
 *
 * EXP sources:
 *   - +1 EXP per successful chance-based skill activation (via awardProcExp).
 *
 * Evolution:
 *   - Auto-evolves into Probability Super-Correction when level maxes AND
 *     player accumulates enough EXP at the final tick.
 */
public class ProbabilityCorrectionSkill extends Skill {

    /**
     * This is public so callers can compute the bonus. The multiplier grows linearly by this step
     * per level.
     */
    public static final float PROC_CHANCE_BONUS_PER_LEVEL = 0.05f; // Lv1=1.05x, Lv10=1.50x

    public ProbabilityCorrectionSkill() {
        super("probability_correction",
              "Probability Correction",
              new ResourceLocation("aldeto", "textures/gui/skills/probability_correction.png"),
              SkillType.PASSIVE,
              true,          // canEvolve → Probability Super-Correction
              "Passive");
    }

    // ─── Passive tick ──────────────────────────────────────────────────────────

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // The client-side check runs before the capability lookup, so no data is read off the
        // server.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            // This tick only checks for evolution. It drains no MP and grants no EXP; EXP arrives
            // only through awardProcExp.
            if (instance == null || !instance.isEnabled()) return;

            // ── Evolution check ──────────────────────────────────────────────
            if (instance.isMaxLevel()
                    && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                // Evolution needs isMaxLevel, full required EXP and canSkillEvolve all at once.
                // Each is checked every server tick while the skill is enabled.
                evolve(player, data, instance);
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        String oldId = getId();
        String newId = "probability_super_correction";
        // This is captured before removeSkill. onTick calls evolve only for an enabled instance,
        // so it is true here.
        boolean wasEnabled = old.isEnabled();
        // The old skill is removed before the new one is added at level 1, so both ids are never
        // held together.
        data.removeSkill(oldId);
        data.addSkill(newId, 1);
        SkillInstance newInstance = data.getSkillInstance(newId);
        if (newInstance != null) newInstance.setEnabled(wasEnabled);

        if (player instanceof ServerPlayer sp) {
            PlayerEventHandler.removeSkillFromCapability(sp, oldId);
            Component sep = Component
                    .m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY,
                               ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component
                    .m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Probability Correction: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Probability Super-Correction: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(sep);
            // markDirty runs only for a ServerPlayer. The data swap above happens for any player.
            SpiderCapability.markDirty(sp);
        }
    }

    // ─── Chance modifier ───────────────────────────────────────────────────────

    /**
     * Returns the multiplier that should be applied to any chance-based skill
     * proc chance roll while this passive skill is active.
     *
     * <p>Formula: 1.0 + 0.05 × level (Lv1=1.05×, Lv10=1.50×).
     *
     * @param level current level of this skill instance (1-10)
     * @return chance multiplier (e.g. 1.10 at level 2)
     */
    public static float getProcChanceMultiplier(int level) {
        // There is no clamp. Level 0 gives 1.0 and level 20 gives 2.0, and since this is float
        // math, lv 10 comes out only approximately 1.5.
        return 1.0f + PROC_CHANCE_BONUS_PER_LEVEL * level;
    }

    // ─── EXP award helper (call from any chance-based skill on proc) ──────────

    /**
     * Awards +1 EXP to Probability Correction when a chance-based skill procs.
     * Does nothing unless Probability Correction is currently enabled.
     *
     * @param player   the player whose skill procced
     * @param instance the SkillInstance for Probability Correction
     */
    public static void awardProcExp(Player player, SkillInstance instance) {
        // The instance is taken from the caller with no id check, so it must be the Probability
        // Correction instance. A null value is ignored.
        if (instance == null || !instance.isEnabled() || player == null) return;
        if (player.m_9236_().f_46443_) return;
        // Every proc grants a flat 1 EXP, whatever the level and independent of getBaseGain.
        instance.addExperience(1, player);
    }

    // ─── Skill metadata ────────────────────────────────────────────────────────

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 2.0f; }

    @Override
    public int getBaseCost() { return 200; }

    @Override
    public float getBaseExp() { return 40.0f; }

    @Override
    public float getGrowthRate() { return 1.7f; }

    @Override
    public float getDifficultyModifier() { return 0.8f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public String getDescription() {
        return "Your understanding of probability deepens through combat. " +
               "The chaos of battle resolves into patterns — you learn to read " +
               "the flow of chance itself, tilting the odds of every skill's activation in your favor. " +
               "Each proc feels less like luck and more like inevitability.";
    }

    @Override
    public List<String> getEvolutionChain() {
        // This id must match the one ProbabilitySuperCorrectionSkill registers and the one evolve
        // adds.
        return List.of("probability_super_correction");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Derived from Hit:",
            "Reach LV. 10 with 100% EXP on Hit"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +5% to all proc chances per level",
            "  Lv1 = 1.05x proc chance, Lv10 = 1.50x proc chance",
            "",
            "Affects all chance-based skill activations",
            "",
            "Evolves into Probability Super-Correction at Lv10",
            "",
            "EXP Sources:",
            "  • Chance-based skill proc: 1 EXP per proc"
        );
    }
}
