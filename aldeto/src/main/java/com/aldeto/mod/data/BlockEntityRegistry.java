/*
 * Queues five block entity types, each pairing a block entity constructor with one block. The
 * block is read with get() inside the supplier, so it is looked up only when Forge fills the block
 * entity type registry, after the blocks themselves are registered. register() only writes a log
 * line.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;
import com.aldeto.mod.core.block.KilnBlockEntity;
import com.aldeto.mod.core.block.KumoStatueBlockEntity;
import com.aldeto.mod.core.block.PoisonFluidBlockEntity;
import com.aldeto.mod.core.block.StoneStatueBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block entity types under the aldeto namespace. Each type is valid for exactly one block, taken
 * from BlockRegistry or FluidRegistry.
 */
public class BlockEntityRegistry {

    /**
     * Entries added here are only queued; the suppliers below run when this register is attached
     * to an event bus and the registry is filled.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "aldeto");

    /**
     * POISON_FLUID is the only type here whose block comes from FluidRegistry rather than
     * BlockRegistry; every type below repeats the same build chain, ending in m_58966_(null).
     */
    public static final RegistryObject<BlockEntityType<PoisonFluidBlockEntity>> POISON_FLUID =
            BLOCK_ENTITIES.register("poison_fluid", () -> BlockEntityType.Builder.m_155273_(PoisonFluidBlockEntity::new, new Block[]{FluidRegistry.POISON_FLUID_BLOCK.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<StoneStatueBlockEntity>> STONE_STATUE =
            BLOCK_ENTITIES.register("stone_statue", () -> BlockEntityType.Builder.m_155273_(StoneStatueBlockEntity::new, new Block[]{BlockRegistry.STONE_STATUE.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<KumoStatueBlockEntity>> KUMO_STATUE =
            BLOCK_ENTITIES.register("kumo_statue", () -> BlockEntityType.Builder.m_155273_(KumoStatueBlockEntity::new, new Block[]{BlockRegistry.KUMO_STATUE.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<KilnBlockEntity>> KILN =
            BLOCK_ENTITIES.register("kiln", () -> BlockEntityType.Builder.m_155273_(KilnBlockEntity::new, new Block[]{BlockRegistry.KILN.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<ForgingAnvilBlockEntity>> FORGING_ANVIL =
            BLOCK_ENTITIES.register("forging_anvil", () -> BlockEntityType.Builder.m_155273_(ForgingAnvilBlockEntity::new, new Block[]{BlockRegistry.FORGING_ANVIL.get()}).m_58966_(null));

    /**
     * Calling this forces the class to initialize, which runs the static BLOCK_ENTITIES.register
     * calls above; the suppliers themselves still wait for the registry.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering block entities...");
    }
}
