/*
 * Draws a flat, translucent black strip on the client for each active shadow stretch held in
 * ShadowMagicSkill, once per frame after translucent blocks. Each strip starts at the caster's
 * position and runs toward the target with a fixed width. It grows from zero to full length as the
 * entry's remainingTicks counts down. Render state is set once before the loop, and blending and
 * culling are switched back after it.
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * 影延伸状态的矩形渲染
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class ShadowStretchRenderer {

    // 【可调参数】矩形宽度
    private static final float RECTANGLE_WIDTH = 0.6f;


    /**
     * Called for every level-render stage; only the stage check below lets it draw, so the strips
     * are emitted once per frame.
     */
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn until a client level exists.
        if (mc.f_91073_ == null) return;

        // The list is read straight from the skill's shared static state; entries whose countdown
        // is zero or less are skipped in the loop.
        List<ShadowMagicSkill.ActiveStretch> stretches = ShadowMagicSkill.ACTIVE_STRETCHES;
        if (stretches.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // Depth testing with LEQUAL lets blocks in front hide the strip while it still draws at
        // equal depth; blending is needed for the 0.8 alpha.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // 禁用背面剔除，让矩形双面可见
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        for (ShadowMagicSkill.ActiveStretch stretch : stretches) {
            if (stretch.remainingTicks <= 0) continue;

            // 施法者位置
            Vec3 casterPos = stretch.casterPos;
            Vec3 targetPos = stretch.targetPos;

            // 计算从施法者位置到目标位置的距离
            Vec3 direction = targetPos.m_82546_(casterPos);
            double distance = direction.m_82553_();

            // A caster and target closer than 0.01 blocks give no usable direction to normalise,
            // so such entries are skipped.
            if (distance < 0.01) continue;

            Vec3 dirNorm = direction.m_82541_();

            // 明确定义右方向，确保矩形宽度一致
            Vec3 right = new Vec3(-dirNorm.f_82481_, 0, dirNorm.f_82479_).m_82541_();
            // The side vector has zero y, so a direction nearly straight up or down leaves almost
            // nothing of it; the x-axis is used instead so the strip keeps its width.
            if (right.m_82556_() < 0.001) {
                right = new Vec3(1, 0, 0);
            }

            // 平滑渐变延伸进度
            float totalAnimTicks = 15f;
            // Progress grows as remainingTicks falls: 15 gives 0, 10 gives 1 - 10/15 ≈ 0.33, and 1
            // gives ≈ 0.93; values above 15 would go negative and are clamped to 0.
            float progress = 1.0f - (stretch.remainingTicks / totalAnimTicks);
            progress = Math.min(progress, 1.0f);
            progress = Math.max(progress, 0.0f);

            // The far edge is interpolated between caster and target by progress, so at 0.33 the
            // strip reaches a third of the way.
            Vec3 currentEnd = casterPos.m_165921_(targetPos, progress);

            // 【可调参数】透明度
            float alpha = 0.8f;
            // 【可调参数】地面高度偏移
            float yOffset = 0.02f;

            // 矩形宽度固定，不缩短，保持4个点结构
            Vec3 offset = right.m_82490_(RECTANGLE_WIDTH / 2);

            // Half the width on each side makes the strip 0.6 wide; start-right, start-left,
            // end-left, end-right walks around the quad without crossing, and with culling off the
            // winding direction doesn't matter.
            Vec3 p0 = casterPos.m_82549_(offset);           // 起点右
            Vec3 p1 = casterPos.m_82546_(offset);           // 起点左
            Vec3 p2 = currentEnd.m_82546_(offset);          // 终点左
            Vec3 p3 = currentEnd.m_82549_(offset);          // 终点右

            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder buf = tess.m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            Matrix4f mat = poseStack.m_85850_().m_252922_();

            // The start edge uses the caster's height and the far edge the interpolated end
            // height, so the strip slopes when caster and target differ in Y; both edges are
            // raised by 0.02.
            float baseY = (float) (casterPos.f_82480_ - cameraPos.f_82480_) + yOffset;
            float currentY = (float) (currentEnd.f_82480_ - cameraPos.f_82480_) + yOffset;

            // Positions are made camera-relative in double precision before the cast to float,
            // which keeps the float values small and precise far from the world origin.
            float x0 = (float) (p0.f_82479_ - cameraPos.f_82479_);
            float z0 = (float) (p0.f_82481_ - cameraPos.f_82481_);
            float x1 = (float) (p1.f_82479_ - cameraPos.f_82479_);
            float z1 = (float) (p1.f_82481_ - cameraPos.f_82481_);
            float x2 = (float) (p2.f_82479_ - cameraPos.f_82479_);
            float z2 = (float) (p2.f_82481_ - cameraPos.f_82481_);
            float x3 = (float) (p3.f_82479_ - cameraPos.f_82479_);
            float z3 = (float) (p3.f_82481_ - cameraPos.f_82481_);

            // 绘制矩形（黑色半透明）
            buf.m_252986_(mat, x0, baseY, z0).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, x1, baseY, z1).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, x2, currentY, z2).m_85950_(0f, 0f, 0f, alpha).m_5752_();
            buf.m_252986_(mat, x3, currentY, z3).m_85950_(0f, 0f, 0f, alpha).m_5752_();

            // Each stretch's quad is submitted at the end of its own iteration, so the buffer is
            // begun afresh for the next entry.
            tess.m_85914_();
        }

        // Blending and culling are switched back so later rendering in the frame draws as usual.
        RenderSystem.disableBlend();
        // 恢复背面剔除
        RenderSystem.enableCull();
    }
}
