package com.aldeto.mod.core.skill.impl.stat;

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
 * Instantaneous - Stat & Ability category
 *
 * You will naturally learn the skill "Instantaneous" by consuming 2000 SP Yellow.
 * Evolves into Instant Body at Level 10 proficiency.
 *
 * Effects (PASSIVE):
 *   - +10 SP Yellow at max proficiency level 10 (each proficiency level adds +1 SP)
 *
 * EXP:
 *   - Use SP: SP spent / 10 / levelPenalty
 *   - Max SP increases: round(8 / levelPenalty)
 *   - Cap for SP use: 50
 *   - levelPenalty = 1.0 + (level - 1) * 0.12
 *     → Lv1=1.0, Lv5=1.48, Lv8=1.84, Lv10=2.08
 */
public class InstantaneousSkill extends Skill {

    public InstantaneousSkill() {
        super(
                "instantaneous",
                "Instantaneous",
                new ResourceLocation("aldeto", "textures/gui/skills/instantaneous.png"),
                SkillType.PASSIVE,
                true,
                "Stat & Ability"
        );
    }

    @Override
    public java.util.List<String> getNaturalLearningConditions() {
        return java.util.List.of(
                "Naturally learned by consuming SP Yellow:",
                "Consume 2000 SP Yellow total"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("instantaneous");

            // A disabled skill returns here, so it never evolves.
            if (instance == null || !instance.isEnabled()) return;

            // Evolution check - at max level AND has enough EXP AND can evolve
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                evolve(player, data, instance);
            }
        });
    }

    /**
     * Get SP Bonus Correction value based on current proficiency level
     * Formula: +1 per proficiency level
     *
     * @param level Current proficiency level (1-10)
     * @return Bonus Correction value (1-10)
     */
    public static int getSpPlusCorrection(int level) {
        // Not clamped, so a level above 10 gives more than 10.
        return level;  // Level 1-10 gives +1 to +10
    }

    /**
     * Award use EXP (call this when SP is consumed)
     * Formula: round(spSpent / 10 / levelPenalty), cap 50
     *
     * @param player Player using SP
     * @param instance SkillInstance to award EXP to
     * @param spSpent Total SP spent
     */
    public static void awardConsumeExp(Player player, SkillInstance instance, int spSpent) {
        if (instance == null || !instance.isEnabled()) return;

        // Penalty is 1.0 at Lv1 and 2.08 at Lv10.
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.12f;
        // 200 SP gives 20 EXP at Lv1 and round(9.6) = 10 at Lv10. A spend of 0 still gives 1. At
        // Lv1 the cap is hit from 495 SP.
        int expGain = Math.min(50, Math.max(1, Math.round(spSpent / 10.0f / levelPenalty)));  // Floor 1, cap 50
        instance.addExperience(expGain, player);
    }

    /**
     * Award growth cycle EXP
     * gain = round(8 / levelPenalty), no cap
     *
     * @param player Player to award EXP for
     * @param instance SkillInstance to award EXP to
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;

        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.12f;
        int maxSpIncrease = 8;
        // 8 EXP at Lv1, and round(8 / 2.08) = 4 at Lv10.
        int expGain = Math.max(1, Math.round(maxSpIncrease / levelPenalty));  // Floor 1, no cap
        instance.addExperience(expGain, player);
    }

    /**
     * Evolve this skill into Instant Body
     * @param player Player using this skill
     * @param data PlayerSpiderData
     * @param old Instantaneous skill instance
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // 1. Check if skill was enabled before
        boolean wasEnabled = old.isEnabled();

        // 2. COMPLETELY remove Instantaneous skill
        data.removeSkill("instantaneous");

        // 3. Add Instant Body skill with level 1
        data.addSkill("instant_body", 1);

        // 4. Set enabled status if it was enabled
        SkillInstance newSkill = data.getSkillInstance("instant_body");
        // evolve is called only for an enabled instance, so wasEnabled is true here. If no new
        // instance exists, the notification below is still sent.
        if (newSkill != null) {
            newSkill.setEnabled(wasEnabled);
        }

        // 5. Send evolution notification
        if (player instanceof ServerPlayer sp) {
            // The notification and the client sync both happen only for a ServerPlayer.
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Instantaneous: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Instant Body: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(sep);

            // 6. Sync data to client
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive - no cooldown
    }

    @Override
    public float getBaseGain() {
        return 2.0f;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public String getDescription() {
        return "Your spiritual reserves deepen through relentless exertion. Each time you push your SP to its limits, your capacity expands, as if an invisible spring within you grows ever larger.";
    }

    // ========== Evolution System (Override Defaults) ==========

    @Override
    public float getBaseExp() {
        return 36.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.60f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public java.util.List<String> getEvolutionChain() {
        // Lists both later stages in order, but evolve itself only advances one step, to
        // instant_body.
        return java.util.List.of("instant_body", "ultimate_movement");
    }

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
                "Passive Effect: +10 SP Yellow at max level (+1 SP per skill level)",
                "",
                "EXP Sources:",
                "  • Use SP: round(SP_spent / 10 / levelPenalty), capped at 50",
                "  • Max SP increases: round(8 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.12",
                "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
