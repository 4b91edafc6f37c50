/*
 * Chooses where a goblin village starts. It reads the WORLD_SURFACE_WG surface height at the chunk
 * position's x and z, then samples surface heights in a square around that point. If those heights
 * differ by more than three blocks, nothing is placed in this chunk. When the ground passes, a
 * random horizontal facing is drawn, and the returned stub adds one GoblinVillageStructurePiece
 * built from that same position and facing.
 */
package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.GoblinVillageStructurePiece;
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

public class GoblinVillageStructure extends Structure {

    public static final Codec<GoblinVillageStructure> CODEC = Structure.m_226607_(GoblinVillageStructure::new);

    // Radius from center to check for flat ground
    private static final int FLOOR_RADIUS = 3;

    public GoblinVillageStructure(StructureSettings settings) {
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

        // Check if position is on valid ground
        if (!isOnValidGround(context, pos)) {
            // Returning empty means nothing is placed for this chunk, and the random facing below
            // is then never drawn.
            return Optional.empty();
        }

        // Get random rotation
        Direction facing = Direction.Plane.HORIZONTAL.m_235690_(context.f_226626_());

        return Optional.of(new GenerationStub(pos, builder -> {
            // The piece gets the exact start position whose height was read, so its y is the
            // surface at that column.
            builder.m_142679_(new GoblinVillageStructurePiece(pos, facing));
        }));
    }

    private boolean isOnValidGround(GenerationContext context, BlockPos pos) {
        LevelHeightAccessor heightAccessor = context.f_226629_();

        int centerX = pos.m_123341_();
        int centerZ = pos.m_123343_();
        // Starting at opposite extremes lets the first sample set both bounds.
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;

        // Check a square area around the center for flatness
        for (int dx = -FLOOR_RADIUS; dx <= FLOOR_RADIUS; dx++) {
            // With FLOOR_RADIUS 3 the loops cover offsets -3 to 3 on each axis, giving 7 by 7 = 49
            // height queries.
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
                // Only the spread matters: heights 64 to 67 give 3 and pass, while 64 to 68 give 4
                // and reject the site, whatever the absolute level.
                if (surfaceY > maxHeight) maxHeight = surfaceY;
            }
        }

        // Allow small height differences (up to 3 blocks) for natural terrain
        return (maxHeight - minHeight) <= 3;
    }

    @Override
    public StructureType<?> m_213658_() {
        return StructureRegistry.GOBLIN_VILLAGE_STRUCTURE_TYPE.get();
    }
}
