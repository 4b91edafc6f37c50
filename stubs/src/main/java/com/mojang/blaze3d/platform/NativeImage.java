// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike Minecraft's NativeImage, pixels sit in a plain int array, not native memory, so close
 * frees nothing.
 */
public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.max(0, width * height)];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        // No image decoding in the stand-in: an empty 1x1 image.
        return new NativeImage(1, 1, false);
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }

    /**
     * Out-of-range reads give 0 and writes are dropped, where Minecraft's class throws.
     */
    public int m_84985_(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return 0;
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        pixels[y * width + x] = abgr;
    }

    public void m_85045_(int level, boolean mipmap) { }

    @Override
    public void close() { }
}
