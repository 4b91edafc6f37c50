/*
 * Drives one mob through a single command from a commanding player, as a goal in the mob's goal
 * selector. The constructor fixes the command and the goal flags. m_8036_ and m_8045_ decide for
 * each command whether the goal runs. m_8056_ does the one-time setup, and m_8037_ hands each tick
 * to one command handler. The cooldowns, the focus target and the active flag belong to each
 * instance, so every mob needs its own goal, and for FOCUS the target must be set before the goal
 * starts.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.entity.AldetoMob;

import java.util.EnumSet;

import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class KinControlGoal extends Goal {
    private final Mob mob;
    private final Player commander;
    private final KinControlCommand command;
    private final double maxRange;
    /**
     * Each goal draws from its own random source, used only for the scatter and guard wait lengths
     * and their random points.
     */
    private final RandomSource random = RandomSource.m_216327_();

    private LivingEntity attackTarget; // for FOCUS command
    /**
     * These countdowns hold off re-picking a point until they reach zero, and starting at 0 lets
     * the first tick pick at once.
     */
    private int scatterCooldown = 0;
    private int guardCooldown = 0;
    private int huntScanCooldown = 0;
    private int tickCount = 0;
    /**
     * Set in m_8056_ and cleared in m_8041_. isActive reports it.
     */
    private boolean active = false;

    public KinControlGoal(Mob mob, Player commander, KinControlCommand command, double maxRange) {
        this.mob       = mob;
        this.commander = commander;
        this.command   = command;
        this.maxRange  = maxRange;
        // HUNT and GUARD claim no flags, so they run alongside the mob's own movement and look
        // goals. The other commands claim MOVE and LOOK, which holds off lower-priority goals
        // using those flags while this one runs.
        if (command == KinControlCommand.HUNT || command == KinControlCommand.GUARD) {
            this.m_7021_(EnumSet.noneOf(Flag.class));
        } else {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
    }

    /** Allows the caller to set the FOCUS target after construction. */
    public void setAttackTarget(LivingEntity target) {
        // Only FOCUS reads this. While it is null, FOCUS never passes m_8036_.
        this.attackTarget = target;
    }

    @Override
    public boolean m_8036_() {
        if (!commander.m_6084_() || !mob.m_6084_()) return false;
        return switch (command) {
            // RALLY runs only while the mob is more than 3 blocks from the commander, and RETREAT
            // only while it is within 10. For example, a mob 2.5 blocks away makes RALLY return
            // false.
            case RALLY   -> mob.m_20270_(commander) > 3.0;
            case RETREAT -> mob.m_20270_(commander) < 10.0;
            case FOCUS   -> attackTarget != null && attackTarget.m_6084_();
            case SCATTER, GUARD, HUNT -> true;
            case PASSIVE -> true;
        };
    }

    @Override
    public boolean m_8045_() {
        if (!commander.m_6084_() || !mob.m_6084_()) return false;
        // The leash is three times the command range, so range 8.0 allows 24 blocks. Within that,
        // the start test is reused, so RALLY and RETREAT end as soon as their distance condition
        // fails.
        if (mob.m_20270_(commander) > maxRange * 3) return false; // too far, stop the goal
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        active    = true;
        tickCount = 0;
        // FOCUS sets the target and path at once, so the mob reacts on the starting tick. GUARD
        // and HUNT zero their cooldowns so their first tick acts immediately.
        if (command == KinControlCommand.FOCUS && attackTarget != null && attackTarget.m_6084_()) {
            mob.m_6710_(attackTarget);
            mob.m_21573_().m_5624_(attackTarget, 1.0);
        } else if (command == KinControlCommand.GUARD) {
            guardCooldown = 0;
        } else if (command == KinControlCommand.HUNT) {
            huntScanCooldown = 0;
        } else if (command == KinControlCommand.PASSIVE) {
            // Stop all combat immediately
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8037_() {
        if (!commander.m_6084_()) return;
        tickCount++;
        switch (command) {
            case RALLY   -> tickRally();
            case RETREAT -> tickRetreat();
            case FOCUS   -> tickFocus();
            case SCATTER -> tickScatter();
            case GUARD   -> tickGuard();
            case HUNT    -> tickHunt();
            case PASSIVE -> tickPassive();
        }
    }

    @Override
    public void m_8041_() {
        // Stopping navigation keeps an ended or removed goal from leaving the mob walking to its
        // last destination. The target is left as it is.
        active = false;
        mob.m_21573_().m_26573_();
    }

    public boolean isActive() { return active; }

    // -------------------------------------------------------------------------
    // Command ticks
    // -------------------------------------------------------------------------

    private void tickRally() {
        // The path is re-issued every tick, so the mob follows a moving commander.
        mob.m_21573_().m_5624_(commander, 1.0);
        mob.m_21563_().m_24960_(commander, 30.0f, 30.0f);
    }

    private void tickRetreat() {
        // The horizontal offset from commander to mob is normalised and scaled to 10. A mob 3 east
        // and 4 south gives (0.6, 0.8), and a goal point 6 east and 8 south of the mob, at the
        // mob's own Y. When both share X and Z, the length is 0, the offset stays zero and the mob
        // paths to its own spot.
        double dx      = mob.m_20185_() - commander.m_20185_();
        double dz      = mob.m_20189_() - commander.m_20189_();
        double length  = Math.sqrt(dx * dx + dz * dz);
        if (length > 0) { dx /= length; dz /= length; }
        double fleeX = mob.m_20185_() + dx * 10;
        double fleeZ = mob.m_20189_() + dz * 10;
        mob.m_21573_().m_26519_(fleeX, mob.m_20186_(), fleeZ, 1.0);
    }

    /** Keeps the mob on the focus target and moves it toward that target. */
    private void tickFocus() {
        // Once the target is gone this tick does nothing, and m_8036_ then fails so m_8045_ ends
        // the goal.
        if (attackTarget == null || !attackTarget.m_6084_()) return;

        // Keep the mob on the right target.
        if (mob.m_5448_() != attackTarget) {
            mob.m_6710_(attackTarget);
        }

        // Steer directly toward the target so the mob approaches from wherever it already is.
        double dist = mob.m_20270_(attackTarget);
        // Within 2 blocks the path is stopped so the mob holds position beside the target.
        if (dist > 2.0) {
            mob.m_21573_().m_5624_(attackTarget, 1.0);
        } else {
            mob.m_21573_().m_26573_();
        }
        mob.m_21563_().m_24960_(attackTarget, 30f, 30f);
    }

    /**
     * Sends the mob to random points around the commander.
     */
    private void tickScatter() {
        // After each pick, the next waits 40 ticks plus a random draw bounded by 40.
        if (scatterCooldown > 0) { scatterCooldown--; return; }
        scatterCooldown = 40 + random.m_188503_(40);

        // The point lies at a random angle, 5 plus up to 10 blocks from the commander. For
        // example, angle 0 and distance 5 is 5 blocks along +X.
        double angle = random.m_188500_() * 2.0 * Math.PI;
        double dist  = 5.0 + random.m_188500_() * 10.0;
        double scatterX = commander.m_20185_() + Math.cos(angle) * dist;
        double scatterZ = commander.m_20189_() + Math.sin(angle) * dist;
        mob.m_21573_().m_26519_(scatterX, mob.m_20186_(), scatterZ, 0.8);
    }

    /**
     * Defensive behavior: patrol near the commander and protect them.
     * Responds to whoever last hurt the commander and can pursue enemies.
     */
    private void tickGuard() {
        // While the commander's f_20916_ is positive, their last damage source is checked first. A
        // living attacker within 16 blocks, other than this mob, becomes the target and the tick
        // ends, so defending outranks patrolling.
        if (commander.f_20916_ > 0) {
            DamageSource lastDamage = commander.m_21225_();
            if (lastDamage != null) {
                Entity attacker = lastDamage.m_7639_();
                if (attacker instanceof LivingEntity living) {
                    if (attacker != mob && attacker.m_6084_() && mob.m_20270_(attacker) <= 16.0) {
                        mob.m_6710_(living);
                        mob.m_21573_().m_5624_(living, 1.0);
                        mob.m_21563_().m_24960_(living, 30f, 30f);
                        return;
                    }
                }
            }
        }

        // A live target other than the commander is chased until within 2 blocks. In every other
        // case the target is cleared.
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_() && mob.m_5448_() != commander) {
            double dist = mob.m_20270_(mob.m_5448_());
            if (dist > 2.0) {
                mob.m_21573_().m_5624_(mob.m_5448_(), 1.0);
            }
            return;
        } else {
            mob.m_6710_(null);
        }

        // Patrol points are picked only while no target is held, every 60 ticks plus a random draw
        // bounded by 60. Each lies 3 to 8 blocks around the commander and is walked to at speed
        // 0.6.
        if (guardCooldown > 0) { guardCooldown--; return; }
        guardCooldown = 60 + random.m_188503_(60);
        double angle   = random.m_188500_() * 2.0 * Math.PI;
        double dist    = 3.0 + random.m_188500_() * 5.0;
        double patrolX = commander.m_20185_() + Math.cos(angle) * dist;
        double patrolZ = commander.m_20189_() + Math.sin(angle) * dist;
        mob.m_21573_().m_26519_(patrolX, mob.m_20186_(), patrolZ, 0.6);
    }

    /**
     * Aggressive behavior: scan for nearby living entities and target the nearest one.
     * Only considers entities within range that the mob can see.
     * Excludes the commander player, the mob itself, and same-race entities.
     */
    private void tickHunt() {
        // A held target is kept while it stays alive, within 16 blocks, in sight and not
        // same-race, so a new scan happens only after one of these fails.
        LivingEntity currentTarget = mob.m_5448_();
        if (currentTarget != null && currentTarget.m_6084_()
                && mob.m_20270_(currentTarget) <= 16.0
                && mob.m_21574_().m_148306_(currentTarget)
                && !isForbiddenTarget(currentTarget)) {
            return;
        }
        // Clearing before the scan means a scan that finds nothing leaves no target instead of a
        // stale one.
        mob.m_6710_(null);

        String myRace = getRace(mob);

        // The search box is the mob's box grown by 16 on each side, so corners reach further than
        // the straight 16 used above.
        java.util.List<LivingEntity> candidates = mob.m_9236_().m_6443_(
                LivingEntity.class,
                mob.m_20191_().m_82400_(16.0),
                e -> e.m_6084_()
                        && e != commander
                        && e != mob
                        && !isForbiddenTarget(e, myRace)
        );

        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        // Squared distance is enough to rank candidates. The strict compare keeps the earlier of
        // two equal ones, and unseen candidates are skipped.
        for (LivingEntity candidate : candidates) {
            if (!mob.m_21574_().m_148306_(candidate)) continue;
            double dist = candidate.m_20280_(mob);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = candidate;
            }
        }

        if (nearest != null) {
            mob.m_6710_(nearest);
        }
    }

    /**
     * The empty string means no race. A player without data also maps to empty through
     * getPlayerRaceId.
     */
    private String getRace(LivingEntity entity) {
        if (entity instanceof AldetoMob km) return km.getMobRaceId();
        if (entity instanceof Player p) return KinControlSkill.getPlayerRaceId(p);
        // Entities that are neither a AldetoMob nor a Player have no race and are never
        // forbidden.
        return "";
    }

    /**
     * Returns whether {@code entity} must not be targeted by this mob.
     * Same-race targets are forbidden.
     */
    private boolean isForbiddenTarget(LivingEntity entity) {
        return isForbiddenTarget(entity, getRace(mob));
    }

    private boolean isForbiddenTarget(LivingEntity entity, String myRace) {
        // An empty race on either side never forbids. Only two equal non-empty ids do, for example
        // two mobs of the same race.
        if (myRace.isEmpty()) return false;
        String otherRace = getRace(entity);
        return !otherRace.isEmpty() && myRace.equals(otherRace);
    }

    /**
     * Clears the mob's target and stops its navigation every tick.
     */
    private void tickPassive() {
        // Running every tick undoes any target another goal sets in between.
        if (mob.m_5448_() != null) {
            mob.m_6710_(null);
        }
        mob.m_21573_().m_26573_();
    }
}
