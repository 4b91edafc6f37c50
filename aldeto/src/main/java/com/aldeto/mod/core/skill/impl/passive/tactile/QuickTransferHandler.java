package com.aldeto.mod.core.skill.impl.passive.tactile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Handles quick transfer operations between inventory and containers
 */
public class QuickTransferHandler {

    /**
     * Execute quick transfer action
     * @param player Player performing transfer
     * @param action 0=deposit all, 1=withdraw all, 2=deposit match, 3=withdraw match
     */
    public static void execute(Player player, int action) {
        AbstractContainerMenu menu = player.f_36096_;

        if (menu == null) {
            return;
        }

        // Action codes other than 0-3 match no case and do nothing.
        switch (action) {
            case 0 -> depositAll(player, menu);
            case 1 -> withdrawAll(player, menu);
            case 2 -> depositMatch(player, menu);
            case 3 -> withdrawMatch(player, menu);
        }
    }

    /**
     * Deposit all items from player inventory to container
     */
    private static void depositAll(Player player, AbstractContainerMenu menu) {
        Inventory inv = player.m_150109_();

        // Transfer all items from player inventory (slots 9-35, not hotbar)
        for (int i = 9; i < 36; i++) {
            // Only slots 9-35 are deposited, never the hotbar. transferToContainer lowers this
            // stack's count in place, so the slot shrinks without being set again, and whatever
            // does not fit stays in it.
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) {
                transferToContainer(stack, menu, player);
            }
        }

