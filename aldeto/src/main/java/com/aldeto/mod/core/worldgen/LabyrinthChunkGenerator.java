/*
 * Fills each chunk of a fixed, layered world. It builds banded base blocks with ore, a middle band
 * of open cavern above a liquid level with pillars and boulders, a stair-and-arch structure around
 * x 0, z 0 near y 220, and tunnels carved along seeded carver paths. m_213974_ first calls
 * calculateChunkCarvedPositions, which replays the carvers of the surrounding 9 by 9 chunks
 * through carveCylinder and carveSphere into a boolean mask indexed [x][y - minY][z]; it then
 * walks every column and row and reads that mask. For each block the first matching check wins:
 * top and boundary layers, then getExitStructureBlock, then middle-band terrain, then the mask,
 * then getStratumBlock with an ore roll. Shapes depend only on coordinates and the constant
 * WORLD_SEED, but structure, stratum and ore picks share one per-chunk RandomSource drawn in x, z,
 * y order, so adding or removing a draw anywhere reshuffles every later pick in that chunk. The
 * other generation-stage overrides do nothing.
 */
package com.aldeto.mod.core.worldgen;

import com.aldeto.mod.data.BlockRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class LabyrinthChunkGenerator extends ChunkGenerator {
    /**
     * Rows at or above 256 are written as the f_50016_ state; 180, 90 and 0 split the rows below
     * into the four bands used by getStratumBlock, the middle-band terrain and the ore tables.
     */
    private static final int STRATUM_TOP = 256;
    private static final int STRATUM_1_BOTTOM = 180;
    private static final int STRATUM_2_BOTTOM = 90;
    private static final int STRATUM_3_BOTTOM = 0;
    /**
     * Reported by m_142062_ and m_6337_, and STRATUM_FLOOR + 29 (y -35) gates one ore in the
     * lowest band.
     */
    private static final int STRATUM_FLOOR = -64;
    /**
     * getExitStructureBlock measures localY from here, so its floor row at localY -1 is y 219;
     * m_214096_ reports SPAWN_Y + 31 = 251.
     */
    private static final int SPAWN_Y = 220;
    /**
     * The arch interior spans z -5 to 5; stairs lie below -5, z 6 is a filled cap and z 7 to 9 a
     * solid plug.
     */
    private static final int TUNNEL_START_Z = -5; 
    private static final int TUNNEL_END_Z = 5;  
    private static final int TUNNEL_WIDTH = 12;
    private static final int TUNNEL_HEIGHT = 12;

    /**
     * Every carver and noise field in m_213974_ is seeded from this constant plus fixed offsets
     * and no other seed is read, so every world gets the same terrain.
     */
    private static final long WORLD_SEED = 428947291847L;

    /**
     * Reads and writes a single field, biome_source, which is passed straight to the constructor;
     * m_6909_ hands this codec back.
     */
    public static final Codec<LabyrinthChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(ChunkGenerator::m_62218_)
    ).apply(instance, LabyrinthChunkGenerator::new));

    public LabyrinthChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Eight carvers with waypoints 8 blocks apart and 2048 waypoints give each path roughly 16,384
     * blocks of horizontal length.
     */
    private static final int NUM_PRIMARY_CARVERS = 8;
    private static final int CARVER_WAYPOINT_STEP = 8;
    private static final int CARVER_WAYPOINTS = 2048;

    /**
     * Parallel arrays indexed by waypoint number: position, radius and the stratum that waypoint
     * was assigned.
     */
    private static class WorldCarver {
        double[] waypointX = new double[CARVER_WAYPOINTS];
        double[] waypointZ = new double[CARVER_WAYPOINTS];
        int[] waypointY = new int[CARVER_WAYPOINTS];
        float[] radius = new float[CARVER_WAYPOINTS];
        int[] stratum = new int[CARVER_WAYPOINTS];
    }

    /**
     * Static, so every generator instance shares one carver set; it is rebuilt only when
     * getWorldCarvers is asked for a seed other than cachedSeed.
     */
    private static WorldCarver[] carverCache = null;
    private static long cachedSeed = Long.MIN_VALUE;

    /**
     * Strata are numbered from the top down (0 at 190 to 250, 3 at -42 to 15) and each call
     * returns a fresh two-element array {low, high}; any other index falls back to stratum 2's
     * range.
     */
    private static int[] getStratumYRange(int stratum) {
        switch (stratum) {
            case 0: return new int[]{190, 250};
            case 1: return new int[]{100, 175};
            case 2: return new int[]{ 20,  85};
            case 3: return new int[]{-42,  15};
            default: return new int[]{20, 85};
        }
    }

    /**
     * Deeper strata get wider tunnels, except stratum 1 (6) being wider than stratum 2 (5);
     * unknown indices get 4.
     */
    private static float getStratumBaseRadius(int stratum) {
        switch (stratum) {
            case 0: return 3.0f;
            case 1: return 6.0f;
            case 2: return 5.0f;
            case 3: return 8.0f;
            default: return 4.0f;
        }
    }

    /**
     * Builds all eight carver paths for worldSeed, or returns the cached set when the seed
     * matches. Each waypoint records the current point, then the walker steps 8 blocks along its
     * direction, eases y toward a target, turns every 16 steps and adds a small drift.
     */
    private static WorldCarver[] getWorldCarvers(long worldSeed) {
        if (carverCache != null && cachedSeed == worldSeed) {
            return carverCache;
        }

        WorldCarver[] carvers = new WorldCarver[NUM_PRIMARY_CARVERS];

        for (int c = 0; c < NUM_PRIMARY_CARVERS; c++) {
            WorldCarver carver = new WorldCarver();
            // Carvers differ only through this seed; every start, height, radius and turn below is
            // derived from it arithmetically rather than from a RandomSource.
            long carverSeed = worldSeed + c * 123456789L;

            // Masking to 31 bits makes the value non-negative before %, so starts fall in -2000 to
            // 1999 on both axes.
            double startX = ((carverSeed * 73856093L) & 0x7FFFFFFFL) % 4000 - 2000;
            double startZ = ((carverSeed * 19349663L) & 0x7FFFFFFFL) % 4000 - 2000;

            // Strata cycle with c, so each of the four strata gets two of the eight carvers (c and
            // c + 4).
            int primaryStratum = c % 4;
            int[] primaryYRange = getStratumYRange(primaryStratum);
            // For example, in stratum 0 (190 to 250) with carverSeed % 1000 = 500, baseY = 190 +
            // (int)(0.5 * 60) = 220.
            int baseY = primaryYRange[0] + (int)((carverSeed % 1000) / 1000.0 * (primaryYRange[1] - primaryYRange[0]));


            // Each component maps 16 seed bits to -1..1; the next line scales the pair to unit
            // length so every step is 8 blocks.
            double dirX = ((carverSeed >> 8) & 0xFFFF) / 65535.0 * 2.0 - 1.0;
            double dirZ = ((carverSeed >> 24) & 0xFFFF) / 65535.0 * 2.0 - 1.0;
            double dirY = 0.0;

            double len = Math.sqrt(dirX * dirX + dirZ * dirZ); dirX /= len; dirZ /= len;

            for (int i = 0; i < CARVER_WAYPOINTS; i++) {
                carver.waypointX[i] = startX;
                carver.waypointZ[i] = startZ;
                carver.waypointY[i] = baseY;

                int currentStratum = primaryStratum;
                // Every 32nd waypoint may move up or down one stratum; the other waypoints stay in
                // the primary stratum.
                if (i > 0 && i % 32 == 0) {
                    // The int cast applies before %, so the remainder ranges -2 to 2 and the shift
                    // -3 to 1; the clamp keeps the result in strata 0 to 3.
                    int shift = (int)(carverSeed + i) % 3 - 1;
                    currentStratum = Math.max(0, Math.min(3, primaryStratum + shift));
                }
                carver.stratum[i] = currentStratum;

                int[] yRange = getStratumYRange(currentStratum);
                float baseRadius = getStratumBaseRadius(currentStratum);
                // Adds 0 to 1.98 to the stratum base for non-negative sums, so radii vary slightly
                // along a path.
                carver.radius[i] = baseRadius + ((carverSeed + i * 17) % 100) / 100.0f * 2.0f;

                startX += dirX * CARVER_WAYPOINT_STEP;
                startZ += dirZ * CARVER_WAYPOINT_STEP;

                // y moves 5% of the way to a target inside the waypoint's range, and the cast
                // truncates. From 220 toward 250 it gives (int)221.5 = 221, but a target 15 above
                // gives 220.75, which truncates back to 220, so upward moves need a gap of at
                // least 20. Downward gaps of any size move y by at least one.
                int targetY = yRange[0] + (int)(((carverSeed + i * 31) % 1000) / 1000.0 * (yRange[1] - yRange[0]));
                baseY = (int)(baseY + (targetY - baseY) * 0.05);
                // y may overshoot its stratum range by up to 10 blocks but no further.
                baseY = Math.max(yRange[0] - 10, Math.min(yRange[1] + 10, baseY));

                // Every 16 waypoints the heading rotates by an angle in [-0.3, 0.3) radians for
                // non-negative sums.
                if (i > 0 && i % 16 == 0) {
                    double turnAngle = (((carverSeed + i * 7) % 1000) / 1000.0 - 0.5) * 0.6;
                    double cos = Math.cos(turnAngle), sin = Math.sin(turnAngle);
                    double newDirX = dirX * cos - dirZ * sin, newDirZ = dirX * sin + dirZ * cos;
                    dirX = newDirX; dirZ = newDirZ;
                    // dirY never moves a waypoint, but it enters the normalisation, so a non-zero
                    // dirY shortens the horizontal step slightly.
                    dirY = (((carverSeed + i * 13) % 1000) / 1000.0 - 0.5) * 0.15;
                    len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
                    if (len > 0) { dirX /= len; dirY /= len; dirZ /= len; }
                }

                // A per-waypoint drift of at most 0.04 blocks on each axis, added after the main
                // step.
                double spiralX = ((carverSeed * (i + 1)) % 1000) / 1000.0 - 0.5;
                double spiralZ = ((carverSeed * (i + 100)) % 1000) / 1000.0 - 0.5;
                startX += spiralX * 0.01 * CARVER_WAYPOINT_STEP;
                startZ += spiralZ * 0.01 * CARVER_WAYPOINT_STEP;
            }
            carvers[c] = carver;
        }

        carverCache = carvers;
        cachedSeed = worldSeed;
        return carvers;
    }

    /**
     * Rejects rows outside [minY, maxY) and points outside the chunk at chunkStartX/chunkStartZ,
     * then asks each of the eight carvers in turn and stops at the first hit.
     */
    private static boolean isCarvedByCarvers(int worldX, int worldY, int worldZ, int chunkStartX, int chunkStartZ, int minY, int maxY, long worldSeed) {
        if (worldY < minY || worldY >= maxY) return false;

        int localX = worldX - chunkStartX, localZ = worldZ - chunkStartZ;
        if (localX < 0 || localX >= 16 || localZ < 0 || localZ >= 16) return false;

        for (int c = 0; c < NUM_PRIMARY_CARVERS; c++) {
            if (isCarvedByCarver(worldX, worldY, worldZ, worldSeed, c)) return true;
        }
        return false;
    }

    /**
     * Fills carved for one chunk by replaying 4 carvers from each of the 9 by 9 chunks centred on
     * it (324 in all). A carver's path depends only on its origin chunk's block coordinates,
     * worldSeed and c, so any carver that falls inside two chunks' windows is replayed identically
     * and its cells meet at the border. carved must be [16][maxY - minY][16]; cells are only ever
     * set to true.
     */
    private static void calculateChunkCarvedPositions(int chunkStartX, int chunkStartZ, int minY, int maxY, long worldSeed, boolean[][][] carved) {
        final int heightRange = maxY - minY;

        final int centerChunkX = chunkStartX >> 4;
        final int centerChunkZ = chunkStartZ >> 4;
        final int chunkRadius = 4;

        final int carversPerChunk = 4;

        for (int cx = centerChunkX - chunkRadius; cx <= centerChunkX + chunkRadius; cx++) {
            for (int cz = centerChunkZ - chunkRadius; cz <= centerChunkZ + chunkRadius; cz++) {
                int neighborStartX = cx << 4;
                int neighborStartZ = cz << 4;

                int totalStrataTypes = 4;
                for (int c = 0; c < totalStrataTypes; c++) {
                    // Same mixing constants as hash, applied to the origin chunk's block
                    // coordinates plus the stratum index c, so each neighbour chunk yields four
                    // distinct, repeatable carvers.
                    long carverSeed = worldSeed + 
                                      (long)neighborStartX * 374761393L + 
                                      (long)neighborStartZ * 668265263L + 
                                      c * 1013904223L;

                    // Owned by this carver alone; its draw order (start, then per-step rolls)
                    // fixes the path, so reordering draws changes every tunnel.
                    RandomSource carverRandom = RandomSource.m_216335_(carverSeed);

                    double startX = neighborStartX + 8 + (carverRandom.m_188503_(16) - 8);
                    double startZ = neighborStartZ + 8 + (carverRandom.m_188503_(16) - 8);

                    int primaryStratum = c;
                    int[] yRange = getStratumYRange(primaryStratum);
                    // The starting y sits within the stratum's range, measured from its low end.
                    int baseY = yRange[0] + (int)((carverSeed % 1000) / 1000.0 * (yRange[1] - yRange[0]));

                    // Same mapping to -1..1 as in getWorldCarvers; a near-zero vector falls back
                    // to heading along +x so the division never hits zero.
                    double dirX = ((carverSeed >> 8) & 0xFFFF) / 32767.5 - 1.0;
                    double dirZ = ((carverSeed >> 24) & 0xFFFF) / 32767.5 - 1.0;
                    double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
                    if (len > 0.001) { dirX /= len; dirZ /= len; }
                    else { dirX = 1.0; dirZ = 0.0; }

                    // Up to 16 segments, each 12 blocks long horizontally, so a carver reaches at
                    // most 192 blocks from its start.
                    int numWaypoints = 16;
                    double waypointSpacing = CARVER_WAYPOINT_STEP * 1.5;

                    double prevX = startX;
                    double prevZ = startZ;
                    int prevY = baseY;
                    float baseRadius = getStratumBaseRadius(primaryStratum);

                    // A sphere at the start so the first segment has a rounded end.
                    carveSphere(chunkStartX, chunkStartZ, minY, maxY, heightRange, startX, baseY, startZ, baseRadius, carved);

                    for (int i = 0; i < numWaypoints; i++) {
                        // floorMod keeps the remainder non-negative whatever the sign of
                        // carverSeed, so this gives 1 to 3 tunnels.
                        int numTunnels = 1 + (int)(Math.floorMod(carverSeed + i * 137, 300L) / 100.0);
                        numTunnels = Math.min(numTunnels, 3);

                        double nextX = prevX + dirX * waypointSpacing;
                        double nextZ = prevZ + dirZ * waypointSpacing;

                        int nextY;
                        float connectionRoll = carverRandom.m_188501_();

                        // A top-stratum carver on a 12% roll becomes a pit. From below y 195 the
                        // segment drops to y 145 and baseRadius becomes 3 + pitRoll * 12 (a
                        // floorMod of 500 gives 9). baseRadius is declared outside the loop, so
                        // the wider radius stays for all later segments. From y 195 up, a second
                        // draw only jitters y by (roll - 0.5) * 4.
                        if (primaryStratum == 0 && connectionRoll < 0.12f) {
                            if (prevY < 195) {
                                nextY = 145;
                                float pitRoll = Math.floorMod(carverSeed + i * 97, 1000L) / 1000.0f;
                                baseRadius = 3.0f + pitRoll * 12.0f;
                            } else {
                                nextY = (int)(prevY + (carverRandom.m_188501_() - 0.5) * 4);
                            }
                        } else if (primaryStratum == 1 && connectionRoll < 0.06f) {
                            nextY = 35;
                            float pitRoll = Math.floorMod(carverSeed + i * 73, 1000L) / 1000.0f;
                            baseRadius = 2.5f + pitRoll * 12.5f;
                        } else if (primaryStratum == 1) {
                            nextY = prevY + (carverRandom.m_188503_(5) - 2);
                            if (nextY > 120) nextY = 110;
                            else if (nextY < 94) nextY = 98;

                            baseRadius = 2.0f + carverRandom.m_188501_() * 1.5f;

                            // Ends this carver before the current segment is carved, and prev is
                            // not updated.
                            if (connectionRoll > 0.94f) {
                                break;
                            }
                        } else {
                            // Handles strata 2 and 3 and the non-pit steps of stratum 0: y moves
                            // by m_188503_(12) - 6 and is held at least 10 rows inside the chunk's
                            // height.
                            nextY = prevY + (carverRandom.m_188503_(12) - 6);
                            nextY = Math.max(minY + 10, Math.min(maxY - 10, nextY));

                            // Stratum 3 is not allowed below -44; the reset lands at -44 plus
                            // m_188503_(4).
                            if (primaryStratum == 3 && nextY < -44) {
                                nextY = -44 + carverRandom.m_188503_(4);
                            }
                        }

                        // Each segment is carved as numTunnels parallel cylinders from the
                        // previous waypoint to the next.
                        for (int t = 0; t < numTunnels; t++) {
                            double tunnelOffsetX = 0, tunnelOffsetZ = 0;
                            float tunnelRadius = baseRadius;

                            // Copies are spread perpendicular to the heading. With 3 tunnels and
                            // baseRadius 5 the offsets are -7, 0 and 7 blocks with radii 4, 4.5
                            // and 5; with 2 they are -3.5 and 3.5 with radii 4 and 4.5. A single
                            // tunnel keeps full radius and no offset.
                            if (numTunnels > 1) {
                                double perpX = -dirZ, perpZ = dirX;
                                double offsetAmount = (t - (numTunnels - 1) / 2.0) * baseRadius * 1.4;
                                tunnelOffsetX = perpX * offsetAmount;
                                tunnelOffsetZ = perpZ * offsetAmount;
                                tunnelRadius = baseRadius * (0.8f + t * 0.1f);
                            }

                            double tunnelStartX = prevX + tunnelOffsetX;
                            double tunnelStartZ = prevZ + tunnelOffsetZ;
                            double tunnelEndX = nextX + tunnelOffsetX;
                            double tunnelEndZ = nextZ + tunnelOffsetZ;
                            int tunnelStartY = prevY;
                            int tunnelEndY = nextY;

                            carveCylinder(chunkStartX, chunkStartZ, minY, maxY, heightRange, tunnelStartX, tunnelStartY, tunnelStartZ, tunnelEndX, tunnelEndY, tunnelEndZ, tunnelRadius, carved);
                        }

                        // The copies' offsets are not carried forward; the next segment starts
                        // from the unshifted centre line.
                        prevX = nextX; prevZ = nextZ; prevY = nextY;

                        // Between segments the heading turns by an angle from carverSeed and i
                        // alone, in [-0.25, 0.25) radians when the sum is non-negative, and is
                        // renormalised.
                        if (i < numWaypoints - 1) {
                            double turnAngle = (((carverSeed + i * 7) % 1000) / 1000.0 - 0.5) * 0.5;
                            double cos = Math.cos(turnAngle), sin = Math.sin(turnAngle);
                            double newDirX = dirX * cos - dirZ * sin, newDirZ = dirX * sin + dirZ * cos;
                            dirX = newDirX; dirZ = newDirZ;
                            len = Math.sqrt(dirX * dirX + dirZ * dirZ);
                            if (len > 0.001) { dirX /= len; dirZ /= len; }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bounds are clipped to this chunk's 16 columns and to [minY, maxY), so spheres centred
     * elsewhere mark only their overlap. Cells are tested at block centres and must lie strictly
     * inside radius. For example, radius 3 centred at x 8.0 covers blocks 5 to 10 on its centre
     * row, where dx runs from -2.5 to 2.5.
     */
    private static void carveSphere(int chunkStartX, int chunkStartZ, int minY, int maxY, int heightRange, double cx, int cy, double cz, float radius, boolean[][][] carved) {
        int minBlockX = Math.max(chunkStartX, (int)Math.floor(cx - radius)), maxBlockX = Math.min(chunkStartX + 16, (int)Math.ceil(cx + radius));
        int minBlockZ = Math.max(chunkStartZ, (int)Math.floor(cz - radius)), maxBlockZ = Math.min(chunkStartZ + 16, (int)Math.ceil(cz + radius));
        int minBlockY = Math.max(minY, (int)Math.floor(cy - radius)), maxBlockY = Math.min(maxY, (int)Math.ceil(cy + radius));

        for (int bx = minBlockX; bx < maxBlockX; bx++) {
            int localX = bx - chunkStartX;
            double dx = bx + 0.5 - cx;
            for (int bz = minBlockZ; bz < maxBlockZ; bz++) {
                int localZ = bz - chunkStartZ;
                double dz = bz + 0.5 - cz;
                for (int by = minBlockY; by < maxBlockY; by++) {
                    double dy = by + 0.5 - cy;
                    double distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq < radius * radius) {
                        int localY = by - minY;
                        if (localY >= 0 && localY < heightRange && localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
                            carved[localX][localY][localZ] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Approximates a round-ended tube by stamping equal spheres along the straight line between
     * the two points.
     */
    private static void carveCylinder(int chunkStartX, int chunkStartZ, int minY, int maxY, int heightRange, double x1, int y1, double z1, double x2, int y2, double z2, float radius, boolean[][][] carved) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Two samples per block of length keep the sphere centres at most half a block apart. A
        // 12-block segment gives 24 steps, or 25 spheres including both ends; a zero-length
        // segment stamps the same spot twice.
        int steps = Math.max(1, (int)(distance * 2));

        for (int i = 0; i <= steps; i++) {
            double t = (double)i / steps;
            double px = x1 + dx * t, pz = z1 + dz * t;
            // The cast truncates toward zero, so interpolated heights round down above zero and up
            // below it.
            int py = (int)(y1 + dy * t);
            carveSphere(chunkStartX, chunkStartZ, minY, maxY, heightRange, px, py, pz, radius, carved);
        }
    }

    /**
     * Tests one point against carver carverIndex by re-walking a path built with the same start,
     * heading, turn and drift formulas as getWorldCarvers, without storing it, and returns true at
     * the first sphere that contains the point.
     */
    private static boolean isCarvedByCarver(int worldX, int worldY, int worldZ, long worldSeed, int carverIndex) {
        long carverSeed = worldSeed + carverIndex * 123456789L;

        double startX = ((carverSeed * 73856093L) & 0x7FFFFFFFL) % 4000 - 2000;
        double startZ = ((carverSeed * 19349663L) & 0x7FFFFFFFL) % 4000 - 2000;

        double dirX = ((carverSeed >> 8) & 0xFFFF) / 65535.0 * 2.0 - 1.0;
        double dirZ = ((carverSeed >> 24) & 0xFFFF) / 65535.0 * 2.0 - 1.0;

        double len = Math.sqrt(dirX * dirX + dirZ * dirZ); dirX /= len; dirZ /= len;

        int primaryStratum = carverIndex % 4;
        int[] primaryYRange = getStratumYRange(primaryStratum);
        int baseY = primaryYRange[0] + (int)((carverSeed % 1000) / 1000.0 * (primaryYRange[1] - primaryYRange[0]));


        double currentX = startX, currentZ = startZ, currentY = baseY;
        double currentDirX = dirX, currentDirZ = dirZ;

        double dx = worldX - startX;
        double dz = worldZ - startZ;
        double distFromStart = Math.sqrt(dx * dx + dz * dz);
        // The straight-line distance over the 8-block step guesses the nearest waypoint; 400
        // blocks gives 50, so only waypoints 20 to 80 are tested. The walk still starts at 0
        // because each position depends on every earlier step.
        int estimatedWaypoint = (int)(distFromStart / CARVER_WAYPOINT_STEP);
        int waypointStart = Math.max(0, estimatedWaypoint - 30);
        int waypointEnd = Math.min(CARVER_WAYPOINTS - 1, estimatedWaypoint + 30);

        for (int i = 0; i <= waypointEnd; i++) {
            if (i >= waypointStart) {
                double carverX = currentX;
                double carverZ = currentZ;
                int carverY = (int)currentY;

                int currentStratum = primaryStratum;
                if (i > 0 && i % 32 == 0) {
                    int shift = (int)(carverSeed + i) % 3 - 1;
                    currentStratum = Math.max(0, Math.min(3, primaryStratum + shift));
                }
                float radius = getStratumBaseRadius(currentStratum) + ((carverSeed + i * 17) % 100) / 100.0f * 2.0f;

                double checkDx = worldX - carverX, checkDz = worldZ - carverZ, checkDy = worldY - carverY;
                // A cheap box test of radius + 3 per axis runs before the exact squared distance.
                if (Math.abs(checkDx) <= radius + 3 && Math.abs(checkDz) <= radius + 3 && Math.abs(checkDy) <= radius + 3) {
                    double distSq = checkDx * checkDx + checkDy * checkDy + checkDz * checkDz;
                    if (distSq < radius * radius) {
                        return true;
                    }
                }
            }

            // Advances to waypoint i + 1; y eases 5% toward a target inside the primary stratum's
            // range, clamped to 10 blocks beyond it.
            if (i < CARVER_WAYPOINTS - 1) {
                currentX += currentDirX * CARVER_WAYPOINT_STEP;
                currentZ += currentDirZ * CARVER_WAYPOINT_STEP;

                int[] yRange = getStratumYRange(primaryStratum);
                int targetY = yRange[0] + (int)(((carverSeed + (i + 1) * 31) % 1000) / 1000.0 * (yRange[1] - yRange[0]));
                currentY += (targetY - currentY) * 0.05;
                currentY = Math.max(yRange[0] - 10, Math.min(yRange[1] + 10, currentY));

                if (i > 0 && i % 16 == 0) {
                    double turnAngle = (((carverSeed + i * 7) % 1000) / 1000.0 - 0.5) * 0.6;
                    double cos = Math.cos(turnAngle), sin = Math.sin(turnAngle);
                    double newDirX = currentDirX * cos - currentDirZ * sin, newDirZ = currentDirX * sin + currentDirZ * cos;
                    currentDirX = newDirX; currentDirZ = newDirZ;
                    len = Math.sqrt(currentDirX * currentDirX + currentDirZ * currentDirZ);
                    if (len > 0) { currentDirX /= len; currentDirZ /= len; }
                }

                double spiralX = ((carverSeed * (i + 1)) % 1000) / 1000.0 - 0.5;
                double spiralZ = ((carverSeed * (i + 100)) % 1000) / 1000.0 - 0.5;
                currentX += spiralX * 0.01 * CARVER_WAYPOINT_STEP;
                currentZ += spiralZ * 0.01 * CARVER_WAYPOINT_STEP;
            }
        }

        return false;
    }

    /**
     * Makes exactly one draw from random (x and z are unused). The split is 30/70 from y 180 up,
     * six-way 15/20/15/20/20/10 for 90 to 179, 15/85 for 0 to 89, and 35/65 below 0.
     */
    private BlockState getStratumBlock(int x, int y, int z, RandomSource random) {
        if (y >= STRATUM_1_BOTTOM) {
            return random.m_188501_() < 0.3f ? Blocks.f_50069_.m_49966_() : Blocks.f_152550_.m_49966_();
        } else if (y >= STRATUM_2_BOTTOM) {
            float r = random.m_188501_();
            if (r < 0.15f) return Blocks.f_50450_.m_49966_();
            if (r < 0.35f) return Blocks.f_50137_.m_49966_();
            if (r < 0.50f) return Blocks.f_152597_.m_49966_();
            if (r < 0.70f) return Blocks.f_50080_.m_49966_();
            if (r < 0.90f) return Blocks.f_50730_.m_49966_();
            return Blocks.f_152550_.m_49966_();
        } else if (y >= STRATUM_3_BOTTOM) {
            return random.m_188501_() < 0.15f ? Blocks.f_152537_.m_49966_() : Blocks.f_152550_.m_49966_();
        } else {
            return random.m_188501_() < 0.35f ? Blocks.f_220863_.m_49966_() : Blocks.f_152550_.m_49966_();
        }
    }

    /**
     * Returns the structure's state at a position, or null to let normal terrain fill it. The
     * structure lies only within |x| at most 16 and z -25 to 9, and localY is measured from
     * SPAWN_Y.
     */
    private BlockState getExitStructureBlock(int x, int y, int z, RandomSource random) {
        if (Math.abs(x) > 16) return null;
        if (z < -25 || z > 9) return null;

        int localY = y - SPAWN_Y;

        // Below z -5 the steps descend one row per block of z: stepDropY = -1 - (-5 - z), so z -6
        // gives -2 and z -25 gives -21 (y 199).
        if (z < TUNNEL_START_Z) {
            int zDistanceOut = TUNNEL_START_Z - z;
            int stepDropY = -1 - zDistanceOut;
            int halfStairWidth = 9;
            int handrailThickness = 2;

            // The clearance runs first and covers every row from stepDropY + 1 up to stepDropY +
            // 7, so from the tread and rail bands below only the row at stepDropY survives.
            if (localY > stepDropY && localY <= stepDropY + 7 && Math.abs(x) <= halfStairWidth + handrailThickness) {
                return Blocks.f_50016_.m_49966_();
            }
            if (Math.abs(x) <= halfStairWidth) {
                if (localY >= stepDropY && localY <= stepDropY + 2) {
                    float stairRand = random.m_188501_();
                    if (stairRand < 0.4f) return Blocks.f_50223_.m_49966_();
                    if (stairRand < 0.7f) return Blocks.f_50224_.m_49966_();
                    return Blocks.f_50222_.m_49966_();
                }
            }
            // Rails at |x| 10 and 11 also continue below the tread down to localY -18 (y 202) as
            // supports.
            if (Math.abs(x) > halfStairWidth && Math.abs(x) <= halfStairWidth + handrailThickness) {
                if (localY >= stepDropY && localY <= stepDropY + 4) return getRuinedBrickState(random);
                else if (localY < stepDropY && localY >= -18) return getRuinedBrickState(random);
            }
            return null;
        }

        // The arch is an ellipse in x and raised y. At x 0, localY 11 gives archY 13 and dist =
        // sqrt(0.75 * 169) ≈ 11.26, which is inside; localY 12 gives ≈ 12.12, which lands in the
        // ceiling band.
        double archY = localY + 2.0;
        double dist = Math.sqrt(x * x + (archY * archY) * 0.75);

        boolean insideInnerAir = dist < 12.0 && localY >= -1; 
        boolean insideCeilingWall = dist >= 12.0 && dist <= 15.0 && localY >= -1; 
        // This test has no upper limit on y, so for z -5 to 6 the side walls at |x| 11 to 14 rise
        // from localY -1 until the boundary layer at y 252 takes over.
        boolean insideVerticalSides = Math.abs(x) >= 11 && Math.abs(x) <= 14 && localY >= -1;

        // z 7 to 9 form a solid plug filling the full arch outline.
        if (z > TUNNEL_END_Z + 1) {
            if (dist <= 15.0 && localY >= -1) {
                return getRuinedBrickState(random);
            }
            return null;
        }

        // At z 6 the arch interior is filled with the f_50505_ state and framed by bricks.
        if (z == TUNNEL_END_Z + 1) {
            if (insideInnerAir) return Blocks.f_50505_.m_49966_();
            if (insideCeilingWall || insideVerticalSides) return getRuinedBrickState(random);
            return null;
        }

        // At z 5 the interior holds the registered exit block; non-interior cells here fall
        // through to the shared wall and foundation checks below.
        if (z == TUNNEL_END_Z) {
            if (insideInnerAir) return BlockRegistry.ELROE_LABYRINTH_EXIT.get().m_49966_();
        }

        // z -5 to 4: the floor row at localY -1 (y 219) is split 40/30/30 among three states, and
        // the rest of the interior is the f_50016_ state.
        if (insideInnerAir) {
            if (localY == -1) { 
                 float floorRand = random.m_188501_();
                 if (floorRand < 0.4f) return Blocks.f_50223_.m_49966_();
                 if (floorRand < 0.7f) return Blocks.f_50224_.m_49966_();
                 return Blocks.f_50546_.m_49966_(); 
            }
            return Blocks.f_50016_.m_49966_();
        }

        if (insideCeilingWall || insideVerticalSides) {
             // At the open end, z -5, 40% of wall cells return null so terrain shows through the
             // edge.
             if (z == TUNNEL_START_Z && random.m_188501_() < 0.4f) return null;
             return getRuinedBrickState(random);
        }

        // In practice this covers only localY -3 and -2, since every cell with |x| below 11 at
        // localY -1 is already inside the interior.
        if (localY < 0 && localY >= -3 && Math.abs(x) < 11) {
            return getRuinedBrickState(random);
        }

        // Footings under the side walls reach down to localY -18, matching the stair supports.
        if (localY < -1 && Math.abs(x) >= 11 && Math.abs(x) <= 14 && localY >= -18) {
            return getRuinedBrickState(random);
        }

        return null;
    }

    /**
     * One draw per call, split 40/30/20/10 across four states.
     */
    private BlockState getRuinedBrickState(RandomSource random) {
        float r = random.m_188501_();
        if (r < 0.4f) return Blocks.f_50222_.m_49966_(); 
        if (r < 0.7f) return Blocks.f_50223_.m_49966_(); 
        if (r < 0.9f) return Blocks.f_50224_.m_49966_(); 
        return Blocks.f_50652_.m_49966_(); 
    }

    /**
     * Three octaves with weights 1, 0.5 and 0.25 at doubling frequency; dividing by their sum 1.75
     * keeps the result in smoothNoise's -1 to 1 range.
     */
    private static double octaveNoise(double x, double y, double z, long seed) {
        double val = 0.0, amp = 1.0, freq = 1.0, maxAmp = 0.0;
        for (int i = 0; i < 3; i++) {
            val += smoothNoise(x * freq, y * freq, z * freq, seed + i) * amp;
            maxAmp += amp; amp *= 0.5; freq *= 2.0;
        }
        return val / maxAmp;
    }

    /**
     * Value noise: lattice corners get hash values, and these are blended trilinearly with
     * smoothstep weights 3f² - 2f³, so the slope is zero at each corner. At integer coordinates
     * the result equals that corner's hash exactly. Callers pass y 0.0 to get a 2D field.
     */
    private static double smoothNoise(double x, double y, double z, long seed) {
        int ix = (int)Math.floor(x), iy = (int)Math.floor(y), iz = (int)Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        double u = fx * fx * (3 - 2 * fx), v = fy * fy * (3 - 2 * fy), w = fz * fz * (3 - 2 * fz);

        double v000 = hash(ix, iy, iz, seed), v100 = hash(ix + 1, iy, iz, seed);
        double v010 = hash(ix, iy + 1, iz, seed), v110 = hash(ix + 1, iy + 1, iz, seed);
        double v001 = hash(ix, iy, iz + 1, seed), v101 = hash(ix + 1, iy, iz + 1, seed);
        double v011 = hash(ix, iy + 1, iz + 1, seed), v111 = hash(ix + 1, iy + 1, iz + 1, seed);

        double lerpX1 = v000 + u * (v100 - v000), lerpX2 = v010 + u * (v110 - v010);
        double lerpX3 = v001 + u * (v101 - v001), lerpX4 = v011 + u * (v111 - v011);
        double lerpY1 = lerpX1 + v * (lerpX2 - lerpX1), lerpY2 = lerpX3 + v * (lerpX4 - lerpX3);
        return lerpY1 + w * (lerpY2 - lerpY1);
    }

    /**
     * Mixes the coordinates and seed with wrapping long arithmetic, keeps 31 bits and scales them
     * to -1 to 1; the same inputs always give the same value.
     */
    private static double hash(int x, int y, int z, long seed) {
        long h = seed + x * 374761393L + y * 668265263L + z * 1013904223L;
        h = (h ^ (h >> 13)) * 1274126177L;
        return ((h ^ (h >> 16)) & 0x7FFFFFFFL) / (double)Integer.MAX_VALUE * 2.0 - 1.0;
    }

    /**
     * Left empty; all carving and shaping happens in m_213974_.
     */
    @Override 
    public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {}

    @Override 
    public void m_214194_(WorldGenRegion region, StructureManager manager, RandomState randomState, ChunkAccess chunk) {}

    @Override 
    public void m_6929_(WorldGenRegion region) {}

    @Override 
    public int m_6331_() { return 384; }

    @Override
    public CompletableFuture<ChunkAccess> m_213908_(Executor executor, RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            chunk.m_183442_(f_62137_, randomState.m_224579_());
            return chunk;
        }, executor);
    }

    /**
     * Does all the work on the calling thread before returning, without using executor, and
     * returns an already-completed future holding the same chunk.
     */
    @Override 
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        // Seeded from chunk coordinates only, so regenerating a chunk reproduces the same random
        // picks.
        RandomSource random = RandomSource.m_216335_((long)chunkPos.f_45578_ * 341873128712L ^ (long)chunkPos.f_45579_ * 132897987541L);

        final long worldSeed = WORLD_SEED;
        int startX = chunkPos.m_45604_(), startZ = chunkPos.m_45605_();
        int minY = chunk.m_141937_();
        int maxY = chunk.m_151558_();

        // Must be sized [16][maxY - minY][16], which is the layout calculateChunkCarvedPositions
        // and carveSphere index into.
        boolean[][][] carved = new boolean[16][maxY - minY][16];
        calculateChunkCarvedPositions(startX, startZ, minY, maxY, worldSeed, carved);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int worldX = startX + lx, worldZ = startZ + lz;
                for (int y = minY; y < maxY; y++) {
                    BlockPos pos = new BlockPos(worldX, y, worldZ);

                    // Rows from 256 up, the band 252 to 255 and rows at -61 and below are fixed
                    // before the structure check, so nothing overrides them.
                    if (y >= STRATUM_TOP) { chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false); continue; }
                    if (y >= 252 || y <= -61) { chunk.m_6978_(pos, Blocks.f_50752_.m_49966_(), false); continue; }

                    // The structure may consume draws from random, which shifts all later stratum
                    // and ore picks in this chunk.
                    BlockState structureBlock = getExitStructureBlock(worldX, y, worldZ, random);
                    if (structureBlock != null) {
                        chunk.m_6978_(pos, structureBlock, false);
                        continue;
                    }

                    // Middle band, y 90 to 179: solid ground or the f_49991_ state up to
                    // lavaSurfaceY (122), then open cavern with pillars and boulders up to y 173.
                    // Only the rows above that continue to the general path.
                    if (y >= STRATUM_2_BOTTOM && y < STRATUM_1_BOTTOM) {
                        final int lavaSurfaceY = STRATUM_2_BOTTOM + 32;
                        final int totalHeight = STRATUM_2_BOTTOM;

                        // A stateless per-position hash picks the solid block, so this band draws
                        // nothing from random; randResult is 0 to 99 and maps 35/30/20/15 over
                        // four states.
                        long blockSeed = (long)worldX * 341873128712L ^ (long)y * 1328979813L ^ (long)worldZ * 412317231L ^ 0x63DF403EC7L;
                        blockSeed = (blockSeed ^ (blockSeed >>> 16)) * 0x45d9f3b;
                        blockSeed = (blockSeed ^ (blockSeed >>> 16)) * 0x45d9f3b;
                        int randResult = (int) (Math.abs(blockSeed) % 100);

                        BlockState volcanicBlock;
                        if (randResult < 35) volcanicBlock = Blocks.f_152550_.m_49966_();
                        else if (randResult < 65) volcanicBlock = Blocks.f_50137_.m_49966_();
                        else if (randResult < 85) volcanicBlock = Blocks.f_50450_.m_49966_();
                        else volcanicBlock = Blocks.f_50080_.m_49966_();

                        // Low-frequency noise below 0.14 marks land; the remaining columns are
                        // non-land.
                        double macroNoise = smoothNoise(worldX * 0.009, 0.0, worldZ * 0.009, WORLD_SEED + 5555L);
                        boolean isLandRegion = macroNoise < 0.14;

                        // Rivers are a band of riverNoise within 0.12 of zero, and only on land.
                        double riverNoise = smoothNoise(worldX * 0.020, 0.0, worldZ * 0.020, WORLD_SEED + 8888L);
                        boolean isRiver = isLandRegion && riverNoise > -0.12 && riverNoise < 0.12;

                        // Broad zones where pillars may stand; inside them, a finer noise warped
                        // by two y-dependent offsets picks the rock cells.
                        double pillarCenterNoise = smoothNoise(worldX * 0.050, 0.0, worldZ * 0.050, WORLD_SEED + 1111L);
                        boolean isPillarLocation = isLandRegion && pillarCenterNoise > 0.62 && !isRiver;

                        boolean isPillar = false;
                        if (isPillarLocation) {
                            double rockDistortionX = smoothNoise(worldX * 0.12, y * 0.08, worldZ * 0.12, WORLD_SEED + 2222L) * 2.0;
                            double rockDistortionZ = smoothNoise(worldX * 0.12, y * 0.08, worldZ * 0.12, WORLD_SEED + 3333L) * 2.0;
                            double localPillarDist = smoothNoise((worldX + rockDistortionX) * 0.22, 0.0, (worldZ + rockDistortionZ) * 0.22, WORLD_SEED + 6666L);

                            // normY runs 0 to 1 over the band, and taper is 0 at both ends and 1
                            // at the middle. The threshold is 0.42 at y 90, 0.58 at y 135 and
                            // about 0.426 at y 179, so pillars are narrowest at mid-height.
                            double normY = (double)(y - STRATUM_2_BOTTOM) / totalHeight;
                            double taperFactor = Math.cos((normY - 0.5) * Math.PI); 
                            double coreThicknessThreshold = 0.42 + (taperFactor * 0.16); 

                            if (localPillarDist > coreThicknessThreshold) {
                                isPillar = true;
                            }
                        }

                        boolean isBoulder = false;
                        // Only the five rows just above lavaSurfaceY qualify, and the threshold
                        // rises 0.12 per row: 0.58 at y 123 and 0.94 at y 126. At y 127 it is
                        // 1.06, above smoothNoise's maximum of 1, so boulders reach at most y 126.
                        if (isLandRegion && !isRiver && !isPillar && y > lavaSurfaceY && y <= lavaSurfaceY + 5) {
                            double boulderNoise = smoothNoise(worldX * 0.09, y * 0.2, worldZ * 0.09, WORLD_SEED + 4444L);
                            double heightPenalty = (y - lavaSurfaceY) * 0.12;
                            if (boulderNoise > 0.46 + heightPenalty) {
                                isBoulder = true;
                            }
                        }

                        int localYIdx = y - minY;
                        boolean isCarvedCave = localYIdx >= 0 && localYIdx < (maxY - minY) && carved[lx][localYIdx][lz];

                        // Up to lavaSurfaceY, land outside rivers is volcanicBlock except where
                        // the mask is carved; river and non-land columns get the f_49991_ state.
                        if (y <= lavaSurfaceY) {
                            if (isLandRegion && !isRiver) {
                                if (isCarvedCave) chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
                                else chunk.m_6978_(pos, volcanicBlock, false);
                            } else {
                                chunk.m_6978_(pos, Blocks.f_49991_.m_49966_(), false);
                            }
                            continue;
                        }

                        // Above lavaSurfaceY, rows below 174 are the f_50016_ state except pillar
                        // cells (solid below 176) and boulder cells; rows from 174 up (176 in
                        // pillar columns) fall through to the general path.
                        if (isLandRegion) {
                            if (isRiver) {
                                if (y < 174) {
                                    chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
                                    continue;
                                }
                            } else if (isPillar) {
                                if (y < 176) {
                                    chunk.m_6978_(pos, volcanicBlock, false);
                                    continue;
                                }
                            } else if (isBoulder) {
                                chunk.m_6978_(pos, volcanicBlock, false); 
                                continue;
                            }

                            if (y < 174) {
                                chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
                                continue;
                            }
                        } else {
                            if (y < 174) {
                                chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
                                continue;
                            }
                        }
                    }

                    // Carved cells outside the middle band become the f_50016_ state. The only
                    // middle-band rows that reach this point are 174 to 179, and carved cells
                    // there are left unwritten.
                    int localYIdx = y - minY;
                    if (localYIdx >= 0 && localYIdx < (maxY - minY) && carved[lx][localYIdx][lz]) {
                        if (y < STRATUM_2_BOTTOM || y >= STRATUM_1_BOTTOM) {
                            chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
                        }
                        continue;
                    }

                    // Middle-band rows that reach this point are left unwritten where
                    // macroNoiseCheck is at least 0.15 or the river check is under 0.06; only the
                    // rest get a stratum block.
                    if (y >= STRATUM_2_BOTTOM && y < STRATUM_1_BOTTOM) {
                        double macroNoiseCheck = smoothNoise(worldX * 0.010, 0.0, worldZ * 0.010, WORLD_SEED + 5555L);
                        double riverNoiseCheck = Math.abs(smoothNoise(worldX * 0.040, 0.0, worldZ * 0.040, WORLD_SEED + 8888L));
                        if (macroNoiseCheck >= 0.15 || macroNoiseCheck < 0.15 && riverNoiseCheck < 0.06) {
                            continue; 
                        }
                    }

                    // Two draws per ordinary block, stratum first and then ore, always in that
                    // order.
                    BlockState baseState = getStratumBlock(worldX, y, worldZ, random);
                    float oreRoll = random.m_188501_();

                    // Ores replace only two of the base states, with cumulative thresholds: above
                    // y 180 a roll of 0.012 falls in the second slot (0.010 to 0.014).
                    if (baseState.m_60713_(Blocks.f_50069_)) {
                        if (y >= STRATUM_1_BOTTOM) {
                            if (oreRoll < 0.010f) baseState = Blocks.f_49997_.m_49966_();
                            else if (oreRoll < 0.014f) baseState = Blocks.f_49996_.m_49966_();
                            else if (oreRoll < 0.017f) baseState = Blocks.f_152505_.m_49966_();
                        } else if (y >= STRATUM_2_BOTTOM) {
                            if (oreRoll < 0.006f) baseState = Blocks.f_49996_.m_49966_();
                            else if (oreRoll < 0.009f) baseState = Blocks.f_49995_.m_49966_();
                            else if (oreRoll < 0.011f) baseState = Blocks.f_50059_.m_49966_();
                            else if (oreRoll < 0.0118f) baseState = BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get().m_49966_();
                        } else {
                            if (oreRoll < 0.005f) baseState = Blocks.f_49996_.m_49966_();
                            else if (oreRoll < 0.008f) baseState = Blocks.f_49995_.m_49966_();
                            else if (oreRoll < 0.010f) baseState = Blocks.f_50173_.m_49966_();
                            else if (oreRoll < 0.0108f) baseState = BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get().m_49966_();
                        }
                    } else if (baseState.m_60713_(Blocks.f_152550_)) {
                        // Every f_152550_ cell from the top three bands uses this table, since
                        // they all lie at y 0 or higher.
                        if (y >= STRATUM_3_BOTTOM) {
                            if (oreRoll < 0.006f) baseState = Blocks.f_152468_.m_49966_();
                            else if (oreRoll < 0.009f) baseState = Blocks.f_152467_.m_49966_();
                            else if (oreRoll < 0.012f) baseState = Blocks.f_152473_.m_49966_();
                            else if (oreRoll < 0.0128f) baseState = BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get().m_49966_();
                        } else {
                            if (oreRoll < 0.005f) baseState = Blocks.f_152474_.m_49966_();
                            else if (oreRoll < 0.008f) baseState = Blocks.f_152473_.m_49966_();
                            else if (oreRoll < 0.009f) baseState = Blocks.f_152472_.m_49966_();
                            else if (oreRoll < 0.0095f) baseState = Blocks.f_50264_.m_49966_();
                            else if (oreRoll < 0.010f && y <= STRATUM_FLOOR + 29) baseState = Blocks.f_50722_.m_49966_();
                            else if (oreRoll < 0.0108f) baseState = BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get().m_49966_();
                        }
                    }

                    chunk.m_6978_(pos, baseState, false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int m_142062_() { return STRATUM_FLOOR; }

    @Override
    public int m_6337_() { return STRATUM_FLOOR; }

    /**
     * Reports 251 for every column and heightmap type, one row below the boundary layer at 252.
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return SPAWN_Y + 31;
    }

    /**
     * An empty column whose base is m_142062_ (STRATUM_FLOOR).
     */
    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        return new NoiseColumn(m_142062_(), new BlockState[0]);
    }

    /**
     * Appends one fixed line to info regardless of pos.
     */
    @Override
    public void m_213600_(List<String> info, RandomState randomState, BlockPos pos) {
        info.add("Elroe Labyrinth 3D Noise Generator");
    }
}
