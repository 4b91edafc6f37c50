/*
 * Builds a crescent-shaped slash from raw quads each frame, oriented only by the entity's slash
 * direction and not by its yaw. A right vector is crossed from world up and that direction. Then
 * 16 segments along the vertical span each emit an outer and an inner strip, both drawn front and
 * back with the translucent entity render type over black wool. Width and forward bulge follow a
 * parabola that is zero at the two tips and largest at the middle, which gives the arc its curve.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.DarkSlashEntity;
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

public class DarkSlashRenderer extends EntityRenderer<DarkSlashEntity> {

    private static final ResourceLocation BLACK_TEX =
            new ResourceLocation("minecraft", "textures/block/black_wool.png");

    // 半透明实体渲染类型
    private static final RenderType RENDER_TYPE = RenderType.m_110473_(BLACK_TEX);

    public DarkSlashRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(DarkSlashEntity entity, float entityYaw,
                        float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // ── 获取斩击方向 ──
        Vec3 forward = entity.getSlashDirection();
        // 零向量时跳过本帧
        if (forward.f_82479_ == 0 && forward.f_82480_ == 0 && forward.f_82481_ == 0) return;
        // Normalised after the zero check, so a non-zero direction of any length gives the same
        // shape.
        forward = forward.m_82541_();

        poseStack.m_85836_();

        // 构建 right 向量（worldUp × forward）
        Vec3 worldUp = new Vec3(0, 1, 0);
        // When forward points straight up or down, the cross product with world up is zero and
        // fails the 0.001 length check. +X is then used instead, so the vertices do not all
        // collapse onto a vertical line.
        Vec3 right   = worldUp.m_82537_(forward).m_82541_();
        if (right.m_82556_() < 0.001) right = new Vec3(1, 0, 0); // forward 接近竖直时兜底

        // Vertices are given relative to the entity's current pose, with no extra translation or
        // rotation pushed, so the shape sits around the entity origin.
        Matrix4f  m  = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = bufferSource.m_6299_(RENDER_TYPE);

        // arcHeight is half the vertical span, outerW and innerW are the peak half-widths of the
        // two strips, and depth is the peak forward bulge; segs sets how finely the arc is cut.
        float arcHeight = 1.5f;
        float outerW    = 0.6f;
        float innerW    = 0.45f;
        float depth     = 0.4f;
        int   segs      = 16;

        float fnx = (float) forward.f_82479_;
        float fny = (float) forward.f_82480_;
        float fnz = (float) forward.f_82481_;

        // Each segment emits 4 faces of 4 vertices (one quad each), giving 16 per segment and 256
        // per frame. UVs run 0 to 1 within each segment, so the texture repeats 16 times along
        // the arc.
        for (int i = 0; i < segs; i++) {
            float t0 = (float) i       / segs;
            float t1 = (float)(i + 1)  / segs;

            // Maps t from 0 to 1 onto -arcHeight to +arcHeight, so the slash runs from 1.5 below
            // the origin to 1.5 above it.
            float y0 = (t0 * 2.0f - 1.0f) * arcHeight;
            float y1 = (t1 * 2.0f - 1.0f) * arcHeight;

            // Parabolic factor that is 0 at both tips and 1 at the middle. At t0 = 0.25 it is 1 -
            // 0.25 = 0.75, giving an outer half-width of 0.45, an inner one of 0.3375 and a
            // forward offset of 0.3.
            float wf0 = 1.0f - (2.0f * t0 - 1.0f) * (2.0f * t0 - 1.0f);
            float wf1 = 1.0f - (2.0f * t1 - 1.0f) * (2.0f * t1 - 1.0f);

            float ow0 = outerW * wf0;
            float ow1 = outerW * wf1;
            float iw0 = innerW * wf0;
            float iw1 = innerW * wf1;

            float fc0 = wf0 * depth;
            float fc1 = wf1 * depth;

            // Outer corners are spread sideways by the outer half-width, raised by y and pushed
            // forward by the bulge, so the middle of the arc sits furthest ahead.
            Vec3 oL0 = right.m_82490_(-ow0).m_82549_(worldUp.m_82490_(y0)).m_82549_(forward.m_82490_(fc0));
            Vec3 oR0 = right.m_82490_( ow0).m_82549_(worldUp.m_82490_(y0)).m_82549_(forward.m_82490_(fc0));
            Vec3 oL1 = right.m_82490_(-ow1).m_82549_(worldUp.m_82490_(y1)).m_82549_(forward.m_82490_(fc1));
            Vec3 oR1 = right.m_82490_( ow1).m_82549_(worldUp.m_82490_(y1)).m_82549_(forward.m_82490_(fc1));

            // Inner corners use the narrower width and only half the forward bulge. Apart from the
            // tips, where both offsets are 0, the inner strip therefore lies behind the outer one.
            Vec3 iL0 = right.m_82490_(-iw0).m_82549_(worldUp.m_82490_(y0)).m_82549_(forward.m_82490_(fc0 * 0.5f));
            Vec3 iR0 = right.m_82490_( iw0).m_82549_(worldUp.m_82490_(y0)).m_82549_(forward.m_82490_(fc0 * 0.5f));
            Vec3 iL1 = right.m_82490_(-iw1).m_82549_(worldUp.m_82490_(y1)).m_82549_(forward.m_82490_(fc1 * 0.5f));
            Vec3 iR1 = right.m_82490_( iw1).m_82549_(worldUp.m_82490_(y1)).m_82549_(forward.m_82490_(fc1 * 0.5f));

            // ── 外层正面：alpha = 200 ──
            vc.m_252986_(m, (float)oL0.f_82479_, (float)oL0.f_82480_, (float)oL0.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(0f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
            // Front quad corners run bottom-left, bottom-right, top-right, top-left. Each has the
            // matching texture corner, black colour at alpha 200 and the forward normal.
            vc.m_252986_(m, (float)oR0.f_82479_, (float)oR0.f_82480_, (float)oR0.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(1f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
            vc.m_252986_(m, (float)oR1.f_82479_, (float)oR1.f_82480_, (float)oR1.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(1f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
            vc.m_252986_(m, (float)oL1.f_82479_, (float)oL1.f_82480_, (float)oL1.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(0f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();

            // ── 外层背面（反向绕序）：alpha = 150 ──
            vc.m_252986_(m, (float)oR0.f_82479_, (float)oR0.f_82480_, (float)oR0.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(1f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();
            // The back quad repeats the outer corners in reversed order, which flips its facing so
            // the strip shows from behind. It uses a (20, 0, 30) tint at alpha 150 with the normal
            // negated.
            vc.m_252986_(m, (float)oL0.f_82479_, (float)oL0.f_82480_, (float)oL0.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(0f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();
            vc.m_252986_(m, (float)oL1.f_82479_, (float)oL1.f_82480_, (float)oL1.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(0f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();
            vc.m_252986_(m, (float)oR1.f_82479_, (float)oR1.f_82480_, (float)oR1.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(1f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();

            // ── 内层正面：alpha = 200 ──
            vc.m_252986_(m, (float)iL0.f_82479_, (float)iL0.f_82480_, (float)iL0.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(0f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();
            vc.m_252986_(m, (float)iR0.f_82479_, (float)iR0.f_82480_, (float)iR0.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(1f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();
            // The inner front uses the same corner order and the same black alpha-200 colour as
            // the outer front.
            vc.m_252986_(m, (float)iR1.f_82479_, (float)iR1.f_82480_, (float)iR1.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(1f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();
            vc.m_252986_(m, (float)iL1.f_82479_, (float)iL1.f_82480_, (float)iL1.f_82481_)
                    .m_6122_(0, 0, 0, 200).m_7421_(0f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(-fnx, -fny, -fnz).m_5752_();

            // ── 内层背面（反向绕序）：alpha = 150 ──
            vc.m_252986_(m, (float)iR0.f_82479_, (float)iR0.f_82480_, (float)iR0.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(1f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
            vc.m_252986_(m, (float)iL0.f_82479_, (float)iL0.f_82480_, (float)iL0.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(0f, 0f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
            // Reversed order again turns the inner strip's back face toward the other side, tinted
            // like the outer back face.
            vc.m_252986_(m, (float)iL1.f_82479_, (float)iL1.f_82480_, (float)iL1.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(0f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
            vc.m_252986_(m, (float)iR1.f_82479_, (float)iR1.f_82480_, (float)iR1.f_82481_)
                    .m_6122_(20, 0, 30, 150).m_7421_(1f, 1f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_5601_(fnx, fny, fnz).m_5752_();
        }

        // Balances the push above; the early return for a zero direction happens before the push,
        // so that path has nothing to pop.
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(DarkSlashEntity entity) {
        // The same texture RENDER_TYPE was built with, so this lookup matches what the quads draw.
        return BLACK_TEX;
    }
}
