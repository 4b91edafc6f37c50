// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }

    private final Mob mob;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean m_24995_() {
        return this.f_24981_ == Operation.MOVE_TO;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        this.f_24981_ = Operation.MOVE_TO;
    }

    public void m_8126_() {
    }

    // Turns the angle from toward to, by at most maxTurn degrees.
    protected float m_24991_(float from, float to, float maxTurn) {
        float diff = to - from;
        while (diff < -180.0F) diff += 360.0F;
        while (diff >= 180.0F) diff -= 360.0F;
        return from + Math.max(-maxTurn, Math.min(maxTurn, diff));
    }
}
