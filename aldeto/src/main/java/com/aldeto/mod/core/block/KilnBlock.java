/*
 * Defines a two-block-tall kiln. Placement creates a LOWER half and then an UPPER half above it,
 * both sharing FACING and LIT, and only the LOWER half owns a KilnBlockEntity. The lower half's
 * collision box covers both blocks, while the upper half has none. Right-clicking either half
 * opens the menu for the lower half's position. Neighbour updates keep the halves paired and turn
 * a half into air once its partner is gone. Removing the lower half also clears the upper half and
 * spills the container. Server ticks are forwarded to KilnBlockEntity.tick.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.client.gui.KilnMenu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public class KilnBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    //单格完整方块轮廓
    protected static final VoxelShape BASE_SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
    //两格高的长方体
    protected static final VoxelShape COLLISION_SHAPE_BOTTOM = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 32.0D, 16.0D);

    /**
     * Strength is 3.5 for hardness and 6.0 for blast resistance. PushReaction.BLOCK stops pistons
     * from moving one half away from the other.
     */
    public KilnBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283947_)
                .m_60913_(3.5F, 6.0F)
                .m_60918_(SoundType.f_56742_)
                .m_60999_()
                .m_60955_()
                .m_278166_(PushReaction.BLOCK));
        // By default a state is an unlit lower half facing north.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(LIT, false)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // 只有下半部分有 BlockEntity
        return pState.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new KilnBlockEntity(pPos, pState) : null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(LIT, HALF, FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState pState) {
        return RenderShape.MODEL;
    }

    //轮廓形状：永远是 16x16 的全尺寸
    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return BASE_SHAPE;
    }

    //物理碰撞：下半区域拔高到 2 层高
    @Override
    public VoxelShape m_5939_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        if (pState.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            return COLLISION_SHAPE_BOTTOM;
        }
        return Shapes.m_83040_(); // 上半部分无碰撞
    }

    /**
     * Returns null, refusing placement, when the space above cannot be replaced or the block would
     * sit at or above the build limit minus one. For example, with a build limit of H the lower
     * half can go no higher than H-2, so the upper half still fits at H-1 when setPlacedBy writes
     * it. FACING is the opposite of the player's horizontal direction, so the front faces the
     * placer.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        BlockPos blockpos = pContext.m_8083_();
        Level level = pContext.m_43725_();
        if (blockpos.m_123342_() < level.m_151558_() - 1 && level.m_8055_(blockpos.m_7494_()).m_60629_(pContext)) {
            return this.m_49966_()
                    .m_61124_(FACING, pContext.m_8125_().m_122424_())
                    .m_61124_(LIT, false)
                    .m_61124_(HALF, DoubleBlockHalf.LOWER);
        }
        return null;
    }

    /**
     * Writes the UPPER half above with the placed facing and lit state, using flag 3 so neighbours
     * and clients are updated.
     */
    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        pLevel.m_7731_(pPos.m_7494_(), pState.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    /**
     * Only vertical updates from the partner's side are handled: the lower half reacts to the
     * block above, the upper half to the block below. If the partner is still a kiln of the other
     * half, this half copies its FACING and LIT, which keeps a lit change on the lower half
     * mirrored on the upper one. Otherwise this half becomes air; for example, after the lower
     * half is broken, the upper half sees air below and disappears.
     */
    @Override
    public BlockState m_7417_(BlockState pState, Direction pDirection, BlockState pNeighborState, LevelAccessor pLevel, BlockPos pPos, BlockPos pNeighborPos) {
        DoubleBlockHalf half = pState.m_61143_(HALF);
        if (pDirection.m_122434_() != Direction.Axis.Y || half == DoubleBlockHalf.LOWER != (pDirection == Direction.UP)) {
            return super.m_7417_(pState, pDirection, pNeighborState, pLevel, pPos, pNeighborPos);
        } else {
            if (pNeighborState.m_60713_(this) && pNeighborState.m_61143_(HALF) != half) {
                return pState.m_61124_(FACING, pNeighborState.m_61143_(FACING))
                        .m_61124_(LIT, pNeighborState.m_61143_(LIT));
            }
            return Blocks.f_50016_.m_49966_();
        }
    }

    /**
     * A lower half can always stay. An upper half needs a LOWER kiln directly below it.
     */
    @Override
    public boolean m_7898_(BlockState pState, LevelReader pLevel, BlockPos pPos) {
        if (pState.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            return true;
        } else {
            BlockState stateBelow = pLevel.m_8055_(pPos.m_7495_());
            return stateBelow.m_60734_() == this && stateBelow.m_61143_(HALF) == DoubleBlockHalf.LOWER;
        }
    }

    //创造模式破坏上半部分时，直接移除下半部分
    @Override
    public void m_5707_(Level pLevel, BlockPos pPos, BlockState pState, Player pPlayer) {
        if (!pLevel.f_46443_ && pPlayer.m_7500_()) {
            DoubleBlockHalf half = pState.m_61143_(HALF);
            if (half == DoubleBlockHalf.UPPER) {
                BlockPos below = pPos.m_7495_();
                BlockState stateBelow = pLevel.m_8055_(below);
                if (stateBelow.m_60713_(this) && stateBelow.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
                    // Flag 35 is flag 3 plus the bit that suppresses block drops, so the creative
                    // break removes the lower half without dropping the kiln block.
                    pLevel.m_7731_(below, Blocks.f_50016_.m_49966_(), 35);
                }
            }
        }
        super.m_5707_(pLevel, pPos, pState, pPlayer);
    }

    /**
     * Skips state-only changes such as toggling LIT, because the block stays the same. Only
     * removal of the lower half clears the upper half and spills the inventory. Removing the upper
     * half is handled through updateShape on the lower half.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.m_60713_(newState.m_60734_())) {
            if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
                //同时移除上半部分
                BlockPos pos2 = pos.m_7494_();
                BlockState state2 = level.m_8055_(pos2);
                if (state2.m_60713_(this) && state2.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
                    level.m_7731_(pos2, Blocks.f_50016_.m_49966_(), 3);
                }

                //掉落 Container 中的物品
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof KilnBlockEntity kiln) {
                    Containers.m_19002_(level, pos, kiln.getInventory());
                    level.m_46717_(pos, this);
                }
            }
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }

    /**
     * The client returns a success result without acting. The server maps the clicked half to the
     * lower position and opens KilnMenu, writing that position into the extra data so the client
     * menu finds the same block entity. The consume-style result is returned even when no kiln
     * entity is found, while a player that is not a ServerPlayer gets PASS.
     */
    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
        if (pLevel.m_5776_()) {
            return InteractionResult.m_19078_(true);
        } else {
            if (pPlayer instanceof ServerPlayer serverPlayer) {
                DoubleBlockHalf half = pState.m_61143_(HALF);
                // 坐标对齐到 LOWER 方块部分
                BlockPos bePos = half == DoubleBlockHalf.LOWER ? pPos : pPos.m_7495_();

                BlockEntity be = pLevel.m_7702_(bePos);
                if (be instanceof KilnBlockEntity kiln) {
                    NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                            (id, inv, player) -> new KilnMenu(id, inv, bePos),
                            Component.m_237115_("block.aldeto.kiln")
                    ), buf -> buf.m_130064_(bePos));
                }
                return InteractionResult.m_19078_(false);
            }
            return InteractionResult.PASS;
        }
    }

    /**
     * Rotation changes only FACING.
     */
    @Override
    public BlockState m_6843_(BlockState pState, Rotation pRotation) {
        return pState.m_61124_(FACING, pRotation.m_55954_(pState.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState pState, Mirror pMirror) {
        // A mirror is turned into the rotation it implies for the current facing, which is then
        // applied to the state.
        return pMirror == Mirror.NONE ? pState : pState.m_60717_(pMirror.m_54846_(pState.m_61143_(FACING)));
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // No ticker is given on the client. The instanceof check drops any entity that is not a
        // KilnBlockEntity, so the cast-free call is only made for real kiln entities.
        return pLevel.f_46443_ ? null : (lvl, pos, state, be) -> {
            if (be instanceof KilnBlockEntity kiln) {
                KilnBlockEntity.tick(lvl, pos, state, kiln);
            }
        };
    }
}
