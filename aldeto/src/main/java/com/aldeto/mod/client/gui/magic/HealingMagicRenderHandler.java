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
 * Healing Magic Render Handler
 * Renders a textured magic circle positioned in front of the head and
 * facing the player's view direction.
 *
 * The circle starts small (near center) during casting and expands to full size
 * as casting progresses.
 *
 * Casting state is read through SkillCastingManager.
 *
 * Renders at the AFTER_TRANSLUCENT_BLOCKS stage.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class HealingMagicRenderHandler {

    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new ResourceLocation("aldeto", "textures/misc/healing_magic_circle.png");

    /**
     * Render healing magic circle for all players casting healing magic.
     */
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // This event fires once per render stage, so this filter keeps the circle drawn only once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        RenderType renderType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        VertexConsumer vc = bufferSource.m_6299_(renderType);

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        // This tracks whether any vertices were written, so the shared buffer is flushed only when
        // there is something to draw.
        boolean renderedAny = false;

        for (Player player : mc.f_91073_.m_6907_()) {
            if (player == null) continue;

            // Read casting state via SkillCastingManager (own state for self, tracked state for others)
            boolean isCasting;
            int elapsedTicks;
            int requiredTicks;

            if (player == mc.f_91074_) {
                isCasting = "healing_magic".equals(SkillCastingManager.getSkillName()) && SkillCastingManager.isCasting();
                elapsedTicks = SkillCastingManager.getElapsedTicks();
                requiredTicks = SkillCastingManager.getRequiredTicks();
                SkillCastingManager.getModeIndex();
            } else {
                SkillCastingManager.OtherPlayerCastingState castState =
                        SkillCastingManager.getOtherPlayerCasting(player.m_19879_());
                isCasting = castState != null && castState.isActive()
                        && "healing_magic".equals(castState.getSkillName());
                // These zeros are never used for drawing, because isCasting is already false when
                // castState is null.
                elapsedTicks = castState != null ? castState.getElapsedTicks() : 0;
                requiredTicks = castState != null ? castState.getRequiredTicks() : 0;
                if (castState != null) castState.getModeIndex();
            }

            if (!isCasting) continue;

            // Calculate progress based on client-side tick data (defaults to 40 ticks if unknown)
            float currentTicks = elapsedTicks;
            float totalTicks = requiredTicks;
            // A zero or negative required time falls back to 40 ticks so the division below never
            // divides by zero.
            if (totalTicks <= 0f) totalTicks = 40f;
            float renderTick = event.getPartialTick();
            float effectiveTick = currentTicks + renderTick;
            // Adding the partial tick makes growth smooth between ticks. For example, 10 elapsed
            // plus 0.5 partial over 40 gives about 0.26. The clamp keeps the radius at or below
            // maxRadius even after elapsed exceeds required.
            float progress = Mth.m_14036_(effectiveTick / totalTicks, 0f, 1f);

            // Every push here is matched by the pop after the wedge loop, so transforms never
            // carry over to the next player.
            poseStack.m_85836_();

            // Translate relative to the camera
            poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

            // Get player head position (eye level)
            Vec3 eyePos = player.m_20299_(event.getPartialTick());
            poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

            // Get player's facing direction (head rotation)
            float yRot = player.m_5675_(event.getPartialTick());
            float xRot = player.m_5686_(event.getPartialTick());

            // Apply rotation to face the direction player is looking (horizontal)
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-yRot - 180f));

            // Apply vertical rotation so circle faces player's view direction
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-xRot));

            // Determine first-person status (needed for distance and alpha)
            boolean isOwnPlayer = player == mc.f_91074_;
            boolean isFirstPerson = isOwnPlayer && mc.f_91066_.m_92176_().m_90612_();

            // Offset in front of face based on perspective
            // First-person: close in front of face
            // Third-person: standard front view distance
            double offsetZ = isFirstPerson ? -0.5 : -1.5;
            // The offset is applied after both rotations, so it moves along the player's facing
            // direction rather than a world axis.
            poseStack.m_85837_(0, 0, offsetZ);

            // Render circle that expands from small to full size based on progress
            float maxRadius = 0.675f;
            int segments = 64;

            Matrix4f pose = poseStack.m_85850_().m_252922_();
            int light = LevelRenderer.m_109541_(player.m_9236_(), player.m_20183_());

            // Fade out both inner dot and outer ring in first-person
            int innerAlpha = isFirstPerson ? 178 : 255; // 70% for first-person, fully opaque for third-person
            int outerAlpha = isFirstPerson ? 178 : 255; // 70% for first-person, fully opaque for third-person

            // Render as wedges from center
            for (int i = 0; i < segments; i++) {
                // With 64 segments, each wedge spans 2π/64, or about 5.6 degrees.
                float angle1 = (float)(i * 2 * Math.PI / segments);
                float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

                float x1 = (float)Math.cos(angle1);
                float y1 = (float)Math.sin(angle1);
                float x2 = (float)Math.cos(angle2);
                float y2 = (float)Math.sin(angle2);

                // UV mapping (center = 0.5, 0.5)
                float u1 = 0.5f + x1 * 0.5f * progress;
                float v1 = 0.5f + y1 * 0.5f * progress;
                float u2 = 0.5f + x2 * 0.5f * progress;
                float v2 = 0.5f + y2 * 0.5f * progress;

                // Each wedge writes four vertices with the centre repeated, so the first and last
                // vertices coincide and the wedge covers a single triangle.
                emitVertex(vc, pose, light, 0, 0, 0.5f, 0.5f, innerAlpha);
                emitVertex(vc, pose, light, x1 * maxRadius * progress, y1 * maxRadius * progress, u1, v1, outerAlpha);
                emitVertex(vc, pose, light, x2 * maxRadius * progress, y2 * maxRadius * progress, u2, v2, outerAlpha);
                emitVertex(vc, pose, light, 0, 0, 0.5f, 0.5f, innerAlpha);
            }

            poseStack.m_85849_();
            renderedAny = true;
        }

        if (renderedAny) {
            // This ends the batch for this render type only after all players have been drawn.
            bufferSource.m_109912_(renderType);
        }
    }

    private static void emitVertex(VertexConsumer vc, Matrix4f pose, int light, float x, float y, float u, float v, int alpha) {
        vc.m_252986_(pose, x, y, 0)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_5601_(0, 0, -1)
                .m_5752_();
    }
}
