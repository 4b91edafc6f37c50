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

/**
 * Marker block used as a world position reference for coordinates.
 *
 * Behaviour:
 *   - No occlusion, not a suffocating or view-blocking block
 *   - Instantly broken (strength 0)
 *   - No loot drops
 *   - No collision
 *   - Lets skylight through and blocks no light
 *   - MODEL render type
 */
public class CoordinateDesignationBlock extends Block {

    public CoordinateDesignationBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283915_).m_60913_(0f, 0f).m_60955_().m_60910_().m_222994_()
            .m_60960_((state, world, pos) -> false)
            .m_60971_((state, world, pos) -> false));
    }

    @Override
    @SuppressWarnings("deprecation")
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public List<ItemStack> m_49635_(net.minecraft.world.level.block.state.BlockState state, LootParams.Builder builder) {
        // Returns an empty list for every state, so breaking the block never drops anything, not
        // even the block itself.
        return Collections.emptyList();
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5909_(BlockState state, BlockGetter reader,
                                         BlockPos pos, CollisionContext context) {
        // Empty visual shape; the "no collision" behaviour listed above comes from the block properties.
        return Shapes.m_83040_();
    }

    @Override
    @SuppressWarnings("deprecation")
    public float m_7749_(BlockState state, BlockGetter world, BlockPos pos) {
        // 1.0F for every state and position, whatever the neighbouring blocks are.
        return 1.0F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        // true for every state, matching "lets skylight through" above.
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos) {
        // 0 for every state, matching "blocks no light" above.
        return 0;
    }
}
