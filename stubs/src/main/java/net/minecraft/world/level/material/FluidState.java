// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid m_76152_() {
        return type;
    }

    public boolean m_76178_() {
        return type == Fluids.f_76191_;
    }

    public boolean m_76170_() {
        return !m_76178_() && source;
    }

    public boolean m_192917_(Fluid fluid) {
        return type == fluid;
    }

    public BlockState m_76188_() {
        return Blocks.f_50016_.m_49966_();
    }
}
