/*
 * Holds one chunk's surface map as a 16×16 grid of pixels and heights, with scanned and dirty
 * flags, two scan-progress counters and a sparse map of CaveLevelData keyed by Y level. Cave
 * getters read without creating an entry and give 0 or false for an unknown level. Every cave
 * setter goes through getCaveLevelData, which creates the level on first use.
 */
package com.aldeto.mod.client.map;

import java.util.HashMap;

public class MapChunkData {
    public static final int SIZE = 16;

    private final int[] pixels;
    private final short[] heights;
    private boolean scanned = false;
    private boolean dirty = false;

    private int surfaceScanProgress = 0;
    private int caveScanProgress = 0;

    // Sparse per-Y-level cave data (only accessed levels have entries)
    private final HashMap<Integer, CaveLevelData> caveLevels;

    public MapChunkData() {
        pixels = new int[SIZE * SIZE];
        heights = new short[SIZE * SIZE];
        caveLevels = new HashMap<>();
    }

    public int getPixel(int lx, int lz) {
        return pixels[lz * SIZE + lx];
    }

    public void setPixel(int lx, int lz, int argb) {
        pixels[lz * SIZE + lx] = argb;
        dirty = true;
    }

    public int getHeight(int lx, int lz) {
        return heights[lz * SIZE + lx];
    }

    public void setHeight(int lx, int lz, int h) {
        heights[lz * SIZE + lx] = (short) h;
    }

    /**
     * Returns the live backing array rather than a copy, so writes made through it change this
     * chunk without setting dirty.
     */
    public int[] getPixels() { return pixels; }

    public boolean isScanned() { return scanned; }
    public void setScanned(boolean b) { scanned = b; }
    public boolean isDirty() { return dirty; }
    public void setDirty(boolean b) { dirty = b; }

    // ===== Cave layer access =====

    public CaveLevelData getCaveLevelData(int yLevel) {
        // Creates an empty level on first access, so even a plain read through this method adds an
        // entry.
        return caveLevels.computeIfAbsent(yLevel, k -> new CaveLevelData());
    }

    public int getCavePixel(int lx, int lz, int yLevel) {
        CaveLevelData data = caveLevels.get(yLevel);
        return data != null ? data.getPixel(lx, lz) : 0;
    }

    public void setCavePixel(int lx, int lz, int yLevel, int argb) {
        getCaveLevelData(yLevel).setPixel(lx, lz, argb);
    }

    public int getCaveHeight(int lx, int lz, int yLevel) {
        CaveLevelData data = caveLevels.get(yLevel);
        return data != null ? data.getHeight(lx, lz) : 0;
    }

    public void setCaveHeight(int lx, int lz, int yLevel, int h) {
        getCaveLevelData(yLevel).setHeight(lx, lz, h);
    }

    public boolean isCaveScanned(int yLevel) {
        CaveLevelData data = caveLevels.get(yLevel);
        return data != null && data.isScanned();
    }

    public void setCaveScanned(int yLevel, boolean b) {
        getCaveLevelData(yLevel).setScanned(b);
    }

    public boolean isCaveDirty(int yLevel) {
        CaveLevelData data = caveLevels.get(yLevel);
        return data != null && data.isDirty();
    }

    public void setCaveDirty(int yLevel, boolean b) {
        getCaveLevelData(yLevel).setDirty(b);
    }

    public boolean isAnyCaveDirty() {
        // Returns at the first dirty level; with no levels the answer is false.
        for (CaveLevelData data : caveLevels.values()) {
            if (data.isDirty()) return true;
        }
        return false;
    }

    public boolean isAnyCaveScanned() {
        // True as soon as any level entry exists, even if no level has its scanned flag set.
        return !caveLevels.isEmpty();
    }

    public int[] getScannedCaveLevels() {
        // Keeps only levels whose scanned flag is set, in HashMap order, which is not sorted by Y.
        return caveLevels.keySet().stream()
                .filter(y -> caveLevels.get(y).isScanned())
                .mapToInt(Integer::intValue)
                .toArray();
    }

    public void invalidateCaveScan() {
        // Clears only the scanned flags. Pixels, heights, dirty flags and the entries themselves
        // stay, so isAnyCaveScanned still returns true afterwards.
        for (CaveLevelData data : caveLevels.values()) {
            data.setScanned(false);
        }
    }

    // ===== Scan progress =====

    public int getSurfaceScanProgress() { return surfaceScanProgress; }
    public void setSurfaceScanProgress(int p) { surfaceScanProgress = p; }
    public int getCaveScanProgress() { return caveScanProgress; }
    public void setCaveScanProgress(int p) { caveScanProgress = p; }

    public void resetScanProgress() {
        // Clears both counters but leaves the scanned and dirty flags as they are.
        surfaceScanProgress = 0;
        caveScanProgress = 0;
    }
}
