/*
 * Starts the hive structure at the chunk-derived x and z with y fixed at 250. It picks a random
 * horizontal facing from the context's random source and hands a single FinjicoteHivePiece to the
 * builder. No terrain or height checks are made, so every chunk evaluated here yields a stub.
 */
package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.FinjicoteHivePiece;
import com.aldeto.mod.data.StructureRegistry;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class FinjicoteHiveStructure extends Structure {
    public static final Codec<FinjicoteHiveStructure> CODEC =
            m_226607_(FinjicoteHiveStructure::new);

    public FinjicoteHiveStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos chunkPos = context.f_226628_();
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();

        // 原點固定在 y=250
        BlockPos pos = new BlockPos(x, 250, z);

        // 隨機水平方向
        Direction facing = Direction.Plane.HORIZONTAL
                .m_235690_(context.f_226626_());

        return Optional.of(new GenerationStub(pos, (builder) ->
                builder.m_142679_(new FinjicoteHivePiece(pos, facing))
        ));
    }

    @Override
    public StructureType<?> m_213658_() {
        return StructureRegistry.FINJICOTE_HIVE_STRUCTURE_TYPE.get();
    }
}
