// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.player;

public class Inventory {
}
