/*
 * Draws the water wall as a grid of textured quads with a blue translucent tint. A 13-point side
 * profile (two bottom points, then 11 points on a backward-curving arc) is swept across the width
 * in 4 columns, giving 4 × 12 = 48 quads. The texture's V coordinate scrolls with the entity's
 * age, and the whole mesh is turned by yaw + 180 degrees about the vertical axis.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.WaterFlowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 水流墙实体渲染器
 *
 * 长方形墙面，顶部为向后弯曲的圆弧，使用滚动的水面贴图
 */
public class WaterFlowRenderer extends EntityRenderer<WaterFlowEntity> {

    /**
     * The same texture is returned by the texture lookup at the end of the class.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/block/water_still.png");

    /**
     * render uses its own halfW of 2.0, so the wall spans x −2 to 2 only while this width stays 4.
     */
    private static final float WALL_WIDTH        = 4.0f;
    private static final float WALL_HEIGHT       = 2.5f;
    private static final float TOP_CURVE_RADIUS  = 2.0f;   // 顶部圆弧半径
    private static final float BOTTOM_BULGE      = 0.3f;   // 底部微鼓起量

    /**
     * Ten segments give 11 arc points at indices 2–12; with the two bottom points they fill the
     * 13-slot arrays in render.
     */
    private static final int   CURVE_SEGMENTS    = 10;     // 顶部曲线段数
    /**
     * Four columns split U into steps of 0.25, so the texture spans the full width once.
     */
    private static final int   WIDTH_SEGMENTS    = 4;      // 横向段数（左右UV范围）

    public WaterFlowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(WaterFlowEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        pose.m_85836_();

        pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180f));

        float halfW = 2.0f;
        // Advances 0.02 per tick, so vScroll repeats every 50 ticks.
        float tick  = (entity.f_19797_ + partialTick) * 0.02f;
        float vScroll = tick % 1.0f;

        // The alpha of 180 becomes 180/255 ≈ 0.71 in addVertex.
        float r = 0.25f, g = 0.5f, b = 0.95f;
        int   alpha = 180;

        VertexConsumer builder = buffer.m_6299_(RenderType.m_110473_(TEXTURE));

        float[] heights  = new float[13];
        float[] zOffsets = new float[13];
        float[] uValues  = new float[13];

        // 底部
        heights[0]  = 0f;
        // The bottom point sits 0.3 forward, and index 1 at height 0.1 returns to z 0, forming a
        // small forward lip at the base.
        zOffsets[0] = BOTTOM_BULGE;
        uValues[0]  = vScroll;

        heights[1]  = 0.1f;
        zOffsets[1] = 0f;
        uValues[1]  = vScroll + 0.04f;

        // 顶部圆弧：从 angle=π/2 开始旋转 60°
        float curveAngle = (float) (Math.PI / 3);
        for (int i = 0; i <= CURVE_SEGMENTS; i++) {
            int idx = i + 2;
            float t = (float) i / CURVE_SEGMENTS;

            // Angle runs from 90° to 150°. Height = 2.5 + 2·sin − 2 falls from 2.5 to 1.5, and z =
            // 2·cos goes from 0 to about −1.73. So the strip between index 1 (z 0) and
            // index 2 (z 0) forms the main face.
            float angle = (float) Math.PI / 2 + t * curveAngle;

            // 高度从 WALL_HEIGHT 沿圆弧逐渐降低
            heights[idx] = WALL_HEIGHT + TOP_CURVE_RADIUS * (float) Math.sin(angle) - TOP_CURVE_RADIUS;
            // Z 沿圆弧向后偏移
            zOffsets[idx] = TOP_CURVE_RADIUS * (float) Math.cos(angle);
            // V grows with height/4: the top point at height 2.5 gets vScroll + 0.625, and the
            // last arc point at 1.5 gets vScroll + 0.375.
            uValues[idx] = vScroll + heights[idx] / 4.0f;
        }

        for (int w = 0; w < WIDTH_SEGMENTS; w++) {
            float t1 = (float) w / WIDTH_SEGMENTS;
            float t2 = (float) (w + 1) / WIDTH_SEGMENTS;
            float x1 = -halfW + WALL_WIDTH * t1;
            float x2 = -halfW + WALL_WIDTH * t2;

            // Each pass joins neighbouring profile points, giving 12 bands per column.
            for (int h = 0; h < heights.length - 1; h++) {
                float y1 = heights[h];
                float y2 = heights[h + 1];
                float z1 = zOffsets[h];
                float z2 = zOffsets[h + 1];

                float u1 = t1;
                float u2 = t2;

                float vt1 = uValues[h];
                float vt2 = uValues[h + 1];

                // Vertices go x1→x2 along the lower profile point, then x2→x1 along the upper one,
                // so each quad is wound the same way.
                addQuad(builder, pose,
                        x1, y1, z1,
                        x2, y1, z1,
                        x2, y2, z2,
                        x1, y2, z2,
                        u1, vt1, u2, vt2,
                        r, g, b, alpha, packedLight);
            }
        }

        pose.m_85849_();
    }

    /**
     * U alternates u0, u1, u1, u0 and V is v0 for the first two vertices and v1 for the last two,
     * matching the lower/upper order from render.
     */
    private void addQuad(VertexConsumer builder, PoseStack pose,
                         float x1, float y1, float z1,
                         float x2, float y2, float z2,
                         float x3, float y3, float z3,
                         float x4, float y4, float z4,
                         float u0, float v0, float u1, float v1,
                         float r, float g, float b, int alpha, int light) {
        addVertex(builder, pose, x1, y1, z1, u0, v0, r, g, b, alpha, light);
        addVertex(builder, pose, x2, y2, z2, u1, v0, r, g, b, alpha, light);
        addVertex(builder, pose, x3, y3, z3, u1, v1, r, g, b, alpha, light);
        addVertex(builder, pose, x4, y4, z4, u0, v1, r, g, b, alpha, light);
    }

    private void addVertex(VertexConsumer builder, PoseStack pose,
                           float x, float y, float z,
                           float u, float v,
                           float r, float g, float b, int alpha, int light) {
        // Every vertex gets the same local normal (0,0,1), even on the curved part, and alpha is
        // converted from 0–255 to 0–1.
        builder.m_252986_(pose.m_85850_().m_252922_(), x, y, z)
                .m_85950_(r, g, b, alpha / 255f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_5601_(0.0f, 0.0f, 1.0f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(WaterFlowEntity entity) {
        return TEXTURE;
    }
}
