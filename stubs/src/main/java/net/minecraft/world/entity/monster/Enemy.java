// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
