package com.aldeto.mod.client.map;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Builds and caches a top-down colour map per chunk for the surface and for one cave level at a
 * time. Scanning is spread over frames by time budget, and pixels are persisted as 512x512 PNG
 * regions under a per-world, per-dimension directory.
 */
public class MapDataManager {

    private final Minecraft mc;

    /**
     * A region is 32x32 chunks, so its image is 32 * 16 = 512 pixels square.
     */
    private static final int REGION_CHUNKS = 32;

    private static final int MAX_CHUNKS_PER_FRAME = 8;
    /**
     * A budget of 1.2 ms per frame matches the 8-chunk cap at 0.15 ms each (8 * 0.15 = 1.2).
     */
    private static final long MAX_FRAME_SCAN_TIME_NANOS = 1_200_000L;
    private static final long MAX_CHUNK_SCAN_TIME_NANOS = 150_000L;

    private static final int SAVE_INTERVAL_TICKS = 100;

    private int scanRadius = 14;

    /**
     * Each queue has a companion set of the same keys, so membership tests are O(1) and a waiting
     * key is not offered twice.
     */
    private final HashMap<Long, MapChunkData> chunkMap = new HashMap<>();
    private final HashMap<Long, MapRegionTexture> regionTextures = new HashMap<>();
    private final HashMap<Long, MapRegionTexture> caveRegionTextures = new HashMap<>();
    private final Deque<Long> scanQueue = new ArrayDeque<>();
    private final HashSet<Long> queued = new HashSet<>();
    private final Deque<Long> caveScanQueue = new ArrayDeque<>();
    private final HashSet<Long> caveQueued = new HashSet<>();

    private String dimensionKey = null;

    private File mapSaveDir = null;
    private File caveSaveDir = null;
    private final HashSet<Long> loadedRegions = new HashSet<>();
    private final HashSet<Long> loadedCaveRegions = new HashSet<>();

    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    private int tickCounter = 0;

    private boolean caveMode = false;
    private int caveScanY = 0;
    private int playerY = 0;

    public MapDataManager() {
        this.mc = Minecraft.m_91087_();
    }

