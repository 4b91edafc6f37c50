// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.effect;

/**
 * Declares effect constants that hold only a category and color 0 each, whereas the game's effects
 * have their own colors and attribute modifiers and are registered.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19599_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static final MobEffect f_19602_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19604_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19594_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0);
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0);
}
