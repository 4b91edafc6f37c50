package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.DemonOutpostStructurePiece;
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

/**
 * Candidate placement for a demon outpost: one piece at the surface point of the sampled column,
 * rejected unless the 5x5 area around it is nearly level and not entirely below Y 63.
 */
public class DemonOutpostStructure extends Structure {

    public static final Codec<DemonOutpostStructure> CODEC = Structure.m_226607_(DemonOutpostStructure::new);

    // Radius from center to check for flat ground
    private static final int FLOOR_RADIUS = 2;
    // Surface Y at or above which a sample counts as land above water
    private static final int WATER_LEVEL_THRESHOLD = 63;

    public DemonOutpostStructure(StructureSettings settings) {
        super(settings);
    }

    /**
     * Returning empty skips this chunk. Otherwise the stub's single piece is anchored at pos with
     * a random horizontal facing.
     */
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

        // Check if position is on valid ground (not water)
        if (!isOnValidGround(context, pos)) {
            return Optional.empty();
        }

        // Get random rotation
        Direction facing = Direction.Plane.HORIZONTAL.m_235690_(context.f_226626_());

        return Optional.of(new GenerationStub(pos, builder -> {
            builder.m_142679_(new DemonOutpostStructurePiece(pos, facing));
        }));
    }

    /**
     * Accepts pos only if its Y lies within the level's height bounds, at least one of the 25
     * samples reaches Y 63, and the 25 surface heights span at most 2 blocks.
     */
    private boolean isOnValidGround(GenerationContext context, BlockPos pos) {
        LevelHeightAccessor heightAccessor = context.f_226629_();

        if (pos.m_123342_() < heightAccessor.m_141937_() || pos.m_123342_() > heightAccessor.m_151558_()) {
            return false;
        }

        int centerX = pos.m_123341_();
        int centerZ = pos.m_123343_();
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;

        int samplesAboveWater = 0;
        int totalSamples = 0;

        // Check a square area around the center for flatness and water
        for (int dx = -FLOOR_RADIUS; dx <= FLOOR_RADIUS; dx++) {
            for (int dz = -FLOOR_RADIUS; dz <= FLOOR_RADIUS; dz++) {
                int checkX = centerX + dx;
                int checkZ = centerZ + dz;

                int surfaceY = context.f_226622_().m_214096_(
                        checkX, checkZ,
                        Heightmap.Types.WORLD_SURFACE_WG,
                        heightAccessor,
                        context.f_226624_()
                );

                if (surfaceY < minHeight) minHeight = surfaceY;
                if (surfaceY > maxHeight) maxHeight = surfaceY;

                totalSamples++;
                // Count samples above water level
                if (surfaceY >= WATER_LEVEL_THRESHOLD) {
                    samplesAboveWater++;
                }
            }
        }

        // Must have at least some land above water
        if (samplesAboveWater == 0) {
            return false;
        }

        // Allow small height differences (up to 2 blocks) for natural terrain
        return (maxHeight - minHeight) <= 2;
    }

    @Override
    public StructureType<?> m_213658_() {
        return StructureRegistry.DEMON_OUTPOST_STRUCTURE_TYPE.get();
    }
}
