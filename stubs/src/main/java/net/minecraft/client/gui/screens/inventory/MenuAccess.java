// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.MenuAccess: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T m_6262_();
}
