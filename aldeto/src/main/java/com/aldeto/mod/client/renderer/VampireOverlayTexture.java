package com.aldeto.mod.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * 吸血鬼种族渲染覆盖纹理管理器。
 * <p>
 * 创建并管理一张 16x16 的 DynamicTexture，
 * 作为覆盖纹理将皮肤覆盖为白化效果。
 * <p>
 * 覆盖 UV 坐标按 {@code pack(u, v)} 编码，v 坐标选择纹理中的行。
 */
public class VampireOverlayTexture implements AutoCloseable {

    /** 16x16 DynamicTexture（半透明白化） */
    private final DynamicTexture texture;

    public VampireOverlayTexture() {
        // 16 by 16 pixels, matching the loop bounds below.
        this.texture = new DynamicTexture(16, 16, false);

        NativeImage image = texture.m_117991_();
        if (image != null) {
            for (int u = 0; u < 16; u++) {
                for (int v = 0; v < 16; v++) {
                    // 前 8 行（u < 8）填充白化颜色，其余行完全透明
                    if (u < 8) {
                        // 半透明白化覆盖（alpha=90/255≈35%），让原始皮肤半透可见
                        int alpha = 90;
                        int r = 240, g = 245, b = 255; // 偏蓝白调
                        // Packed with red in the low byte and alpha in the high byte: 90, 255,
                        // 245, 240 gives 0x5AFFF5F0.
                        image.m_84988_(v, u, (alpha << 24) | (b << 16) | (g << 8) | r);
                    } else {
                        image.m_84988_(v, u, 0);
                    }
                }
            }
            // The upload runs only when the image exists; otherwise the texture keeps no fill.
            texture.m_117985_();
        }
    }

    /**
     * 绑定覆盖纹理。
     */
    public void setupOverlayColor() {
        texture.m_117966_();
    }

    /**
     * 将 u 和 v 值打包为覆盖 UV 坐标（与 OverlayTexture.pack 一致）。
     */
    public static int pack(int u, int v) {
        // u occupies the low 16 bits and v the high bits. pack(0, 3) is 196608. A u value of 65536
        // or more would spill into v.
        return u | (v << 16);
    }

    /**
     * 获取白化覆盖的 UV 坐标（u=0，v=3）。
     */
    public static int getPaleOverlayCoords() {
        return pack(0, 3);
    }

    @Override
    public void close() {
        // After closing, setupOverlayColor must not be called again.
        texture.close();
    }
}
