package com.aldeto.mod.core.skill.impl.passive.tactile;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Handles hotbar and row swapping logic
 */
public class HotbarSwapHandler {

    /**
     * Swap the hotbar with a main inventory row
     * @param player Player to swap for
     * @param targetRow Row to swap with (0-2)
     */
    public static void swapHotbarWithRow(Player player, int targetRow) {
        Inventory inv = player.m_150109_();

        // Hotbar is slots 0-8
        // Row 0: slots 9-17
        // Row 1: slots 18-26
        // Row 2: slots 27-35

        int startSlot = 9 + (targetRow * 9);
        // Rejects rows outside 0-2. For example, targetRow 3 gives startSlot 36 and 36 + 9 = 45 >
        // 36, and targetRow -1 gives startSlot 0 < 9.
        if (startSlot < 9 || startSlot + 9 > 36) {
            return; // Invalid target row
        }

        // Swap slots
        for (int i = 0; i < 9; i++) {
            // Both stacks are read before either slot is written, so each write uses the contents
            // from before the swap.
            ItemStack hotbarStack = inv.m_8020_(i);
            ItemStack rowStack = inv.m_8020_(startSlot + i);

            // Use copies to avoid reference issues
            inv.m_6836_(i, rowStack.m_41777_());
            inv.m_6836_(startSlot + i, hotbarStack.m_41777_());
        }

        // Mark inventory as changed
        inv.m_6596_();
    }
}
