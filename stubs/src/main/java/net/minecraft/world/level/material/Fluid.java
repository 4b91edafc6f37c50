// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this, true);

    public FluidState m_76145_() {
        return defaultState;
    }
}
