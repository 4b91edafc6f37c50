/*
 * Draws the spear from hand-built geometry: a near-black eight-sided shaft and a thin triangular
 * blade, pushed vertex by vertex into a buffer requested for the white texture. The render
 * override turns the pose by yaw and pitch taken from the entity and partialTick. It reads the
 * position and normal matrices once and passes both to putVertex for each vertex. Every primitive
 * is sent as four vertices, with triangles padded by a repeated vertex, so the count stays a
 * multiple of four: 64 for the shaft and 16 for the blade.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.others.BlackSpearEntity;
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

public class BlackSpearRenderer extends EntityRenderer<BlackSpearEntity> {
    /**
     * Used both for the buffer and by the texture override; the spear's darkness comes from the
     * per-vertex colour 10, 10, 10 rather than from this texture.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("textures/misc/white.png");

    public BlackSpearRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(BlackSpearEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // Each angle combines a pair of entity rotation values with partialTick.
        float yaw   = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        // Yaw is negated and applied before pitch, so pitch acts in the yawed frame; the tip
        // points along local +Z, and these two turns aim it.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));

        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(WHITE_TEXTURE));
        // Read after both rotations, so every vertex below shares one transform; positions go
        // through mat and normals through nor.
        org.joml.Matrix4f mat = poseStack.m_85850_().m_252922_();
        org.joml.Matrix3f nor = poseStack.m_85850_().m_252943_();

        /*
         * Modelo local do espeto (cresce para +Z):
         *   Base da lâmina:    Z = +0.2
         *   Ponta:              Z = +0.9
         *   Raio da haste: 0.025
         *   Meia largura da lâmina: 0.10
         */
        int ar = 10, ag = 10, ab = 10, aa = 255; // quase preto, opaco

        // --- HASTE (cilindro 8 segmentos: Z -1.0 → 0.2) ---
        int segs = 8;
        // At Z = 0.2 this radius slightly encloses the blade's raised centre, which is 0.02 high.
        float r = 0.025f;
        // The shaft spans 1.2 units, so the spear reaches 1.0 behind the origin and 0.9 in front
        // of it.
        float z0 = -1.0f, z1 = 0.2f;

        // Each segment emits two triangles sharing the diagonal from (a0, z0) to (a1, z1), each
        // sent as a quad by repeating its last vertex. That gives 8 * 8 = 64 vertices for the shaft.
        for (int i = 0; i < segs; i++) {
            // Segment i covers angles 2πi/8 to 2π(i+1)/8, 45 degrees each; i = 0 spans 0 to π/4,
            // putting its far edge at (0.707·r, 0.707·r) ≈ (0.0177, 0.0177), with the unscaled
            // normal (0.707, 0.707, 0).
            float a0 = (float) (2 * Math.PI * i       / segs);
            float a1 = (float) (2 * Math.PI * (i + 1) / segs);
            float cos0 = (float) Math.cos(a0), sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            // Normais aproximadas radiais
            putVertex(vc, mat, nor, cos0*r, sin0*r, z0, ar, ag, ab, aa, packedLight, cos0, sin0, 0);
            putVertex(vc, mat, nor, cos1*r, sin1*r, z0, ar, ag, ab, aa, packedLight, cos1, sin1, 0);
            putVertex(vc, mat, nor, cos1*r, sin1*r, z1, ar, ag, ab, aa, packedLight, cos1, sin1, 0);
            putVertex(vc, mat, nor, cos1*r, sin1*r, z1, ar, ag, ab, aa, packedLight, cos1, sin1, 0);
            putVertex(vc, mat, nor, cos0*r, sin0*r, z0, ar, ag, ab, aa, packedLight, cos0, sin0, 0);
            putVertex(vc, mat, nor, cos1*r, sin1*r, z1, ar, ag, ab, aa, packedLight, cos1, sin1, 0);
            putVertex(vc, mat, nor, cos0*r, sin0*r, z1, ar, ag, ab, aa, packedLight, cos0, sin0, 0);
            putVertex(vc, mat, nor, cos0*r, sin0*r, z1, ar, ag, ab, aa, packedLight, cos0, sin0, 0);
        }

        // --- LÂMINA (duas faces triangulares, espessura fina em Y) ---
        float bZ = 0.2f, tZ = 0.9f, halfW = 0.10f, halfT = 0.02f;
        // Face +Y, lado -X
        putVertex(vc, mat, nor, 0, halfT,  bZ,        ar, ag, ab, aa, packedLight, 0, 1, 0);
        // The first triangle joins the raised centre (0, halfT) at the base, the left edge
        // (-halfW, 0) at the base, and the tip; the tip is repeated to fill four vertices.
        putVertex(vc, mat, nor,-halfW, 0,  bZ,        ar, ag, ab, aa, packedLight, 0, 1, 0);
        putVertex(vc, mat, nor, 0,    0,   tZ,         ar, ag, ab, aa, packedLight, 0, 1, 0);
        putVertex(vc, mat, nor, 0,    0,   tZ,         ar, ag, ab, aa, packedLight, 0, 1, 0);
        // Face +Y, lado +X
        putVertex(vc, mat, nor, 0, halfT,  bZ,        ar, ag, ab, aa, packedLight, 0, 1, 0);
        putVertex(vc, mat, nor, 0,    0,   tZ,         ar, ag, ab, aa, packedLight, 0, 1, 0);
        // Same centre and tip with the right edge, ordered so this triangle winds the same way as
        // the left one when viewed from +Y; the edge is repeated to fill four.
        putVertex(vc, mat, nor, halfW, 0,  bZ,        ar, ag, ab, aa, packedLight, 0, 1, 0);
        putVertex(vc, mat, nor, halfW, 0,  bZ,        ar, ag, ab, aa, packedLight, 0, 1, 0);
        // Face -Y
        putVertex(vc, mat, nor, 0, -halfT, bZ,        ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor, 0,     0,  tZ,         ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor,-halfW, 0,  bZ,        ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor,-halfW, 0,  bZ,        ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor, 0, -halfT, bZ,        ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor, halfW, 0,  bZ,        ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor, 0,     0,  tZ,         ar, ag, ab, aa, packedLight, 0,-1, 0);
        putVertex(vc, mat, nor, 0,     0,  tZ,         ar, ag, ab, aa, packedLight, 0,-1, 0);

        poseStack.m_85849_();
    }

    /**
     * Writes one vertex in this order: the position through m, the RGBA colour (0–255 ints), a
     * constant (0, 0) pair, the fixed overlay constant, light, and the normal through n. It then
     * closes the vertex with m_5752_. Callers pass packedLight unchanged.
     */
    private static void putVertex(VertexConsumer vc, org.joml.Matrix4f m, org.joml.Matrix3f n,
                           float x, float y, float z,
                           int r, int g, int b, int a, int light, float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z)
                .m_6122_(r, g, b, a)
                .m_7421_(0, 0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Returns the same white texture used for the buffer, for every spear.
     */
    @Override
    public ResourceLocation m_5478_(BlackSpearEntity e) { return WHITE_TEXTURE; }
}
