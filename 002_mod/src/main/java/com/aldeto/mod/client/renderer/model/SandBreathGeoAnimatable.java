/*
 * Holds the animation state for one player's sand breath skill effect: a weak reference to the
 * player, an active flag and the latest partial tick. Its single "cast" controller loops
 * "animation.sand_breath.cast" only while setActive(true) is in effect, and stops it otherwise.
 * Callers should call setPartialTick before each render so that getTick returns a smooth time.
 * Once the player is collected, getTick returns 0 and isPlayerValid returns false.
 */
package com.aldeto.mod.client.renderer.model;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Geo 动画对象：播放 geo/skills/sand_breath.geo.json
 */
public class SandBreathGeoAnimatable implements GeoAnimatable {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final WeakReference<Player> playerRef;

    private boolean active = false;
    private float partialTick = 0.0F;

    public SandBreathGeoAnimatable(Player player) {
        this.playerRef = new WeakReference<>(player);
    }

    public Player getPlayer() {
        return this.playerRef.get();
    }

    public boolean isPlayerValid() {
        Player p = this.playerRef.get();
        // Validity needs both a live reference and p.m_6084_() returning true, so a player that is
        // still referenced can still count as invalid.
        return p != null && p.m_6084_();
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 激活时循环播放施法动画，未激活时停止
        controllers.add(new AnimationController<>(this, "cast", 0, state -> {
            if (!this.active) {
                // With speed 0 and STOP the cast animation does not advance while inactive; the
                // next active frame restores speed 1 and sets the loop again.
                state.setControllerSpeed(0.0F);
                return PlayState.STOP;
            }
            state.setControllerSpeed(1.0F);
            state.getController().setAnimation(RawAnimation.begin().thenLoop("animation.sand_breath.cast"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public double getTick(Object poseStack) {
        Player p = this.playerRef.get();
        if (p == null) return 0.0;
        // The time is the player's whole f_19797_ count plus the last partial tick set, so 200 and
        // 0.25 give 200.25. If setPartialTick is not called for a frame, the previous fraction is
        // reused.
        return p.f_19797_ + this.partialTick;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
