package com.aldeto.mod.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Maintains a 256×256 NativeImage + DynamicTexture centered on the player.
 * Uses incremental updates instead of full rebuilds every frame.
 */
public class MapTextureManager {
    public static final int TEXTURE_SIZE = 256;
    /**
     * Half the texture is 128 blocks. Recentring after a move of more than 32 keeps at least 96
     * blocks of view on every side between rebuilds.
     */
    private static final int REBUILD_THRESHOLD = 32;

    private final MapDataManager dataManager;
    private final Minecraft mc;

    private NativeImage nativeImage;
    private DynamicTexture dynamicTexture;
    private ResourceLocation textureLocation;

    private int centerX, centerZ;
    private boolean needsUpload = false;

    // Chunks in view that hold map data and get redrawn on the next patch
    // Stored as packed long: ((long)cx << 32) | ((long)cz & 0xFFFFFFFFL)
    private final HashSet<Long> dirtyChunkKeys = new HashSet<>();

    public MapTextureManager(MapDataManager dataManager) {
        this.dataManager = dataManager;
        this.mc = Minecraft.m_91087_();
        // MIN_VALUE marks that no rebuild has happened yet. It is tested first in update(), so the
        // subtraction there never runs against the sentinel.
        this.centerX = Integer.MIN_VALUE;
        this.centerZ = Integer.MIN_VALUE;
    }

    private void ensureInit() {
        if (nativeImage == null) {
            nativeImage = new NativeImage(NativeImage.Format.RGBA, TEXTURE_SIZE, TEXTURE_SIZE, true);
            dynamicTexture = new DynamicTexture(nativeImage);
            textureLocation = mc.m_91097_().m_118490_("aldeto_minimap", dynamicTexture);
        }
    }

    public void update() {
        // While f_91074_ is null, nothing is created or uploaded.
        if (mc.f_91074_ == null) return;
        ensureInit();

        int playerX = Mth.m_14107_(mc.f_91074_.m_20185_());
        int playerZ = Mth.m_14107_(mc.f_91074_.m_20189_());

        // If first render OR player moved more than 32 blocks from center: full rebuild centered on new position
        if (centerX == Integer.MIN_VALUE || Math.abs(playerX - centerX) > REBUILD_THRESHOLD || Math.abs(playerZ - centerZ) > REBUILD_THRESHOLD) {
            centerX = playerX;
            centerZ = playerZ;
            rebuild(centerX, centerZ);
        } else {
            // Player hasn't moved far; just patch chunks in the current view
            patchDirty();
        }

        if (needsUpload) {
            dynamicTexture.m_117985_();
            needsUpload = false;
        }
    }

    /**
     * Force a full rebuild centered on a specific world block position.
     */
    public void rebuildFull(int newCenterX, int newCenterZ) {
        ensureInit();
        centerX = newCenterX;
        centerZ = newCenterZ;
        rebuild(centerX, centerZ);
        // Uploads immediately; rebuild() also sets needsUpload, so the next update() uploads once
        // more.
        dynamicTexture.m_117985_();
    }

    /**
     * Reads all 256×256 = 65,536 pixels, which is why it runs only on first use or after a large
     * move.
     */
    private void rebuild(int cx, int cz) {
        int half = TEXTURE_SIZE / 2;
        for (int px = 0; px < TEXTURE_SIZE; px++) {
            for (int pz = 0; pz < TEXTURE_SIZE; pz++) {
                int worldX = cx - half + px;
                int worldZ = cz - half + pz;

                int argb = dataManager.getPixelWithProgress(worldX, worldZ);
                writePixel(px, pz, argb);
            }
        }
        needsUpload = true;
    }

    /** How often (in ticks) to re-scan for changed chunks to conserve performance */
    private static final int CHUNK_SCAN_INTERVAL = 10;
    private int lastChunkScanTick = 0;

    /**
     * Re-render the pixels of every chunk in view that holds map data,
     * at most once every CHUNK_SCAN_INTERVAL ticks.
     */
    private void patchDirty() {
        int currentTick = mc.f_91074_ != null ? mc.f_91074_.f_19797_ : 0;

        // Throttle the chunk scan; a tick count that went backwards (new player entity) does not block it
        if (currentTick >= lastChunkScanTick && currentTick - lastChunkScanTick < CHUNK_SCAN_INTERVAL) {
            return;
        }
        lastChunkScanTick = currentTick;

        dirtyChunkKeys.clear();

        int half = TEXTURE_SIZE / 2;
        // Arithmetic shift floors negative coordinates, so -1 >> 4 is -1. With centre 0 the range
        // is chunks -8..8, 17×17 = 289 samples.
        int minCX = (centerX - half) >> 4;
        int maxCX = (centerX + half) >> 4;
        int minCZ = (centerZ - half) >> 4;
        int maxCZ = (centerZ + half) >> 4;

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // cz is masked so a negative value cannot sign-extend into cx's high bits.
                // Unpacking below with (int) restores it: cz = -1 → 0xFFFFFFFF → -1.
                long key = ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
                // The pixel at the chunk center tells whether this chunk has map data
                int sampleX = (cx << 4) + 8;
                int sampleZ = (cz << 4) + 8;
                // A chunk whose centre pixel is 0 is skipped even if its other pixels hold data.
                // Every chunk that passes is rewritten each interval, whether or not its data
                // changed.
                if (dataManager.getPixel(sampleX, sampleZ) != 0) {
                    dirtyChunkKeys.add(key);
                }
            }
        }

        // If any chunks were collected, do targeted texture updates
        if (!dirtyChunkKeys.isEmpty()) {
            boolean changed = false;
            for (long chunkKey : dirtyChunkKeys) {
                int cx = (int)(chunkKey >> 32);
                int cz = (int)(chunkKey & 0xFFFFFFFFL);
                int startPX = cx << 4;
                int startPZ = cz << 4;

                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        // The low 4 bits of startPX are zero, so OR equals addition, also for
                        // negative chunks.
                        int worldX = startPX | lx;
                        int worldZ = startPZ | lz;
                        int texX = worldX - centerX + half;
                        int texZ = worldZ - centerZ + half;
                        // Edge chunks lie partly or wholly outside the texture. With centre 0,
                        // chunk 8 starts at world X 128, which is texX 256, so it is skipped
                        // entirely.
                        if (texX >= 0 && texX < TEXTURE_SIZE && texZ >= 0 && texZ < TEXTURE_SIZE) {
                            int argb = dataManager.getPixelWithProgress(worldX, worldZ);
                            writePixel(texX, texZ, argb);
                            changed = true;
                        }
                    }
                }
            }
            if (changed) {
                needsUpload = true;
            }
        }
    }

    private void writePixel(int px, int pz, int argb) {
        if (argb == 0) {
            // Transparent void
            nativeImage.m_84988_(px, pz, 0);
        } else {
            // Convert ARGB (0xAARRGGBB) to NativeImage's internal format (0xAABBGGRR)
            int a = (argb >> 24) & 0xFF;
            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = argb & 0xFF;
            int nativeArgb = (a << 24) | (b << 16) | (g << 8) | r;
            nativeImage.m_84988_(px, pz, nativeArgb);
        }
    }

    public ResourceLocation getTextureLocation() {
        return textureLocation;
    }

    public int getTextureSize() {
        return TEXTURE_SIZE;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    public void cleanup() {
        if (nativeImage != null) {
            nativeImage.close();
            nativeImage = null;
        }
        if (dynamicTexture != null) {
            dynamicTexture.close();
            dynamicTexture = null;
        }
    }
}
