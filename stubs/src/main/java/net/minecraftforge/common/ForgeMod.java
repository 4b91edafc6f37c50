// Stand-in for Forge's net.minecraftforge.common.ForgeMod: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

// Forge's own attributes and fluid types, registered with the mods' entries.
public class ForgeMod {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.f_256728_, "forge");
    private static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "forge");

    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach",
            () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach",
            () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = ATTRIBUTES.register("step_height_addition",
            () -> new RangedAttribute("forge.step_height", 0.0D, -512.0D, 512.0D));

    /**
     * Bare properties, while Forge's lava type sets light, density, temperature and sounds.
     */
    public static final RegistryObject<FluidType> LAVA_TYPE = FLUID_TYPES.register("lava",
            () -> new FluidType(FluidType.Properties.create()));

    static {
        // Registers on whatever mod bus is current when this class loads, not on Forge's own.
        ATTRIBUTES.register(FMLJavaModLoadingContext.get().getModEventBus());
        FLUID_TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
