/*
 * Draws a growing textured circle for each player in the client level who is casting the skill
 * named "terrain_magic", at the after-translucent-blocks render stage. The local player's cast
 * state comes from the static getters of SkillCastingManager, and other players' state comes from
 * getOtherPlayerCasting keyed by their m_19879_() value. Cast progress sets both the radius and
 * the texture span. Mode index 3 lays a radius-2 disc at the feet; every other mode stands a
 * radius-0.675 disc in front of the eyes. Vertices from all players share one buffer, which is
 * ended once after the loop and only if something was drawn.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.SkillCastingManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 渲染地形魔法的魔法阵
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class TerrainMagicRenderHandler {

    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE = new ResourceLocation("aldeto", "textures/misc/terrain_magic_circle.png");

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // Every other stage returns here, so the circles are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        RenderType renderType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        VertexConsumer vc = bufferSource.m_6299_(renderType);

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        boolean drewAny = false;

        for (Player renderPlayer : mc.f_91073_.m_6907_()) {
            if (renderPlayer == null) continue;

            boolean isCasting;
            int elapsedTicks;
            int requiredTicks;
            int modeIndex;

            if (renderPlayer == mc.f_91074_) {
                // The local player counts as casting only when the current skill name is exactly
                // "terrain_magic" and the manager reports an active cast.
                isCasting = "terrain_magic".equals(SkillCastingManager.getSkillName()) && SkillCastingManager.isCasting();
                elapsedTicks = SkillCastingManager.getElapsedTicks();
                requiredTicks = SkillCastingManager.getRequiredTicks();
                modeIndex = SkillCastingManager.getModeIndex();
            } else {
                SkillCastingManager.OtherPlayerCastingState otherState =
                        SkillCastingManager.getOtherPlayerCasting(renderPlayer.m_19879_());
                isCasting = otherState != null && otherState.isActive() && "terrain_magic".equals(otherState.getSkillName());
                elapsedTicks = otherState != null ? otherState.getElapsedTicks() : 0;
                requiredTicks = otherState != null ? otherState.getRequiredTicks() : 0;
                modeIndex = otherState != null ? otherState.getModeIndex() : 0;
            }

            if (!isCasting) continue;

            float castTime = requiredTicks;
            // A non-positive required time would divide by zero or make the scale negative, so 40
            // ticks is used instead.
            if (castTime <= 0) castTime = 40; // 默认2秒
            float progress = elapsedTicks + event.getPartialTick();
            // Example: elapsed 19 ticks, partial tick 0.5, castTime 40 gives 19.5 / 40 = 0.4875.
            // Past the full cast time, the clamp holds the circle at full size.
            float scale = Mth.clamp(progress / castTime, 0.0f, 1.0f);

            poseStack.m_85836_();
            poseStack.m_85837_(-cameraPos.x, -cameraPos.y, -cameraPos.z);

            // Only the local player can be first person; other players always use full opacity and
            // the far distance.
            boolean isFirstPerson = renderPlayer == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();

            if (modeIndex == 3) {
                // Horizontal (XZ plane) circle under player feet
                Vec3 playerPos = renderPlayer.m_20182_();
                // Lifts the disc 0.02 above the feet position so it sits just over the ground.
                poseStack.m_85837_(playerPos.x, playerPos.y + 0.02, playerPos.z);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90));

                float radius = 2.0f;
                int segments = 64;

                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int light = LevelRenderer.m_109541_(renderPlayer.m_9236_(), renderPlayer.m_20183_());
                // 255 * 0.7 = 178.5 truncates to 178, so the first-person circle is partly
                // see-through.
                int alpha = isFirstPerson ? (int)(255 * 0.7f) : 255;

                // Each of the 64 segments emits four vertices: the centre, two rim points and the
                // centre again. Each wedge is therefore a four-vertex shape collapsed into a
                // triangle.
                for (int i = 0; i < segments; i++) {
                    float angle1 = (float)(i * 2 * Math.PI / segments);
                    float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

                    float x1 = (float)Math.cos(angle1) * radius * scale;
                    float z1 = (float)Math.sin(angle1) * radius * scale;
                    float x2 = (float)Math.cos(angle2) * radius * scale;
                    float z2 = (float)Math.sin(angle2) * radius * scale;

                    // Texture coordinates shrink with scale too, centred on (0.5, 0.5), so a
                    // partly grown circle shows only the middle of the texture. Example: scale 0.5
                    // spans u and v from 0.25 to 0.75.
                    float tex_x1 = 0.5f + (float)Math.cos(angle1) * 0.5f * scale;
                    float tex_y1 = 0.5f + (float)Math.sin(angle1) * 0.5f * scale;
                    float tex_x2 = 0.5f + (float)Math.cos(angle2) * 0.5f * scale;
                    float tex_y2 = 0.5f + (float)Math.sin(angle2) * 0.5f * scale;

                    // In XY plane (rotated), use x and y
                    emitVertex(vc, matrix, light, 0f, 0f, 0.5f, 0.5f, alpha);
                    emitVertex(vc, matrix, light, x1, z1, tex_x1, tex_y1, alpha);
                    emitVertex(vc, matrix, light, x2, z2, tex_x2, tex_y2, alpha);
                    emitVertex(vc, matrix, light, 0f, 0f, 0.5f, 0.5f, alpha);
                }
            } else {
                // Other modes: vertical (XY plane) circle in front of player
                Vec3 eyePos = renderPlayer.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.x, eyePos.y, eyePos.z);

                float yaw = renderPlayer.m_5675_(event.getPartialTick());
                float pitch = renderPlayer.m_5686_(event.getPartialTick());
                // Uses the interpolated yaw and pitch so the disc follows the player's view
                // smoothly between ticks.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

                // 第一人称更近一些，第三人称更远一些
                double distance = isFirstPerson ? -0.5 : -1.5;
                // The offset is 0.5 blocks in first person and 1.5 otherwise, taken along the
                // rotated axis.
                poseStack.m_85837_(0, 0, distance);

                // 半径为 0.675
                float baseRadius = 0.675f;
                int segments = 64;

                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int light = LevelRenderer.m_109541_(renderPlayer.m_9236_(), renderPlayer.m_20183_());
                int alpha = isFirstPerson ? (int)(255 * 0.7f) : 255;

                for (int i = 0; i < segments; i++) {
                    float angle1 = (float)(i * 2 * Math.PI / segments);
                    float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

                    // At full scale the rim is 0.675 blocks from the centre. At scale 0.4875 it is
                    // about 0.33 blocks.
                    float x1 = (float)Math.cos(angle1) * baseRadius * scale;
                    float y1 = (float)Math.sin(angle1) * baseRadius * scale;
                    float x2 = (float)Math.cos(angle2) * baseRadius * scale;
                    float y2 = (float)Math.sin(angle2) * baseRadius * scale;

                    float tex_x1 = 0.5f + (float)Math.cos(angle1) * 0.5f * scale;
                    float tex_y1 = 0.5f + (float)Math.sin(angle1) * 0.5f * scale;
                    float tex_x2 = 0.5f + (float)Math.cos(angle2) * 0.5f * scale;
                    float tex_y2 = 0.5f + (float)Math.sin(angle2) * 0.5f * scale;

                    emitVertex(vc, matrix, light, 0f, 0f, 0.5f, 0.5f, alpha);
                    emitVertex(vc, matrix, light, x1, y1, tex_x1, tex_y1, alpha);
                    emitVertex(vc, matrix, light, x2, y2, tex_x2, tex_y2, alpha);
                    emitVertex(vc, matrix, light, 0f, 0f, 0.5f, 0.5f, alpha);
                }
            }

            poseStack.m_85849_();
            drewAny = true;

        }

        if (drewAny) {
            // Ends the shared batch once, after all players have added vertices.
            bufferSource.m_109912_(renderType);
        }
    }

    /**
     * Every vertex is white with only alpha varying, has z = 0 in the transformed plane, and uses
     * the fixed normal (0, 0, -1), the fixed overlay value and the light sampled at the player's
     * block.
     */
    private static void emitVertex(VertexConsumer vc, Matrix4f matrix, int light,
                                   float x, float y, float u, float v, int alpha) {
        vc.m_252986_(matrix, x, y, 0f)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_5601_(0f, 0f, -1f)
                .m_5752_();
    }
}
