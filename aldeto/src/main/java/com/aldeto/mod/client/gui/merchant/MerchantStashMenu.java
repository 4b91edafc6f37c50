package com.aldeto.mod.client.gui.merchant;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.MenuTypeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the merchant stash screen.
 * <p>
 * Slot rows/columns are determined by the merchant skill level:
 * <ul>
 *   <li>Lv 1-3:  9 wide, 2-6 rows (like a double chest)</li>
 *   <li>Lv 4-6: 14 wide, ceil(level * 12 / 14) rows</li>
 *   <li>Lv 7+:  18 wide, ceil(level * 10 / 18) rows</li>
 * </ul>
 * <p>
 * Data is loaded on open and saved on close.
 */
public class MerchantStashMenu extends AbstractContainerMenu {

    private final Player player;
    private final int slotsPerRow;
    private final int totalRows;
    private final int storageSlotCount;
    private final int merchantSkillLevel;
    private final SimpleContainer storageContainer;

    // === Client constructor (reads the merchant level from the buffer) ===
    public MerchantStashMenu(int containerId, Inventory playerInv,
                             FriendlyByteBuf buf) {
        // A missing buffer falls back to level 1. The server must write the level as an int for
        // this read.
        this(containerId, playerInv, buf != null ? buf.readInt() : 1);
    }

    // === Main constructor ===
    public MerchantStashMenu(int containerId, Inventory playerInv, int merchantLevel) {
        super(MenuTypeRegistry.MERCHANT_STASH_MENU.get(), containerId);

        // Levels below 1 are treated as 1, so the grid always has at least two rows.
        this.merchantSkillLevel = Math.max(1, merchantLevel);

        // Calculate grid dimensions based on merchant level
        if (merchantSkillLevel <= 3) {
            this.slotsPerRow = 9;
            this.totalRows = merchantSkillLevel * 2;
        } else if (merchantSkillLevel <= 6) {
            this.slotsPerRow = 14;
            // At level 5: ceil(60 / 14) = 5 rows, giving 70 slots. At level 6: ceil(72 / 14) = 6
            // rows, giving 84 slots.
            this.totalRows = (int) Math.ceil(merchantSkillLevel * 12.0 / 14.0);
        } else {
            this.slotsPerRow = 18;
            // At level 7: ceil(70 / 18) = 4 rows, giving 72 slots. At level 10: 6 rows, giving 108
            // slots.
            this.totalRows = (int) Math.ceil(merchantSkillLevel * 10.0 / 18.0);
        }

        this.storageSlotCount = totalRows * slotsPerRow;
        this.player = playerInv.f_35978_;

        // Create simple container for stash storage
        this.storageContainer = new SimpleContainer(storageSlotCount);

        // === Add merchant stash slots ===
        // Make the menu at least as wide as the player inventory
        int gridWidth = slotsPerRow * 18;
        // MerchantStashScreen uses the same formula for its width, and the two must agree. At 18
        // wide: 324 + 16 = 340, so startX = 8 + 1 = 9.
        int containerWidth = Math.max(gridWidth + 16, 176);
        // Offset so the grid is centered in the container area
        int startX = (containerWidth - gridWidth) / 2 + 1;
        int startY = 19; // Leave room for header text at y=6

        // Storage slots come first, at indexes 0 to storageSlotCount - 1. Then come 27 inventory
        // slots and 9 hotbar slots. The shift-click ranges depend on this order.
        for (int row = 0; row < totalRows; row++) {
            for (int col = 0; col < slotsPerRow; col++) {
                int slotIdx = col + row * slotsPerRow;
                this.m_38897_(new Slot(storageContainer, slotIdx,
                        startX + col * 18, startY + row * 18));
            }
        }

        // === Add player inventory slots ===
        // Positioned below the stash grid (after spacing)
        int storageAreaHeight = 18 + totalRows * 18 + 8; // header + grid + gap
        int playerSlotStartX = (containerWidth - 162) / 2 + 1; // 162 = 9*18
        // This must match MerchantStashScreen, which starts drawing the inventory texture at
        // storageAreaHeight.
        int playerSlotStartY = storageAreaHeight + 15;

        // Main inventory, 3 rows
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9,
                        playerSlotStartX + col * 18, playerSlotStartY + row * 18));
            }
        }

        // Hotbar
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 58 px below the first inventory row: three 18 px rows plus a 4 px
            // gap.
            this.m_38897_(new Slot(playerInv, col,
                    playerSlotStartX + col * 18, playerSlotStartY + 58));
        }

        // === Load stash items from the player's spider data ===
        initialLoadData();
    }

    /**
     * Fills the stash container from the player's saved stash items.
     */
    private void initialLoadData() {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            List<ItemStack> savedItems = data.getMerchantStashItems();
            // Only the first storageSlotCount saved stacks are placed, as copies. Unused slots are
            // filled with empty stacks. This runs on both client and server.
            for (int i = 0; i < storageSlotCount; i++) {
                ItemStack stack = i < savedItems.size()
                        ? savedItems.get(i).m_41777_() : ItemStack.f_41583_;
                storageContainer.m_6836_(i, stack);
            }
        });
    }

    @Override
    public boolean m_6875_(Player player) {
        // Only the player who opened the menu can keep it, and only while alive.
        return this.player == player && player.m_6084_();
    }

    // Handles shift-click item movement between storage and player inventory
    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.f_41583_;
        // Returning EMPTY tells the caller that nothing moved, which ends repeated shift-click
        // moves.
        Slot slot = this.f_38839_.get(slotIndex);

        if (slot != null && slot.m_6657_()) {
            ItemStack slotItem = slot.m_7993_();
            itemstack = slotItem.m_41777_();

            int storageEnd = storageSlotCount;
            // player inventory slots start at storageEnd
            int playerInvEnd = storageEnd + 36;

            // Stacks leaving the stash fill the player slots from the end, starting with the
            // hotbar. Stacks entering the stash fill from slot 0.
            if (slotIndex < storageEnd) {
                // From storage -> player inventory
                if (!this.m_38903_(slotItem, storageEnd, playerInvEnd, true)) {
                    return ItemStack.f_41583_;
                }
            } else {
                // From player inventory -> storage
                if (!this.m_38903_(slotItem, 0, storageEnd, false)) {
                    return ItemStack.f_41583_;
                }
            }

            // m_38903_ has already shrunk slotItem, so an empty stack means the whole stack moved.
            if (slotItem.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }

        return itemstack;
    }

    /**
     * Called when the menu is closed; on the server side the items are persisted to PlayerSpiderData.
     */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only the server writes the stash. The client copy is discarded when the menu closes.
        if (player == null || player.m_9236_().m_5776_()) return;

        // Server-side: save items back to spider data
        List<ItemStack> itemsToSave = new ArrayList<>();
        // The saved list is replaced by the storageSlotCount stacks, including empty ones, followed
        // by any saved stacks beyond the current grid.
        for (int i = 0; i < storageSlotCount; i++) {
            itemsToSave.add(this.storageContainer.m_8020_(i));
        }

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            List<ItemStack> savedItems = data.getMerchantStashItems();
            for (int i = storageSlotCount; i < savedItems.size(); i++) {
                itemsToSave.add(savedItems.get(i));
            }
            data.setMerchantStashItems(itemsToSave);
            SpiderCapability.markDirty(player);
        });
    }

    // === Getters for screen rendering ===
    public int getSlotsPerRow() { return slotsPerRow; }
    public int getTotalRows() { return totalRows; }
    public int getStorageSlotCount() { return storageSlotCount; }
    public int getMerchantSkillLevel() { return merchantSkillLevel; }
}
