/*
 * Places a spider cave start at the chunk position's x and z, at the WORLD_SURFACE_WG surface
 * height, with a random horizontal facing. There is no terrain test, so every call returns a stub
 * holding one SpiderCaveStructurePiece.
 */
package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.SpiderCaveStructurePiece;
import com.aldeto.mod.data.StructureRegistry;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class SpiderCaveStructure extends Structure {

    public static final Codec<SpiderCaveStructure> CODEC = Structure.m_226607_(SpiderCaveStructure::new);

    public SpiderCaveStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos chunkPos = context.f_226628_();
        // Use chunk corner
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();

        // Get surface height
        int y = context.f_226622_().m_214096_(
                x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(), context.f_226624_()
        );

        // The height comes from this single sample at x and z, so uneven or wet ground is accepted
        // as it is.
        BlockPos pos = new BlockPos(x, y, z);

        // Get random rotation
        Direction facing = Direction.Plane.HORIZONTAL.m_235690_(context.f_226626_());

        // The result is never empty, unlike the academy and the village, where an empty result
        // drops the chunk.
        return Optional.of(new GenerationStub(pos, builder -> {
            builder.m_142679_(new SpiderCaveStructurePiece(pos, facing));
        }));
    }

    @Override
    public StructureType<?> m_213658_() {
        return StructureRegistry.SPIDER_CAVE_STRUCTURE_TYPE.get();
    }
}