    public void update() {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        ResourceKey<Level> dim = mc.f_91073_.m_46472_();
        // Separators are replaced so each name is one path segment; the '/' in fullKey then gives
        // a world directory with one subdirectory per dimension.
        String currentDim = dim.m_135782_().toString().replace(':', '_').replace('/', '_');
        String worldId = "unknown";

        if (mc.m_91089_() != null) {
            worldId = mc.m_91089_().f_105363_.replace(':', '_');
        } else if (mc.m_91092_() != null) {
            worldId = mc.m_91092_().m_129910_().m_5462_();
        }

        String fullKey = worldId + "/" + currentDim;
        if (!fullKey.equals(dimensionKey)) {
            // Saving must come before the maps are cleared and before setupSaveDir, so pending
            // pixels go into the old dimension's directory.
            saveDirtyChunks();
            chunkMap.clear();
            for (MapRegionTexture rt : regionTextures.values()) rt.cleanup();
            regionTextures.clear();
            for (MapRegionTexture rt : caveRegionTextures.values()) rt.cleanup();
            caveRegionTextures.clear();
            scanQueue.clear();
            queued.clear();
            caveScanQueue.clear();
            caveQueued.clear();
            loadedRegions.clear();
            loadedCaveRegions.clear();
            dimensionKey = fullKey;
            setupSaveDir();
        }

        playerY = Mth.m_14107_(mc.f_91074_.m_20186_());

        boolean wasCave = caveMode;

        BlockPos skyCheckPos = mc.f_91074_.m_20183_().m_6630_(3);
        int skyLight = mc.f_91073_.m_7726_().m_7827_().m_75831_(skyCheckPos, 0);
        // Cave mode needs both conditions at three blocks above the player: m_45527_ false and the
        // m_75831_ value below 15.
        caveMode = !mc.f_91073_.m_45527_(skyCheckPos) && skyLight < 15;

        if (caveMode) {
            // The cave slice follows playerY + 3. Each new level pushes the unscanned chunks
            // within 8 of the player (17x17) onto the front of the cave queue.
            int newCaveScanY = playerY + 3;
            if (newCaveScanY != caveScanY) {
                saveDirtyChunksFor(true);
                // Cave scan progress is shared by all levels, so a partial pass restarts from the
                // first pixel at the new level.
                for (MapChunkData d : chunkMap.values()) d.setCaveScanProgress(0);
                caveScanY = newCaveScanY;
                int playerCX = Mth.m_14107_(mc.f_91074_.m_20185_()) >> 4;
                int playerCZ = Mth.m_14107_(mc.f_91074_.m_20189_()) >> 4;
                int viewRadius = 8;
                for (int dx = -viewRadius; dx <= viewRadius; dx++) {
                    for (int dz = -viewRadius; dz <= viewRadius; dz++) {
                        long key = chunkKey(playerCX + dx, playerCZ + dz);
                        MapChunkData data = chunkMap.get(key);
                        if (data != null && !data.isCaveScanned(caveScanY) && !caveQueued.contains(key)) {
                            caveScanQueue.offerFirst(key);
                            caveQueued.add(key);
                        }
                    }
                }
            }
        }

        if (caveMode != wasCave) {
            Set<Long> allKeys = new HashSet<>(chunkMap.keySet());

            // Entering cave mode queues every known chunk for a cave pass; leaving it re-queues
            // only surface chunks not yet finished.
            if (caveMode) {
                for (Long key : allKeys) {
                    if (!caveQueued.contains(key)) {
                        caveScanQueue.offer(key);
                        caveQueued.add(key);
                    }
                }
            } else {
                for (Long key : allKeys) {
                    MapChunkData data = chunkMap.get(key);
                    if (data != null && !data.isScanned() && !queued.contains(key)) {
                        scanQueue.offer(key);
                        queued.add(key);
                    }
                }
            }
        }

        int playerCX = Mth.m_14107_(mc.f_91074_.m_20185_()) >> 4;
        int playerCZ = Mth.m_14107_(mc.f_91074_.m_20189_()) >> 4;

        queueChunksAround(playerCX, playerCZ);

        Deque<Long> activeQueue = caveMode ? caveScanQueue : scanQueue;
        HashSet<Long> activeQueued = caveMode ? caveQueued : queued;

        long startTime = System.nanoTime();
        // Stops after 8 chunks or after 1.2 ms, checked before each chunk, so the last chunk can
        // overrun by its own 0.15 ms plus one pixel.
        for (int i = 0; i < MAX_CHUNKS_PER_FRAME && !activeQueue.isEmpty(); i++) {
            long elapsed = System.nanoTime() - startTime;
            if (elapsed >= MAX_FRAME_SCAN_TIME_NANOS) break;

            Long key = activeQueue.poll();
            activeQueued.remove(key);

            MapChunkData data = chunkMap.get(key);
            if (data == null) continue;

            boolean completed = scanChunk(unpackX(key), unpackZ(key), data, caveMode, MAX_CHUNK_SCAN_TIME_NANOS);

            // A chunk that ran out of time goes to the tail with its progress stored, so the rest
            // of the queue gets turns first.
            if (!completed) {
                if (caveMode) {
                    caveScanQueue.offerLast(key);
                    caveQueued.add(key);
                } else {
                    scanQueue.offerLast(key);
                    queued.add(key);
                }
            }
        }

        for (MapRegionTexture rt : regionTextures.values()) {
            rt.update();
        }
        for (MapRegionTexture rt : caveRegionTextures.values()) {
            rt.update();
        }

        prioritizeViewportChunks();

        tickCounter++;
        if (tickCounter >= SAVE_INTERVAL_TICKS) {
            tickCounter = 0;
            saveDirtyChunks();
        }
    }

