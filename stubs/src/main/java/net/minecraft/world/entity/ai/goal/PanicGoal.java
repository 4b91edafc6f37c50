// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.PanicGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean m_8036_() {
        return this.mob.m_21188_() != null && this.m_25702_();
    }

    // The spot to flee to: a random one up to 5 blocks away across and 4 up or down (no ground check here).
    protected boolean m_25702_() {
        RandomSource random = this.mob.m_217043_();
        this.posX = this.mob.m_20185_() + random.m_216332_(-5, 5);
        this.posY = this.mob.m_20186_() + random.m_216332_(-4, 4);
        this.posZ = this.mob.m_20189_() + random.m_216332_(-5, 5);
        return true;
    }

    @Override
    public void m_8056_() {
        this.mob.m_21573_().m_26519_(this.posX, this.posY, this.posZ, this.speedModifier);
    }
}
