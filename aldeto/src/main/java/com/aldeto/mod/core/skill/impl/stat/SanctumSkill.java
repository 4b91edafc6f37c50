package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Sanctum - Stat & Ability
 *
 * Evolves into: Celestial Power
 *
 * Effect: MAX LEVEL: +1000 Resistance. Each level: +100 Resistance.
 * On Level Up: +[skill level * 10] Resistance to character level-up stat point gains.
 */
public class SanctumSkill extends Skill {

    public SanctumSkill() {
        super("sanctum", "Sanctum",
                new ResourceLocation("aldeto", "textures/gui/skills/sanctum.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
    }

    @Override
    public float getBaseGain() {
        return 4.0f;
    }

    @Override
    public int getBaseCost() {
        return -1; // Passive
    }

    @Override
    public float getBaseExp() {
        return 80.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.35f;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power");
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        // Passive effects handled via events
    }

    // ========== STAT BONUS CALCULATIONS (called externally when stats are calculated) ==========

    /**
     * Get Resistance bonus at current skill level.
     * +100 Resistance per level (+1000 at max)
     */
    public static int getResistancePlusCorrection(int skillLevel) {
        // Linear, with no bound on skillLevel. Lv10 gives 1000, and a negative level gives a
        // negative bonus.
        return skillLevel * 100;
    }

    /**
     * Get stat point bonus per character level up.
     * +[skill level * 10] Resistance per level up
     */
    public static int getGrowthCorrection(int skillLevel) {
        // Example: Lv5 gives +50 per character level up, and Lv10 gives +100.
        return skillLevel * 10;
    }

    // ========== SKILL EXP TRACKING ==========

    /**
     * Award EXP when player takes magical damage.
     *
     * Uses reduced EXP with level-based penalty:
     * - Formula: expGained = round(damage / 40 / levelPenalty), clamped to [1, 50]
     * - Level penalty: 1.0 + (level - 1) * 0.18
     *   - Lv1: 1.0x, Lv5: 1.72x, Lv10: 2.62x
     *
     * @param player The defender
     * @param skillInstance The Sanctum skill instance
     * @param damage The damage taken
     */
    public static void awardDamageExp(Player player, SkillInstance skillInstance, float damage) {
        // A null or disabled instance earns nothing. Past this guard every call awards at least 1
        // EXP, because of the clamp below. That includes zero or negative damage.
        if (skillInstance == null || !skillInstance.isEnabled()) return;

        int level = skillInstance.getLevel();
        // The penalty grows by 0.18 per level, so Lv10 gives 2.62. A level of 0 would give 0.82
        // and raise the award instead.
        float levelPenalty = 1.0f + (level - 1) * 0.18f; // Lv1: 1.0x, Lv10: 2.62x

        // Example: 200 damage at Lv10 is 200 / 40 / 2.62 = 1.91, which rounds to 2.
        int expGained = Math.round(damage / 40.0f / levelPenalty);
        // The award is kept in [1, 50]. At Lv1, any hit of 1980 or more reaches the cap, since
        // 1980 / 40 = 49.5 rounds to 50.
        expGained = Math.min(50, Math.max(1, expGained));

        skillInstance.addExperience(expGained, player);
    }

    /**
     * Award EXP when player's attack kills an entity.
     * Uses reduced EXP with level-based penalty.
     *
     * @param player The attacker
     * @param skillInstance The Sanctum skill instance
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance skillInstance) {
        // Same guard as awardDamageExp. The award does not depend on what was killed.
        if (skillInstance == null || !skillInstance.isEnabled()) return;

        int level = skillInstance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.18f;

        // Example: Lv1 gives 40, and Lv10 gives 40 / 2.62 = 15.27, rounded to 15. There is no
        // upper clamp here.
        int expGained = Math.round(40 / levelPenalty);
        skillInstance.addExperience(Math.max(1, expGained), player);
    }

    @Override
    public String getDescription() {
        return "You have transcended the limits of mortal resistance. Your very " +
               "existence is an unbreakable sanctum, and each level of mastery amplifies " +
               "your resistance a hundredfold.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +1000 Resistance at max level (+100 Resistance per skill level)",
            "On Level Up: +[skill level × 10] Resistance (e.g., Lv5 skill = +50 Resistance on character level up)",
            "",
            "EXP Sources:",
            "  • Take magic damage: round(damage / 40 / levelPenalty), capped at 50",
            "  • Kill enemies: round(40 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.18",
            "  → Lv10 penalty = 2.62 (EXP at ~38% of base)"
        );
    }
}
