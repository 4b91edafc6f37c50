package com.aldeto.mod.core.skill.impl.passive.tactile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;

/**
 * Handles inventory and container sorting and stacking logic
 */
public class InventorySorter {

    // Sort categories (Minecraft-style)
    private static final int CATEGORY_WEAPONS = 0;
    /**
     * These values are the sort key. compareItems orders groups by ascending number, so changing a
     * value moves its whole group.
     */
    private static final int CATEGORY_TOOLS = 1;
    private static final int CATEGORY_RANGED = 2;
    private static final int CATEGORY_ARMOR = 3;
    private static final int CATEGORY_FOOD = 4;
    private static final int CATEGORY_BLOCKS = 5;
    private static final int CATEGORY_MISC = 6;

    /**
     * Sort the player's inventory (main inventory only, not armor)
     * Sorted by: Weapons → Tools → Ranged → Armor → Food → Blocks → Misc
     * Then alphabetically by item ID
     */
    public static void sortPlayerInventory(Player player) {
        // Hotbar slots 0-8 stay where they are. Only slots 9-35 are emptied and refilled.
        Inventory inv = player.m_150109_();
        List<ItemStack> stacks = new ArrayList<>();

        // Collect all main inventory items (slots 9-35, not hotbar)
        for (int i = 9; i < 36; i++) {
            // Each non-empty slot is copied and then cleared, so slots 9-35 hold nothing until the
            // sorted stacks are written back below.
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) {
                stacks.add(stack.m_41777_());
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }

        // Merge stacks
        stacks = mergeStacks(stacks);

        // Sort
        stacks.sort(InventorySorter::compareItems);

        // Put back (starting from slot 9)
        int slot = 9;
        // The merged list never has more entries than the at most 27 stacks collected, so every
        // stack gets a slot from 9 to 35.
        for (ItemStack stack : stacks) {
            if (slot >= 36) break; // Safety check
            inv.m_6836_(slot, stack);
            slot++;
        }

        inv.m_6596_();
    }

    /**
     * Sort an open container (chest, barrel, etc.)
     * ONLY sorts items within the container itself
     * Does NOT touch player inventory slots
     */
    public static void sortContainer(Player player) {
        AbstractContainerMenu menu = player.f_36096_;

        if (menu == null) {
            return;
        }

        // Collect ONLY container slot indices (not player inventory)
        List<Integer> allContainerSlotIndices = new ArrayList<>();
        List<ItemStack> containerStacks = new ArrayList<>();

        // Slots are classified by their backing inventory, not by index, so any menu layout works.
        // The kept indices let the sorted stacks go back into the same slots in menu order.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot slot = menu.m_38853_(i);

            // Check if this is a container slot (not player inventory)
            if (isContainerSlot(slot, menu)) {
                allContainerSlotIndices.add(i);

                ItemStack stack = slot.m_7993_();
                if (!stack.m_41619_()) {
                    containerStacks.add(stack.m_41777_());
                    slot.m_5852_(ItemStack.f_41583_);
                }
            }
        }

        // Merge stacks
        containerStacks = mergeStacks(containerStacks);

        // Sort
        containerStacks.sort(InventorySorter::compareItems);

