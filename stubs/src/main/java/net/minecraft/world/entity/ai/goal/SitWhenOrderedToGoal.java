// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.TamableAnimal;

public class SitWhenOrderedToGoal extends Goal {
    private final TamableAnimal mob;

    public SitWhenOrderedToGoal(TamableAnimal mob) {
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        return this.mob.m_21824_() && this.mob.m_21827_();
    }
}
