/*
 * Draws the screen for SpatialStorageMenu: a grey panel sized from the row count, two tanks with
 * their slot frames on the left and right, the storage grid, and the chest-texture player
 * inventory below. The 9-wide layout is recognised by 36 slots in 4 rows, and each x offset
 * switches between the two widths on that test, matching where the menu places its slots. Tank
 * fill comes from the menu's getters, and hovering over a tank shows its level and capacity.
 */
package com.aldeto.mod.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class SpatialStorageScreen extends AbstractContainerScreen<SpatialStorageMenu> {

    private static final ResourceLocation CHEST_TEX = new ResourceLocation("textures/gui/container/generic_54.png");
    private static final ResourceLocation GLASS_TEX = new ResourceLocation("textures/block/glass.png");
    private static final ResourceLocation WATER_TEX = new ResourceLocation("textures/block/water_still.png");
    private static final ResourceLocation LAVA_TEX  = new ResourceLocation("textures/block/lava_still.png");

    public SpatialStorageScreen(SpatialStorageMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);

        int gridHeight = menu.getTotalRows() * 18;
        int storageAreaHeight = 18 + gridHeight + 8;
        // Widths are 230 and 284. Example with 6 rows: storageAreaHeight is 134, image height 231,
        // and the inventory label sits at y 138.
        boolean isNinePerRow = menu.getStorageSlotCount() == 36 && menu.getTotalRows() == 4;

        this.f_97726_ = isNinePerRow ? 230 : 284;
        this.f_97727_ = storageAreaHeight + 97;
        this.f_97731_ = storageAreaHeight + 4;

        int playerInvPanelX = isNinePerRow ? 27 : 55;
        // Matches the menu's playerSlotStartX: 64 for the 12-wide layout and 36 for the 9-wide
        // one.
        this.f_97730_ = playerInvPanelX + 8 + 1;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the title over the image width.
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        int gridHeight = this.f_97732_.getTotalRows() * 18;
        int storageAreaHeight = 18 + gridHeight + 8;

        boolean isNinePerRow = this.f_97732_.getStorageSlotCount() == 36 && this.f_97732_.getTotalRows() == 4;
        int slotsPerRow = isNinePerRow ? 9 : SpatialStorageMenu.SLOTS_PER_ROW;

        // Only the storage area gets the drawn panel; the inventory part comes from the chest
        // texture.
        drawTiledVanillaPanel(guiGraphics, x, y, this.f_97726_, storageAreaHeight);

        int topSlotY = y + 18;
        int bottomSlotY = y + 18 + gridHeight - 18;
        int tankY = topSlotY + 18 + 2;
        // The tank fills the gap between its two slot frames and is at least 16 px. Example with 6
        // rows: tankY is y+38, the bottom frame is at y+108, and the height is 68.
        int tankHeight = Math.max(16, (bottomSlotY - 2) - tankY);

        int waterTankX = x + 8;
        drawVanillaSlot(guiGraphics, waterTankX, topSlotY);
        drawVanillaSlot(guiGraphics, waterTankX, bottomSlotY);
        renderTank(guiGraphics, waterTankX, tankY, 18, tankHeight, WATER_TEX,
                this.f_97732_.getWaterAmount(), this.f_97732_.getMaxFluidCapacity());

        int lavaTankX = x + (isNinePerRow ? 204 : 258);
        drawVanillaSlot(guiGraphics, lavaTankX, topSlotY);
        drawVanillaSlot(guiGraphics, lavaTankX, bottomSlotY);
        renderTank(guiGraphics, lavaTankX, tankY, 18, tankHeight, LAVA_TEX,
                this.f_97732_.getLavaAmount(), this.f_97732_.getMaxFluidCapacity());

        int startX = x + 34;
        int startY = y + 18;
        for (int r = 0; r < this.f_97732_.getTotalRows(); r++) {
            for (int c = 0; c < slotsPerRow; c++) {
                drawVanillaSlot(guiGraphics, startX + c * 18, startY + r * 18);
            }
        }

        int playerInvPanelX = x + (isNinePerRow ? 27 : 55) + 1;
        int playerInvPanelY = y + storageAreaHeight;
        // Takes the 176x97 region starting at v 125 of the chest texture for the player inventory.
        guiGraphics.m_280218_(CHEST_TEX, playerInvPanelX, playerInvPanelY, 0, 125, 176, 97);
    }

    /**
     * Draws a framed dark box, stacks fluid tiles of at most 16 px from the bottom up, then lays
     * glass over the full inner area. Example: 3000 of 6000 with inner height 66 gives a 33 px
     * column, drawn as 16, 16 and 1.
     */
    private void renderTank(GuiGraphics guiGraphics, int x, int y, int width, int height,
                            ResourceLocation fluidTex, int amount, int maxCapacity) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF373737);
        guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF141414);

        int innerX = x + 1;
        int innerY = y + 1;
        int innerWidth = width - 2;
        int innerHeight = height - 2;

        // An empty tank or zero capacity draws no fluid, which also avoids dividing by zero.
        if (amount > 0 && maxCapacity > 0) {
            float ratio = (float) amount / maxCapacity;
            int fluidHeight = Math.round(ratio * innerHeight);
            int fluidY = innerY + (innerHeight - fluidHeight);

            int renderedH = 0;
            boolean isWater = fluidTex.equals(WATER_TEX);

            if (isWater) {
                // Tints water blue and resets the colour afterwards so later draws are not tinted.
                guiGraphics.m_280246_(0.247f, 0.462f, 0.894f, 1.0f);
            }

            // The still textures are animation strips of 16x16 frames, 16x512 for water and
            // 16x320 for lava; each tile takes the top of the first frame.
            while (renderedH < fluidHeight) {
                int drawH = Math.min(16, fluidHeight - renderedH);
                guiGraphics.m_280163_(fluidTex, innerX, fluidY + renderedH, 0.0f, 0.0f, innerWidth, drawH, 16, isWater ? 512 : 320);
                renderedH += drawH;
            }

            if (isWater) {
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
            }
        }

        RenderSystem.enableBlend();
        int glassY = innerY;
        int remHeight = innerHeight;

        // Glass is built from the texture's top 15 rows once, then middle strips from v 1 of at
        // most 14 px while more than 15 remain, then the rest. Example with inner height 66: 15,
        // then 14, 14 and 8, leaving 15 for the last piece.
        if (remHeight >= 15) {
            guiGraphics.m_280398_(GLASS_TEX, innerX, glassY, 0, 0.0f, 0.0f, 16, 15, 16, 16);
            glassY += 15;
            remHeight -= 15;
        }

        while (remHeight > 15) {
            int drawH = Math.min(14, remHeight - 15);
            guiGraphics.m_280398_(GLASS_TEX, innerX, glassY, 0, 0.0f, 1.0f, 16, drawH, 16, 16);
            glassY += drawH;
            remHeight -= drawH;
        }

        if (remHeight > 0) {
            guiGraphics.m_280398_(GLASS_TEX, innerX, glassY, 0, 0.0f, 1.0f, 16, remHeight, 16, 16);
        }
        RenderSystem.disableBlend();
    }

    private void drawTiledVanillaPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFFC6C6C6);
        guiGraphics.m_280509_(x, y, x + width, y + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(x, y, x + 1, y + height, 0xFFFFFFFF);
        guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, 0xFF555555);

        // 底部边框，中间为玩家背包面板留出开口
        boolean isNinePerRow = width == 230;
        int openingStartX = (isNinePerRow ? x + 30 : x + 58) + 1;
        int openingEndX = openingStartX + 176 - 6;
        guiGraphics.m_280509_(x, y + height - 1, openingStartX, y + height, 0xFF555555);
        guiGraphics.m_280509_(openingEndX, y + height - 1, x + width, y + height, 0xFF555555);
    }

    private void drawVanillaSlot(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.m_280218_(CHEST_TEX, x, y, 7, 17, 18, 18);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the base rendering, then item tooltips on top.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, 6, 0x404040, false);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);

        int relX = mouseX - this.f_97735_;
        int relY = mouseY - this.f_97736_;
        int gridHeight = this.f_97732_.getTotalRows() * 18;
        // Bounds are relative to the image and must match m_7286_: 38 is topSlotY + 20 without the
        // panel offset, and the height uses the same formula.
        int tankY = 38;
        int tankHeight = Math.max(16, (18 + gridHeight - 18 - 2) - tankY);

        boolean isNinePerRow = this.f_97732_.getStorageSlotCount() == 36 && this.f_97732_.getTotalRows() == 4;
        int lavaTankRelX = isNinePerRow ? 204 : 258;

        // Both ends are inclusive, so the hit area spans 19 px across.
        if (relX >= 8 && relX <= 26 && relY >= tankY && relY <= tankY + tankHeight) {
            guiGraphics.m_280666_(this.f_96547_, List.of(
                    Component.m_237113_("Water Tank"),
                    Component.m_237113_(String.format("%,d / %,d mB", this.f_97732_.getWaterAmount(), this.f_97732_.getMaxFluidCapacity()))
            ), relX, relY);
        }
        // Inclusive bounds make the hit area one pixel wider than the 18 px drawn tank.
        if (relX >= lavaTankRelX && relX <= lavaTankRelX + 18 && relY >= tankY && relY <= tankY + tankHeight) {
            guiGraphics.m_280666_(this.f_96547_, List.of(
                    Component.m_237113_("Lava Tank"),
                    Component.m_237113_(String.format("%,d / %,d mB", this.f_97732_.getLavaAmount(), this.f_97732_.getMaxFluidCapacity()))
            ), relX, relY);
        }
    }
}
