// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

/**
 * Unlike Minecraft's, it is not equal by wrapped goal and does not pass on the goal's every-tick
 * flag.
 */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal m_26015_() {
        return this.goal;
    }

    public int m_26012_() {
        return this.priority;
    }

    public boolean m_7620_() {
        return this.isRunning;
    }

    @Override
    public boolean m_8036_() {
        return this.goal.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return this.goal.m_8045_();
    }

    @Override
    public void m_8056_() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.goal.m_8056_();
        }
    }

    @Override
    public void m_8041_() {
        if (this.isRunning) {
            this.isRunning = false;
            this.goal.m_8041_();
        }
    }

    @Override
    public void m_8037_() {
        this.goal.m_8037_();
    }
}
