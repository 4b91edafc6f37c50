package com.aldeto.mod.client.gui.merchant;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the merchant stash — a variable-sized chest GUI where the
 * merchant can store items for selling.
 * <p>
 * Slot grid dimensions are determined by the merchant skill level:
 * <ul>
 *   <li>Lv 1-3:  9 wide, 2-6 rows (like a double chest)</li>
 *   <li>Lv 4-6: 14 wide</li>
 *   <li>Lv 7+:  18 wide</li>
 * </ul>
 * <p>
 * Slot styling mimics the vanilla chest GUI: extracted slot textures,
 * light grey panel background with bevelled edges.
 */
public class MerchantStashScreen extends AbstractContainerScreen<MerchantStashMenu> {

    // Vanilla chest texture used for the slots and the player inventory
    private static final ResourceLocation CHEST_TEX =
            new ResourceLocation("textures/gui/container/generic_54.png");

    /**
     * The width and storage height repeat the formulas in MerchantStashMenu. If they differ, the
     * drawn slots no longer line up with the real slots.
     */
    public MerchantStashScreen(MerchantStashMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);

        int gridWidth = menu.getSlotsPerRow() * 18;
        int storageAreaHeight = 18 + menu.getTotalRows() * 18 + 8;

        // GUI width/height for the whole container screen
        this.f_97726_ = Math.max(gridWidth + 16, 176);
        // At level 3: storageAreaHeight = 18 + 108 + 8 = 134, so the screen is 231 px tall. 97 px
        // is the height of the texture strip drawn in m_7286_.
        this.f_97727_ = storageAreaHeight + 97; // 97 = player inventory area (from vanilla)

        // Label positions
        this.f_97731_ = storageAreaHeight + 4;
        // Aligns the inventory label with the centred 176 px inventory section.
        this.f_97730_ = (this.f_97726_ - 176) / 2 + 8;
    }

    @Override
    protected void m_7856_() {
        // The title is centred over the full width, which can be wider than the vanilla 176 px.
        super.m_7856_();
        // Center the title
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        int gridWidth = this.f_97732_.getSlotsPerRow() * 18;
        int gridHeight = this.f_97732_.getTotalRows() * 18;
        int storageAreaHeight = 18 + gridHeight + 8;

        // Draw the light grey panel for the storage area
        drawStoragePanel(guiGraphics, x, y, this.f_97726_, storageAreaHeight);

        // Draw the stash slot grid
        int startX = x + (this.f_97726_ - gridWidth) / 2;
        // Slot frames are drawn 1 px up and left of the menu's slot positions (19 vs 18, startX +
        // 1), because items sit 1 px inside the frame.
        int startY = y + 18;

        for (int row = 0; row < this.f_97732_.getTotalRows(); row++) {
            for (int col = 0; col < this.f_97732_.getSlotsPerRow(); col++) {
                drawVanillaSlot(guiGraphics, startX + col * 18, startY + row * 18);
            }
        }

        // Draw the player inventory section from the vanilla chest texture
        int playerInvX = x + (this.f_97726_ - 176) / 2;
        int playerInvY = y + storageAreaHeight;
        // The lower 97 rows of the chest texture, starting at v = 125, hold the inventory
        // background and slots.
        guiGraphics.m_280218_(CHEST_TEX, playerInvX, playerInvY, 0, 125, 176, 97);
    }

    /**
     * Draws the storage panel with a flat grey background and bevelled
     * edges. The panel defines the slot area boundary.
     */
    private void drawStoragePanel(GuiGraphics g, int x, int y, int width, int height) {
        // The wide panels leave a gap in the bottom edge where the inventory strip joins. At width
        // 340 that gap runs from x + 85 to x + 255.
        if (this.f_97732_.getSlotsPerRow() > 9) {
            g.m_280509_(x, y, x + width, y + height, 0xFFC6C6C6);

            // Vanilla-style 3D Bevels (Top-Left is Highlight, Bottom-Right is Shadow)
            // Highlight
            g.m_280509_(x, y, x + width, y + 1, 0xFFFFFFFF);       // Top
            g.m_280509_(x, y, x + 1, y + height, 0xFFFFFFFF);      // Left

            // Shadow (Note: We skip the bottom bar here and just do the side borders)
            g.m_280509_(x + width - 1, y, x + width, y + height, 0xFF555555); // Right

            // Draw the two "feet" corners that serve as the steps for the lower section
            int playerInvX = (width - 176) / 2;
            int openingStartX = x + playerInvX + 3;
            int openingEndX = openingStartX + 176 - 6;

            // Only the parts of the bottom edge outside the 176 px inventory strip get a shadow.
            g.m_280509_(x, y + height - 1, openingStartX, y + height, 0xFF555555);
            g.m_280509_(openingEndX, y + height - 1, x + width, y + height, 0xFF555555);

        } else {
            // With 9 columns the width is 178. Insetting by 1 gives a 176 px panel that lines up
            // with the texture drawn at x + (178 - 176) / 2.
            x = x + 1;
            width = width - 2;
            g.m_280509_(x, y, x + width, y + height, 0xFFC6C6C6);

            // Vanilla-style 3D Bevels (Top-Left is Highlight, Bottom-Right is Shadow)
            g.m_280509_(x, y + 1, x + width, y + 3, 0xFFFFFFFF); // Top
            g.m_280509_(x + 1, y, x + 3, y + height, 0xFFFFFFFF); // Left

            g.m_280509_(x + width - 3, y, x + width - 1, y + height, 0xFF555555); // Right

            // Outline
            g.m_280509_(x, y, x + width, y + 1, 0xFF000000);       // Top
            g.m_280509_(x, y, x + 1, y + height, 0xFF000000);      // Left
            g.m_280509_(x + width - 1, y, x + width, y + height, 0xFF000000); // Right
        }
    }

    /**
     * Draws a vanilla-style inventory slot from the chest GUI texture.
     * texture at generic_54.png offset (7, 17) is an empty 18x18 slot.
     */
    private void drawVanillaSlot(GuiGraphics guiGraphics, int x, int y) {
        // Copies one empty 18x18 slot from the chest texture.
        guiGraphics.m_280218_(CHEST_TEX, x, y, 7, 17, 18, 18);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they cover the slots and labels.
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the GUI's top-left corner, not the window.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, 6, 0x404040, false);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_,
                this.f_97730_, this.f_97731_, 0x404040, false);
    }
}
