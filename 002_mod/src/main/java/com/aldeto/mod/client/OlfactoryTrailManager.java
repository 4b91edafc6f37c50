/*
 * Draws fading green ribbons along the recent block positions of living entities near the local
 * player, while the olfactory_enhancement skill is enabled. The tick handler prunes stale points
 * on every tick. On every third tick it also appends each in-range entity's packed block position
 * and the world time to entityTrails. The render handler prunes again, then joins each entity's
 * consecutive points into camera-relative quads. Both handlers share entityTrails and read the
 * level through getOlfactoryLevel, so turning the skill off stops drawing at once and clears the
 * stored trails on the next tick.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 嗅觉感知轨迹效果
 *
 * <p>客户端逻辑：
 * <ul>
 *   <li>olfactory_enhancement Lv.1+ 时激活</li>
 *   <li>玩家周围感知半径 = {@code 3 * level} 格内的每个生物（不含玩家自身），
 *       每 3 游戏刻为其记录当前所在方块位置</li>
 *   <li>轨迹记录后持续 {@link #TRAIL_LIFETIME_TICKS} 游戏刻（30 秒）</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class OlfactoryTrailManager {

    /** 轨迹方块存活时长（游戏刻，30 秒 × 20） */
    private static final int TRAIL_LIFETIME_TICKS = 600;

    /** 记录间隔（游戏刻）—— 每 3 游戏刻记录一次位置 */
    private static final int RECORD_INTERVAL = 3;

    // 轨迹颜色
    private static final float R = 0.35F, G = 0.90F, B = 0.30F;

    /** 射线宽度 */
    private static final float LINE_WIDTH = 5.0F;

    /** 轨迹记录：entityId -> [packedBlockPos, recordGameTime] 列表 */
    private static final Map<Integer, List<long[]>> entityTrails = new HashMap<>();

    /** 记录间隔的计时器 */
    private static int tickCounter = 0;

    /** 获取嗅觉增强等级（0=未启用） */
    private static int getOlfactoryLevel(Player player) {
        // Yields 0 when the spider data is absent, the skill has no instance or it is disabled;
        // otherwise the skill level, which also scales the sensing radius.
        return SpiderCapability.getSpiderData(player).resolve().map(d -> {
            SkillInstance si = d.getSkillInstance("olfactory_enhancement");
            return (si != null && si.isEnabled()) ? si.getLevel() : 0;
        }).orElse(0);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase proceeds, so each client tick is handled once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Without a player or the level f_91073_ this returns before any pruning or clearing, so
        // stored trails stay as they are.
        if (player == null || mc.f_91073_ == null) return;

        int level = getOlfactoryLevel(player);
        if (level <= 0) {
            // A disabled or missing skill wipes every stored trail, so re-enabling it starts from
            // empty instead of showing old paths.
            if (!entityTrails.isEmpty()) entityTrails.clear();
            return;
        }

        // 感知半径：level × 3 格
        float radius = level * 3.0F;
        // Squaring lets the range test below avoid a square root; level 2 gives radius 6.0 and
        // radiusSq 36.
        double radiusSq = radius * radius;

        // The counter only advances while the skill is active, so the three-tick recording cadence
        // pauses while it is off.
        tickCounter++;
        long currentTick = mc.f_91073_.m_46467_();

        // 清理过期记录（每 tick 执行，保证 30 秒后精确消失）
        entityTrails.entrySet().removeIf(entry -> {
            // A point survives while its age is between 0 and 600 ticks. Empty lists are removed so
            // ids of vanished entities do not linger.
            entry.getValue().removeIf(pos -> pos[1] > currentTick || currentTick - pos[1] > TRAIL_LIFETIME_TICKS);
            return entry.getValue().isEmpty();
        });

        // 每 RECORD_INTERVAL 游戏刻记录一次位置
        if (tickCounter % RECORD_INTERVAL != 0) return;

        // 记录范围内每个生物的当前位置
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Only living entities other than the local player leave trails.
            if (!(entity instanceof LivingEntity)) continue;
            if (entity == player) continue;
            // 超出感知范围则跳过
            if (entity.m_20280_(player) > radiusSq) continue;

            int entityId = entity.m_19879_();
            BlockPos pos = entity.m_20183_();
            // Each stored point is a two-element array of the packed position and the world time,
            // read as [0] and [1] by the pruning and rendering code.
            long packedPos = pos.m_121878_();

            // 获取或创建该实体的记录列表
            List<long[]> trail = entityTrails.computeIfAbsent(entityId, k -> new ArrayList<>());
            // 如果实体没有移动（和上次记录位置相同），不新增记录
            if (!trail.isEmpty() && trail.get(trail.size() - 1)[0] == packedPos) continue;
            // A point is added only when the entity reaches a new block, so an entity standing
            // still keeps one point, which still expires 600 ticks after it was recorded.
            trail.add(new long[]{packedPos, currentTick});
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // 在实体渲染之后绘制
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        int level = getOlfactoryLevel(player);
        // Nothing is cleared here; with the skill off this handler only stops drawing, and the
        // tick handler does the clearing.
        if (level <= 0) return;

        long currentTick = mc.f_91073_.m_46467_();

        // 清理过期记录
        entityTrails.entrySet().removeIf(entry -> {
            entry.getValue().removeIf(pos -> pos[1] > currentTick || currentTick - pos[1] > TRAIL_LIFETIME_TICKS);
            return entry.getValue().isEmpty();
        });

        // Returning early avoids touching render state when there is nothing to draw.
        if (entityTrails.isEmpty()) return;

        // 相机位置
        Vec3 camPos = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();

        // === 渲染轨迹 ===
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing and depth writes off, trails show through blocks and hide nothing
        // drawn later; culling is off so each ribbon shows from both sides.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        
        // 射线半宽（方块单位）
        float halfWidth = LINE_WIDTH * 0.01F;

        // halfWidth is 5 × 0.01 = 0.05 blocks, so every ribbon is 0.1 blocks wide.
        for (var entry : entityTrails.entrySet()) {
            List<long[]> positions = entry.getValue();
            // Each segment joins two consecutive points of one entity; a list with a single point
            // draws nothing.
            for (int i = 0; i < positions.size() - 1; i++) {
                long[] posA = positions.get(i);
                long[] posB = positions.get(i + 1);
                
                long ageB = currentTick - posB[1];
                if (ageB > TRAIL_LIFETIME_TICKS) continue;

                // Alpha falls linearly with the age of the newer endpoint: age 150 gives 1 −
                // 150/600 = 0.75 and a = 191, while age 600 gives 0. The colour bytes are always r
                // 89, g 229, b 76.
                float alpha = 1.0F - ageB / (float) TRAIL_LIFETIME_TICKS;
                int a = (int)(alpha * 255.0F);
                int r = (int)(R * 255.0F);
                int g = (int)(G * 255.0F);
                int b = (int)(B * 255.0F);

                Vec3 vecA = Vec3.m_82528_(net.minecraft.core.BlockPos.m_122022_(posA[0]));
                Vec3 vecB = Vec3.m_82528_(net.minecraft.core.BlockPos.m_122022_(posB[0]));

                // 转为相对相机的浮点坐标，Y 上移半格
                float ax = (float)(vecA.f_82479_ - camPos.f_82479_);
                float ay = (float)(vecA.f_82480_ - camPos.f_82480_) + 0.5F;
                float az = (float)(vecA.f_82481_ - camPos.f_82481_);

                float bx = (float)(vecB.f_82479_ - camPos.f_82479_);
                float by = (float)(vecB.f_82480_ - camPos.f_82480_) + 0.5F;
                float bz = (float)(vecB.f_82481_ - camPos.f_82481_);

                float dx = bx - ax;
                float dy = by - ay;
                float dz = bz - az;

                // 用固定的 -Z 方向与连线做叉积，求出线段的宽度方向
                float cfx = 0.0F, cfy = 0.0F, cfz = -1.0F;
                // With the fixed (0, 0, −1) vector the cross product reduces to (−dy, dx, 0): a
                // segment along +X gives (0, 1, 0), an upright ribbon, while a segment along Z
                // alone gives zero length and takes the fallback below.
                float px = dy * cfz - dz * cfy; 
                float py = dz * cfx - dx * cfz;
                float pz = dx * cfy - dy * cfx;
                
                float plen = (float)Math.sqrt(px*px + py*py + pz*pz);
                if (plen < 0.001F) { // 连线与 -Z 平行时退回到 Y 方向
                    px = 0F; py = 1F; pz = 0F; 
                    plen = 1.0F;
                }
                px = (px / plen) * halfWidth;
                py = (py / plen) * halfWidth;
                pz = (pz / plen) * halfWidth;

                // 构造四边形（分两个三角形）
                float a1x = ax + px, a1y = ay + py, a1z = az + pz;
                float a2x = ax - px, a2y = ay - py, a2z = az - pz;
                float b1x = bx + px, b1y = by + py, b1z = bz + pz;
                float b2x = bx - px, b2y = by - py, b2z = bz - pz;

                // The quad a1, a2, b2, b1 is split into the triangles (a1, a2, b1) and (a2, b2,
                // b1), six vertices per segment as TRIANGLES mode needs.
                buf.m_252986_(mat, a1x, a1y, a1z).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(mat, a2x, a2y, a2z).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(mat, b1x, b1y, b1z).m_6122_(r, g, b, a).m_5752_();

                buf.m_252986_(mat, a2x, a2y, a2z).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(mat, b2x, b2y, b2z).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(mat, b1x, b1y, b1z).m_6122_(r, g, b, a).m_5752_();
            }
        }

        tess.m_85914_();

        // These calls set depth test, culling, depth writes and blending to fixed values, not back
        // to whatever they were before this handler ran.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }
}
