/*
 * Builds a sloping cave tunnel in three passes along a local z axis, which rotate() turns to the
 * given facing. The first pass carves an elliptical interior and wraps it in a randomized rock
 * shell, an end wall and backing rock, and it records every shell position in solidPositions. The
 * second pass lays a floor with a central stair strip. The third reads solidPositions and the
 * level to decorate empty spots beside the walls. Every write goes through setBlockInChunk, so a
 * non-null chunkBox clips each pass to that box.
 */
package com.aldeto.mod.core.worldgen.structure.builder;

import com.aldeto.mod.data.BlockRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVinesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class SpiderCaveGenerator {

    public static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    // Maps local cave coordinates to world offsets; SOUTH is the unrotated orientation.
    public static int[] rotate(int localX, int localZ, Direction facing) {
        // Example: local (2, 5) becomes (5, -2) for EAST and (-2, -5) for NORTH. SOUTH, and any
        // vertical direction, falls to default and passes through unchanged.
        switch (facing) {
            case NORTH: return new int[]{-localX, -localZ};
            case EAST: return new int[]{localZ, -localX};
            case WEST: return new int[]{-localZ, localX};
            default: return new int[]{localX, localZ};
        }
    }

    /**
     * The floor pass calls this with facing for the descending slope and with facing.m_122424_()
     * for the entry steps, and this method applies m_122424_ once more before it sets the stair
     * property.
     */
    public static BlockState stairFacing(Direction facing) {
        return Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, facing.m_122424_());
    }

    /**
     * Writes only when chunkBox is null or its m_71051_ check accepts pos, so a caller building
     * one chunk at a time gets just that chunk's share. Skipped positions are not reported back.
     */
    private static void setBlockInChunk(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        if (chunkBox == null || chunkBox.m_71051_(pos)) {
            level.m_7731_(pos, state, 3);
        }
    }

    /**
     * Places the whole cave without clipping by passing a null chunkBox.
     */
    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing, RandomSource random) {
        generate(level, startPos, facing, random, null);
    }

    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing, RandomSource random, BoundingBox chunkBox) {
        // The shell spans z from -2 to depth + 3 = 33 and localX out to width + 2 = 14.
        int width = 12;
        int height = 12;
        int depth = 30;
        int wallBufferZ = depth - 3;

        // Holds every shell position this pass decides on, including ones clipped by chunkBox, so
        // each chunk's decoration pass sees the same walls. Carved air, floor blocks and
        // decorations are never added.
        Set<BlockPos> solidPositions = new HashSet<>();

        // Tunnel shell: carve the interior and build the rock walls, end wall and backing rock
        for (int z = -2; z <= depth + 3; z++) {
            // From z = 9 on, the tunnel drops one block per step, so z = 12 gives yShift = -4.
            int yShift = z > 8 ? -(z - 8) : 0;
            boolean isEndWall = (z == depth);
            boolean isBehindWall = (z > depth && z <= depth + 3);

            for (int localX = -width-2; localX <= width+2; localX++) {
                for (int localY = -3; localY <= height+4; localY++) {
                    int worldY = localY + yShift;
                    int[] rot = rotate(localX, z, facing);
                    BlockPos pos = startPos.m_7918_(rot[0], worldY, rot[1]);

                    // Scaling y by 0.8 stretches the profile vertically. At localX = 0 the
                    // interior (dist <= 12) reaches localY 13, while at localY = 0 it stops at
                    // localX 12.
                    double dist = Math.sqrt(localX * localX + localY * localY * 0.8);

                    // Behind the end wall (z 31 to 33), the whole disc out to 14.5 and down to
                    // localY -1 becomes solid, with no interior left open.
                    if (isBehindWall) {

                        if (dist <= width + 2.5 && localY >= -1) {
                            BlockState state = random.m_188499_() ? Blocks.f_50222_.m_49966_() : Blocks.f_50223_.m_49966_();
                            if (random.m_188501_() < 0.2F) state = Blocks.f_50224_.m_49966_();

                            setBlockInChunk(level, chunkBox, pos, state);
                            solidPositions.add(pos);
                        }
                    } else if (isEndWall) {
                        // The end wall closes the interior cross-section with a single block type,
                        // while its rim follows the same two rules as the tunnel walls.
                        if (dist <= width && localY >= -1) {
                            setBlockInChunk(level, chunkBox, pos, Blocks.f_50505_.m_49966_());
                            solidPositions.add(pos);
                        }
                        else if (dist > width && dist < width + 2.5) {
                            if (localY >= 0) {
                                BlockState state = random.m_188499_() ? Blocks.f_50222_.m_49966_() : Blocks.f_50223_.m_49966_();
                                if (random.m_188501_() < 0.2F) state = Blocks.f_50224_.m_49966_();
                                setBlockInChunk(level, chunkBox, pos, state);
                                solidPositions.add(pos);
                            } else {
                                BlockState state = random.m_188499_() ? Blocks.f_50652_.m_49966_() : Blocks.f_50079_.m_49966_();
                                setBlockInChunk(level, chunkBox, pos, state);
                                solidPositions.add(pos);
                            }
                        }
                    } else {

                        // Only localY >= 0 is carved. Interior rows below 0 keep what was there,
                        // and the floor pass writes localY -1.
                        if (dist <= width) {
                            if (localY >= 0) {
                                // The last open slice, z = 29 just in front of the end wall, is
                                // filled across its whole interior with the registry entrance
                                // block instead of air.
                                if (z == depth - 1) {
                                    setBlockInChunk(level, chunkBox, pos, BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get().m_49966_());
                                } else {
                                    setBlockInChunk(level, chunkBox, pos, Blocks.f_50016_.m_49966_());
                                }
                            }
                        }

                        else if (dist > width && dist < width + 2.5) {
                            if (localY >= 0) {
                                BlockState state = random.m_188499_() ? Blocks.f_50222_.m_49966_() : Blocks.f_50223_.m_49966_();
                                if (random.m_188501_() < 0.2F) {
                                    state = Blocks.f_50224_.m_49966_();
                                }

                                // Only localY 6 and 7 can reach this. At |localX| = 11, localY 5
                                // gives dist 11.87 (interior) and localY 6 gives 12.24 (rim), so
                                // this marks two blocks on each side of the z = -1 slice.
                                if (z == -1 && Math.abs(localX) == width - 1 && localY < 8) {
                                    state = Blocks.f_50225_.m_49966_();
                                }

                                setBlockInChunk(level, chunkBox, pos, state);
                                solidPositions.add(pos);
                            } else {
                                // Rim rows below localY 0 use a separate pair of states and have
                                // no 20% override.
                                BlockState state = random.m_188499_() ? Blocks.f_50652_.m_49966_() : Blocks.f_50079_.m_49966_();
                                setBlockInChunk(level, chunkBox, pos, state);
                                solidPositions.add(pos);
                            }
                        }
                    }
                }
            }
        }

        // Floor with a stair path down the middle on the sloped sections
        for (int z = -6; z < depth; z++) {
            // stairOffset uses Java's truncating division: z = -1 gives 0, -2 and -3 give -1, and
            // -6 gives -3. This lowers the entry floor one block every two steps toward negative
            // z.
            int yShift = z > 8 ? -(z - 8) : 0;
            int stairOffset = z < 0 ? z / 2 : 0;
            int worldYFloor = yShift + stairOffset - 1;

            for (int localX = -width+1; localX <= width-1; localX++) {
                int[] rot = rotate(localX, z, facing);
                BlockPos pos = startPos.m_7918_(rot[0], worldYFloor, rot[1]);

                BlockState state = Blocks.f_50546_.m_49966_();

                // The central strip |localX| < 4, seven blocks wide, gets stairs on every other
                // slice of each slope, at z = -2, -4, -6 and at z = 10, 12 and so on. Flat slices
                // get one of two random states.
                if (Math.abs(localX) < 4) {
                    if (z < 0 && z % 2 == 0) {
                        state = stairFacing(facing.m_122424_());
                    } else if (z > 8 && (z - 8) % 2 == 0) {
                        state = stairFacing(facing);
                    } else {
                        state = random.m_188499_() ? Blocks.f_50223_.m_49966_() : Blocks.f_50224_.m_49966_();
                    }
                } else {
                    // Outer floor starts from a base state, is replaced half the time, and then a
                    // 30% roll can override either result.
                    if (random.m_188499_()) state = Blocks.f_152549_.m_49966_();
                    if (random.m_188501_() < 0.3F) state = Blocks.f_50599_.m_49966_();
                }

                setBlockInChunk(level, chunkBox, pos, state);

                // On both slopes, the four blocks under each floor block are filled, down to
                // worldYFloor - 4.
                if (z < 0 || z > 8) {
                    for(int fillY = worldYFloor - 1; fillY >= worldYFloor - 4; fillY--) {
                        setBlockInChunk(level, chunkBox, startPos.m_7918_(rot[0], fillY, rot[1]), Blocks.f_50493_.m_49966_());
                    }
                }
            }
        }

        // Decorate empty spots next to the walls with cobwebs and cave vines
        for (int z = -3; z <= depth; z++) {
            int yShift = z > 8 ? -(z - 8) : 0;

            for (int localX = -width; localX <= width; localX++) {
                for (int localY = 0; localY <= height+2; localY++) {
                    int worldY = localY + yShift;
                    int[] rot = rotate(localX, z, facing);
                    BlockPos pos = startPos.m_7918_(rot[0], worldY, rot[1]);

                    // This pass reads the level, so it has to run after the shell carving.
                    // Positions outside chunkBox are skipped before the level is queried.
                    if ((chunkBox == null || chunkBox.m_71051_(pos)) && level.m_46859_(pos)) {
                        boolean hasBlockBelow = solidPositions.contains(pos.m_7495_());
                        boolean hasAdjacentBlock = false;

                        int solidNeighbors = 0;

                        // Counts shell neighbours on four sides and above. Any one is enough, so
                        // the count is only compared with 1.
                        for (Direction dir : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP}) {
                            if (solidPositions.contains(pos.m_121945_(dir))) {
                                solidNeighbors++;
                            }
                        }

                        hasAdjacentBlock = solidNeighbors >= 1;

                        // Spots resting directly on a shell block are never decorated. The
                        // branches are tried in order, so the 20% roll is reached only after the
                        // 25% one fails. Both of those need the m_7494_ neighbour in
                        // solidPositions, while the last 15% roll needs it absent.
                        if (hasAdjacentBlock && !hasBlockBelow) {
                            if (solidPositions.contains(pos.m_7494_()) && random.m_188501_() < 0.25f) {
                                setBlockInChunk(level, chunkBox, pos, Blocks.f_50033_.m_49966_());
                            }

                            else if (localY > 4 && solidPositions.contains(pos.m_7494_()) && random.m_188501_() < 0.20f) {
                                setBlockInChunk(level, chunkBox, pos,
                                        Blocks.f_152538_.m_49966_().m_61124_(CaveVinesBlock.f_152949_, random.m_188499_()));
                            }

                            else if (!solidPositions.contains(pos.m_7494_()) && random.m_188501_() < 0.15f) {
                                setBlockInChunk(level, chunkBox, pos, Blocks.f_50033_.m_49966_());
                            }
                        }
                    }
                }
            }
        }
    }
}
