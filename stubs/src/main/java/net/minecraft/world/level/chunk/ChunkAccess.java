// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
