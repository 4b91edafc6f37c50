package com.aldeto.mod.client.map;

import net.minecraft.core.BlockPos;

/**
 * Manages tracking of player-visited locations.
 * Delegates to VisitedChunkTracker which stores data per-dimension in text files.
 */
public class VisitedLocationManager {

    /**
     * Check if a world position has been visited by the player.
     */
    public static boolean isVisited(int worldX, int worldZ) {
        // Each call fetches the singleton afresh, so after cleanup() a new, empty tracker is
        // created. Queries return false until its update() loads the current dimension.
        return VisitedChunkTracker.getInstance().isVisited(worldX, worldZ);
    }

    /**
     * Check if a world position has been visited by the player (BlockPos overload).
     */
    public static boolean isVisited(BlockPos pos) {
        return isVisited(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Check if a structure origin is "near" any visited chunk using a radius in chunks.
     */
    public static boolean isNearVisited(int worldX, int worldZ, int searchRadiusChunks) {
        return VisitedChunkTracker.getInstance().isNearVisited(worldX, worldZ, searchRadiusChunks);
    }

    /**
     * Mark a location as visited.
     */
    public static void markVisited(int worldX, int worldZ) {
        // This only changes memory; disk is written at the next periodic save, dimension switch or
        // cleanup.
        VisitedChunkTracker.getInstance().markVisited(worldX, worldZ);
    }

    /**
     * Get the number of visited chunks in the current dimension.
     */
    public static int getVisitedChunkCount() {
        return VisitedChunkTracker.getInstance().getVisitedChunkCount();
    }
}
