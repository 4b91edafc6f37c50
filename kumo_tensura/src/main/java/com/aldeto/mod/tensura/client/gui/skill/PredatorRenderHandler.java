/*
 * Draws a translucent, twisting, dark blue-violet cone in world space for every player that
 * SkillCastingManager reports as casting "predator". onLevelRender runs only at one render stage
 * and checks the mc.f_91074_ player and then each player from mc.f_91073_.m_6907_(), calling
 * isPredatorCasting and then renderPredatorMistVortex for each match. The renderer builds axes
 * around the look vector and moves the pose stack from the camera to the cone origin. It then
 * emits 20 rings of 18 quads into one buffer and restores the render state it changed.
 */
package com.aldeto.mod.tensura.client.gui.skill;

import com.aldeto.mod.client.SkillCastingManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side handler for the Predator mist VFX.
 *
 * Listens for {@link RenderLevelStageEvent}. For every player with an active
 * "Predator" cast tracked by {@link SkillCastingManager}, a twisting cone of
 * translucent dark mist is rendered from the player's eyes along the look
 * direction.
 */
@Mod.EventBusSubscriber(modid = "kumo_tensura", value = Dist.CLIENT)
public class PredatorRenderHandler {

    /**
     * Mist cone half-angle — controls how wide the mist plume opens.
     * 35° gives a ~70° total spread cone.
     */
    private static final double MIST_HALF_ANGLE_RAD = Math.toRadians(35.0);

    /**
     * Visual length of the mist cone.
     */
    private static final double MIST_RANGE = 8.0;

