/*
 * Draws a thick beam for every active dark-world cannon, run from the client-side render-stage
 * event. onLevelRender collects the active cannons from DarkWorldSkillData and passes each
 * caster's synced origin and direction to renderCannonBeam. renderCannonBeam builds a closed tube
 * 60 units long and radius 2 out of quads, with a disc at each end. It sends the whole tube as one
 * batch, setting blend, depth and cull state around the draw and resetting blend and cull
 * afterwards.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class DarkCannonRenderHandler {

    /**
     * Acts only at the AFTER_TRANSLUCENT_BLOCKS stage. The cheap hasAnyActiveCannons check and the
     * level null check both return before any render state is changed. Each map entry produces one
     * beam, and the caster UUID goes along so the beam code can tell whether the local player owns
     * it.
     */
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!DarkWorldSkillData.hasAnyActiveCannons()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        for (Map.Entry<UUID, DarkWorldSkillData.CannonState> entry : DarkWorldSkillData.getAllActiveCannons()) {
            UUID casterId = entry.getKey();
            DarkWorldSkillData.CannonState state = entry.getValue();
            renderCannonBeam(mc, event, casterId, state.origin, state.direction);
        }
    }

    /**
     * Computes the beam's frame and vertices, then fills and draws a single QUADS buffer. The pose
     * entry opened after the state setup is closed again before blend and cull are restored, so
     * the event's pose stack leaves in the same depth it arrived.
     */
    private static void renderCannonBeam(Minecraft mc, RenderLevelStageEvent event,
                                         UUID casterId, Vec3 syncedOrigin, Vec3 syncedDirection) {
        // Only the synced values are tested here. A remote caster whose state is missing either
        // vector draws nothing.
        if (syncedOrigin == null || syncedDirection == null) return;

        // 施法者本地用最新视角，避免渲染卡 1-tick
        boolean isCasterLocal = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(casterId);
        Vec3 origin = isCasterLocal ? mc.f_91074_.m_20299_(event.getPartialTick()) : syncedOrigin;
        Vec3 direction = isCasterLocal ? mc.f_91074_.m_20154_() : syncedDirection;
        // Guards the local-caster branch, where direction comes from the player rather than from
        // the checked synced value.
        if (direction == null) return;

        boolean isFirstPerson = isCasterLocal && mc.f_91066_.m_92176_().m_90612_();
        // The beam starts this far along direction. For example, a local first-person caster's
        // tube begins at 0.51 and its far cap sits at 0.51 + 60 = 60.51, while everyone else's
        // runs from 1.51 to 61.51.
        float startOffset = isFirstPerson ? 0.51f : 1.51f;

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // Depth testing with LEQUAL lets the beam be hidden by terrain. Culling is turned off so
        // the inside of the tube and both caps show from any side.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        poseStack.m_85836_();
        // After both shifts (minus the camera position, then plus origin), all geometry below is
        // written as offsets from origin. The matrix must be read only after these two lines.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        poseStack.m_85837_(origin.f_82479_, origin.f_82480_, origin.f_82481_);

        Matrix4f m = poseStack.m_85850_().m_252922_();

        // 光束几何参数
        float length = 60.0f;
        float renderRadius = 2.0f;
        int circSegments = 12;
        // Together these give 8 × 12 = 96 side quads plus 12 quads for each cap, so 120 quads (480
        // vertices) per beam.
        int lengthSegments = 8;

        Vec3 perpendicular;
        // The reference axis switches from world Y to world X once |direction.y| reaches 0.99. A
        // reference almost parallel to the beam would give a near-zero vector that normalises
        // badly.
        if (Math.abs(direction.f_82480_) < 0.99) {
            perpendicular = direction.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        } else {
            perpendicular = direction.m_82537_(new Vec3(1.0, 0.0, 0.0)).m_82541_();
        }
        // perpendicular and up together span the circular cross-section, and every ring vertex is
        // cos·perpendicular + sin·up scaled by renderRadius.
        Vec3 up = direction.m_82537_(perpendicular).m_82541_();

        Vec3 startVec = direction.m_82490_(startOffset);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // Every vertex emitted below must come in groups of four to match QUADS, including the cap
        // triangles.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // 侧面粗圆柱
        for (int l = 0; l < lengthSegments; l++) {
            // Each section spans 60 / 8 = 7.5 units. For example, with startOffset 1.51, section l
            // = 0 covers 1.51 to 9.01 and section l = 7 covers 54.01 to 61.51.
            float t0 = startOffset + (l * length / lengthSegments);
            float t1 = startOffset + ((l + 1) * length / lengthSegments);
            Vec3 p0 = direction.m_82490_(t0);
            Vec3 p1 = direction.m_82490_(t1);

            for (int s = 0; s < circSegments; s++) {
                // The step is 2π / 12, so slice s runs from 30·s to 30·(s + 1) degrees and the
                // last slice ends back at the first angle.
                float angle0 = (float) (s * 2 * Math.PI / circSegments);
                float angle1 = (float) ((s + 1) * 2 * Math.PI / circSegments);

                Vec3 offset0 = perpendicular.m_82490_(Math.cos(angle0) * renderRadius).m_82549_(up.m_82490_(Math.sin(angle0) * renderRadius));
                Vec3 offset1 = perpendicular.m_82490_(Math.cos(angle1) * renderRadius).m_82549_(up.m_82490_(Math.sin(angle1) * renderRadius));

                // v0 and v1 lie on the near ring and v2 and v3 on the far ring, taken in order
                // around the quad's edge so it does not twist.
                Vec3 v0 = p0.m_82549_(offset0);
                Vec3 v1 = p0.m_82549_(offset1);
                Vec3 v2 = p1.m_82549_(offset1);
                Vec3 v3 = p1.m_82549_(offset0);

                buf.m_252986_(m, (float) v0.f_82479_, (float) v0.f_82480_, (float) v0.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
                buf.m_252986_(m, (float) v1.f_82479_, (float) v1.f_82480_, (float) v1.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
                buf.m_252986_(m, (float) v2.f_82479_, (float) v2.f_82480_, (float) v2.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
                buf.m_252986_(m, (float) v3.f_82479_, (float) v3.f_82480_, (float) v3.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            }
        }

        // 前端封口（QUADS 模式下以重复中心点构成三角形）
        Vec3 capCenter = startVec;
        for (int s = 0; s < circSegments; s++) {
            float angle0 = (float) (s * 2 * Math.PI / circSegments);
            float angle1 = (float) ((s + 1) * 2 * Math.PI / circSegments);
            Vec3 edge0 = perpendicular.m_82490_(Math.cos(angle0) * renderRadius).m_82549_(up.m_82490_(Math.sin(angle0) * renderRadius));
            Vec3 edge1 = perpendicular.m_82490_(Math.cos(angle1) * renderRadius).m_82549_(up.m_82490_(Math.sin(angle1) * renderRadius));
            Vec3 v0 = capCenter.m_82549_(edge0);
            Vec3 v1 = capCenter.m_82549_(edge1);
            // The centre is emitted first and last, with v1 before v0. The back cap uses the
            // mirrored order v0 before v1, so the two discs are wound in opposite directions.
            buf.m_252986_(m, (float) capCenter.f_82479_, (float) capCenter.f_82480_, (float) capCenter.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            buf.m_252986_(m, (float) v1.f_82479_, (float) v1.f_82480_, (float) v1.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            buf.m_252986_(m, (float) v0.f_82479_, (float) v0.f_82480_, (float) v0.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            buf.m_252986_(m, (float) capCenter.f_82479_, (float) capCenter.f_82480_, (float) capCenter.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
        }

        // 后端封口
        Vec3 backCapCenter = direction.m_82490_(startOffset + length);
        for (int s = 0; s < circSegments; s++) {
            float angle0 = (float) (s * 2 * Math.PI / circSegments);
            float angle1 = (float) ((s + 1) * 2 * Math.PI / circSegments);
            Vec3 edge0 = perpendicular.m_82490_(Math.cos(angle0) * renderRadius).m_82549_(up.m_82490_(Math.sin(angle0) * renderRadius));
            Vec3 edge1 = perpendicular.m_82490_(Math.cos(angle1) * renderRadius).m_82549_(up.m_82490_(Math.sin(angle1) * renderRadius));
            Vec3 v0 = backCapCenter.m_82549_(edge0);
            Vec3 v1 = backCapCenter.m_82549_(edge1);
            buf.m_252986_(m, (float) backCapCenter.f_82479_, (float) backCapCenter.f_82480_, (float) backCapCenter.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            buf.m_252986_(m, (float) v0.f_82479_, (float) v0.f_82480_, (float) v0.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            buf.m_252986_(m, (float) v1.f_82479_, (float) v1.f_82480_, (float) v1.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
            buf.m_252986_(m, (float) backCapCenter.f_82479_, (float) backCapCenter.f_82480_, (float) backCapCenter.f_82481_).m_6122_(0, 0, 0, 240).m_5752_();
        }

        // This draws all side and cap quads of this beam in one call, using the shader chosen
        // above.
        tess.m_85914_();

        poseStack.m_85849_();

        // Only blend and cull are reset here. Any other state set at the start stays as this
        // method left it for later renderers in the same stage.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }
}
