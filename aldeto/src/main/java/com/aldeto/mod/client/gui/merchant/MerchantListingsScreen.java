/*
 * A client screen listing the player's active merchant listings in a 256x220 panel, each row
 * showing the listed item, its name and a price item, with seven rows visible at once. The entries
 * are copied from the packet list at construction and kept locally; clicking a row selects it, and
 * the delete button sends a delete packet with that row's listing id and removes the row at once
 * without waiting for a reply. Scroll position is a 0..1 fraction, scrollOffs, shared by click
 * mapping, thumb dragging, the wheel and rendering; each turns it into a first visible index by
 * multiplying by the number of rows beyond seven. The add button opens the stock screen with the
 * stash items from the player's spider data.
 */
package com.aldeto.mod.client.gui.merchant;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantDeleteListingPacket;
import com.aldeto.mod.network.merchant.OpenMerchantListingsScreenPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class MerchantListingsScreen extends Screen {

    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 220;

    // Vanilla UI palette
    private static final int COLOR_VANILLA_BG       = 0xFFC6C6C6;
    private static final int COLOR_SLOT_INNER       = 0xFF8B8B8B;
    private static final int COLOR_BORDER_DARK      = 0xFF373737;
    private static final int COLOR_BORDER_LIGHT     = 0xFFFFFFFF; // Pure highlight
    private static final int COLOR_BORDER_MEDIUM    = 0xFF555555;
    private static final int COLOR_TEXT_LABEL       = 0x404040;
    private static final int COLOR_THUMB_GRIP       = 0xFF8B8B8B;

    /**
     * Row height times VISIBLE_ROWS gives the list height, 24 * 7 = 168 px, which click handling
     * and rendering both recompute.
     */
    private static final int ENTRY_HEIGHT = 24;
    private static final int VISIBLE_ROWS = 7;

    private final List<OpenMerchantListingsScreenPacket.ListingEntry> listings = new ArrayList<>();
    /**
     * -1 means nothing selected; deleteSelected treats any index outside the list as no selection.
     */
    private int selectedListingIndex = -1;

    // Custom Scrolling State
    private float scrollOffs = 0.0f;
    /**
     * Set on a left click in the scrollbar track only when the list can scroll; cleared on any
     * left-button release.
     */
    private boolean isScrolling = false;

    public MerchantListingsScreen(List<OpenMerchantListingsScreenPacket.ListingEntry> listings) {
        super(Component.m_237113_("My Listings"));
        // addAll puts the entries into this screen's own ArrayList, so removing rows here leaves
        // the caller's list alone.
        this.listings.clear();
        this.listings.addAll(listings);
    }

    public static void open(List<OpenMerchantListingsScreenPacket.ListingEntry> listings) {
        // Replaces whatever screen is currently shown.
        Minecraft.m_91087_().m_91152_(new MerchantListingsScreen(listings));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel, e.g. a 480 px wide window gives (480 - 256) / 2 = 112.
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;

        // All three buttons sit at guiTop + 196 and are 18 px high, ending 6 px above the panel's
        // bottom edge; their x ranges are 10-90, 95-185 and 196-246.
        this.m_142416_(
                Button.m_253074_(Component.m_237113_("Add Listing"), btn -> openStockScreen())
                        .m_252987_(guiLeft + 10, guiTop + GUI_HEIGHT - 24, 80, 18)
                        .m_253136_()
        );

        this.m_142416_(
                Button.m_253074_(Component.m_237113_("Delete Selected"), btn -> deleteSelected())
                        .m_252987_(guiLeft + 95, guiTop + GUI_HEIGHT - 24, 90, 18)
                        .m_253136_()
        );

        this.m_142416_(
                Button.m_253074_(Component.m_237113_("Close"), btn -> this.m_7379_())
                        .m_252987_(guiLeft + GUI_WIDTH - 60, guiTop + GUI_HEIGHT - 24, 50, 18)
                        .m_253136_()
        );
    }

    private void openStockScreen() {
        Minecraft mc = this.f_96541_;
        // Quietly does nothing when there is no client or local player.
        if (mc == null || mc.f_91074_ == null) return;

        // If the capability is absent the stock screen is not opened.
        PlayerSpiderData data = SpiderCapability.getSpiderData(mc.f_91074_).orElse(null);
        if (data == null) return;

        List<ItemStack> stashItems = data.getMerchantStashItems();
        MerchantStockScreen.open(stashItems);
    }

    private void deleteSelected() {
        if (selectedListingIndex >= 0 && selectedListingIndex < listings.size()) {
            OpenMerchantListingsScreenPacket.ListingEntry entry = listings.get(selectedListingIndex);
            // The packet goes out before the local removal so the id is read while the entry still
            // exists.
            NetworkManager.sendToServer(new MerchantDeleteListingPacket(entry.listingId()));
            listings.remove(selectedListingIndex);
            // Clamps the selection to the new last row, e.g. 5 listings with index 4 selected
            // leave index 3; deleting the only listing leaves -1, no selection.
            if (selectedListingIndex >= listings.size()) {
                selectedListingIndex = listings.size() - 1;
            }
            // With seven or fewer rows there is nothing to scroll, so the thumb goes back to the
            // top; otherwise the fraction is kept and maps onto the smaller hidden-row count.
            if (listings.size() <= VISIBLE_ROWS) {
                scrollOffs = 0.0f;
            }
        } else {
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                // Sends a message to the local player when the button is pressed without a valid
                // selection.
                this.f_96541_.f_91074_.m_5661_(Component.m_237113_("Select a listing to delete."), true);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
        int listX = guiLeft + 10;
        int listY = guiTop + 20;
        int listWidth = 216;
        int listHeight = VISIBLE_ROWS * ENTRY_HEIGHT;

        if (mouseX >= listX && mouseX <= listX + listWidth
                && mouseY >= listY && mouseY <= listY + listHeight) {

            // Account for scrolling offset when selecting an index
            int maxScrollIndex = Math.max(0, listings.size() - VISIBLE_ROWS);
            // E.g. a click 50 px below the list top lands in row 50 / 24 = 2.
            int clickedRow = (int) ((mouseY - listY) / ENTRY_HEIGHT);
            // Uses the same truncation as rendering so the click hits the drawn row, e.g. 12
            // listings give maxScrollIndex 5, scrollOffs 0.4 starts at row 2, and clicked row 2
            // selects index 4.
            int actualIndex = (int) (scrollOffs * maxScrollIndex) + clickedRow;

            if (actualIndex >= 0 && actualIndex < listings.size()) {
                selectedListingIndex = actualIndex;
                return true;
            }
        }

        // Custom Scrollbar Interaction Check
        int scrollX = guiLeft + GUI_WIDTH - 26;
        int scrollY = listY - 1;
        int scrollTrackHeight = listHeight + 2;
        if (mouseX >= scrollX && mouseX <= scrollX + 14 && mouseY >= scrollY && mouseY <= scrollY + scrollTrackHeight) {
            // The click is consumed even when the list cannot scroll; it only starts a drag and
            // does not move the thumb itself.
            isScrolling = button == 0 && canScroll();
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isScrolling) {
            int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
            int listY = guiTop + 20;
            int scrollY = listY - 1;
            // 170 equals listHeight + 2 (7 * 24 + 2) and must change with VISIBLE_ROWS or
            // ENTRY_HEIGHT.
            int scrollTrackHeight = 170; // Fixed height for list
            // 153 px of travel, the same availableTrack that rendering uses to place the thumb.
            int maxScroll = scrollTrackHeight - 17; // Thumb is 15px + 1px borders

            // Map mouse Y to scrollOffs safely
            scrollOffs = (float) ((mouseY - scrollY - 8.5) / (float) maxScroll);
            scrollOffs = Math.max(0.0f, Math.min(1.0f, scrollOffs));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any left release ends the drag, wherever the cursor is.
        if (button == 0) {
            isScrolling = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (canScroll()) {
            // Dividing by the hidden-row count makes one wheel notch move one row, e.g. 12
            // listings give 5 hidden rows and a notch down (delta -1) adds 0.2; Math.max(1, ...)
            // keeps the divisor non-zero.
            int maxScrollIndex = Math.max(1, listings.size() - VISIBLE_ROWS);
            scrollOffs = (float) (scrollOffs - delta / (float) maxScrollIndex);
            scrollOffs = Math.max(0.0f, Math.min(1.0f, scrollOffs));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean canScroll() {
        return listings.size() > VISIBLE_ROWS;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first so the panel and list sit on top of it.
        this.m_280273_(g);

        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;

        // Stays empty unless a row below sets it; drawn at the very end so the tooltip covers the
        // buttons.
        ItemStack tooltipStack = ItemStack.f_41583_;

        // Background
        g.m_280509_(guiLeft, guiTop, guiLeft + GUI_WIDTH, guiTop + GUI_HEIGHT, COLOR_VANILLA_BG);
        draw3DBorder(g, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, true);

        // Title
        g.m_280614_(this.f_96547_, this.f_96539_, guiLeft + 8, guiTop + 6, COLOR_TEXT_LABEL, false);

        // List area constraints
        int listX = guiLeft + 10;
        int listY = guiTop + 20;
        int listWidth = 216;
        int listHeight = VISIBLE_ROWS * ENTRY_HEIGHT;

        // List background
        g.m_280509_(listX, listY, listX + listWidth, listY + listHeight, COLOR_VANILLA_BG);
        draw3DBorder(g, listX - 1, listY - 1, listWidth + 2, listHeight + 2, false);

        // Render active list rows
        int maxScrollIndex = Math.max(0, listings.size() - VISIBLE_ROWS);
        // E.g. 10 listings give maxScrollIndex 3 and scrollOffs 0.5 gives 1.5, truncated to start
        // at index 1.
        int startIndex = (int) (scrollOffs * maxScrollIndex);

        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int itemIndex = startIndex + i;
            // Stops early when fewer than seven entries remain.
            if (itemIndex >= listings.size()) break;

            OpenMerchantListingsScreenPacket.ListingEntry entry = listings.get(itemIndex);
            int rowY = listY + i * ENTRY_HEIGHT;

            // The row's lower bound is exclusive so a pixel on a row boundary hovers only one row.
            boolean isHovered = mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowY && mouseY < rowY + ENTRY_HEIGHT;

            // Grey pill background for the row
            g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, COLOR_SLOT_INNER);
            draw3DBorder(g, listX + 1, rowY + 1, listWidth - 2, ENTRY_HEIGHT - 2, false);

            // Highlight row if selected or hovered
            if (itemIndex == selectedListingIndex) {
                g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, 0x60FFFFFF);
            } else if (isHovered) {
                g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, 0x30FFFFFF);
            }

            // Draw Item Slot
            int itemSlotX = listX + 3;
            int itemSlotY = rowY + 3;
            drawVanillaSlot(g, itemSlotX, itemSlotY);
            // Stack and its decorations are drawn one pixel inside the 18 px slot frame.
            g.m_280480_(entry.item(), itemSlotX + 1, itemSlotY + 1);
            g.m_280370_(this.f_96547_, entry.item(), itemSlotX + 1, itemSlotY + 1);

            // Draw Price Slot
            int priceSlotX = listX + listWidth - 23;
            int priceSlotY = rowY + 3;
            drawVanillaSlot(g, priceSlotX, priceSlotY);
            g.m_280480_(entry.priceItem(), priceSlotX + 1, priceSlotY + 1);
            g.m_280370_(this.f_96547_, entry.priceItem(), priceSlotX + 1, priceSlotY + 1);

            // Clip and cleanly render the name string
            g.m_280588_(listX + 24, rowY + 1, priceSlotX - 2, rowY + ENTRY_HEIGHT - 1);
            String itemName = entry.item().m_41786_().getString();
            g.m_280056_(this.f_96547_, itemName, listX + 25, rowY + 8, 0xFFFFFF, true);
            g.m_280618_();

            // Check for tooltip tracking
            if (mouseX >= itemSlotX && mouseX <= itemSlotX + 18 && mouseY >= itemSlotY && mouseY <= itemSlotY + 18) {
                tooltipStack = entry.item();
            } else if (mouseX >= priceSlotX && mouseX <= priceSlotX + 18 && mouseY >= priceSlotY && mouseY <= priceSlotY + 18) {
                tooltipStack = entry.priceItem();
            } else if (isHovered && !entry.item().m_41619_()) {
                tooltipStack = entry.item();
            }
        }

        // Message is centred in the list, raised 4 px to sit roughly on the midline.
        if (listings.isEmpty()) {
            int centerX = listX + listWidth / 2;
            int centerY = listY + listHeight / 2 - 4;
            g.m_280056_(this.f_96547_, "No active listings",
                    centerX - this.f_96547_.m_92895_("No active listings") / 2, centerY, 0x555555, false);
        }

        // Render custom flat scrollbar!
        int scrollX = guiLeft + GUI_WIDTH - 26;
        int scrollY = listY - 1;
        int scrollWidth = 14;
        int scrollTrackHeight = listHeight + 2;

        // Track
        g.m_280509_(scrollX, scrollY, scrollX + scrollWidth, scrollY + scrollTrackHeight, COLOR_SLOT_INNER);
        draw3DBorder(g, scrollX, scrollY, scrollWidth, scrollTrackHeight, false);

        // Thumb
        int thumbH = 15;
        int trackInnerTop = scrollY + 1;
        int availableTrack = scrollTrackHeight - 2 - thumbH;
        int thumbY = trackInnerTop + (int)(scrollOffs * availableTrack);
        int thumbX = scrollX + 1;
        int thumbW = 12;

        g.m_280509_(thumbX, thumbY, thumbX + thumbW, thumbY + thumbH, COLOR_VANILLA_BG);
        drawCustomBorder(g, thumbX, thumbY, thumbW, thumbH, COLOR_BORDER_LIGHT, COLOR_BORDER_MEDIUM);

        // Grip lines
        for (int line = 0; line < 6; line++) {
            int lineY = thumbY + 2 + line * 2;
            g.m_280509_(thumbX + 2, lineY, thumbX + thumbW - 2, lineY + 1, COLOR_THUMB_GRIP);
        }

        // Draws the buttons after the custom panel so they appear on top of it.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Render tooltips correctly after the background GUI elements
        if (!tooltipStack.m_41619_()) {
            g.m_280153_(this.f_96547_, tooltipStack, mouseX, mouseY);
        }
    }

    // ==========================================
    // Rendering Helpers
    // ==========================================

    private void drawVanillaSlot(GuiGraphics g, int x, int y) {
        // Dark top and left edges with light bottom and right edges give the slot a recessed look.
        g.m_280509_(x, y, x + 18, y + 18, COLOR_SLOT_INNER);
        g.m_280509_(x, y, x + 18, y + 1, COLOR_BORDER_DARK);
        g.m_280509_(x, y, x + 1, y + 18, COLOR_BORDER_DARK);
        g.m_280509_(x, y + 17, x + 18, y + 18, COLOR_BORDER_LIGHT);
        g.m_280509_(x + 17, y, x + 18, y + 18, COLOR_BORDER_LIGHT);
    }

    private void drawCustomBorder(GuiGraphics g, int x, int y, int width, int height, int topLeftColor, int bottomRightColor) {
        // Bottom and right edges are drawn last, so the top-right and bottom-left corner pixels
        // take the bottom-right colour.
        g.m_280509_(x, y, x + width, y + 1, topLeftColor);
        g.m_280509_(x, y, x + 1, y + height, topLeftColor);
        g.m_280509_(x, y + height - 1, x + width, y + height, bottomRightColor);
        g.m_280509_(x + width - 1, y, x + width, y + height, bottomRightColor);
    }

    private void draw3DBorder(GuiGraphics g, int x, int y, int width, int height, boolean raised) {
        // Raised puts the light colour on top and left, as for the outer panel; sunken swaps them,
        // as for the list, rows and track.
        int topLeftColor = raised ? COLOR_BORDER_LIGHT : COLOR_BORDER_DARK;
        int bottomRightColor = raised ? COLOR_BORDER_DARK : COLOR_BORDER_LIGHT;
        drawCustomBorder(g, x, y, width, height, topLeftColor, bottomRightColor);
    }
}
