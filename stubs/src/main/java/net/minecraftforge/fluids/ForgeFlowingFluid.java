// Stand-in for Forge's net.minecraftforge.fluids.ForgeFlowingFluid: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fluids;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

public abstract class ForgeFlowingFluid extends FlowingFluid {
    private final Properties properties;

    protected ForgeFlowingFluid(Properties properties) {
        this.properties = properties;
    }

    public FluidType getFluidType() {
        return properties.fluidType.get();
    }

    @Override
    public Fluid m_5615_() {
        return properties.flowing.get();
    }

    @Override
    public Fluid m_5613_() {
        return properties.still.get();
    }

    /**
     * Source and Flowing add nothing to the base here; in Forge, Source reports itself as a source
     * with amount 8, and Flowing adds a level state property and reads its amount from it.
     */
    public static class Source extends ForgeFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }
    }

    public static class Flowing extends ForgeFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;
        /**
         * No method of this stub reads bucket, block, slopeFindDistance or levelDecreasePerBlock,
         * while Forge's fluid uses them.
         */
        private Supplier<? extends Item> bucket;
        private Supplier<? extends LiquidBlock> block;
        private int slopeFindDistance = 4;
        private int levelDecreasePerBlock = 1;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties bucket(Supplier<? extends Item> bucket) {
            this.bucket = bucket;
            return this;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            this.block = block;
            return this;
        }

        public Properties slopeFindDistance(int slopeFindDistance) {
            this.slopeFindDistance = slopeFindDistance;
            return this;
        }

        public Properties levelDecreasePerBlock(int levelDecreasePerBlock) {
            this.levelDecreasePerBlock = levelDecreasePerBlock;
            return this;
        }
    }
}
