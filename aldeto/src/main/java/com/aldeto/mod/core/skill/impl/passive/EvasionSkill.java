/*
 * Passive "evasion" skill with fixed cost and growth values plus two static helpers: one raises a
 * base dodge chance by skill level, the other sizes the EXP granted for a dodge.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import net.minecraft.resources.ResourceLocation;

public class EvasionSkill extends Skill {

    public static final float DODGE_BONUS_PER_LEVEL = 0.1F; // +10% of the base chance per level

    public EvasionSkill() {
        super("evasion", "Evasion", new ResourceLocation("aldeto", "textures/gui/skills/evasion.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public int getBaseCost() { return 300; }

    @Override
    public float getBaseGain() { return 5.0f; }

    @Override
    public float getBaseExp() { return 60.0f; }

    @Override
    public float getGrowthRate() { return 1.4f; }

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public float getDifficultyModifier() { return 1.2f; }

    @Override
    public float getTypeModifier() { return 1.15f; }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public String getDescription() {
        return "Train your body to anticipate the blow before it lands. Your instincts sharpen with each encounter — " +
                "the blade that would find you now slides past, deflected by reflexes honed through countless near-misses. " +
                "Each successful evasion deepens your understanding of the dance of combat.";
    }

    /**
     * The bonus is proportional to the base chance, not flat: base 0.2 at level 3 adds 0.2 × 0.1 ×
     * 3 = 0.06 for 0.26. The result is capped at 1.0, and level 0 or below returns the base
     * unchanged.
     */
    public static float applyEvasionBonus(float baseDodgeChance, int skillLevel) {
        if (skillLevel <= 0) return baseDodgeChance;
        float bonus = baseDodgeChance * DODGE_BONUS_PER_LEVEL * skillLevel;
        return Math.min(1.0f, baseDodgeChance + bonus);
    }

    /**
     * Example: attacker speed 6 against defender speed 2 gives ratio 3, impact 3, so level 1
     * yields 15 EXP and level 5 (penalty 1.6) yields 9.375.
     */
    public static float calculateDodgeExp(float attackerSpeed, float defenderSpeed, int skillLevel) {
        float baseGain = 5f;

        // Speed difference: the harder the strike (high attackerSpeed vs low defenderSpeed), the more EXP
        float ratio = attackerSpeed / Math.max(1f, defenderSpeed);
        // Impact is clamped to 0.5–3, and a defender speed below 1 counts as 1, so the ratio can
        // neither vanish nor explode.
        float impact = Math.max(0.5f, Math.min(3f, ratio));

        // Grows by 0.15 per level above 1, so higher levels earn less per dodge; level 1 divides
        // by exactly 1.
        float levelPenalty = 1f + (skillLevel - 1) * 0.15f;

        return baseGain * impact / levelPenalty;
    }
}
