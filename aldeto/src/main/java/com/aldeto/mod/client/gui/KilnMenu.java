/*
 * Builds the container menu for the kiln. It has three block slots (input, fuel-only and a
 * furnace-style output), followed by 27 main-inventory slots and 9 hotbar slots, plus a
 * ContainerData whose values drive the burn and cook bars. The FriendlyByteBuf constructor reads a
 * BlockPos and uses a fresh five-value SimpleContainerData. The BlockPos constructor takes the
 * kiln's data access when a kiln is at that position. Both end in the four-argument constructor,
 * which takes the kiln's inventory or falls back to an empty three-slot container.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.block.KilnBlockEntity;
import com.aldeto.mod.data.MenuTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class KilnMenu extends AbstractContainerMenu {
    private final Level level;
    private final BlockPos pos;
    private final Container inventory;
    private final ContainerData data;

    public KilnMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        this(windowId, playerInv, buf.m_130135_(), new SimpleContainerData(5));
    }

    public KilnMenu(int windowId, Inventory playerInv, BlockPos pos) {
        this(windowId, playerInv, pos, getBlockEntityData(playerInv.f_35978_.m_9236_(), pos));
    }

    /**
     * Falls back to a fresh SimpleContainerData when no KilnBlockEntity is at pos.
     */
    private static ContainerData getBlockEntityData(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof KilnBlockEntity kiln) {
            return kiln.getDataAccess();
        }
        return new SimpleContainerData(4);
    }

    public KilnMenu(int windowId, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(MenuTypeRegistry.KILN_MENU.get(), windowId);
        this.level = playerInv.f_35978_.m_9236_();
        this.pos = pos;
        this.data = data;

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof KilnBlockEntity kiln) {
            this.inventory = kiln.getInventory();
        } else {
            this.inventory = new SimpleContainer(3);
        }

        // 添加方块容器槽位：输入在顶部，燃料在底部，输出在右侧
        this.m_38897_(new Slot(this.inventory, 0, 56, 17));  // INPUT_SLOT - 顶部
        this.m_38897_(new Slot(this.inventory, 1, 56, 53) {  // FUEL_SLOT - 底部
            // The fuel slot accepts only stacks that KilnBlockEntity.isKilnFuel approves.
            public boolean m_5857_(ItemStack stack) {
                return KilnBlockEntity.isKilnFuel(stack);
            }
        });
        this.m_38897_(new FurnaceResultSlot(playerInv.f_35978_, this.inventory, 2, 116, 35));  // OUTPUT_SLOT - 右侧

        // 添加玩家主背包槽位
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player inventory indices 9–35 form the main grid, laid out 18 px apart starting
                // at (8, 84).
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // 添加玩家快捷栏
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 142));
        }

        this.m_38884_(data);
    }

    public boolean isLit() {
        return this.data.m_6413_(0) > 0;
    }

    public int getBurnProgress() {
        // Scales index 0 against the total in index 1 to fit a 12 px bar, using 200 when the total
        // is 0. For example, 100 of 200 gives 6.
        int max = this.data.m_6413_(1);
        if (max == 0) {
            max = 200;
        }
        return this.data.m_6413_(0) * 12 / max; // 12 像素高
    }

    public int getCookProgress() {
        int progress = this.data.m_6413_(2);
        // Scales index 2 against index 4 to fit a 24 px bar, using 200 when index 4 is 0. For
        // example, 150 of 200 gives 18.
        int effectiveMax = this.data.m_6413_(4);
        if (effectiveMax == 0) {
            effectiveMax = 200;
        }
        return progress * 24 / effectiveMax; // 24 像素宽
    }

    // 检查玩家是否可以使用此容器
    public boolean m_6875_(Player player) {
        // With no level or pos the check passes. Otherwise a kiln must still be at pos, and
        // m_20275_ from the player to the block centre must be under 64.
        if (this.level == null || this.pos == null) {
            return true;
        }
        return this.level.m_7702_(this.pos) instanceof KilnBlockEntity &&
                player.m_20275_((double)this.pos.m_123341_() + 0.5D, (double)this.pos.m_123342_() + 0.5D, (double)this.pos.m_123343_() + 0.5D) < 64.0D;
    }

    // 快速移动物品（Shift+点击）
    public ItemStack m_7648_(Player player, int index) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stackInSlot = slot.m_7993_();
            itemstack = stackInSlot.m_41777_();
            
            // 方块容器槽位数量（输入、燃料、输出）
            int containerSlots = 3;
            
            // 如果是方块容器槽位 (0-2)
            if (index < containerSlots) {
                // 尝试移动到玩家背包
                if (!this.m_38903_(stackInSlot, containerSlots, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
                slot.m_40234_(stackInSlot, itemstack);
            } else {
                // 如果是玩家背包槽位 (3-38)
                // 尝试移动到方块容器
                if (!this.m_38903_(stackInSlot, 0, containerSlots - 1, false)) {
                    return ItemStack.f_41583_;
                }
            }
            
            // An emptied source slot is set to the empty stack; otherwise m_6654_ is called on it.
            if (stackInSlot.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            slot.m_142406_(player, stackInSlot);
        }
        // Returns a copy of the stack as it was before the move, or the empty stack when the move
        // failed or the slot was empty.
        return itemstack;
    }
}
