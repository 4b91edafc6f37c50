// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
