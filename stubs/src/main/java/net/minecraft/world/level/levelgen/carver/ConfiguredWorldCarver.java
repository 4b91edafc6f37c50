// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.carver;

public class ConfiguredWorldCarver<WC> {
}
