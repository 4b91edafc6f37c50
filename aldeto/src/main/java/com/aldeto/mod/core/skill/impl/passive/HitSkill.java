package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Hit - Passive Skill
 * 
 * Can be purchased with SP (baseCost = 150). Can be natural-learned.
 * 
 * PASSIVE MECHANICS (computed by calling code):
 * - Critical hit chance = level × 2% (Lv1=2%, ..., Lv10=20%)
 * - Critical hits deal CRIT_DAMAGE_MULTIPLIER (1.5x) damage
 * 
 * EXP formula: totalDamage / 10 / (1 + (Lv-1) × 0.12) per attack, between 1 and 50
 * 
 * EVOLUTION:
 * - Derives Probability Correction at Lv10
 */
public class HitSkill extends Skill {
    
    public static final float CRIT_CHANCE_PER_LEVEL = 0.02f;
    public static final float CRIT_DAMAGE_MULTIPLIER = 1.5f;
    
    public HitSkill() {
        super(
                "hit",
                "Hit",
                new ResourceLocation("aldeto", "textures/gui/skills/hit.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }
    
    // ==================== PASSIVE (manual effects called in combat) ====================
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("hit");
            if (instance == null || !instance.isEnabled()) return;
            
            // Derive Probability Correction at Lv10 if not learned yet
            if (level >= 10 && !data.hasSkill("probability_correction"))
                SkillManager.deriveSkill(player, data, instance, "probability_correction");
        });
    }

    // ================================= EXP ====================================

    /** Returns the critical hit chance for the given level (0.0 - 0.20). */
    public static float getCritChance(int level) {
        // The chance is linear with no clamp: level 10 gives 0.20.
        return CRIT_CHANCE_PER_LEVEL * level;
    }
    
    /**
     * Award EXP based on damage dealt.
     * Called directly by calling code when the player's attack damages an entity.
     * @param data the player's data
     * @param instance the hit skill instance
     * @param totalDamage the total damage dealt
     */
    public static void awardDamageExp(PlayerSpiderData data, SkillInstance instance, float totalDamage) {
        // A missing or disabled instance gains no EXP.
        if (instance == null || !instance.isEnabled()) return;
        // Level 1 gives a penalty of 1.0 and level 10 gives 2.08.
        float levelPenalty = 1f + (instance.getLevel() - 1) * 0.12f;
        // The EXP is clamped to 1..50, so zero damage still gives 1. 100 damage at level 10 gives
        // round(4.8) = 5. At level 1, 495 damage or more reaches the cap of 50.
        instance.addExperience(Math.min(50, Math.max(1, Math.round(totalDamage / 10f / levelPenalty))), data.getPlayer());
    }
    
    // ==================== PROPERTIES ====================
    
    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 2.0f; }
    @Override public int getBaseCost() { return 150; }
    
    @Override public String getDescription() {
        return "Your strikes grow more precise with every encounter. The rhythm of battle seeps into your muscles, "
                + "teaching you where to aim and when to commit. Each blow sharpens your instincts, increasing the "
                + "likelihood of finding a critical opening.";
    }
    
    @Override public float getBaseExp() { return 36.0f; }
    @Override public float getGrowthRate() { return 1.65f; }
    @Override public float getDifficultyModifier() { return 0.6f; }
    @Override public float getTypeModifier() { return 1.0f; }
    
    @Override public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned through combat:",
                "Perform 100 melee attacks"
        );
    }
    
    @Override public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +2% critical hit chance per level",
                "  Lv1 = 2% crit chance, Lv10 = 20% crit chance",
                "",
                "Critical hits deal " + CRIT_DAMAGE_MULTIPLIER + "x damage",
                "",
                "Derives Probability Correction at Lv10",
                "",
                "EXP Sources:",
                "  • Deal melee damage: round(damage / 10 / levelPenalty), capped at 50"
        );
    }
    
    @Override public List<String> getEvolutionChain() {
        return List.of();
    }
}
