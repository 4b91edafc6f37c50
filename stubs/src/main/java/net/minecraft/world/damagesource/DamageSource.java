// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageSource {
}
