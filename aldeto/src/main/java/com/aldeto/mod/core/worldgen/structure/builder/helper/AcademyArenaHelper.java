/*
 * Builds a round sunken arena of radius 12 around centerPos. generateArenaStructure assigns each
 * column to a ring by horizontal distance (open floor, two stair tiers, outer wall), and
 * generateDecorations then places fixed blocks at set offsets. The decoration pass has to run
 * second, because several of its spots lie on ring positions already written and it overwrites
 * them. Every write is guarded by isInsideBox, and a null box lets it write everywhere.
 */
package com.aldeto.mod.core.worldgen.structure.builder.helper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AcademyArenaHelper {
    private static final BlockState ARENA_FLOOR = Blocks.f_50470_.m_49966_();
    private static final BlockState ARENA_CRACKED = Blocks.f_50224_.m_49966_();
    private static final BlockState ARENA_BORDER = Blocks.f_152589_.m_49966_();
    private static final BlockState SEATING_TIER = Blocks.f_50194_.m_49966_();
    private static final BlockState ACCENT_PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState WALL_BASE = Blocks.f_50222_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState IRON_BARS = Blocks.f_50183_.m_49966_();
    private static final BlockState SMITHING_TABLE = Blocks.f_50625_.m_49966_();
    private static final BlockState GRINDSTONE = Blocks.f_50623_.m_49966_();
    private static final BlockState TARGET = Blocks.f_50716_.m_49966_();
    private static final BlockState OAK_FENCE = Blocks.f_50132_.m_49966_();
    /**
     * RADIUS sets every ring bound in generateArenaStructure, and HEIGHT is the top of every
     * cleared column.
     */
    private static final int RADIUS = 12;
    private static final int HEIGHT = 4;

    public static void generate(WorldGenLevel level, BlockPos centerPos, BoundingBox box) {
        generateArenaStructure(level, centerPos, box);
        generateDecorations(level, centerPos, box);
    }

    // Concentric rings: sunken floor, two stair seating tiers, then the outer wall
    private static void generateArenaStructure(WorldGenLevel level, BlockPos centerPos, BoundingBox box) {
        // Each (x, z) column falls into exactly one ring by its distance. Columns beyond 12 are
        // skipped, which gives the ring bounds 7, 9, 11 and 12.
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance > RADIUS) continue;

                if (distance <= RADIUS - 5) {
                    // The inner floor (distance 7 or less) is cleared from y -1 up to HEIGHT, with
                    // the floor one block lower at y -2.
                    for (int y = -1; y <= HEIGHT; y++) {
                        BlockPos airPos = centerPos.m_7918_(x, y, z);
                        if (isInsideBox(airPos, box))
                            level.m_7731_(airPos, AIR, 2);
                    }

                    BlockPos floorPos = centerPos.m_7918_(x, -2, z);
                    if (isInsideBox(floorPos, box)) {
                        // Java's % keeps the sign, but any multiple of 5 still gives 0, so (-3,
                        // -2) is cracked just like (2, 3).
                        BlockState state = ((x + z) % 5 == 0) ? ARENA_CRACKED : ARENA_FLOOR;
                        level.m_7731_(floorPos, state, 2);
                    }
                }
                else if (distance > RADIUS - 5 && distance <= RADIUS - 3) {
                    // First tier, distance in (7, 9]: the floor steps up to y -1 as a stair with
                    // ARENA_BORDER under it, and the air starts at y 0.
                    for (int y = 0; y <= HEIGHT; y++) {
                        BlockPos airPos = centerPos.m_7918_(x, y, z);
                        if (isInsideBox(airPos, box))
                            level.m_7731_(airPos, AIR, 2);
                    }

                    BlockPos tier1 = centerPos.m_7918_(x, -1, z);
                    if (isInsideBox(tier1, box)) {
                        Direction facingDir = getStairDirectionToCenter(x, z);
                        level.m_7731_(tier1, SEATING_TIER.m_61124_(StairBlock.f_56841_, facingDir), 2);
                    }

                    BlockPos fill1 = centerPos.m_7918_(x, -2, z);
                    if (isInsideBox(fill1, box))
                        level.m_7731_(fill1, ARENA_BORDER, 2);
                }
                else if (distance > RADIUS - 3 && distance <= RADIUS - 1) {
                    // Second tier, distance in (9, 11]: a stair at y 0 sits over two WALL_BASE
                    // blocks.
                    for (int y = 1; y <= HEIGHT; y++) {
                        BlockPos airPos = centerPos.m_7918_(x, y, z);
                        if (isInsideBox(airPos, box))
                            level.m_7731_(airPos, AIR, 2);
                    }

                    BlockPos tier2 = centerPos.m_7918_(x, 0, z);
                    if (isInsideBox(tier2, box)) {
                        Direction facingDir = getStairDirectionToCenter(x, z);
                        level.m_7731_(tier2, SEATING_TIER.m_61124_(StairBlock.f_56841_, facingDir), 2);
                    }

                    for (int fillY = -2; fillY <= -1; fillY++) {
                        BlockPos fillBlock = centerPos.m_7918_(x, fillY, z);
                        if (isInsideBox(fillBlock, box))
                            level.m_7731_(fillBlock, WALL_BASE, 2);
                    }
                }
                else if (distance > RADIUS - 1 && distance <= RADIUS) {
                    // In the outer band only eight columns qualify: (0, ±12), (±12, 0) and (±8,
                    // ±8). The point (8, 8) lies at 11.31, while (9, 9) at 12.73 falls outside.
                    boolean isPillarCorner = (Math.abs(x) == Math.abs(z) || x == 0 || z == 0);

                    // Rows y -2 to 0 become WALL_BASE. Row y 1 gets ACCENT_PILLAR only in those
                    // eight columns and is left untouched elsewhere.
                    for (int y = -2; y <= 1; y++) {
                        BlockPos perimeterPos = centerPos.m_7918_(x, y, z);
                        if (isInsideBox(perimeterPos, box)) {
                            if (y == 1 && isPillarCorner) {
                                level.m_7731_(perimeterPos, ACCENT_PILLAR, 2);
                            } else if (y <= 0) {
                                level.m_7731_(perimeterPos, WALL_BASE, 2);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void generateDecorations(WorldGenLevel level, BlockPos centerPos, BoundingBox box) {
        // Both stations and both dummy spots lie at distance 11.31 and y 1, which are pillar
        // columns of the outer band, so these writes replace the ACCENT_PILLAR placed there.
        BlockPos station1 = centerPos.m_7918_(8, 1, 8);
        BlockPos station2 = centerPos.m_7918_(-8, 1, -8);
        BlockPos dummyPos1 = centerPos.m_7918_(-8, 1, 8);
        BlockPos dummyPos2 = centerPos.m_7918_(8, 1, -8);

        if (isInsideBox(station1, box))
            level.m_7731_(station1, SMITHING_TABLE, 2);
        if (isInsideBox(station1.m_122029_(), box))
            level.m_7731_(station1.m_122029_(), GRINDSTONE, 2);

        if (isInsideBox(station2, box))
            level.m_7731_(station2, SMITHING_TABLE, 2);
        if (isInsideBox(station2.m_122024_(), box))
            level.m_7731_(station2.m_122024_(), GRINDSTONE, 2);

        // The fence and the block above it are placed only as a pair, when both positions pass
        // isInsideBox.
        if (isInsideBox(dummyPos1, box) && isInsideBox(dummyPos1.m_7494_(), box)) {
            level.m_7731_(dummyPos1, OAK_FENCE, 2);
            level.m_7731_(dummyPos1.m_7494_(), TARGET, 2);
        }
        if (isInsideBox(dummyPos2, box) && isInsideBox(dummyPos2.m_7494_(), box)) {
            level.m_7731_(dummyPos2, OAK_FENCE, 2);
            level.m_7731_(dummyPos2.m_7494_(), TARGET, 2);
        }

        // Both spots lie at distance 7 in the inner floor at y -1, which the first ring had
        // cleared to air.
        BlockPos bannerPos1 = centerPos.m_7918_(0, -1, 7);
        BlockPos bannerPos2 = centerPos.m_7918_(0, -1, -7);

        if (isInsideBox(bannerPos1, box))
            level.m_7731_(bannerPos1, IRON_BARS, 2);
        if (isInsideBox(bannerPos2, box))
            level.m_7731_(bannerPos2, IRON_BARS, 2);
    }

    /**
     * Picks the axis with the larger magnitude and returns the direction of its sign. For example,
     * (9, 3) gives EAST and (-2, -10) gives NORTH. Ties go to z, so (5, -5) gives NORTH.
     */
    private static Direction getStairDirectionToCenter(int localX, int localZ) {
        if (Math.abs(localX) > Math.abs(localZ)) {
            return localX > 0 ? Direction.EAST : Direction.WEST;
        } else {
            return localZ > 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /**
     * A null box accepts every position.
     */
    private static boolean isInsideBox(BlockPos pos, BoundingBox box) {
        return box == null || box.m_71051_(pos);
    }
}
