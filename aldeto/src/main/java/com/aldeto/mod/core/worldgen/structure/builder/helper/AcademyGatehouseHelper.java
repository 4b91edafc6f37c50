/*
 * Builds a walled courtyard on a 110 by 110 block footprint, with 18 blocks of headroom, in a
 * local grid. In that grid x runs to the right of facing, z runs along facing and y is height
 * above startPos. generate runs five passes in a fixed order, and each later pass overwrites
 * blocks left by earlier ones: floor and cleared air, then the three-wide side and back walls,
 * four 8x8 corner towers, the front wall with a central gatehouse, and finally hedges and a round
 * fountain. Most writes are filtered through isInsideBox, so a box clips each pass to that region
 * and a null box writes everything.
 */
package com.aldeto.mod.core.worldgen.structure.builder.helper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AcademyGatehouseHelper {

    private static final BlockState WALL_BASE = Blocks.f_50222_.m_49966_();
    /**
     * The axis is fixed to Y so the tower corner columns built from this state stand vertically.
     */
    private static final BlockState WALL_PILLAR = Blocks.f_50283_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
    private static final BlockState WALL_TRIM = Blocks.f_50378_.m_49966_();
    private static final BlockState CRACKED_BRICK = Blocks.f_50225_.m_49966_();
    private static final BlockState PATH_STONE = Blocks.f_50470_.m_49966_();
    private static final BlockState LAWN_GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState HEDGE_LEAVES = Blocks.f_152471_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState IRON_BARS = Blocks.f_50306_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50682_.m_49966_();
    private static final BlockState BENCH = Blocks.f_50269_.m_49966_();

    /**
     * The hard-coded coordinates below assume these sizes: back and side walls at 107..109, towers
     * at 0 and 102, path at 53..57 and the fountain centre at 55. Changing these constants alone
     * would misalign the layout.
     */
    private static final int WIDTH = 110;
    private static final int DEPTH = 110;
    private static final int HEIGHT = 18;

    /**
     * Order matters because every pass overwrites earlier blocks. The yard must clear air first,
     * towers must follow the walls so their 8x8 footprints replace wall corners, and the gatehouse
     * and fountain sit on top of the finished floor.
     */
    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        generateBaseYardAndPath(level, startPos, facing, box);
        generateThreeBlockWideWalls(level, startPos, facing, box);
        generateCornerTowers(level, startPos, facing, box);
        generateGatehouseEntrance(level, startPos, facing, box);
        generateCourtyardInterior(level, startPos, facing, box);
    }

    /**
     * Maps local coordinates to world space by stepping localX along the side the code names
     * right, localY vertically and localZ along facing. Rotating facing rotates the whole layout
     * around startPos.
     */
    private static BlockPos getRelativePos(BlockPos start, Direction facing, int localX, int localY, int localZ) {
        Direction right = facing.m_122427_();
        return start.m_5484_(right, localX).m_6630_(localY).m_5484_(facing, localZ);
    }

    /**
     * Lays the floor at local y 0, clears y 1..18 above it and puts WALL_TRIM one block below the
     * floor.
     */
    private static void generateBaseYardAndPath(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                BlockPos floorPos = getRelativePos(startPos, facing, x, 0, z);

                // A column whose floor block is outside the box is skipped entirely, including its
                // air and under-floor blocks.
                if (!isInsideBox(floorPos, box)) continue;

                for (int y = 1; y <= HEIGHT; y++) {
                    BlockPos airPos = getRelativePos(startPos, facing, x, y, z);

                    if (isInsideBox(airPos, box)) {
                        level.m_7731_(airPos, AIR, 2);
                    }
                }

                // A 5-block strip centred on x 55 becomes the path, lining up with the gate
                // opening at 53..57 and the fountain centre.
                if (x >= 53 && x <= 57) {
                    level.m_7731_(floorPos, PATH_STONE, 2);
                } else {
                    level.m_7731_(floorPos, LAWN_GRASS, 2);
                }

                BlockPos underPos = floorPos.m_7495_();

                if (isInsideBox(underPos, box)) {
                    level.m_7731_(underPos, WALL_TRIM, 2);
                }
            }
        }
    }

    /**
     * Builds walls 6 high and 3 thick along the back (z 107..109), the left side (x 0..2) and the
     * right side (x 107..109). Each wall runs the full 110 blocks, and the corner towers later
     * cover both ends. The front wall is built by generateGatehouseEntrance instead.
     */
    private static void generateThreeBlockWideWalls(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        for (int y = 1; y <= 6; y++) {
            for (int i = 0; i < WIDTH; i++) {
                // For the back wall the outer edge is z 109 and the inner edge is z 107, so the
                // crenellation pattern faces outward.
                for (int wZ = 107; wZ < 110; wZ++) {
                    BlockPos northPos = getRelativePos(startPos, facing, i, y, wZ);
                    boolean isOuterEdge = (wZ == 109);
                    boolean isInnerEdge = (wZ == 107);
                    applyWallStructure(level, northPos, y, i, isOuterEdge, isInnerEdge, box);
                }

                // For the side walls i runs along z, so index in applyWallStructure counts blocks
                // from the front for these two walls.
                for (int wX = 0; wX <= 2; wX++) {
                    BlockPos westPos = getRelativePos(startPos, facing, wX, y, i);
                    boolean isOuterEdge = (wX == 0);
                    boolean isInnerEdge = (wX == 2);
                    applyWallStructure(level, westPos, y, i, isOuterEdge, isInnerEdge, box);
                }

                for (int wX = 107; wX < 110; wX++) {
                    BlockPos eastPos = getRelativePos(startPos, facing, wX, y, i);
                    boolean isOuterEdge = (wX == 109);
                    boolean isInnerEdge = (wX == 107);
                    applyWallStructure(level, eastPos, y, i, isOuterEdge, isInnerEdge, box);
                }
            }
        }
    }

    /**
     * Picks one wall block by height and by position along the wall (index). y 1 and 5 are trim
     * courses, y 2..4 are body, and y 6 is the parapet. The middle row at y 6 is never written, so
     * it stays as the air cleared by the yard pass.
     */
    private static void applyWallStructure(WorldGenLevel level, BlockPos p, int y, int index, boolean isOuterEdge, boolean isInnerEdge, BoundingBox box) {
        if (!isInsideBox(p, box)) return;

        if (y == 1 || y == 5) {
            level.m_7731_(p, WALL_TRIM, 2);
        } else if (y == 6) {
            // The outer parapet is filled only at even indices, leaving gaps between merlons.
            // Every third merlon (index divisible by 6) uses a different block: index 12 gets that
            // block, index 4 gets WALL_TRIM and index 5 stays open.
            if (isOuterEdge && index % 2 == 0) {
                if (index % 6 == 0) {
                    level.m_7731_(p, Blocks.f_50386_.m_49966_(), 2);
                } else {
                    level.m_7731_(p, WALL_TRIM, 2);
                }
            }
            // The inner parapet runs only for indices 8..100, so it stops short of the tower
            // footprints at 0..7 and 102..109.
            if (isInnerEdge && index % 2 == 0 && index > 7 && index < 102) {
                level.m_7731_(p, WALL_TRIM, 2);
            }
        } else {
            // Every seventh block of the body is cracked brick. For example, index 14 is cracked
            // at y 2..4 while index 15 is plain WALL_BASE.
            level.m_7731_(p, (index % 7 == 0) ? CRACKED_BRICK : WALL_BASE, 2);
        }
    }

    /**
     * Builds four 8x8 towers, 15 high, whose origins at 0 and 102 make them end exactly at the
     * footprint edges 7 and 109.
     */
    private static void generateCornerTowers(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        int[][] cornerCoords = {
                {0, 0},
                {102, 0},
                {0, 102},
                {102, 102}
        };

        for (int[] corner : cornerCoords) {
            int cx = corner[0];
            int cz = corner[1];

            // Each tower's corner position decides which two of its faces open onto the adjoining
            // walls.
            boolean isFrontLeft  = (cx == 0 && cz == 0);
            boolean isFrontRight = (cx > 0 && cz == 0);
            boolean isBackLeft   = (cx == 0 && cz > 0);
            boolean isBackRight  = (cx > 0 && cz > 0);

            for (int y = 1; y <= 15; y++) {
                for (int x = 0; x <= 7; x++) {
                    for (int z = 0; z <= 7; z++) {
                        BlockPos p = getRelativePos(startPos, facing, cx + x, y, cz + z);
                        if (!isInsideBox(p, box)) continue;

                        // The outer shell is the ring of cells on the edges of the 8x8 square, and
                        // everything else is the tower interior.
                        boolean isOuterShell = (x == 0 || x == 7 || z == 0 || z == 7);

                        if (isOuterShell) {
                            boolean isDoorwayZone = false;

                            // Doorways at y 6..7 are cut where the middle row of a three-wide wall
                            // meets the tower. For example, the front-left tower opens at x 1
                            // toward the left wall (local x 0..2) and at z 1 toward the front wall
                            // (z 0..2), just above the y 5 trim course of the walls.
                            if (y == 6 || y == 7) {
                                if (isFrontLeft  && ((x == 1 && z == 7) || (x == 7 && z == 1))) isDoorwayZone = true;
                                if (isFrontRight && ((x == 6 && z == 7) || (x == 0 && z == 1))) isDoorwayZone = true;
                                if (isBackLeft   && ((x == 1 && z == 0) || (x == 7 && z == 6))) isDoorwayZone = true;
                                if (isBackRight  && ((x == 6 && z == 0) || (x == 0 && z == 6))) isDoorwayZone = true;
                            }

                            if (isDoorwayZone) {
                                level.m_7731_(p, AIR, 2);
                            } else if (x == 0 || x == 7) {
                                if (z == 0 || z == 7) {
                                    level.m_7731_(p, (y == 15) ? WALL_TRIM : WALL_PILLAR, 2);
                                } else if (y == 1 || y == 14) {
                                    level.m_7731_(p, WALL_TRIM, 2);
                                } else if (y == 15) {
                                    // At y 15 only cells with even x+z are filled, giving a
                                    // crenellated top.
                                    if ((x + z) % 2 == 0) {
                                        level.m_7731_(p, WALL_TRIM, 2);
                                    }
                                } else if (y >= 9 && y <= 11 && (x == 3 || x == 4 || z == 3 || z == 4)) {
                                    level.m_7731_(p, Blocks.f_50202_.m_49966_(), 2);
                                } else {
                                    level.m_7731_(p, WALL_BASE, 2);
                                }
                            } else {
                                // The remaining shell cells lie on the front and back faces. They
                                // follow the same trim, crenellation and window rules, with x 3 or
                                // 4 marking the window.
                                if (z == 0 || z == 7) {
                                    if (y == 1 || y == 14) {
                                        level.m_7731_(p, WALL_TRIM, 2);
                                    } else if (y == 15) {
                                        if ((x + z) % 2 == 0) {
                                            level.m_7731_(p, WALL_TRIM, 2);
                                        }
                                    } else if (y >= 9 && y <= 11 && (x == 3 || x == 4 || z == 3 || z == 4)) {
                                        level.m_7731_(p, Blocks.f_50202_.m_49966_(), 2);
                                    } else {
                                        level.m_7731_(p, WALL_BASE, 2);
                                    }
                                }
                            }
                        } else {
                            // Trim floors at y 5 and y 13 enclose a cleared room at y 6..12, which
                            // the wall doorways lead into. Interior cells at y 1..4 and y 14..15
                            // are left unchanged.
                            if (y == 5 || y == 13) {
                                level.m_7731_(p, WALL_TRIM, 2);
                            } else if (y > 5 && y < 13) {
                                level.m_7731_(p, AIR, 2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the front of the enclosure between the front towers (x 8..101). x 44..66 holds two
     * gate towers around a passage, and the rest is a front wall at z 0..2 built with the same
     * rules as the other walls.
     */
    private static void generateGatehouseEntrance(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        for (int x = 0; x < WIDTH; x++) {
            if (x < 8 || x > 101) continue;

            // The left gate tower spans 44..49, the passage 50..60 and the right gate tower
            // 61..66. The passage is centred on x 55 like the path.
            if (x >= 44 && x <= 66) {
                boolean isLeftGateTower = (x >= 44 && x <= 49);
                boolean isRightGateTower = (x >= 61 && x <= 66);
                boolean isPassageWay = (x >= 50 && x <= 60);

                for (int y = 1; y <= 15; y++) {
                    for (int z = 0; z <= 6; z++) {
                        BlockPos p = getRelativePos(startPos, facing, x, y, z);
                        if (!isInsideBox(p, box)) continue;

                        if (isLeftGateTower || isRightGateTower) {
                            // Only the shell of each gate tower is filled, from z 0 to z 6 and up
                            // to y 15, so the inside keeps the air cleared by the yard pass.
                            boolean isShell = (x == 44 || x == 49 || x == 61 || x == 66 || z == 0 || z == 6);

                            if (isShell) {
                                if (y == 1 || y == 14 || y == 15) {
                                    level.m_7731_(p, WALL_TRIM, 2);
                                } else {
                                    level.m_7731_(p, WALL_BASE, 2);
                                }
                            }
                        }

                        if (isPassageWay) {
                            // The passage gets a single cross wall at z 3, which sets the gate
                            // midway through the towers' depth.
                            if (z == 3) {
                                // Over the path width the cross wall is open at y 1..4, has iron
                                // bars at y 5, WALL_BASE at y 6..8 and trim at y 9. Beside the
                                // path it is solid up to y 9, giving a 5-wide, 4-high archway.
                                if (x >= 53 && x <= 57) {
                                    if (y <= 5) {
                                        if (y == 5) {
                                            level.m_7731_(p, IRON_BARS, 2);
                                        }
                                    } else if (y <= 9) {
                                        level.m_7731_(p, (y == 9) ? WALL_TRIM : WALL_BASE, 2);
                                    }
                                } else {
                                    if (y <= 9) {
                                        level.m_7731_(p, WALL_BASE, 2);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Here z 0 is the outward face, so merlons face away from the courtyard, and x
                // serves as the index for the crack and merlon patterns.
                for (int y = 1; y <= 6; y++) {
                    for (int z = 0; z <= 2; z++) {
                        BlockPos wallPos = getRelativePos(startPos, facing, x, y, z);
                        boolean isOuterEdge = (z == 0);
                        boolean isInnerEdge = (z == 2);
                        applyWallStructure(level, wallPos, y, x, isOuterEdge, isInnerEdge, box);
                    }
                }
            }
        }
    }

    private static void generateCourtyardInterior(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        Direction wallRight = facing.m_122427_();
        Direction wallLeft = wallRight.m_122424_();

        // The two hedge rows at x 50 and x 60 run from z 16 to z 94 along both sides of the path.
        // Because of the gap they are split into two runs each.
        for (int z = 16; z <= 94; z++) {
            BlockPos leftHedge = getRelativePos(startPos, facing, 50, 1, z);
            BlockPos rightHedge = getRelativePos(startPos, facing, 60, 1, z);

            // Leave a gap in the hedges around the fountain
            if (z >= 44 && z <= 66) {
                continue;
            }

            if (isInsideBox(leftHedge, box)) {
                level.m_7731_(leftHedge, HEDGE_LEAVES, 2);
            }
            if (isInsideBox(rightHedge, box)) {
                level.m_7731_(rightHedge, HEDGE_LEAVES, 2);
            }
        }

        // The fountain sits on the path line at local (55, 55), which is also where the hedge gap
        // is centred.
        int fCenterX = 55;
        int fCenterZ = 55;
        int fRadius = 5;

        for (int dx = -fRadius; dx <= fRadius; dx++) {
            for (int dz = -fRadius; dz <= fRadius; dz++) {
                int targetX = fCenterX + dx;
                int targetZ = fCenterZ + dz;

                BlockPos p = getRelativePos(startPos, facing, targetX, 1, targetZ);

                if (!isInsideBox(p, box)) continue;

                // Cells are kept when their distance from the centre is at most 5.1. For example,
                // offset (5, 1) gives about 5.10 and is kept, while (5, 2) gives about 5.39 and is
                // skipped.
                double distance = Math.sqrt(dx * dx + dz * dz);

                if (distance > fRadius + 0.1) {
                    continue;
                }

                // Cells farther than 3.9 from the centre form the trim rim. For example, offset
                // (4, 0) is rim and (3, 2), at about 3.61, holds water.
                boolean isRimEdge = distance > fRadius - 1.1;
                boolean isCenterCore = (dx == 0 && dz == 0);

                if (isRimEdge) {
                    level.m_7731_(p, WALL_TRIM, 2);
                } else if (isCenterCore) {
                    level.m_7731_(p, WALL_BASE, 2);

                    BlockPos upperPillar1 = p.m_7494_();
                    level.m_7731_(upperPillar1, WALL_BASE, 2);

                    BlockPos upperPillar2 = p.m_6630_(2);
                    level.m_7731_(upperPillar2, WALL_PILLAR, 2);

                    BlockPos fountainSpout = p.m_6630_(3);

                    if (isInsideBox(fountainSpout, box)) {
                        level.m_7731_(fountainSpout, WATER, 2);
                    }

                    BlockPos[] cornerOffsets = {
                            getRelativePos(startPos, facing, fCenterX - 1, 1, fCenterZ - 1),
                            getRelativePos(startPos, facing, fCenterX + 1, 1, fCenterZ - 1),
                            getRelativePos(startPos, facing, fCenterX - 1, 1, fCenterZ + 1),
                            getRelativePos(startPos, facing, fCenterX + 1, 1, fCenterZ + 1)
                    };

                    for (BlockPos corner : cornerOffsets) {
                        if (isInsideBox(corner, box)) {
                            level.m_7731_(corner, WATER, 2);
                        }
                    }
                } else {
                    level.m_7731_(p, WATER, 2);
                    BlockPos poolBed = p.m_7495_();

                    if (isInsideBox(poolBed, box)) {
                        // The pool bed replaces the lawn one block down. Java's remainder keeps
                        // the sign, so offset sums of 0, 3 or -3 give 0 and get the alternate
                        // block, while a sum of -1 gives PATH_STONE.
                        level.m_7731_(poolBed, (dx + dz) % 3 == 0 ? Blocks.f_50386_.m_49966_() : PATH_STONE, 2);
                    }
                }
            }
        }
    }

    /**
     * A null box disables clipping. Otherwise the box decides whether a position may be written.
     */
    private static boolean isInsideBox(BlockPos pos, BoundingBox box) {
        return box == null || box.m_71051_(pos);
    }
}
