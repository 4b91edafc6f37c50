package com.aldeto.mod.client.renderer.model;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.network.PlayerFlyingSyncPacket;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeoAnimatable for spider player forms, using SpiderModel as the geo model.
 * Animations: move.walk, move.sneak, move.swim, move.flight, flight.idle,
 * flight_to_ground.idle, misc.idle, attack.swing
 */
public class SpiderGeoAnimatable implements GeoAnimatable {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final SpiderModel spiderModel = new SpiderModel();
    /**
     * Held weakly so a cached animatable never keeps its entity reachable; all readers handle
     * null.
     */
    private final WeakReference<LivingEntity> entityRef;

    private Evolution evolution;
    private boolean humanFormOverride = false;
    /**
     * Stays 0 until a non-null entity with a non-null m_9236_() is seen. Dimensions are compared
     * only by this hash.
     */
    private int lastDimensionHash = 0;
    /**
     * Set only by syncDimension, so isStale measures ticks since that call, not since the last
     * render.
     */
    private long lastRenderTick = 0;

    // Track flying state for landing animation transitions
    private boolean wasFlying = false;   // Was flying last tick? (local state, not synced)
    /**
     * wasFlying and isLanding are shared by both movement controllers. Only one of them runs at a
     * time, so these are updated once per evaluation.
     */
    private boolean isLanding = false;   // Currently playing landing animation?
    private boolean isTakingOff = false;
    private boolean isTransitioningToMove = false;
    private boolean isTransitioningToIdle = false;
    private boolean isInMoveFlight = false;

    public SpiderGeoAnimatable(LivingEntity entity) {
        this.entityRef = new WeakReference<>(entity);
        updateDimensionHash(entity);
    }

    /**
     * Update the dimension hash to the current dimension.
     */
    public void updateDimensionHash(LivingEntity entity) {
        if (entity != null && entity.m_9236_() != null) {
            lastDimensionHash = entity.m_9236_().m_46472_().hashCode();
        }
    }

