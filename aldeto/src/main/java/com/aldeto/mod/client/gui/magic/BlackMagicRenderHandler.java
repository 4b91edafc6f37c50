/*
 * Draws a growing textured circle for each player in the client world who is casting the skill
 * "black_magic", during the render stage that follows translucent blocks. For the local player the
 * casting state comes from SkillCastingManager's static getters; for other players it comes from a
 * per-entity state looked up by entity id. A progress value from 0 to 1 scales both the circle's
 * radius and how much of the texture it shows. Mode 5 lays a flat disc at the player's feet, while
 * every other mode places an upright disc in front of the eyes that turns with the player's view.
 * All circles share one vertex consumer and one render type, which is flushed once after the loop
 * over players.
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

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class BlackMagicRenderHandler {

    /**
     * The whole texture is mapped onto the disc, with UV (0.5, 0.5) at its centre and UV radius
     * 0.5 at full progress.
     */
    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new ResourceLocation("aldeto", "textures/misc/black_magic_circle.png");

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // Other stages return at once, so the circles are built only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;

        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded there are no players to iterate.
        if (mc.f_91073_ == null)
            return;

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        RenderType translucentType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        // The same consumer collects the vertices of every player's circle, so it is fetched once
        // here and not once per player.
        VertexConsumer vertexConsumer = bufferSource.m_6299_(translucentType);

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        boolean hasRenderedAnything = false;

        for (Player targetPlayer : mc.f_91073_.m_6907_()) {
            if (targetPlayer == null) continue;

            boolean isCastingBlackMagic;
            int elapsedTicks;
            int requiredTicks;
            int castingMode; // 记录该玩家的施法模式

            // The local player's state is read from SkillCastingManager's own fields, while others
            // are looked up by entity id; both paths yield the same four values.
            if (targetPlayer == mc.f_91074_) {
                isCastingBlackMagic = "black_magic".equals(SkillCastingManager.getSkillName())
                        && SkillCastingManager.isCasting();
                elapsedTicks = SkillCastingManager.getElapsedTicks();
                requiredTicks = SkillCastingManager.getRequiredTicks();
                castingMode = SkillCastingManager.getModeIndex();
            } else {
                SkillCastingManager.OtherPlayerCastingState state =
                        SkillCastingManager.getOtherPlayerCasting(targetPlayer.m_19879_());
                isCastingBlackMagic = state != null
                        && state.isActive()
                        && "black_magic".equals(state.getSkillName());
                // With no state, the zero defaults do not matter, because isCastingBlackMagic is
                // already false and the player is skipped below.
                elapsedTicks = state != null ? state.getElapsedTicks() : 0;
                requiredTicks = state != null ? state.getRequiredTicks() : 0;
                castingMode = state != null ? state.getModeIndex() : 0;
            }

            if (!isCastingBlackMagic) continue;

            float currentTicks = (float) elapsedTicks;
            // A non-positive required time falls back to 40 ticks, so the division below never
            // divides by zero.
            float maxTicks = requiredTicks > 0 ? requiredTicks : 40.0f;
            float smoothTicks = currentTicks + event.getPartialTick();
            // Adding the partial tick makes the growth smooth between ticks. Example: 10 elapsed
            // ticks, partial 0.5 and 40 required give 10.5 / 40 = 0.2625, so the ground circle's
            // radius is 2.5 × 0.2625 ≈ 0.66 blocks.
            float progress = Mth.m_14036_(smoothTicks / maxTicks, 0.0f, 1.0f);

            // Each player's transforms are opened here and closed by the matching call after the
            // branch, so one player's offsets never carry over to the next player.
            poseStack.m_85836_();

            // --- 模式 5 渲染在脚底，其他模式跟随视角 ---
            if (castingMode == 5) {
                // 1. 切换至世界空间，使其固定在地面不跟随玩家旋转
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                // Position values are interpolated with the partial tick to match the entity's
                // rendered place.
                Vec3 feetPos = targetPlayer.m_20318_(event.getPartialTick());
                poseStack.m_85837_(feetPos.f_82479_, feetPos.f_82480_, feetPos.f_82481_);

                float maxRadius = 2.5f;
                float circleY = 0.02f;  // 贴近地面
                int segments = 64;

                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                // Light is sampled at the player's own block, so the circle is shaded like its
                // surroundings.
                int packedLight = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());

                // 渲染地面法阵
                for (int i = 0; i < segments; i++) {
                    // 64 segments give a step of 2π/64 ≈ 0.098 rad, about 5.6 degrees per wedge.
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);

                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);

                    // Each segment sends four vertices, namely centre, rim point, next rim point
                    // and centre again, so every group of four forms one wedge of the disc.
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0, circleY, 0, 0.5f, 0.5f);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, circleY, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, circleY, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0, circleY, 0, 0.5f, 0.5f);
                }
            } else {
                // 其他模式下：2. 切换至眼睛空间并跟随旋转
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                Vec3 eyePos = targetPlayer.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

                // The view angles are interpolated like the eye position, so the disc turns
                // smoothly with the player's head.
                float yaw = targetPlayer.m_5675_(event.getPartialTick());
                float pitch = targetPlayer.m_5686_(event.getPartialTick());
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180.0f));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

                // 判断是否是本地玩家且在第一人称
                boolean isFirstPerson = (targetPlayer == mc.f_91074_ &&
                        mc.f_91066_.m_92176_().m_90612_());

                // After the rotations this offset moves along the local z axis. The shorter
                // distance in first person keeps the disc close in front of the local camera.
                double faceOffset = isFirstPerson ? -0.5 : -1.5;
                poseStack.m_85837_(0, 0, faceOffset);

                float maxRadius = 0.675f;
                int segments = 64;
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int packedLight = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());

                // 第一人称下半透明（约 0.7 * 255 ≈ 178）
                int alpha = isFirstPerson ? 178 : 255;

                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);

                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);

                    // These vertices use local x and y only, with z fixed at 0 in emitVertex, so
                    // the disc lies in the plane facing the rotated view.
                    emitVertex(vertexConsumer, matrix, packedLight, 0, 0, 0.5f, 0.5f, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, 0, 0, 0.5f, 0.5f, alpha);
                }
            }

            // This closes the transform opened before the mode branch.
            poseStack.m_85849_();
            hasRenderedAnything = true;
        }

        // The render type is flushed only when at least one player produced vertices.
        if (hasRenderedAnything) {
            bufferSource.m_109912_(translucentType);
        }
    }

    /**
     * Builds one vertex of the upright disc: white colour with the given alpha, and a normal
     * pointing along negative z.
     */
    private static void emitVertex(VertexConsumer vc, Matrix4f matrix, int packedLight, float x, float y, float u, float v, int alpha) {
        vc.m_252986_(matrix, x, y, 0.0f)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_5601_(0.0f, 0.0f, -1.0f)
                .m_5752_();
    }

    /**
     * Builds one vertex of the ground disc: fully opaque white, with an upward normal for a
     * surface lying flat.
     */
    private static void emitVertexFlat(VertexConsumer vc, Matrix4f matrix, int packedLight, float x, float y, float z, float u, float v) {
        vc.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_5601_(0.0f, 1.0f, 0.0f)
                .m_5752_();
    }
}
