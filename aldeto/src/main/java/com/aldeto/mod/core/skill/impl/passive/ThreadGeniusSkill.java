package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Thread Genius - Tier 2 Evolution Skill
 *
 * Evolves from Threadsmanship (Lv10 -> Lv1)
 *
 * Passive:
 * - +4% thread skill damage per level
 * - Increases damage of all thread-based skills:
 *   - Spider: Thread Shoot, Spider Web Trap, etc.
 *
 * Cooldown: None (passive)
 */
public class ThreadGeniusSkill extends Skill {

    /**
     * After evolution the bonus drops from Threadsmanship Lv10's 1.20x to 1.04x at Lv1. It matches
     * 1.20x at Lv5 and passes it at Lv6 with 1.24x.
     */
    public static final float THREAD_DAMAGE_BONUS_PER_LEVEL = 0.04f; // +4% per level

    public ThreadGeniusSkill() {
        super("thread_genius", "Thread Genius",
              new ResourceLocation("aldeto", "textures/gui/skills/thread_genius.png"),
              SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive skill
    }

    @Override
    public float getBaseGain() { return 1.0f; }

    @Override
    public int getBaseCost() {
        // Cannot be bought; only obtained by evolving Threadsmanship at Lv10
        return -1;
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        // Passive effect - thread damage bonus is applied via applyThreadDamageBonus
    }

    @Override
    public String getDescription() {
        return "An intuitive mastery of thread combat that transcends mere practice — " +
               "your threads move with deadly precision, each strand a weapon of devastating power. " +
               "The art of thread manipulation has become second nature, " +
               "doubling the destructive potential of every thread-based attack.";
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // Can only be obtained through evolution
        return List.of();
    }

    /**
     * Gets the thread damage multiplier for Thread Genius.
     * This should be called by skills that deal thread-based damage.
     * @param level The Thread Genius level
     * @return The damage multiplier (1.0 = 100%)
     */
    public static float getThreadDamageMultiplier(int level) {
        // Linear and unclamped. Level 0 gives 1.0, level 10 gives 1.40, and a negative level
        // lowers damage.
        return 1.0f + (THREAD_DAMAGE_BONUS_PER_LEVEL * level);
    }

    /**
     * Checks if the player has Thread Genius (or Threadsmanship) and applies the damage bonus.
     * Thread Genius takes priority over Threadsmanship if both somehow exist.
     * @param player The player dealing damage
     * @param baseDamage The base damage before bonus
     * @return The damage after applying Thread Genius bonus
     */
    public static float applyThreadDamageBonus(Player player, float baseDamage) {
        // A null player, or one with no spider data, gets baseDamage back unchanged.
        if (player == null) return baseDamage;

        return SpiderCapability.getSpiderData(player)
            .map(data -> {
                // Check for Thread Genius first (higher tier)
                SkillInstance genius = data.getSkillInstance("thread_genius");
                // Only one bonus ever applies, and the two never stack. A disabled or level-0
                // Thread Genius falls through to Threadsmanship rather than returning baseDamage.
                if (genius != null && genius.isEnabled() && genius.getLevel() > 0) {
                    return baseDamage * getThreadDamageMultiplier(genius.getLevel());
                }

                // Fall back to Threadsmanship
                SkillInstance threadsmanship = data.getSkillInstance("threadsmanship");
                if (threadsmanship != null && threadsmanship.isEnabled() && threadsmanship.getLevel() > 0) {
                    return baseDamage * ThreadsmanshipSkill.getThreadDamageMultiplier(threadsmanship.getLevel());
                }

                return baseDamage;
            })
            .orElse(baseDamage);
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Tier 2 Evolution of Threadsmanship",
            "",
            "Passive Effect: +4% thread skill damage per level",
            "  Lv1 = 1.04x damage, Lv10 = 1.40x damage",
            "",
            "Affects all thread-based skill damage",
            "  (Spider Thread Shoot, Spider Web Trap, etc.)",
            "",
            "Evolution Only:",
            "  - Cannot be purchased with skill points",
            "  - Evolves from Threadsmanship at Lv10 with full EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // Final tier, with nothing further to evolve into.
        return List.of();
    }
}
