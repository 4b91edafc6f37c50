// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {
    public InventoryScreen(AbstractContainerMenu menu, Inventory playerInventory) {
        super(menu, playerInventory, Component.m_237115_("container.crafting"));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { }

    /**
     * Empty, so no entity is drawn; Minecraft renders it turned toward the pointer.
     */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) { }
}
