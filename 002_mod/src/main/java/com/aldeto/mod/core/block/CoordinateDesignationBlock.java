/*
 * Defines a block that is rendered with its model, drops no items and sets two always-false
 * property predicates. Every override returns a constant regardless of state or position, so each
 * placed instance behaves identically.
 */
package com.aldeto.mod.core.block;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CoordinateDesignationBlock extends Block {

    public CoordinateDesignationBlock() {
        // Both lambdas at the end of the chain ignore their state, world and position arguments
        // and answer false for every placement.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283915_)
                .m_60913_(0.0F, 0.0F)
                .m_60955_()
                .m_60910_()
                .m_222994_()
                .m_60960_((state, world, pos) -> false)
                .m_60971_((state, world, pos) -> false));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Returns an empty list for any loot context, so breaking the block produces no items.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return Collections.emptyList();
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    /**
     * This and the last two overrides return constants (1F, true, 0) that ignore the reader and
     * position, so neighbouring blocks cannot change them.
     */
    @Override
    public float m_7749_(BlockState state, BlockGetter world, BlockPos pos) {
        return 1F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos) {
        return 0;
    }
}
