/*
 * Declares the poison fluid's type, its source and flowing fluids, and its world block as deferred
 * registry entries under the aldeto namespace. The fluid type carries bucket fill and empty sounds
 * plus a client extension that supplies still, flowing and overlay textures. Both fluids are built
 * from one properties factory that links the type, both fluids, the block and a bucket item
 * through suppliers, so none of them is looked up until the registries fire.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.block.PoisonFluidBlock;
import com.aldeto.mod.core.fluid.PoisonFluid;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.SoundActions;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 流体注册
 */
public class FluidRegistry {

    /**
     * Fluids go under the "aldeto" namespace. Entries are only created when this register fires,
     * so calling get() on its RegistryObjects before that fails.
     */
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(ForgeRegistries.FLUIDS, "aldeto");

    /**
     * Holds the type that both fluids' properties refer to through POISON_FLUID_TYPE, so this
     * register has to fire along with FLUIDS for those references to resolve.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "aldeto");

    // 液体类型
    public static final RegistryObject<FluidType> POISON_FLUID_TYPE = FLUID_TYPES.register("poison_fluid", () -> new FluidType(FluidType.Properties.create()
            .density(1200)
            .viscosity(1500)
            .temperature(300)
            .sound(SoundActions.BUCKET_FILL, SoundEvents.f_11781_)
            .sound(SoundActions.BUCKET_EMPTY, SoundEvents.f_11778_)) {
        // Hands exactly one extensions object to the consumer, carrying the texture locations and
        // tint for this fluid type.
        @Override
        public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
            consumer.accept(new IClientFluidTypeExtensions() {
                // Static members of the anonymous class, so each texture location is created once
                // instead of on every getter call.
                private static final ResourceLocation STILL_TEXTURE = new ResourceLocation("aldeto", "block/poison_fluid_still");
                private static final ResourceLocation FLOWING_TEXTURE = new ResourceLocation("aldeto", "block/poison_fluid_flow");
                private static final ResourceLocation OVERLAY_TEXTURE = new ResourceLocation("aldeto", "block/poison_fluid_overlay");

                @Override
                public ResourceLocation getStillTexture() {
                    return STILL_TEXTURE;
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return FLOWING_TEXTURE;
                }

                @Override
                public ResourceLocation getOverlayTexture() {
                    return OVERLAY_TEXTURE;
                }

                @Override
                public int getTintColor() {
                    return 0xFFFFFFFF; // 白色，不染色
                }
            });
        }
    });

    // 流体属性工厂
    private static ForgeFlowingFluid.Properties makeFluidProperties() {
        // Reads POISON_FLUID_SOURCE and POISON_FLUID_FLOWING, which are declared below; this only
        // works because the method runs inside the register suppliers after class initialization
        // has assigned them, and a call from an earlier static initializer would pass null. Each
        // call returns a fresh Properties with identical settings, one for the source and one for
        // the flowing fluid, and the block and bucket stay behind lambdas so they are resolved
        // only when needed.
        return new ForgeFlowingFluid.Properties(
                POISON_FLUID_TYPE, POISON_FLUID_SOURCE, POISON_FLUID_FLOWING)
                .slopeFindDistance(3)
                .levelDecreasePerBlock(2)
                .block(() -> POISON_FLUID_BLOCK.get())
                .bucket(() -> ItemRegistry.POISON_FLUID_BUCKET.get());
    }

    // 源流体
    public static final RegistryObject<FlowingFluid> POISON_FLUID_SOURCE =
            FLUIDS.register("poison_fluid", () -> new PoisonFluid.Source(makeFluidProperties()));

    // 流动流体
    public static final RegistryObject<FlowingFluid> POISON_FLUID_FLOWING =
            FLUIDS.register("poison_fluid_flowing", () -> new PoisonFluid.Flowing(makeFluidProperties()));

    // 流体方块
    public static final RegistryObject<LiquidBlock> POISON_FLUID_BLOCK = BlockRegistry.BLOCKS.register("poison_fluid_block",
            () -> new PoisonFluidBlock(POISON_FLUID_SOURCE,
                    BlockBehaviour.Properties.m_284310_()
                            .m_60910_()
                            .m_60978_(100.0F)
                            .m_222994_()
                            .m_280170_()
                            .m_60955_()
                            .m_278166_(PushReaction.DESTROY)));

    /**
     * Only logs, but calling it forces the class to initialize, which runs every register call in
     * the field initializers above.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering fluids...");
    }
}
