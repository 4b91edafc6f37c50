/*
 * An orientable anvil block whose ForgingAnvilBlockEntity holds at most one item, in slot 0. A
 * right-click checks three cases in order: load an ingot into an empty slot, take the item back
 * with a sneaking empty hand, or open ForgingAnvilMenu for this position when the held item looks
 * like a hammer. Orientation lives in FACING, which is set from the placer and carried through
 * rotation and mirroring. Breaking the block drops the anvil itself, and replacing it with another
 * block spawns the stored item.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.client.gui.ForgingAnvilMenu;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class ForgingAnvilBlock extends Block implements EntityBlock {

    /**
     * FACING is the only property this block registers, and the default state starts at NORTH.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public ForgingAnvilBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_)
                .m_60913_(5.0f, 6.0f).m_60918_(SoundType.f_56749_).m_60999_().m_60955_()
                .m_278166_(PushReaction.BLOCK));
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The front faces back toward the placer: placing while looking north gives FACING south.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring only remap FACING, so a rotated or mirrored placement keeps the
        // front in the same position relative to the anvil.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ForgingAnvilBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level,
                                             BlockPos pos, Player player,
                                             InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.m_19078_(true);

        BlockEntity be = level.m_7702_(pos);
        // A missing block entity, or one of another type, returns PASS, so the other cases are
        // never reached without an inventory.
        if (!(be instanceof ForgingAnvilBlockEntity anvil)) return InteractionResult.PASS;

        ItemStack heldItem = player.m_21120_(hand);
        ItemStack inserted = anvil.getInventory().getStackInSlot(0);

        // PRIORITY 1: Right-click with an ingot on an empty anvil to place it.
        // Checked before the hammer check.
        if (inserted.m_41619_() && ForgingAnvilBlockEntity.isIngotItem(heldItem)) {
            // Splitting one item off the held stack both fills the slot and shrinks the hand:
            // holding 5 ingots leaves 4 in hand and 1 on the anvil.
            anvil.getInventory().setStackInSlot(0, heldItem.m_41620_(1));
            return InteractionResult.SUCCESS;
        }

        // PRIORITY 2: Sneak + right-click with empty hand to remove ingot
        if (!inserted.m_41619_() && heldItem.m_41619_() && player.m_6144_()) {
            // The hand is empty here, so giving it a copy of the slot overwrites nothing, and the
            // slot is cleared right after so the item is never duplicated.
            player.m_21008_(hand, inserted.m_41777_());
            anvil.getInventory().setStackInSlot(0, ItemStack.f_41583_);
            return InteractionResult.SUCCESS;
        }

        // PRIORITY 3: Holding a hammer opens the forging GUI
        if (player instanceof ServerPlayer serverPlayer && heldItem.m_41720_().toString().contains("hammer")) {
            // The position is written into the open-screen buffer so the receiving side can build
            // the menu for the same anvil; on this side the menu gets pos directly.
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (windowId, inv, p) -> new ForgingAnvilMenu(windowId, inv, pos),
                            Component.m_237115_("block.aldeto.forging_anvil")),
                    buf -> buf.m_130064_(pos));
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.PASS;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                    BlockEntityType<T> type) {
        // No ticker is supplied, so the block entity never ticks from this block.
        return null;
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Only the anvil comes back through loot; the held item is spawned separately in the
        // removal hook below.
        return List.of(new ItemStack(this));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                               BlockState newState, boolean isMoving) {
        // A change that keeps the same block, such as a new FACING value, skips the drop, so the
        // block entity and its item stay.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof ForgingAnvilBlockEntity anvil) {
                if (!level.f_46443_) {
                    ItemEntity itemEntity = new ItemEntity(level,
                            pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                            anvil.getInventory().getStackInSlot(0));
                    level.m_7967_(itemEntity);
                }
            }
        }
        // The super call runs last, so the block entity is still readable when the stored item is
        // spawned.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

}
