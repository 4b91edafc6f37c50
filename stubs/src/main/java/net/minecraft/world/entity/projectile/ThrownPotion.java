// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownPotion: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
