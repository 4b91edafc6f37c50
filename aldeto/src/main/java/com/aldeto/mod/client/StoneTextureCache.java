/*
 * Produces a greyscale, stone-tinted copy of a skin texture and caches it per original location.
 * On first request, generate reads the source pixels from the resource pack, or falls back to
 * reading from the GPU texture. stoneify then maps each pixel's luma onto a fixed grey-blue tint,
 * and the result is registered as a dynamic texture under a "stoneified/" path. The cache also
 * records failures by mapping the original to itself, so a failing skin is not retried and callers
 * always get a usable location.
 */
package com.aldeto.mod.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11;

/**
 * 物體雕像材料「石化」紋理快取。
 *
 * <p>取得原始 skin 的 {@link ResourceLocation}，將其 RGB per-pixel 轉為
 * 灰階亮度後乘以石灰色調，再註冊為動態紋理（{@link DynamicTexture}）。
 * 同一 skin 只產生一次，後續透過 {@link #getStoneTexture(ResourceLocation)}
 * 直接回傳快取紋理。
 */
public class StoneTextureCache {

    /** 原始 skin → 石化紋理的快取。key：原始 skin 的 ResourceLocation。 */
    private static final Map<ResourceLocation, ResourceLocation> CACHE = new HashMap<>();

    // ==================== 石化參數 ====================

    /** 灰石基調 RGB 分量（略偏藍灰色）。 */
    private static final float STONE_R = 0.55f;
    /**
     * The green component equals red, and blue is slightly higher, so full brightness maps to RGB
     * (140, 140, 147).
     */
    private static final float STONE_G = 0.55f;
    private static final float STONE_B = 0.58f;

    /**
     * Private constructor: only the static methods are used.
     */
    private StoneTextureCache() {}

    /**
     * 取得指定 skin 的石化紋理。第一次呼叫時執行轉換並註冊動態紋理，之後從快取回傳。
     *
     * @param original 原始 skin 的 ResourceLocation
     * @return 石化後的紋理 ResourceLocation（路徑前綴 `stoneified/`），讀取失敗則回退原 skin
     */
    public static ResourceLocation getStoneTexture(ResourceLocation original) {
        // The cache maps to the original location too when generation failed, so the first hit
        // ends all later work for that skin.
        ResourceLocation cached = CACHE.get(original);
        if (cached != null) {
            return cached;
        }

        ResourceLocation generated = generate(original);
        ResourceLocation result = generated != null ? generated : original;
        // Stored whether or not generation succeeded, so repeated calls with a failing skin do not
        // re-read or re-register.
        CACHE.put(original, result);
        return result;
    }

    // ==================== 內部實作 ====================

    /**
     * 產生石化紋理並註冊到 TextureManager。任意步驟失敗回傳 null（呼叫方回退原 skin）。
     */
    private static ResourceLocation generate(ResourceLocation original) {
        // 優先從 resource pack 讀取原始 PNG；找不到時 fallback 從 GPU 紋理下載。
        NativeImage loaded = readFromResourcePack(original);
        // Only tried when the resource pack has no readable PNG for this location.
        if (loaded == null) {
            loaded = readFromGpu(original);
        }
        if (loaded == null) {
            return null;
        }

        // try-with-resources closes the loaded source image once stoneify has copied it; the new
        // result image is handed to DynamicTexture and is not closed here.
        try (NativeImage image = loaded) {
            NativeImage result = stoneify(image);

            // 註冊到客戶端 TextureManager
            ResourceLocation newLoc = new ResourceLocation(original.m_135827_(), "stoneified/" + original.m_135815_());
            DynamicTexture dynamicTexture = new DynamicTexture(result);
            Minecraft.m_91087_().m_91097_().m_118495_(newLoc, dynamicTexture);

            return newLoc;
        }
    }

    /**
     * 從 resource pack 讀取原始 PNG。找不到或讀取失敗回傳 null。
     */
    private static NativeImage readFromResourcePack(ResourceLocation original) {
        // Any IOException from the lookup or decoding becomes null, so generate can move on to the
        // GPU fallback.
        try {
            Optional<Resource> resourceOpt =
                    Minecraft.m_91087_().m_91098_().m_213713_(original);
            if (resourceOpt.isEmpty()) {
                return null;
            }
            // The inner try closes the resource stream even if decoding throws.
            try (InputStream stream = resourceOpt.get().m_215507_()) {
                return NativeImage.m_85058_(stream);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fallback 路徑：從 GPU 紋理下載。
     *
     * <p>前提：須在渲染執行緒（或初始化階段）呼叫。
     */
    private static NativeImage readFromGpu(ResourceLocation original) {
        // Must hold before any GL call below, because the texture is read through the current GL
        // context.
        RenderSystem.assertOnRenderThreadOrInit();

        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(original);
        // No registered texture, or a non-positive GL id, means there is nothing to read back, so
        // null is returned.
        if (texture == null) {
            return null;
        }
        int textureId = texture.m_117963_();
        if (textureId <= 0) {
            return null;
        }

        RenderSystem.bindTexture(textureId);
        // Width and height come from mip level 0 of the texture bound just above.
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // A zero size would give an unusable image, so it is treated as a failure.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // The image size matches the bound texture, and m_85045_ is called with level 0 on it
        // before it is returned.
        NativeImage image = new NativeImage(w, h, false);
        image.m_85045_(0, false);
        return image;
    }

    /**
     * 將圖片轉為石化風格：以 ITU-R BT.601 luma 算出亮度後套上石灰色調。
     * alpha channel 原樣保留。
     */
    private static NativeImage stoneify(NativeImage source) {
        // A new image of the same size is written, leaving the source untouched so the caller can
        // close it.
        NativeImage result = new NativeImage(source.m_84982_(), source.m_85084_(), false);
        for (int y = 0; y < source.m_85084_(); y++) {
            for (int x = 0; x < source.m_84982_(); x++) {
                int pixel = source.m_84985_(x, y);
                // NativeImage 打包方式：0xAABBGGRR
                int r = pixel & 0xFF;
                // Bytes are taken from the 0xAABBGGRR layout: R is the low byte and A the high
                // byte; the write below packs them back the same way.
                int g = (pixel >> 8) & 0xFF;
                int b = (pixel >> 16) & 0xFF;
                int a = (pixel >> 24) & 0xFF;

                // ITU-R BT.601 luma
                float luminance = (0.299f * r + 0.587f * g + 0.114f * b) / 255.0f;

                // Continuing that example, outR = (int)(0.299 * 0.55 * 255) = 41; white gives 140,
                // 140 and 147.
                int outR = clamp((int) (luminance * STONE_R * 255));
                int outG = clamp((int) (luminance * STONE_G * 255));
                int outB = clamp((int) (luminance * STONE_B * 255));

                // Alpha is copied unchanged, so transparent skin areas stay transparent.
                result.m_84988_(x, y, (a << 24) | (outB << 16) | (outG << 8) | outR);
            }
        }
        return result;
    }

    /**
     * Forces a value into 0..255 so it fits one colour byte; the tint products already stay below
     * 148.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
