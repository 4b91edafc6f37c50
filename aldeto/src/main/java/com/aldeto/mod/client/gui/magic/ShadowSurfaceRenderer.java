/*
 * Draws a translucent black box for each active shadow surface held in ShadowMagicSkill, once per
 * frame after translucent blocks. Each box covers a square of blocks around the entry's center
 * that is 2·radius+1 blocks wide and 5 blocks tall. All six faces are inset slightly. Opacity
 * stays at 0.85 until the last 20 ticks of remainingTicks and then fades linearly. Render state is
 * set once before the loop, and blending and culling are switched back after it.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the client-side Forge event bus, so onLevelRender receives every level render
 * stage event.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class ShadowSurfaceRenderer {

    // 【可调参数】各面向内收缩的距离
    private static final float INSET = 0.003f;

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // Only the AFTER_TRANSLUCENT_BLOCKS stage draws, so each box is emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        List<ShadowMagicSkill.ActiveSurface> surfaces = ShadowMagicSkill.ACTIVE_SURFACES;
        if (surfaces.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
        // Culling is off so every face shows from both sides, whether the camera is inside or
        // outside the box.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);

        for (ShadowMagicSkill.ActiveSurface surface : surfaces) {
            if (surface.remainingTicks <= 0) continue;

            BlockPos center = surface.center;
            int r = surface.radius;

            // Block coordinates span the whole block, so the max sides add 1: center x 10 with
            // radius 2 gives x from 8 to 13, five blocks wide; subtracting the camera position
            // gives small camera-relative floats.
            float minX = (float) (center.m_123341_() - r - cameraPos.f_82479_);
            float minZ = (float) (center.m_123343_() - r - cameraPos.f_82481_);
            float maxX = (float) (center.m_123341_() + r + 1 - cameraPos.f_82479_);
            float maxZ = (float) (center.m_123343_() + r + 1 - cameraPos.f_82481_);

            // Y轴高度：从中心方块向上 5 格
            float yBottom = (float) (center.m_123342_() - cameraPos.f_82480_) + 0.001f;
            float yTop = (float) (center.m_123342_() + 5 - cameraPos.f_82480_) + 0.001f;

            // The box fades over the final 20 ticks: 10 remaining gives 0.5 and an alpha of 0.425,
            // while 20 or more keeps the alpha at 0.85.
            float fadeAlpha = surface.remainingTicks < 20 ? surface.remainingTicks / 20.0f : 1.0f;
            float alpha = 0.85f * fadeAlpha;

            Matrix4f mat = poseStack.m_85850_().m_252922_();
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder buf = tess.m_85915_();
            // All six faces, 24 vertices, go into one QUADS batch per surface, which is submitted
            // at the end of the iteration.
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            // 底面（Y = yBottom，向内收缩）
            buf.m_252986_(mat, minX + INSET, yBottom, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yBottom, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yBottom, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yBottom, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // 顶面（Y = yTop，向内收缩）
            buf.m_252986_(mat, minX + INSET, yTop, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yTop, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yTop, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yTop, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // 南面（Z = maxZ）
            buf.m_252986_(mat, minX + INSET, yBottom + INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yTop - INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yTop - INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yBottom + INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // 北面（Z = minZ）
            buf.m_252986_(mat, maxX - INSET, yBottom + INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yTop - INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yTop - INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yBottom + INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // 东面（X = maxX）
            buf.m_252986_(mat, maxX - INSET, yBottom + INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yTop - INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yTop - INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, maxX - INSET, yBottom + INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // 西面（X = minX）
            buf.m_252986_(mat, minX + INSET, yBottom + INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yTop - INSET, minZ + INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yTop - INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, minX + INSET, yBottom + INSET, maxZ - INSET).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // Submitting per surface means the buffer is begun again for the next entry.
            tess.m_85914_();
        }

        // Blending and culling are switched back for the rendering that follows in the frame; the
        // depth settings stay as set above.
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }
}
