/*
 * Reads the skill's shared list of active pools each frame after translucent blocks and draws each
 * live pool as a pulsing, fading translucent disc. Blend, depth and cull state are set once before
 * the loop, with blend and cull restored after it, while each pool is drawn and flushed as its own
 * tesselator batch. A pool tied to a target entity is drawn only while that entity is loaded and
 * alive on this client.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Shadow Pool triggered rendering.
 * Draws a black circular ground shadow at the pool block position.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class ShadowPoolRenderer
{

    /**
     * Wedges per pool disc; each wedge spans 2π/48 = 7.5 degrees.
     */
    private static final int SEGMENTS = 48;
    /**
     * Radius in blocks before the pulse is applied.
     */
    private static final float BASE_RADIUS = 1.0f;

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        List<ShadowMagicSkill.ActivePool> pools = ShadowMagicSkill.ACTIVE_POOLS;
        // Returns before any render state is touched, so nothing needs restoring for an empty
        // list.
        if (pools.isEmpty()) return;

        PoseStack ps = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        long gameTime = mc.f_91073_.m_46467_();

        // 设置渲染状态
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        // LEQUAL lets the disc pass the depth test against a surface at exactly the same depth.
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(GL11.GL_LEQUAL);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172811_);

        for (ShadowMagicSkill.ActivePool pool : pools) {
            if (pool.remainingTicks <= 0) {
                continue;
            }

            // Pools without a target are drawn unconditionally; with a target, the pool is skipped
            // while that entity is missing or dead.
            if (pool.targetId != null) {
                boolean found = false;
                for (Entity entity : mc.f_91073_.m_104735_()) {
                    if (entity.m_20148_().equals(pool.targetId) && entity.m_6084_()) {
                        found = true;
                        break;
                    }
                }
                if (!found) continue;
            }

            BlockPos pos = pool.position;

            // 计算动画缩放
            float scale = 1.0f + 0.1f * (float) Math.sin(gameTime * 0.15);
            float radius = BASE_RADIUS * scale;

            // 渲染位置
            float cx = pos.m_123341_() + 0.5f - (float) cameraPos.f_82479_;
            float cy = pos.m_123342_() + 0.02f - (float) cameraPos.f_82480_;
            float cz = pos.m_123343_() + 0.5f - (float) cameraPos.f_82481_;

            // Fades out over the last 20 ticks; e.g. 10 ticks left gives alpha 0.5 and vertex
            // alpha 0.6 × 0.5 = 0.3.
            float alpha = pool.remainingTicks < 20 ? pool.remainingTicks / 20f : 1f;
            float a = 0.6f * alpha;
            
            // 使用半透明纯黑
            float red = 0.0f;
            float green = 0.0f;
            float blue = 0.0f;

            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder buffer = tess.m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            Matrix4f matrix = ps.m_85850_().m_252922_();

            for (int i = 0; i < SEGMENTS; i++) {
                float a1 = (float)(i * 2 * Math.PI / SEGMENTS);
                float a2 = (float)((i + 1) * 2 * Math.PI / SEGMENTS);

                float x1 = cx + (float) Math.cos(a1) * radius;
                float z1 = cz + (float) Math.sin(a1) * radius;
                float x2 = cx + (float) Math.cos(a2) * radius;
                float z2 = cz + (float) Math.sin(a2) * radius;

                // 绘制中心到边缘的扇形
                buffer.m_252986_(matrix, cx, cy, cz).m_85950_(red, green, blue, a).m_5752_();
                buffer.m_252986_(matrix, x1, cy, z1).m_85950_(red, green, blue, a).m_5752_();
                buffer.m_252986_(matrix, x2, cy, z2).m_85950_(red, green, blue, a).m_5752_();
                
                // 增加第四个点以闭合四边形（QUADS必须四点）
                buffer.m_252986_(matrix, cx, cy, cz).m_85950_(red, green, blue, a).m_5752_();
            }

            // Draws this pool's batch before the next pool starts a new one.
            tess.m_85914_();
        }

        // 恢复渲染状态
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }
}
