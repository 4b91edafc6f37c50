// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final List<ItemStack> f_19147_;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            f_19147_.add(ItemStack.f_41583_);
        }
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.f_19147_ = new ArrayList<>(Arrays.asList(stacks));
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < f_19147_.size() ? f_19147_.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // A null stack is stored as empty here, while the game's list rejects null and throws.
        f_19147_.set(slot, stack == null ? ItemStack.f_41583_ : stack);
        if (stack != null && !stack.m_41619_() && stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    /**
     * Does nothing here, while the game's SimpleContainer tells its registered listeners of the
     * change.
     */
    @Override
    public void m_6596_() {
    }

    public void m_6211_() {
        for (int i = 0; i < f_19147_.size(); i++) {
            f_19147_.set(i, ItemStack.f_41583_);
        }
    }
}
