/*
 * Decides whether the castle may start in a chunk and, if so, queues its pieces. The generation
 * step reads the surface height at the chunk-derived x and z and sets the origin two blocks below
 * it. It rejects the spot unless an 11 by 11 grid of surface heights around that point varies by
 * at most 3. Otherwise it adds nine ElroeLabyrinthCastlePiece instances that share one origin and
 * an east facing and differ only by index 0 to 8.
 */
package com.aldeto.mod.core.worldgen.structure;

import com.aldeto.mod.core.worldgen.structure.piece.ElroeLabyrinthCastlePiece;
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

public class ElroeLabyrinthCastleStructure extends Structure {
    public static final Codec<ElroeLabyrinthCastleStructure> CODEC =
            m_226607_(ElroeLabyrinthCastleStructure::new);

    /** 地表平坦度檢查半徑 */
    private static final int FLOOR_RADIUS = 5;

    public ElroeLabyrinthCastleStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos chunkPos = context.f_226628_();
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();

        // 區塊中心的地表高度
        int surfaceY = context.f_226622_().m_214096_(
                x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(), context.f_226624_());

        // The origin sits two blocks under the sampled surface; for example, a surface at 70 puts
        // it at y 68.
        BlockPos pos = new BlockPos(x, surfaceY - 2, z);

        // 檢查地表平坦度
        if (!isOnValidGround(context, pos)) return Optional.empty();

        // 固定方向
        Direction facing = Direction.EAST;

        return Optional.of(new GenerationStub(pos, builder -> {
            for (int i = 0; i < 9; i++) {
                builder.m_142679_(new ElroeLabyrinthCastlePiece(pos, facing, i));
            }
        }));
    }

    private boolean isOnValidGround(GenerationContext context, BlockPos pos) {
        LevelHeightAccessor heightAccessor = context.f_226629_();
        int centerX = pos.m_123341_();
        int centerZ = pos.m_123343_();
        // Min and max start at opposite extremes, so the first sample sets both of them.
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;

        for (int dx = -FLOOR_RADIUS; dx <= FLOOR_RADIUS; dx++) {
            for (int dz = -FLOOR_RADIUS; dz <= FLOOR_RADIUS; dz++) {
                int checkX = centerX + dx;
                int checkZ = centerZ + dz;
                // This uses the same heightmap type and context as the caller, so every reading is
                // comparable. For example, readings from 64 to 67 pass (spread 3), while 64 to 68
                // fails.
                int surfaceY = context.f_226622_().m_214096_(
                        checkX, checkZ, Heightmap.Types.WORLD_SURFACE_WG,
                        heightAccessor, context.f_226624_());
                if (surfaceY < minHeight) minHeight = surfaceY;
                if (surfaceY > maxHeight) maxHeight = surfaceY;
            }
        }

        // 高度差 ≤ 3 才允許生成（禁止懸崖/懸空）
        return (maxHeight - minHeight) <= 3;
    }

    @Override
    public StructureType<?> m_213658_() {
        return StructureRegistry.ELROE_LABYRINTH_CASTLE_TYPE.get();
    }
}