    /**
     * Runs on every fifth call over 128 blocks each side of the player. For example, player X 100
     * covers chunk columns (100 - 128) >> 4 = -2 through 228 >> 4 = 14, which is 17 columns.
     */
    private void prioritizeViewportChunks() {
        if (tickCounter % 5 != 0) return;

        if (mc.f_91074_ == null) return;

        int playerX = Mth.m_14107_(mc.f_91074_.m_20185_());
        int playerZ = Mth.m_14107_(mc.f_91074_.m_20189_());
        int half = 128;

        int minCX = (playerX - half) >> 4;
        int maxCX = (playerX + half) >> 4;
        int minCZ = (playerZ - half) >> 4;
        int maxCZ = (playerZ + half) >> 4;

        Deque<Long> queue = caveMode ? caveScanQueue : scanQueue;

        List<Long> viewportInProgress = new ArrayList<>();

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                long key = chunkKey(cx, cz);
                MapChunkData data = chunkMap.get(key);

                if (data != null) {
                    int progress = caveMode ? data.getCaveScanProgress() : data.getSurfaceScanProgress();
                    boolean isFullyScanned = caveMode ? data.isCaveScanned(caveScanY) : data.isScanned();

                    // Only partly scanned chunks are moved; untouched ones keep their order.
                    if (progress > 0 && !isFullyScanned) {
                        viewportInProgress.add(key);
                    }
                }
            }
        }

        // Each key is moved to the head in turn, so the last one found ends up first. Each remove
        // walks the deque, costing O(queue length) per key.
        if (!viewportInProgress.isEmpty()) {
            for (Long key : viewportInProgress) {
                queue.remove(key);
                queue.offerFirst(key);
            }
        }
    }

    public void cleanup() {
        saveDirtyChunks();
        chunkMap.clear();
        for (MapRegionTexture rt : regionTextures.values()) rt.cleanup();
        regionTextures.clear();
        for (MapRegionTexture rt : caveRegionTextures.values()) rt.cleanup();
        caveRegionTextures.clear();
        scanQueue.clear();
        queued.clear();
        caveScanQueue.clear();
        caveQueued.clear();
        loadedRegions.clear();
        loadedCaveRegions.clear();
    }

    /**
     * ensureRegionLoaded takes chunk coordinates, hence the multiply by 32. The result is null
     * when no file exists and no pixel has been drawn yet.
     */
    public MapRegionTexture getRegionTexture(int rx, int rz) {
        long key = chunkKey(rx, rz);
        HashMap<Long, MapRegionTexture> textures = caveMode ? caveRegionTextures : regionTextures;
        if (!textures.containsKey(key)) {
            ensureRegionLoaded(rx * REGION_CHUNKS, rz * REGION_CHUNKS, caveMode);
        }
        return textures.get(key);
    }

    /**
     * Returns 0 for unknown chunks and for unfinished surface chunks, but opaque black for
     * unfinished cave chunks, so caves stay dark until scanned.
     */
    public int getPixel(int worldX, int worldZ) {
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        MapChunkData data = chunkMap.get(chunkKey(cx, cz));
        if (data == null) return 0;
        if (caveMode) {
            if (!data.isCaveScanned(caveScanY)) return 0xFF000000;
            return data.getCavePixel(worldX & 0xF, worldZ & 0xF, caveScanY);
        }
        if (!data.isScanned()) return 0;
        return data.getPixel(worldX & 0xF, worldZ & 0xF);
    }

    public int getPixelWithProgress(int worldX, int worldZ) {
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        MapChunkData data = chunkMap.get(chunkKey(cx, cz));
        if (data == null) return 0;

        int lx = worldX & 0xF;
        int lz = worldZ & 0xF;
        // This is the same row-major order as scanChunk, so every index below progress was written
        // this pass. Example: progress 37 covers rows 0 and 1 and x 0 to 4 of row 2.
        int pixelIndex = lz * 16 + lx;

        if (caveMode) {
            if (data.isCaveScanned(caveScanY)) {
                int pixel = data.getCavePixel(lx, lz, caveScanY);
                // Zero stays transparent; any other stored value is forced opaque.
                return pixel == 0 ? 0 : (0xFF000000 | pixel);
            } else {
                int progress = data.getCaveScanProgress();
                if (pixelIndex >= progress) {
                    return 0xFF000000;
                } else {
                    int pixel = data.getCavePixel(lx, lz, caveScanY);
                    return pixel == 0 ? 0 : (0xFF000000 | pixel);
                }
            }
        } else {
            if (data.isScanned()) {
                int pixel = data.getPixel(lx, lz);
                return pixel == 0 ? 0 : (0xFF000000 | pixel);
            } else {
                int progress = data.getSurfaceScanProgress();
                if (pixelIndex >= progress) {
                    return 0;
                } else {
                    int pixel = data.getPixel(lx, lz);
                    return pixel == 0 ? 0 : (0xFF000000 | pixel);
                }
            }
        }
    }

    public int getCaveScanY() { return caveScanY; }

    public void setScanRadius(int radius) {
        // Clamped to 1..14 chunks, so one call covers at most 29x29 = 841 chunks.
        this.scanRadius = Math.max(1, Math.min(14, radius));
    }

    public int getScanRadius() { return scanRadius; }

    public boolean isCaveMode() { return caveMode; }

    private void queueChunksAround(int playerCX, int playerCZ) {
        List<Long> newChunks = new ArrayList<>();
        for (int dcx = -scanRadius; dcx <= scanRadius; dcx++) {
            for (int dcz = -scanRadius; dcz <= scanRadius; dcz++) {
                int cx = playerCX + dcx;
                int cz = playerCZ + dcz;
                long key = chunkKey(cx, cz);
                // A new chunk gets a MapChunkData and triggers at most one disk load each for its
                // surface and cave regions.
                if (!chunkMap.containsKey(key)) {
                    MapChunkData data = new MapChunkData();
                    chunkMap.put(key, data);
                    ensureRegionLoaded(cx, cz, false);
                    ensureRegionLoaded(cx, cz, true);
                    newChunks.add(key);
                }
            }
        }
        // Squared chunk distance compares the same as true distance without a square root.
        newChunks.sort((a, b) -> {
            int ax = unpackX(a), az = unpackZ(a);
            int bx = unpackX(b), bz = unpackZ(b);
            int da = (ax - playerCX) * (ax - playerCX) + (az - playerCZ) * (az - playerCZ);
            int db = (bx - playerCX) * (bx - playerCX) + (bz - playerCZ) * (bz - playerCZ);
            return Integer.compare(da, db);
        });
        // The surface queue always receives new chunks; the cave queue receives them only in cave
        // mode.
        for (Long key : newChunks) {
            if (caveMode && !caveQueued.contains(key)) {
                caveScanQueue.offerFirst(key);
                caveQueued.add(key);
            }
            if (!queued.contains(key)) {
                scanQueue.offerFirst(key);
                queued.add(key);
            }
        }

        // Every 20th call, chunks within 4 of the player (9x9) that lack either pass are pushed to
        // the front of the matching queue.
        if (tickCounter % 20 == 0) {
            int rescanRadius = 4;
            List<Long> rescanKeys = new ArrayList<>();
            for (int dx = -rescanRadius; dx <= rescanRadius; dx++) {
                for (int dz = -rescanRadius; dz <= rescanRadius; dz++) {
                    long key = chunkKey(playerCX + dx, playerCZ + dz);
                    MapChunkData data = chunkMap.get(key);
                    if (data != null && (!data.isScanned() || !data.isCaveScanned(caveScanY))) {
                        rescanKeys.add(key);
                    }
                }
            }
            rescanKeys.sort((a, b) -> {
                int ax = unpackX(a), az = unpackZ(a);
                int bx = unpackX(b), bz = unpackZ(b);
                int da = (ax - playerCX) * (ax - playerCX) + (az - playerCZ) * (az - playerCZ);
                int db = (bx - playerCX) * (bx - playerCX) + (bz - playerCZ) * (bz - playerCZ);
                return Integer.compare(da, db);
            });
            for (Long key : rescanKeys) {
                MapChunkData data = chunkMap.get(key);
                if (data != null) {
                    if (!data.isScanned() && !queued.contains(key)) {
                        scanQueue.offerFirst(key);
                        queued.add(key);
                    }
                    if (!data.isCaveScanned(caveScanY) && !caveQueued.contains(key)) {
                        caveScanQueue.offerFirst(key);
                        caveQueued.add(key);
                    }
                }
            }
        }

        // Every 100th call, finished chunks within 2 (5x5) restart from progress 0 to pick up
        // world changes. Their scanned flag stays set, so old pixels keep showing until new values
        // differ.
        if (tickCounter % 100 == 0) {
            int refreshRadius = 2;
            for (int dx = -refreshRadius; dx <= refreshRadius; dx++) {
                for (int dz = -refreshRadius; dz <= refreshRadius; dz++) {
                    long key = chunkKey(playerCX + dx, playerCZ + dz);
                    MapChunkData data = chunkMap.get(key);
                    if (data != null) {
                        if (data.isScanned() && !queued.contains(key)) {
                            data.setSurfaceScanProgress(0);
                            scanQueue.offerLast(key);
                            queued.add(key);
                        }
                        if (data.isCaveScanned(caveScanY) && !caveQueued.contains(key)) {
                            data.setCaveScanProgress(0);
                            caveScanQueue.offerLast(key);
                            caveQueued.add(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans one chunk for up to maxTimeNanos, resuming at the stored progress. Returns false only
     * when the budget ran out mid-chunk; it returns true when the chunk is finished, when there is
     * no world, or when the chunk is absent.
     */
    private boolean scanChunk(int cx, int cz, MapChunkData data, boolean cave, long maxTimeNanos) {
        long startTime = System.nanoTime();
        Level world = mc.f_91073_;
        if (world == null) {
            // With no world the chunk is marked done without any pixels.
            if (cave) data.setCaveScanned(caveScanY, true);
            else data.setScanned(true);
            return true;
        }

        LevelChunk chunk = world.m_7726_().m_62227_(cx, cz, false);

        // An absent chunk is put back at the tail of its queue. True is returned because it is
        // already queued again, with progress and scanned flag untouched.
        if (chunk == null) {
            long key = chunkKey(cx, cz);
            if (cave) {
                if (!caveQueued.contains(key)) {
                    caveScanQueue.offer(key);
                    caveQueued.add(key);
                }
            } else {
                if (!queued.contains(key)) {
                    scanQueue.offer(key);
                    queued.add(key);
                }
            }
            return true;
        }

        int minY = world.m_141937_();
        int maxY = world.m_151558_() - 1;

        int startProgress = cave ? data.getCaveScanProgress() : data.getSurfaceScanProgress();
        // Progress is lz * 16 + lx, with z as the outer loop; for example 37 resumes at lz 2, lx
        // 5.
        int startLz = startProgress / 16;
        int startLx = startProgress % 16;

        for (int lz = startLz; lz < 16; lz++) {
            int lxStart = (lz == startLz) ? startLx : 0;

            // The time check below skips the pixel at the resume point, so every call advances at
            // least one pixel and a slow chunk cannot stall forever.
            for (int lx = lxStart; lx < 16; lx++) {
                // Out of time budget: remember where to resume on the next pass
                if ((lz > startLz || lx > startLx) && (System.nanoTime() - startTime) >= maxTimeNanos) {
                    int progress = lz * 16 + lx;
                    if (cave) {
                        data.setCaveScanProgress(progress);
                    } else {
                        data.setSurfaceScanProgress(progress);
                    }
                    return false;
                }
                int worldX = (cx << 4) | lx;
                int worldZ = (cz << 4) | lz;

                int height = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);

                // A column with nothing above the bottom of the world is left transparent on the
                // surface and opaque black in caves, with its height recorded as minY.
                if (height <= minY) {
                    if (cave) {
                        if (data.getCavePixel(lx, lz, caveScanY) != 0xFF000000) updateRegionPixel(cx, cz, lx, lz, 0xFF000000, true);
                        data.setCavePixel(lx, lz, caveScanY, 0xFF000000);
                        data.setCaveHeight(lx, lz, caveScanY, minY);
                    } else {
                        if (data.getPixel(lx, lz) != 0) updateRegionPixel(cx, cz, lx, lz, 0, false);
                        data.setPixel(lx, lz, 0);
                        data.setHeight(lx, lz, minY);
                    }
                    continue;
                }

                BlockState foundState = null;
                int foundY = height;

                if (cave) {
                    // Capping at playerY + 3 keeps blocks above the current cave slice out,
                    // matching how caveScanY is set.
                    int scanTop = Math.min(playerY + 3, Math.min(height, maxY));
                    // Solid blocks are skipped until an air block has been passed, so the ceiling
                    // over the player is not drawn; the first coloured block under an air gap
                    // becomes the pixel.
                    boolean underair = false;

                    for (int y = scanTop; y >= minY; y--) {
                        mutablePos.m_122178_(lx, y, lz);
                        BlockState state = chunk.m_8055_(mutablePos);

                        if (state.m_60795_()) {
                            underair = true;
                            continue;
                        }

                        if (!underair) {
                            continue;
                        }

                        FluidState fluid = state.m_60819_();
                        if (!fluid.m_76178_()) {
                            state = fluid.m_76188_();
                        }

                        MapColor blockColor;
                        try {
                            // A colour lookup that throws skips this block and continues downward.
                            blockColor = state.m_284242_(world, mutablePos.m_122178_(worldX, y, worldZ));
                        } catch (Exception e) {
                            continue;
                        }

                        // A block whose colour is f_283808_ or whose f_283871_ is zero is passed
                        // over, and scanning continues downward.
                        if (blockColor != MapColor.f_283808_ && blockColor.f_283871_ != 0) {
                            foundState = state;
                            foundY = y;
                            break;
                        }
                    }
                } else {
                    int scanTop = Math.min(height, maxY);
                    for (int y = scanTop; y >= minY; y--) {
                        mutablePos.m_122178_(lx, y, lz);
                        BlockState state = chunk.m_8055_(mutablePos);

                        if (state.m_60795_()) {
                            continue;
                        }

                        FluidState fluid = state.m_60819_();
                        if (!fluid.m_76178_()) {
                            state = fluid.m_76188_();
                        }

                        MapColor blockColor;
                        try {
                            blockColor = state.m_284242_(world, mutablePos.m_122178_(worldX, y, worldZ));
                        } catch (Exception e) {
                            continue;
                        }

                        if (blockColor != MapColor.f_283808_ && blockColor.f_283871_ != 0) {
                            foundState = state;
                            foundY = y;
                            break;
                        }
                    }
                }

                if (foundState == null) {
                    if (cave) {
                        if (data.getCavePixel(lx, lz, caveScanY) != 0xFF000000) updateRegionPixel(cx, cz, lx, lz, 0xFF000000, true);
                        data.setCavePixel(lx, lz, caveScanY, 0xFF000000);
                        data.setCaveHeight(lx, lz, caveScanY, minY);
                    } else {
                        if (data.getPixel(lx, lz) != 0) updateRegionPixel(cx, cz, lx, lz, 0, false);
                        data.setPixel(lx, lz, 0);
                        data.setHeight(lx, lz, minY);
                    }
                    continue;
                }

                if (cave) {
                    // Heights are stored before colour, so the next row can shade against them.
                    data.setCaveHeight(lx, lz, caveScanY, foundY);
                } else {
                    data.setHeight(lx, lz, foundY);
                }

                MapColor mapColor;
                try {
                    mapColor = foundState.m_284242_(world, mutablePos.m_122178_(worldX, foundY, worldZ));
                } catch (Exception e) {
                    if (cave) data.setCavePixel(lx, lz, caveScanY, 0xFF000000);
                    else data.setPixel(lx, lz, 0);
                    continue;
                }
                int col = mapColor.f_283871_;

                int r = (col >> 16) & 0xFF;
                int g = (col >> 8) & 0xFF;
                int b = col & 0xFF;

                try {
                    int tint = mc.m_91298_().m_92577_(foundState, world, new BlockPos(worldX, foundY, worldZ), 0);
                    // A tint of -1 or 0 counts as none, and a tint with all channels at 240 or
                    // above is ignored. Otherwise each channel scales by tint / 255, e.g. r 100
                    // with tr 128 gives 100 * 128 / 255 = 50.
                    if (tint != -1 && tint != 0) {
                        int tr = (tint >> 16) & 0xFF;
                        int tg = (tint >> 8) & 0xFF;
                        int tb = tint & 0xFF;
                        if (tr < 240 || tg < 240 || tb < 240) {
                            r = r * tr / 255;
                            g = g * tg / 255;
                            b = b * tb / 255;
                        }
                    }
                } catch (Exception ignored) {
                }

                // Relief shading against the pixel one step north: a higher pixel is 15% brighter,
                // a lower one 15% darker, an equal one unchanged. Shading applies only when the
                // neighbour height is 0 or more, since -1 means unknown. Example: r 240 * 1.15 =
                // 276, clamped to 255.
                int northHeight = cave
                        ? getCaveNorthHeight(cx, cz, lx, lz, caveScanY, data)
                        : getNorthHeight(cx, cz, lx, lz, data);
                float brightness = 1.0f;
                if (northHeight >= 0) {
                    if (foundY > northHeight) {
                        brightness = 1.15f;
                    } else if (foundY < northHeight) {
                        brightness = 0.85f;
                    }
                }

                r = Math.min(255, (int)(r * brightness));
                g = Math.min(255, (int)(g * brightness));
                b = Math.min(255, (int)(b * brightness));

                if (cave) {
                    int dy = Math.abs(foundY - playerY);
                    // Cave pixels darken with vertical distance from the player: dy 15 gives 0.5,
                    // and dy 21 or more stays at the 0.3 floor.
                    float caveFade = Math.max(0.3f, 1.0f - (dy / 30.0f));
                    r = Math.min(255, (int)(r * caveFade));
                    g = Math.min(255, (int)(g * caveFade));
                    b = Math.min(255, (int)(b * caveFade));
                }

                int argb = 0xFF000000 | (r << 16) | (g << 8) | b;

                // The region texture is touched only when the pixel value changes, so rescans of
                // unchanged ground cost no texture writes.
                if (cave) {
                    if (data.getCavePixel(lx, lz, caveScanY) != argb) {
                        data.setCavePixel(lx, lz, caveScanY, argb);
                        updateRegionPixel(cx, cz, lx, lz, argb, true);
                    }
                } else {
                    if (data.getPixel(lx, lz) != argb) {
                        data.setPixel(lx, lz, argb);
                        updateRegionPixel(cx, cz, lx, lz, argb, false);
                    }
                }
            }
        }

        // Progress returns to 0 once the whole chunk is done, ready for the next full pass.
        if (cave) {
            data.setCaveScanProgress(0);
            data.setCaveScanned(caveScanY, true);
        } else {
            data.setSurfaceScanProgress(0);
            data.setScanned(true);
        }
        return true;
    }

    /**
     * Reads the row above inside the chunk. For lz 0 it crosses into chunk cz - 1 at row 15, but
     * only once that chunk is scanned; otherwise it returns -1.
     */
    private int getNorthHeight(int cx, int cz, int lx, int lz, MapChunkData data) {
        if (lz > 0) return data.getHeight(lx, lz - 1);
        MapChunkData north = chunkMap.get(chunkKey(cx, cz - 1));
        if (north != null && north.isScanned()) return north.getHeight(lx, 15);
        return -1;
    }

    private int getCaveNorthHeight(int cx, int cz, int lx, int lz, int yLevel, MapChunkData data) {
        if (lz > 0) return data.getCaveHeight(lx, lz - 1, yLevel);
        MapChunkData north = chunkMap.get(chunkKey(cx, cz - 1));
        if (north != null && north.isCaveScanned(yLevel)) return north.getCaveHeight(lx, 15, yLevel);
        return -1;
    }

    private void updateRegionPixel(int cx, int cz, int lx, int lz, int argb, boolean cave) {
        // floorDiv keeps negative chunks in the right region: cx -1 gives rx -1 and local column
        // 31, so pixel x is 496 + lx.
        int rx = Math.floorDiv(cx, REGION_CHUNKS);
        int rz = Math.floorDiv(cz, REGION_CHUNKS);
        long rKey = chunkKey(rx, rz);
        HashMap<Long, MapRegionTexture> textures = cave ? caveRegionTextures : regionTextures;
        MapRegionTexture rt = textures.computeIfAbsent(rKey, k -> new MapRegionTexture(rx, rz));
        int lcx = cx - rx * REGION_CHUNKS;
        int lcz = cz - rz * REGION_CHUNKS;
        rt.setPixel(lcx * 16 + lx, lcz * 16 + lz, argb);
    }

    private void setupSaveDir() {
        File gameDir = mc.f_91069_;
        File dataDir = new File(gameDir, "aldeto_data");
        mapSaveDir = new File(dataDir, "map/" + dimensionKey);
        mapSaveDir.mkdirs();
        caveSaveDir = new File(dataDir, "map_cave/" + dimensionKey);
        caveSaveDir.mkdirs();
    }

    private File getCaveSaveDir(int yLevel) {
        if (caveSaveDir == null) return null;
        // Each cave level gets its own directory "y<level>"; mkdirs runs on every call.
        File yDir = new File(caveSaveDir, "y" + yLevel);
        yDir.mkdirs();
        return yDir;
    }

    /**
     * The region is recorded as loaded before the file is checked, so a missing or unreadable file
     * is tried once until the sets are cleared.
     */
    private void ensureRegionLoaded(int cx, int cz, boolean cave) {
        File saveDir = cave ? getCaveSaveDir(caveScanY) : mapSaveDir;
        if (saveDir == null) return;

        int rx = Math.floorDiv(cx, REGION_CHUNKS);
        int rz = Math.floorDiv(cz, REGION_CHUNKS);
        long rKey = chunkKey(rx, rz);

        HashSet<Long> loaded = cave ? loadedCaveRegions : loadedRegions;
        if (loaded.contains(rKey)) return;
        loaded.add(rKey);

        File regionFile = new File(saveDir, rx + "_" + rz + ".png");
        if (!regionFile.exists()) return;

        BufferedImage img;
        try {
            img = ImageIO.read(regionFile);
        } catch (Exception e) {
            return;
        }
        if (img == null) return;

        HashMap<Long, MapRegionTexture> textures = cave ? caveRegionTextures : regionTextures;
        MapRegionTexture rt = textures.computeIfAbsent(rKey, k -> new MapRegionTexture(rx, rz));

        for (int lcx = 0; lcx < REGION_CHUNKS; lcx++) {
            for (int lcz = 0; lcz < REGION_CHUNKS; lcz++) {
                int chunkX = rx * REGION_CHUNKS + lcx;
                int chunkZ = rz * REGION_CHUNKS + lcz;
                long key = chunkKey(chunkX, chunkZ);

                // Every chunk of the region gets a MapChunkData, so one load can add up to 1024
                // entries.
                MapChunkData data = chunkMap.computeIfAbsent(key, k -> new MapChunkData());

                // Chunks already scanned keep their live pixels over the saved image.
                if (cave ? data.isCaveScanned(caveScanY) : data.isScanned()) continue;

                int startX = lcx * 16;
                int startZ = lcz * 16;
                boolean hasData = false;

                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        int imgX = startX + lx;
                        int imgZ = startZ + lz;
                        // An image smaller than 512 pixels is read only where it has pixels.
                        if (imgX < img.getWidth() && imgZ < img.getHeight()) {
                            int argb = img.getRGB(imgX, imgZ);
                            if (cave) data.setCavePixel(lx, lz, caveScanY, argb);
                            else data.setPixel(lx, lz, argb);
                            rt.setPixel(imgX, imgZ, argb);
                            if ((argb & 0xFF000000) != 0) hasData = true;
                        }
                    }
                }
                // A chunk counts as loaded only if some pixel has non-zero alpha; an
                // all-transparent chunk stays unscanned and is scanned live. Loaded pixels are
                // marked clean so they are not saved back unchanged.
                if (hasData) {
                    if (cave) {
                        data.setCaveScanned(caveScanY, true);
                        data.setCaveDirty(caveScanY, false);
                    } else {
                        data.setScanned(true);
                        data.setDirty(false);
                    }
                }
            }
        }
        rt.update();
    }

    /**
     * Saves the surface first, then only the cave level currently in caveScanY.
     */
    public void saveDirtyChunks() {
        saveDirtyChunksFor(false);
        saveDirtyChunksFor(true);
    }

    private void saveDirtyChunksFor(boolean cave) {
        File saveDir = cave ? getCaveSaveDir(caveScanY) : mapSaveDir;
        if (saveDir == null) return;

        // Dirty chunks are grouped by region first, so each region file is read and written once
        // per save.
        HashSet<Long> dirtyRegions = new HashSet<>();
        for (Map.Entry<Long, MapChunkData> e : chunkMap.entrySet()) {
            MapChunkData data = e.getValue();
            boolean isDirty = cave ? (data.isCaveDirty(caveScanY) && data.isCaveScanned(caveScanY))
                                   : (data.isDirty() && data.isScanned());
            if (isDirty) {
                int cx = unpackX(e.getKey());
                int cz = unpackZ(e.getKey());
                int rx = Math.floorDiv(cx, REGION_CHUNKS);
                int rz = Math.floorDiv(cz, REGION_CHUNKS);
                dirtyRegions.add(chunkKey(rx, rz));
            }
        }

        for (Long rKey : dirtyRegions) {
            saveRegion(unpackX(rKey), unpackZ(rKey), cave);
        }
    }

    private void saveRegion(int rx, int rz, boolean cave) {
        File saveDir = cave ? getCaveSaveDir(caveScanY) : mapSaveDir;
        int regionPx = REGION_CHUNKS * 16;
        // The existing file is drawn in first, so chunks not in memory or not dirty keep their
        // saved pixels; dirty chunks then overwrite their 16x16 blocks.
        BufferedImage img = new BufferedImage(regionPx, regionPx, BufferedImage.TYPE_INT_ARGB);

        File regionFile = new File(saveDir, rx + "_" + rz + ".png");
        if (regionFile.exists()) {
            try {
                BufferedImage existing = ImageIO.read(regionFile);
                if (existing != null) {
                    img.getGraphics().drawImage(existing, 0, 0, null);
                }
            } catch (Exception ignored) {}
        }

        List<MapChunkData> written = new ArrayList<>();
        for (Map.Entry<Long, MapChunkData> e : chunkMap.entrySet()) {
            MapChunkData data = e.getValue();
            boolean isDirty = cave ? (data.isCaveDirty(caveScanY) && data.isCaveScanned(caveScanY))
                                   : (data.isDirty() && data.isScanned());
            if (!isDirty) continue;

            int cx = unpackX(e.getKey());
            int cz = unpackZ(e.getKey());
            if (Math.floorDiv(cx, REGION_CHUNKS) != rx || Math.floorDiv(cz, REGION_CHUNKS) != rz) continue;

            int lcx = cx - rx * REGION_CHUNKS;
            int lcz = cz - rz * REGION_CHUNKS;
            int startX = lcx * 16;
            int startZ = lcz * 16;

            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int pixel = cave ? data.getCavePixel(lx, lz, caveScanY) : data.getPixel(lx, lz);
                    img.setRGB(startX + lx, startZ + lz, pixel);
                }
            }
            written.add(data);
        }

        // Read and write failures are ignored; chunks stay dirty unless the write succeeds.
        try {
            if (ImageIO.write(img, "png", regionFile)) {
                for (MapChunkData data : written) {
                    if (cave) data.setCaveDirty(caveScanY, false);
                    else data.setDirty(false);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * x goes in the high 32 bits and z in the low 32. Masking z stops a negative z from
     * sign-extending over x. Example: chunkKey(-1, 2) = 0xFFFFFFFF00000002, which unpacks to x -1
     * and z 2. The same packing is used for region coordinates.
     */
    public static long chunkKey(int x, int z) {
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    public static int unpackX(long key) {
        // The arithmetic shift followed by the int cast restores a negative x.
        return (int)(key >> 32);
    }

    public static int unpackZ(long key) {
        return (int)(key & 0xFFFFFFFFL);
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Long, MapChunkData> getChunkMap() {
        return chunkMap;
    }
}
