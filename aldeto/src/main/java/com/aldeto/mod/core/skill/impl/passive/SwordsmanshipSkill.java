/*
 * Defines a passive combat skill with no tick effect; its work is done by two static hooks.
 * applySwordDamageBonus scales outgoing damage by 1 + 0.02 per level when the stored instance is
 * enabled. awardSwordDamageExp adds each hit's damage to a running total in the player data. That
 * total first grants the skill through tryGrantNaturalSkill, and afterwards each hit becomes
 * clamped experience. Both hooks read the same swordsmanship instance, so levelling through the
 * second raises the multiplier used by the first.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class SwordsmanshipSkill extends Skill {

    // Damage multiplier per level: +2%
    public static final float SWORD_DAMAGE_BONUS_PER_LEVEL = 0.02f;

    /**
     * Cumulative damage target passed to tryGrantNaturalSkill along with the running total.
     */
    public static final int NATURAL_LEARNING_THRESHOLD = 100;

    public SwordsmanshipSkill() {
        super("swordsmanship",
                "Swordsmanship",
                new ResourceLocation("aldeto", "textures/gui/skills/swordsmanship.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive skill, no tick effect (no MP drain)
    }

    /**
     * Get the sword damage multiplier for a given skill level.
     * Formula: 1 + (0.02 * level)
     */
    public static float getSwordDamageMultiplier(int level) {
        // Level 1 gives 1.02 and level 10 gives 1.2; level 0 gives 1.0, and no upper cap is
        // applied here.
        return 1.0f + SWORD_DAMAGE_BONUS_PER_LEVEL * level;
    }

    /**
     * Apply sword damage bonus from the Swordsmanship passive
     * when the skill is enabled and at least level 1.
     */
    public static float applySwordDamageBonus(Player player, float baseDamage) {
        if (player == null) return baseDamage;

        return SpiderCapability.getSpiderData(player).map(data -> {
            SkillInstance inst = data.getSkillInstance("swordsmanship");
            // A missing, disabled or level-0 instance leaves the damage unchanged, as does a
            // player without spider data through orElse.
            if (inst == null || !inst.isEnabled() || inst.getLevel() <= 0) return baseDamage;

            return baseDamage * getSwordDamageMultiplier(inst.getLevel());
        }).orElse(baseDamage);
    }

    /**
     * Award EXP when the player deals melee weapon damage.
     */
    public static void awardSwordDamageExp(Player player, PlayerSpiderData data, float damage) {
        if (player == null || player.m_9236_().f_46443_) return;

        // Track cumulative damage for natural learning
        int current = data.getSwordsmanshipDamageDealt();
        // The cast drops each hit's fraction before adding, so a 0.9 hit adds nothing. The total
        // keeps growing even after the skill is learned.
        int newTotal = current + (int) damage;
        data.setSwordsmanshipDamageDealt(newTotal);

        // Natural learning: if total damage >= threshold, grant the skill
        if (!data.hasSkill("swordsmanship")) {
            // Returning here means the hit that grants the skill earns no experience; whether the
            // grant happens is decided inside tryGrantNaturalSkill.
            data.tryGrantNaturalSkill("swordsmanship", NATURAL_LEARNING_THRESHOLD, newTotal);
            return;
        }

        // EXP gain for level progression: damage / 10, reduced by a per-level penalty, clamped to 1..50
        SkillInstance inst = data.getSkillInstance("swordsmanship");
        if (inst != null && inst.isEnabled() && inst.getLevel() > 0) {
            // The penalty is 1 at level 1 and grows by 0.12 per level, reaching 2.08 at level 10.
            float penalty = 1.0f + (inst.getLevel() - 1) * 0.12f;
            // 30 damage at level 1 gives round(3 / 1) = 3, and at level 10 it gives round(3 /
            // 2.08) = 1. 600 damage at level 1 would be 60, clamped to 50. Any hit, even 0 damage,
            // yields at least 1.
            int expGain = Math.min(50, Math.max(1, Math.round(damage / 10.0f / penalty)));
            inst.addExperience(expGain, player);
        }
    }

    // === Customizable Parameters ===

    @Override
    public int getCooldown(int level) { return 0; } // Passive, no cooldown

    @Override
    public float getBaseGain() { return 1.0f; }

    @Override
    public int getBaseCost() { return 150; }

    // === Customizable Metadata ===

    @Override
    public String getDescription() {
        return "The discipline of blade mastery — through rigorous training, your sword strikes become deadlier. " +
               "Each swing carries more force and precision, increasing the damage dealt by melee weapon attacks.";
    }

    @Override
    public float getBaseExp() { return 30.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 0.7f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned through combat:",
                "Deal 100 melee weapon damage"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +2% melee weapon damage per level",
                "  Lv1 = 1.02x damage, Lv10 = 1.20x damage",
                "",
                "Affects all melee weapon attacks",
                "  (Sword, Axe, etc.)",
                "",
                "Natural Learning:",
                "  - Learn automatically after dealing 100 melee damage",
                "",
                "EXP Sources:",
                "  • Deal melee weapon damage: 1 EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of();
    }
}