    /**
     * Runs for every render stage, so the stage check below must come first, otherwise the cone
     * would be drawn several times per frame.
     */
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // Render the mist after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Both fields are dereferenced below, so nothing is drawn until both exist.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        if (isPredatorCasting(mc.f_91074_)) {
            renderPredatorMistVortex(mc, event, mc.f_91074_);
        }

        // Render mist for other players casting Predator
        for (Player other : mc.f_91073_.m_6907_()) {
            // Identity comparison, so the player handled above is not drawn twice. The same
            // instance also appears in the world's player list.
            if (other == mc.f_91074_) continue; // Skip local player (already rendered above)
            if (isPredatorCasting(other)) {
                renderPredatorMistVortex(mc, event, other);
            }
        }
    }

    /** Checks if the given player has an active Predator cast. */
    private static boolean isPredatorCasting(Player player) {
        // The two branches read different sources: the UUID match asks isActive, and every other
        // player is looked up by m_19879_() in the data from isOtherPlayerCasting.
        Minecraft mc = Minecraft.m_91087_();
        // Local player: check the manager directly (instant, no sync delay)
        if (mc.f_91074_ != null && player.m_20148_().equals(mc.f_91074_.m_20148_())) {
            return SkillCastingManager.isActive("predator");
        }
        // Other players: check via sync data
        return SkillCastingManager.isOtherPlayerCasting(player.m_19879_(), "predator");
    }

    private static void renderPredatorMistVortex(
            Minecraft mc, RenderLevelStageEvent event, Player player) {

        // Local status is decided by UUID here, unlike the reference check in the caller. Only the
        // local player can be in first person.
        boolean isLocal = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
        float partialTick = event.getPartialTick();
        boolean isFirstPerson = isLocal && mc.f_91066_.m_92176_().m_90612_();

        // ── Origin: center of the player's view ────────────────────────────
        Vec3 eyePos = isLocal ? mc.f_91074_.m_20299_(partialTick) : player.m_20299_(partialTick);
        Vec3 look = isLocal ? mc.f_91074_.m_20154_() : player.m_20154_();
        // A null look or one whose m_82556_ is below 0.001 gives no usable direction to build axes
        // from, so the cone is skipped.
        if (look == null || look.m_82556_() < 0.001) return;

        // Visual length of the cone
        double range = MIST_RANGE;

        // ── Orthonormal basis ───────────────────────────────────────────────
        Vec3 worldUp = Math.abs(look.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // cone and coneUp span the cross-section plane. The reference vector switches from (0,1,0)
        // to (1,0,0) when look.f_82480_ is near ±1, so it is never nearly parallel to look.
        Vec3 cone = look.m_82537_(worldUp).m_82541_();
        Vec3 coneUp = look.m_82537_(cone).m_82541_();

        Vec3 cylCenter = eyePos;
        Vec3 cylDir = look;

        // In first person, start the cone slightly ahead and below the eyes
        if (isFirstPerson) {
            // In first person the origin moves 0.45 along coneUp and 0.5 along look, and the axis
            // tilts 0.12 against coneUp. This keeps the cone's narrow end from filling the camera.
            cylCenter = eyePos
                    .m_82549_(coneUp.m_82490_(0.45))
                    .m_82549_(look.m_82490_(0.5));
            cylDir = look.m_82546_(coneUp.m_82490_(0.12)).m_82541_();
        }

        PoseStack poseStack = event.getPoseStack();
        // Vertex positions are built relative to cylCenter, so the translation below is cylCenter
        // minus this camera position.
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
        // ── Render state: single-pass transparency ──────────────────────────
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        // The mist writes no depth, so its overlapping translucent quads don't hide each other or
        // the geometry drawn after them.
        RenderSystem.depthMask(false);
        // Culling is off because the camera sees both the outside and the inside faces of the ring
        // quads.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        RenderSystem.setShader(GameRenderer::m_172811_);

        poseStack.m_85836_();
        poseStack.m_85837_(
                cylCenter.f_82479_ - cameraPos.f_82479_,
                cylCenter.f_82480_ - cameraPos.f_82480_,
                cylCenter.f_82481_ - cameraPos.f_82481_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        // 18 × 20 gives 360 quads, or 1440 vertices, for each casting player every frame.
        int circSegments = 18;
        int lengthSegments = 20;
        // time rises by 0.3 rad per tick of the player's f_19797_, and partialTick keeps the spin
        // smooth between ticks.
        float time = (player.f_19797_ + partialTick) * 0.3f;
        double tanHalfAngle = Math.tan(MIST_HALF_ANGLE_RAD);
        int maxAlpha = isFirstPerson ? 120 : 160;
        double startDist = 0.1;

        // ── Body rendering: all geometry in one pass ───────────────────────
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (int l = 0; l < lengthSegments; l++) {
            float t0Progress = (float) l / lengthSegments;
            float t1Progress = (float) (l + 1) / lengthSegments;

            // Distances run from 0.1 to 8.0 in steps of (8.0 − 0.1) / 20 = 0.395. For example,
            // ring l = 10 sits at 0.1 + 0.5 × 7.9 = 4.05.
            double dist0 = startDist + t0Progress * (range - startDist);
            double dist1 = startDist + t1Progress * (range - startDist);

            // The radius grows linearly with distance. With tan 35° ≈ 0.700, the far ring at 8.0
            // has a radius of about 5.6.
            double r0 = dist0 * tanHalfAngle;
            double r1 = dist1 * tanHalfAngle;

            Vec3 center0 = cylDir.m_82490_(dist0);
            Vec3 center1 = cylDir.m_82490_(dist1);

            for (int s = 0; s < circSegments; s++) {
                // The twist adds a full 2π turn from the near end to the far end, so each quad is
                // sheared around the axis, and time rotates the whole cone.
                float twist0 = time + t0Progress * (float) Math.PI * 2f;
                float twist1 = time + t1Progress * (float) Math.PI * 2f;

                float a0_0 = (float) (s * 2 * Math.PI / circSegments) + twist0;
                float a1_0 = (float) ((s + 1) * 2 * Math.PI / circSegments) + twist0;
                float a0_1 = (float) (s * 2 * Math.PI / circSegments) + twist1;
                float a1_1 = (float) ((s + 1) * 2 * Math.PI / circSegments) + twist1;

                Vec3 off0_p0 = cone.m_82490_(Math.cos(a0_0) * r0).m_82549_(coneUp.m_82490_(Math.sin(a0_0) * r0));
                Vec3 off1_p0 = cone.m_82490_(Math.cos(a1_0) * r0).m_82549_(coneUp.m_82490_(Math.sin(a1_0) * r0));

                Vec3 off0_p1 = cone.m_82490_(Math.cos(a0_1) * r1).m_82549_(coneUp.m_82490_(Math.sin(a0_1) * r1));
                Vec3 off1_p1 = cone.m_82490_(Math.cos(a1_1) * r1).m_82549_(coneUp.m_82490_(Math.sin(a1_1) * r1));

                // v0 and v1 lie on the near ring and v2 and v3 on the far ring. The order walks
                // the quad's edge, so the QUADS mode gets a convex quad and not a crossed one.
                Vec3 v0 = center0.m_82549_(off0_p0);
                Vec3 v1 = center0.m_82549_(off1_p0);
                Vec3 v2 = center1.m_82549_(off1_p1);
                Vec3 v3 = center1.m_82549_(off0_p1);

                // Color scheme
                int red0 = (int) (30f + 40f * t0Progress);
                int red1 = (int) (30f + 40f * t1Progress);
                int green = 10;
                int blue0 = (int) (60f + 60f * t0Progress);
                int blue1 = (int) (60f + 60f * t1Progress);

                // sin(π·t) fades both ends to zero and peaks at t = 0.5. With maxAlpha 160, ring l
                // = 5 gets (int)(160 × 0.707) = 113.
                int alpha0 = (int) (maxAlpha * Math.sin(t0Progress * Math.PI));
                int alpha1 = (int) (maxAlpha * Math.sin(t1Progress * Math.PI));

                // Near-ring vertices take the t0 color and far-ring vertices the t1 color, so red
                // rises 30→70 and blue 60→120 along the cone.
                buf.m_252986_(matrix, (float)v0.f_82479_, (float)v0.f_82480_, (float)v0.f_82481_)
                   .m_6122_(red0, green, blue0, alpha0).m_5752_();
                buf.m_252986_(matrix, (float)v1.f_82479_, (float)v1.f_82480_, (float)v1.f_82481_)
                   .m_6122_(red0, green, blue0, alpha0).m_5752_();

                buf.m_252986_(matrix, (float)v2.f_82479_, (float)v2.f_82480_, (float)v2.f_82481_)
                   .m_6122_(red1, green, blue1, alpha1).m_5752_();
                buf.m_252986_(matrix, (float)v3.f_82479_, (float)v3.f_82480_, (float)v3.f_82481_)
                   .m_6122_(red1, green, blue1, alpha1).m_5752_();
            }
        }

        // Draws everything buffered since the begin call before the pose is popped and the state
        // is restored.
        tess.m_85914_();

        poseStack.m_85849_();
        // Restores the depth-mask, blend and cull states changed above, so later rendering isn't
        // affected. The depth function and shader are left as set.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }
}
