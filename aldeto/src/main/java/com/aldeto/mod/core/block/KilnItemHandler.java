/*
 * Exposes the kiln's container to automation through Forge's item-handler interface. Inserts
 * follow the container's own per-slot rules, so fuel goes into slot 1 and anything goes into slot
 * 0, while extraction is allowed only from output slot 2. Real calls write back to the container
 * and mark the kiln changed; simulated calls only compute the remainder.
 */
package com.aldeto.mod.core.block;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

public class KilnItemHandler implements IItemHandler {
    private final KilnBlockEntity kiln;

    public KilnItemHandler(KilnBlockEntity kiln) {
        this.kiln = kiln;
    }

    @Override public int getSlots() { return 3; }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return kiln.getInventory().m_8020_(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // A slot that rejects the stack returns it unchanged, which callers read as nothing
        // inserted.
        if (!kiln.getInventory().m_7013_(slot, stack)) {
            return stack;
        }

        ItemStack current = kiln.getInventory().m_8020_(slot);
        if (current.m_41619_()) {
            // For an empty slot, up to the slot limit is moved; the real path returns the caller's
            // own stack after the inserted part has been removed from it.
            int limit = Math.min(stack.m_41613_(), getSlotLimit(slot));
            if (!simulate) {
                kiln.getInventory().m_6836_(slot, stack.m_41620_(limit));
                kiln.m_6596_();
                return stack;
            }
            // 시뮬레이션에서는 들어갈 개수를 뺀 나머지를 반환
            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(limit);
            return remainder;
        }

        // A merge happens only if the whole incoming stack fits, so limit always equals the
        // incoming count here. Example: 60 in the slot with a max of 64 accepts 3, but an offer of
        // 5 falls through and nothing is inserted.
        if (ItemHandlerHelper.canItemStacksStack(current, stack) && current.m_41613_() + stack.m_41613_() <= current.m_41741_()) {
            int limit = Math.min(stack.m_41613_(), current.m_41741_() - current.m_41613_());
            if (!simulate) {
                current.m_41769_(limit);
                stack.m_41774_(limit);
                kiln.getInventory().m_6836_(slot, current);
                kiln.m_6596_();
                return stack;
            }
            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(limit);
            return remainder;
        }

        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // 자동화 관점에서 결과물 슬롯(2번)에서만 뽑을 수 있게 제한
        if (slot != 2) return ItemStack.f_41583_;

        ItemStack current = kiln.getInventory().m_8020_(slot);
        if (current.m_41619_()) return ItemStack.f_41583_;

        // An amount of 0 or less yields an empty stack and leaves the slot untouched.
        int toExtract = Math.min(amount, current.m_41613_());
        if (toExtract <= 0) return ItemStack.f_41583_;

        ItemStack extracted = current.m_41777_();
        extracted.m_41764_(toExtract);

        if (!simulate) {
            current.m_41774_(toExtract);
            // When the last item is taken, the slot is set to the shared empty stack.
            kiln.getInventory().m_6836_(slot, current.m_41619_() ? ItemStack.f_41583_ : current);
            kiln.m_6596_();
        }
        return extracted;
    }

    @Override
    public int getSlotLimit(int slot) { return kiln.getInventory().m_6893_(); }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return kiln.getInventory().m_7013_(slot, stack);
    }
}
