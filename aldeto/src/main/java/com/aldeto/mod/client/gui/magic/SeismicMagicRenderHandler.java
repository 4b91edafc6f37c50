/*
 * Draws the seismic_magic extras each frame at the after-translucent-blocks stage: small circles
 * behind any player casting seismic mode 4, and small circles at the spear origins supplied by
 * SeismicSpearHandler. For mode 4, the circle count grows with cast progress up to a level-based
 * spear cap. Positions come from a random sequence seeded per player, so they stay in place
 * between frames. Those positions and the facing are cached in static fields and kept on screen
 * for CIRCLE_PERSIST_TICKS frames after casting stops. All circles share one texture and one
 * buffer, which is flushed once at the end if anything was drawn.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.SkillCastingManager;
import com.aldeto.mod.core.logic.SeismicSpearHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 地震魔法专用效果渲染处理器
 * - 模式4：大地尖枪的小魔法阵渲染
 * - 在 SeismicSpearHandler 提供的地刺起点处渲染小魔法阵
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class SeismicMagicRenderHandler {
    
    /**
     * One texture is shared by the cast circles, the cached circles and the spear-origin circles,
     * so a single render type covers every draw here.
     */
    private static final net.minecraft.resources.ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new net.minecraft.resources.ResourceLocation("aldeto", "textures/misc/seismic_magic_circle.png");

    // 缓存模式4的小魔法阵位置（用于施法结束后的持续显示）
    private static final java.util.List<net.minecraft.world.phys.Vec3> CACHED_CIRCLE_POSITIONS = new java.util.ArrayList<>();
    /**
     * Horizontal facing of the last mode-4 caster, kept so the cached circles can still be turned
     * the same way after casting ends.
     */
    private static net.minecraft.world.phys.Vec3 cachedCircleYaw = net.minecraft.world.phys.Vec3.f_82478_;
    /**
     * Frames left for the cached circles. It is reset to CIRCLE_PERSIST_TICKS on each frame a
     * mode-4 cast is drawn, and counted down by one per render call afterwards.
     */
    private static int cachedCircleTtl = 0;
    private static final int CIRCLE_PERSIST_TICKS = 30; // 施法结束后继续显示的渲染帧数

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        net.minecraft.client.renderer.RenderType renderType = net.minecraft.client.renderer.RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        // The consumer is taken once up front and shared by every circle drawn this frame,
        // including the cached and spear-origin ones.
        VertexConsumer vertexConsumer = bufferSource.m_6299_(renderType);

        PoseStack poseStack = event.getPoseStack();
        net.minecraft.world.phys.Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        boolean hasRenderedAnything = false;
        // True when any player draws mode 4 this frame. It decides whether the cached circles are
        // drawn instead of fresh ones.
        boolean anyPlayerCastingMode4 = false;

        // === 模式4：大地尖枪的小魔法阵渲染 ===
        for (net.minecraft.world.entity.player.Player targetPlayer : mc.f_91073_.m_6907_()) {
            if (targetPlayer == null) continue;

            boolean isCastingSeismicMagic;
            int elapsedTicks, requiredTicks, castingMode;

            // A missing state on either path yields an inactive cast with zero ticks, so players
            // without a seismic cast are skipped below.
            if (targetPlayer == mc.f_91074_) {
                // 使用 SkillCastingManager 获取本地玩家施法状态
                var localState = SkillCastingManager.getCastingState("seismic_magic");
                isCastingSeismicMagic = localState != null && localState.isActive();
                elapsedTicks = localState != null ? localState.getElapsedTicks() : 0;
                requiredTicks = localState != null ? localState.getRequiredTicks() : 0;
                castingMode = localState != null ? localState.getModeIndex() : 0;
            } else {
                // 从 SkillCastingManager 获取其他玩家施法状态
                SkillCastingManager.OtherPlayerCastingState otherState =
                    SkillCastingManager.getOtherPlayerCasting(targetPlayer.m_19879_(), "seismic_magic");
                isCastingSeismicMagic = otherState != null && otherState.isActive();
                elapsedTicks = otherState != null ? otherState.getElapsedTicks() : 0;
                requiredTicks = otherState != null ? otherState.getRequiredTicks() : 0;
                castingMode = otherState != null ? otherState.getModeIndex() : 0;
            }

            if (!isCastingSeismicMagic) continue;

            // 计算进度
            float currentTicks = elapsedTicks;
            // Zero or negative required ticks fall back to 40, as in the main circle handler, so
            // progress never divides by zero.
            float maxTicks = requiredTicks > 0 ? requiredTicks : 40.0f;
            float smoothTicks = currentTicks + event.getPartialTick();
            float progress = Mth.m_14036_(smoothTicks / maxTicks, 0f, 1f);

            // === 模式4：大地尖枪 - 渲染在玩家身后的小魔法阵 ===
            if (castingMode == 4) {
                anyPlayerCastingMode4 = true;
                // 根据技能等级确定枪矛数量
                int skillLevel = 1;
                // Skill level stays 1 when the capability, its data or the seismic skill instance
                // is absent.
                net.minecraftforge.common.util.LazyOptional<com.aldeto.mod.core.evolution.PlayerSpiderData> optData =
                    com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(targetPlayer);
                if (optData.isPresent()) {
                    com.aldeto.mod.core.evolution.PlayerSpiderData inst = optData.orElse(null);
                    if (inst != null) {
                        com.aldeto.mod.core.skill.SkillInstance si = inst.getSkillInstance("seismic_magic");
                        if (si != null) { skillLevel = si.getLevel(); }
                    }
                }
                // Example: level 1 gives min(8, 3 + 0) = 3 spears, level 5 gives 5, and any level
                // from 10 up reaches the cap of 8.
                int maxSpears = Math.min(8, 3 + skillLevel / 2);
                // 根据进度确定显示的小圆圈数量
                int expectedCount = Math.min(maxSpears, (int)(progress * maxSpears) + 1);

                net.minecraft.world.phys.Vec3 lookVec = targetPlayer.m_20252_(event.getPartialTick());
                // The look direction is flattened onto the horizontal plane, then gives the
                // backward direction and, crossed with world up, a sideways axis. For a look
                // toward +Z that axis is (-1, 0, 0).
                net.minecraft.world.phys.Vec3 horizontalLook = new net.minecraft.world.phys.Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
                net.minecraft.world.phys.Vec3 behindDir = new net.minecraft.world.phys.Vec3(-horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
                net.minecraft.world.phys.Vec3 right = horizontalLook.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0)).m_82541_();
                // 体型缩放系数
                net.minecraft.world.entity.EntityDimensions dims = targetPlayer.m_6972_(net.minecraft.world.entity.Pose.STANDING);
                // Scales are measured against a standing 0.6 by 1.8 body, so larger or smaller
                // forms place the circles proportionally farther or closer.
                float widthScale = dims.f_20377_ / 0.6f;
                float heightScale = dims.f_20378_ / 1.8f;
                net.minecraft.world.phys.Vec3 playerPos = targetPlayer.m_20182_();
                // Seeding from the player's UUID bits makes the sequence identical every frame, so
                // circles hold their places instead of jumping. Each circle takes three draws, so
                // the earlier circles keep their positions as the count grows.
                java.util.Random rng = new java.util.Random(targetPlayer.m_20148_().getLeastSignificantBits());
                // 清空并重新填充缓存
                CACHED_CIRCLE_POSITIONS.clear();
                cachedCircleYaw = horizontalLook;
                // Facing angle in degrees from the flattened look vector. For example, a look
                // toward +X gives atan2(-1, -0) = -90.
                float circleYaw = (float) Math.toDegrees(Math.atan2(-horizontalLook.f_82479_, -horizontalLook.f_82481_));
                for (int i = 0; i < expectedCount; i++) {
                    // The angle lies within ±0.4π, so the sideways offset sin(angle) × 1.5 stays
                    // within about ±1.43 before width scaling. The distance behind is 1.5 to 3.0
                    // and the height 1.0 to 3.0, both scaled by body size.
                    double randomAngle = (rng.nextDouble() - 0.5) * Math.PI * 0.8;
                    double randomDist = (1.5 + rng.nextDouble() * 1.5) * widthScale;
                    double randomHeight = (1.0 + rng.nextDouble() * 2.0) * heightScale;
                    net.minecraft.world.phys.Vec3 circlePos = playerPos
                            .m_82549_(behindDir.m_82490_(randomDist))
                            .m_82549_(right.m_82490_(Math.sin(randomAngle) * 1.5 * widthScale))
                            .m_82520_(0, randomHeight, 0);
                    CACHED_CIRCLE_POSITIONS.add(circlePos);
                    // buffer 尚未 endBatch，直接绘制
                    renderSmallCircle(poseStack, vertexConsumer, cameraPos, mc.f_91073_, circlePos, circleYaw);
                    hasRenderedAnything = true;
                }
                // 重置持续显示计时
                cachedCircleTtl = CIRCLE_PERSIST_TICKS;
            }
        }

        // === 施法结束后如果 cachedCircleTtl 仍有值，继续用缓存位置渲染 ===
        // 仅当本帧没有重新填充缓存时才渲染缓存的小圈，避免重复渲染
        if (!anyPlayerCastingMode4 && cachedCircleTtl > 0) {
            // Decremented before drawing, so a value of 30 draws the cached circles on 30 more
            // frames and clears them on the last one.
            cachedCircleTtl--;
            // Yaw is recomputed from the stored direction with the same formula as the live
            // circles, so cached circles keep their orientation.
            float circleYaw = (float) Math.toDegrees(Math.atan2(-cachedCircleYaw.f_82479_, -cachedCircleYaw.f_82481_));
            for (net.minecraft.world.phys.Vec3 circlePos : CACHED_CIRCLE_POSITIONS) {
                renderSmallCircle(poseStack, vertexConsumer, cameraPos, mc.f_91073_, circlePos, circleYaw);
                hasRenderedAnything = true;
            }
            // TTL 归零时清空缓存
            if (cachedCircleTtl == 0) {
                CACHED_CIRCLE_POSITIONS.clear();
            }
        } else if (!anyPlayerCastingMode4 && cachedCircleTtl == 0 && !CACHED_CIRCLE_POSITIONS.isEmpty()) {
            // 没有施法且计时已归零，清理缓存
            CACHED_CIRCLE_POSITIONS.clear();
        }

        // === 在地刺起点处显示小魔法阵 ===
        // 使用 castDir 方向，而非玩家朝向
        java.util.List<net.minecraft.world.phys.Vec3> spearOrigins = SeismicSpearHandler.getSpearOrigins();
        // Spear-origin circles are drawn on every frame the handler reports origins, regardless of
        // the casting states read above. They face the cast direction.
        if (!spearOrigins.isEmpty()) {
            net.minecraft.world.phys.Vec3 castDir = SeismicSpearHandler.getCastDirection();
            float circleYaw = (float) Math.toDegrees(Math.atan2(-castDir.f_82479_, -castDir.f_82481_));
            for (net.minecraft.world.phys.Vec3 origin : spearOrigins) {
                renderSmallCircle(poseStack, vertexConsumer, cameraPos, mc.f_91073_, origin, circleYaw);
                hasRenderedAnything = true;
            }
        }

        // 结束 buffer
        if (hasRenderedAnything) {
            // Only this one render type needs flushing, because every circle here used the same
            // texture.
            bufferSource.m_109912_(renderType);
        }
    }

    /**
     * 渲染一个小魔法阵（模式4：大地尖枪）
     */
    private static void renderSmallCircle(
            PoseStack poseStack,
            VertexConsumer vc,
            net.minecraft.world.phys.Vec3 cameraPos,
            net.minecraft.world.level.Level level,
            net.minecraft.world.phys.Vec3 pos,
            float yaw
    ) {
        // Small circles are always drawn whole: a fixed radius of 0.35, 32 wedges and the full
        // texture, with no progress scaling.
        float smallRadius = 0.35f;
        int smallSegments = 32;

        poseStack.m_85836_();

        // 相对渲染
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        poseStack.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Only the single yaw rotation is applied, with no pitch, so every small circle keeps the
        // same tilt whatever the caster's view.
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(yaw));

        org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Light is sampled at the block containing the circle's own position rather than at a
        // player, so circles in dark spots render darker.
        int packedLight = net.minecraft.client.renderer.LevelRenderer.m_109541_(
                level,
                net.minecraft.core.BlockPos.m_274446_(pos)
        );

        for (int s = 0; s < smallSegments; s++) {
            float a0 = (float) (s * 2 * Math.PI / smallSegments);
            float a1 = (float) ((s + 1) * 2 * Math.PI / smallSegments);

            float c0 = (float) Math.cos(a0);
            float sn0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float sn1 = (float) Math.sin(a1);

            // 绘制三角形：中心 -> 边缘0 -> 边缘1
            emitVertex(vc, matrix, packedLight, 0, 0, 0.5f, 0.5f, 200);
            emitVertex(vc, matrix, packedLight, c0 * smallRadius, sn0 * smallRadius, 0.5f + c0 * 0.5f, 0.5f - sn0 * 0.5f, 200);
            emitVertex(vc, matrix, packedLight, c1 * smallRadius, sn1 * smallRadius, 0.5f + c1 * 0.5f, 0.5f - sn1 * 0.5f, 200);
            emitVertex(vc, matrix, packedLight, 0, 0, 0.5f, 0.5f, 200);
        }

        poseStack.m_85849_();
    }

    /**
     * Same layout as the emitter in the main circle handler: a position in the matrix's X/Y plane
     * at z 0, white with the given alpha, no overlay, and a normal of (0, 0, -1).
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
                .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_5601_(0f, 0f, -1f)
                .m_5752_();
    }

}
