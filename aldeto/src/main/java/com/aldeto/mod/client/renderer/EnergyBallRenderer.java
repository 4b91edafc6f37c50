/*
 * Renders the energy ball as a small cube-built sphere drawn in code rather than from a model
 * file. A 7×7×7 grid of unit cells is tested against a squared-distance limit, and only faces that
 * border an empty neighbour are emitted, one quad each. The super version of the entity gets a
 * larger scale, a higher offset and a purple palette; the normal one gets a cyan palette. The pose
 * changes are wrapped in the m_85836_/m_85849_ pair, so they stay local to this ball. The base
 * class render runs after that pair.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.EnergyBallEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class EnergyBallRenderer extends EntityRenderer<EnergyBallEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("aldeto", "textures/entity/energy_ball.png");

    public EnergyBallRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(EnergyBallEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int packedLight) {
        pose.m_85836_();
        // Super balls use 0.25 and normal ones 0.18. The isSuper result decides the offset, scale
        // and all six colour values below.
        float scale = entity.isSuper() ? 0.25f : 0.18f;
        pose.m_252880_(0, entity.isSuper() ? 0.5f : 0.35f, 0);

        // The pulse is 1 plus 0.05 times m_14031_ of (age + partialTick) × 0.2. When m_14031_
        // returns 0, the factor is exactly 1.0 and the scale stays at 0.18 or 0.25. Adding
        // partialTick to the tick counter keeps the motion smooth between ticks.
        float pulse = 1.0f + Mth.m_14031_((entity.f_19797_ + partialTick) * 0.2f) * 0.05f;
        pose.m_85841_(scale * pulse, scale * pulse, scale * pulse);

        // One degree-unit per tick of age, with partialTick added for smoothness. The second
        // rotation below uses half this angle, so the two turn at different rates.
        float rotation = (entity.f_19797_ + partialTick) * 1.0f;
        pose.m_252781_(Axis.f_252436_.m_252977_(rotation));
        pose.m_252781_(Axis.f_252529_.m_252977_(rotation * 0.5f));

        boolean isSuper = entity.isSuper();
        // These are the outer shell colours: super is (160, 0, 255) and normal is (0, 180, 255),
        // both at alpha 140. The inner set is (255, 100, 255) or (100, 255, 255) at alpha 230.
        int r = isSuper ? 160 : 0;
        int g = isSuper ? 0 : 180;
        int b = isSuper ? 255 : 255;
        int alphaOuter = 140;
        int ri = isSuper ? 255 : 100;
        int gi = isSuper ? 100 : 255;
        int bi = isSuper ? 255 : 255;
        int alphaInner = 230;

        // The matrix and normal are read once after all pose changes, so every vertex below shares
        // the same scale, offset and rotation.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        // The loop spans -3 to 3 on each axis, 343 cells. No cell at ±3 can pass the sphere test,
        // since 3² = 9 is already above 8.5.
        int radius = 3;
        // Half the cell size, so each cell is a unit cube centred on its integer coordinate and
        // neighbouring cubes meet exactly.
        float h = 0.5f;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Cells with x² + y² + z² of at most 8 qualify, for example (2, 2, 0) gives 8
                    // but (2, 2, 1) gives 9. That leaves 93 cells in total.
                    if (isInsideSphere(x, y, z)) {
                        boolean isCore = isInsideCore(x, y, z);
                        int currentR = isCore ? ri : r;
                        int currentG = isCore ? gi : g;
                        int currentB = isCore ? bi : b;
                        int currentA = isCore ? alphaInner : alphaOuter;

                        // A face is drawn only where the neighbour on that side is outside the
                        // sphere, so faces shared by two filled cells are never emitted. For
                        // example, (2, 0, 0) draws its +X face, because (3, 0, 0) gives 9, but
                        // skips its −X face, because (1, 0, 0) is filled.
                        boolean drawPX = !isInsideSphere(x + 1, y, z);
                        boolean drawMX = !isInsideSphere(x - 1, y, z);
                        boolean drawPY = !isInsideSphere(x, y + 1, z);
                        boolean drawMY = !isInsideSphere(x, y - 1, z);
                        boolean drawPZ = !isInsideSphere(x, y, z + 1);
                        boolean drawMZ = !isInsideSphere(x, y, z - 1);

                        renderCustomVoxel(matrix, normal, consumer, x, y, z, h, currentR, currentG, currentB, currentA, packedLight, drawPX, drawMX, drawPY, drawMY, drawPZ, drawMZ);
                    }
                }
            }
        }
        // This closes the pair opened with m_85836_ before the base class renders, so the scale
        // and rotations do not reach the parent's drawing.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffer, packedLight);
    }

    private boolean isInsideSphere(float x, float y, float z) {
        // This is strict less-than on the squared distance. Because inputs are integers, any bound
        // between 8 and 9 selects the same cells.
        return x * x + y * y + z * z < 8.5f;
    }

    private boolean isInsideCore(float x, float y, float z) {
        // This test is inclusive and passes only the centre cell and its six axis neighbours,
        // whose squared distances are 0 and 1.
        return x * x + y * y + z * z <= 1.5f;
    }

    /**
     * Emits up to six quads for one cube at (cx, cy, cz), one per true flag. Each face gets four
     * vertices with UV corners (0,1), (1,1), (1,0), (0,0), so the whole texture maps onto every
     * face. Each vertex chain passes the matrix and corner position, the colour ints, the UV pair,
     * OverlayTexture.f_118083_, the light value, and the face's axis vector with normal, then ends
     * with m_5752_.
     */
    private void renderCustomVoxel(Matrix4f matrix, Matrix3f normal, VertexConsumer consumer,
                                   float cx, float cy, float cz, float h,
                                   int r, int g, int b, int a, int light,
                                   boolean pX, boolean mX, boolean pY, boolean mY, boolean pZ, boolean mZ) {
        if (pX) {
            consumer.m_252986_(matrix, cx + h, cy - h, cz - h).m_6122_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 1, 0, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy - h, cz + h).m_6122_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 1, 0, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy + h, cz + h).m_6122_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 1, 0, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy + h, cz - h).m_6122_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 1, 0, 0).m_5752_();
        }
        if (mX) {
            consumer.m_252986_(matrix, cx - h, cy - h, cz + h).m_6122_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, -1, 0, 0).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy - h, cz - h).m_6122_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, -1, 0, 0).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy + h, cz - h).m_6122_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, -1, 0, 0).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy + h, cz + h).m_6122_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, -1, 0, 0).m_5752_();
        }
        if (pY) {
            consumer.m_252986_(matrix, cx - h, cy + h, cz + h).m_6122_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 1, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy + h, cz + h).m_6122_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 1, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy + h, cz - h).m_6122_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 1, 0).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy + h, cz - h).m_6122_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 1, 0).m_5752_();
        }
        if (mY) {
            consumer.m_252986_(matrix, cx - h, cy - h, cz - h).m_6122_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, -1, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy - h, cz - h).m_6122_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, -1, 0).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy - h, cz + h).m_6122_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, -1, 0).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy - h, cz + h).m_6122_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, -1, 0).m_5752_();
        }
        if (pZ) {
            consumer.m_252986_(matrix, cx + h, cy - h, cz + h).m_6122_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy - h, cz + h).m_6122_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy + h, cz + h).m_6122_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy + h, cz + h).m_6122_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, 1).m_5752_();
        }
        if (mZ) {
            consumer.m_252986_(matrix, cx - h, cy - h, cz - h).m_6122_(r, g, b, a).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy - h, cz - h).m_6122_(r, g, b, a).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
            consumer.m_252986_(matrix, cx + h, cy + h, cz - h).m_6122_(r, g, b, a).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
            consumer.m_252986_(matrix, cx - h, cy + h, cz - h).m_6122_(r, g, b, a).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0, 0, -1).m_5752_();
        }
    }

    @Override
    public ResourceLocation m_5478_(EnergyBallEntity entity) {
        // This is the same texture that the vertex buffer above is opened with.
        return TEXTURE;
    }
}
