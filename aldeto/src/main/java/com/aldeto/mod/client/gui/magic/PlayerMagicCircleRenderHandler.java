/*
 * Draws a textured, translucent magic circle in the world for every player whose active casting
 * state names a skill with a registered texture, once per frame at the after-translucent-blocks
 * stage. Active states of the local player and of other players are copied into CircleJob
 * snapshots, and each job becomes a disc fan whose radius and revealed texture area grow with
 * interpolated cast progress. A fixed set of skill and mode pairs lays the disc flat at the
 * caster's feet, and every other mode stands it in front of the caster's eyes, turned with yaw and
 * pitch. The buffers for all circle textures are flushed once, after all players are drawn.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.SkillCastingManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家魔法发射时的魔法阵渲染处理器
 * 使用 RenderLevelStageEvent 在世界空间中渲染魔法阵
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class PlayerMagicCircleRenderHandler {

    // 魔法阵纹理映射（按技能名称）
    private static final java.util.Map<String, ResourceLocation> MAGIC_CIRCLE_TEXTURES = new java.util.HashMap<>();

    static {
        // Only skills with a key here get a circle: the loop below skips any state whose skill
        // name is missing, and the same values drive the final flush.
        MAGIC_CIRCLE_TEXTURES.put("earth_magic", new ResourceLocation("aldeto", "textures/misc/earth_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("healing_magic", new ResourceLocation("aldeto", "textures/misc/healing_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("black_magic", new ResourceLocation("aldeto", "textures/misc/black_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("dark_magic", new ResourceLocation("aldeto", "textures/misc/dark_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("shadow_magic", new ResourceLocation("aldeto", "textures/misc/shadow_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("terrain_magic", new ResourceLocation("aldeto", "textures/misc/terrain_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("spatial_magic", new ResourceLocation("aldeto", "textures/misc/spatial_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("seismic_magic", new ResourceLocation("aldeto", "textures/misc/seismic_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("poison_magic", new ResourceLocation("aldeto", "textures/misc/poison_magic_circle.png"));
        MAGIC_CIRCLE_TEXTURES.put("recovery_magic", new ResourceLocation("aldeto", "textures/misc/recovery_magic_circle.png"));
    }

    /** 判断某个法术模式是否为"地面阵"模式（水平展示在地上） */
    private static boolean isGroundCircleMode(String skillId, int modeIndex) {
        // Mode numbers are matched per skill, and any other skill or mode gets the upright circle
        // that follows the caster's view. For example, shadow_magic modes 4 and 5 are ground
        // circles, while its mode 3 and every earth_magic mode are not.
        return (skillId.equals("black_magic") && modeIndex == 5)
            || (skillId.equals("dark_magic") && modeIndex == 4)
            || (skillId.equals("shadow_magic") && (modeIndex == 4 || modeIndex == 5))
            || (skillId.equals("terrain_magic") && modeIndex == 3)
            || (skillId.equals("spatial_magic") && modeIndex == 6);
    }

    /**
     * 在世界渲染阶段渲染魔法阵
     */
    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // 只在半透明方块渲染阶段执行
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // The event fires for every stage, so drawing at this one stage only keeps each circle
            // from being emitted several times per frame.
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded level there are no players to iterate and no light to sample.
        if (mc.f_91073_ == null) return;

        // Runs before any state is read, so the lists gathered below are the ones left after it.
        SkillCastingManager.cleanupStale();

        // 渲染所有正在施法的魔法阵（本地玩家 + 其他玩家）
        net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();
        net.minecraft.world.phys.Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // Lets the final flush be skipped on frames where no vertices were written.
        boolean hasRenderedAnything = false;

        for (net.minecraft.world.entity.player.Player targetPlayer : mc.f_91073_.m_6907_()) {
            if (targetPlayer == null) continue;

            // Collect the active casting states to render for this player
            java.util.List<CircleJob> jobs = new java.util.ArrayList<>();
            // The local player's states come from a local list, and other players' states come
            // from a per-player lookup. Both are reduced to CircleJob so one drawing path serves
            // them. Inactive states and skills without a texture are dropped here.
            if (targetPlayer == mc.f_91074_) {
                for (SkillCastingManager.LocalCastingState state : SkillCastingManager.getActiveLocalStates()) {
                    if (state != null && state.isActive() && MAGIC_CIRCLE_TEXTURES.containsKey(state.getSkillName())) {
                        jobs.add(new CircleJob(state.getSkillName(), state.getElapsedTicks(), state.getRequiredTicks(), state.getModeIndex()));
                    }
                }
            } else {
                for (SkillCastingManager.OtherPlayerCastingState state : SkillCastingManager.getOtherPlayerActiveStates(targetPlayer.m_19879_())) {
                    if (state != null && state.isActive() && MAGIC_CIRCLE_TEXTURES.containsKey(state.getSkillName())) {
                        jobs.add(new CircleJob(state.getSkillName(), state.getElapsedTicks(), state.getRequiredTicks(), state.getModeIndex()));
                    }
                }
            }
            // Players with no drawable state skip all pose and vertex work.
            if (jobs.isEmpty()) continue;

            for (CircleJob job : jobs) {
                String castingSkillId = job.skillId;
                int elapsedTicks = job.elapsedTicks;
                int requiredTicks = job.requiredTicks;
                int castingMode = job.modeIndex;
                // 获取对应的魔法阵纹理
                ResourceLocation texture = MAGIC_CIRCLE_TEXTURES.get(castingSkillId);

                // 计算进度（带插值）
                float currentTicks = elapsedTicks;
                float maxTicks = requiredTicks;
                // A zero or negative required time falls back to 40 ticks, so the division below
                // never divides by zero or yields a negative progress.
                if (maxTicks <= 0) maxTicks = 40.0f; // 默认2秒

                // Adding the partial tick makes the circle grow smoothly between ticks. Example:
                // 10 elapsed of 40 with partial 0.5 gives 10.5 / 40 = 0.2625, so the ground disc
                // radius is 2.5 × 0.2625 ≈ 0.66. Progress is clamped to 0..1, so an overrunning
                // cast stays at full size.
                float smoothTicks = currentTicks + event.getPartialTick();
                float progress = Mth.m_14036_(smoothTicks / maxTicks, 0f, 1f);

                // 使用 RenderType.entityTranslucent 渲染魔法阵
                net.minecraft.client.renderer.RenderType renderType = net.minecraft.client.renderer.RenderType.m_110473_(texture);
                // Vertices are written into the shared buffer source right away, and are only
                // flushed after every player has been processed.
                VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

                // 获取玩家位置（用于计算光照）
                int packedLight = net.minecraft.client.renderer.LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());

            // 统一细分密度（越大越光滑）- 默认 64
            int segments = 64;
            // maxRadius is the full-progress ground radius; the upright branch overrides it with
            // 0.675. circleY lifts the ground disc 0.02 above the feet so it does not share a
            // plane with the block surface.
            float maxRadius = 2.5f;
            float circleY = 0.02f;

            // 保存变换矩阵
            poseStack.m_85836_();

            // 判断是否为地面阵模式
            boolean isGroundCircle = isGroundCircleMode(castingSkillId, castingMode);
                
            // Both branches first subtract the camera position, so the disc is placed relative to
            // the camera. They then move to an interpolated anchor on the player: the feet for
            // ground circles, the eyes for upright ones.
            if (isGroundCircle) {
                // === 地面阵：水平展示在玩家位置地上 ===
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                net.minecraft.world.phys.Vec3 feetPos = targetPlayer.m_20318_(event.getPartialTick());
                poseStack.m_85837_(feetPos.f_82479_, feetPos.f_82480_, feetPos.f_82481_);
                
                org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
                // The disc is a fan of 64 wedges of 2π/64 ≈ 5.6° each. Each wedge sends four
                // vertices: the centre, an edge point, the next edge point and the centre again.
                // Each group of four therefore closes on the centre and draws one triangle.
                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);
                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0f, circleY, 0f, 0.5f, 0.5f);
                    // Radius and texture coordinates both scale with progress, so the image is
                    // revealed outward from its centre rather than shrunk. At progress 0.5 the
                    // disc has radius 1.25 and shows only the middle half of the texture.
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, circleY, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f + sin0 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, circleY, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f + sin1 * 0.5f * progress);
                    emitVertexFlat(vertexConsumer, matrix, packedLight, 0f, circleY, 0f, 0.5f, 0.5f);
                }
            } else {
                // === 跟随玩家朝向的魔法阵 ===
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                
                net.minecraft.world.phys.Vec3 eyePos = targetPlayer.m_20299_(event.getPartialTick());
                poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);
                
                float yaw = targetPlayer.m_5675_(event.getPartialTick());
                float pitch = targetPlayer.m_5686_(event.getPartialTick());
                
                // These rotations turn the local frame with the caster's interpolated yaw and
                // pitch before the disc is pushed out along local Z.
                poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-yaw - 180));
                poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-pitch));
                
                boolean isFirstPerson = (targetPlayer == mc.f_91074_) && mc.f_91066_.m_92176_().m_90612_();
                // The disc is pushed along local Z by 0.5 for the local player in first person and
                // by 1.5 otherwise, which sets how far from the eyes it sits.
                double faceOffset = isFirstPerson ? -0.5 : -1.5;
                poseStack.m_85837_(0, 0, faceOffset);
                
                maxRadius = 0.675f;
                org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
                // In first person the circle is drawn at alpha 178 of 255, about 70% opaque, so it
                // does not fully cover the view; in every other case it is opaque.
                int alpha = isFirstPerson ? 178 : 255;
                for (int i = 0; i < segments; i++) {
                    float angle0 = (float) (i * 2 * Math.PI / segments);
                    float angle1 = (float) ((i + 1) * 2 * Math.PI / segments);
                    float cos0 = (float) Math.cos(angle0);
                    float sin0 = (float) Math.sin(angle0);
                    float cos1 = (float) Math.cos(angle1);
                    float sin1 = (float) Math.sin(angle1);
                    emitVertex(vertexConsumer, matrix, packedLight, 0f, 0f, 0.5f, 0.5f, alpha);
                    // Texture v uses 0.5 minus the sine, unlike the ground disc, because positive
                    // local y goes up while texture v grows downward; this keeps the image from
                    // being flipped.
                    emitVertex(vertexConsumer, matrix, packedLight, cos0 * maxRadius * progress, sin0 * maxRadius * progress, 0.5f + cos0 * 0.5f * progress, 0.5f - sin0 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, cos1 * maxRadius * progress, sin1 * maxRadius * progress, 0.5f + cos1 * 0.5f * progress, 0.5f - sin1 * 0.5f * progress, alpha);
                    emitVertex(vertexConsumer, matrix, packedLight, 0f, 0f, 0.5f, 0.5f, alpha);
                }
            }

                // 恢复矩阵
                poseStack.m_85849_();
                // Set per drawn job, so a frame where every player was skipped flushes nothing.
                hasRenderedAnything = true;
            } // end for each casting state
        }

        // 结束当前所有 buffer
        if (hasRenderedAnything) {
            // Every texture in the map is flushed, not only the ones used, because jobs for
            // different skills may have written to any of them. The render type is rebuilt from
            // each texture to reach its batch.
            for (ResourceLocation texture : MAGIC_CIRCLE_TEXTURES.values()) {
                net.minecraft.client.renderer.RenderType rt = net.minecraft.client.renderer.RenderType.m_110473_(texture);
                bufferSource.m_109912_(rt);
            }
        }
    }

    /** Simple struct for magic circle render job. */
    private static final class CircleJob {
        /**
         * Snapshot of one active state's skill id, tick counts and mode, letting local and remote
         * states feed the same drawing loop.
         */
        final String skillId;
        final int elapsedTicks;
        final int requiredTicks;
        final int modeIndex;
        CircleJob(String skillId, int elapsedTicks, int requiredTicks, int modeIndex) {
            this.skillId = skillId;
            this.elapsedTicks = elapsedTicks;
            this.requiredTicks = requiredTicks;
            this.modeIndex = modeIndex;
        }
    }

    /**
     * Builds one vertex from a position transformed by matrix at z 0, a white colour with the
     * given alpha, the given uv and light, no overlay, and a fixed normal of (0, 0, -1). Callers
     * emit vertices four at a time per wedge.
     */
    private static void emitVertex(
            VertexConsumer vc,
            org.joml.Matrix4f matrix,
            int packedLight,
            float x, float y,
            float u, float v,
            int alpha
    ) {
        vc.m_252986_(matrix, x, y, 0f)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_5601_(0f, 0f, -1f)
                .m_5752_();
    }

    /**
     * 发射阵顶点（水平展示用，法线向上）
     */
    private static void emitVertexFlat(
            VertexConsumer vc,
            org.joml.Matrix4f matrix,
            int packedLight,
            float x, float y, float z,
            float u, float v
    ) {
        // Same vertex layout as emitVertex, but it takes a full x, y, z position, is always fully
        // opaque, and uses an upward normal (0, 1, 0) to match the horizontal disc.
        vc.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_5601_(0f, 1f, 0f)
                .m_5752_();
    }
}
