package com.aldeto.mod.client.map;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.VisitedChunkVerifyPacket;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-side tracker for visited chunks.
 * Tracks which chunks the player has visited and persists to disk.
 * 
 * Storage structure:
 * aldeto_data/visited_chunks/<world_name>/<dimension_key>.txt
 */
public class VisitedChunkTracker {
    
    /**
     * Interval between automatic saves while a dimension is active: 600 ticks is 30 seconds at 20
     * ticks per second.
     */
    private static final int SAVE_INTERVAL_TICKS = 600; // 30 seconds at 20 TPS
    
    private final HashSet<Long> visitedChunks = new HashSet<>();
    
    /**
     * MIN_VALUE is not a reachable chunk coordinate, so the first update always records the
     * player's chunk.
     */
    private int lastPlayerChunkX = Integer.MIN_VALUE;
    private int lastPlayerChunkZ = Integer.MIN_VALUE;
    
    private int tickCounter = 0;
    
    private String currentDimensionKey = null;
    private String cachedStorageFolder = null;
    /** The server's world id (its level name), read from the key the server sends; null until then. */
    private String serverWorldId = null;
    /** Set when the current dimension's file could not be read fully; saving is skipped so it is not overwritten. */
    private boolean loadFailed = false;
    
    private static VisitedChunkTracker instance;
    
    /**
     * Created lazily on first call. cleanup() drops it, so the next call starts over with no
     * cached folder or dimension.
     */
    public static VisitedChunkTracker getInstance() {
        if (instance == null) {
            instance = new VisitedChunkTracker();
        }
        return instance;
    }
    
    /**
     * Sets the current dimension key.
     */
    public void setCurrentDimensionKey(String key) {
        this.currentDimensionKey = key;
        // The server's key is its world id, '_' and the dimension; a client of a remote server keys its
        // dimensions with that world id too, so both sides use one key.
        String dim = "_" + currentDimension();
        if (key != null && key.endsWith(dim)) serverWorldId = key.substring(0, key.length() - dim.length());
    }
    
    /**
     * Computes the storage folder: <minecraft>/aldeto_data/visited_chunks/<world_name>/
     */
    public String getStorageFolder() {
        Minecraft mc = Minecraft.m_91087_();
        // This is checked before the cache, so a null base directory always gives null, even when
        // a folder was cached earlier.
        if (mc.f_91069_ == null) return null;
        
        // Once set, the folder is reused until cleanup() replaces the instance.
        if (cachedStorageFolder != null) {
            return cachedStorageFolder;
        }
        
        if (mc.m_91092_() != null) {
            String worldName = mc.m_91092_().m_129910_().m_5462_();
            cachedStorageFolder = new File(mc.f_91069_, "aldeto_data/visited_chunks/" + worldName).getAbsolutePath();
            return cachedStorageFolder;
        }
        
        if (mc.m_91089_() != null) {
            // ':' is replaced so that the port separator in host:port forms a usable folder name.
            String serverAddress = mc.m_91089_().f_105363_.replace(':', '_');
            cachedStorageFolder = new File(mc.f_91069_, "aldeto_data/visited_chunks/" + serverAddress).getAbsolutePath();
            return cachedStorageFolder;
        }
        
        return null;
    }
    
    public File getStorageFile(String dimensionKey) {
        String folder = getStorageFolder();
        if (folder == null) return null;
        if (dimensionKey != null && Arrays.asList(dimensionKey.split("[/\\\\]")).contains("..")) return null;
        return new File(folder, dimensionKey + ".txt");
    }
    
    /**
     * Called every client tick. Tracks player movement and periodically saves.
     */
    public void update() {
        Minecraft mc = Minecraft.m_91087_();
        
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        
        String newDimKey = computeCurrentDimensionKey();
        // The old set is saved before the key changes. Because the key already equals newDimKey
        // when loadVisitedChunks runs, that method does not save a second time.
        if (newDimKey != null && !newDimKey.equals(currentDimensionKey)) {
            // Dimension changed
            if (currentDimensionKey != null) {
                saveVisitedChunks(currentDimensionKey);
            }
            currentDimensionKey = newDimKey;
            loadVisitedChunks(currentDimensionKey);
            lastPlayerChunkX = Integer.MIN_VALUE;
        }
        
        // Track player chunk
        int playerChunkX = (int) Math.floor(mc.f_91074_.m_20185_()) >> 4;
        int playerChunkZ = (int) Math.floor(mc.f_91074_.m_20189_()) >> 4;
        
        // The set is only touched when the player crosses a chunk border, not on every tick.
        if (playerChunkX != lastPlayerChunkX || playerChunkZ != lastPlayerChunkZ) {
            long key = chunkKey(playerChunkX, playerChunkZ);
            visitedChunks.add(key);
            lastPlayerChunkX = playerChunkX;
            lastPlayerChunkZ = playerChunkZ;
        }
        
        tickCounter++;
        // Saves on the interval even when no new chunk was added.
        if (tickCounter >= SAVE_INTERVAL_TICKS) {
            tickCounter = 0;
            saveVisitedChunks();
        }
    }
    
