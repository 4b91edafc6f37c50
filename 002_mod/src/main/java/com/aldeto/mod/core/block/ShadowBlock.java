/*
 * Defines a block that drops nothing, takes no random ticks and deletes itself when a scheduled
 * tick reaches it, though nothing in this class schedules that tick. A shared INSTANCE backs
 * createShadowBlock, and the remaining overrides return fixed values whatever the state or
 * position.
 */
package com.aldeto.mod.core.block;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ShadowBlock extends Block {

    public static final ShadowBlock INSTANCE = new ShadowBlock();

    public ShadowBlock() {
        // The two trailing predicates answer false for every state and position.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(0.5f, 0.5f)
                .m_60918_(SoundType.f_56742_)
                .m_60955_() // 无遮挡
                .m_60953_(state -> 0) // 不发光
                .m_60960_((state, reader, pos) -> false)
                .m_60971_((state, reader, pos) -> false));
    }

    /**
     * Always returns a state of INSTANCE, never of another ShadowBlock made with the public
     * constructor.
     */
    public static BlockState createShadowBlock() {
        return INSTANCE.m_49966_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Empty whatever the loot parameters, so breaking this block never yields items.
        return Collections.emptyList();
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter world, BlockPos pos) {
        return 0.0F;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos) {
        return 15;
    }

    // ==================== 自动清理机制 ====================

    /**
     * 阴影方块计划刻 - 触发时直接移除该方块。
     */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        // Removal happens on the first scheduled tick, with no chance roll and no rescheduling.
        level.m_7471_(pos, false);
    }

    /**
     * 阴影方块不接收随机刻
     */
    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }
}
