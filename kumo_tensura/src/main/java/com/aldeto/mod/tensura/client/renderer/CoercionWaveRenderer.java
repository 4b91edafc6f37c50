/*
 * Draws a wave entity as sixteen flat rings spaced along its direction, each a band between radius
 * 1.2 and 1.5 built from 48 quads. Ring positions advance with the entity's tick count plus
 * partial tick and wrap at the tube's end. Each ring's alpha is the entity's life progress times a
 * sine envelope over the ring's place along the tube. A near-zero direction draws nothing, and
 * every vertex shares one tint, one light value and the direction as its normal.
 */
package com.aldeto.mod.tensura.client.renderer;

import com.aldeto.mod.tensura.entity.CoercionWaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Coercion wave as a series of traveling circular "rings" along the
 * wave's direction. The rings loop along the tube, and the alpha of each ring
 * depends on its progress down the tube, so it fades in near the start and
 * fades out as it reaches the end.
 */
public class CoercionWaveRenderer extends EntityRenderer<CoercionWaveEntity> {

    private static final ResourceLocation TEX =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    /**
     * Built once from TEX, the same location m_5478_ returns.
     */
    private static final RenderType RENDER_TYPE = RenderType.m_110473_(TEX);

    public CoercionWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(CoercionWaveEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

        Vec3 dir = entity.getWaveDirection();
        // A squared length under 0.001 returns early, so the frame below is never built from a
        // near-zero vector.
        if (dir.m_82556_() < 0.001) return;

        // Orthonormal frame aligned with the wave direction
        Vec3 forward = dir.m_82541_();
        // The helper axis switches from (0,1,0) to (1,0,0) once the second component of forward
        // reaches 0.99 in magnitude, so forward is never nearly parallel to the axis it is
        // combined with.
        Vec3 side = Math.abs(forward.f_82480_) < 0.99
                ? forward.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : forward.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = side.m_82537_(forward).m_82541_();

        float lifeProgress = entity.getLifeProgress();
        float tubeRange = (float) entity.getTubeRange();

        poseStack.m_85836_();
        // No translation is pushed, so distance 0 along the tube is the origin the pose stack
        // already has.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        VertexConsumer vc = buffer.m_6299_(RENDER_TYPE);

        int numRings = 16;        // visible circles along the wave
        int circSegments = 48;    // tessellation of each ring (smoother rings)
        // Ticks plus partial tick; at 0.025 per tick, each ring travels the whole tube every 40
        // ticks.
        float time = entity.f_19797_ + partialTick;

        for (int r = 0; r < numRings; r++) {
            float baseT = (float) r / numRings;
            // Rings start 1/16 apart and wrap with % 1. For example, ring 4 at time 10 gives 0.25
            // + 0.25 = 0.5, which is half the tube range.
            float animatedT = (baseT + time * 0.025f) % 1f;

            double dist = animatedT * tubeRange;
            Vec3 ringCenter = forward.m_82490_(dist);

            // Envelope: largest in the middle of the tube, fades at both ends.
            float envelope = (float) Math.sin(animatedT * Math.PI);
            // At t = 0.5 the envelope is 1, so a life progress of 0.5 gives alpha 110. Near the
            // ends it drops: t = 0.005 gives sin ≈ 0.0157 and alpha 3 even at full progress, and
            // the check below skips such rings.
            int alpha = (int) (220 * lifeProgress * envelope);
            if (alpha < 5) continue;

            // Pale near-white tint, the same on every ring.
            int red = 235;
            int green = 255;
            int blue = 240;

            int fullBrightness = 0x00F000F0;

            for (int s = 0; s < circSegments; s++) {
                // Each segment spans 2π/48, or 7.5 degrees, and the last one ends at 2π, which
                // closes the ring.
                float a0 = (float) (Math.PI * 2 * s / circSegments);
                float a1 = (float) (Math.PI * 2 * (s + 1) / circSegments);

                float cos0 = (float) Math.cos(a0);
                float sin0 = (float) Math.sin(a0);
                float cos1 = (float) Math.cos(a1);
                float sin1 = (float) Math.sin(a1);

                // Each point adds side scaled by the cosine and up scaled by the sine of the
                // angle, so the ring lies across the wave direction.
                Vec3 inner0 = ringCenter
                        .m_82549_(side.m_82490_(cos0 * 1.2f))
                        .m_82549_(up.m_82490_(sin0 * 1.2f));

                Vec3 outer0 = ringCenter
                        .m_82549_(side.m_82490_(cos0 * 1.5f))
                        .m_82549_(up.m_82490_(sin0 * 1.5f));

                Vec3 outer1 = ringCenter
                        .m_82549_(side.m_82490_(cos1 * 1.5f))
                        .m_82549_(up.m_82490_(sin1 * 1.5f));

                Vec3 inner1 = ringCenter
                        .m_82549_(side.m_82490_(cos1 * 1.2f))
                        .m_82549_(up.m_82490_(sin1 * 1.2f));

                // One quad per segment between the inner and outer radius.
                vc.m_252986_(matrix, (float) inner0.f_82479_, (float) inner0.f_82480_, (float) inner0.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_7421_(0f, 0f)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(fullBrightness)
                        .m_5601_((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_)
                        .m_5752_();
                // The corners go inner0, outer0, outer1, inner1 with UV (0,0), (1,0), (1,1),
                // (0,1), so each quad is wound around its edge rather than crosswise.
                vc.m_252986_(matrix, (float) outer0.f_82479_, (float) outer0.f_82480_, (float) outer0.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_7421_(1f, 0f)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(fullBrightness)
                        .m_5601_((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_)
                        .m_5752_();
                vc.m_252986_(matrix, (float) outer1.f_82479_, (float) outer1.f_82480_, (float) outer1.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_7421_(1f, 1f)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(fullBrightness)
                        .m_5601_((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_)
                        .m_5752_();
                vc.m_252986_(matrix, (float) inner1.f_82479_, (float) inner1.f_82480_, (float) inner1.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_7421_(0f, 1f)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(fullBrightness)
                        .m_5601_((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_)
                        .m_5752_();
            }
        }

        // Pops the entry pushed before the matrix was taken, which keeps the stack balanced.
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(CoercionWaveEntity entity) {
        return TEX;
    }
}
