// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.alchemy;

public class Potions {
}