    /**
     * Check if this animatable's cached data is from a different dimension.
     */
    public boolean hasDimensionChanged(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null) {
            return true; // Entity is null/invalid, consider as changed
        }
        int currentHash = entity.m_9236_().m_46472_().hashCode();
        return currentHash != lastDimensionHash;
    }

    /**
     * Sync this animatable to a new dimension.
     * Called when we detect the entity is in a different dimension.
     */
    public void syncDimension(LivingEntity entity) {
        updateDimensionHash(entity);
        // A null entity resets the reference tick to 0.
        lastRenderTick = entity != null ? entity.f_19797_ : 0;
    }

    /**
     * Check if this cached data is stale (entity hasn't been synced for a while).
     */
    public boolean isStale(LivingEntity entity) {
        if (entity == null) {
            return true;
        }
        // For example, lastRenderTick 200 and f_19797_ 301 give 101, which is stale. An f_19797_
        // below lastRenderTick gives a negative gap and never counts as stale.
        long ticksSinceRender = entity.f_19797_ - lastRenderTick;
        return ticksSinceRender > 100; // More than 100 ticks (5 seconds) since the last sync
    }

    public LivingEntity getEntity() {
        return entityRef.get();
    }

    public Player getPlayer() {
        LivingEntity entity = entityRef.get();
        return entity instanceof Player ? (Player) entity : null;
    }

    public Evolution getEvolution() {
        return evolution;
    }

    public void setEvolution(Evolution evolution) {
        this.evolution = evolution;
    }

    public SpiderModel getSpiderModel() {
        return spiderModel;
    }

    public boolean isHumanFormOverride() {
        return humanFormOverride;
    }

    public void setHumanFormOverride(boolean humanFormOverride) {
        this.humanFormOverride = humanFormOverride;
    }

    /**
     * Both movement controllers are always registered. Their predicates test the same condition
     * with opposite results, so exactly one drives movement at any moment. Changing the condition
     * in one means changing it in the other.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Movement animations (smooth transitions with a 10-tick blend)
        // Disabled for Oni/Corn Carapace - they use instant transitions via separate controller
        registrar.add(new AnimationController<>(this, "movement", 10, this::movementPredicate));
        // Instant movement transitions for Oni and Corn Carapace (no blending, snappy feel)
        registrar.add(new AnimationController<>(this, "movement_instant", 0, this::instantMovementPredicate));
        // Attack: fast 2-tick blend for snappy arm swings
        registrar.add(new AnimationController<>(this, "attack", 2, this::attackPredicate));
    }

    /**
     * Instant transitions for Oni and Corn Carapace (no smooth blending).
     */
    private PlayState instantMovementPredicate(software.bernie.geckolib.core.animation.AnimationState<?> state) {
        // humanFormOverride alone forces instant transitions, whatever the evolution.
        boolean instantTransition = humanFormOverride ||
                (evolution != null && "oni".equals(evolution.getId())) ||
                (evolution != null && "corn_carapace_princess".equals(evolution.getId()));

        if (!instantTransition) {
            return PlayState.STOP;
        }

        return handleMovementLogic(state);
    }

    /**
     * Smooth transitions for normal spider forms (uses the controller's blending).
     */
    private PlayState movementPredicate(software.bernie.geckolib.core.animation.AnimationState<?> state) {
        boolean instantTransition = humanFormOverride ||
                (evolution != null && "oni".equals(evolution.getId())) ||
                (evolution != null && "corn_carapace_princess".equals(evolution.getId()));

        if (instantTransition) {
            return PlayState.STOP;
        }

        return handleMovementLogic(state);
    }

    /**
     * Shared movement logic for both smooth and instant transition controllers.
     */
    private PlayState handleMovementLogic(software.bernie.geckolib.core.animation.AnimationState<?> state) {
        LivingEntity entity = entityRef.get();
        boolean isMoving = state.isMoving();
        boolean canFly = evolution != null && evolution.canFly();
        // A null entity counts as not on the ground, so it can never take the flight branch.
        boolean onGround = entity != null && entity.m_20096_();

        // Get synced flying state
        boolean isFlying = false;
        // Only players with a flying evolution can reach the flight branch.
        if (entity instanceof Player && canFly) {
            isFlying = PlayerFlyingSyncPacket.isSyncedFlying((Player) entity);
        }

        AnimationController<?> controller = state.getController();

        // Handle swimming animation when in water/lava
        if (entity != null && (entity.m_20069_() || entity.m_20077_())) {
            // Branch priority is fluid, flight, ground walk, landing start, landing in progress,
            // then sneak or idle. Swimming clears flight history, so leaving water never plays the
            // landing.
            wasFlying = false;
            isLanding = false;
            controller.setAnimation(RawAnimation.begin().thenLoop("move.swim"));
            return PlayState.CONTINUE;
        }

        // Flying in the air - separate idle and moving flight
        if (canFly && isFlying && !onGround) {
            // Makes the first later evaluation that is neither swimming, flying nor walking play
            // the landing once.
            wasFlying = true;
            isLanding = false;

            if (isMoving) {
                // Moving in the air
                controller.setAnimation(RawAnimation.begin().thenLoop("move.flight"));
            } else {
                // Hovering/idle flight
                controller.setAnimation(RawAnimation.begin().thenLoop("flight.idle"));
            }
            return PlayState.CONTINUE;
        }

        // Walking / ground movement (NOT sneaking - sneak uses its own animation)
        if (isMoving && (entity == null || !entity.m_6047_())) {
            // Walking clears isLanding, so moving on the ground cuts a landing short.
            wasFlying = false;
            isLanding = false;
            controller.setAnimation(RawAnimation.begin().thenLoop("move.walk"));
            return PlayState.CONTINUE;
        }

        // Flight just ended - play flight_to_ground.idle once
        if (wasFlying) {
            wasFlying = false;
            isLanding = true;
            // thenPlay, not thenLoop: the landing runs once, and following evaluations fall into
            // the isLanding check.
            controller.setAnimation(RawAnimation.begin().thenPlay("flight_to_ground.idle"));
            return PlayState.CONTINUE;
        }

        // Landing animation: once started, flight_to_ground.idle plays to completion
        // before idle/sneak may take over.
        if (isLanding) {
            // Held only while the controller runs and has not finished; a stopped controller
            // clears isLanding at once.
            if (controller.getAnimationState() != AnimationController.State.STOPPED && !controller.hasAnimationFinished()) {
                return PlayState.CONTINUE;
            }
            // Landing animation finished (or was never started)
            isLanding = false;
        }

        // Shift/sneak state (takes priority over idle when not walking)
        if (entity != null && entity.m_6047_()) {
            // Reached both when standing still and when moving while sneaking, since the walk
            // branch excludes sneaking.
            controller.setAnimation(RawAnimation.begin().thenLoop("move.sneak"));
        } else {
            // Idle
            controller.setAnimation(RawAnimation.begin().thenLoop("misc.idle"));
        }

        return PlayState.CONTINUE;
    }

    /**
     * Entity tick of the last started attack swing, or -1 if none. Used to debounce
     * repeated swing flags so the swing animation isn't restarted every tick.
     */
    int swingTick = -1;


    /**
     * Attack animation controller. Uses fast blending (2 ticks) for snappy swings.
     * Only triggers once per swing (debounced) - if already playing, lets it finish.
     */
    private PlayState attackPredicate(software.bernie.geckolib.core.animation.AnimationState<?> state) {
        LivingEntity entity = entityRef.get();
        AnimationController<?> controller = state.getController();

        if (entity == null) {
            // No entity: stop without touching swingTick.
            return PlayState.STOP;
        }

        boolean isSwinging = entity.f_20911_;
        int currTick = entity.f_19797_;

        // Debounce: re-trigger the swing if more than 6 ticks have passed since the last one,
        // even if the swing flag is still set.
        if (isSwinging && (swingTick == -1 || currTick - swingTick > 6)) {
            // Reset first so a repeated attack.swing starts over from the beginning.
            controller.forceAnimationReset();
            controller.setAnimation(RawAnimation.begin().thenPlay("attack.swing"));
            // For example, a swing at tick 40 with the flag still set restarts at 47 (gap 7) but
            // not at 46 (gap 6).
            swingTick = currTick;
            return PlayState.CONTINUE;
        }

        // Let animation finish - don't interrupt mid-swing
        if (controller.getCurrentAnimation() != null) {
            if (controller.hasAnimationFinished()) {
                // Force clear and return STOP so next press triggers fresh
                controller.forceAnimationReset();
                // Clearing swingTick lets the next swing start at once, without waiting out the
                // 6-tick gap.
                swingTick = -1;
                return PlayState.STOP;
            }
            // Animation still playing - let it finish
            return PlayState.CONTINUE;
        }

        // No animation playing and swing ended - stop the controller
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object animatable) {
        LivingEntity entity = entityRef.get();
        // Whole ticks only; no partial-tick term is added here.
        return entity != null ? entity.f_19797_ : 0;
    }

    /**
     * Check if the cached entity reference is still valid.
     */
    public boolean isEntityValid() {
        // Only checks that the entity has not been collected.
        return entityRef.get() != null;
    }
}
