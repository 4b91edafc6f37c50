package com.aldeto.mod.client.map;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Tracks visited/explored chunks for the client player.
 * Saves visited chunks to disk per dimension.
 * Records a chunk when the player enters it.
 */
public class VisitedChunkTracker {
    private static final int SAVE_INTERVAL_TICKS = 600; // 30 seconds

    // Use HashSet for O(1) contains check
    private final HashSet<Long> visitedChunks = new HashSet<>();

    // For tracking player movement
    private int lastPlayerChunkX = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE works as "no chunk yet", because any int shifted right by 4 lies within
     * about ±2^27. So the first update always records a chunk.
     */
    private int lastPlayerChunkZ = Integer.MIN_VALUE;

    // Save timer
    private int tickCounter = 0;

    // Current dimension key
    private String dimensionKey = null;

    // Set when the current dimension's file could not be read fully; saving is skipped so it is not overwritten
    private boolean loadFailed = false;

    // Singleton instance
    private static VisitedChunkTracker instance;

    public static VisitedChunkTracker getInstance() {
        if (instance == null) {
            instance = new VisitedChunkTracker();
        }
        return instance;
    }

    /**
     * Get the current dimension key for saving/loading.
     * Includes world identifier so different worlds have separate files.
     * Replaces ':' and '/' in the dimension id with '_' to avoid directory nesting.
     */
    public String getCurrentDimensionKey() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;

        ResourceKey<Level> dim = mc.f_91073_.m_46472_();
        String currentDim = dim.m_135782_().toString()
                .replace(':', '_')
                .replace('/', '_');

        String worldId = "unknown";
        if (mc.m_91089_() != null) {
            worldId = mc.m_91089_().f_105363_.replace(':', '_');
        } else if (mc.m_91092_() != null) {
            worldId = mc.m_91092_().m_129910_().m_5462_();
        } else if (mc.f_91073_ != null) {
            // Fallback: use dimension key as minimal identifier
            worldId = mc.f_91073_.m_46472_().m_135782_().toString().replace(':', '_');
        }

        // For example, dimension id minecraft:overworld with neither world source set gives
        // minecraft_overworld/minecraft_overworld. The slash becomes a subdirectory in
        // getSaveFile.
        return worldId + "/" + currentDim;
    }

    /**
     * Update the tracker each client tick.
     * Detects chunk boundary crossings and logs new chunks.
     */
    public void update() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // Check if dimension or world changed
        String fullKey = getCurrentDimensionKey();
        if (fullKey == null) return;

        // Order matters here. saveVisitedChunks() writes under dimensionKey, which still names the
        // old dimension, and loadVisitedChunks clears the set. Saving after loading or after
        // reassigning the key would write the wrong chunks or to the wrong file.
        if (!fullKey.equals(dimensionKey)) {
            // Save current data before switching
            if (dimensionKey != null) {
                saveVisitedChunks();
            }
            // Load data for new dimension
            loadVisitedChunks(fullKey);
            dimensionKey = fullKey;
            lastPlayerChunkX = Integer.MIN_VALUE;
        }

        // Track player position
        int playerChunkX = (int) Math.floor(mc.f_91074_.m_20185_()) >> 4;
        int playerChunkZ = (int) Math.floor(mc.f_91074_.m_20189_()) >> 4;

        // Only process if chunk position changed
        if (playerChunkX != lastPlayerChunkX || playerChunkZ != lastPlayerChunkZ) {
            long key = chunkKey(playerChunkX, playerChunkZ);
            if (visitedChunks.add(key)) {
            }

            lastPlayerChunkX = playerChunkX;
            lastPlayerChunkZ = playerChunkZ;
        }

        // Periodic save
        tickCounter++;
        if (tickCounter >= SAVE_INTERVAL_TICKS) {
            tickCounter = 0;
            saveVisitedChunks();
        }
    }

    /**
     * Check if a world position's chunk has been visited by the player.
     */
    public boolean isVisited(int worldX, int worldZ) {
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        long key = chunkKey(cx, cz);
        return visitedChunks.contains(key);
    }

    /**
     * Check if a world position has been visited (BlockPos overload).
     */
    public boolean isVisited(BlockPos pos) {
        return isVisited(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Check if a structure origin is "near" any visited chunk using a radius in chunks.
     */
    public boolean isNearVisited(int worldX, int worldZ, int searchRadiusChunks) {
        int centerCX = worldX >> 4;
        int centerCZ = worldZ >> 4;

        // This scans a (2r+1) by (2r+1) square, so radius 2 checks 25 chunks. A negative radius
        // runs no iterations and returns false.
        for (int dx = -searchRadiusChunks; dx <= searchRadiusChunks; dx++) {
            for (int dz = -searchRadiusChunks; dz <= searchRadiusChunks; dz++) {
                int checkCX = centerCX + dx;
                int checkCZ = centerCZ + dz;
                if (isVisited(checkCX << 4, checkCZ << 4)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mark a world position's chunk as visited.
     */
    public void markVisited(int worldX, int worldZ) {
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        long key = chunkKey(cx, cz);
        visitedChunks.add(key);
    }

    /**
     * Get the number of visited chunks in the current dimension.
     */
    public int getVisitedChunkCount() {
        return visitedChunks.size();
    }

    /**
     * Save all visited chunks to disk and clear.
     */
    public void cleanup() {
        // Saves before clearing so nothing is lost. Dropping the instance means the next
        // getInstance builds a tracker with no dimensionKey, which loads from disk on its first
        // update.
        saveVisitedChunks();
        visitedChunks.clear();
        instance = null;
    }

    // ========== File I/O ==========

    private File getSaveFile(String dimension) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91069_ == null) return null;

        File baseDir = new File(mc.f_91069_, "aldeto_data");
        // dimension is a world-prefixed key like "unknown/minecraft_overworld" - Java handles nested dirs
        File dimDir = new File(baseDir, "visited_chunks/" + dimension);
        dimDir.mkdirs();

        return new File(dimDir, "chunks.txt");
    }

    private void saveVisitedChunks() {
        if (dimensionKey == null) return;
        saveVisitedChunks(dimensionKey);
    }

    private void saveVisitedChunks(String dimension) {
        File saveFile = getSaveFile(dimension);
        if (saveFile == null) return;
        if (loadFailed) return;

        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(saveFile.toPath()))) {
            for (long key : visitedChunks) {
                writer.println(key);
            }
            if (writer.checkError()) {
                System.err.println("Failed to write visited chunks to " + saveFile);
            }
        } catch (Exception e) {
            System.err.println("Failed to save visited chunks to " + saveFile + ": " + e);
        }
    }

    private void loadVisitedChunks(String dimension) {
        // Clears first, so a missing or unreadable file leaves the dimension with no visited
        // chunks. Blank and non-numeric lines are skipped.
        visitedChunks.clear();
        loadFailed = false;

        File saveFile = getSaveFile(dimension);
        if (saveFile == null || !saveFile.exists()) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(saveFile.toPath())) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                try {
                    long key = Long.parseLong(line);
                    visitedChunks.add(key);
                } catch (NumberFormatException e) {
                    // Skip malformed lines
                }
            }
        } catch (Exception e) {
            loadFailed = true;
            System.err.println("Failed to load visited chunks from " + saveFile + ": " + e);
        }
    }

    // ========== Helpers ==========

    private static long chunkKey(int x, int z) {
        // X goes in the high 32 bits and Z in the low 32. The mask stops a negative Z from
        // sign-extending over X: x=1, z=-1 gives 0x1FFFFFFFF (8589934591), while unmasked it would
        // be -1 for any X.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
