/*
 * Drives a mob to random nearby spots while its m_5448_ result is null or fails m_6084_. m_8056_
 * picks a spot and passes it to the navigation's m_26519_. Each m_8037_ picks again once targetPos
 * is null or m_26571_ returns true. m_8041_ clears targetPos and calls m_26573_, and targetPos is
 * the only state these calls share.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public class WanderWhenIdleGoal extends Goal {

    private final PathfinderMob mob;
    private final double speedModifier;
    /**
     * Null before the first pick, after m_8041_, or when all ten tries in getRandomNearbyPos fail.
     */
    private BlockPos targetPos;

    public WanderWhenIdleGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        // The MOVE flag lets the goal selector keep this goal from running alongside other goals
        // that also claim movement.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return this.mob.m_5448_() == null || !this.mob.m_5448_().m_6084_();
    }

    @Override
    public boolean m_8045_() {
        // Same test as m_8036_, so the goal keeps running exactly as long as it would be allowed
        // to start.
        return this.mob.m_5448_() == null || !this.mob.m_5448_().m_6084_();
    }

    @Override
    public void m_8056_() {
        this.targetPos = getRandomNearbyPos();

        if (this.targetPos != null) {
            this.mob.m_21573_().m_26519_(
                    this.targetPos.m_123341_(),
                    this.targetPos.m_123342_(),
                    this.targetPos.m_123343_(),
                    this.speedModifier
            );
        }
    }

    @Override
    public void m_8037_() {
        // A null target here is retried on the next tick, so a failed pick does not leave the mob idle.
        if (this.targetPos == null || this.mob.m_21573_().m_26571_()) {
            this.targetPos = getRandomNearbyPos();

            if (this.targetPos != null) {
                this.mob.m_21573_().m_26519_(
                        this.targetPos.m_123341_(),
                        this.targetPos.m_123342_(),
                        this.targetPos.m_123343_(),
                        this.speedModifier
                );
            }
        }
    }

    @Override
    public void m_8041_() {
        this.targetPos = null;
        this.mob.m_21573_().m_26573_();
    }

    // Picks a random position within the radius that is neither water nor blocked, or null if none is found.
    private BlockPos getRandomNearbyPos() {
        final Level world = mob.m_9236_();

        final double x = this.mob.m_20185_();
        final double y = this.mob.m_20186_();
        final double z = this.mob.m_20189_();

        // Each offset is the truncated value of (r*2-1)*10 for r in [0,1). For example, r=0.97
        // gives 9.4, so 9, and r=0.02 gives -9.6, so -9, so offsets run from -10 to 9.
        final int radius = 10;
        final int attempts = 10;

        for (int i = 0; i < attempts; i++) {
            final int offsetX = (int) ((world.f_46441_.m_188500_() * 2 - 1) * radius);
            final int offsetY = (int) ((world.f_46441_.m_188500_() * 2 - 1) * radius);
            final int offsetZ = (int) ((world.f_46441_.m_188500_() * 2 - 1) * radius);

            BlockPos candidate = new BlockPos((int) x + offsetX, (int) y + offsetY, (int) z + offsetZ);
            BlockPathTypes type = this.mob.m_21573_().m_26575_()
                    .m_8086_(this.mob.m_9236_(), candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_());

            // Any other path type is accepted without checking that a path exists, and the first
            // match ends the loop.
            if (type != BlockPathTypes.WATER && type != BlockPathTypes.BLOCKED) {
                return candidate;
            }
        }

        // Reached only after ten rejected candidates.
        return null;
    }
}
