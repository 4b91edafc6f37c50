/*
 * Defines a block with no drops, an empty shape from m_5909_, no emitted light and a
 * light-blocking value of 15. It is exposed through one shared INSTANCE. createShadowBlock hands
 * out INSTANCE's default state to code that places it. The constructor's properties set both
 * strength values to 0.5 and return false from two position predicates, one of them commented as
 * preventing suffocation.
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

/**
 * Shadow 方块：暗影功能性方块。
 * 
 * 特性：
 * - 不发光，且完全阻挡光线
 * - 不掉落任何物品
 * - 视觉形状为空
 * - 不接收随机 tick
 */
public class ShadowBlock extends Block {
    
    /**
     * A single shared instance created when the class loads. createShadowBlock depends on it, so
     * every state handed out by that helper belongs to this exact object.
     */
    public static final ShadowBlock INSTANCE = new ShadowBlock();
    
    public ShadowBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(0.5f, 0.5f)
                .m_60918_(SoundType.f_56742_)
                .m_60955_()  // 不遮挡
                .m_60953_(state -> 0)  // 不发光
                .m_60960_((state, level, pos) -> false)  // 不窒息
                .m_60971_((state, level, pos) -> false));
    }
    
    public static BlockState createShadowBlock() {
        return INSTANCE.m_49966_();
    }
    
    /**
     * Uses the model render path even though m_5909_ returns an empty shape.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
    
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Shadow 方块不掉落任何东西
        return Collections.emptyList();
    }
    
    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
        // 空形状
        return Shapes.m_83040_();
    }
    
    @Override
    public float m_7749_(BlockState state, BlockGetter world, BlockPos pos) {
        return 0.0f;
    }
    
    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos) {
        // 完全阻挡光线
        return 15;
    }
    
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        // 随机 tick 时移除自身
        level.m_7471_(pos, false);
    }
    
    @Override
    public boolean m_6724_(BlockState state) {
        // 不接收随机 tick
        return false;
    }
}
