package com.aldeto.mod.core.entity.skillai;

/**
 * Helper interface for behaviors that extend beyond {@link SkillExecutor}'s discrete execute() call.
 * Used by active mobs (e.g., Elroe Frog leaping) that perform continuous actions while active.
 */
public interface MobBehavior {
    /** Whether this behavior can be started given current state. */
    boolean canUse();

    /** Called when the behavior starts. */
    void start();

    /** Called every tick while behavior is active (only after start()). */
    void tick();

    /** Called when the behavior stops. */
    void stop();

    /** Whether this behavior should continue running (not stopped early). */
    boolean canContinueToUse();
}
