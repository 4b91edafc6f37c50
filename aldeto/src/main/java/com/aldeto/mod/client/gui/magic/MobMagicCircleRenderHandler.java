/*
 * Draws growing magic circle discs around living mobs that the casting manager tracks, during the
 * client's level render just after translucent blocks. For each tracked mob with an active cast
 * and a skill id that has a texture, the handler turns cast ticks into a progress value from 0 to
 * 1. It then picks one of three layouts: a flat disc at the feet, a disc facing out from the eyes,
 * or, for seismic mode 4, that eye disc plus small discs behind the mob. All geometry goes through
 * the two vertex helpers into per-texture buffers of one shared buffer source, and the seven
 * texture batches are flushed together once at the end of the frame.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.MobCastingManager;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders magic circle textures for mobs that are casting skills,
 * via RenderLevelStageEvent.
 *
 * Circle positions:
 * - Most skills: circle in front of the mob's face
 * - Seismic mode 4: circle in front of the face plus small circles behind the mob
 *   (spawned progressively over the cast)
 * - Dark mode 4, Shadow mode 4/5, Terrain mode 3: big circle on the ground
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class MobMagicCircleRenderHandler {

    // ===================================================================
    // Texture map
    // ===================================================================
    private static final Map<String, ResourceLocation> MAGIC_CIRCLE_TEXTURES = new HashMap<>();

    static {
        // Keys are the skill ids read from the casting state, and a skill id with no entry here
        // gets no circle. The flush at the end of onLevelRender lists these seven keys by hand, so
        // the map and that list have to match.
        MAGIC_CIRCLE_TEXTURES.put("seismic_magic", new ResourceLocation("aldeto", "textures/misc/seismic_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("dark_magic", new ResourceLocation("aldeto", "textures/misc/dark_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("black_magic", new ResourceLocation("aldeto", "textures/misc/black_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("terrain_magic", new ResourceLocation("aldeto", "textures/misc/terrain_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("shadow_magic", new ResourceLocation("aldeto", "textures/misc/shadow_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("earth_magic", new ResourceLocation("aldeto", "textures/misc/earth_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("spatial_magic", new ResourceLocation("aldeto", "textures/misc/spatial_magic_circle.png"));
    }

    // ===================================================================
    // Get entity scale
    // ===================================================================
    private static float getEntityScale(LivingEntity entity) {
        // Looks up a public field named RENDER_SCALE on the runtime class or its supertypes and
        // reads it with a null receiver, so only a static field yields a value. A missing field,
        // an instance field, or a type that cannot widen to float all throw and fall back to 1.0.
        // Every radius and offset below is multiplied by this scale; for example, 2.0 turns the
        // 0.675 face radius into 1.35.
        try {
            // Reflection to check if entity has a static RENDER_SCALE field
            Field field = entity.getClass().getField("RENDER_SCALE");
            return field.getFloat(null);
        } catch (Exception e) {
            return 1.0f;
        }
    }

    // ===================================================================
    // Circle placement logic
    // ===================================================================

    /**
     * Whether this skill's mode-specific circle is a ground circle at entity's feet.
     */
    private static boolean isGroundCircleMode(String skillId, int modeIndex) {
        // Any other skill and mode pair, such as dark_magic mode 3, falls through to the seismic
        // check and then to the face circle.
        return (skillId.equals("dark_magic") && modeIndex == 4)
            || (skillId.equals("shadow_magic") && (modeIndex == 4 || modeIndex == 5))
            || (skillId.equals("terrain_magic") && modeIndex == 3);
    }

    /**
     * Whether this skill is seismic_magic mode 4 (face circle plus dynamic small circles).
     */
    private static boolean isSeismicMode4(String skillId, int modeIndex) {
        // Tested only after the ground test fails; a true result draws the face circle first and
        // then the small circles behind the mob.
        return skillId.equals("seismic_magic") && modeIndex == 4;
    }

    // ===================================================================
    // Render event
    // ===================================================================
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // The event fires once per render stage, so without this filter the circles would be
        // queued several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // With no client level there are no entities to look up.
        if (mc.f_91073_ == null) {
            return;
        }

        // Clean up stale entries
        MobCastingManager.cleanupStale();

        // Every circle shares this buffer source, and nothing queued into it is drawn until the
        // explicit flush at the end.
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // Each branch first subtracts this camera position and then adds a world position, which
        // places world coordinates relative to the camera for the event's pose stack.
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // Gates the final flush, so frames with no circle skip all seven batch calls.
        boolean hasRenderedAnything = false;

        // An id that no longer resolves in the client level, resolves to a non-living entity, or
        // belongs to a dead mob is skipped without changing the manager.
        for (Integer entityId : MobCastingManager.getTrackedEntityIds()) {
            Entity entity = mc.f_91073_.m_6815_(entityId);
            if (!(entity instanceof LivingEntity livingEntity)) continue;
            if (!livingEntity.m_6084_()) continue;

            MobCastingManager.MobCastingState state = MobCastingManager.getMobCasting(entityId);
            if (state == null || !state.isActive()) continue;

            String skillId = state.getSkillId();
            ResourceLocation texture = MAGIC_CIRCLE_TEXTURES.get(skillId);
            // A skill id with no texture entry is skipped before any buffer is requested.
            if (texture == null) continue;

            int castingTicks = state.getCastingTicks();
            int maxCastingTicks = state.getMaxCastingTicks();
            int modeIndex = state.getModeIndex();

            // A zero or negative maximum would divide by zero or flip the sign, so a 100 tick cast
            // is assumed instead.
            if (maxCastingTicks <= 0) maxCastingTicks = 100;
            float continuousTime = castingTicks + event.getPartialTick();
            // The partial tick smooths growth between game ticks. For example, 50 ticks plus 0.5
            // partial over a 100 tick cast gives 0.505, and a cast running past its maximum is
            // clamped to 1.
            float progress = Mth.m_14036_(continuousTime / (float)maxCastingTicks, 0.0f, 1.0f);

            float entityScale = getEntityScale(livingEntity);

            // Get texture buffer
            RenderType renderType = RenderType.m_110473_(texture);
            // The buffer is requested per mob, so mobs casting different skills write into
            // separate texture batches of the same source.
            VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

            PoseStack poseStack = event.getPoseStack();
            // Light is sampled once at the mob's block and reused for every vertex of the ground
            // and face discs.
            int packedLight = LevelRenderer.m_109541_(livingEntity.m_9236_(), livingEntity.m_20183_());
            // 64 wedges of about 5.6 degrees each approximate the round outline.
            int segments = 64;

            if (isGroundCircleMode(skillId, modeIndex)) {
                // ============================================
                // Ground circle at entity's feet
                // ============================================
                poseStack.m_85836_();
                // The pose pushed just above is popped after this mob's disc, so each mob starts
                // again from the event's pose.
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

                // Position at entity feet, +0.02 Y offset for terrain mode 3
                if (skillId.equals("terrain_magic") && modeIndex == 3) {
                    Vec3 feetPos = livingEntity.m_20182_();
                    // Terrain mode 3 lifts the whole pose by 0.02 times scale and draws at circleY
                    // 0. The other ground modes lift by a fixed 0.02 through circleY. Only
                    // terrain's lift scales, giving 0.04 for a scale 2 mob.
                    poseStack.m_85837_(feetPos.f_82479_, feetPos.f_82480_ + 0.02 * entityScale, feetPos.f_82481_);
                } else {
                    Vec3 feetPos = livingEntity.m_20182_();
                    poseStack.m_85837_(feetPos.f_82479_, feetPos.f_82480_, feetPos.f_82481_);
                }

                float maxRadius;
                float circleY;

                if (skillId.equals("terrain_magic") && modeIndex == 3) {
                    // terrain mode 3: Y=0.0, radius=2.0
                    maxRadius = 2.0f * entityScale;
                    circleY = 0.0f;
                } else {
                    // dark/shadow mode 4,5: Y=0.02, radius=2.5
                    maxRadius = 2.5f * entityScale;
                    circleY = 0.02f;
                }

                // Ground circle: upward-facing quad
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                // Each wedge is four vertices: the centre, two rim points and the centre again, so
                // one quad collapses into a triangular slice of the disc.
                for (int i = 0; i < segments; i++) {
                    float angle1 = (float) (2 * Math.PI * i / segments);
                    float angle2 = (float) (2 * Math.PI * (i + 1) / segments);

                    float x1 = (float) Math.cos(angle1);
                    float z1 = (float) Math.sin(angle1);
                    float x2 = (float) Math.cos(angle2);
                    float z2 = (float) Math.sin(angle2);

                    emitVertexFlat(vertexConsumer, matrix, packedLight,
                        0, circleY, 0, 0.5f, 0.5f);
                    // Texture coordinates shrink with progress just as the positions do, so the
                    // image is revealed from its centre outward rather than squeezed. At progress
                    // 0.5 the rim samples u from 0.25 to 0.75, which is the middle half of the
                    // texture.
                    emitVertexFlat(vertexConsumer, matrix, packedLight,
                        x1 * maxRadius * progress, circleY, z1 * maxRadius * progress,
                        0.5f + x1 * 0.5f * progress, 0.5f + z1 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight,
                        x2 * maxRadius * progress, circleY, z2 * maxRadius * progress,
                        0.5f + x2 * 0.5f * progress, 0.5f + z2 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight,
                        0, circleY, 0, 0.5f, 0.5f);
                }

                poseStack.m_85849_();
                hasRenderedAnything = true;

            } else if (isSeismicMode4(skillId, modeIndex)) {
                // ============================================
                // Seismic magic mode 4: small circle in front of face
                // ============================================
                poseStack.m_85836_();
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

                // The interpolated eye position keeps the circle at head height smoothly between
                // ticks.
                Vec3 eyePos = livingEntity.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

                float yaw = livingEntity.m_5675_(event.getPartialTick());
                float pitch = livingEntity.m_5686_(event.getPartialTick());
                // Yaw is applied before pitch, so pitch tilts around the already turned horizontal
                // axis. The local Z axis therefore follows both the mob's heading and its pitch.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

                // The disc sits 1.5 times scale along the rotated local Z axis, away from the
                // eyes.
                double faceOffset = -1.5 * entityScale;
                poseStack.m_85837_(0, 0, faceOffset);

                // Size, growth and vertex loop are the same as in the default face circle branch.
                float maxRadius = 0.675f * entityScale;

                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                for (int i = 0; i < segments; i++) {
                    float angle1 = (float) (2 * Math.PI * i / segments);
                    float angle2 = (float) (2 * Math.PI * (i + 1) / segments);

                    float x1 = (float) Math.cos(angle1);
                    float y1 = (float) Math.sin(angle1);
                    float x2 = (float) Math.cos(angle2);
                    float y2 = (float) Math.sin(angle2);

                    // Alpha 200 out of 255 leaves the vertical circles partly transparent, unlike
                    // the ground disc, which uses 255.
                    emitVertex(vertexConsumer, matrix, packedLight,
                        0, 0, 0.5f, 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, packedLight,
                        x1 * maxRadius * progress, y1 * maxRadius * progress,
                        0.5f + x1 * 0.5f * progress, 0.5f + y1 * 0.5f * progress, 200);
                    emitVertex(vertexConsumer, matrix, packedLight,
                        x2 * maxRadius * progress, y2 * maxRadius * progress,
                        0.5f + x2 * 0.5f * progress, 0.5f + y2 * 0.5f * progress, 200);
                    emitVertex(vertexConsumer, matrix, packedLight,
                        0, 0, 0.5f, 0.5f, 200);
                }

                poseStack.m_85849_();
                hasRenderedAnything = true;

                // ============================================
                // Seismic magic mode 4: also render small circles behind the mob
                // ============================================
                Vec3 lookVec = livingEntity.m_20252_(event.getPartialTick());
                // The look vector is flattened to the ground plane and renormalised, so the mob's
                // pitch does not tilt where the small circles go.
                Vec3 horizontalLook = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
                Vec3 behindDir = new Vec3(-horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
                // The cross product of the flat look and world up gives a horizontal side vector,
                // used only for the sideways spread.
                Vec3 right = horizontalLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();

                // Get skill level for spear count
                int skillLevel = 1;
                if (livingEntity instanceof EarthDragonAraba araba) {
                    // Only this dragon type supplies a seismic_magic level. Any other mob, or a
                    // dragon without that key, counts as level 1.
                    skillLevel = araba.getMobSkills().getOrDefault("seismic_magic", 1);
                }
                // Integer division applies here: level 1 gives 3 circles, level 4 gives 5, and
                // level 10 or higher is capped at 8.
                int maxSpears = Math.min(8, 3 + skillLevel / 2);

                // Spawn circles as casting progresses (1:1 with spear count)
                int expectedCount = Math.min(maxSpears, (int)(progress * maxSpears) + 1);

                Vec3 mobPos = livingEntity.m_20182_();

                // Use deterministic random based on entity UUID
                Random rng = new Random(livingEntity.m_20148_().getLeastSignificantBits());

                EntityDimensions mobDims = livingEntity.m_6972_(Pose.STANDING);
                // Distances scale against a 0.6 by 1.8 standing box, so a mob 1.2 wide doubles the
                // back distance and the sideways spread.
                float mobWidthScale = mobDims.f_20377_ / 0.6f;
                float mobHeightScale = mobDims.f_20378_ / 1.8f;

                // Yaw derived from the horizontal look direction, used to orient the circles
                float circleYaw = (float) Math.toDegrees(Math.atan2(-horizontalLook.f_82479_, -horizontalLook.f_82481_));

                for (int i = 0; i < expectedCount; i++) {
                    // The angle lies within plus or minus 0.4π (72 degrees). Its sine times 1.5
                    // gives a sideways shift of up to about 1.43 times the width factor.
                    double randomAngle = (rng.nextDouble() - 0.5) * Math.PI * 0.8;
                    // The back distance is 1.5 to 3.0 and the height above the feet is 1.0 to 3.0,
                    // each multiplied by the width or height factor.
                    double randomDist = (1.5 + rng.nextDouble() * 1.5) * mobWidthScale;
                    double randomHeight = (1.0 + rng.nextDouble() * 2.0) * mobHeightScale;

                    Vec3 circlePos = mobPos
                        .m_82549_(behindDir.m_82490_(randomDist))
                        .m_82549_(right.m_82490_(Math.sin(randomAngle) * 1.5 * mobWidthScale))
                        .m_82520_(0, randomHeight, 0);

                    // Render small circle at this position
                    poseStack.m_85836_();
                    poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                    poseStack.m_85837_(circlePos.f_82479_, circlePos.f_82480_, circlePos.f_82481_);

                    // Orient by the look-derived yaw
                    poseStack.m_252781_(Axis.f_252436_.m_252977_(circleYaw));

                    // Small circles ignore progress: each appears at its full 0.35 times scale
                    // radius with the whole texture mapped, and uses half the segment count of the
                    // large discs.
                    float smallRadius = 0.35f * entityScale;
                    int smallSegments = 32;

                    Matrix4f smallMatrix = poseStack.m_85850_().m_252922_();
                    // Light is sampled at each small circle's own block, not at the mob's block,
                    // because these circles float away from the mob.
                    int smallLight = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(circlePos));
                    for (int s = 0; s < smallSegments; s++) {
                        float a1 = (float) (2 * Math.PI * s / smallSegments);
                        float a2 = (float) (2 * Math.PI * (s + 1) / smallSegments);
                        float x1 = (float) Math.cos(a1);
                        float y1 = (float) Math.sin(a1);
                        float x2 = (float) Math.cos(a2);
                        float y2 = (float) Math.sin(a2);

                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                            0, 0, 0.5f, 0.5f, 200);
                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                            x1 * smallRadius, y1 * smallRadius,
                            0.5f + x1 * 0.5f, 0.5f + y1 * 0.5f, 200);
                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                            x2 * smallRadius, y2 * smallRadius,
                            0.5f + x2 * 0.5f, 0.5f + y2 * 0.5f, 200);
                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                            0, 0, 0.5f, 0.5f, 200);
                    }

                    // Each small circle pushes and pops its own pose, so the next circle starts
                    // again from the event's camera pose.
                    poseStack.m_85849_();
                    hasRenderedAnything = true;
                }

            } else {
                // ============================================
                // Default: circle in front of the mob's face
                // ============================================
                poseStack.m_85836_();
                // This uses the same transform chain as the seismic face circle: camera offset,
                // eye position, yaw, then pitch, then a shift of 1.5 times scale along local Z.
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

                // Position at mob's eyes, rotated to its view direction
                Vec3 eyePos = livingEntity.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

                float yaw = livingEntity.m_5675_(event.getPartialTick());
                float pitch = livingEntity.m_5686_(event.getPartialTick());
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw - 180));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));

                double faceOffset = -1.5 * entityScale;
                poseStack.m_85837_(0, 0, faceOffset);

                float maxRadius = 0.675f * entityScale;

                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                for (int i = 0; i < segments; i++) {
                    float angle1 = (float) (2 * Math.PI * i / segments);
                    float angle2 = (float) (2 * Math.PI * (i + 1) / segments);

                    float x1 = (float) Math.cos(angle1);
                    float y1 = (float) Math.sin(angle1);
                    float x2 = (float) Math.cos(angle2);
                    float y2 = (float) Math.sin(angle2);

                    emitVertex(vertexConsumer, matrix, packedLight,
                        0, 0, 0.5f, 0.5f, 200);
                    // At full progress the rim reaches 0.675 times scale and samples the whole
                    // texture. At progress 0 every vertex sits at the centre, so nothing is
                    // visible.
                    emitVertex(vertexConsumer, matrix, packedLight,
                        x1 * maxRadius * progress, y1 * maxRadius * progress,
                        0.5f + x1 * 0.5f * progress, 0.5f + y1 * 0.5f * progress, 200);
                    emitVertex(vertexConsumer, matrix, packedLight,
                        x2 * maxRadius * progress, y2 * maxRadius * progress,
                        0.5f + x2 * 0.5f * progress, 0.5f + y2 * 0.5f * progress, 200);
                    emitVertex(vertexConsumer, matrix, packedLight,
                        0, 0, 0.5f, 0.5f, 200);
                }

                poseStack.m_85849_();
                hasRenderedAnything = true;
            }
        }

        // Flush all circle textures with correct per-texture buffers
        if (hasRenderedAnything) {
            // Each texture's render type is requested again and its batch ended, which draws
            // everything queued for that texture this frame. All seven are ended even if only one
            // skill was drawn.
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("seismic_magic")));
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("dark_magic")));
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("black_magic")));
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("terrain_magic")));
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("shadow_magic")));
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("earth_magic")));
            bufferSource.m_109912_(RenderType.m_110473_(MAGIC_CIRCLE_TEXTURES.get("spatial_magic")));
        }
    }

    // ===================================================================
    // Vertex emitter helper (normal points toward -Z)
    // ===================================================================
    private static void emitVertex(VertexConsumer vc, Matrix4f matrix, int packedLight,
                                   float x, float y, float u, float v, int alpha) {
        // Writes a vertex in the z = 0 plane of the given pose, coloured white with the given
        // alpha so the texture colours pass through unchanged. It uses no overlay and a fixed
        // normal of (0, 0, -1).
        vc.m_252986_(matrix, x, y, 0)
          .m_6122_(255, 255, 255, alpha)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 0, -1)
          .m_5752_();
    }

    // ===================================================================
    // Horizontal vertex emitter (normal points up, +Y)
    // ===================================================================
    private static void emitVertexFlat(VertexConsumer vc, Matrix4f matrix, int packedLight,
                                        float x, float y, float z, float u, float v) {
        // Differs from emitVertex in three ways: it takes a Z coordinate, it is always fully
        // opaque, and it sets the normal straight up for the horizontal ground disc.
        vc.m_252986_(matrix, x, y, z)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(packedLight)
          .m_5601_(0, 1, 0)
          .m_5752_();
    }
}
