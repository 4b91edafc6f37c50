// Stand-in for Minecraft's net.minecraft.world.MenuProvider: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

public interface MenuProvider {
}
