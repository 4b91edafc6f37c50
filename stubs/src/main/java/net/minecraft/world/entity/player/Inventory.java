// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft, adding never tops up matching stacks or adds part of a stack.
 */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = emptyList(36);
    private final List<ItemStack> armor = emptyList(4);
    public final List<ItemStack> f_35976_ = emptyList(1);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < this.f_35974_.size()) {
            return this.f_35974_;
        }
        if (slot < this.f_35974_.size() + this.armor.size()) {
            return this.armor;
        }
        return this.f_35976_;
    }

    private int indexFor(int slot) {
        if (slot < this.f_35974_.size()) {
            return slot;
        }
        if (slot < this.f_35974_.size() + this.armor.size()) {
            return slot - this.f_35974_.size();
        }
        return slot - this.f_35974_.size() - this.armor.size();
    }

    public int m_6643_() {
        return this.f_35974_.size() + this.armor.size() + this.f_35976_.size();
    }

    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= this.m_6643_()) {
            return ItemStack.f_41583_;
        }
        return this.listFor(slot).get(this.indexFor(slot));
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.m_6643_()) {
            this.listFor(slot).set(this.indexFor(slot), stack);
        }
    }

    public ItemStack m_36052_(int armorSlot) {
        return this.armor.get(armorSlot);
    }

    // Puts the stack into the first empty main slot.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        for (int i = 0; i < this.f_35974_.size(); i++) {
            if (this.f_35974_.get(i).m_41619_()) {
                this.f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty here; Minecraft counts each change.
     */
    public void m_6596_() {
    }
}
