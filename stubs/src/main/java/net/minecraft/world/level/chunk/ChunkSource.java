// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

/** Chunk source of a level: no chunks are held (no chunk storage). */
public class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        return null;
    }

    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return null;
    }

    public ChunkGenerator m_8481_() {
        return null;
    }

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }
}
