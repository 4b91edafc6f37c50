/*
 * Queues ten blocks for registration under the aldeto namespace, each behind a supplier held in a
 * RegistryObject. Most suppliers build an instance of a block subclass. The ore block is a plain
 * Block shaped only by its properties chain, and the shadow block supplier hands back a shared
 * static instance. Other registries, such as the block entity types, read these objects with get()
 * from inside their own suppliers.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.block.CoordinateDesignationBlock;
import com.aldeto.mod.core.block.ElroeLabyrinthEntranceBlock;
import com.aldeto.mod.core.block.ElroeLabyrinthExitBlock;
import com.aldeto.mod.core.block.ForgingAnvilBlock;
import com.aldeto.mod.core.block.KilnBlock;
import com.aldeto.mod.core.block.KumoStatueBlock;
import com.aldeto.mod.core.block.ShadowBlock;
import com.aldeto.mod.core.block.SolidThreadBlock;
import com.aldeto.mod.core.block.StoneStatueBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Blocks under the aldeto namespace. Each supplier runs once at registration, so no block is
 * constructed when the class loads.
 */
public class BlockRegistry {

    /**
     * Bound to the vanilla block registry key; nothing is created here until that registry is
     * filled.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.f_256747_, "aldeto");

    public static final RegistryObject<Block> COORDINATE_DESIGNATION = BLOCKS.register("coordinate_designation",
            () -> new CoordinateDesignationBlock());

    /**
     * There is no subclass, so this block behaves like a plain Block with the properties given in
     * this chain.
     */
    public static final RegistryObject<Block> MAGIC_INFUSED_ORE_BLOCK = BLOCKS.register("magic_infused_ore_block",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(8.0F, 12.0F).m_60918_(SoundType.f_56742_).m_60999_()));

    /**
     * Entrance and exit are built from identical property chains, including the -1.0F and
     * 3600000.0F arguments, and differ only in their block class.
     */
    public static final RegistryObject<Block> ELROE_LABYRINTH_ENTRANCE = BLOCKS.register("elroe_labyrinth_entrance",
            () -> new ElroeLabyrinthEntranceBlock(
                    BlockBehaviour.Properties.m_284310_().m_60910_().m_222994_().m_60913_(-1.0F, 3600000.0F)
            ));

    public static final RegistryObject<Block> ELROE_LABYRINTH_EXIT = BLOCKS.register("elroe_labyrinth_exit",
            () -> new ElroeLabyrinthExitBlock(
                    BlockBehaviour.Properties.m_284310_().m_60910_().m_222994_().m_60913_(-1.0F, 3600000.0F)
            ));

    /**
     * Returns the existing ShadowBlock.INSTANCE instead of constructing a block, so code holding
     * that static field and code calling SHADOW_BLOCK.get() see the same object.
     */
    public static final RegistryObject<Block> SHADOW_BLOCK = BLOCKS.register("shadow_block",
            () -> ShadowBlock.INSTANCE);

    public static final RegistryObject<Block> SOLID_THREAD_BLOCK = BLOCKS.register("solid_thread_block",
            () -> new SolidThreadBlock());

    public static final RegistryObject<Block> STONE_STATUE = BLOCKS.register("stone_statue",
            () -> new StoneStatueBlock());

    public static final RegistryObject<Block> KUMO_STATUE = BLOCKS.register("kumo_statue",
            () -> new KumoStatueBlock());

    public static final RegistryObject<Block> KILN = BLOCKS.register("kiln",
            () -> new KilnBlock());

    public static final RegistryObject<Block> FORGING_ANVIL = BLOCKS.register("forging_anvil",
            () -> new ForgingAnvilBlock());

    /**
     * Only logs; calling it forces class initialization, so every BLOCKS.register call above has
     * already run.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering blocks...");
    }
}
