/*
 * Defines a statue block with a FACING property that renders no model of its own and owns a
 * StoneStatueBlockEntity holding the captured entity's data. Placement sets FACING from the
 * placement context, rotation and mirroring remap it, and m_7926_ registers it so those states
 * exist. When the block's loot is built, the block entity's saved tag is copied onto the dropped
 * item, so the statue's contents travel with it.
 */
package com.aldeto.mod.core.block;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * 石像方块。
 * 
 * 通过方块实体存储实体数据，掉落时将该数据保留在物品中。
 * 
 * 不渲染方块模型（RenderShape.INVISIBLE）。
 */
public class StoneStatueBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    
    public StoneStatueBlock() {
        super(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_)
            .m_60913_(1.5f, 6.0f)
            .m_60918_(SoundType.f_56742_)
            .m_60999_()
            .m_60955_()
            .m_278166_(PushReaction.BLOCK));
        // The default state starts at NORTH; m_5573_ replaces it on placement.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH));
    }
    
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_()
            .m_61124_(FACING, context.m_8125_().m_122424_());
    }
    
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StoneStatueBlockEntity(pos, state);
    }
    
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring both map the stored FACING through the given transform and keep
        // the rest of the state.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
    
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
    }
    
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without registering FACING here, the m_61124_ calls on FACING in the constructor, in
        // placement and in rotation would have no property to set.
        builder.m_61104_(FACING);
    }
    
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public java.util.List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // 从 BlockEntity 获取完整的实体数据
        BlockEntity be = builder.m_287159_(LootContextParams.f_81462_);
        if (be instanceof StoneStatueBlockEntity statue) {
            ItemStack drop = new ItemStack(this);
            // 将 BlockEntity 的 NBT 数据保存到掉落物品中
            CompoundTag blockEntityData = statue.m_187482_();
            // An empty tag is not attached, so a statue with nothing saved drops a plain item with
            // no BlockEntityTag entry.
            if (!blockEntityData.m_128456_()) {
                // BlockEntityTag is the key block items read back when placed, so the data is
                // restored into the new statue's block entity.
                drop.m_41700_("BlockEntityTag", blockEntityData);
            }
            // Exactly one item drops whenever a statue block entity is present.
            return java.util.List.of(drop);
        }
        return super.m_49635_(state, builder);
    }
}
