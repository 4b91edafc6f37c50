/*
 * Declares one block entity type for the poison fluid block and queues it in a deferred register
 * under the "aldeto" namespace; the type is built only when that register is processed.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.block.PoisonFluidBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BlockEntityRegistry {
    // 创建延迟注册表，传入方块实体类型注册表和模组ID
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "aldeto");

    /**
     * The supplier calls FluidRegistry.POISON_FLUID_BLOCK.get() at build time, not at class load,
     * so that block must already be registered when this type is created.
     */
    public static final RegistryObject<BlockEntityType<PoisonFluidBlockEntity>> POISON_FLUID =
            BLOCK_ENTITIES.register("poison_fluid", () ->
                    BlockEntityType.Builder.m_155273_(PoisonFluidBlockEntity::new, FluidRegistry.POISON_FLUID_BLOCK.get())
                            .m_58966_(null)); // 无需特殊数据类型

    /**
     * Only logs; calling it loads the class so the field above gets queued.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering block entities...");
    }
}
