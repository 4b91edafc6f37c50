/*
 * Builds a 21 by 25 dormitory block by block around startPos, rotated by facing, and writes only
 * positions that pass isInsideBox. generate runs four passes in a fixed order. The shell lays the
 * floor, outer walls and ceiling and sets the interior to AIR. The rooms pass then builds
 * partitions, corridor walls, doors, furniture and lanterns into that cleared space, and the roof
 * pass adds slopes, gable fill and ridge above it. The attic lighting pass comes last and reads
 * the level back before each write; every pass maps coordinates through getRelativePos, and each
 * placed chest is reported to MagicAcademyStructurePiece.
 */
package com.aldeto.mod.core.worldgen.structure.builder.helper;

import com.aldeto.mod.core.worldgen.structure.piece.MagicAcademyStructurePiece;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Generates the academy dormitory: a single-storey building with a gabled roof.
 * <p>
 * Building dimensions:
 * - Width:  21 (local X: 0-20, center at 10)
 * - Depth:  25 (local Z: 0-24)
 * - Walls up to local Y 5, roof rising up to local Y 16
 * <p>
 * Layout:
 *   - Corridor walls at X=4 and X=16, with doors every 6 blocks
 *   - Partition walls every 6 blocks along Z, open at X=9-11
 *   - Small rooms with bed, chest and desk at X=1-3 and X=17-19
 *   - Front entrance: X=10, Z=0
 */
public class AcademyDormitoryHelper {

