/*
 * Drives one GeckoLib controller for a sand breath cast effect tied to a single living entity.
 * Callers set the active flag and the partial tick before animation is evaluated, because the
 * controller reads the flag on every evaluation and getTick reads the stored partial tick. While
 * active, the controller loops animation.sand_breath.cast at speed 1. Otherwise it sets the speed
 * to 0 and stops. Animation time comes from the entity's f_19797_ field through a weak reference,
 * so once the entity is collected, getEntity returns null and getTick returns 0.
 */
package com.aldeto.mod.client.renderer.model;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeoAnimatable for sand breath/beam casting state.
 * Provides a "cast" animation controller that plays
 * animation.sand_breath.cast when active, stops when not.
 */
public class SandBreathGeoAnimatable implements GeoAnimatable {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Weak so that holding this animatable does not keep the entity alive; every reader must
     * handle get() returning null.
     */
    private final WeakReference<LivingEntity> entityRef;

    /** Whether the entity is currently casting the sand beam */
    private boolean active = false;

    /** Partial tick for smooth interpolation */
    private float partialTick = 0f;

    public SandBreathGeoAnimatable(LivingEntity entity) {
        this.entityRef = new WeakReference<>(entity);
    }

    public LivingEntity getEntity() {
        return entityRef.get();
    }

    public boolean isEntityValid() {
        LivingEntity e = entityRef.get();
        return e != null && e.m_6084_();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 0 means switching between stopped and looping happens with no blend.
        controllers.add(new AnimationController<>(this, "cast", 0, state -> {
            if (!active) {
                state.setControllerSpeed(0f);
                return PlayState.STOP;
            }

            state.setControllerSpeed(1f);
            state.getController().setAnimation(RawAnimation.begin()
                    .thenLoop("animation.sand_breath.cast"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public double getTick(Object poseStack) {
        LivingEntity e = entityRef.get();
        if (e == null) return 0;
        // partialTick keeps the last value set (0 by default), e.g. f_19797_ 200 and partialTick
        // 0.25 give 200.25.
        return e.f_19797_ + partialTick;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
