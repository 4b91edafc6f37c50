// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluidSupplier;

    public BucketItem(Supplier<? extends Fluid> fluid, Item.Properties properties) {
        super(properties);
        this.fluidSupplier = fluid;
    }

    public Fluid getFluid() {
        return fluidSupplier.get();
    }
}
