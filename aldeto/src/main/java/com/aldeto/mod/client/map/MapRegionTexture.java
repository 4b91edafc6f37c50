package com.aldeto.mod.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A lazily created 512×512 texture holding the map pixels of one region.
 */
public class MapRegionTexture {
    public static final int REGION_SIZE = 512;

    private NativeImage nativeImage;
    private DynamicTexture dynamicTexture;
    private ResourceLocation textureLocation;

    private final int regionX;
    private final int regionZ;

    private boolean dirty = false;
    private boolean hasData = false;

    public MapRegionTexture(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    /**
     * The image, texture and location are created on the first setPixel, so getTextureLocation()
     * returns null until then.
     */
    private void ensureInit() {
        if (nativeImage == null) {
            nativeImage = new NativeImage(NativeImage.Format.RGBA, REGION_SIZE, REGION_SIZE, true);
            dynamicTexture = new DynamicTexture(nativeImage);
            textureLocation = Minecraft.m_91087_().m_91097_()
                    .m_118490_("aldeto_region_" + regionX + "_" + regionZ, dynamicTexture);
        }
    }

    /**
     * Set pixel at local coords (lx, lz) within the 512×512 region texture.
     * argb is 0xAARRGGBB; NativeImage stores 0xAABBGGRR, so R and B are swapped.
     */
    public void setPixel(int lx, int lz, int argb) {
        ensureInit();
        // Stays true once any non-zero pixel is written; writing zeros later, or cleanup(), does
        // not reset it.
        if (argb != 0) hasData = true;

        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // NativeImage expects 0xAABBGGRR
        int nativeArgb = (a << 24) | (b << 16) | (g << 8) | r;
        nativeImage.m_84988_(lx, lz, nativeArgb);
        dirty = true;
    }

    /**
     * Upload pixel data to GPU if dirty.
     * Must be called on the render thread.
     */
    public void update() {
        // A region that never received a pixel has no texture and is skipped.
        if (dirty && dynamicTexture != null) {
            dynamicTexture.m_117985_();
            dirty = false;
        }
    }

    /**
     * A later setPixel calls ensureInit again and registers a new texture under the same region
     * name.
     */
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

    public ResourceLocation getTextureLocation() {
        return textureLocation;
    }

    public boolean hasData() {
        return hasData;
    }

    public int getRegionX() { return regionX; }
    public int getRegionZ() { return regionZ; }
}
