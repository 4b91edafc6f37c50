// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
