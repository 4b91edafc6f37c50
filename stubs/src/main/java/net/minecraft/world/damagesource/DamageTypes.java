// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
