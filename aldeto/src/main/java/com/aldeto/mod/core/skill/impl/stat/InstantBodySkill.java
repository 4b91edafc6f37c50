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
 * Instant Body - Stat & Ability category
 *
 * Evolves into Ultimate Movement at Level 10 proficiency
 *
 * Effects (PASSIVE):
 *   - +100 SP Yellow at max proficiency level 10 (each proficiency level adds +10 SP)
 *   - Each time character levels up, gain (skill level) SP Yellow (+1 to +10)
 *
 * EXP:
 *   - Use SP: SP spent / 20 / levelPenalty
 *   - Max SP increases: round(20 / levelPenalty)
 *   - Cap for SP use: 50
 *   - levelPenalty = 1.0 + (level - 1) * 0.15
 *     → Lv1=1.0, Lv5=1.60, Lv8=2.05, Lv10=2.35
 */
public class InstantBodySkill extends Skill {

    public InstantBodySkill() {
        super(
                "instant_body",
                "Instant Body",
                new ResourceLocation("aldeto", "textures/gui/skills/instant_body.png"),
                SkillType.PASSIVE,
                true,
                "Stat & Ability"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("instant_body");

            if (instance == null || !instance.isEnabled()) return;

            // Evolution check - at max level AND has enough EXP AND can evolve
            // This evolves to: Ultimate Movement
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                // Only an enabled instance reaches this point, so a disabled skill never evolves.
                evolve(player, data, instance);
            }
        });
    }

    /**
     * Get SP Bonus Correction value based on current proficiency level
     * Formula: 10 * current proficiency level
     *
     * @param level Current proficiency level (1-10)
     * @return Bonus Correction value (10-100)
     */
    public static int getSpPlusCorrection(int level) {
        // Not clamped, so a level above 10 gives more than 100.
        return level * 10;  // Level 5 = 50, Level 10 = 100
    }

    /**
     * Get Growth Correction value based on current proficiency level
     * Formula: +1 per skill level
     *
     * @param level Current skill level
     * @return SP gained per player level up (1-10)
     */
    public static int getGrowthCorrection(int level) {
        return level;  // Level 1-10 gives +1 to +10
    }

    /**
     * Award use EXP (call this when SP is consumed)
     * Formula: round(spSpent / 20 / levelPenalty), cap 50
     *
     * @param player Player using SP
     * @param instance SkillInstance to award EXP to
     * @param spSpent Total SP spent
     */
    public static void awardConsumeExp(Player player, SkillInstance instance, int spSpent) {
        if (instance == null || !instance.isEnabled()) return;

        // Penalty is 1.0 at Lv1 and 2.35 at Lv10.
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.15f;
        // 300 SP gives 15 EXP at Lv1 and round(6.38) = 6 at Lv10. A spend of 0 still gives 1. At
        // Lv1 the cap is hit from 990 SP (49.5 rounds to 50).
        int expGain = Math.min(50, Math.max(1, Math.round(spSpent / 20.0f / levelPenalty)));  // Floor 1, cap 50
        instance.addExperience(expGain, player);
    }

    /**
     * Award growth cycle EXP
     * gain = round(20 / levelPenalty), no cap
     *
     * @param player Player to award EXP for
     * @param instance SkillInstance to award EXP to
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;

        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.15f;
        int maxSpIncrease = 20;
        // 20 EXP at Lv1, and round(20 / 2.35) = 9 at Lv10.
        int expGain = Math.max(1, Math.round(maxSpIncrease / levelPenalty));  // Floor 1, no cap
        instance.addExperience(expGain, player);
    }

    /**
     * Evolve this skill into Ultimate Movement
     * @param player Player using this skill
     * @param data PlayerSpiderData
     * @param old Instant Body skill instance
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // 1. Check if skill was enabled before
        boolean wasEnabled = old.isEnabled();

        // 2. COMPLETELY remove Instant Body skill
        data.removeSkill("instant_body");

        // 3. Add Ultimate Movement skill with level 1
        data.addSkill("ultimate_movement", 1);

        // 4. Set enabled status if it was enabled
        SkillInstance newSkill = data.getSkillInstance("ultimate_movement");
        // evolve is called only for an enabled instance, so wasEnabled is true here. If no new
        // instance exists, the notification below is still sent.
        if (newSkill != null) {
            newSkill.setEnabled(wasEnabled);
        }

        // 5. Send evolution notification to player
        if (player instanceof ServerPlayer sp) {
            // The notification and the client sync both happen only for a ServerPlayer.
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Instant Body: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Ultimate Movement: LV. 1]")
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
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return -1; // Passive skill - no cost
    }

    @Override
    public String getDescription() {
        return "Your spiritual reserves have become a vast reservoir of stamina. With each breakthrough, the boundaries of your capacity shatter, and the growth of your SP accelerates beyond mortal limits.";
    }

    // ========== Evolution System (Override Defaults) ==========

    @Override
    public float getBaseExp() {
        return 54.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.90f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public java.util.List<String> getEvolutionChain() {
        return java.util.List.of("ultimate_movement");
    }

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
                "Passive Effect: +100 SP Yellow at max level (+10 SP per skill level)",
                "On Level Up: +[skill level] SP (e.g., Lv5 skill = +5 SP on character level up)",
                "",
                "EXP Sources:",
                "  • Use SP: round(SP_spent / 20 / levelPenalty), capped at 50",
                "  • Max SP increases: round(20 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  → Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }
}
