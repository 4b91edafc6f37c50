/*
 * Runs one evolution-specific continuous behavior at a time for a GenericAldetoMob. A static
 * registry maps evolution ids to ordered lists of behavior factories. m_8036_ builds a fresh
 * candidate from each factory in registration order and keeps the first whose canUse() is true.
 * The other lifecycle methods forward start, tick, canContinueToUse and stop to that single
 * instance, and m_8041_ drops it afterwards.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.skillai.behaviors.BaladoradoTailSlamBehavior;
import com.aldeto.mod.core.entity.skillai.behaviors.BeeAttackBehavior;
import com.aldeto.mod.core.entity.skillai.behaviors.FinjicoteFlyBehavior;
import com.aldeto.mod.core.entity.skillai.behaviors.FrogLeapBehavior;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Generic goal that manages active behaviors for AldetoMobs based on their evolution.
 * Handles things that aren't just "cast a skill" — like flying, leaping, tail slams.
 */
public class MobBehaviorGoal extends Goal {

    private final GenericAldetoMob mob;
    private MobBehavior currentBehavior;

    /**
     * List order is registration order and sets priority: for finjicote, the fly behavior is tried
     * before the bee attack.
     */
    private static final Map<String, List<Function<GenericAldetoMob, MobBehavior>>> BEHAVIORS = new HashMap<>();

    static {
        registerBehavior("elroe_frog", FrogLeapBehavior::new);
        registerBehavior("elroe_geafrog", FrogLeapBehavior::new);
        registerBehavior("elroe_baladorado", BaladoradoTailSlamBehavior::new);
        registerBehavior("finjicote", FinjicoteFlyBehavior::new);
        registerBehavior("finjicote", BeeAttackBehavior::new);
        registerBehavior("high_finjicote", FinjicoteFlyBehavior::new);
        registerBehavior("high_finjicote", BeeAttackBehavior::new);
    }

    /**
     * Appends without checking for duplicates, so registering a factory twice makes it tried
     * twice.
     */
    public static void registerBehavior(String evolutionId, Function<GenericAldetoMob, MobBehavior> factory) {
        BEHAVIORS.computeIfAbsent(evolutionId, k -> new ArrayList<>()).add(factory);
    }

    public MobBehaviorGoal(GenericAldetoMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        String evoId = mob.getMobEvolutionId();
        List<Function<GenericAldetoMob, MobBehavior>> factories = BEHAVIORS.get(evoId);
        if (factories == null || factories.isEmpty()) return false;

        // A new instance is built per check, and rejected candidates are discarded, so each run
        // starts with fresh behavior state.
        for (Function<GenericAldetoMob, MobBehavior> factory : factories) {
            MobBehavior candidate = factory.apply(mob);
            if (candidate != null && candidate.canUse()) {
                currentBehavior = candidate;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Continuation is decided entirely by the behavior chosen in m_8036_.
        return currentBehavior != null && currentBehavior.canContinueToUse();
    }

    @Override
    public void m_8056_() {
        if (currentBehavior != null) currentBehavior.start();
    }

    @Override
    public void m_8037_() {
        if (currentBehavior != null) currentBehavior.tick();
    }

    @Override
    public void m_8041_() {
        // Clearing the reference makes the next m_8036_ build a new instance rather than reuse
        // this one.
        if (currentBehavior != null) currentBehavior.stop();
        currentBehavior = null;
    }
}
