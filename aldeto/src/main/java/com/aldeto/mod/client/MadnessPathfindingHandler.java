/*
 * Moves the local player toward a nearby living entity by running a Zombie created in the player's
 * level as a pathfinding proxy. updateTargeting() picks the nearest candidate and builds the proxy
 * with a single PathfindToTargetGoal whenever the target changes. It also puts the proxy back at
 * the player on every call. getMovementInputs() and syncRotation() turn the proxy and target into
 * forward and jump input and into yaw and pitch for the player. triggerAttack() attacks through
 * f_91072_ once the target is within 3 blocks. setRandomTarget() instead aims at a marker zombie
 * placed at a random spot. The next updateTargeting() that finds no real entity discards the proxy
 * and clears that marker.
 */
package com.aldeto.mod.client;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * 以附近的目标作为引力源，借助客户端寻路僵尸驱动玩家自主移动
 *
 */
public class MadnessPathfindingHandler {

    /**
     * Half-width of the horizontal search box and of the random target spread. The vertical
     * half-height is fixed at 3.
     */
    private static final double TARGET_RADIUS = 10.0D;
    /**
     * Always compared as a square, so the stop and attack threshold is a squared distance of 9.
     */
    private static final double ATTACK_RANGE = 3.0D;

    /**
     * The proxy that does the path computation. It is null whenever no target is being followed.
     */
    @Nullable
    private static Zombie pathfindingZombie = null;
    /**
     * Either the nearest real entity or the marker zombie. updateTargeting() compares it by
     * identity to decide whether to rebuild the proxy.
     */
    @Nullable
    private static Entity actualTarget = null;

    /**
     * 更新/创建追踪僵尸（用于计算寻路），并返回是否有目标
     */
    public static boolean updateTargeting(LocalPlayer player) {
        if (player == null) return false;

        // 1. 尝试寻找一个有效的真实存活生物作为追踪目标
        Entity target = findTarget(player);
        
        if (target != null) {
            // 如果有真实目标，且之前没有目标或者目标变更，则重构实体
            if (actualTarget != target) {
                actualTarget = target;
                createPathfindingEntity(player, target);
            }
            
            // 将寻路僵尸同步到玩家位置
            if (pathfindingZombie != null) {
                // Moves the proxy back onto the player each time, so distance checks and the jump
                // probe measure from where the player is.
                pathfindingZombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            }
            return true;
        }

        // 2. 没有目标时销毁寻路实体并清空目标
        discardPathfindingEntity();
        // With the target cleared, the next entity found, even the same one, compares as different
        // and gets a new proxy.
        actualTarget = null;
        return false;
    }

    /**
     * 获取当前的移动输入 (前进, 跳跃)。
     */
    public static float[] getMovementInputs() {
        // The result is {forward, jump}. It is zero while either field is null or the target fails
        // m_6084_.
        if (pathfindingZombie == null || actualTarget == null || !actualTarget.m_6084_()) {
            return new float[]{0, 0}; // 发呆不动
        }

        // Measured from the proxy, which sits at the player. A squared distance of 8 stops the
        // player, while 10 keeps it moving.
        double distSq = pathfindingZombie.m_20280_(actualTarget);
        if (distSq <= ATTACK_RANGE * ATTACK_RANGE) {
            return new float[]{0, 0}; // 到达近战范围，主动停步
        }

        // 检查是否需要跳跃
        boolean needsJump = checkNeedsJump(pathfindingZombie);

        // 返回标准的向前前进输入。
        return new float[]{1.0f, needsJump ? 1.0f : 0.0f};
    }

