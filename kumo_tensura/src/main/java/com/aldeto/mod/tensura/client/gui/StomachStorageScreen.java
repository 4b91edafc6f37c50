/*
 * Client screen for the stomach storage menu. It draws a 230 pixel wide panel with a water tank
 * column on the left, a nine-column slot grid in the middle and a lava tank column on the right,
 * above the vanilla player inventory strip. Every size follows from the menu's row count through
 * getGridHeight, getTotalPanelGridHeight and getStorageAreaHeight, which recalculateDimensions
 * turns into the panel height and the inventory label Y. The constructor and m_7856_ both
 * recalculate. The background pass and the label pass each rebuild the same tank geometry, one to
 * draw the tanks and one to hit-test them for tooltips.
 */
package com.aldeto.mod.tensura.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class StomachStorageScreen extends AbstractContainerScreen<StomachStorageMenu> {
    /**
     * Floor for the slot-and-tank area so the tanks keep room between their end slots; since 18 is
     * added to the grid height, any row count of 3 or fewer lands exactly on this value.
     */
    private static final int MIN_PANEL_GRID_HEIGHT = 72;

    /**
     * Both the 18x18 slot image and the 176x97 player inventory strip are cut from this one
     * texture.
     */
    private static final ResourceLocation CHEST_TEX =
            new ResourceLocation("textures/gui/container/generic_54.png");

    private static final ResourceLocation GLASS_TEX =
            new ResourceLocation("textures/block/glass.png");

    private static final ResourceLocation WATER_TEX =
            new ResourceLocation("textures/block/water_still.png");

    private static final ResourceLocation LAVA_TEX =
            new ResourceLocation("textures/block/lava_still.png");

    public StomachStorageScreen(StomachStorageMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);

        // Panel width: water tank column, 9-slot grid and lava tank column.
        this.f_97726_ = 230;

        // Player inventory label X.
        this.f_97730_ = 36;

        recalculateDimensions();
    }

    private int getGridHeight() {
        // 18 pixels per slot row, so 3 rows give 54.
        return this.f_97732_.getRows() * 18;
    }

    private int getTotalPanelGridHeight() {
        // Adds one slot height of padding, which becomes 9 above and 9 below once the grid is
        // centered, then clamps to the minimum: 3 rows give max(72, 72) = 72 and 6 rows give 126.
        return Math.max(MIN_PANEL_GRID_HEIGHT, this.getGridHeight() + 18);
    }

    private int getStorageAreaHeight() {
        // 18 tank top label area + actual panel grid + 8 gap above player inventory
        return 18 + this.getTotalPanelGridHeight() + 8;
    }

    /**
     * For 3 rows the storage area is 18 + 72 + 8 = 98, so the height field becomes 195 and the
     * inventory label Y becomes 102; 6 rows give 152, 249 and 156.
     */
    private void recalculateDimensions() {
        int storageAreaHeight = this.getStorageAreaHeight();

        // Vanilla player inventory = 97 pixels.
        this.f_97727_ = storageAreaHeight + 97;

        this.f_97731_ = storageAreaHeight + 4;
    }

    /**
     * Recalculates before the superclass call so anything that call derives from the size fields
     * uses the menu's current rows. It then centers the title in the 230 pixel width, so a 60
     * pixel title starts at 85.
     */
    @Override
    protected void m_7856_() {
        this.recalculateDimensions();
        super.m_7856_();

        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
    }

    /**
     * Draws in this order: the flat panel, both tanks with their end slots, the centered slot
     * grid, then the player inventory strip below the storage area. All positions are offsets from
     * f_97735_ and f_97736_.
     */
    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;

        int rows = this.f_97732_.getRows();
        int gridHeight = this.getGridHeight();
        int totalPanelGridHeight = this.getTotalPanelGridHeight();
        int storageAreaHeight = this.getStorageAreaHeight();

        // Vanilla-colored container area. The top label area and middle storage area use the same fill color.
        this.drawTiledVanillaPanel(guiGraphics, x, y, this.f_97726_, storageAreaHeight);

        // Keep tanks aligned with the storage panel area.
        int topSlotY = y + 18;
        int bottomSlotY = y + 18 + totalPanelGridHeight - 18;
        // Each tank runs from 2 pixels under its top slot to 2 above its bottom slot. With the 72
        // minimum, tankY is y + 38 and the height is 72 - 2 - 38 = 32; 6 rows give 86. The 16
        // floor is never reached while the minimum stays at 72.
        int tankY = topSlotY + 18 + 2;
        int tankHeight = Math.max(16, bottomSlotY - 2 - tankY);

        // Water tank.
        int waterTankX = x + 8;
        this.drawVanillaSlot(guiGraphics, waterTankX, topSlotY);
        this.drawVanillaSlot(guiGraphics, waterTankX, bottomSlotY);
        this.renderTank(
                guiGraphics,
                waterTankX,
                tankY,
                18,
                tankHeight,
                WATER_TEX,
                this.f_97732_.getWaterAmount(),
                this.f_97732_.getMaxFluidCapacity()
        );

        // Lava tank.
        int lavaTankX = x + 204;
        this.drawVanillaSlot(guiGraphics, lavaTankX, topSlotY);
        this.drawVanillaSlot(guiGraphics, lavaTankX, bottomSlotY);
        this.renderTank(
                guiGraphics,
                lavaTankX,
                tankY,
                18,
                tankHeight,
                LAVA_TEX,
                this.f_97732_.getLavaAmount(),
                this.f_97732_.getMaxFluidCapacity()
        );

        // The grid starts 26 past the water column (an 18 pixel tank plus an 8 pixel gap), so nine
        // columns end at x + 196, 8 pixels short of the lava column at x + 204.
        int startX = x + 8 + 26;
        // Centers the grid vertically in the panel grid area: 3 rows sit (72 - 54) / 2 = 9 below y
        // + 18, and a single row sits 27 below.
        int startY = y + 18 + ((totalPanelGridHeight - gridHeight) / 2);

        // Item slots.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) {
                this.drawVanillaSlot(guiGraphics, startX + c * 18, startY + r * 18);
            }
        }

        // Player inventory/hotbar panel.
        int playerInvPanelX = x + 27 + 1;
        // (230 - 176) / 2 = 27, so with the extra pixel the strip spans x + 28 to x + 204.
        // drawTiledVanillaPanel leaves its bottom border open from x + 31 to x + 201, 3 pixels
        // inside those edges.
        int playerInvPanelY = y + storageAreaHeight;

        guiGraphics.m_280218_(
                CHEST_TEX,
                playerInvPanelX,
                playerInvPanelY,
                0,
                125,
                176,
                97
        );
    }

    /**
     * Draws a two-tone frame, fills the interior from the bottom in proportion to amount over
     * maxCapacity, then lays the glass texture over the whole interior.
     */
    private void renderTank(GuiGraphics guiGraphics, int x, int y, int width, int height, ResourceLocation fluidTex, int amount, int maxCapacity) {
        // Draw vanilla-like border for the tank.
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF373737);
        guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF141414);

        int innerX = x + 1;
        int innerY = y + 1;
        int innerWidth = width - 2;
        int innerHeight = height - 2;

        // Empty or zero-capacity tanks skip the fill, which also avoids dividing by zero; the
        // frame and the glass are still drawn.
        if (amount > 0 && maxCapacity > 0) {
            float ratio = (float) amount / (float) maxCapacity;
            // A 32 pixel tank has a 30 pixel interior, so 500 of 1000 gives 15 pixels of fluid
            // starting at innerY + 15.
            int fluidHeight = Math.round(ratio * innerHeight);
            int fluidY = innerY + innerHeight - fluidHeight;

            int renderedH = 0;
            boolean isWater = fluidTex.equals(WATER_TEX);
            // Only water is tinted, and the color is set back to white after the rows so the glass
            // and later draws do not pick up the tint.
            if (isWater) {
                // Apply a blue water tint
                guiGraphics.m_280246_(0.247f, 0.462f, 0.894f, 1.0f);
            }

            // For example, 30 pixels of fluid are drawn as a 16 pixel row followed by a 14 pixel
            // row.
            while (renderedH < fluidHeight) {
                // Each row restarts at v = 0 of the texture's first 16x16 frame (the still textures
                // are strips of frames, 16x512 for water and 16x320 for lava), so no row may exceed
                // 16 pixels.
                int drawH = Math.min(16, fluidHeight - renderedH);
                // Tile the fluid texture in rows of at most 16 pixels, from the fluid surface down.
                guiGraphics.m_280163_(fluidTex, innerX, fluidY + renderedH, 0.0f, 0.0f, innerWidth, drawH, 16, isWater ? 512 : 320);
                renderedH += drawH;
            }

            if (isWater) {
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f); // Reset color
            }
        }

        // Blending is on only around the glass pass and is switched off again at the end of the
        // method.
        RenderSystem.enableBlend();
        // Draw the glass overlay
        int glassY = innerY;
        // Glass is laid as a 15 row top cap from texture rows 0 to 14, then 14 row middle pieces
        // from row 1, then a bottom cap of up to 15 rows from row 1, so texture rows 0 and 15
        // appear only at the very top and bottom. A 30 pixel interior gets 15 + 15; an 84 pixel
        // interior gets 15, then middle pieces of 14, 14, 14 and 12, then 15.
        int remHeight = innerHeight;

        // Top cap (first 15 texture rows)
        if (remHeight >= 15) {
            guiGraphics.m_280398_(GLASS_TEX, innerX, glassY, 0, 0.0f, 0.0f, 16, 15, 16, 16);
            glassY += 15;
            remHeight -= 15;
        }

        // Middle parts, repeated from texture row 1 while more than 15 pixels remain
        while (remHeight > 15) {
            int drawH = Math.min(14, remHeight - 15); // we want to keep the last 15 pixels for the bottom cap!
            guiGraphics.m_280398_(GLASS_TEX, innerX, glassY, 0, 0.0f, 1.0f, 16, drawH, 16, 16);
            glassY += drawH;
            remHeight -= drawH;
        }

        // Bottom cap (remaining pixels, starting at texture row 1)
        if (remHeight > 0) {
            // Interiors shorter than 15 pixels skip the top cap and come straight here, drawn from
            // texture row 1.
            guiGraphics.m_280398_(GLASS_TEX, innerX, glassY, 0, 0.0f, 1.0f, 16, remHeight, 16, 16);
        }

        RenderSystem.disableBlend();
    }

    /**
     * Fills the storage area, draws highlight lines on the top and left and shadow lines on the
     * right, and draws the bottom shadow line only outside the opening where the player inventory
     * strip continues the panel.
     */
    private void drawTiledVanillaPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFFC6C6C6);

        // Vanilla-like border highlights/shadows.
        guiGraphics.m_280509_(x, y, x + width, y + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(x, y, x + 1, y + height, 0xFFFFFFFF);
        guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, 0xFF555555);
        
        // Open container at the bottom (where the player inventory panel joins)
        int openingStartX = x + 27 + 4;
        // The opening runs from x + 31 to x + 201, 170 pixels wide.
        int openingEndX = openingStartX + 176 - 6;
        
        guiGraphics.m_280509_(x, y + height - 1, openingStartX, y + height, 0xFF555555);
        guiGraphics.m_280509_(openingEndX, y + height - 1, x + width, y + height, 0xFF555555);
    }

    /**
     * Copies the region at (7,17) of the chest texture; the tank end slots and the grid slots both
     * use it.
     */
    private void drawVanillaSlot(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.m_280218_(
                CHEST_TEX,
                x,
                y,
                7,
                17,
                18,
                18
        );
    }

    /**
     * Runs m_280273_ before the superclass render and m_280072_ after it, passing the mouse
     * position to the latter.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * Coordinates here are relative to the panel origin. The title is drawn at its centered X and
     * Y 6, the inventory label at the position recalculateDimensions set, and then any tank
     * tooltip.
     */
    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.m_280614_(
                this.f_96547_,
                this.f_96539_,
                this.f_97728_,
                6,
                0x404040,
                false
        );

        guiGraphics.m_280614_(
                this.f_96547_,
                this.f_169604_,
                this.f_97730_,
                this.f_97731_,
                0x404040,
                false
        );

        int relX = mouseX - this.f_97735_;
        int relY = mouseY - this.f_97736_;

        // Rebuilds the background pass's tank geometry without the panel origin, so the hover
        // areas match the drawn tanks.
        int totalPanelGridHeight = this.getTotalPanelGridHeight();
        int topSlotY = 18;
        int bottomSlotY = 18 + totalPanelGridHeight - 18;
        int tankY = topSlotY + 18 + 2;
        int tankHeight = Math.max(16, bottomSlotY - 2 - tankY);

        int lavaTankRelX = 204;

        // The inclusive bounds cover columns 8 to 26 and rows tankY to tankY + tankHeight, one
        // pixel past the drawn right and bottom edges. The end slots above and below the tank give
        // no tooltip.
        if (relX >= 8 && relX <= 26 && relY >= tankY && relY <= tankY + tankHeight) {
            // The %,d format groups digits by the default locale, so 12000 may appear as 12,000.
            guiGraphics.m_280666_(
                    this.f_96547_,
                    List.of(
                            Component.m_237113_("Water Tank"),
                            Component.m_237113_(String.format("%,d / %,d mB", this.f_97732_.getWaterAmount(), this.f_97732_.getMaxFluidCapacity()))
                    ),
                    relX,
                    relY
            );
        }

        // The same test for the lava column at 204 to 222. The two column ranges never overlap, so
        // at most one tooltip shows.
        if (relX >= lavaTankRelX && relX <= lavaTankRelX + 18 && relY >= tankY && relY <= tankY + tankHeight) {
            guiGraphics.m_280666_(
                    this.f_96547_,
                    List.of(
                            Component.m_237113_("Lava Tank"),
                            Component.m_237113_(String.format("%,d / %,d mB", this.f_97732_.getLavaAmount(), this.f_97732_.getMaxFluidCapacity()))
                    ),
                    relX,
                    relY
            );
        }
    }
}
