// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid();
    public static final FlowingFluid f_76193_ = new FlowingFluid() {
    };
    public static final FlowingFluid f_76194_ = new FlowingFluid() {
    };
    public static final FlowingFluid f_76195_ = new FlowingFluid() {
    };
}
