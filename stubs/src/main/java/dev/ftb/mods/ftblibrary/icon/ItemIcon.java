// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.icon.ItemIcon: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftblibrary.icon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// An icon showing an item.
public class ItemIcon extends Icon {
    private final ItemStack stack;

    private ItemIcon(ItemStack stack) {
        this.stack = stack;
    }

    public static Icon getItemIcon(ItemStack stack) {
        return new ItemIcon(stack);
    }

    public static Icon getItemIcon(Item item) {
        return new ItemIcon(new ItemStack(item));
    }

    public ItemStack getStack() {
        return stack;
    }
}
