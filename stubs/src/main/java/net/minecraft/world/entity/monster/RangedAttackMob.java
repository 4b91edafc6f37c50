// Stand-in for Minecraft's net.minecraft.world.entity.monster.RangedAttackMob: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
