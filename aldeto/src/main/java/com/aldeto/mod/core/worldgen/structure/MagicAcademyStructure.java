/*
 * Finds a start point for a magic academy in the same way as the other surface structures here.
 * The WORLD_SURFACE_WG height at the chunk position's x and z becomes the start y, and the
 * surrounding ground must vary by at most three blocks. A passing site yields a stub with one
 * MagicAcademyStructurePiece at a random horizontal facing.
 */
package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.MagicAcademyStructurePiece;
import com.aldeto.mod.data.StructureRegistry;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class MagicAcademyStructure extends Structure {

    public static final Codec<MagicAcademyStructure> CODEC = Structure.m_226607_(MagicAcademyStructure::new);

    // Radius from center to check for flat ground
    private static final int FLOOR_RADIUS = 10;

    public MagicAcademyStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos chunkPos = context.f_226628_();
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();

        // Get surface height
        int y = context.f_226622_().m_214096_(
                x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(), context.f_226624_()
        );

        BlockPos pos = new BlockPos(x, y, z);

        // Check if the ground is flat enough
        if (!isOnValidGround(context, pos)) {
            // An empty result skips this chunk entirely; no other point in it is tried.
            return Optional.empty();
        }

        // Get random rotation
        Direction facing = Direction.Plane.HORIZONTAL.m_235690_(context.f_226626_());

        return Optional.of(new GenerationStub(pos, builder -> {
            // The stub and the piece share the same pos, so the piece is anchored at the sampled
            // surface height.
            builder.m_142679_(new MagicAcademyStructurePiece(pos, facing));
        }));
    }

    private boolean isOnValidGround(GenerationContext context, BlockPos pos) {
        LevelHeightAccessor heightAccessor = context.f_226629_();

        int centerX = pos.m_123341_();
        int centerZ = pos.m_123343_();
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;

        // Check a square area around the center for flatness
        for (int dx = -FLOOR_RADIUS; dx <= FLOOR_RADIUS; dx++) {
            // FLOOR_RADIUS 10 gives offsets -10 to 10, so each candidate chunk costs 21 by 21 =
            // 441 heightmap queries, far more than the village's 49.
            for (int dz = -FLOOR_RADIUS; dz <= FLOOR_RADIUS; dz++) {
                int checkX = centerX + dx;
                int checkZ = centerZ + dz;

                int surfaceY = context.f_226622_().m_214096_(
                        checkX, checkZ,
                        Heightmap.Types.WORLD_SURFACE_WG,
                        heightAccessor,
                        context.f_226624_()
                );

                // Only the lowest and highest surface are kept, because the flatness test needs
                // nothing else, such as a count or an average.
                if (surfaceY < minHeight) minHeight = surfaceY;
                if (surfaceY > maxHeight) maxHeight = surfaceY;
            }
        }

        // Allow small height differences (up to 3 blocks) for natural terrain
        return (maxHeight - minHeight) <= 3;
    }

    @Override
    public StructureType<?> m_213658_() {
        // The type is fetched through the registry holder's get() on each call rather than being
        // stored in a field.
        return StructureRegistry.MAGIC_ACADEMY_STRUCTURE_TYPE.get();
    }
}
