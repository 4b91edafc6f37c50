// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
