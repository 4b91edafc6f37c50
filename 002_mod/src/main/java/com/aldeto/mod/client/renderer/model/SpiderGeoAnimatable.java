/*
 * Tracks the GeckoLib animation state of one player's spider form. It holds the evolution and
 * human-form flag that SpiderModel reads to pick resources, an attack-queue flag, and bookkeeping
 * used to spot dimension changes and long gaps between renders. Both controllers read the player's
 * f_20913_, and while it is positive each one plays "attack.swing" once. Only the dimension hash
 * is seeded in the constructor; lastRenderTick stays 0 until syncDimension runs, so callers should
 * sync on each render before relying on isStale.
 */
package com.aldeto.mod.client.renderer.model;

import com.aldeto.mod.core.evolution.Evolution;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 绘涅尔蜘蛛 GeckoLib 动画状态管理器
 *
 * <ul>
 *   <li>支持维度信息追踪，用于检测维度变化</li>
 * </ul>
 */
public class SpiderGeoAnimatable implements GeoAnimatable {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // 使用 WeakReference 持有玩家，不阻止其被回收
    private final WeakReference<Player> playerRef;

    /**
     * Null until setEvolution is called; it is passed unchanged to SpiderModelConfig for every
     * resource lookup.
     */
    private Evolution evolution;

    private boolean attackQueued = false;
    
    // 表情变体覆盖：为 true 时优先使用人类形态资源
    private boolean humanFormOverride = false;

    // 维度哈希追踪，用于检测维度变化
    private int lastDimensionHash = 0;

    // 最后渲染时间戳，用于检测长时间未渲染的情况
    private long lastRenderTick = 0;

    public SpiderGeoAnimatable(Player player) {
        this.playerRef = new WeakReference<>(player);
        // 初始化维度哈希
        updateDimensionHash(player);
    }

    /**
     * 更新维度哈希
     */
    public void updateDimensionHash(Player player) {
        // When the player or its m_9236_() is null, the previous hash is kept, which is 0 for a
        // new instance.
        if (player != null && player.m_9236_() != null) {
            // Only the hashCode of the m_46472_() value is kept, so hasDimensionChanged compares
            // hashes rather than the values themselves.
            this.lastDimensionHash = player.m_9236_().m_46472_().hashCode();
        }
    }

    /**
     * 检查维度是否变化
     */
    public boolean hasDimensionChanged(Player player) {
        if (player == null || player.m_9236_() == null) {
            // A missing player or m_9236_() counts as a change, so a caller that checks this
            // treats an unusable player the same as a dimension switch.
            return true; // 玩家无效时视为变化，需要清理
        }
        int currentHash = player.m_9236_().m_46472_().hashCode();
        return currentHash != this.lastDimensionHash;
    }

    /**
     * 同步维度信息
     */
    public void syncDimension(Player player) {
        updateDimensionHash(player);
        // A null player resets the render stamp to 0. isStale also returns true on a null player.
        this.lastRenderTick = (player != null) ? player.f_19797_ : 0;
    }

    /**
     * 检查实体是否已过期（长时间未渲染）
     */
    public boolean isStale(Player player) {
        if (player == null) return true;
        // 如果超过 100 tick (5秒) 未渲染，视为过期
        long ticksSinceRender = player.f_19797_ - this.lastRenderTick;
        // Synced at 1000, a check at 1100 gives 100 and is not stale, while 1101 gives 101 and is
        // stale. An instance that was never synced is stale once f_19797_ passes 100.
        return ticksSinceRender > 100;
    }

    public Player getPlayer() {
        return this.playerRef.get();
    }

    public Evolution getEvolution() {
        return this.evolution;
    }

    public void setEvolution(Evolution evolution) {
        this.evolution = evolution;
    }

    public boolean isHumanFormOverride() {
        return this.humanFormOverride;
    }

    public void setHumanFormOverride(boolean humanFormOverride) {
        this.humanFormOverride = humanFormOverride;
    }

    public boolean isPlayerValid() {
        // Unlike the sand breath animatable, this checks only that the reference is still held.
        return this.playerRef.get() != null;
    }

    public void queueAttack() {
        this.attackQueued = true;
    }

    public void clearAttack() {
        this.attackQueued = false;
    }

    public boolean isAttackQueued() {
        return this.attackQueued;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {

        // A transition length of 0 makes each switch between swing, sneak, walk and idle instant.
        registrar.add(new AnimationController<>(this, "movement", 0,
                this::movementPredicate));

        registrar.add(new AnimationController<>(this, "attack", 0,
                this::attackPredicate));
    }

    private PlayState movementPredicate(AnimationState<?> state) {
        Player player = this.playerRef.get();
        // 挥动期间强制播放攻击动画，避免被移动/待机动画覆盖
        if (player != null && player.f_20913_ > 0) {
            state.getController().setAnimation(
                    RawAnimation.begin().then("attack.swing", Animation.LoopType.PLAY_ONCE));
            return PlayState.CONTINUE;
        }
        // The checks run in priority order: a positive f_20913_ beats m_6047_(), m_6047_() beats
        // moving, and idle is the fallback.
        boolean isMoving = state.isMoving();

        if (player != null && player.m_6047_()) {
            state.getController().setAnimation(
                    RawAnimation.begin().then("move.sneak", Animation.LoopType.LOOP));
        } else if (isMoving) {
            state.getController().setAnimation(
                    RawAnimation.begin().then("move.walk", Animation.LoopType.LOOP));
        } else {
            state.getController().setAnimation(
                    RawAnimation.begin().then("misc.idle", Animation.LoopType.LOOP));
        }

        return PlayState.CONTINUE;
    }

    private PlayState attackPredicate(AnimationState<?> state) {
        Player player = this.playerRef.get();
        // 挥动计数大于0说明正处于攻击动画持续内
        if (player != null && player.f_20913_ > 0) {
            state.getController().setAnimation(
                    RawAnimation.begin().then("attack.swing", Animation.LoopType.PLAY_ONCE));
            return PlayState.CONTINUE;
        }
        // Returning STOP when f_20913_ is not positive leaves the movement controller to drive the
        // pose.
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object animatable) {
        Player player = this.playerRef.get();
        // No partial tick is added here, so this animation advances in whole ticks, and it returns
        // 0 once the player is gone.
        return player != null ? (double) player.f_19797_ : 0;
    }
}
