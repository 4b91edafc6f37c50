// Stand-in for Forge's net.minecraftforge.fluids.FluidType: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fluids;

public class FluidType {
}
