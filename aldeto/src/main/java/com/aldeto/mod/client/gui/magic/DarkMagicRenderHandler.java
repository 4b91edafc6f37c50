/*
 * Draws an expanding textured magic circle for every player in the client level who is casting the
 * "dark_magic" skill. For the local player the casting state comes from SkillCastingManager's own
 * getters; for others it comes from the per-entity state returned by getOtherPlayerCasting.
 * Casting progress sets both the disc's radius and how much of the texture is shown. Mode 4 lays
 * the disc on the ground at the player's feet, and every other mode stands it upright in front of
 * the player's eyes. All discs share one translucent buffer that is flushed once at the end.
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
public class DarkMagicRenderHandler {

    /**
     * Texture mapped onto every disc. Its centre sits at UV (0.5, 0.5) and its edge at a UV radius
     * of 0.5.
     */
    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new ResourceLocation("aldeto", "textures/misc/dark_magic_circle.png");

    /**
     * Loops over all players in the level and skips those not casting dark_magic. Each remaining
     * player gets exactly one disc, drawn inside its own pose push/pop pair.
     */
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // 保持在半透明阶段渲染，确保在所有体积之后覆盖显示
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // 使用半透明渲染类型
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // A single render type and consumer are shared by all players, so the discs are batched
        // and drawn together by the flush at the end.
        RenderType translucentType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        VertexConsumer vertexConsumer = bufferSource.m_6299_(translucentType);

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // Stays false when nobody is casting, which skips the flush. The consumer is still
        // obtained even in that case.
        boolean hasRenderedAnything = false;

        for (Player targetPlayer : mc.f_91073_.m_6907_()) {
            if (targetPlayer == null) continue;

            boolean isCastingDarkMagic;
            int elapsedTicks;
            int requiredTicks;
            int castingMode;

            // The local player is compared by reference to the client's own player, and its state
            // is read from SkillCastingManager's static getters rather than from the per-entity
            // map.
            if (targetPlayer == mc.f_91074_) {
                isCastingDarkMagic = "dark_magic".equals(SkillCastingManager.getSkillName()) && SkillCastingManager.isCasting();
                elapsedTicks = SkillCastingManager.getElapsedTicks();
                requiredTicks = SkillCastingManager.getRequiredTicks();
                castingMode = SkillCastingManager.getModeIndex();
            } else {
                // Looked up by entity id. A null result counts as not casting, and the tick and
                // mode values fall back to 0.
                var otherState = SkillCastingManager.getOtherPlayerCasting(targetPlayer.m_19879_());
                isCastingDarkMagic = otherState != null && otherState.isActive() && "dark_magic".equals(otherState.getSkillName());
                elapsedTicks = otherState != null ? otherState.getElapsedTicks() : 0;
                requiredTicks = otherState != null ? otherState.getRequiredTicks() : 0;
                castingMode = otherState != null ? otherState.getModeIndex() : 0;
            }

            if (!isCastingDarkMagic) continue;

            float currentTicks = (float) elapsedTicks;
            float maxTicks = (float) requiredTicks;
            // A missing or non-positive required time falls back to 40 ticks, which also keeps the
            // division below from using zero.
            if (maxTicks <= 0) maxTicks = 40;

            // 结合部分 tick 实现平滑动画
            float smoothTicks = currentTicks + event.getPartialTick();
            // Example: 10 elapsed ticks with a partial tick of 0.5 and 40 required gives 10.5 / 40
            // = 0.2625. The clamp holds progress at 1 once casting overruns.
            float progress = Mth.m_14036_(smoothTicks / maxTicks, 0.0f, 1.0f);

            poseStack.m_85836_();

            // In mode 4 the disc is drawn at ground level around the feet, with radius 2.5 ×
            // progress. At progress 0.2625 that is about 0.66 blocks.
            if (castingMode == 4) {
                // 原地整圈模式：圆滚画在地板上
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                // The feet position is interpolated with the partial tick, as in the upright branch.
                Vec3 feetPos = targetPlayer.m_20318_(event.getPartialTick());
                poseStack.m_85837_(feetPos.f_82479_, feetPos.f_82480_, feetPos.f_82481_);
                
                // 符咒扩散半径
                float maxRadius = 2.5f;
                float circleY = 0.02f; // 略微抬高一点点防止 Z-fighting 并能清晰看见
                int segments = 64;
                
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int packedLight = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());
                
                // The 64 slices are 5.625° each. Every slice is sent as four vertices with the
                // centre repeated first and last, so each group of four forms a triangle.
                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);
                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);
        
                    // 纹理对应
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0, circleY, 0, 0.5f, 0.5f);
                    // The UV radius shrinks with progress just like the position radius. At
                    // progress 0.5 only UV 0.25 to 0.75 is used, so the texture is revealed from
                    // its centre outward at full scale rather than squeezed.
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, circleY, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, circleY, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0, circleY, 0, 0.5f, 0.5f);
                }
                
            } else {
                // Every mode other than 4 uses the upright branch, placed at the interpolated eye
                // position.
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                Vec3 eyePos = targetPlayer.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

                float yaw = targetPlayer.m_5675_(event.getPartialTick());
                float pitch = targetPlayer.m_5686_(event.getPartialTick());
                // Rotating by the interpolated yaw and pitch aligns the local z axis with the
                // player's view. The offset below then moves the disc along that axis.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

                // 第一人称时符咒离眼睛更近
                boolean isFirstPerson = (targetPlayer == mc.f_91074_) && mc.f_91066_.m_92176_().m_90612_();
                double faceOffset = isFirstPerson ? -0.5 : -1.5;
                // The disc sits 0.5 units from the eye in first person and 1.5 units for other
                // views or other players.
                poseStack.m_85837_(0, 0, faceOffset);

                // 符咒大小
                float maxRadius = 0.675f;
                int segments = 64;
                
                // Read after the rotation and offset, so the emitted x and y values lie in the
                // rotated plane facing the view.
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int packedLight = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());
                
                // 透明度控制：第一人称更透明 (70%)，第三人称正常 (100%)
                int alpha = isFirstPerson ? 178 : 255;
                
                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);
                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);
        
                    // 纹理映射对应 UV
                    emitVertex(vertexConsumer, matrix, packedLight, 0, 0, 0.5f, 0.5f, alpha);
                    // The upright radius is 0.675 × progress. At progress 1 the full texture disc
                    // of UV radius 0.5 is drawn 0.675 units wide from the centre.
                    emitVertex(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, 0, 0, 0.5f, 0.5f, alpha);
                }
            }

            // Popping here stops each player's camera, position and rotation shifts from building
            // up across the loop.
            poseStack.m_85849_();
            hasRenderedAnything = true;
        }

        // Only this buffer's render type is flushed, and only after at least one disc was added.
        if (hasRenderedAnything) {
            bufferSource.m_109912_(translucentType);
        }
    }

    /**
     * Upright disc vertex. z is fixed at 0, so the disc lies in the pose's local XY plane, and the
     * alpha argument is the only value that differs between first-person and other views.
     */
    private static void emitVertex(VertexConsumer vc, Matrix4f matrix, int packedLight, float x, float y, float u, float v, int alpha) {
        vc.m_252986_(matrix, x, y, 0)
          .m_6122_(255, 255, 255, alpha)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 0, -1)
          .m_5752_();
    }

    // 地面版平铺渲染
    private static void emitVertexFlat(VertexConsumer vc, Matrix4f matrix, int packedLight, float x, float y, float z, float u, float v) {
        // Ground disc vertex. The caller passes y as circleY and x, z as the ring position. Alpha
        // is fixed at 255 here, unlike the upright version.
        vc.m_252986_(matrix, x, y, z)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 1, 0)
          .m_5752_();
    }
}
