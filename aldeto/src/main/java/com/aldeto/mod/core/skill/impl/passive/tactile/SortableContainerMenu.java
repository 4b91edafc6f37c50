package com.aldeto.mod.core.skill.impl.passive.tactile;

/**
 * A container menu that tells the container sort which of its slots may be sorted. Slots it
 * refuses (for example a storage menu's fluid slots) keep their items when the container is
 * sorted.
 */
public interface SortableContainerMenu {

    /**
     * @param slotIndex the slot's index in the menu's slot list
     * @return true if the slot takes part in sorting
     */
    boolean isSortableSlot(int slotIndex);
}
