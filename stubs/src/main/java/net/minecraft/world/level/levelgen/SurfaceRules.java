// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class SurfaceRules {
}
