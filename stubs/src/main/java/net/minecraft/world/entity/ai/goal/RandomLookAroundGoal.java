// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        return false;
    }
}
