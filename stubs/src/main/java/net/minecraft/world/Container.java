// Stand-in for Minecraft's net.minecraft.world.Container: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

public interface Container {
}
