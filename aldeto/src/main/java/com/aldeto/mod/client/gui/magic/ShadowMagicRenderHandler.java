/*
 * Draws the shadow magic circle for every player in the client level who is casting the skill,
 * once per frame after translucent blocks. The local player's cast state comes from
 * SkillCastingManager's own getters, while other players are looked up by entity id in its
 * per-player casting table. Casting progress, including the partial tick, scales a textured disc
 * from zero to full size; modes 4 and 5 lay it flat at the player's feet, and other modes stand it
 * upright in front of the eyes. All discs share one vertex consumer and are flushed together in a
 * single batch at the end.
 */
package com.aldeto.mod.client.gui.magic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class ShadowMagicRenderHandler
{

    /**
     * Texture for both disc layouts; the disc's rim reaches the texture's edges only at full
     * progress.
     */
    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE = new ResourceLocation("aldeto", "textures/misc/shadow_magic_circle.png");

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event)
    {
        // Runs at a single stage so the disc is drawn once per frame, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded there are no players to scan.
        if (mc.f_91073_ == null) return;
        
        net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        RenderType rt = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        // One consumer for this texture's render type is fetched before the loop and shared by
        // every player's disc; nothing reaches the screen until the batch is ended below.
        VertexConsumer vc = bufferSource.m_6299_(rt);
        
        PoseStack poseStack = event.getPoseStack();
        // Camera position is subtracted before the player position is added, so each disc is
        // placed relative to the camera.
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        boolean rendered = false;
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player == null) continue;
            
            boolean active;
            int elapsed;
            int maxTicks;
            int mode;
            
            // The local player reads the casting manager's own state; other players go through a
            // per-entity-id lookup that may return null.
            if (player == mc.f_91074_) {
               active = "shadow_magic".equals(com.aldeto.mod.client.SkillCastingManager.getSkillName()) && com.aldeto.mod.client.SkillCastingManager.isCasting();
               elapsed = com.aldeto.mod.client.SkillCastingManager.getElapsedTicks();
               maxTicks = com.aldeto.mod.client.SkillCastingManager.getRequiredTicks();
               mode = com.aldeto.mod.client.SkillCastingManager.getModeIndex();
            } else {
               com.aldeto.mod.client.SkillCastingManager.OtherPlayerCastingState state = com.aldeto.mod.client.SkillCastingManager.getOtherPlayerCasting(player.m_19879_());
               // A null state leaves active false, so the zero defaults below are never drawn.
               active = state != null && state.isActive() && "shadow_magic".equals(state.getSkillName());
               elapsed = state != null ? state.getElapsedTicks() : 0;
               maxTicks = state != null ? state.getRequiredTicks() : 0;
               mode = state != null ? state.getModeIndex() : 0;
            }

            if (!active) continue;

            float s = (float) elapsed;
            float max = (float) maxTicks;
            // Guards the division below: a zero or negative required time falls back to 40 ticks.
            if (max <= 0) max = 40f; 
            
            float totalElapsed = s + event.getPartialTick();
            // Adds the partial tick for smooth growth and clamps to 0..1. Example: elapsed 10,
            // required 40, partial 0.5 gives 10.5 / 40 = 0.2625, so the ground disc radius is 2.5
            // × 0.2625 ≈ 0.66 blocks.
            float progress = Mth.m_14036_(totalElapsed / max, 0f, 1f);

            // Pushed here and popped after drawing, so each player's translations and rotations do
            // not carry into the next player.
            poseStack.m_85836_();
            
            if (mode == 4 || mode == 5) {
                // Modes 4 and 5: render on the ground at the player's feet
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                // Interpolates between the previous-tick and current position so the disc follows
                // the player smoothly between ticks.
                Vec3 interPos = new Vec3(
                    Mth.m_14139_(event.getPartialTick(), player.f_19854_, player.m_20185_()),
                    Mth.m_14139_(event.getPartialTick(), player.f_19855_, player.m_20186_()),
                    Mth.m_14139_(event.getPartialTick(), player.f_19856_, player.m_20189_())
                );
                poseStack.m_85837_(interPos.f_82479_, interPos.f_82480_, interPos.f_82481_);
                
                float maxRadius = 2.5f;
                // Slightly above the ground
                float yOffset = 0.02f;
                
                int segments = 64;
                org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
                // Packed light at the player's block, so the disc darkens in unlit areas.
                int light = LevelRenderer.m_109541_(player.m_9236_(), player.m_20183_());
                
                // Splits the circle into 64 wedges of 2π/64 ≈ 0.098 radians. Geometry and UVs both
                // scale by progress, so the texture keeps its size and is revealed outward from
                // the centre: at progress 0.5 the UVs span 0.25 to 0.75.
                for (int i = 0; i < segments; i++) {
                    float a1 = (float)(i * 2 * Math.PI / segments);
                    float a2 = (float)((i + 1) * 2 * Math.PI / segments);
                    
                    float cos1 = (float) Math.cos(a1);
                    float sin1 = (float) Math.sin(a1);
                    float cos2 = (float) Math.cos(a2);
                    float sin2 = (float) Math.sin(a2);
                    
                    // Each wedge is a quad whose fourth vertex repeats the centre, collapsing it
                    // to a triangle.
                    emitVertexFlat(vc, matrix, light, 0, yOffset, 0, 0.5f, 0.5f); // Center
                    emitVertexFlat(vc, matrix, light, cos1 * maxRadius * progress, yOffset, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress);
                    emitVertexFlat(vc, matrix, light, cos2 * maxRadius * progress, yOffset, sin2 * maxRadius * progress, 0.5f + cos2 * 0.5f * progress, 0.5f + sin2 * 0.5f * progress);
                    emitVertexFlat(vc, matrix, light, 0, yOffset, 0, 0.5f, 0.5f);
                }
                
            } else {
                // Other modes: facing forward in front of the player's eyes
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                // Eye position rather than feet, interpolated by the partial tick.
                Vec3 interPos = player.m_20299_(event.getPartialTick());
                poseStack.m_85837_(interPos.f_82479_, interPos.f_82480_, interPos.f_82481_);
                
                float yaw = player.m_5675_(event.getPartialTick());
                float pitch = player.m_5686_(event.getPartialTick());
                // Yaw is turned by an extra 180 degrees and pitch is negated so the local negative
                // Z axis points along the player's view.
                poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-yaw - 180));
                poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-pitch));
                
                boolean isFirstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
                double zOffset = isFirstPerson ? -0.5 : -1.5;
                // Moves the disc forward along that view axis: 0.5 blocks for the local player in
                // first person, 1.5 otherwise.
                poseStack.m_85837_(0, 0, zOffset);
                
                float maxRadius = 0.675f;
                int segments = 64;
                
                org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int light = LevelRenderer.m_109541_(player.m_9236_(), player.m_20183_());
                
                // About 70% alpha for the local player in first person, otherwise full alpha
                int alpha = isFirstPerson ? 178 : 255;

                for (int i = 0; i < segments; i++) {
                    float a1 = (float)(i * 2 * Math.PI / segments);
                    float a2 = (float)((i + 1) * 2 * Math.PI / segments);
                    
                    float cos1 = (float) Math.cos(a1);
                    float sin1 = (float) Math.sin(a1);
                    float cos2 = (float) Math.cos(a2);
                    float sin2 = (float) Math.sin(a2);
                    
                    // Upright variant: vertices lie in the local XY plane, with the same
                    // centre-repeating quad per wedge as the ground layout.
                    emitVertex(vc, matrix, light, 0, 0, 0.5f, 0.5f, alpha);
                    emitVertex(vc, matrix, light, cos1 * maxRadius * progress, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress, alpha);
                    emitVertex(vc, matrix, light, cos2 * maxRadius * progress, sin2 * maxRadius * progress, 0.5f + cos2 * 0.5f * progress, 0.5f + sin2 * 0.5f * progress, alpha);
                    emitVertex(vc, matrix, light, 0, 0, 0.5f, 0.5f, alpha);
                }
            }
            
            poseStack.m_85849_();
            rendered = true;
        }
        
        // Ends the shared batch only when at least one disc was emitted.
        if (rendered) {
            bufferSource.m_109912_(rt);
        }
    }

    /**
     * Emits one vertex in the local XY plane at z 0, white tinted with the given alpha, default
     * overlay and a normal facing negative Z.
     */
    private static void emitVertex(VertexConsumer vc, org.joml.Matrix4f matrix, int light, float x, float y, float u, float v, int alpha) {
        vc.m_252986_(matrix, x, y, 0).m_6122_(255, 255, 255, alpha).m_7421_(u, v).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(light).m_5601_(0, 0, -1).m_5752_();
    }

    /**
     * Emits one fully opaque white vertex at the given 3D point with an upward normal, for the
     * ground-lying disc.
     */
    private static void emitVertexFlat(VertexConsumer vc, org.joml.Matrix4f matrix, int light, float x, float y, float z, float u, float v) {
        vc.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(light).m_5601_(0, 1, 0).m_5752_();
    }
}
