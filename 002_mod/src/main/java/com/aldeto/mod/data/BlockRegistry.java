/*
 * Queues the mod's blocks in a deferred register under "aldeto", where each supplier runs later,
 * when the register is processed. The RegistryObject fields give other classes a handle to read
 * each block from afterwards. register() only logs; calling it loads the class so the fields are
 * queued.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.block.CoordinateDesignationBlock;
import com.aldeto.mod.core.block.ElroeLabyrinthEntranceBlock;
import com.aldeto.mod.core.block.ElroeLabyrinthExitBlock;
import com.aldeto.mod.core.block.ShadowBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class BlockRegistry {
    // 创建延迟注册表，传入方块注册表和模组ID
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.f_256747_, "aldeto");
    public static final RegistryObject<Block> COORDINATE_DESIGNATION =
            BLOCKS.register("coordinate_designation", CoordinateDesignationBlock::new);
    /**
     * A plain Block with no custom class, so all of its behaviour comes from this property chain.
     */
    public static final RegistryObject<Block> MAGIC_INFUSED_ORE_BLOCK =
            BLOCKS.register("magic_infused_ore_block", () ->
                    new Block(BlockBehaviour.Properties.m_284310_()
                            .m_60913_(8.0F, 12.0F)
                            .m_60918_(SoundType.f_56742_)
                            .m_60999_()));
    public static final RegistryObject<Block> ELROE_LABYRINTH_ENTRANCE =
            BLOCKS.register("elroe_labyrinth_entrance", () ->
                    new ElroeLabyrinthEntranceBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60910_()
                            .m_222994_()
                            .m_280170_()
                            .m_60913_(-1.0F, 3600000.0F)));
    /**
     * Uses the same property chain as the entrance and differs only in its block class, so a
     * change made to one chain is not applied to the other.
     */
    public static final RegistryObject<Block> ELROE_LABYRINTH_EXIT =
            BLOCKS.register("elroe_labyrinth_exit", () ->
                    new ElroeLabyrinthExitBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60910_()
                            .m_222994_()
                            .m_280170_()
                            .m_60913_(-1.0F, 3600000.0F)));
    /**
     * The supplier returns the existing ShadowBlock.INSTANCE instead of building a new block, so
     * that same object is what gets registered and code holding INSTANCE refers to the registered
     * block.
     */
    public static final RegistryObject<Block> SHADOW_BLOCK = BLOCKS.register("shadow_block", () -> ShadowBlock.INSTANCE);

    public static void register() {
        AldeToMod.LOGGER.info("Registering blocks...");
    }
}
