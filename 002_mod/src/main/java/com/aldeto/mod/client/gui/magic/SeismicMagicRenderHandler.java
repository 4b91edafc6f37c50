/*
 * Draws seismic-magic casting circles as textured fans in the world, once per frame, during the
 * after-translucent-blocks render stage. Each player in the client level whose casting state names
 * "seismic_magic" gets a large disc in front of their view that grows with charge progress. The
 * local player's state comes live from SkillCastingManager, and other players' state comes from
 * its cache keyed by entity id. When the local player casts in mode 4, small discs are placed
 * behind them at seeded positions, which static fields keep for a tick-counted window after
 * casting stops. Small discs are also drawn at the spear origins from SeismicSpearHandler, and the
 * shared translucent batch is ended only if anything was emitted.
 */
package com.aldeto.mod.client.gui.magic;

import com.aldeto.mod.client.SkillCastingManager;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.SeismicSpearHandler;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 震波魔法施法特效渲染处理器
 *
 * 渲染一个圆形展开动画：
 * - 以蓄力进度从中心展开到最大半径
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT)
public class SeismicMagicRenderHandler {

    /**
     * Every disc maps onto this one image, with the disc centre at UV (0.5, 0.5) and the rim at UV
     * radius 0.5 or less.
     */
    private static final ResourceLocation MAGIC_CIRCLE_TEXTURE =
            new ResourceLocation("aldeto", "textures/misc/seismic_magic_circle.png");

