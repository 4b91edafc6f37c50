/*
 * Draws a water-blade entity as a fixed crescent of flat quads, coloured per vertex over a white
 * texture. The render method builds a frame of three axes from the entity's blade direction. For
 * each of the SEGMENTS slices it asks arc() for corner points and passes groups of four to quad(),
 * which writes each corner through v() into one buffer. All points are offsets in the pose's
 * space, so the crescent follows the entity and turns only with its direction.
 */
package com.aldeto.mod.tensura.client.renderer;

import com.aldeto.mod.tensura.entity.WaterBladeEntity;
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
 * 水之刃渲染——一枚<b>固定形态的圆弧薄片</b>：
 * 材质为 vanilla 白色混凝土，运行时按顶点染成蓝/青色。
 *
 * <p>几何：弧面在 {@code getBladeDirection()} 与其垂直的「上」轴所张的平面内展开，刀面法线取水平侧向；
 * 弧宽按 1 - u² 向两端收窄，两端是尖的。正背面各一层刀面，外缘与内缘各一道侧墙，正背面中间再叠一道略亮的纹带。
 * 圆弧按 {@link #SEGMENTS} 段铺成多边形——每段是平坦条带。
 */
public class WaterBladeRenderer extends EntityRenderer<WaterBladeEntity> {

    private static final ResourceLocation TEX =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * Built once from TEX, and every quad of every blade goes into this one render type, so the
     * vertex colours alone decide the tint on the white texture.
     */
    private static final RenderType RENDER_TYPE = RenderType.m_110473_(TEX);

    /** 半弧角（弧面共 140°）。 */
    private static final float HALF_ANGLE = (float) Math.toRadians(70);
    private static final float THICKNESS  = 0.28f;  // 弧宽（格）：中段最宽，两端收窄到 0
    private static final float LENGTH     = 0.8f;   // 外弧半径（格）
    private static final float SLAB       = 1f / 16f;  // 正背面两层刀面的间距（格）
    /** 圆弧分段数：段越多越圆滑。 */
    private static final int SEGMENTS = 24;

    /** 刀面——蓝色水色。 */
    private static final int[] BODY = {30, 120, 255, 235};
    /** 刀面纹带——略亮的水色（同色系高光）。 */
    private static final int[] CORE = {120, 205, 255, 245};
    /** 内外缘侧墙——较深的蓝。 */
    private static final int[] EDGE = {20, 90, 230, 245};

    public WaterBladeRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void m_7392_(WaterBladeEntity entity, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 dir = entity.getBladeDirection();
        // A direction this close to zero gives no usable flight axis, so the blade is skipped for
        // this frame; the return comes before the pose push, so nothing is left on the stack.
        if (dir.m_82556_() < 1.0E-3)
            return;

        Vec3 f = dir.m_82541_();                                // 飞行轴
        Vec3 side = f.m_82537_(new Vec3(0, 1, 0));              // 水平侧向 = 刀面法线
        // Flying straight up or down makes the cross product with world up vanish, so a fixed
        // horizontal axis serves as the normal and the arc then lies in the plane of f and side ×
        // f.
        if (side.m_82556_() < 1.0E-4)
            side = new Vec3(1, 0, 0);                           // 竖直飞行时的退化基
        side = side.m_82541_();
        // Crossing side with f gives an axis at right angles to both, so f, arcAxis and side form
        // the frame in which arc() places every point.
        Vec3 arcAxis = side.m_82537_(f).m_82541_();   // 弧的「上」轴
        Vec3 n = side;

        // Pushed here and popped after the loop; m is the matrix that every vertex below is
        // transformed by.
        pose.m_85836_();
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer vc = buffers.m_6299_(RENDER_TYPE);
        int light2 = 0x00F000F0;                      // 全亮
        // 弧心相对实体位置的偏移：使弧的中点落在实体附近
        float R = LENGTH * (1f + (float) Math.cos(HALF_ANGLE)) * 0.5f;
        // 外弧与内弧的收窄厚度
        float tOut = 0f, tIn = THICKNESS;
        // 纹带内外两侧的收窄厚度
        float coA = 0.056f, coB = 0.182f;
        // 正面/背面法线
        Vec3 nTop = n, nBot = n.m_82490_(-1);

        // R is 0.8 × (1 + cos 70°) × 0.5 ≈ 0.537, so the outer arc's middle sits about 0.263 ahead
        // of the entity along f and its tips at 0.8 × 0.342 − 0.537 ≈ −0.263 behind, which centres
        // the crescent on the entity.
        for (int s = 0; s < SEGMENTS; s++) {
            // u runs from −1 to 1 in steps of 2/24; segment 0 covers −1 to about −0.917 and
            // segment 23 ends exactly at 1, so neighbouring segments share their end points.
            float u0 = -1f + 2f * s / SEGMENTS;
            float u1 = -1f + 2f * (s + 1) / SEGMENTS;
            // 正背面各偏移半个间距
            float h = SLAB * 0.5f;
            // tOut of 0 keeps the outer edge at radius LENGTH everywhere, while tIn puts the inner
            // edge at 0.8 − 0.28 = 0.52 mid-arc and at 0.8 at both tips, where the two edges meet.
            Vec3 o0t = arc(f, arcAxis, n, u0, tOut, R,  h), o1t = arc(f, arcAxis, n, u1, tOut, R,  h), i0t = arc(f, arcAxis, n, u0, tIn, R,  h), i1t = arc(f, arcAxis, n, u1, tIn, R,  h);

            Vec3 o0b = arc(f, arcAxis, n, u0, tOut, R, -h), o1b = arc(f, arcAxis, n, u1, tOut,R, -h), i0b = arc(f, arcAxis, n, u0, tIn, R, -h), i1b = arc(f, arcAxis, n, u1, tIn, R, -h);

            // 刀面（外弧 → 内弧）
            quad(vc, m, o0t, o1t, i1t, i0t, light2, nTop, BODY);  // 正面
            quad(vc, m, o0b, o1b, i1b, i0b, light2, nBot, BODY);  // 背面
            // 内外缘侧墙：朝向取本段两端径向的平均
            Vec3 radial0 = arcAxis.m_82490_(Math.sin(u0 * HALF_ANGLE)).m_82549_(f.m_82490_(Math.cos(u0 * HALF_ANGLE)));
            Vec3 radial1 = arcAxis.m_82490_(Math.sin(u1 * HALF_ANGLE)).m_82549_(f.m_82490_(Math.cos(u1 * HALF_ANGLE)));
            Vec3 rm = radial0.m_82549_(radial1).m_82541_();
            quad(vc, m, o0b, o1b, o1t, o0t, light2, rm, EDGE);                 // 外缘墙
            quad(vc, m, i0t, i1t, i1b, i0b, light2, rm.m_82490_(-1), EDGE);    // 内缘墙
            // 纹带：正背面各一道，向外凸 0.002 格，免与刀面重叠闪烁
            Vec3 c0t = arc(f, arcAxis, n, u0, coA, R, h + 0.002f), c1t = arc(f, arcAxis, n, u1, coA, R, h + 0.002f);
            Vec3 d0t = arc(f, arcAxis, n, u0, coB, R, h + 0.002f), d1t = arc(f, arcAxis, n, u1, coB, R, h + 0.002f); Vec3 c0b = arc(f, arcAxis, n, u0, coA, R, -(h + 0.002f)); Vec3 c1b = arc(f, arcAxis, n, u1, coA, R, -(h + 0.002f)); Vec3 d0b = arc(f, arcAxis, n, u0, coB, R, -(h + 0.002f)); Vec3 d1b = arc(f, arcAxis, n, u1, coB, R, -(h + 0.002f));
            quad(vc, m, c0t, c1t, d1t, d0t, light2, nTop, CORE); quad(vc, m, c0b, c1b, d1b, d0b, light2, nBot, CORE);

        }
        pose.m_85849_();
    }

    /**
     * 弧面上的点：u∈[-1,1] 为沿弧的位置（两端 ±1），t 为自外弧向内的厚度，按 1 - u² 向两端收窄，
     * 沿法线偏移 off。外弧半径恒为 {@link #LENGTH}，弧心沿飞行轴后移 R。
     */
    private static Vec3 arc(Vec3 f, Vec3 arcAxis, Vec3 n, float u, float t, float R, float off) {
        float a = u * HALF_ANGLE;
        float taper = 1f - u * u;
        float r = LENGTH - t * taper;  // 到弧心的距离：两端 = LENGTH
        // The point is sin(a)·r along arcAxis plus (cos(a)·r − R) along f, plus off along the
        // normal; for example u = 0.5 with t = THICKNESS gives a = 35° and r = 0.8 − 0.28 × 0.75 =
        // 0.59.
        return arcAxis.m_82490_(Math.sin(a) * r).m_82549_(f.m_82490_(Math.cos(a) * r - R)).m_82549_(n.m_82490_(off));
    }

    /**
     * Texture corners go (0,0), (1,0), (1,1), (0,1), so each quad maps the whole texture once, and
     * all four vertices share one normal, light value and colour.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int light, Vec3 n, int[] col) {
        // Each quad is written as its four corners, a, b, c, d. Callers must therefore pass the
        // four corners in order around the quad.
        v(vc, m, a, 0, 0, light, n, col); v(vc, m, b, 1, 0, light, n, col);
        v(vc, m, c, 1, 1, light, n, col); v(vc, m, d, 0, 1, light, n, col);
    }

    /**
     * Writes one vertex: the position goes through matrix m, the colour is read from col as red,
     * green, blue, alpha, and the normal is passed on as given.
     */
    private static void v(VertexConsumer vc, Matrix4f m, Vec3 p, float u, float tv, int light,
                          Vec3 n, int[] col) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
          .m_6122_(col[0], col[1], col[2], col[3]).m_7421_(u, tv)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
          .m_5601_((float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
    }

    /**
     * Returns the same texture the render type was built from.
     */
    @Override
    public ResourceLocation m_5478_(WaterBladeEntity entity) { return TEX; }
}
