/*
 * Once per server tick, scans every level for moving projectiles fired by players. When a
 * projectile is inside its owner's active fixate box, it is teleported just above the nearest
 * eligible living entity in that box and given a mostly downward velocity. Box state comes from
 * the owner's PlayerSpiderData through SpiderCapability. A shared map from projectile UUID to
 * wall-clock time blocks a second redirect within 500 ms, and entries older than 5 seconds are
 * pruned at the start of each tick.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 空间魔法：投射物固定吸引
 * 使用全局 tick 事件检测固定盒子内的玩家投射物并重定向到目标头顶
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class SpatialMagicProjectileHandler {

    // 已经重定向过的投射物（防止重复检测）
    private static final Map<UUID, Long> redirectedProjectiles = new HashMap<>();
    /**
     * Measured in wall-clock milliseconds, not ticks; at 20 ticks per second this is about 10
     * ticks.
     */
    private static final long REDIRECT_COOLDOWN_MS = 500; // 500ms 内不重复重定向同一个投射物

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // One timestamp is shared by the pruning, the cooldown checks and the recorded times for
        // the whole tick.
        long now = System.currentTimeMillis();
        
        // 清理过期的记录
        redirectedProjectiles.entrySet().removeIf(e -> now - e.getValue() > 5000);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // The query box is fixed: x and z within ±10000 and y from -64 to 320. Projectiles outside
        // it are never considered.
        for (ServerLevel level : server.m_129785_()) {
            // 获取大范围内的所有投射物
            for (Projectile projectile : level.m_45976_(Projectile.class, 
                new AABB(-10000, -64, -10000, 10000, 320, 10000))) {
                
                // 检查投射物是否属于玩家
                Entity owner = projectile.m_19749_();
                // Projectiles with no owner or a non-player owner are left alone.
                if (!(owner instanceof Player fixingPlayer)) continue;
                
                UUID projId = projectile.m_20148_();
                Long lastRedirect = redirectedProjectiles.get(projId);
                if (lastRedirect != null && now - lastRedirect < REDIRECT_COOLDOWN_MS) continue;
                
                // 检查投射物是否还在飞行（速度足够）
                if (!projectile.m_6084_()) continue;
                Vec3 vel = projectile.m_20184_();
                // A squared speed under 0.01 means under 0.1 blocks per tick, so resting
                // projectiles are skipped.
                if (vel.m_82556_() < 0.01) continue;

                // 检查投射物是否在固定盒子内
                PlayerSpiderData data = SpiderCapability.get(fixingPlayer);
                // The owner's capability must exist, fixation must be active, and the projectile
                // must be inside the box.
                if (data == null || !data.isFixateActive() || !data.isEntityInFixateBox(projectile)) {
                    continue;
                }

                // 在固定盒子内，寻找目标
                BlockPos center = data.getFixateBoxCenter();
                // Integer division sets the width. Example: size 5 around center x 10 spans 8 to
                // 13, and y spans cy to cy + 5.
                int size = data.getFixateBoxSize();
                AABB box = new AABB(
                        center.m_123341_() - size / 2,
                        center.m_123342_(),
                        center.m_123343_() - size / 2,
                        center.m_123341_() + size / 2 + 1,
                        center.m_123342_() + size,
                        center.m_123343_() + size / 2 + 1
                );

                // The fixing player and dead entities are excluded up front.
                List<LivingEntity> targets = new ArrayList<>();
                level.m_6443_(LivingEntity.class, box, 
                        candidate -> candidate != fixingPlayer && candidate.m_6084_()).forEach(targets::add);

                if (!targets.isEmpty()) {
                    // 找最近的非宠物目标
                    LivingEntity nearest = null;
                    double nearestDist = Double.MAX_VALUE;
                    Vec3 projPos = projectile.m_20182_();

                    for (LivingEntity entity : targets) {
                        // Tamable animals for which m_21830_ with the fixing player is true are
                        // skipped and can never be chosen.
                        boolean isPlayerPet = false;
                        if (entity instanceof TamableAnimal tameable) {
                            isPlayerPet = tameable.m_21830_(fixingPlayer);
                        }

                        if (isPlayerPet) continue;

                        // Squared distance is enough for picking the minimum because it orders the
                        // same way as true distance.
                        double dist = entity.m_20275_(projPos.f_82479_, projPos.f_82480_, projPos.f_82481_);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = entity;
                        }
                    }

                    // Only projectiles that actually found a target are recorded, so those without
                    // one are checked again next tick.
                    if (nearest != null) {
                        // 记录重定向过的投射物
                        redirectedProjectiles.put(projId, now);

                        // 直接瞬移到目标头顶正上方
                        AABB targetBB = nearest.m_20191_();
                        double spawnX = nearest.m_20185_();
                        // The projectile is placed 0.5 blocks above the top of the target's
                        // bounding box.
                        double spawnY = targetBB.f_82292_ + 0.5; // 目标头顶上方0.5格
                        double spawnZ = nearest.m_20189_();
                        projectile.m_6034_(spawnX, spawnY, spawnZ);

                        // 设置初始下落速度
                        Vec3 targetCenter = new Vec3(nearest.m_20185_(), targetBB.f_82292_, nearest.m_20189_());
                        Vec3 spawnPos = new Vec3(spawnX, spawnY, spawnZ);
                        // targetCenter shares x and z with the spawn point, so dirToTarget works
                        // out to (0, -1, 0), and the horizontal terms below come to zero.
                        Vec3 dirToTarget = targetCenter.m_82546_(spawnPos).m_82541_();

                        // 向目标水平靠近，同时快速下落
                        Vec3 originalVel = projectile.m_20184_();
                        // Speed is the magnitude of the projectile's current velocity; anything
                        // under 0.1 is replaced by 1.0.
                        double speed = originalVel.m_82553_(); // 保持原有速度大小
                        if (speed < 0.1) speed = 1.0; // 如果速度太小，使用默认速度

                        // 垂直方向：快速下落
                        double fallSpeed = -Math.max(speed, 2.0); // 至少 2 格/tick 的下落速度

                        // 水平方向：微弱的指向速度（主要是向下运动）
                        double horizontalInfluence = 0.3; // 水平速度只占 30%
                        // Example: speed 1.5 gives a fall speed of -2.0, because the fall is at
                        // least 2 blocks per tick; speed 3 gives -3.
                        double newVelX = dirToTarget.f_82479_ * speed * horizontalInfluence;
                        double newVelY = fallSpeed;
                        double newVelZ = dirToTarget.f_82481_ * speed * horizontalInfluence;

                        // Replaces the velocity outright, so the projectile's original direction
                        // is discarded.
                        projectile.m_20334_(newVelX, newVelY, newVelZ);
                    }
                }
            }
        }
    }
}
