// Stand-in for Minecraft's net.minecraft.world.Container: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots holding item stacks. The defaults are those of an empty container; implementations override them. */
public interface Container {
    default int m_6643_() {
        return 0;
    }

    default ItemStack m_8020_(int slot) {
        return ItemStack.f_41583_;
    }

    default ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(amount);
        m_6596_();
        return taken;
    }

    default ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    default void m_6836_(int slot, ItemStack stack) {
    }

    default int m_6893_() {
        return 64;
    }

    default void m_6596_() {
    }

    default boolean m_6542_(Player player) {
        return true;
    }

    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }
}
