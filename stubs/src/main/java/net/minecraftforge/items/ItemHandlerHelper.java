// Stand-in for Forge's net.minecraftforge.items.ItemHandlerHelper: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Two non-empty stacks of the same item with the same tag stack together. */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        return !a.m_41619_() && !b.m_41619_() && ItemStack.m_150942_(a, b);
    }
}
