package com.aldeto.mod.core.fluid;

import net.minecraftforge.fluids.ForgeFlowingFluid;

/**
 * The poison fluid made by Poison Synthesis: a still source and its flowing form, both built from
 * the properties FluidRegistry gives them (type, bucket, block, slope and level drop).
 */
public final class PoisonFluid {

    private PoisonFluid() {}

    public static class Source extends ForgeFlowingFluid.Source {
        public Source(Properties properties) {
            super(properties);
        }
    }

    public static class Flowing extends ForgeFlowingFluid.Flowing {
        public Flowing(Properties properties) {
            super(properties);
        }
    }
}
