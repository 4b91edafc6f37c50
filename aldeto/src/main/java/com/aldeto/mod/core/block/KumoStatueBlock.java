/*
 * Defines a statue block with a FACING direction whose look comes from its block entity. On
 * placement, FACING is set opposite to the context direction. Rotation and mirroring remap FACING
 * through the given transform and keep the rest of the state. Each placed block gets a
 * KumoStatueBlockEntity.
 */
package com.aldeto.mod.core.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public class KumoStatueBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public KumoStatueBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283947_)
                .m_60913_(1.5F, 6.0F)
                .m_60918_(SoundType.f_56742_)
                .m_60999_()
                .m_60955_()
        );
        // The default state fixes FACING at NORTH; placement replaces it through the context.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    /**
     * Example: a context direction of EAST stores FACING as WEST.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // 배치하는 플레이어를 바라보도록 반대 방향으로 설정
        return this.m_49966_().m_61124_(FACING, pContext.m_8125_().m_122424_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new KumoStatueBlockEntity(pPos, pState);
    }

    /**
     * Both this and the mirror method hand the direction math to the Rotation or Mirror argument
     * and change nothing but FACING.
     */
    public BlockState m_6843_(BlockState pState, Rotation pRot) {
        return pState.m_61124_(FACING, pRot.m_55954_(pState.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState pState, Mirror pMirror) {
        return pState.m_61124_(FACING, pMirror.m_54848_(pState.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(FACING);
    }

    /**
     * With ENTITYBLOCK_ANIMATED, the block's own model is not drawn, so what appears depends on
     * the block entity renderer.
     */
    @Override
    public RenderShape m_7514_(BlockState pState) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
