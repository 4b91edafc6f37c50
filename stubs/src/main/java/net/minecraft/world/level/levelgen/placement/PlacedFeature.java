// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
