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
 * Endurance - Grit that exceeds human limits.
 * Passive cultivation skill that enhances SP Red:
 * - Passive Effect: +100 SP Red at max level (+10 SP Red per skill level)
 * - On Level Up: +[skill level] SP Red (e.g., Lv5 skill = +5 SP Red on character level up)
 * - Growth rate based on XP gained when max SP Red increases + SP Red consumed
 *
 * Evolution: Endurance -> Fortune
 */
public class EnduranceSkill extends Skill {

    public EnduranceSkill() {
        super("endurance", "Endurance",
              new ResourceLocation("aldeto", "textures/gui/skills/endurance.png"),
              SkillType.PASSIVE, true, "Stat & Ability");
    }

    @Override
    public List<String> getBehavior() {
        // Keep these lines in step with awardConsumeExp and awardGrowthCycleExp below. The ~43%
        // figure is 1 / 2.35, the Lv10 penalty. The text does not mention the 1 XP floor.
        return List.of(
                "Passive Effect: +100 SP Red at max level (+10 SP Red per skill level)",
                "On Level Up: +[skill level] SP Red (e.g., Lv5 skill = +5 SP Red on character level up)",
                "",
                "EXP Sources:",
                "  \u2022 Consume SP Red (food): round(SP_spent / 20 / levelPenalty), capped at 50",
                "  \u2022 Max SP Red increases: round(20 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  \u2192 Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "Your red stamina has become a vast reservoir of endurance. " +
               "With each breakthrough, the boundaries of your capacity shatter, " +
               "and the growth of your SP (Red) accelerates beyond mortal limits.";
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // When player.m_9236_().f_46443_ is true this returns at once, so no skill data is read or
        // changed on that call.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            var instance = data.getSkillInstance("endurance");
            if (instance != null && instance.isEnabled()) {
                // All three conditions must hold on the same tick. This check runs every tick and
                // fetches the instance by id, so the level and modeIndex arguments are never used.
                if (instance.isMaxLevel() &&
                    instance.getExperience() >= instance.getRequiredExperience() &&
                    instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data,
                        SkillInstance oldSkill) {
        // evolve is only reached from onTick after isEnabled() has passed, so this is always true
        // there. It is read before removeSkill so that Fortune inherits the old enabled state.
        boolean wasEnabled = oldSkill.isEnabled();
        data.removeSkill("endurance");
        // Fortune starts at level 1, which matches the fixed "LV. 1" text in the message below.
        data.addSkill("fortune", 1);

        SkillInstance newSkill = data.getSkillInstance("fortune");
        // If no "fortune" instance exists after addSkill, the enabled flag is not carried over and
        // no error is raised.
        if (newSkill != null) newSkill.setEnabled(wasEnabled);

        // Evolution notification
        if (player instanceof ServerPlayer sp) {
            // The same separator frames the message above and below. The levels in the text are
            // fixed strings and are not read from either instance.
            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(separator);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(
                Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Endurance: LV. 10")
                        .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Fortune: LV. 1]")
                        .m_130940_(ChatFormatting.GREEN))
            );
            sp.m_213846_(separator);
            // This runs only for a ServerPlayer. For any other Player the skill swap above still
            // happens, but without this call.
            SpiderCapability.markDirty(sp);
        }
    }

    // ================================================================
    //  Static helpers
    // ================================================================

    /**
     * Get SP Red bonus from this skill's passive effect.
     * @param level Current skill level (1-10)
     * @return SP Red bonus: level x 10
     */
    public static int getSpRedPlusCorrection(int level) {
        // Lv10 gives +100, which is the max-level figure shown in getBehavior.
        return level * 10;
    }

    /**
     * Get character-level SP Red bonus per character level up.
     * Scales with skill level: Lv5 = +5, Lv10 = +10
     * @param level Current skill level (1-10)
     * @return +SP Red awarded per character level increase
     */
    public static int getGrowthCorrection(int level) {
        return level;
    }

    /**
     * Award XP when SP Red is consumed (food).
     * XP = min(50, max(1, round(spRedSpent / 20 / levelPenalty))).
     */
    public static void awardConsumeExp(Player player, SkillInstance instance, int spRedSpent) {
        if (instance == null || !instance.isEnabled()) return;

        // The penalty is 1.0 at Lv1 and 2.35 at Lv10. Example: spending 100 SP Red gives 5 base
        // XP, which is awarded as 5 at Lv1 and as round(2.13) = 2 at Lv10.
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.15f;
        float baseExp = spRedSpent / 20.0f;
        // Every call awards at least 1 XP, even when spRedSpent is 0 or negative. At Lv1 the cap
        // of 50 is reached from 990 SP Red spent, where round(49.5) = 50.
        int exp = Math.min(50, Math.max(1, Math.round(baseExp / levelPenalty)));

        instance.addExperience(exp, player);
    }

    /**
     * Award XP when max SP Red increases.
     * Fixed base = 20 / levelPenalty.
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;

        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.15f;
        // This gives 20 XP at Lv1 and round(8.51) = 9 at Lv10. No upper cap is needed, because 20
        // is the largest result for levels of 1 and up.
        int exp = Math.max(1, Math.round(20.0f / levelPenalty));

        instance.addExperience(exp, player);
    }

    // ================================================================
    //  Skill type properties
    // ================================================================

    @Override
    public float getBaseExp() { return 54f; }

    @Override
    public float getGrowthRate() { return 1.65f; }

    @Override
    public float getDifficultyModifier() { return 0.9f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 3f; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public List<String> getEvolutionChain() {
        // This must name the same id that evolve() adds.
        return List.of("fortune");
    }
}
