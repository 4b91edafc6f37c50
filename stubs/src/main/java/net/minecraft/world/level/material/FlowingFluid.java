// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public Fluid m_5615_() {
        return this;
    }

    public Fluid m_5613_() {
        return this;
    }
}
