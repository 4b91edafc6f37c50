// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos chunkPos) {
        super(chunkPos);
    }

    public int m_5885_(Heightmap.Types type, int x, int z) {
        return 64;
    }
}
