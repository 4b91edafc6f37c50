package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Fortune - Absolute prosperity of red stamina.
 * Awakened from Endurance upon reaching max level and its EXP requirement.
 * - Passive Effect: +1000 SP Red at max level (+100 SP Red per skill level)
 * - On Level Up: +[skill level x 10] SP Red (e.g., Lv5 = +50 SP Red on character level up)
 * - Growth rate based on EXP gained from SP Red consumption and max SP Red increases
 */
public class FortuneSkill extends Skill {

    public FortuneSkill() {
        super("fortune", "Fortune",
              new ResourceLocation("aldeto", "textures/gui/skills/fortune.png"),
              SkillType.PASSIVE, false, "Stat & Ability");
    }

    @Override
    public List<String> getBehavior() {
        // Keep these lines in step with awardConsumeExp and awardGrowthCycleExp. The ~38% figure
        // is 1 / 2.62, the Lv10 penalty. The text does not mention the 1 XP floor.
        return List.of(
                "Passive Effect: +1000 SP Red at max level (+100 SP Red per skill level)",
                "On Level Up: +[skill level \u00d7 10] SP Red (e.g., Lv5 skill = +50 SP Red on character level up)",
                "",
                "EXP Sources:",
                "  \u2022 Consume SP Red (food): round(SP_spent / 40 / levelPenalty), capped at 50",
                "  \u2022 Max SP Red increases: round(40 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.18",
                "  \u2192 Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal stamina. " +
               "Your very existence is an inexhaustible wellspring of red stamina, " +
               "and each level of mastery amplifies your SP (Red) a hundredfold.";
    }

    /**
     * Unlike Endurance, this skill has no evolution check.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive: no per-tick behaviour.
    }

    // ================================================================
    //  Static helpers
    // ================================================================

    /**
     * Get SP Red bonus from this skill's passive effect.
     * @param level Current skill level (1-10)
     * @return SP Red bonus: level x 100
     */
    public static int getSpRedPlusCorrection(int level) {
        // This is ten times Endurance's rate, so Lv10 gives +1000.
        return level * 100;
    }

    /**
     * Get character-level SP Red bonus per character level up.
     * Scales with skill level: Lv5 = +50, Lv10 = +100
     * @param level Current skill level (1-10)
     * @return +SP Red awarded per character level increase
     */
    public static int getGrowthCorrection(int level) {
        // Lv5 gives +50 per character level.
        return level * 10;
    }

    /**
     * Award XP when SP Red is consumed (food).
     * XP = min(50, max(1, round(spRedSpent / 40 / levelPenalty))).
     */
    public static void awardConsumeExp(Player player, SkillInstance instance, int spRedSpent) {
        if (instance == null || !instance.isEnabled()) return;

        // The slope is 0.18, against 0.15 for Endurance, so the penalty reaches 2.62 at Lv10.
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        float baseExp = spRedSpent / 40.0f;
        // Example: spending 100 SP Red gives 2.5 base XP, awarded as 3 at Lv1 (half rounds up) and
        // as 1 at Lv10. Spending 0 still awards 1. At Lv1 the cap of 50 needs 1980 SP Red spent.
        int exp = Math.min(50, Math.max(1, Math.round(baseExp / levelPenalty)));

        instance.addExperience(exp, player);
    }

    /**
     * Award XP when max SP Red increases.
     * Fixed base = 40 / levelPenalty.
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;

        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        // This gives 40 XP at Lv1 and round(15.27) = 15 at Lv10.
        int exp = Math.max(1, Math.round(40.0f / levelPenalty));

        instance.addExperience(exp, player);
    }

    // ================================================================
    //  Skill type properties
    // ================================================================

    @Override
    public float getBaseExp() { return 80f; }

    @Override
    public float getGrowthRate() { return 1.65f; }

    @Override
    public float getDifficultyModifier() { return 1.35f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 4f; }

    @Override
    public int getBaseCost() { return -1; }
}