    /**
     * 将玩家视角对准目标
     */
    public static void syncRotation(LocalPlayer player) {
        if (pathfindingZombie == null || actualTarget == null || !actualTarget.m_6084_()) return;

        // dx and dz are horizontal offsets. dy compares the m_20188_ values of the two entities.
        double dx = actualTarget.m_20185_() - player.m_20185_();
        double dz = actualTarget.m_20189_() - player.m_20189_();
        double dy = actualTarget.m_20188_() - player.m_20188_(); // 对准眼睛高度

        // Gives 0 when the target is straight along +z (atan2 of 90 minus 90) and -90 when it is
        // along +x. The raw range is -270 to 90, so only the lower loop ever changes it. For
        // example, -225 becomes 135.
        float targetYaw = (float)(Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
        while (targetYaw > 180.0F) targetYaw -= 360.0F;
        while (targetYaw < -180.0F) targetYaw += 360.0F;

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        // A target above the player, where dy is greater than 0, gives a negative pitch. For
        // example, dy = 3 at a horizontal distance of 3 gives -45. Since horizontalDist is never
        // negative, atan2 already stays within ±90.
        float targetPitch = (float)(Math.atan2(-dy, horizontalDist) * 180.0D / Math.PI);
        targetPitch = Math.max(-90.0f, Math.min(90.0f, targetPitch));

        player.m_146922_(targetYaw);
        player.m_146926_(targetPitch);
    }

    /**
     * 判定前方1格是否有可以跳跃的障碍物
     */
    private static boolean checkNeedsJump(net.minecraft.world.entity.PathfinderMob entity) {
        // Probes one block ahead along the entity's m_146908_ angle. At 0 the probe lands at z +
        // 1, and at 90 it lands at x - 1. A jump is reported only when the knee cell blocks and
        // the cell above it does not, so a wall two blocks high returns false.
        net.minecraft.world.level.Level level = entity.m_9236_();
        double forward = 1.0D;
        double y = entity.m_20186_() + 0.5D; // 膝盖处
        
        double checkX = entity.m_20185_() - forward * Math.sin(Math.toRadians(entity.m_146908_()));
        double checkZ = entity.m_20189_() + forward * Math.cos(Math.toRadians(entity.m_146908_()));

        // Flooring before the cast maps negative coordinates to the correct cell. For example,
        // -0.3 gives -1, not 0.
        BlockPos posAtKnee = new BlockPos((int)Math.floor(checkX), (int)Math.floor(y), (int)Math.floor(checkZ));
        net.minecraft.world.level.block.state.BlockState blockState = level.m_8055_(posAtKnee);
        
        // 如果膝盖处有方块，且上方空间可以通过，说明是能跳过去的矮墙/台阶
        if (blockState.m_280296_()) { //  m_280296_ 判断方块是否阻挡移动
            BlockPos posAtHead = new BlockPos((int)Math.floor(checkX), (int)Math.floor(y + 1.0D), (int)Math.floor(checkZ));
            net.minecraft.world.level.block.state.BlockState headBlockState = level.m_8055_(posAtHead);
            if (!headBlockState.m_280296_()) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    private static Entity findTarget(LocalPlayer player) {
        // The search box is 20 by 6 by 20 blocks, centred on the player.
        AABB searchBox = new AABB(
            player.m_20185_() - TARGET_RADIUS, player.m_20186_() - 3, player.m_20189_() - TARGET_RADIUS,
            player.m_20185_() + TARGET_RADIUS, player.m_20186_() + 3, player.m_20189_() + TARGET_RADIUS);

        // Keeps only LivingEntity instances that pass m_6084_ and fail m_5833_. It also leaves out
        // the player and the current proxy.
        List<Entity> entities = player.m_9236_().m_6249_(player, searchBox, e -> 
                e != player && e.m_6084_() && !e.m_5833_() && e != pathfindingZombie && e instanceof net.minecraft.world.entity.LivingEntity);

        if (entities.isEmpty()) return null;

        // Picks the smallest squared distance to the player. The list is non-empty at this point,
        // so orElse is never reached.
        return entities.stream().min((e1, e2) -> Double.compare(player.m_20280_(e1), player.m_20280_(e2))).orElse(null);
    }

    /**
     * 移除前一个实体，并在周围随机生成一个新的伪实体作为引力源
     */
    public static void setRandomTarget(LocalPlayer player) {
        if (player == null) return;
        
        // Each horizontal offset is uniform in [-10, 10), and the height stays at the player's
        // level.
        double rx = player.m_20185_() + (Math.random() - 0.5D) * TARGET_RADIUS * 2.0D;
        double rz = player.m_20189_() + (Math.random() - 0.5D) * TARGET_RADIUS * 2.0D;
        
        createRandomPositionTarget(player, rx, player.m_20186_(), rz);
    }

    /**
     * Builds the proxy like createPathfindingEntity(), but also calls m_6842_(true) and
     * m_21557_(true). The marker gets the same two calls plus m_20331_(true).
     */
    private static void createRandomPositionTarget(LocalPlayer player, double x, double y, double z) {
        discardPathfindingEntity();
        
        Level level = player.m_9236_();

        // 1. 创建寻路僵尸
        Zombie zombie = new Zombie(level);
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        zombie.m_146922_(player.m_146908_());
        zombie.m_146926_(0.0F);
        zombie.m_6842_(true);
        zombie.m_21557_(true);
        // An always-true predicate is passed to m_262460_ on both selectors. The goal added below
        // is then the one this code places on f_21345_.
        zombie.f_21345_.m_262460_(goal -> true);
        zombie.f_21346_.m_262460_(goal -> true);
        
        // 2. 创建作为坐标引力的代理目标 Zombie
        Zombie markerTarget = new Zombie(level);
        markerTarget.m_6034_(x, y, z);
        markerTarget.m_6842_(true);
        markerTarget.m_21557_(true);
        markerTarget.m_20331_(true); // 设为无敌
        markerTarget.f_21345_.m_262460_(goal -> true);
        markerTarget.f_21346_.m_262460_(goal -> true);

        // 3. 将目标标定和行走能力注入 AI 内核
        PathfindToTargetGoal goal = new PathfindToTargetGoal(zombie, markerTarget, 1.0D);
        zombie.f_21345_.m_25352_(1, goal);
        
        pathfindingZombie = zombie;
        // The marker replaces any real target, so distance, rotation and attack checks all follow
        // the marker from now on.
        actualTarget = markerTarget;  // 此时的 "目标" 是这个标记实体 markerTarget
    }

    /**
     * The caller has already set actualTarget. This version leaves out the m_6842_ and m_21557_
     * calls that the marker variant makes.
     */
    private static void createPathfindingEntity(LocalPlayer player, Entity target) {
        discardPathfindingEntity();
        
        Level level = player.m_9236_();

        Zombie zombie = new Zombie(level);
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        zombie.m_146922_(player.m_146908_());
        zombie.m_146926_(0.0F);
        
        zombie.f_21345_.m_262460_(goal -> true);
        zombie.f_21346_.m_262460_(goal -> true);

        PathfindToTargetGoal goal = new PathfindToTargetGoal(zombie, target, 1.0D);
        zombie.f_21345_.m_25352_(1, goal);
        pathfindingZombie = zombie;
    }

    /**
     * Does nothing when there is no proxy. Only the proxy is discarded here; actualTarget is left
     * as it is.
     */
    public static void discardPathfindingEntity() {
        if (pathfindingZombie != null) {
            pathfindingZombie.m_142687_(Entity.RemovalReason.DISCARDED);
            pathfindingZombie = null;
        }
    }

    /**
     * Uses the same checks and threshold as getMovementInputs(), so the player stops moving
     * exactly where attacks become possible.
     */
    public static boolean isInAttackRange() {
        return pathfindingZombie != null && actualTarget != null && actualTarget.m_6084_()
                && pathfindingZombie.m_20280_(actualTarget) <= (ATTACK_RANGE * ATTACK_RANGE);
    }

    /**
     * 到达目标并触发攻击
     */
    public static void triggerAttack() {
        // With no live target, or with the proxy as its own target, the proxy is removed instead
        // of attacking.
        if (actualTarget == null || !actualTarget.m_6084_() || actualTarget == pathfindingZombie) {
            discardPathfindingEntity();
            return;
        }

        if (isInAttackRange()) {
            Minecraft mc = Minecraft.m_91087_();
            // The attack is made only when both client fields are set, and it goes through
            // f_91072_.m_105223_ on behalf of f_91074_.
            if (mc.f_91072_ != null && mc.f_91074_ != null) {
                mc.f_91072_.m_105223_(mc.f_91074_, actualTarget);
            }
        }
    }

    /**
     * A MOVE-flagged goal that steers the proxy toward one fixed entity. Both the start hook and
     * the per-tick hook call m_5624_ again, so the path follows a moving target. It continues
     * while the target passes m_6084_ and the navigation's m_26571_ is false.
     */
    static class PathfindToTargetGoal extends Goal {
        private final net.minecraft.world.entity.PathfinderMob mob;
        private final Entity target;
        private final double speedModifier;
        @Nullable
        private PathNavigation navigation;

        public PathfindToTargetGoal(net.minecraft.world.entity.PathfinderMob mob, Entity target, double speedModifier) {
            this.mob = mob;
            this.target = target;
            this.speedModifier = speedModifier;
            // The navigation is fetched once, when the goal is constructed.
            this.navigation = mob.m_21573_();
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            return this.target.m_6084_();
        }

        @Override
        public boolean m_8045_() {
            return this.target.m_6084_() && !this.navigation.m_26571_();
        }

        @Override
        public void m_8056_() {
            if (this.target.m_6084_()) {
                this.navigation.m_5624_(this.target, this.speedModifier);
            }
        }

        @Override
        public void m_8037_() {
            if (this.target.m_6084_()) {
                this.navigation.m_5624_(this.target, this.speedModifier);
            }
        }

        @Override
        public void m_8041_() {
        }
    }
}