        // Put back in sorted order
        for (int i = 0; i < allContainerSlotIndices.size(); i++) {
            Slot slot = menu.m_38853_(allContainerSlotIndices.get(i));
            // Merging can leave fewer stacks than there are container slots; the remaining slots
            // are emptied.
            if (i < containerStacks.size()) {
                slot.m_5852_(containerStacks.get(i));
            } else {
                slot.m_5852_(ItemStack.f_41583_);
            }
        }
    }

    /**
     * Merge stacks of identical items
     */
    private static List<ItemStack> mergeStacks(List<ItemStack> stacks) {
        // Each stack tops up earlier partial stacks of the same kind, in list order, and its
        // leftover becomes a new entry. For example, with a max of 64, stacks of 40 and 40 become
        // 64 and 16. Input stacks are reduced in place, and callers pass copies.
        List<ItemStack> merged = new ArrayList<>();

        for (ItemStack stack : stacks) {
            boolean fullyAbsorbed = false;

            for (ItemStack m : merged) {
                if (ItemStack.m_150942_(m, stack)) {
                    if (m.m_41613_() < m.m_41741_()) {
                        int space = m.m_41741_() - m.m_41613_();
                        int toAdd = Math.min(stack.m_41613_(), space);

                        m.m_41769_(toAdd);
                        stack.m_41774_(toAdd);

                        // A partly absorbed stack is still appended below with its remaining
                        // count.
                        if (stack.m_41619_()) {
                            fullyAbsorbed = true;
                            break;
                        }
                    }
                }
            }

            if (!fullyAbsorbed && !stack.m_41619_()) {
                merged.add(stack);
            }
        }

        return merged;
    }

    /**
     * Check if a slot is a container slot (not player inventory)
     */
    private static boolean isContainerSlot(Slot slot, AbstractContainerMenu menu) {
        if (menu instanceof SortableContainerMenu sortable && !sortable.isSortableSlot(menu.f_38839_.indexOf(slot))) return false;
        if (slot instanceof ResultSlot || slot instanceof FurnaceResultSlot || slot.f_40218_ instanceof ResultContainer) return false;
        return !isPlayerInventorySlot(slot);
    }

    /**
     * Check if a slot is part of the player's inventory
     */
    private static boolean isPlayerInventorySlot(Slot slot) {
        // Any slot backed by an Inventory counts as the player's, including hotbar and armor slots
        // that the menu shows.
        return slot.f_40218_ instanceof Inventory;
    }

    /**
     * Compare two items for sorting (Minecraft-style)
     * Returns: negative if a < b, 0 if a == b, positive if a > b
     */
    private static int compareItems(ItemStack a, ItemStack b) {
        // Get categories
        int catA = getCategory(a);
        int catB = getCategory(b);

        // Compare categories first
        if (catA != catB) {
            return Integer.compare(catA, catB);
        }

        // Same category - sort by item ID
        int idCompare = a.m_41720_().toString().compareTo(b.m_41720_().toString());
        if (idCompare != 0) {
            return idCompare;
        }

        // Same item - sort by count (descending)
        return Integer.compare(b.m_41613_(), a.m_41613_());
    }

    /**
     * Determine item category (Minecraft-style)
     */
    private static int getCategory(ItemStack stack) {
        // Check damageable gear: weapons, ranged, tools, armor
        if (stack.m_41763_()) {
            // Only stacks that pass the check above are tested as gear. A damageable item that
            // matches none of these falls through to the food and block checks.
            if (isSword(stack)) return CATEGORY_WEAPONS;
            if (isRanged(stack)) return CATEGORY_RANGED;
            if (isTool(stack)) return CATEGORY_TOOLS;
            if (isArmor(stack)) return CATEGORY_ARMOR;
        }

        // Check food
        if (stack.m_41614_()) {
            return CATEGORY_FOOD;
        }

        // Check blocks
        if (stack.m_41720_() instanceof BlockItem) {
            return CATEGORY_BLOCKS;
        }

        // Everything else
        return CATEGORY_MISC;
    }

    private static boolean isSword(ItemStack stack) {
        return stack.m_41720_() instanceof SwordItem;
    }

    private static boolean isTool(ItemStack stack) {
        return stack.m_41720_() instanceof PickaxeItem ||
                stack.m_41720_() instanceof AxeItem ||
                stack.m_41720_() instanceof ShovelItem ||
                stack.m_41720_() instanceof HoeItem;
    }

    private static boolean isRanged(ItemStack stack) {
        return stack.m_41720_() instanceof BowItem ||
                stack.m_41720_() instanceof CrossbowItem;
    }

    private static boolean isArmor(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem;
    }
}
