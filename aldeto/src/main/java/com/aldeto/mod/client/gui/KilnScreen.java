/*
 * Draws a furnace-style screen for KilnMenu from the vanilla furnace texture. It draws a flame
 * strip only while the menu reports isLit, and an arrow whose width follows getCookProgress. The
 * screen rectangle is centred from fixed 176×166 sizes.
 */
package com.aldeto.mod.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class KilnScreen extends AbstractContainerScreen<KilnMenu> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/gui/container/furnace.png");

    public KilnScreen(KilnMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        guiGraphics.m_280218_(TEXTURE, x, y, 0, 0, this.f_97726_, this.f_97727_);

        if (this.f_97732_.isLit()) {
            int burnProgress = this.f_97732_.getBurnProgress();
            // The flame grows upward. Copying starts at row 12 - burnProgress, so burnProgress 12
            // draws 13 rows from y + 36, while 0 draws one row at y + 48.
            guiGraphics.m_280218_(TEXTURE, x + 56, y + 36 + 12 - burnProgress, 176, 12 - burnProgress, 14, burnProgress + 1);
        }

        int cookProgress = this.f_97732_.getCookProgress();
        // The width of cookProgress + 1 keeps a one-pixel sliver visible at progress 0, and
        // progress 23 shows 24 pixels.
        guiGraphics.m_280218_(TEXTURE, x + 79, y + 34, 176, 14, cookProgress + 1, 16);
    }
}
