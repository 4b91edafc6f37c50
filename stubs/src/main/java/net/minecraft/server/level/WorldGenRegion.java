// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.level;

public class WorldGenRegion {
}
