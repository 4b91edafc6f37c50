// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowOwnerGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/**
 * Start and tick do nothing here; Minecraft's goal walks the mob to its owner or teleports it.
 */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private final double speedModifier;
    private final float startDistance;
    private final float stopDistance;
    private final boolean canFly;

    public FollowOwnerGoal(TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance, boolean canFly) {
        this.tamable = tamable;
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.canFly = canFly;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity owner = this.tamable.m_269323_();
        return owner != null && !this.tamable.m_21827_() && this.tamable.m_20280_(owner) >= this.startDistance * this.startDistance;
    }
}
