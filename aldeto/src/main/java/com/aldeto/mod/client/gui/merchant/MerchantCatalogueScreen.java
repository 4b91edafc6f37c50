/*
 * Client screen that lists a merchant's offers and lets the player buy one. open() installs the
 * screen with the owner UUID and the listing entries. The player picks a row by clicking, scrolls
 * with the wheel or by dragging the thumb, and Buy sends a MerchantCataloguePurchasePacket for the
 * chosen listingId and closes the screen. The mouse handlers and the render method share
 * scrollOffs, a 0..1 fraction that each turns into a first visible row in the same way. Each call
 * recomputes the layout from the screen size, and the hit tests repeat the drawing offsets, so a
 * change to either must be made to both.
 */
package com.aldeto.mod.client.gui.merchant;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantCataloguePurchasePacket;
import com.aldeto.mod.network.merchant.OpenMerchantCatalogueScreenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class MerchantCatalogueScreen extends Screen {

    /**
     * The panel is centred: on a 480×270 screen, guiLeft is (480−256)/2 = 112 and guiTop is
     * (270−176)/2 = 47.
     */
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 176;

    private static final int COLOR_VANILLA_BG = 0xFFC6C6C6;
    private static final int COLOR_SLOT_INNER = 0xFF8B8B8B;
    private static final int COLOR_BORDER_DARK = 0xFF373737;
    private static final int COLOR_BORDER_LIGHT = 0xFFFFFFFF;
    private static final int COLOR_BORDER_MEDIUM = 0xFF555555;

    /**
     * This value has no alpha byte, unlike the fill colours; it is only passed as a text colour.
     */
    private static final int COLOR_TEXT_LABEL = 0x404040;
    private static final int COLOR_THUMB_GRIP = 0xFF8B8B8B; // 滑块纹理颜色

    /**
     * Five rows of 24 make the 120-pixel list area used by both the hit tests and the drawing.
     */
    private static final int ENTRY_HEIGHT = 24;
    private static final int VISIBLE_ROWS = 5;

    private final UUID ownerUuid;
    /**
     * The constructor copies the given entries into this list, so later additions to the caller's
     * list are not seen.
     */
    private final List<OpenMerchantCatalogueScreenPacket.ListingEntry> listings = new ArrayList<>();
    /**
     * −1 means nothing is selected; buySelected checks that the index is in range before using it.
     */
    private int selectedListingIndex = -1;

    /**
     * This fraction is clamped to 0..1 by the drag and wheel handlers. Multiplying it by
     * (listings.size() − 5), then truncating, gives the first visible row.
     */
    private float scrollOffs = 0.0f;
    /**
     * Set when a press lands on the scrollbar track, and cleared on a left-button release.
     */
    private boolean isScrolling = false;

    public MerchantCatalogueScreen(UUID ownerUuid, List<OpenMerchantCatalogueScreenPacket.ListingEntry> listings) {
        super(Component.m_237113_("Store Catalogue"));
        this.ownerUuid = ownerUuid;
        this.listings.clear();
        this.listings.addAll(listings);
    }

    public static void open(UUID ownerUuid, List<OpenMerchantCatalogueScreenPacket.ListingEntry> listings) {
        Minecraft.m_91087_().m_91152_(new MerchantCatalogueScreen(ownerUuid, listings));
    }

    @Override
    protected void m_7856_() {
        // The Buy and Close buttons share the row at guiTop+146, below the list, which ends at
        // guiTop+140.
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;

        this.m_142416_(Button.m_253074_(Component.m_237113_("Buy"), btn -> buySelected())
                .m_252987_(guiLeft + 185, guiTop + 146, 60, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), btn -> this.m_7379_())
                .m_252987_(guiLeft + 10, guiTop + 146, 60, 20)
                .m_253136_());
    }

    /**
     * When the index is out of range, the hint is shown only if f_96541_ and its f_91074_ are
     * non-null. After a send, the screen closes at once without waiting for any reply.
     */
    private void buySelected() {
        if (selectedListingIndex >= 0 && selectedListingIndex < listings.size()) {
            var entry = listings.get(selectedListingIndex);
            NetworkManager.sendToServer(new MerchantCataloguePurchasePacket(ownerUuid, entry.listingId()));
            this.m_7379_();
        } else {
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_5661_(Component.m_237113_("Select a listing first."), true);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
        int listX = guiLeft + 10;
        int listY = guiTop + 20;
        int listWidth = GUI_WIDTH - 40;
        int listHeight = ENTRY_HEIGHT * VISIBLE_ROWS;

        // Example: with 12 listings and scrollOffs 0.5, maxScrollIndex is 7 and the first row is
        // int(3.5) = 3. A click 50 px below listY hits row 2, so index 5 is selected.
        if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY && mouseY <= listY + listHeight) {
            int maxScrollIndex = Math.max(0, listings.size() - VISIBLE_ROWS);
            int clickedRow = (int)((mouseY - listY) / ENTRY_HEIGHT);
            int actualIndex = (int)(this.scrollOffs * maxScrollIndex) + clickedRow;
            if (actualIndex >= 0 && actualIndex < listings.size()) {
                this.selectedListingIndex = actualIndex;
                return true;
            }
        }

        int scrollX = guiLeft + 230;
        int scrollY = listY - 1;
        int scrollTrackHeight = listHeight + 2;

        // The track spans guiLeft+230 to +244, right of the list's edge at guiLeft+226. A press
        // here is consumed even when no drag starts. A drag starts only for the left button with
        // more than five listings, and a click on the track does not jump the thumb.
        if (mouseX >= scrollX && mouseX <= scrollX + 14 && mouseY >= scrollY && mouseY <= scrollY + scrollTrackHeight) {
            this.isScrolling = button == 0 && canScroll();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.isScrolling) {
            int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
            int listY = guiTop + 20;
            int scrollY = listY - 1;
            int scrollTrackHeight = (ENTRY_HEIGHT * VISIBLE_ROWS) + 2;
            // Both this and the render's availableTrack come to 122 − 17 = 105 pixels.
            int maxScroll = scrollTrackHeight - 17;
            // 补偿滑块中心的计算
            this.scrollOffs = (float)((mouseY - scrollY - 8.5) / (float)maxScroll);
            this.scrollOffs = Math.max(0.0f, Math.min(1.0f, this.scrollOffs));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) this.isScrolling = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (canScroll()) {
            // Each unit of delta moves one row: with 12 listings a notch changes scrollOffs by
            // 1/7, and positive delta scrolls up. The max(1, …) keeps the divisor non-zero.
            int maxScrollIndex = Math.max(1, listings.size() - VISIBLE_ROWS);
            this.scrollOffs = (float)(this.scrollOffs - delta / (float)maxScrollIndex);
            this.scrollOffs = Math.max(0.0f, Math.min(1.0f, this.scrollOffs));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean canScroll() {
        return this.listings.size() > VISIBLE_ROWS;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
        // Overwritten below by whichever stack the pointer is over. Row hover ranges do not
        // overlap, so at most one row sets it.
        ItemStack tooltipStack = ItemStack.f_41583_;

        g.m_280509_(guiLeft, guiTop, guiLeft + GUI_WIDTH, guiTop + GUI_HEIGHT, COLOR_VANILLA_BG);
        draw3DBorder(g, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, true);
        g.m_280614_(this.f_96547_, this.f_96539_, guiLeft + 8, guiTop + 6, COLOR_TEXT_LABEL, false);

        int listX = guiLeft + 10;
        int listY = guiTop + 20;
        int listWidth = GUI_WIDTH - 40;
        int listHeight = ENTRY_HEIGHT * VISIBLE_ROWS;

        g.m_280509_(listX, listY, listX + listWidth, listY + listHeight, COLOR_VANILLA_BG);
        draw3DBorder(g, listX - 1, listY - 1, listWidth + 2, listHeight + 2, false);

        int maxScrollIndex = Math.max(0, listings.size() - VISIBLE_ROWS);
        int startIndex = (int)(this.scrollOffs * maxScrollIndex);

        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int itemIndex = startIndex + i;
            // Stops early when fewer than five entries remain from startIndex.
            if (itemIndex >= listings.size()) break;

            var entry = listings.get(itemIndex);
            int rowY = listY + i * ENTRY_HEIGHT;
            boolean isHovered = mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowY && mouseY < rowY + ENTRY_HEIGHT;

            g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, COLOR_SLOT_INNER);
            draw3DBorder(g, listX + 1, rowY + 1, listWidth - 2, ENTRY_HEIGHT - 2, false);

            // The selection tint takes precedence over the lighter hover tint on the same row.
            if (itemIndex == selectedListingIndex) {
                g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, 0x60FFFFFF);
            } else if (isHovered) {
                g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, 0x30FFFFFF);
            }

            int itemSlotX = listX + 3;
            int itemSlotY = rowY + 3;
            drawVanillaSlot(g, itemSlotX, itemSlotY);
            g.m_280480_(entry.item(), itemSlotX + 1, itemSlotY + 1);
            g.m_280370_(this.f_96547_, entry.item(), itemSlotX + 1, itemSlotY + 1);

            // The price slot is right-aligned at listX+193, 5 px inside the list's right edge.
            int priceSlotX = listX + listWidth - 23;
            int priceSlotY = rowY + 3;
            drawVanillaSlot(g, priceSlotX, priceSlotY);
            g.m_280480_(entry.priceItem(), priceSlotX + 1, priceSlotY + 1);
            g.m_280370_(this.f_96547_, entry.priceItem(), priceSlotX + 1, priceSlotY + 1);

            // 开启局部剪切区域，防止长文字遮挡右侧价格框
            int textAreaStartX = listX + 24; // 文字区域起点
            int textAreaEndX = priceSlotX - 2; // 文字区域终点，留出距离给价格框
            g.m_280588_(textAreaStartX, rowY + 1, textAreaEndX, rowY + ENTRY_HEIGHT - 1);

            g.m_280056_(this.f_96547_, entry.item().m_41786_().getString(), textAreaStartX + 1, rowY + 8, 0xFFFFFF, true);

            // Pairs with the m_280588_ call above. Without it, the clip would stay active for the
            // scrollbar, buttons and tooltip drawn later.
            g.m_280618_();

            // The item slot is tested first, then the price slot, and otherwise a hovered row with
            // a non-empty item shows that item.
            if (mouseX >= itemSlotX && mouseX <= itemSlotX + 18 && mouseY >= itemSlotY && mouseY <= itemSlotY + 18) {
                tooltipStack = entry.item();
            } else if (mouseX >= priceSlotX && mouseX <= priceSlotX + 18 && mouseY >= priceSlotY && mouseY <= priceSlotY + 18) {
                tooltipStack = entry.priceItem();
            } else if (isHovered && !entry.item().m_41619_()) {
                tooltipStack = entry.item();
            }
        }

        // 滑块轨道渲染
        int scrollX = guiLeft + 230;
        int scrollY = listY - 1;
        int scrollWidth = 14;
        int scrollTrackHeight = listHeight + 2;

        // 绘制滑块轨道背景
        g.m_280509_(scrollX, scrollY, scrollX + scrollWidth, scrollY + scrollTrackHeight, COLOR_SLOT_INNER);
        // 绘制轨道凹陷边框
        draw3DBorder(g, scrollX, scrollY, scrollWidth, scrollTrackHeight, false);

        // 绘制隆起的拖拽把手 (Thumb)
        int thumbH = 15;
        int trackInnerTop = scrollY + 1;
        int availableTrack = scrollTrackHeight - 2 - thumbH;
        // Example: at scrollOffs 0.5 the thumb sits int(52.5) = 52 pixels below the track's inner
        // top.
        int thumbY = trackInnerTop + (int)(this.scrollOffs * availableTrack);

        int thumbX = scrollX + 1;
        int thumbW = 12;

        g.m_280509_(thumbX, thumbY, thumbX + thumbW, thumbY + thumbH, COLOR_VANILLA_BG);
        drawCustomBorder(g, thumbX, thumbY, thumbW, thumbH, COLOR_BORDER_LIGHT, COLOR_BORDER_MEDIUM);

        // Six 1-pixel lines, 2 pixels apart from thumbY+2 to thumbY+12, stay inside the 15-pixel
        // thumb and its border.
        for (int line = 0; line < 6; line++) {
            int lineY = thumbY + 2 + line * 2;
            g.m_280509_(thumbX + 2, lineY, thumbX + thumbW - 2, lineY + 1, COLOR_THUMB_GRIP);
        }

        // The super call comes after the custom panel so the buttons draw on top of it, and the
        // tooltip comes last so it covers everything.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!tooltipStack.m_41619_()) g.m_280153_(this.f_96547_, tooltipStack, mouseX, mouseY);
    }

    /**
     * The slot is 18×18, with dark top and left edges and light bottom and right edges for a
     * sunken look. Items drawn at +1 fill the 16×16 inside it.
     */
    private void drawVanillaSlot(GuiGraphics g, int x, int y) {
        g.m_280509_(x, y, x + 18, y + 18, COLOR_SLOT_INNER);
        g.m_280509_(x, y, x + 18, y + 1, COLOR_BORDER_DARK);
        g.m_280509_(x, y, x + 1, y + 18, COLOR_BORDER_DARK);
        g.m_280509_(x, y + 17, x + 18, y + 18, COLOR_BORDER_LIGHT);
        g.m_280509_(x + 17, y, x + 18, y + 18, COLOR_BORDER_LIGHT);
    }

    /**
     * Each edge is a 1-pixel line inside the given bounds: the top and left use the first colour,
     * the bottom and right the second.
     */
    private void drawCustomBorder(GuiGraphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
        g.m_280509_(x, y, x + width, y + 1, topColor);
        g.m_280509_(x, y, x + 1, y + height, topColor);
        g.m_280509_(x, y + height - 1, x + width, y + height, bottomColor);
        g.m_280509_(x + width - 1, y, x + width, y + height, bottomColor);
    }

    /**
     * raised puts the light colour on the top-left edges, and sunken swaps the two colours.
     */
    private void draw3DBorder(GuiGraphics g, int x, int y, int width, int height, boolean raised) {
        int topLight = raised ? COLOR_BORDER_LIGHT : COLOR_BORDER_DARK;
        int bottomDark = raised ? COLOR_BORDER_DARK : COLOR_BORDER_LIGHT;
        drawCustomBorder(g, x, y, width, height, topLight, bottomDark);
    }
}
