// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

public class Slot {
}
