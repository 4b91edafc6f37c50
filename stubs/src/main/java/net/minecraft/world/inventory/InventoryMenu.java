// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

// The menu a player has open when no other is: it holds no slots here.
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
    }
}
