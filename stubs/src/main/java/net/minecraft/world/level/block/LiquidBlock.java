// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;

public class LiquidBlock extends Block {
    private final Supplier<? extends FlowingFluid> fluid;

    public LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(properties.liquid());
        this.fluid = fluid;
    }

    public FlowingFluid getFluid() {
        return fluid.get();
    }
}
