package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Fortitude - The absolute mastery of power.
 * Awakened from Herculean Strength upon reaching max level and its EXP requirement.
 * - Passive Effect: +1000 Attack at max level (+100 Attack per skill level)
 * - On Level Up: +[skill level x 10] Attack (e.g., Lv5 = +50 Attack on character level up)
 * - Growth rate based on EXP gained from combat (dealing damage and kills)
 */
public class FortitudeSkill extends Skill {

    public FortitudeSkill() {
        super("fortitude", "Fortitude",
              new ResourceLocation("aldeto", "textures/gui/skills/fortitude.png"),
              SkillType.PASSIVE, false, "Stat & Ability");
    }

    @Override
    public List<String> getBehavior() {
        // Keep these lines in step with awardDamageExp and awardCombatGrowthExp. The ~38% figure
        // is 1 / 2.62, the Lv10 penalty. The text does not mention the 1 XP floor.
        return List.of(
                "Passive Effect: +1000 Attack at max level (+100 Attack per skill level)",
                "On Level Up: +[skill level \u00d7 10] Attack (e.g., Lv5 skill = +50 Attack on character level up)",
                "",
                "EXP Sources:",
                "  \u2022 Deal damage: round(damage / 40 / levelPenalty), capped at 50",
                "  \u2022 Kill enemies: round(40 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.18",
                "  \u2192 Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal strength. " +
               "Your very existence embodies absolute fortitude, " +
               "and each level of mastery amplifies your attack power a hundredfold.";
    }

    /**
     * Unlike Herculean Strength, this skill has no evolution check.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive: no per-tick behaviour.
    }

    // ================================================================
    //  Static helpers
    // ================================================================

    /**
     * Get Attack bonus from this skill's passive effect.
     * @param level Current skill level (1-10)
     * @return Attack bonus: level x 100
     */
    public static int getAttackPlusCorrection(int level) {
        // This is ten times Herculean Strength's rate, so Lv10 gives +1000.
        return level * 100;
    }

    /**
     * Get character-level Attack bonus per character level up.
     * Scales with skill level: Lv5 = +50, Lv10 = +100
     * @param level Current skill level (1-10)
     * @return +Attack awarded per character level increase
     */
    public static int getGrowthCorrection(int level) {
        // Lv5 gives +50 per character level.
        return level * 10;
    }

    /**
     * Award XP when the player deals damage.
     * XP = min(50, max(1, round(damage / 40 / levelPenalty))).
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;

        // The slope is 0.18, against 0.15 for Herculean Strength, so the penalty reaches 2.62 at
        // Lv10.
        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        float baseExp = damage / 40.0f;
        // Example: 100 damage gives 2.5 base XP, awarded as 3 at Lv1 because Math.round rounds
        // half up, and as round(0.95) = 1 at Lv10. Zero damage still awards 1. At Lv1 the cap of
        // 50 needs 1980 damage.
        int exp = Math.min(50, Math.max(1, Math.round(baseExp / levelPenalty)));

        instance.addExperience(exp, player);
    }

    /**
     * Award XP when the player kills an enemy.
     * Fixed base = 40 / levelPenalty.
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;

        float levelPenalty = 1.0f + (instance.getLevel() - 1) * 0.18f;
        // This gives 40 XP per kill at Lv1 and round(15.27) = 15 at Lv10.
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
