/*
 * Stores a 16×16 grid of colours and heights for one cave Y level of a chunk, indexed row by row
 * (lz*16+lx, so cell (3,2) is slot 35), with scanned and dirty flags that the caller sets and
 * clears.
 */
package com.aldeto.mod.client.map;

public class CaveLevelData {
    private final int[] pixels;
    private final short[] heights;
    private boolean scanned = false;
    private boolean dirty = false;

    public CaveLevelData() {
        this.pixels = new int[256];
        this.heights = new short[256];
    }

    public int getPixel(int lx, int lz) {
        return pixels[lz * 16 + lx];
    }

    public void setPixel(int lx, int lz, int argb) {
        pixels[lz * 16 + lx] = argb;
        // Only pixel writes mark the level dirty; setHeight leaves the flag alone.
        dirty = true;
    }

    public int getHeight(int lx, int lz) {
        return heights[lz * 16 + lx];
    }

    public void setHeight(int lx, int lz, int h) {
        // The cast keeps only the low 16 bits, so a height must fit in -32768..32767 to read back
        // unchanged.
        heights[lz * 16 + lx] = (short) h;
    }

    public boolean isScanned() { return scanned; }
    public void setScanned(boolean b) { scanned = b; }
    public boolean isDirty() { return dirty; }
    public void setDirty(boolean b) { dirty = b; }
}
