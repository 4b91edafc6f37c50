// Stand-in for Minecraft's net.minecraft.world.inventory.FurnaceResultSlot: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class FurnaceResultSlot extends Slot {
    private final Player player;

    public FurnaceResultSlot(Player player, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }
}
