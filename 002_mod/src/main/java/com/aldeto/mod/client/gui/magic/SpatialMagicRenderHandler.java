/*
 * Keeps short-lived cut visuals queued by addCutEffect and draws them from one world-render event
 * handler, together with a growing textured disc for each player whose casting state reports
 * spatial magic. Events for any other stage return at once, so the work runs once per frame. Cut
 * effects live in a shared list that the handler ages itself, one step per 50 ms of wall-clock
 * time, and draws through a private builder that is flushed on the spot. Circle state comes from
 * SkillCastingManager, read directly for the local player and by entity id for everyone else, and
 * all circles share one batch that is flushed once after the player loop.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.SkillCastingManager;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * Client-side renderer for Spatial Magic:
 *
 * <ol>
 *   <li><b>Cut Effect</b> — a blade-like volume of crossed quads that shrinks and fades over ~0.25 s.</li>
 *   <li><b>Magic Circle</b> — a textured disc whose radius grows with the cast progress of every
 *       player casting spatial magic. It is drawn in front of the caster's face, or flat on the
 *       ground around the caster's feet in mode 6.</li>
 * </ol>
 *
 * <p>Both are drawn in the {@code AFTER_TRANSLUCENT_BLOCKS} world render stage.</p>
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class SpatialMagicRenderHandler {

    // ── Magic Circle texture ──────────────────────────────────────────────────
    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new ResourceLocation("aldeto", "textures/misc/spatial_magic_circle.png");

    // ── Per-cut active effect ──────────────────────────────────────────────────
    private static class ActiveCut {
        /**
         * World-space point the cut is anchored to; the drawn blade starts 0.25 blocks below it.
         */
        final Vec3   origin;
        final Vec3   direction;
        final double range;
        /**
         * Counts down by one per ageing step in onLevelRender, and the cut is dropped once it
         * reaches zero; divided by maxTicks it gives the fraction that drives both fade and width.
         */
        int remainingTicks;
        final int maxTicks;
        ActiveCut(Vec3 origin, Vec3 direction, double range, int ticks) {
            this.origin         = origin;
            // Callers may pass a direction of any length, but the end point is later found by
            // scaling this stored vector by range, so the blade's length in blocks relies on the
            // value prepared here.
            this.direction      = direction.m_82541_();
            this.range          = range;
            this.remainingTicks = ticks;
            this.maxTicks       = ticks;
        }
    }
    /**
     * Copy-on-write, so onLevelRender can remove finished cuts while iterating and addCutEffect
     * can add at any time without disturbing a loop in progress; each loop walks the snapshot
     * taken when it began.
     */
    private static final List<ActiveCut> ACTIVE_CUTS      = new CopyOnWriteArrayList<>();
    /**
     * Wall-clock millis of the last ageing step; starting at 0 means the first rendered frame ages
     * every queued cut at once.
     */
    private static       long            lastTickTime = 0;
    /** Builder shared by every frame's cut draw, so its native buffer is allocated only once. */
    private static final BufferBuilder   CUT_BUILDER  = new BufferBuilder(512);

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Registers a new cut visual on the client.
     *
     * @param origin    cut starting point in world space
     * @param direction look direction vector (not necessarily normalised)
     * @param range     cut length in blocks
     */
    public static void addCutEffect(Vec3 origin, Vec3 direction, double range) {
        // Five steps of 50 ms, but the first step can fall on the very next frame, so with steady
        // frames a cut is drawn for roughly 200 to 250 ms.
        ACTIVE_CUTS.add(new ActiveCut(origin, direction, range, 5)); // 5 ticks = 0.25 s
    }

    // =========================================================================
    // Render event
    // =========================================================================

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // Only this stage draws, so cuts and circles appear over translucent blocks and the ageing
        // below runs once per frame rather than once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        // Returning here also skips ageing, so queued cuts keep their remaining ticks, rather than
        // expiring, while this field is null.
        if (mc.f_91073_ == null) return;

        // ── Tick active cut effects (only while game is running) ──────────────
        if (!mc.m_91104_()) {
            long now = System.currentTimeMillis();
            // Ageing is driven by frames: at most one step per frame, so if frames come more than
            // 50 ms apart a cut lasts longer than 250 ms, and if this stage is not rendered it
            // never expires.
            if (now - lastTickTime >= 50) {
                lastTickTime = now;
                for (ActiveCut cut : ACTIVE_CUTS) {
                    cut.remainingTicks--;
                    // Removing during the loop is allowed because the copy-on-write iterator walks
                    // a snapshot; later frames start from fresh snapshots that no longer contain
                    // the cut.
                    if (cut.remainingTicks <= 0) ACTIVE_CUTS.remove(cut);
                }
            }
        }

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();

        // Magic circle translucent texture render type
        RenderType   translucentType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        // The circle consumer is fetched before the cut pass; cuts go to a separate buffer source,
        // so nothing in between ends this batch before the player loop fills it.
        VertexConsumer vertexConsumer = bufferSource.m_6299_(translucentType);

        PoseStack poseStack  = event.getPoseStack();
        // Every pose below is first translated by the negation of this position, so vertices can
        // be given in world coordinates and still land relative to the camera.
        Vec3      cameraPos  = mc.f_91063_.m_109153_().m_90583_();
        boolean   hasRenderedAnything = false;

        // =====================================================================
        // 1. Draw Cut Effects
        // =====================================================================
        if (!ACTIVE_CUTS.isEmpty()) {
            BufferBuilder localBuilder    = CUT_BUILDER;
            // Cuts use their own buffer source over CUT_BUILDER instead of the shared one, so the
            // blade batch can be ended right after the loop without touching the circle batch.
            MultiBufferSource.BufferSource isolatedSource = MultiBufferSource.m_109898_(localBuilder);
            VertexConsumer bladeConsumer  = isolatedSource.m_6299_(RenderType.m_110502_());

            // Each cut pushes, translates and pops, so the event's pose stack leaves this loop
            // unchanged.
            for (ActiveCut cut : ACTIVE_CUTS) {
                poseStack.m_85836_();
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                Matrix4f matrix = poseStack.m_85850_().m_252922_();

                float progress = (float) cut.remainingTicks / (float) cut.maxTicks;
                // Alpha is 35 plus a share of 220: with maxTicks 5, remaining 5 gives progress 1
                // and alpha 255, while remaining 1 gives 0.2, round(44) + 35 = 79; the +35 floor
                // keeps the last drawn step visible.
                int   alpha    = Math.round(progress * 220) + 35;

                Vec3 start = cut.origin.m_82520_(0.0, -0.25, 0.0);
                // The blade runs from start along the direction for the full range, so its length
                // does not shrink with progress; only its width does.
                Vec3 end   = start.m_82549_(cut.direction.m_82490_(cut.range));

                // Points from the blade's start toward the camera, so the cross-section axes below
                // are chosen relative to the viewer.
                Vec3 viewDir = new Vec3(
                        cameraPos.f_82479_ - start.f_82479_,
                        cameraPos.f_82480_ - start.f_82480_,
                        cameraPos.f_82481_ - start.f_82481_).m_82541_();

                Vec3 rightVec = cut.direction.m_82537_(viewDir).m_82541_();
                // A near-zero result means the direction lines up with viewDir; the fallback swaps
                // and negates two components and zeroes the middle one, which is non-zero unless
                // the direction has only its middle component.
                if (rightVec.m_82556_() < 1e-3) rightVec =
                        new Vec3(-cut.direction.f_82481_, 0, cut.direction.f_82479_).m_82541_();

                // Derived from both the direction and rightVec, giving a second cross-section axis
                // for the crossed planes.
                Vec3 upVec = cut.direction.m_82537_(rightVec).m_82541_();

                // Half-width of the wide quads: 0.85 blocks on the first frame, shrinking linearly
                // to 0.17 at progress 0.2; the narrow quads use 15% of it, about 0.13 and then
                // 0.03.
                double thickness = 0.85 * progress;
                double edgeThickness = thickness * 0.15;

                // Each quad below spans start to end, offset along one axis: the wide vertical and
                // narrow horizontal quads share the upVec plane, and the wide horizontal and
                // narrow vertical quads share the rightVec plane, so each plane shows a wide body
                // with a brighter narrow core. Vertices run start-minus, start-plus, end-plus,
                // end-minus so each outline is unbroken, and the colour moves from the start
                // colours to (40, 5, 90) at the end.
                Vec3 verticalWidthVec = upVec.m_82490_(thickness);
                Vec3 verticalThicknessVec = rightVec.m_82490_(edgeThickness);
                Vec3 horizontalWidthVec = rightVec.m_82490_(thickness);
                Vec3 horizontalThicknessVec = upVec.m_82490_(edgeThickness);

                // Vertical plane
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ - verticalWidthVec.f_82479_), (float) (start.f_82480_ - verticalWidthVec.f_82480_), (float) (start.f_82481_ - verticalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ + verticalWidthVec.f_82479_), (float) (start.f_82480_ + verticalWidthVec.f_82480_), (float) (start.f_82481_ + verticalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ + verticalWidthVec.f_82479_), (float) (end.f_82480_ + verticalWidthVec.f_82480_), (float) (end.f_82481_ + verticalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ - verticalWidthVec.f_82479_), (float) (end.f_82480_ - verticalWidthVec.f_82480_), (float) (end.f_82481_ - verticalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

                // Perpendicular vertical plane
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ - verticalThicknessVec.f_82479_), (float) (start.f_82480_ - verticalThicknessVec.f_82480_), (float) (start.f_82481_ - verticalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ + verticalThicknessVec.f_82479_), (float) (start.f_82480_ + verticalThicknessVec.f_82480_), (float) (start.f_82481_ + verticalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ + verticalThicknessVec.f_82479_), (float) (end.f_82480_ + verticalThicknessVec.f_82480_), (float) (end.f_82481_ + verticalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ - verticalThicknessVec.f_82479_), (float) (end.f_82480_ - verticalThicknessVec.f_82480_), (float) (end.f_82481_ - verticalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

                // Horizontal plane
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ - horizontalWidthVec.f_82479_), (float) (start.f_82480_ - horizontalWidthVec.f_82480_), (float) (start.f_82481_ - horizontalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ + horizontalWidthVec.f_82479_), (float) (start.f_82480_ + horizontalWidthVec.f_82480_), (float) (start.f_82481_ + horizontalWidthVec.f_82481_)).m_6122_(150, 40, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ + horizontalWidthVec.f_82479_), (float) (end.f_82480_ + horizontalWidthVec.f_82480_), (float) (end.f_82481_ + horizontalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ - horizontalWidthVec.f_82479_), (float) (end.f_82480_ - horizontalWidthVec.f_82480_), (float) (end.f_82481_ - horizontalWidthVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

                // Perpendicular horizontal plane
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ - horizontalThicknessVec.f_82479_), (float) (start.f_82480_ - horizontalThicknessVec.f_82480_), (float) (start.f_82481_ - horizontalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (start.f_82479_ + horizontalThicknessVec.f_82479_), (float) (start.f_82480_ + horizontalThicknessVec.f_82480_), (float) (start.f_82481_ + horizontalThicknessVec.f_82481_)).m_6122_(220, 110, 255, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ + horizontalThicknessVec.f_82479_), (float) (end.f_82480_ + horizontalThicknessVec.f_82480_), (float) (end.f_82481_ + horizontalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();
                bladeConsumer.m_252986_(matrix, (float) (end.f_82479_ - horizontalThicknessVec.f_82479_), (float) (end.f_82480_ - horizontalThicknessVec.f_82480_), (float) (end.f_82481_ - horizontalThicknessVec.f_82481_)).m_6122_(40, 5, 90, alpha).m_5752_();

                poseStack.m_85849_();
            }
            // Ends the isolated batch now, so the blades are drawn within this stage and before
            // the circles.
            isolatedSource.m_109911_(); // Force immediate explicit isolated draw
        }

        // =====================================================================
        // 2. Draw Magic Circle for every player casting spatial magic
        //
        //    The disc radius and texture coverage grow with the cast progress.
        //    Mode 6 lays the disc flat on the ground around the caster's feet
        //    (normal = +Y); other modes place it upright in front of the
        //    caster's eyes, facing along the look direction.
        // =====================================================================
        for (Player targetPlayer : mc.f_91073_.m_6907_()) {
            if (targetPlayer == null) continue;

            boolean isCastingSpatialMagic;
            int elapsedTicks;
            int requiredTicks;
            int castingMode;

            // The local player's cast is held in SkillCastingManager's static state; other players
            // are looked up by entity id, and a missing state leaves zeroed values and a skipped
            // player.
            if (targetPlayer == mc.f_91074_) {
                isCastingSpatialMagic = "spatial_magic".equals(SkillCastingManager.getSkillName()) && SkillCastingManager.isCasting();
                elapsedTicks          = SkillCastingManager.getElapsedTicks();
                requiredTicks         = SkillCastingManager.getRequiredTicks();
                castingMode           = SkillCastingManager.getModeIndex();
            } else {
                SkillCastingManager.OtherPlayerCastingState state = SkillCastingManager.getOtherPlayerCasting(targetPlayer.m_19879_());
                isCastingSpatialMagic = state != null && state.isActive() && "spatial_magic".equals(state.getSkillName());
                elapsedTicks  = state != null ? state.getElapsedTicks() : 0;
                requiredTicks = state != null ? state.getRequiredTicks() : 0;
                castingMode   = state != null ? state.getModeIndex() : 0;
            }
            if (!isCastingSpatialMagic) continue;
            float currentTicks = elapsedTicks;
            float maxTicks     = requiredTicks;
            // A required duration of zero or less would make the division below meaningless, so 40
            // ticks is used instead.
            if (maxTicks <= 0.0f) maxTicks = 40.0f; // fallback duration

            float smoothTicks = currentTicks + event.getPartialTick();
            // Adding the partial tick smooths growth between ticks, and clamping holds the disc at
            // full size once elapsed passes required. Example: elapsed 10, partial 0.5, required
            // 20 gives 10.5 / 20 = 0.525.
            float progress    = Mth.m_14036_(smoothTicks / maxTicks, 0.0f, 1.0f);

            poseStack.m_85836_();

            if (castingMode == 6) {  // circle on the ground at the caster's feet
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                Vec3 feetPos = targetPlayer.m_20318_(event.getPartialTick());
                poseStack.m_85837_(feetPos.f_82479_, feetPos.f_82480_, feetPos.f_82481_);

                // Full ground radius in blocks; at progress 0.525 the disc reaches about 1.31
                // blocks.
                float maxRadius = 2.5f;
                // Render slightly above ground (0.02 blocks high) to prevent Z-fighting
                float circleY = 0.02f; 
                int segments = 64;
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                // Light is sampled once for the caster's position and shared by every vertex of
                // the disc.
                int packedLight = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());

                // Each of the 64 wedges is sent as four vertices with the centre repeated, so the
                // four-vertex primitive collapses to the triangle centre, edge0, edge1. Texture
                // coordinates scale with progress like the radius, so the image is revealed from
                // its centre outward instead of being shrunk: at progress 0.5 only the inner half
                // of the texture is shown.
                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);
                    
                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);
                    
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0.0f, circleY, 0.0f, 0.5f, 0.5f);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, circleY, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, circleY, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0.0f, circleY, 0.0f, 0.5f, 0.5f);
                }
            } else {
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                Vec3 eyePos = targetPlayer.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

                // Rotating by the interpolated yaw and then pitch turns the local frame to follow
                // the caster's view; the order matters, since pitch has to tilt about the
                // already-turned axis.
                float yaw = targetPlayer.m_5675_(event.getPartialTick());
                float pitch = targetPlayer.m_5686_(event.getPartialTick());
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180f));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

                // Set Z axis to negative for front of caster 
                boolean isFirstPerson = targetPlayer == mc.f_91074_ &&
                        mc.f_91066_.m_92176_().m_90612_();
                double faceOffset;
                if (isFirstPerson) {
                    faceOffset = -0.5; // closer to the camera in first person
                } else {
                    faceOffset = -1.5;
                }
                // Moves the disc along the rotated Z axis so it sits ahead of the eyes: 0.5 blocks
                // for the local first-person view, 1.5 otherwise.
                poseStack.m_85837_(0, 0, faceOffset);

                // Full upright radius, much smaller than the ground disc, grown by progress in the
                // same way.
                float maxRadius = 0.675f;
                int segments = 64;
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int packedLight = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());
                // About 70% opacity in first person, so the disc close to the camera hides less of
                // the view.
                int alpha = isFirstPerson ? 178 : 255;

                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);
                    
                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);
                    
                    // Same four-vertex wedge layout and progress-scaled texture reveal as the
                    // ground disc, but in the rotated X-Y plane with z fixed at 0.
                    emitVertex(vertexConsumer, matrix, packedLight, 0.0f, 0.0f, 0.5f, 0.5f, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, 0.0f, 0.0f, 0.5f, 0.5f, alpha);
                }
            }
            poseStack.m_85849_();
            // Marks the shared circle batch as non-empty so it is flushed below.
            hasRenderedAnything = true;
        }

        // Flush the circle batch
        if (hasRenderedAnything) {
            // Only the circle render type is ended here; other batches in the shared buffer source
            // are left for the renderer to flush.
            bufferSource.m_109912_(translucentType);
        }
    }

    // Vertex helpers for Magic Circle rendering
    private static void emitVertex(VertexConsumer vc, Matrix4f matrix, int packedLight, float x, float y, float u, float v, int alpha) {
        // Vertex for the upright disc: z is 0 in the rotated frame, the colour is white with the
        // given alpha so the texture shows unchanged, and the normal points along -Z, the side
        // faceOffset moved the disc toward.
        vc.m_252986_(matrix, x, y, 0.0f)
          .m_6122_(255, 255, 255, alpha)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0.0f, 0.0f, -1.0f)
          .m_5752_();
    }

    /**
     * Ground-disc counterpart of emitVertex: it takes a full x, y, z position, is fully opaque and
     * uses an upward normal.
     */
    private static void emitVertexFlat(VertexConsumer vc, Matrix4f matrix, int packedLight, float x, float y, float z, float u, float v) {
        vc.m_252986_(matrix, x, y, z)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0.0f, 1.0f, 0.0f)
          .m_5752_();
    }
}
