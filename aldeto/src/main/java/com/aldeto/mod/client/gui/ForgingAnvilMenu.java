/*
 * Menu for a forging anvil block that holds no item slots and exposes the block entity's 7x7 metal
 * grid as 49 integer data values. Every constructor ends in the four-argument one, which looks up
 * the block entity at pos in the player's level. If that is a ForgingAnvilBlockEntity, a grid view
 * is registered; otherwise the supplied data is registered instead.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;
import com.aldeto.mod.data.MenuTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ForgingAnvilMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final Container inventory;
    private final ContainerData data;
    private final BlockEntity blockEntity ;

    public BlockEntity getBlockEntity() {

        return blockEntity ;
    }


    public ForgingAnvilMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {

        // The position comes from the opening buffer. The empty data object only matters when no
        // anvil is found at that position.
        this(windowId, playerInv, buf.m_130135_(), new SimpleContainerData(0)) ;
    }

    public ForgingAnvilMenu(int windowId, Inventory playerInv, BlockPos pos) {
        this(windowId, playerInv, pos, new SimpleContainerData(0)) ;
    }

    public ForgingAnvilMenu(int windowId, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(MenuTypeRegistry.FORGING_ANVIL_MENU.get(), windowId) ;
        this.pos = pos ;
        this.data = data ;
        this.blockEntity = playerInv.f_35978_.m_9236_().m_7702_(pos);
        // An empty container; the menu adds no slots.
        this.inventory = new SimpleContainer(0) ;

        // 在 menu 里把 ContainerData 包一层，直接读写 blockEntity 的 7x7 金属网格
        if (this.blockEntity instanceof ForgingAnvilBlockEntity anvil) {
            // Indices map row-major onto the grid, so index 23 is row 3, column 2. Each read and
            // write calls getMetalGrid again rather than holding the array.
            this.m_38884_(new ContainerData() {
                @Override
                public int m_6413_(int index) {
                    int r = index / 7 ;
                    int c = index % 7 ;
                    return anvil.getMetalGrid()[r][c] ;
                }
                @Override
                public void m_8050_(int index, int value) {
                    int r = index / 7 ;
                    int c = index % 7 ;
                    anvil.getMetalGrid()[r][c] = value ;
                }
                @Override
                public int m_6499_() { return 49 ; }
            }) ;
        } else {
            this.m_38884_(data) ;
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu ends at once when the block entity's check returns true. Otherwise the player
        // must be within the 64.0 limit, measured to the block's center at +0.5 on each axis.
        if (this.blockEntity != null && this.blockEntity.m_58901_()) {
            return false ;
        }
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D ;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns the empty stack for every index, and no slot is changed.
        return ItemStack.f_41583_ ;
    }
}
