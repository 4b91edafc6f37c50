// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** One chunk: the blocks set in it, in a map. */
public class ChunkAccess implements BlockGetter {
    private final ChunkPos chunkPos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = m_8055_(pos);
        blocks.put(pos.m_7949_(), state);
        return old;
    }

    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
    }
}