    private String computeCurrentDimensionKey() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91069_ == null || mc.f_91073_ == null) {
            return null;
        }
        
        String worldId;
        if (mc.m_91092_() != null) {
            worldId = mc.m_91092_().m_129910_().m_5462_();
        } else if (mc.m_91089_() != null && serverWorldId != null) {
            worldId = serverWorldId;
        } else {
            return null;
        }
        
        // The returned key already contains the world id, so files end up as
        // <world>/<world>_<dimension>.txt.
        return worldId + "_" + currentDimension();
    }
    
    private static String currentDimension() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        // ':' and '/' are replaced so the dimension id can be used inside a file name.
        return mc.f_91073_.m_46472_().m_135782_().toString()
                .replace(':', '_')
                .replace('/', '_');
    }
    
    public void loadVisitedChunks(String dimensionKey) {
        if (currentDimensionKey != null && !currentDimensionKey.equals(dimensionKey)) {
            saveVisitedChunks(currentDimensionKey);
        }
        
        // The set is cleared first, so a missing file gives an empty set. Lines that fail to parse
        // are skipped. A read error keeps the chunks read before it and leaves the file unsaved.
        visitedChunks.clear();
        loadFailed = false;
        
        File saveFile = getStorageFile(dimensionKey);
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
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception e) {
            loadFailed = true;
            System.err.println("Failed to load visited chunks from " + saveFile + ": " + e);
        }
    }
    
    public void saveVisitedChunks(String dimensionKey) {
        File saveFile = getStorageFile(dimensionKey);
        if (saveFile == null || loadFailed) {
            return;
        }
        
        File parent = saveFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        
        // The file is rewritten in full with one key per line, in the set's iteration order. Write
        // errors are logged.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(saveFile.toPath()))) {
            for (Long key : visitedChunks) {
                writer.println(key);
            }
            if (writer.checkError()) {
                System.err.println("Failed to write visited chunks to " + saveFile);
            }
        } catch (Exception e) {
            System.err.println("Failed to save visited chunks to " + saveFile + ": " + e);
        }
    }
    
    public void saveVisitedChunks() {
        if (currentDimensionKey != null) {
            saveVisitedChunks(currentDimensionKey);
        }
    }
    
    public void clearVisitedChunks(String dimensionKey) {
        // The in-memory set is cleared whatever dimensionKey is passed.
        visitedChunks.clear();
        loadFailed = false;
        File saveFile = getStorageFile(dimensionKey);
        if (saveFile != null && saveFile.exists()) {
            saveFile.delete();
        }
    }
    
    /**
     * Sends the server the hash of the chunks held for dimensionKey, so it can reset them when its
     * own record differs. No chunks give a null hash.
     */
    public void sendVerificationRequest(String dimensionKey) {
        NetworkManager.INSTANCE.sendToServer(new VisitedChunkVerifyPacket(dimensionKey, com.aldeto.mod.core.data.VisitedChunkHashData.hashChunks(visitedChunks)));
    }

    public boolean isVisited(int worldX, int worldZ) {
        // The arithmetic shift rounds toward negative infinity, so block -1 is in chunk -1 and
        // block 15 is in chunk 0.
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        return visitedChunks.contains(chunkKey(cx, cz));
    }
    
    public boolean isVisited(BlockPos pos) {
        return isVisited(pos.m_123341_(), pos.m_123343_());
    }
    
    /**
     * Checks if there's any visited chunk within a radius of the given block position.
     */
    public boolean isNearVisited(int worldX, int worldZ, int searchRadiusChunks) {
        int centerCX = worldX >> 4;
        int centerCZ = worldZ >> 4;
        
        // Scans a (2r+1)^2 square of chunks: r = 2 gives 25 lookups. A negative radius checks
        // nothing and returns false.
        for (int dx = -searchRadiusChunks; dx <= searchRadiusChunks; dx++) {
            for (int dz = -searchRadiusChunks; dz <= searchRadiusChunks; dz++) {
                int checkCX = centerCX + dx;
                int checkCZ = centerCZ + dz;
                // The chunk coordinates are shifted back to block coordinates because isVisited
                // expects block coordinates.
                if (isVisited(checkCX << 4, checkCZ << 4)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void markVisited(int worldX, int worldZ) {
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        visitedChunks.add(chunkKey(cx, cz));
    }
    
    public int getVisitedChunkCount() {
        return visitedChunks.size();
    }
    
    public void cleanup() {
        saveVisitedChunks();
        visitedChunks.clear();
        instance = null;
    }
    
    private static long chunkKey(int x, int z) {
        // x goes in the high 32 bits and z in the low 32 bits. The mask stops a negative z from
        // sign-extending over x. Example: x=1, z=-1 gives 4294967296 | 4294967295 = 8589934591.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
