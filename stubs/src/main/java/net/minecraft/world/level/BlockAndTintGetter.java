// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