    // ------------------------------------------------------------------
    // Material Constants
    // ------------------------------------------------------------------
    private static final BlockState WALL_BASE = Blocks.f_50222_.m_49966_();        
    /**
     * The pillar state is fixed to the Y axis so the side-wall columns stand upright.
     */
    private static final BlockState WALL_PILLAR = Blocks.f_50283_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y); 
    private static final BlockState WALL_TRIM = Blocks.f_152589_.m_49966_();     
    
    private static final BlockState FLOOR_WOOD = Blocks.f_50741_.m_49966_();
    private static final BlockState ROOF_MAT = Blocks.f_50382_.m_49966_();
    private static final BlockState ROOF_RIDGE = Blocks.f_50379_.m_49966_();
    private static final BlockState GLASS_PANE = Blocks.f_50367_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    // Furniture Variations
    private static final BlockState DESK = Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56842_, Half.TOP); 
    private static final BlockState CHEST = Blocks.f_50087_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50681_.m_49966_();

    // Constants
    private static final int WIDTH = 21;
    /**
     * WIDTH is counted along the right direction and DEPTH along facing, so local X is 0..20 and Z
     * is 0..24; WIDTH / 2 = 10 is the centre column used for the entrance, the corridor lanterns
     * and the ridge.
     */
    private static final int DEPTH = 25;
    /**
     * With HEIGHT 6, walls occupy y 1..4, the ceiling y 5 and the roof starts at y 6; the shell
     * loop also visits y 6, but none of its branches write there.
     */
    private static final int HEIGHT = 6; // Roof base level

    // ------------------------------------------------------------------
    // Core Generation API
    // ------------------------------------------------------------------

    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // Order matters: the shell sets the interior to AIR, so the rooms pass must follow it or
        // its walls and furniture would be erased. Attic lighting runs last because its check on
        // the existing state must see the roof already in place.
        generateShell(level, startPos, facing, box);
        generateInteriorRooms(level, startPos, facing, box);
        generateRoof(level, startPos, facing, box);
        generateAtticLighting(level, startPos, facing, box);
    }

    // ------------------------------------------------------------------
    // Coordinate Utils
    // ------------------------------------------------------------------

    private static BlockPos getRelativePos(BlockPos start, Direction facing, int localX, int localY, int localZ) {
        // Local X is stepped along right, the direction derived from facing, Y along localY and Z
        // along facing. Every placement goes through this one mapping, so changing facing rotates
        // the whole building about startPos.
        Direction right = facing.m_122427_(); 
        return start.m_5484_(right, localX).m_6630_(localY).m_5484_(facing, localZ);
    }

    // ------------------------------------------------------------------
    // Building the Shell
    // ------------------------------------------------------------------

    private static void generateShell(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // Each position in the footprint is handled by its y band: floor at 0, walls at 1..4,
        // ceiling at HEIGHT - 1.
        for (int y = 0; y <= HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {

                    BlockPos p = getRelativePos(startPos, facing, x, y, z);
                    if (!isInsideBox(p, box)) continue;

                    if (y == 0) { // Ground Floor
                        level.m_7731_(p, FLOOR_WOOD, 2);
                        // Each floor block also gets WALL_TRIM one below it at y -1. That position
                        // is checked against the box separately, since it can fall outside the box
                        // when the floor is inside.
                        BlockPos under = p.m_7495_();
                        if (isInsideBox(under, box)) level.m_7731_(under, WALL_TRIM, 2);
                    } 
                    else if (y == HEIGHT - 1) { // Ceiling
                        level.m_7731_(p, WALL_BASE, 2);
                    } 
                    else if (y >= 1 && y < HEIGHT - 1) { // Walls
                        // The entrance column x 10, z 0 is cleared for y 1..3 only; at y 4 the
                        // test fails, so the column falls through to the outer wall branch and
                        // gets WALL_BASE.
                        if (z == 0 && x == WIDTH / 2 && y <= 3) {
                            level.m_7731_(p, AIR, 2); // Entrance
                            continue;
                        }

                        boolean isOuterWall = (x == 0 || x == WIDTH - 1 || z == 0 || z == DEPTH - 1);

                        if (isOuterWall) {
                            // Windows sit at y 2 and 3 where z % 6 == 3, i.e. z 3, 9, 15 and 21,
                            // which lines them up with the rooms furnished at the same z values.
                            if ((y == 2 || y == 3) && (z % 6 == 3)) {
                                BlockState glassState = GLASS_PANE;
                                Direction right = facing.m_122427_();
                                Direction left = right.m_122424_();
                                if (x == 0 || x == WIDTH - 1) {
                                    // Side-wall panes join toward facing and the direction
                                    // opposite to it, which are their neighbours along the wall
                                    // line.
                                    glassState = glassState.m_61124_(getIronBarsProperty(facing), true).m_61124_(getIronBarsProperty(facing.m_122424_()), true);
                                } else if (z == 0 || z == DEPTH - 1) {
                                    glassState = glassState.m_61124_(getIronBarsProperty(right), true).m_61124_(getIronBarsProperty(left), true);
                                }
                                level.m_7731_(p, glassState, 2);
                            } else if ((x == 0 || x == WIDTH - 1) && (z % 6 == 0)) {
                                level.m_7731_(p, WALL_PILLAR, 2); 
                            } else {
                                // The lowest wall course, y 1, is trim, and the courses above it
                                // are WALL_BASE.
                                level.m_7731_(p, (y == 1) ? WALL_TRIM : WALL_BASE, 2);
                            }
                        } else {
                            // Every position inside the outer ring at y 1..4 is set to AIR, which
                            // removes whatever stood there before the rooms pass builds into it.
                            level.m_7731_(p, AIR, 2); // Interior
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Interior & Rooms
    // ------------------------------------------------------------------

    private static void generateInteriorRooms(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // wallRight is the +X direction of getRelativePos and wallLeft is derived from it. Every
        // door, bed, desk and chest on either side faces one of these two.
        Direction wallRight = facing.m_122427_();
        Direction wallLeft = wallRight.m_122424_();

        // Rows run z 1..23. Rows with z % 6 == 0 (6, 12, 18) become partitions; doors use z % 6 ==
        // 2, rooms z % 6 == 3 and lanterns z % 4 == 0.
        for (int z = 1; z < DEPTH - 1; z++) {
            boolean isDividingWall = (z % 6 == 0);

            for (int y = 1; y < HEIGHT - 1; y++) {

                // --- 1. Interior Partition Walls ---
                if (isDividingWall) {
                    for (int x = 1; x < WIDTH - 1; x++) {
                        // Skipping x 9..11 leaves a three-wide gap in each partition, so the
                        // central passage runs from the entrance at x 10 to the back wall.
                        if (x == 9 || x == 10 || x == 11) continue;
                        BlockPos partition = getRelativePos(startPos, facing, x, y, z);
                        if (isInsideBox(partition, box)) {
                            level.m_7731_(partition, WALL_BASE, 2);
                        }
                    }
                }

                // --- 2. Corridor Walls (X=4 and X=16) ---
                BlockPos leftCorridorWall = getRelativePos(startPos, facing, 4, y, z);
                BlockPos rightCorridorWall = getRelativePos(startPos, facing, 16, y, z);

                // Door rows are z 2, 8, 14 and 20. Leaving y 1 and 2 unwalled there makes room for
                // the two door halves placed below.
                boolean isDoorPosition = !isDividingWall && (z % 6 == 2) && (y == 1 || y == 2);

                // On partition rows, x 4 and x 16 were already set by the partition loop, and this
                // writes the same WALL_BASE state again.
                if (!isDoorPosition) {
                    if (isInsideBox(leftCorridorWall, box)) level.m_7731_(leftCorridorWall, WALL_BASE, 2);
                    if (isInsideBox(rightCorridorWall, box)) level.m_7731_(rightCorridorWall, WALL_BASE, 2);
                }

                // --- 3. Doors ---
                if (!isDividingWall && z % 6 == 2 && y == 1) {
                    BlockPos doorLeftPos = getRelativePos(startPos, facing, 4, y, z);
                    BlockPos doorRightPos = getRelativePos(startPos, facing, 16, y, z);

                    // Both halves must be inside the box before either is written, so a door is
                    // never placed with only one half. The left door faces wallLeft and the right
                    // door faces wallRight.
                    if (isInsideBox(doorLeftPos, box) && isInsideBox(doorLeftPos.m_7494_(), box)) {
                        BlockState leftState = Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_, wallLeft);
                        level.m_7731_(doorLeftPos, leftState.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 2);
                        level.m_7731_(doorLeftPos.m_7494_(), leftState.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
                    }

                    if (isInsideBox(doorRightPos, box) && isInsideBox(doorRightPos.m_7494_(), box)) {
                        BlockState rightState = Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_, wallRight);
                        level.m_7731_(doorRightPos, rightState.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 2);
                        level.m_7731_(doorRightPos.m_7494_(), rightState.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
                    }
                }
            }

            // --- 4. Furniture ---
            if (!isDividingWall && (z % 6 == 3)) {
                // Left Room (X=1-3), against the outer wall at X=0
                BlockPos lBedHead = getRelativePos(startPos, facing, 1, 1, z);
                // In each room row z (3, 9, 15, 21), the bed spans x 1..2 at z, the chest sits at
                // z + 1 and the desk at z + 2. For z 21 that gives z 22 and 23, still in front of
                // the back wall at z 24. The furniture never reaches the next partition, since 3 +
                // 2 = 5 < 6.
                BlockPos lBedFoot = getRelativePos(startPos, facing, 2, 1, z);
                BlockPos lDesk = getRelativePos(startPos, facing, 1, 1, z + 2);
                BlockPos lChest = getRelativePos(startPos, facing, 1, 1, z + 1);

                // The head is at x 1 and the foot at x 2, both facing wallLeft, so the head lies
                // toward the outer wall at x 0.
                if (isInsideBox(lBedHead, box)) level.m_7731_(lBedHead, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, wallLeft).m_61124_(BedBlock.f_49440_, BedPart.HEAD), 2);
                if (isInsideBox(lBedFoot, box)) level.m_7731_(lBedFoot, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, wallLeft).m_61124_(BedBlock.f_49440_, BedPart.FOOT), 2);
                // The desk and the chest face wallRight, toward the corridor wall at x 4.
                if (isInsideBox(lDesk, box)) level.m_7731_(lDesk, DESK.m_61124_(StairBlock.f_56841_, wallRight), 2); 
                if (isInsideBox(lChest, box)) {
                    // A chest is recorded only by a call whose box contains its position, right
                    // after it is written.
                    level.m_7731_(lChest, CHEST.m_61124_(ChestBlock.f_51478_, wallRight), 2);
                    // Record chest placement
                    MagicAcademyStructurePiece.recordChestPlacement(lChest, MagicAcademyStructurePiece.BuildingType.DORMITORY);
                }
                
                // Right Room (X=17-19), against the outer wall at X=20
                BlockPos rBedHead = getRelativePos(startPos, facing, 19, 1, z);
                // The right room mirrors the left: the head is at x 19 and the foot at x 18,
                // facing wallRight, and the chest and desk at x 19 face wallLeft.
                BlockPos rBedFoot = getRelativePos(startPos, facing, 18, 1, z);
                BlockPos rDesk = getRelativePos(startPos, facing, 19, 1, z + 2);
                BlockPos rChest = getRelativePos(startPos, facing, 19, 1, z + 1);

                if (isInsideBox(rBedHead, box)) level.m_7731_(rBedHead, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, wallRight).m_61124_(BedBlock.f_49440_, BedPart.HEAD), 2);
                if (isInsideBox(rBedFoot, box)) level.m_7731_(rBedFoot, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, wallRight).m_61124_(BedBlock.f_49440_, BedPart.FOOT), 2);
                if (isInsideBox(rDesk, box)) level.m_7731_(rDesk, DESK.m_61124_(StairBlock.f_56841_, wallLeft), 2);
                if (isInsideBox(rChest, box)) {
                    level.m_7731_(rChest, CHEST.m_61124_(ChestBlock.f_51478_, wallLeft), 2);
                    // Record chest placement
                    MagicAcademyStructurePiece.recordChestPlacement(rChest, MagicAcademyStructurePiece.BuildingType.DORMITORY);
                }
            }

            // --- 5. Corridor Lighting ---
            if (z % 4 == 0) {
                // z % 4 == 0 gives z 4, 8, 12, 16 and 20, with each lantern at x 10, y 4, just
                // below the ceiling. At z 12 the lantern falls in the gap left open in that
                // partition.
                BlockPos lanternPos = getRelativePos(startPos, facing, 10, HEIGHT - 2, z);
                if (isInsideBox(lanternPos, box)) level.m_7731_(lanternPos, LANTERN.m_61124_(LanternBlock.f_153459_, true), 2);
            }
        }
    }

    // ------------------------------------------------------------------
    // Roof Construction
    // ------------------------------------------------------------------

    private static void generateRoof(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // With roofHeight 10, the slopes climb from y 6 to y 16 and meet the ridge at x 10.
        int roofHeight = 10; 
        Direction right = facing.m_122427_();
        Direction left = right.m_122424_();

        for (int h = 0; h <= roofHeight; h++) {
            for (int z = -1; z < DEPTH + 1; z++) {
                // Left slope
                BlockPos leftRoof = getRelativePos(startPos, facing, h - 1, HEIGHT + h, z);
                if (isInsideBox(leftRoof, box)) level.m_7731_(leftRoof, ROOF_MAT.m_61124_(StairBlock.f_56841_, right), 2);

                // Right slope
                BlockPos rightRoof = getRelativePos(startPos, facing, (WIDTH) - h, HEIGHT + h, z);
                if (isInsideBox(rightRoof, box)) level.m_7731_(rightRoof, ROOF_MAT.m_61124_(StairBlock.f_56841_, left), 2);

                // Fill the gable walls under the roof
                for (int fillY = 0; fillY <= h; fillY++) {
                    // For a given h, the gable fill at X h and X 20-h covers Y 6 to 6+h, only on
                    // the front and back walls.
                    BlockPos leftFill = getRelativePos(startPos, facing, h, HEIGHT + fillY, z);
                    BlockPos rightFill = getRelativePos(startPos, facing, (WIDTH - 1) - h, HEIGHT + fillY, z);

                    // Filling only z 0 and 24 closes the gable triangles; for example, h 3 fills x
                    // 3 and x 17 from y 6 to y 9.
                    if (z == 0 || z == DEPTH - 1) {
                        if (isInsideBox(leftFill, box)) level.m_7731_(leftFill, WALL_BASE, 2);
                        if (isInsideBox(rightFill, box)) level.m_7731_(rightFill, WALL_BASE, 2);
                    }
                }

                // Ridge
                if (h == roofHeight) {
                    // At h 10 the ridge runs at x 10, y 16 over the same z span as the slopes.
                    BlockPos ridge = getRelativePos(startPos, facing, h, HEIGHT + h, z);
                    if (isInsideBox(ridge, box)) level.m_7731_(ridge, ROOF_RIDGE, 2);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Atmospheric Lighting
    // ------------------------------------------------------------------

    private static void generateAtticLighting(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        Direction right = facing.m_122427_();
        
        // Light the attic around the center
        for (int z = 6; z < DEPTH - 1; z += 12) { // Every 12 blocks
             // z takes 6 and 18, and x takes 6 and 14 (10 minus and plus 4), giving four lanterns
             // at y 6, just above the ceiling.
             for (int x = WIDTH/2 - 4; x <= WIDTH/2 + 4; x += 8) { // Center +/- 4
                 BlockPos lanternPos = getRelativePos(startPos, facing, x, HEIGHT, z);
                 // The check on the state already in the level runs after the roof pass, so any
                 // position it rejects keeps its current block.
                 if (isInsideBox(lanternPos, box) && level.m_8055_(lanternPos).m_60795_()) {
                     level.m_7731_(lanternPos, LANTERN, 2);
                 }
             }
        }
        
        // Lanterns along both sides at attic level
        for (int z = 3; z < DEPTH - 1; z += 8) {
             // Left side
             BlockPos lL = getRelativePos(startPos, facing, 0, HEIGHT, z); // Side wall
             // Side lanterns sit at x 0 and x 20 for z 3, 11 and 19, on top of the outer wall at y
             // 6.
             if (isInsideBox(lL, box) && level.m_8055_(lL).m_60795_()) level.m_7731_(lL, LANTERN, 2);
             
             // Right side
             BlockPos lR = getRelativePos(startPos, facing, WIDTH - 1, HEIGHT, z); // Side wall
             if (isInsideBox(lR, box) && level.m_8055_(lR).m_60795_()) level.m_7731_(lR, LANTERN, 2);
        }
    }

    private static boolean isInsideBox(BlockPos pos, BoundingBox box) {
        // A null box turns off clipping, so every position counts as inside; otherwise only
        // positions the box reports are written.
        return box == null || box.m_71051_(pos);
    }
    
    /**
     * Maps each of the four horizontal direction cases to one pane connection property; any other
     * direction falls back to the same property as NORTH.
     */
    private static BooleanProperty getIronBarsProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> IronBarsBlock.f_52309_;
            case SOUTH -> IronBarsBlock.f_52311_;
            case EAST -> IronBarsBlock.f_52310_;
            case WEST -> IronBarsBlock.f_52312_;
            default -> IronBarsBlock.f_52309_;
        };
    }
}
