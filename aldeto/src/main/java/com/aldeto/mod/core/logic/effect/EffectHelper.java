package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.EmperorSkill;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Effect Helper Utility
 * <p>Provides convenient methods for applying effects with Emperor skill bonus.</p>
 */
public final class EffectHelper {

    private EffectHelper() {
    }

    /**
     * Apply effect to target with Emperor bonus.
     * <p>Checks if caster has Emperor skill and applies bonus to duration and amplifier.</p>
     *
     * @param caster   the player applying the effect
     * @param target   the entity receiving the effect
     * @param effect   the effect to apply
     * @param duration the base duration
     * @param amplifier the base amplifier
     */
    public static void applyEffect(Player caster, LivingEntity target,
                                   MobEffect effect, int duration, int amplifier) {
        // Duration is scaled and truncated: 100 ticks at 1.2 gives 120, and 30 at 1.25 gives 37.
        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (duration * bonus);
        int boostedAmplifier = calculateBoostedAmplifier(amplifier, bonus);

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, boostedAmplifier);
        target.m_7292_(instance);
    }

    public static void applyEffect(Player caster, LivingEntity target,
                                   MobEffect effect, int duration, int amplifier,
                                   boolean ambient, boolean showIcon) {
        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (duration * bonus);
        int boostedAmplifier = calculateBoostedAmplifier(amplifier, bonus);

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, boostedAmplifier, ambient, showIcon);
        target.m_7292_(instance);
    }

    public static void applyEffect(Player caster, LivingEntity target,
                                   MobEffect effect, int duration, int amplifier,
                                   boolean ambient, boolean visible, boolean showIcon) {
        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (duration * bonus);
        int boostedAmplifier = calculateBoostedAmplifier(amplifier, bonus);

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, boostedAmplifier, ambient, visible,
                showIcon);
        target.m_7292_(instance);
    }

    /**
     * Apply effect instance with Emperor bonus.
     *
     * @param caster   the player applying the effect
     * @param target   the entity receiving the effect
     * @param instance the effect instance to apply
     */
    public static void applyEffect(Player caster, LivingEntity target, MobEffectInstance instance) {
        // A null instance is ignored. The copy is built from effect, scaled duration, amplifier
        // and the three flags.
        if (instance == null) return;

        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (instance.m_19557_() * bonus);
        int boostedAmplifier = calculateBoostedAmplifier(instance.m_19564_(), bonus);

        MobEffectInstance boostedInstance = new MobEffectInstance(
                instance.m_19544_(),
                boostedDuration,
                boostedAmplifier,
                instance.m_19571_(),
                instance.m_19572_(),
                instance.m_19575_()
        );

        target.m_7292_(boostedInstance);
    }

    /**
     * Get Emperor skill bonus multiplier for a player.
     *
     * @param player the player to check
     * @return bonus multiplier, 1.0 if the player has no Emperor skill
     */
    public static double getEmperorBonus(Player player) {
        // A null player gets 1.0. An "emperor" skill instance hands the multiplier to
        // EmperorSkill. With no instance or no spider data, the result is 1.0.
        if (player == null) return 1.0;

        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    SkillInstance inst = data.getSkillInstance("emperor");
                    if (inst != null) {
                        return EmperorSkill.getEffectBonus(player);
                    }
                    return 1.0;
                })
                .orElse(1.0);
    }
    /**
     * Players go to the Player overload. A AldetoMob with the skill gets a fixed 1.2. Any other
     * entity gets 1.0.
     */
    public static double getEmperorBonus(LivingEntity entity){
        if (entity == null) return 1.0;
        if (entity instanceof Player player) return getEmperorBonus(player);
        if (entity instanceof AldetoMob mob && mob.hasEmperorSkill()){
            return 1.2;
        }
        return 1.0;
    }
    /**
     * The caster's static type picks the overload. A Player passed as LivingEntity still gets the
     * player bonus through getEmperorBonus(LivingEntity).
     */
    public static void applyEffect(LivingEntity caster, LivingEntity target,
                                   MobEffect effect, int duration, int amplifier) {
        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (duration * bonus);
        int boostedAmplifier = calculateBoostedAmplifier(amplifier, bonus);

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, boostedAmplifier);
        target.m_7292_(instance);
    }

    public static void applyEffect(LivingEntity caster, LivingEntity target,
                                   MobEffect effect, int duration, int amplifier,
                                   boolean ambient, boolean showIcon) {
        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (duration * bonus);
        int boostedAmplifier = calculateBoostedAmplifier(amplifier, bonus);

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, boostedAmplifier, ambient, showIcon);
        target.m_7292_(instance);
    }
    /**
     * Calculate boosted amplifier based on Emperor bonus.
     * <p>Only boosts amplifier if bonus > 1.0</p>
     *
     * @param originalAmplifier the original amplifier
     * @param bonus             the bonus multiplier
     * @return boosted amplifier
     */
    private static int calculateBoostedAmplifier(int originalAmplifier, double bonus) {
        // A bonus of 1.0 or less, which includes every caster without the skill, leaves the
        // amplifier unchanged.
        if (bonus <= 1.0) {
            return originalAmplifier;
        }

        // Boost amplifier by the difference of bonus above 1.0
        // e.g., bonus 1.5 = +50% amplifier, bonus 2.0 = +100% amplifier
        int boost = (int) (originalAmplifier * (bonus - 1.0));
        // Truncated: amplifier 2 at 1.2 gains 0 (from 0.4), and amplifier 5 gains 1. Amplifier 0
        // never grows.
        return originalAmplifier + boost;
    }

    /**
     * Check if player has Emperor skill.
     *
     * @param player the player to check
     * @return true if player has Emperor skill
     */
    public static boolean hasEmperorSkill(Player player) {
        // Checks hasSkill("emperor"), while getEmperorBonus checks getSkillInstance("emperor").
        if (player == null) return false;

        return SpiderCapability.getSpiderData(player)
                .map(data -> data.hasSkill("emperor"))
                .orElse(false);
    }

    /**
     * 應用將傷害編碼的效果
     * <p>效果的amplifier部分用於儲存原始傷害值</p>
     *
     * @param caster            施放者
     * @param target            目標
     * @param effect            效果
     * @param duration          基礎持續時間（ticks）
     * @param encodedAmplifier  編碼後的amplifier（包含傷害值）
     */
    public static void applyEffectWithEncodedDamage(Player caster, LivingEntity target,
                                                     MobEffect effect, int duration, int encodedAmplifier) {
        double bonus = getEmperorBonus(caster);
        // Only duration scales: 200 ticks at 1.2 gives 240, and the amplifier is passed unchanged.
        int boostedDuration = (int) (duration * bonus);
        // 注意：不對編碼的amplifier應用皇帝加成，因為它包含傷害值
        // 只對持續時間應用加成

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, encodedAmplifier);
        target.m_7292_(instance);
    }
    /**
     * Same rule for any LivingEntity caster. A mob with the skill gives 1.2 × duration.
     */
    public static void applyEffectWithEncodedDamage(LivingEntity caster, LivingEntity target,
                                                    MobEffect effect, int duration, int encodedAmplifier) {
        double bonus = getEmperorBonus(caster);
        int boostedDuration = (int) (duration * bonus);
        // 注意：不對編碼的amplifier應用皇帝加成，因為它包含傷害值
        // 只對持續時間應用加成

        MobEffectInstance instance = new MobEffectInstance(effect, boostedDuration, encodedAmplifier);
        target.m_7292_(instance);
    }
}
