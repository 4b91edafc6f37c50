// Stand-in for Minecraft's net.minecraft.stats.StatsCounter: not the real code; only what this project uses, with plain bodies.
package net.minecraft.stats;

public class StatsCounter {
}
