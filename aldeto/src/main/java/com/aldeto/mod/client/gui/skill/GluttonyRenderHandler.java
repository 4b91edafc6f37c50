/*
 * Draws a translucent, spinning, violet-to-red cone in front of every player the client reports as
 * casting "gluttony", including the local player. The stage handler checks casting status with
 * isGluttonyCasting and then calls renderGluttonyVortex once per casting player. Each call sets
 * global RenderSystem state, pushes a pose, fills one quad batch and draws it, then pops the pose
 * and restores the depth mask, blend and cull state. The ordering matters because other level
 * renderers share that state.
 */
package com.aldeto.mod.client.gui.skill;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class GluttonyRenderHandler {

    /**
     * Half-angle of the cone outside first person: the radius at distance z is z * tan(30°), about
     * 0.577z, so about 6.9 blocks at the base range of 12.
     */
    private static final double CONE_HALF_ANGLE_RAD = Math.toRadians(30.0);

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // En StageEvent translúcido, el depth buffer ya contiene el terreno opaco
        // → el vórtice queda oculto detrás de las paredes
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        if (isGluttonyCasting(mc.f_91074_)) {
            renderGluttonyVortex(mc, event, mc.f_91074_);
        }

        for (Player other : mc.f_91073_.m_6907_()) {
            // The local player was already handled above, so skipping it here stops the vortex
            // being drawn twice.
            if (other == mc.f_91074_) continue;
            if (isGluttonyCasting(other)) renderGluttonyVortex(mc, event, other);
        }
    }

    private static boolean isGluttonyCasting(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        // The local player's status comes from SkillCastingManager's own active skill, while other
        // players are looked up by their numeric id.
        if (mc.f_91074_ != null && player.m_20148_().equals(mc.f_91074_.m_20148_())) {
            return SkillCastingManager.isActive() && "gluttony".equals(SkillCastingManager.getSkillName());
        }
        return SkillCastingManager.isOtherPlayerCasting(player.m_19879_(), "gluttony");
    }

    private static void renderGluttonyVortex(Minecraft mc, RenderLevelStageEvent event, Player player) {
        boolean isLocal = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
        float pt = event.getPartialTick();
        boolean isFirstPersonLocal = isLocal && mc.f_91066_.m_92176_().m_90612_();

        Vec3 eyePos = isLocal ? mc.f_91074_.m_20299_(pt) : player.m_20299_(pt);
        Vec3 look   = isLocal ? mc.f_91074_.m_20154_() : player.m_20154_();
        // A near-zero look vector would make the cross products below degenerate and the cone
        // basis undefined.
        if (look == null || look.m_82556_() < 0.001) return;

        // ── Escala del vórtice según tamaño de la entidad ──────────────────
        // Jugador normal = 1.0 → rango base 12, hasta 24 en entidades grandes
        AABB bb = player.m_20191_();
        double entityWidth  = bb.m_82362_();
        double entityHeight = bb.m_82376_();
        // Size is relative to a 0.6 by 1.8 box. For a 1.2 by 3.6 entity the ratio is 2, the diff
        // is 1 and the range is 12 + (1/3)*12 = 16. Any ratio of 4 or more caps the range at 24.
        double sizeRatio    = Math.max(entityWidth / 0.6, entityHeight / 1.8);
        double sizeDiff     = Math.max(0.0, sizeRatio - 1.0);
        // Rango = 12 base + hasta 12 adicionales según el tamaño
        double range = 12.0 + Math.min(sizeDiff / 3.0, 1.0) * 12.0;

        // Base ortonormal del cono
        Vec3 perp;
        // When look is almost vertical, crossing it with the Y axis gives a near-zero vector, so
        // the X axis is used instead.
        if (Math.abs(look.f_82480_) < 0.99) {
            perp = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        } else {
            perp = look.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        }
        // perp and up are both perpendicular to look and to each other, so the ring offsets below
        // stay circular around the axis.
        Vec3 up = look.m_82537_(perp).m_82541_();

        // En primera persona el apex se desplaza delante de la cara.
        // El ángulo sube a 55° para que las bocas laterales sean visibles.
        Vec3 origin = eyePos;
        Vec3 dir    = look;
        if (isFirstPersonLocal) {
            // The apex moves 0.45 against up and 0.5 along look. This places it relative to the
            // eye rather than exactly at it.
            origin = eyePos.m_82546_(up.m_82490_(0.45)).m_82549_(look.m_82490_(0.50));
            // Eje ligeramente inclinado respecto a la mirada
            dir = look.m_82549_(up.m_82490_(0.12)).m_82541_();
        }

        // ── PoseStack con offset de cámara ─────────────────────────────────
        PoseStack poseStack = event.getPoseStack();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        // No escribir al depth buffer: los vortices solo se ocultan detras del
        // terreno opaco, no se ocultan entre si
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        poseStack.m_85836_();
        poseStack.m_85837_(origin.f_82479_ - cam.f_82479_, origin.f_82480_ - cam.f_82480_, origin.f_82481_ - cam.f_82481_);
        Matrix4f mat = poseStack.m_85850_().m_252922_();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        final int   CIRC       = 18;
        final int   LEN        = 20;
        final float SPIRAL_ROTS  = 2.5f;

        // The spin advances 0.25 radians per tick, with the partial tick blended in for smooth
        // motion between ticks.
        float time    = (player.f_19797_ + pt) * 0.25f;
        double coneAngle = isFirstPersonLocal ? Math.toRadians(55.0) : CONE_HALF_ANGLE_RAD;
        double tanA   = Math.tan(coneAngle);
        int    maxA   = isFirstPersonLocal ? 130 : 180;

        final double START_DIST = 0.1;
        // The buffer is begun as quads, so each ring cell below must emit exactly four vertices.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (int i = 0; i < LEN; i++) {
            float t0 = (float) i / LEN;
            float t1 = (float)(i + 1) / LEN;

            // Los segmentos cubren START_DIST → range (escalado según tamaño de entidad)
            double z0 = START_DIST + t0 * (range - START_DIST);
            double z1 = START_DIST + t1 * (range - START_DIST);

            double r0 = z0 * tanA;
            double r1 = z1 * tanA;

            Vec3 c0 = dir.m_82490_(z0);
            Vec3 c1 = dir.m_82490_(z1);

            for (int j = 0; j < CIRC; j++) {
                // Each ring's angle adds t * 2.5π, so the far end is twisted 2.5π radians relative
                // to the near end, giving the spiral look.
                float a0 = -time + t0 * (float)Math.PI * SPIRAL_ROTS;
                float a1 = -time + t1 * (float)Math.PI * SPIRAL_ROTS;

                float ang0  = (float)(j     * 2 * Math.PI / CIRC) + a0;
                float ang0n = (float)((j+1) * 2 * Math.PI / CIRC) + a0;
                float ang1  = (float)(j     * 2 * Math.PI / CIRC) + a1;
                float ang1n = (float)((j+1) * 2 * Math.PI / CIRC) + a1;

                Vec3 off0  = perp.m_82490_(Math.cos(ang0)  * r0).m_82549_(up.m_82490_(Math.sin(ang0)  * r0));
                Vec3 off0n = perp.m_82490_(Math.cos(ang0n) * r0).m_82549_(up.m_82490_(Math.sin(ang0n) * r0));
                Vec3 off1  = perp.m_82490_(Math.cos(ang1)  * r1).m_82549_(up.m_82490_(Math.sin(ang1)  * r1));
                Vec3 off1n = perp.m_82490_(Math.cos(ang1n) * r1).m_82549_(up.m_82490_(Math.sin(ang1n) * r1));

                Vec3 p0  = c0.m_82549_(off0);
                Vec3 p0n = c0.m_82549_(off0n);
                Vec3 p1  = c1.m_82549_(off1);
                Vec3 p1n = c1.m_82549_(off1n);

                // Degradado de violeta a rojo a lo largo del cono
                int R0 = (int)(140 + t0 * 115);
                int R1 = (int)(140 + t1 * 115);
                int G  = 0;
                int B0 = (int)(220 - t0 * 120);
                int B1 = (int)(220 - t1 * 120);

                // The alpha follows sin(t*π), so it is 0 at both ends and reaches maxA at t = 0.5.
                // For example, t = 0.25 gives 180*0.707, about 127.
                int A0 = (int)(maxA * Math.sin(t0 * Math.PI));
                int A1 = (int)(maxA * Math.sin(t1 * Math.PI));

                // The vertices go near ring, then far ring, so the quad winds consistently.
                // Culling is off, so both faces show.
                buf.m_252986_(mat, (float)p0.f_82479_,  (float)p0.f_82480_,  (float)p0.f_82481_) .m_6122_(R0,G,B0,A0).m_5752_();
                buf.m_252986_(mat, (float)p0n.f_82479_, (float)p0n.f_82480_, (float)p0n.f_82481_).m_6122_(R0,G,B0,A0).m_5752_();
                buf.m_252986_(mat, (float)p1n.f_82479_, (float)p1n.f_82480_, (float)p1n.f_82481_).m_6122_(R1,G,B1,A1).m_5752_();
                buf.m_252986_(mat, (float)p1.f_82479_,  (float)p1.f_82480_,  (float)p1.f_82481_) .m_6122_(R1,G,B1,A1).m_5752_();
            }
        }

        // This draws the whole batch at once, which is why the blend and depth state above must
        // stay set until this call.
        tess.m_85914_();
        poseStack.m_85849_();
        // Restaurar estado del depth mask para que otros renderers no se vean afectados
        RenderSystem.depthMask(true);
        // The blend and cull changes made before drawing are undone here so later renderers see
        // the usual state.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }
}
