// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL
}
