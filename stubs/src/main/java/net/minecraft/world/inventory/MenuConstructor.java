// Stand-in for Minecraft's net.minecraft.world.inventory.MenuConstructor: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}
