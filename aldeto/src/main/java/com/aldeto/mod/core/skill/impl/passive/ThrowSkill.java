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
 * Throw - Passive skill
 *
 * Skill Tree: Derives Expel at Lv10
 * Trigger: Throw a throwable item
 * Effect: +5% damage per level for throwable projectiles
 */
public class ThrowSkill extends Skill {

    /**
     * Level 10 gives 1.50x damage.
     */
    public static final float THROW_DAMAGE_BONUS_PER_LEVEL = 0.05f; // +5% per level

    public ThrowSkill() {
        super("throw", "Throw",
              new ResourceLocation("aldeto", "textures/gui/skills/throw.png"),
              SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        if (player.m_9236_().f_46443_) return;

        // Grant Expel at Lv10 (skill tree derivation)
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("throw");
            if (instance == null || !instance.isEnabled()) return;

            // Checks the level argument, not instance.getLevel(). The hasSkill check stops Expel
            // from being derived twice, and a disabled Throw never derives it.
            if (level >= 10 && !data.hasSkill("expel")) {
                SkillManager.deriveSkill(player, data, instance, "expel");
            }
        });
    }

    /**
     * Calculates Throw's damage multiplier based on level.
     * @param level The skill level
     * @return The damage multiplier (1.0 = 100%)
     */
    public static float getThrowDamageMultiplier(int level) {
        // Level 4 gives 1.20x and level 10 gives 1.50x, with no clamp.
        return 1.0f + (THROW_DAMAGE_BONUS_PER_LEVEL * level);  // +5% per level
    }

    /**
     * Applies Throw's damage bonus to a throwable projectile.
     * @param player The player throwing the projectile
     * @param baseDamage The base damage of the throwable
     * @return The damage after applying Throw's bonus
     */
    public static float applyThrowDamageBonus(Player player, float baseDamage) {
        if (player == null) return baseDamage;

        return SpiderCapability.getSpiderData(player)
            .map(data -> {
                SkillInstance instance = data.getSkillInstance("throw");
                // A disabled or level-0 Throw returns baseDamage unchanged, and so does a player
                // with no spider data.
                if (instance == null || !instance.isEnabled() || instance.getLevel() <= 0) {
                    return baseDamage;
                }
                return baseDamage * getThrowDamageMultiplier(instance.getLevel());
            })
            .orElse(baseDamage);
    }

    /**
     * Awards EXP to Throw when a throwable item is thrown.
     * @param data The player's spider data
     * @param instance The Throw skill instance
     */
    public static void awardThrowExp(PlayerSpiderData data, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;

        // Always 1 EXP per throw at any level. The caller supplies the instance, and the EXP is
        // credited through data.getPlayer().
        instance.addExperience(1, data.getPlayer());
    }

    @Override
    public int getCooldown(int level) { return 0; }  // Passive

    @Override
    public float getBaseGain() { return 1.0f; }  // 1 EXP per throw

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public String getDescription() {
        return "The fundamentals of hurling — through repetition, your throws grow stronger " +
               "and more precise. Each launch trains your arm, increasing the impact force " +
               "of every throwable projectile. The motions become instinctive, the force behind " +
               "each throw undeniable.";
    }

    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.7f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned through combat:",
            "Throw 100 throwable items"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +5% throwable damage per level",
            "  Lv1 = 1.05x damage, Lv10 = 1.50x damage",
            "",
            "Affects all throwable projectile damage",
            "  (Expel, Poison Ball, etc.)",
            "",
            "Derives Expel at Lv10",
            "",
            "EXP Sources:",
            "  • Throw a throwable item: 1 EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // No evolution; Expel comes by derivation in onTick instead.
        return List.of();
    }
}
