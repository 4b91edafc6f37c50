// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
    }

    public DynamicTexture(int width, int height, boolean calloc) {
        this.pixels = new NativeImage(width, height, calloc);
    }

    public void m_117985_() { }
    public NativeImage m_117991_() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
