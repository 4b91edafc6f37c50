/*
 * Draws a translucent black hemisphere and a darker floor disc around every field in
 * DarkWorldSkillData.ACTIVE_FIELDS, once per frame after translucent blocks. onLevelRender sets
 * the shared render state a single time. For each field it moves the pose to the field centre
 * relative to the camera and passes that one matrix to renderDome and renderFloor. Each builder
 * fills and submits its own triangle batch in the field's local frame, where y=0 is the field
 * centre. Both builders therefore rely on the caller having applied that translation first.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.core.logic.DarkWorldSkillData;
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
 * 暗黒世界領域の透明黒ドーム描画ハンドラー。
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class DarkWorldRenderHandler {

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; handling only this one keeps the fields
        // from being drawn more than once a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning here skips every render-state change when there is nothing to draw.
        if (DarkWorldSkillData.ACTIVE_FIELDS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Returns before any render state is touched when f_91073_ is null.
        if (mc.f_91073_ == null) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Culling is off so the dome stays visible from inside, where the camera sees the back
        // side of its triangles.
        RenderSystem.disableCull();
        // Blending must be on for the alpha values in renderDome and renderFloor to show as
        // transparency.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        for (DarkWorldSkillData.ActiveField field : DarkWorldSkillData.ACTIVE_FIELDS) {
            poseStack.m_85836_();
            // Subtracting the camera position and then adding the field centre gives the centre
            // relative to the camera, e.g. camera (100,64,100) and field (110,60,100) give
            // (10,-4,0).
            poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
            poseStack.m_85837_(field.centerX, field.centerY, field.centerZ);

            // Taken after both translations, so both builders below share the same field-local
            // matrix.
            Matrix4f m = poseStack.m_85850_().m_252922_();
            renderDome(m, field.radius);
            renderFloor(m, field.radius);

            // Popping the pose means the next field starts again from the event's untranslated
            // pose.
            poseStack.m_85849_();
        }

        // Blend and cull are reverted here; the depth test and depth function set above are left
        // as they are.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /** 半球ドームを描画 */
    private static void renderDome(Matrix4f m, int radius) {
        // 16 latitude rows by 32 longitude columns with two triangles per cell gives 1024
        // triangles per dome.
        int latSegments = 16;
        int lonSegments = 32;
        int alpha = 140; // 約55%不透明

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // Each cell is split into the triangles (0,2,1) and (1,2,3), covering the quad between the
        // upper and lower rings.
        for (int lat = 0; lat < latSegments; lat++) {
            // Theta runs from 0 at the pole to π/2 at the equator, so y = cos(theta)·radius falls
            // from radius to 0, which keeps the shape to the upper hemisphere.
            float theta0 = (float)(lat * Math.PI / 2.0 / latSegments);
            float theta1 = (float)((lat + 1) * Math.PI / 2.0 / latSegments);

            for (int lon = 0; lon < lonSegments; lon++) {
                float phi0 = (float)(lon * 2 * Math.PI / lonSegments);
                float phi1 = (float)((lon + 1) * 2 * Math.PI / lonSegments);

                // Corners 0 and 1 lie on the upper ring (theta0) and corners 2 and 3 on the lower
                // ring (theta1), at longitudes phi0 and phi1.
                float x0 = (float)(Math.sin(theta0) * Math.cos(phi0) * radius);
                float y0 = (float)(Math.cos(theta0) * radius);
                float z0 = (float)(Math.sin(theta0) * Math.sin(phi0) * radius);

                float x1 = (float)(Math.sin(theta0) * Math.cos(phi1) * radius);
                float y1 = (float)(Math.cos(theta0) * radius);
                float z1 = (float)(Math.sin(theta0) * Math.sin(phi1) * radius);

                float x2 = (float)(Math.sin(theta1) * Math.cos(phi0) * radius);
                float y2 = (float)(Math.cos(theta1) * radius);
                float z2 = (float)(Math.sin(theta1) * Math.sin(phi0) * radius);

                float x3 = (float)(Math.sin(theta1) * Math.cos(phi1) * radius);
                float y3 = (float)(Math.cos(theta1) * radius);
                float z3 = (float)(Math.sin(theta1) * Math.sin(phi1) * radius);

                // 三角形1
                buf.m_252986_(m, x0, y0, z0).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, x2, y2, z2).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, x1, y1, z1).m_6122_(0, 0, 0, alpha).m_5752_();
                // 三角形2
                buf.m_252986_(m, x1, y1, z1).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, x2, y2, z2).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, x3, y3, z3).m_6122_(0, 0, 0, alpha).m_5752_();
            }
        }
        // Submits the whole dome batch in one draw before the floor starts its own batch.
        tess.m_85914_();
    }

    /** 床面を描画 */
    private static void renderFloor(Matrix4f m, int radius) {
        // 0.02 sits just above y=0, the plane where the dome's lowest ring ends, so the disc does
        // not lie exactly on that plane.
        float floorY = 0.02f;
        int segments = 32;
        // Alpha 200 of 255 makes the floor about 78% opaque, darker than the dome.
        int alpha = 200;

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // 中心から外側へ同心円状に三角形を描く
        for (int r = 0; r < radius; r++) {
            // Each pass adds one ring one block wide; radius 5 gives rings 0–1 through 4–5, which
            // is 5·32·2 = 320 triangles. A radius of 0 or less draws no floor.
            float innerR = r;
            float outerR = r + 1;
            for (int seg = 0; seg < segments; seg++) {
                float angle0 = (float)(seg * 2 * Math.PI / segments);
                float angle1 = (float)((seg + 1) * 2 * Math.PI / segments);

                // When r is 0 both inner corners sit at the centre, so the second triangle of the
                // innermost ring has zero area.
                float ix0 = (float)Math.cos(angle0) * innerR;
                float iz0 = (float)Math.sin(angle0) * innerR;
                float ix1 = (float)Math.cos(angle1) * innerR;
                float iz1 = (float)Math.sin(angle1) * innerR;

                float ox0 = (float)Math.cos(angle0) * outerR;
                float oz0 = (float)Math.sin(angle0) * outerR;
                float ox1 = (float)Math.cos(angle1) * outerR;
                float oz1 = (float)Math.sin(angle1) * outerR;

                // 三角形1
                buf.m_252986_(m, ix0, floorY, iz0).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, ox0, floorY, oz0).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, ox1, floorY, oz1).m_6122_(0, 0, 0, alpha).m_5752_();
                // 三角形2
                buf.m_252986_(m, ix0, floorY, iz0).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, ox1, floorY, oz1).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(m, ix1, floorY, iz1).m_6122_(0, 0, 0, alpha).m_5752_();
            }
        }
        // Submits the floor batch separately from the dome.
        tess.m_85914_();
    }
}
