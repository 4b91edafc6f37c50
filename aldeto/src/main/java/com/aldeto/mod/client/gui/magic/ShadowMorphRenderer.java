/*
 * Draws a ground effect under every entity the shadow magic skill has put into mode 3, once per
 * frame after translucent blocks. It reads the skill's shared concurrent map of affected entities
 * keyed by UUID, skips entries not in mode 3 or with no ticks left, and finds the matching entity
 * in the client level. Each entity gets two layers at its feet: a translucent black disc drawn
 * immediately through the tesselator, then a pulsing square whose texture cycles through three
 * frames, flushed through its own render-type batch before the next entity.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class ShadowMorphRenderer
{

    /**
     * Animation frames, each shown for 10 game ticks, so a full cycle lasts 30 ticks.
     */
    private static final ResourceLocation[] MORPH_TEXTURES = {
        new ResourceLocation("aldeto", "textures/misc/shadow_morph_1.png"),
        new ResourceLocation("aldeto", "textures/misc/shadow_morph_2.png"),
        new ResourceLocation("aldeto", "textures/misc/shadow_morph_3.png")
    };

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        ConcurrentHashMap<UUID, ShadowMagicSkill.AffectedEntity> affected = ShadowMagicSkill.AFFECTED_ENTITIES;
        // An empty map skips the camera and level lookups entirely.
        if (affected.isEmpty()) return;

        long gameTime = mc.f_91073_.m_46467_();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        for (java.util.Map.Entry<UUID, ShadowMagicSkill.AffectedEntity> entry : affected.entrySet()) {
            ShadowMagicSkill.AffectedEntity ae = entry.getValue();
            // Only mode 3 entries with ticks left are drawn here; other modes are ignored.
            if (ae.mode != 3 || ae.remainingTicks <= 0) continue;

            // 查找实体
            Entity entity = null;
            // Linear scan of the level's rendered entities by UUID; entries whose entity is not
            // loaded on this client are skipped.
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e.m_20148_().equals(entry.getKey())) {
                    entity = e;
                    break;
                }
            }
            if (entity == null) continue;

            Vec3 pos = entity.m_20182_();
            PoseStack ps = event.getPoseStack();
            ps.m_85836_();
            // Camera-relative position, lifted 0.01 so both layers sit just above the ground
            // surface.
            ps.m_85837_(
                pos.f_82479_ - cameraPos.f_82479_,
                pos.f_82480_ - cameraPos.f_82480_ + 0.01,
                pos.f_82481_ - cameraPos.f_82481_
            );

            org.joml.Matrix4f matrix = ps.m_85850_().m_252922_();
            float baseW = entity.m_20205_() * 0.8f;
            // Pulse ranges 0.85 to 1.15 with a period of 2π / 0.3 ≈ 21 ticks. Example: an entity
            // 0.6 wide gives baseW 0.48 and a square half-size between about 0.41 and 0.55.
            float pulseScale = 1f + 0.15f * (float) Math.sin(gameTime * 0.3);
            float w = baseW * pulseScale;
            int packedLight = LevelRenderer.m_109541_(entity.m_9236_(), entity.m_20183_());

            // --- 第一步：渲染纯黑色扇形地面阴影 ---
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.disableCull();
            
            com.mojang.blaze3d.vertex.Tesselator tess = com.mojang.blaze3d.vertex.Tesselator.m_85913_();
            com.mojang.blaze3d.vertex.BufferBuilder buf = tess.m_85915_();
            // Position-and-colour quads; each wedge repeats the centre as its fourth vertex to
            // form a triangle.
            buf.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
            
            int segments = 24;
            // Disc radius is fixed at 0.7 of the entity's width and does not pulse; width 0.6
            // gives 0.42 blocks. Alpha 180 of 255 is about 71% opacity.
            float radius = entity.m_20205_() * 0.7f; 
            int alpha = 180; 

            for (int i = 0; i < segments; i++) {
                float a1 = (float)(i * 2 * Math.PI / segments);
                float a2 = (float)((i + 1) * 2 * Math.PI / segments);
                float x1 = (float) Math.cos(a1) * radius;
                float z1 = (float) Math.sin(a1) * radius;
                float x2 = (float) Math.cos(a2) * radius;
                float z2 = (float) Math.sin(a2) * radius;
                
                // 使用纯黑色 (0,0,0)
                buf.m_252986_(matrix, 0, 0, 0).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(matrix, x1, 0, z1).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(matrix, x2, 0, z2).m_6122_(0, 0, 0, alpha).m_5752_();
                buf.m_252986_(matrix, 0, 0, 0).m_6122_(0, 0, 0, alpha).m_5752_();
            }
            
            // Draws the disc now, before the textured pass, so the morph square lies on top of it.
            tess.m_85914_();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();

            // --- 第二步：渲染 Morph 纹理 ---
            int frame = (int) ((gameTime / 10) % MORPH_TEXTURES.length);
            ResourceLocation texture = MORPH_TEXTURES[frame];
            
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            
            net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
            RenderType rt = RenderType.m_110473_(texture);
            VertexConsumer vc = bufferSource.m_6299_(rt);

            float morphW = w;

            int morphAlpha = 200;
            // Square of side 2 × morphW centred on the entity, with UV corners mapping the whole
            // texture onto it and an upward normal.
            vc.m_252986_(matrix, -morphW, 0, -morphW).m_6122_(255, 255, 255, morphAlpha).m_7421_(0, 0).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0, 1, 0).m_5752_();
            vc.m_252986_(matrix, -morphW, 0, morphW).m_6122_(255, 255, 255, morphAlpha).m_7421_(0, 1).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0, 1, 0).m_5752_();
            vc.m_252986_(matrix, morphW, 0, morphW).m_6122_(255, 255, 255, morphAlpha).m_7421_(1, 1).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0, 1, 0).m_5752_();
            vc.m_252986_(matrix, morphW, 0, -morphW).m_6122_(255, 255, 255, morphAlpha).m_7421_(1, 0).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(packedLight).m_5601_(0, 1, 0).m_5752_();

            // Ends this render type's batch at once, so each entity's quad is drawn before the
            // next entity's pose is set up.
            bufferSource.m_109912_(rt);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            
            // Matches the push above; each entity that reaches drawing pops exactly once.
            ps.m_85849_();
        }
    }
}
