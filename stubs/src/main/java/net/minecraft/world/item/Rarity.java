// Stand-in for Minecraft's net.minecraft.world.item.Rarity: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