    @SubscribeEvent
    public static void onLevelRender(RenderLevelStageEvent event) {
        // The event fires for several stages, so without this filter the same geometry would be
        // emitted more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a level there are no players to iterate and no light to sample, so the whole
        // frame's drawing is skipped.
        if (mc.f_91073_ == null) return;

        // 使用 bufferSource 渲染透明纹理
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        RenderType translucentType = RenderType.m_110473_(MAGIC_CIRCLE_TEXTURE);
        // This single consumer is shared by the large discs, the small discs, the lingering discs
        // and the spear-origin discs, so all their vertices land in one batch that is ended at the
        // bottom.
        VertexConsumer vertexConsumer = bufferSource.m_6299_(translucentType);

        PoseStack poseStack = event.getPoseStack();
        // The camera position is subtracted inside each push below because the event's pose stack
        // is camera-relative while all positions here are in world coordinates.
        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        boolean hasRenderedAnything = false;
        // This stays false unless the local player is in mode 4 this frame, and it decides whether
        // the cached circles count down instead of being refreshed.
        boolean anyPlayerCastingMode4 = false;

        // 遍历所有玩家：本地 + 其他玩家
        for (Player targetPlayer : mc.f_91073_.m_6907_()) {
            if (targetPlayer == null) continue;

            // 获取目标玩家的施法状态
            // 本地玩家：使用 SkillCastingManager（实时）
            // 其他玩家：使用 SkillCastingManager 中缓存的其他玩家状态
            boolean isCastingSeismicMagic;
            int targetElapsed;
            int targetRequired;
            int targetModeIndex;

            // This is an identity comparison with the local player instance, not a comparison by
            // id.
            if (targetPlayer == mc.f_91074_) {
                // 本地玩家：使用 SkillCastingManager
                isCastingSeismicMagic = "seismic_magic".equals(SkillCastingManager.getSkillName())
                        && SkillCastingManager.isCasting();
                targetElapsed = SkillCastingManager.getElapsedTicks();
                targetRequired = SkillCastingManager.getRequiredTicks();
                targetModeIndex = SkillCastingManager.getModeIndex();
            } else {
                // 其他玩家：使用 SkillCastingManager.getOtherPlayerCasting()
                SkillCastingManager.OtherPlayerCastingState otherState = 
                        SkillCastingManager.getOtherPlayerCasting(targetPlayer.m_19879_());
                isCastingSeismicMagic = otherState != null && otherState.isActive()
                        && "seismic_magic".equals(otherState.getSkillName());
                // When no cached state exists these zeros are never used, because the casting flag
                // above is already false and the loop continues.
                targetElapsed = otherState != null ? otherState.getElapsedTicks() : 0;
                targetRequired = otherState != null ? otherState.getRequiredTicks() : 0;
                targetModeIndex = otherState != null ? otherState.getModeIndex() : 0;
            }

            if (!isCastingSeismicMagic) continue;

            // 计算蓄力进度 (0.0 ~ 1.0)
            // 即使 requiredTicks = 0 也能渲染（给一个默认值）
            float elapsed = (float) targetElapsed;
            float required = (float) targetRequired;
            // For example, elapsed 10, required 0 and partial tick 0.5 give required 40, progress
            // 10.5 and a ratio of about 0.26, so a zero or missing requirement still animates.
            if (required <= 0) required = 40.0f;  // 默认最大进度
            float progress = elapsed + event.getPartialTick();
            // Overcharge is capped: elapsed 50 with required 40 gives 1.0, so the disc stops at
            // full size.
            float progressRatio = Mth.m_14036_(progress / required, 0.0f, 1.0f);

            // 设置模型变换 - 渲染在施法者面前
            poseStack.m_85836_();
            // Each push here is matched by the pop after the disc loop, so the next player starts
            // again from the event's base pose.
            poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

            // 渲染位置：施法者眼睛高度
            Vec3 eyePos = targetPlayer.m_20299_(event.getPartialTick());
            poseStack.m_85837_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

            // 面向目标玩家的视角方向（而非相机）
            float playerYaw = targetPlayer.m_5675_(event.getPartialTick());
            float playerPitch = targetPlayer.m_5686_(event.getPartialTick());
            // The second rotation acts in the frame left by the first, so the yaw and pitch calls
            // must stay in this order for the disc to tilt with the player's facing.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-playerYaw - 180.0f));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-playerPitch));

            // 向前偏移（施法位置在身体前方）
            // 第一人称：本地玩家施法时相机更近，需要缩小距离避免穿模
            // 第三人称/其他玩家：正常距离
            boolean isFirstPerson = targetPlayer == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            // The offset is along negative local z after the rotations, so the disc sits 0.5 or
            // 1.5 blocks along the player's view direction.
            double forwardOffset = isFirstPerson ? -0.5 : -1.5;
            poseStack.m_85837_(0, 0, forwardOffset);

            // 渲染底层圆形
            float baseRadius = 0.675f;          // 底层圆最大半径
            // The radius grows linearly with the ratio: at 0.5 it is 0.3375.
            float expandRadius = baseRadius * progressRatio;  // 根据进度展开
            int segments = 64;                   // 圆形分段数

            // 使用 PoseStack 的当前矩阵
            Matrix4f matrix = poseStack.m_85850_().m_252922_();

            // 计算光照
            int light = LevelRenderer.m_109541_(targetPlayer.m_9236_(), targetPlayer.m_20183_());

            // 第一人称时添加额外的透明度来减少遮挡
            int alpha = isFirstPerson ? 178 : 255;

            // 渲染底层圆形
            for (int i = 0; i < segments; i++) {
                // Each segment is sent as a quad whose first and fourth vertices are both the
                // centre, so the quad collapses into one pie-slice triangle, and 64 slices close
                // the circle.
                float angle1 = (float) (2 * Math.PI * i / segments);
                float angle2 = (float) (2 * Math.PI * (i + 1) / segments);

                float x1 = (float) Math.cos(angle1);
                float y1 = (float) Math.sin(angle1);
                float x2 = (float) Math.cos(angle2);
                float y2 = (float) Math.sin(angle2);

                // 四边形：中心 -> 边缘点1 -> 边缘点2 -> 中心
                emitVertex(vertexConsumer, matrix, light,
                        0, 0, 0.5f, 0.5f, alpha);
                // The UV radius scales with progress just like the geometry, so at ratio 0.5 the
                // rim samples UV radius 0.25. The image keeps a fixed scale and the growing disc
                // uncovers more of it from the centre.
                emitVertex(vertexConsumer, matrix, light,
                        x1 * expandRadius, y1 * expandRadius, 0.5f + x1 * 0.5f * progressRatio, 0.5f + y1 * 0.5f * progressRatio, alpha);
                emitVertex(vertexConsumer, matrix, light,
                        x2 * expandRadius, y2 * expandRadius, 0.5f + x2 * 0.5f * progressRatio, 0.5f + y2 * 0.5f * progressRatio, alpha);
                emitVertex(vertexConsumer, matrix, light,
                        0, 0, 0.5f, 0.5f, alpha);
            }

            // The pop happens before the mode 4 block, which builds its own poses from the base
            // stack.
            poseStack.m_85849_();

            hasRenderedAnything = true;

            // Mode 4：本地玩家周围生成多个小法阵
            if (targetModeIndex == 4 && targetPlayer == mc.f_91074_) {
                anyPlayerCastingMode4 = true;

                // 获取技能等级（用于数量计算）
                int skillLevel = 1;
                LazyOptional<PlayerSpiderData> optData =
                        SpiderCapability.getSpiderData(targetPlayer);
                if (optData.isPresent()) {
                    PlayerSpiderData data = optData.orElse(null);
                    if (data != null) {
                        SkillInstance skill = data.getSkillInstance("seismic_magic");
                        if (skill != null) skillLevel = skill.getLevel();
                    }
                }
                // The circle limit comes from the skill level: level 1 gives 3, level 4 gives 5,
                // and level 10 or higher is capped at 8. The count then grows with the charge, so
                // with a limit of 5 a ratio of 0.5 gives (int)2.5 + 1 = 3 circles, and a ratio of
                // 1.0 gives min(5, 6) = 5.
                int maxSpears = Math.min(8, 3 + skillLevel / 2);

                // 数量随蓄力逐渐增加（至少一个，到100%达到最大数量）
                int spearCount = Math.min(maxSpears, (int)(progressRatio * maxSpears) + 1);

                // 获取玩家的朝向向量
                Vec3 lookVec = targetPlayer.m_20252_(event.getPartialTick());
                // The vertical part of the look vector is dropped so the placement directions stay
                // level, whatever the pitch.
                Vec3 horizontalLook = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();
                // 玩家身后方向
                Vec3 behindDirection = new Vec3(-horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
                // 计算右方向（用于在多个法阵之间分布）
                Vec3 rightDirection = horizontalLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();

                // 根据玩家尺寸计算缩放
                EntityDimensions dims = targetPlayer.m_6972_(Pose.STANDING);
                // A player of standard size gets factors of 1, and larger dimensions push the
                // circles farther out and higher in proportion.
                float widthScale = dims.f_20377_ / 0.6f;  // 以标准宽度 0.6 为基准
                float heightScale = dims.f_20378_ / 1.8f;  // 以标准高度 1.8 为基准

                // 获取玩家位置
                Vec3 playerPos = targetPlayer.m_20182_();

                // 使用玩家 UUID 生成确定性随机位置（基于 UUID 而非时间，确保位置稳定不闪烁）
                // UUID → long seed 是确定性的，同一个玩家每次都得到相同的位置
                Random rand = new Random(targetPlayer.m_20148_().getLeastSignificantBits());

                // 蓄力期间实时更新缓存位置，用于释放后继续显示
                CACHED_CIRCLE_POSITIONS.clear();
                // The cache is rebuilt every casting frame, so when casting ends it holds the
                // positions and direction from the last frame drawn.
                cachedCircleYaw = horizontalLook;

                // The generator is reseeded every frame and draws three values per circle in a
                // fixed order, so circle i lands on the same spot each frame. When the count
                // rises, the earlier circles stay put and only a new one appears.
                for (int i = 0; i < spearCount; i++) {
                    // 随机角度偏移（-72° ~ +72°）
                    double randomAngleOffset = (rand.nextDouble() - 0.5) * Math.PI * 0.8;
                    // 随机距离（玩家身后 1.5-3 格，按宽度缩放）
                    double randomDistance = (1.5 + rand.nextDouble() * 1.5) * widthScale;
                    // 随机高度偏移（1-3 格，按高度缩放）
                    double randomHeight = (1.0 + rand.nextDouble() * 2.0) * heightScale;

                    // 计算位置
                    Vec3 position = playerPos
                            .m_82549_(behindDirection.m_82490_(randomDistance))
                            .m_82549_(rightDirection.m_82490_(Math.sin(randomAngleOffset) * 1.5 * widthScale))
                            .m_82520_(0, randomHeight, 0);
                    // The recorded position has no camera offset and no rotation applied, so the
                    // lingering branch can rebuild the same pose from it.
                    CACHED_CIRCLE_POSITIONS.add(position);

                    // 小法阵朝向
                    float smallYaw = (float) Math.toDegrees(Math.atan2(-horizontalLook.f_82479_, -horizontalLook.f_82481_));

                    // 渲染这个小法阵
                    poseStack.m_85836_();
                    poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                    poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
                    // Only a yaw turn is applied, so the small discs stay upright and all face the
                    // same way no matter the pitch.
                    poseStack.m_252781_(Axis.f_252436_.m_252977_(smallYaw));

                    // 渲染小法阵
                    float smallRadius = 0.35f;
                    int smallSegments = 32;

                    Matrix4f smallMatrix = poseStack.m_85850_().m_252922_();
                    BlockPos smallBlockPos = BlockPos.m_274446_(position);
                    // Light is sampled at each small disc's own block rather than at the player,
                    // so a disc inside a dark spot is drawn dark.
                    int smallLight = LevelRenderer.m_109541_(mc.f_91073_, smallBlockPos);

                    // This is the same pie-slice scheme as the large disc, but with a fixed
                    // radius, full UV radius and a fixed alpha of 200.
                    for (int j = 0; j < smallSegments; j++) {
                        float a1 = (float) (2 * Math.PI * j / smallSegments);
                        float a2 = (float) (2 * Math.PI * (j + 1) / smallSegments);

                        float sx1 = (float) Math.cos(a1);
                        float sy1 = (float) Math.sin(a1);
                        float sx2 = (float) Math.cos(a2);
                        float sy2 = (float) Math.sin(a2);

                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                                0, 0, 0.5f, 0.5f, 200);
                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                                sx1 * smallRadius, sy1 * smallRadius, 0.5f + sx1 * 0.5f, 0.5f + sy1 * 0.5f, 200);
                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                                sx2 * smallRadius, sy2 * smallRadius, 0.5f + sx2 * 0.5f, 0.5f + sy2 * 0.5f, 200);
                        emitVertex(vertexConsumer, smallMatrix, smallLight,
                                0, 0, 0.5f, 0.5f, 200);
                    }

                    poseStack.m_85849_();
                    hasRenderedAnything = true;
                }

                // The timer is reset on every casting frame, so the countdown only begins on the
                // first frame without mode 4.
                cachedCircleTtl = CIRCLE_PERSIST_TICKS;
                lastTtlGameTime = mc.f_91073_.m_46467_();
            }
        }

        // 释放后继续在缓存位置显示小法阵，直到计时结束
        if (!anyPlayerCastingMode4 && cachedCircleTtl > 0) {
            // This counts game ticks, so how long the circles linger does not depend on the frame
            // rate.
            long gameTime = mc.f_91073_.m_46467_();
            // Elapsed game ticks since the last update are subtracted, and the result is clamped
            // to the range 0 to 30. For example, TTL 30 with last time 100 and now 103 gives 27.
            // Because the last time was set while casting, the first frame after release also
            // counts ticks that passed since the final casting frame.
            cachedCircleTtl = (int) Math.max(0, Math.min(CIRCLE_PERSIST_TICKS, cachedCircleTtl - (gameTime - lastTtlGameTime)));
            lastTtlGameTime = gameTime;

            // The cached field stores a direction vector, and it is turned into the same yaw angle
            // used while casting.
            float yaw = (float) Math.toDegrees(Math.atan2(-cachedCircleYaw.f_82479_, -cachedCircleYaw.f_82481_));

            for (Vec3 pos : CACHED_CIRCLE_POSITIONS) {
                poseStack.m_85836_();
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                poseStack.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));

                float smallRadius = 0.35f;
                int smallSegments = 32;
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(pos));

                for (int i = 0; i < smallSegments; i++) {
                    float a1 = (float) (2 * Math.PI * i / smallSegments);
                    float a2 = (float) (2 * Math.PI * (i + 1) / smallSegments);
                    float x1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
                    float x2 = (float) Math.cos(a2), y2 = (float) Math.sin(a2);

                    emitVertex(vertexConsumer, matrix, light, 0, 0, 0.5f, 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, light, x1 * smallRadius, y1 * smallRadius, 0.5f + x1 * 0.5f, 0.5f + y1 * 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, light, x2 * smallRadius, y2 * smallRadius, 0.5f + x2 * 0.5f, 0.5f + y2 * 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, light, 0, 0, 0.5f, 0.5f, 200);
                }

                poseStack.m_85849_();
                hasRenderedAnything = true;
            }

            // The circles still drew this frame, and the cache is cleared only once the timer
            // reaches zero.
            if (cachedCircleTtl == 0) {
                CACHED_CIRCLE_POSITIONS.clear();
            }
        } else if (!anyPlayerCastingMode4 && cachedCircleTtl == 0 && !CACHED_CIRCLE_POSITIONS.isEmpty()) {
            // This branch drops positions left over when the timer is already zero but the list
            // was never emptied.
            CACHED_CIRCLE_POSITIONS.clear();
        }

        // 在 SeismicSpearHandler 提供的发射点渲染法阵
        List<Vec3> spearOrigins = SeismicSpearHandler.getSpearOrigins();
        // Spear-origin discs are drawn every frame while the list is non-empty, and all of them
        // face the single cast direction.
        if (!spearOrigins.isEmpty()) {
            Vec3 castDir = SeismicSpearHandler.getCastDirection();
            float yaw = (float) Math.toDegrees(Math.atan2(-castDir.f_82479_, -castDir.f_82481_));

            for (Vec3 pos : spearOrigins) {
                poseStack.m_85836_();
                poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
                poseStack.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));

                float smallRadius = 0.35f;
                int smallSegments = 32;
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(pos));

                for (int i = 0; i < smallSegments; i++) {
                    float a1 = (float) (2 * Math.PI * i / smallSegments);
                    float a2 = (float) (2 * Math.PI * (i + 1) / smallSegments);
                    float x1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
                    float x2 = (float) Math.cos(a2), y2 = (float) Math.sin(a2);

                    emitVertex(vertexConsumer, matrix, light, 0, 0, 0.5f, 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, light, x1 * smallRadius, y1 * smallRadius, 0.5f + x1 * 0.5f, 0.5f + y1 * 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, light, x2 * smallRadius, y2 * smallRadius, 0.5f + x2 * 0.5f, 0.5f + y2 * 0.5f, 200);
                    emitVertex(vertexConsumer, matrix, light, 0, 0, 0.5f, 0.5f, 200);
                }

                poseStack.m_85849_();
                hasRenderedAnything = true;
            }
        }

        // 只在渲染了内容时才结束批次
        if (hasRenderedAnything) {
            // Only this render type's batch is ended, so the discs are submitted now, after the
            // translucent blocks.
            bufferSource.m_109912_(translucentType);
        }
    }

    /**
     * 发射顶点到缓冲区
     */
    private static void emitVertex(VertexConsumer vc,
                                   Matrix4f matrix,
                                   int light,
                                   float x, float y,
                                   float u, float v, int alpha) {
        // The attributes are chained in a fixed order: position at local z 0, white colour with
        // the given alpha, UV, default overlay, packed light and a normal along negative z. The
        // chain is then closed so the next vertex starts fresh.
        vc.m_252986_(matrix, x, y, 0.0f)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_5601_(0.0f, 0.0f, -1.0f)
                .m_5752_();
    }

    // ================================================================
    // 释放后过渡动画缓存
    // ================================================================
    private static final List<Vec3> CACHED_CIRCLE_POSITIONS = new ArrayList<>();
    /**
     * This holds the horizontal look direction and not an angle. It is turned into a yaw only when
     * the lingering circles are drawn.
     */
    private static Vec3 cachedCircleYaw = Vec3.f_82478_;
    /**
     * This counts the remaining game ticks for the lingering circles, and 0 means no lingering
     * draw.
     */
    private static int cachedCircleTtl = 0;
    /**
     * This is the level game time at the last timer update, used to turn frame gaps into elapsed
     * ticks.
     */
    private static long lastTtlGameTime = 0;
    /**
     * This is counted in game ticks, so it lasts 1.5 seconds at 20 ticks per second.
     */
    private static final int CIRCLE_PERSIST_TICKS = 30;  // 释放后持续 1.5 秒
}
