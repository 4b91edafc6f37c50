/*
 * Starts the pit structure by reading the surface height at the chunk-derived x and z and placing
 * the origin six blocks below it, but never below y 20. It then adds one PitStructurePiece with a
 * random horizontal facing. No site check is made, so a stub is returned for every chunk
 * evaluated.
 */
package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.PitStructurePiece;
import com.aldeto.mod.data.StructureRegistry;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class PitStructure extends Structure {
    public static final Codec<PitStructure> CODEC =
            m_226607_(PitStructure::new);

    public PitStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos chunkPos = context.f_226628_();
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();

        int surfaceY = context.f_226622_().m_214096_(
                x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(), context.f_226624_());

        // Clamp examples: a surface at 70 gives y 64, while a surface at 24 gives 18, which is
        // raised to 20.
        int y = Math.max(surfaceY - 6, 20);
        BlockPos pos = new BlockPos(x, y, z);

        // The facing is drawn from the context's random source, so it can differ between starts.
        Direction facing = Direction.Plane.HORIZONTAL
                .m_235690_(context.f_226626_());

        return Optional.of(new GenerationStub(pos, (builder) ->
                builder.m_142679_(new PitStructurePiece(pos, facing))
        ));
    }

    @Override
    public StructureType<?> m_213658_() {
        return StructureRegistry.PIT_STRUCTURE_TYPE.get();
    }
}
