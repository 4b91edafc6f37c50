// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
