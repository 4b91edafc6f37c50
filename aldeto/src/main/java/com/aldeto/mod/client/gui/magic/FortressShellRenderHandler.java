/*
 * Draws an opaque, rock-coloured sphere around the entity of each entry in
 * FortressShellHandler.ACTIVE_SHELLS, once per frame after translucent blocks. onLevelRender sets
 * the render state once and positions each sphere relative to the camera. It also turns the
 * shell's remaining ticks into a brightness factor. renderDome tessellates the sphere, using
 * spherePoint for corner positions and getRockColor for per-row colours scaled by that factor.
 * With the current constants the centre sits 4 blocks above the entity, so the sphere spans from 8
 * below to 16 above it.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.core.logic.FortressShellHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * 深い守りの演出: エンティティ周囲に丸い岩盤のドームを出現させる。
 * RenderLevelStageEvent で毎フレーム描画する。
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class FortressShellRenderHandler {

    /**
     * Together with DOME_Y_OFFSET this fixes the sphere's extent: it spans radius ± offset
     * vertically around the entity.
     */
    private static final int DOME_RADIUS = 12;  // ドームの半径
    private static final float DOME_Y_OFFSET = 4.0f; // エンティティ位置からの高さオフセット
    /**
     * Latitude rows span the full 0–π range, so 16·32 cells with two triangles each give 1024
     * triangles per shell.
     */
    private static final int LAT_SEGMENTS = 16;
    private static final int LON_SEGMENTS = 32;

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning here skips every state change when no shell is active.
        if (FortressShellHandler.ACTIVE_SHELLS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.disableCull();
        // Blending is off, so the vertices, all with alpha 255, draw as a solid shell that hides
        // what lies behind it.
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);

        for (FortressShellHandler.ActiveShell shell : FortressShellHandler.ACTIVE_SHELLS) {
            // Entries with a null entity, or whose entity reports m_213877_ as true, are skipped
            // here; they stay in the list.
            if (shell.entity == null || shell.entity.m_213877_()) continue;

            // The entity's position is read every frame, so the sphere moves with the entity.
            double cx = shell.entity.m_20185_();
            double cy = shell.entity.m_20186_();
            double cz = shell.entity.m_20189_();

            poseStack.m_85836_();
            poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
            poseStack.m_85837_(cx, cy + DOME_Y_OFFSET, cz);

            // 残りティックが少なくなるとドームが暗くなる
            float progress = Math.min(1.0f, shell.remainingTicks / 10.0f);
            renderDome(poseStack, DOME_RADIUS, progress);

            poseStack.m_85849_();
        }

        // Only culling is restored; blending stays off.
        RenderSystem.enableCull();
    }

    /**
     * 中心が (0,0,0) の球体ドームを描画する
     * @param radius ドームの半径
     * @param progress 明るさ (0.0=真っ黒, 1.0=本来の色)
     */
    private static void renderDome(PoseStack poseStack, int radius, float progress) {
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // The matrix is read after the caller's translations, so spherePoint can work around the
        // origin.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        for (int lat = 0; lat < LAT_SEGMENTS; lat++) {
            // Theta goes from 0 (top pole) to π (bottom pole), which makes this a full sphere
            // rather than a hemisphere.
            float theta1 = (float) (lat * Math.PI / LAT_SEGMENTS);
            float theta2 = (float) ((lat + 1) * Math.PI / LAT_SEGMENTS);

            // 岩っぽい色合いを作る（緯度ごとの土/石色）
            int[] rockColor1 = getRockColor(theta1, progress);
            int[] rockColor2 = getRockColor(theta2, progress);

            for (int lon = 0; lon < LON_SEGMENTS; lon++) {
                float phi1 = (float) (lon * 2 * Math.PI / LON_SEGMENTS);
                float phi2 = (float) ((lon + 1) * 2 * Math.PI / LON_SEGMENTS);

                // 四隅の点を計算
                Vec3 p1 = spherePoint(theta1, phi1, radius);
                Vec3 p2 = spherePoint(theta1, phi2, radius);
                Vec3 p3 = spherePoint(theta2, phi1, radius);
                Vec3 p4 = spherePoint(theta2, phi2, radius);

                // 2つの三角形で四角形を構成
                buffer.m_252986_(matrix, (float)p1.f_82479_, (float)p1.f_82480_, (float)p1.f_82481_)
                        .m_6122_(rockColor1[0], rockColor1[1], rockColor1[2], 255).m_5752_();
                buffer.m_252986_(matrix, (float)p3.f_82479_, (float)p3.f_82480_, (float)p3.f_82481_)
                        .m_6122_(rockColor2[0], rockColor2[1], rockColor2[2], 255).m_5752_();
                buffer.m_252986_(matrix, (float)p4.f_82479_, (float)p4.f_82480_, (float)p4.f_82481_)
                        .m_6122_(rockColor2[0], rockColor2[1], rockColor2[2], 255).m_5752_();

                buffer.m_252986_(matrix, (float)p1.f_82479_, (float)p1.f_82480_, (float)p1.f_82481_)
                        .m_6122_(rockColor1[0], rockColor1[1], rockColor1[2], 255).m_5752_();
                buffer.m_252986_(matrix, (float)p4.f_82479_, (float)p4.f_82480_, (float)p4.f_82481_)
                        .m_6122_(rockColor2[0], rockColor2[1], rockColor2[2], 255).m_5752_();
                buffer.m_252986_(matrix, (float)p2.f_82479_, (float)p2.f_82480_, (float)p2.f_82481_)
                        .m_6122_(rockColor1[0], rockColor1[1], rockColor1[2], 255).m_5752_();
            }
        }

        // Submits all shells' triangles for this shell in one draw.
        tesselator.m_85914_();
    }

    /**
     * 緯度（極角）に応じた岩の色を返す
     */
    private static int[] getRockColor(float theta, float progress) {
        // Bands by row start angle: rows 0–4 (norm below 0.3), rows 5–7 (below 0.5), rows 8–11
        // (below 0.7), and the rest.
        float norm = theta / 3.1415927F; // 0.0=上の極, 1.0=下の極
        // Truncating to an int quantises brightness into 1/255 steps before it is turned back into
        // a scale.
        int brightness = (int) (progress * 255.0F);

        // 岩の色 (R, G, B) - 緯度に応じてグラデーション
        int r, g, b;
        if (norm < 0.3f) {
            r = 110;
            g = 80;
            b = 50;
        } else if (norm < 0.5f) {
            r = 95;
            g = 72;
            b = 48;
        } else if (norm < 0.7f) {
            r = 85;
            g = 75;
            b = 55;
        } else {
            r = 100;
            g = 85;
            b = 60;
        }

        // progressに応じて明るさを変える
        float scale = brightness / 255.0F;

        // Example: row 5 has norm 0.3125 and falls in the second band. With progress 0.5,
        // brightness is 127 and the scale ≈ 0.498, giving (47,35,23).
        return new int[]{(int) (r * scale), (int) (g * scale), (int) (b * scale)};
    }

    /**
     * 球面座標から3D座標を計算する
     */
    private static Vec3 spherePoint(float theta, float phi, int radius) {
        // Theta 0 maps to (0, radius, 0), the top pole, and phi sweeps around the y axis.
        float x = (float) (Math.sin(theta) * Math.cos(phi) * radius);
        float y = (float) (Math.cos(theta) * radius);
        float z = (float) (Math.sin(theta) * Math.sin(phi) * radius);
        return new Vec3(x, y, z);
    }
}
