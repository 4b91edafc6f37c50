// Stand-in for Minecraft's net.minecraft.world.MenuProvider: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    // The title the client's screen shows.
    default Component m_5446_() {
        return Component.m_237119_();
    }

    default AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return null;
    }
}