        inv.m_6596_();
    }

    /**
     * Withdraw all items from container to player inventory
     */
    private static void withdrawAll(Player player, AbstractContainerMenu menu) {
        Inventory inv = player.m_150109_();

        // Transfer all items from container slots (not player inventory), last slot first
        for (int i = menu.f_38839_.size() - 1; i >= 0; i--) {
            // Scans from the last menu slot backwards. Only slots not backed by the player's
            // Inventory, nor by a crafting result preview, are taken from.
            Slot slot = menu.m_38853_(i);
            if (!isPlayerSlot(slot) && !(slot.f_40218_ instanceof ResultContainer)) {
                ItemStack stack = slot.m_7993_();
                if (!stack.m_41619_()) {
                    // The container slot is emptied only when the whole stack moves. After a
                    // partial move, the reduced stack stays in the slot.
                    transferToPlayer(stack, slot, inv);
                }
            }
        }

        inv.m_6596_();
    }

    /**
     * Deposit matching items from player inventory to container
     */
    private static void depositMatch(Player player, AbstractContainerMenu menu) {
        // Get items currently in container
        Map<ItemStack, Boolean> containerItems = new HashMap<>();
        // The map serves only as a set of container stacks. The item comparison in the loop below
        // decides a match, so stacks of the same item still match when their counts or tags
        // differ.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot slot = menu.m_38853_(i);
            if (!isPlayerSlot(slot)) {
                ItemStack stack = slot.m_7993_();
                if (!stack.m_41619_()) {
                    containerItems.put(stack, true);
                }
            }
        }

        // Transfer matching items from player inventory
        Inventory inv = player.m_150109_();
        for (int i = 9; i < 36; i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) {
                // Check if this item type exists in container
                boolean matches = containerItems.containsKey(stack);
                // Matching looks only at the item. Whether stacks actually combine is still
                // decided by the stackability check in transferToContainer.
                if (!matches) {
                    for (ItemStack containerStack : containerItems.keySet()) {
                        if (containerStack.m_41720_() == stack.m_41720_()) {
                            matches = true;
                            break;
                        }
                    }
                }

                if (matches) {
                    transferToContainer(stack, menu, player);
                }
            }
        }

        inv.m_6596_();
    }

    /**
     * Withdraw matching items from container to player inventory
     */
    private static void withdrawMatch(Player player, AbstractContainerMenu menu) {
        // Get items currently in player inventory
        Map<ItemStack, Boolean> playerItems = new HashMap<>();
        // Only slots 9-35 count as items the player already has; hotbar items do not make a
        // container stack match.
        for (int i = 9; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                playerItems.put(stack, true);
            }
        }

        // Transfer from container matching items
        Inventory inv = player.m_150109_();
        for (int i = menu.f_38839_.size() - 1; i >= 0; i--) {
            Slot slot = menu.m_38853_(i);
            if (!isPlayerSlot(slot) && !(slot.f_40218_ instanceof ResultContainer)) {
                ItemStack stack = slot.m_7993_();
                if (!stack.m_41619_()) {
                    // Check if player inventory has this item type
                    boolean matches = playerItems.containsKey(stack);
                    if (!matches) {
                        for (ItemStack playerStack : playerItems.keySet()) {
                            if (playerStack.m_41720_() == stack.m_41720_()) {
                                matches = true;
                                break;
                            }
                        }
                    }

                    if (matches) {
                        transferToPlayer(stack, slot, inv);
                    }
                }
            }
        }

        inv.m_6596_();
    }

    /**
     * Transfer item to container using quick-move logic
     */
    private static void transferToContainer(ItemStack sourceStack, AbstractContainerMenu menu, Player player) {
        // Try to merge with existing stacks first
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            // Slots are tried in menu order, and an empty slot qualifies just like a partial
            // matching stack. Items can therefore land in an earlier empty slot instead of topping
            // up a later partial one.
            Slot slot = menu.m_38853_(i);
            if (!isPlayerSlot(slot)) {
                ItemStack destStack = slot.m_7993_();

                // Can stack with existing item?
                if (slot.m_5857_(sourceStack) && (destStack.m_41619_() || ItemStack.m_150942_(destStack, sourceStack))) {
                    if (destStack.m_41619_() || destStack.m_41613_() < destStack.m_41741_()) {
                        // For example, a source of 50 going onto a destination holding 40 of 64
                        // moves min(50, 24) = 24, and 26 stay behind. An empty destination is
                        // capped by the source's own max stack size.
                        int transfer = Math.min(sourceStack.m_41613_(),
                                destStack.m_41619_() ? sourceStack.m_41741_() :
                                        destStack.m_41741_() - destStack.m_41613_());

                        if (transfer > 0) {
                            if (destStack.m_41619_()) {
                                // The split-off part becomes the slot's contents, and the source
                                // drops by the same amount.
                                slot.m_5852_(sourceStack.m_41620_(transfer));
                            } else {
                                destStack.m_41769_(transfer);
                                sourceStack.m_41774_(transfer);
                                slot.m_6654_();
                            }

                            if (sourceStack.m_41619_()) {
                                return; // All transferred
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Transfer item to player inventory using quick-move logic
     */
    private static void transferToPlayer(ItemStack sourceStack, Slot containerSlot, Inventory inv) {
        // Try to merge with existing stacks first (slots 9-35)
        for (int i = 9; i < 36; i++) {
            // Only slots 9-35 receive items. The hotbar is never a destination.
            ItemStack destStack = inv.m_8020_(i);

            // Can stack with existing item?
            if (destStack.m_41619_() || ItemStack.m_150942_(destStack, sourceStack)) {
                if (destStack.m_41619_() || destStack.m_41613_() < destStack.m_41741_()) {
                    int transfer = Math.min(sourceStack.m_41613_(),
                            destStack.m_41619_() ? sourceStack.m_41741_() :
                                    destStack.m_41741_() - destStack.m_41613_());

                    if (transfer > 0) {
                        if (destStack.m_41619_()) {
                            inv.m_6836_(i, sourceStack.m_41620_(transfer));
                        } else {
                            destStack.m_41769_(transfer);
                            sourceStack.m_41774_(transfer);
                        }

                        if (sourceStack.m_41619_()) {
                            // The container slot is cleared only when everything has moved. If the
                            // loop ends first, the reduced stack is left in the slot.
                            containerSlot.m_5852_(ItemStack.f_41583_);
                            return; // All transferred
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if slot is part of player inventory
     */
    private static boolean isPlayerSlot(Slot slot) {
        // Uses the same rule as InventorySorter: any slot backed by an Inventory belongs to the
        // player.
        return slot.f_40218_ instanceof Inventory;
    }
}
