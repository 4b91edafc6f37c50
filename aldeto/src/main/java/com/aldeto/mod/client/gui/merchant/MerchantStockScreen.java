/*
 * A client screen for choosing one stored stack, a listing quantity, a price item and a price
 * quantity, then sending them to the server as a MerchantStockListPacket. The constructor merges
 * the raw stacks into stashItems. m_7856_ lays out two digit-only EditBox fields and two buttons.
 * The mouse overrides update selectedStashIndex, scrollOffs, isScrolling and selectedPriceItem,
 * which m_88315_ reads each frame to draw the list, scrollbar and price slot. Each method
 * recomputes the layout from the screen size, so the hit areas in m_6375_ must stay in step with
 * the drawn positions in m_88315_.
 */
package com.aldeto.mod.client.gui.merchant;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantStockListPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MerchantStockScreen extends Screen {
    /**
     * Fixed panel size; each method centres the panel by subtracting these from f_96543_ and
     * f_96544_ and halving, and all positions are offsets from that corner.
     */
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 176;

    private static final int COLOR_VANILLA_BG = 0xFFC6C6C6;
    private static final int COLOR_SLOT_INNER = 0xFF8B8B8B;
    private static final int COLOR_BORDER_DARK = 0xFF373737;
    private static final int COLOR_BORDER_LIGHT = 0xFFFFFFFF;
    private static final int COLOR_BORDER_MEDIUM = 0xFF555555;
    /**
     * Has no alpha byte, unlike the fill colours above, and is only passed to text draws.
     */
    private static final int COLOR_TEXT_LABEL = 0x404040;

    private static final int COLOR_THUMB_GRIP = 0xFF8B8B8B;

    /**
     * Entries built by consolidateItems; an entry's count is grown in place when a later raw stack
     * matches it.
     */
    private final List<ItemStack> stashItems = new ArrayList<>();
    /**
     * -1 means nothing is selected; every read checks the index against stashItems.size() before
     * using it.
     */
    private int selectedStashIndex = -1;
    /**
     * Starts as Items.f_42616_ and is switched by clicks on the price slot in m_6375_.
     */
    private ItemStack selectedPriceItem = new ItemStack(Items.f_42616_);

    private EditBox countInput;
    private EditBox priceCountInput;

    /**
     * Scroll position as a fraction from 0 to 1; callers multiply it by maxScrollIndex and
     * truncate to get the first visible entry.
     */
    private float scrollOffs = 0.0F;
    private boolean isScrolling = false;
    /**
     * Five rows of ENTRY_HEIGHT 24 exactly fill the 120-pixel list height used in drawing and hit
     * testing.
     */
    private final int visibleRows = 5;
    private static final int ENTRY_HEIGHT = 24;

    public MerchantStockScreen(List<ItemStack> rawStashItems) {
        super(Component.m_237113_("Storefront Stock"));
        this.consolidateItems(rawStashItems);
    }

    /**
     * Stacks for which m_41619_ is true are skipped. A stack that ItemStack.m_150942_ matches with
     * an existing entry adds its m_41613_ to the first such entry, and any other stack is appended
     * as its m_41777_. For example, raw counts 32, 16 and 8, where the first and third match, give
     * two entries with 40 and 16. Each stack is compared with every entry so far, so the cost
     * grows with the square of the stack count.
     */
    private void consolidateItems(List<ItemStack> rawStashItems) {
        this.stashItems.clear();
        for (ItemStack raw : rawStashItems) {
            if (raw.m_41619_()) {
                continue;
            }

            boolean merged = false;
            for (ItemStack existing : this.stashItems) {
                if (ItemStack.m_150942_(existing, raw)) {
                    existing.m_41769_(raw.m_41613_());
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                this.stashItems.add(raw.m_41777_());
            }
        }
    }

    /**
     * Builds the screen from the given stacks and passes it to m_91152_ on Minecraft.m_91087_().
     */
    public static void open(List<ItemStack> stashItems) {
        Minecraft.m_91087_().m_91152_(new MerchantStockScreen(stashItems));
    }

    @Override
    protected void m_7856_() {
        // Widget positions share the centred origin with m_88315_, where the labels on the right
        // are drawn at guiLeft + 140.
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;

        this.countInput = new EditBox(this.f_96547_, guiLeft + 140, guiTop + 42, 60, 16, Component.m_237113_("Count"));
        this.countInput.m_94144_("1");
        this.countInput.m_94199_(5);
        // The \\d* filter admits only digits, including the empty string, so the later parse can
        // fail only on empty or out-of-range text, which parseEditBox catches.
        this.countInput.m_94153_(s -> s.matches("\\d*"));
        // Runs on each change so the count can't exceed the selected entry's size.
        this.countInput.m_94151_(this::validateCountInput);
        this.m_142416_(this.countInput);

        this.priceCountInput = new EditBox(this.f_96547_, guiLeft + 140, guiTop + 112, 60, 16, Component.m_237113_("PriceCount"));
        this.priceCountInput.m_94144_("1");
        this.priceCountInput.m_94199_(5);
        this.priceCountInput.m_94153_(s -> s.matches("\\d*"));
        this.m_142416_(this.priceCountInput);

        // List Item sends the listing; Cancel calls m_7379_, which listItem also calls after
        // sending.
        this.m_142416_(Button.m_253074_(Component.m_237113_("List Item"), btn -> this.listItem())
                .m_252987_(guiLeft + 125, guiTop + 146, 60, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), btn -> this.m_7379_())
                .m_252987_(guiLeft + 189, guiTop + 146, 55, 20).m_253136_());
    }

    /**
     * Clamps the typed count to the selected entry's m_41613_: with 40 in stock, typing 55
     * rewrites the box to 40. With no selection, or text that doesn't parse such as the empty
     * string, nothing changes.
     */
    private void validateCountInput(String text) {
        if (this.selectedStashIndex >= 0 && this.selectedStashIndex < this.stashItems.size()) {
            int maxCount = this.stashItems.get(this.selectedStashIndex).m_41613_();
            try {
                int entered = Integer.parseInt(text);
                if (entered > maxCount) {
                    this.countInput.m_94144_(String.valueOf(maxCount));
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Needs a valid selection. Without one it only shows a message, and only when f_96541_ and its
     * f_91074_ are non-null. The listing count travels in the packet apart from the item stack.
     * The price quantity is applied through m_41764_ to the m_41777_ result rather than to
     * selectedPriceItem itself.
     */
    private void listItem() {
        if (this.selectedStashIndex >= 0 && this.selectedStashIndex < this.stashItems.size()) {
            int countToList = this.parseEditBox(this.countInput, 1);
            int priceCount = this.parseEditBox(this.priceCountInput, 1);

            ItemStack itemToList = this.stashItems.get(this.selectedStashIndex).m_41777_();
            ItemStack priceItem = this.selectedPriceItem.m_41777_();
            priceItem.m_41764_(priceCount);

            NetworkManager.sendToServer(new MerchantStockListPacket(itemToList, countToList, priceItem));
            this.m_7379_();
        } else if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(Component.m_237113_("Select an item to list."), true);
        }
    }

    /**
     * Returns the box's value only when it parses to a positive int. Zero, an empty box or a
     * number too large for int all give the fallback, so "0" and "" both yield 1 here.
     */
    private int parseEditBox(EditBox box, int fallback) {
        try {
            int val = Integer.parseInt(box.m_94155_());
            return val > 0 ? val : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Tests three regions in order (list rows, scroll track, price slot) and returns true for
        // the first that matches. Any other press goes to the superclass, which is how the
        // EditBoxes and buttons receive it.
        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;

        int listX = guiLeft + 10;
        int listY = guiTop + 20;
        int listWidth = 98;
        int listHeight = 120;

        if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY && mouseY <= listY + listHeight) {
            int maxScrollIndex = Math.max(0, this.stashItems.size() - this.visibleRows);
            int clickedRow = (int) ((mouseY - listY) / ENTRY_HEIGHT);
            // The first visible index plus the row under the cursor gives the entry. With 12
            // entries maxScrollIndex is 7, so at scrollOffs 0.5 the first visible index is 3. A
            // press 50 pixels below listY hits row 2, which selects entry 5.
            int actualIndex = (int) (this.scrollOffs * maxScrollIndex) + clickedRow;
            if (actualIndex >= 0 && actualIndex < this.stashItems.size()) {
                this.selectedStashIndex = actualIndex;
                ItemStack selected = this.stashItems.get(this.selectedStashIndex);
                // Selecting an entry prefills the count with its full m_41613_.
                this.countInput.m_94144_(String.valueOf(selected.m_41613_()));
                return true;
            }
        }

        // This hit area matches the drawn track: 14 wide and 122 high, starting one pixel above
        // the list.
        int scrollX = guiLeft + 110;
        int scrollY = listY - 1;
        int scrollTrackHeight = listHeight + 2;
        if (mouseX >= scrollX && mouseX <= scrollX + 14 && mouseY >= scrollY && mouseY <= scrollY + scrollTrackHeight) {
            // The click on the track is consumed even when there is too little to scroll, but
            // dragging only starts on a left click if canScroll.
            this.isScrolling = button == 0 && this.canScroll();
            return true;
        }

        int priceSlotX = guiLeft + 140;
        int priceSlotY = guiTop + 77;
        if (mouseX >= priceSlotX && mouseX <= priceSlotX + 18 && mouseY >= priceSlotY && mouseY <= priceSlotY + 18) {
            // Clicking the price slot toggles between the selected stash item and the default price item
            if (this.selectedStashIndex >= 0 && this.selectedStashIndex < this.stashItems.size()) {
                ItemStack selected = this.stashItems.get(this.selectedStashIndex);
                if (!ItemStack.m_150942_(this.selectedPriceItem, selected)) {
                    this.selectedPriceItem = selected.m_41777_();
                    this.selectedPriceItem.m_41764_(1);
                } else {
                    this.selectedPriceItem = new ItemStack(Items.f_42616_);
                }
            } else {
                this.selectedPriceItem = new ItemStack(Items.f_42616_);
            }
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Keeps the 17-pixel span centred under the cursor. The track of 122 less 17 leaves 105
        // pixels of travel, and 8.5 is half of 17. With scrollY at 100, mouseY 161 gives (61 -
        // 8.5) / 105 = 0.5. The 122 here must stay equal to listHeight + 2 used elsewhere.
        if (this.isScrolling) {
            int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
            int listY = guiTop + 20;
            int scrollY = listY - 1;
            int scrollTrackHeight = 122;
            int maxScroll = scrollTrackHeight - 17;
            this.scrollOffs = (float) ((mouseY - scrollY - 8.5) / (float) maxScroll);
            this.scrollOffs = Math.max(0.0F, Math.min(1.0F, this.scrollOffs));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ends a drag only on button 0, matching the left-button condition that starts one.
        if (button == 0) {
            this.isScrolling = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel step of 1.0 moves one entry. With 12 entries (7 hidden) it changes scrollOffs
        // by 1/7, and a positive delta moves toward the top. canScroll guarantees maxScrollIndex
        // is at least 1, so the division is never by zero.
        if (this.canScroll()) {
            int maxScrollIndex = this.stashItems.size() - this.visibleRows;
            this.scrollOffs = (float) (this.scrollOffs - delta / (float) maxScrollIndex);
            this.scrollOffs = Math.max(0.0F, Math.min(1.0F, this.scrollOffs));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean canScroll() {
        return this.stashItems.size() > this.visibleRows;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws in layers: panel, list rows, scrollbar, right-hand labels and price slot, then the
        // superclass widgets, and last a single tooltip so it sits above everything.
        // tooltipStackToRender starts as ItemStack.f_41583_ and ends as the last hovered stack
        // found.
        this.m_280273_(g);

        int guiLeft = (this.f_96543_ - GUI_WIDTH) / 2;
        int guiTop = (this.f_96544_ - GUI_HEIGHT) / 2;
        ItemStack tooltipStackToRender = ItemStack.f_41583_;

        g.m_280509_(guiLeft, guiTop, guiLeft + GUI_WIDTH, guiTop + GUI_HEIGHT, COLOR_VANILLA_BG);
        this.draw3DBorder(g, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, true);
        g.m_280614_(this.f_96547_, this.f_96539_, guiLeft + 8, guiTop + 6, COLOR_TEXT_LABEL, false);

        int listX = guiLeft + 10;
        int listY = guiTop + 20;
        int listWidth = 98;
        int listHeight = 120;

        g.m_280509_(listX, listY, listX + listWidth, listY + listHeight, COLOR_VANILLA_BG);
        this.draw3DBorder(g, listX - 1, listY - 1, listWidth + 2, listHeight + 2, false);

        int maxScrollIndex = Math.max(0, this.stashItems.size() - this.visibleRows);
        // Uses the same truncation as m_6375_ so the drawn rows and the pressed rows agree.
        int startIndex = (int) (this.scrollOffs * maxScrollIndex);

        for (int i = 0; i < this.visibleRows; i++) {
            int itemIndex = startIndex + i;
            if (itemIndex >= this.stashItems.size()) {
                break;
            }

            ItemStack stack = this.stashItems.get(itemIndex);
            int rowY = listY + i * ENTRY_HEIGHT;

            // The bottom edge uses < so that two neighbouring rows are never hovered at once.
            boolean isHovered = mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowY && mouseY < rowY + ENTRY_HEIGHT;

            g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, COLOR_SLOT_INNER);
            this.draw3DBorder(g, listX + 1, rowY + 1, listWidth - 2, ENTRY_HEIGHT - 2, false);

            // The selection overlay takes precedence over hover; both are translucent white, with
            // alpha 0x60 against 0x30.
            if (itemIndex == this.selectedStashIndex) {
                g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, 0x60FFFFFF);
            } else if (isHovered) {
                g.m_280509_(listX + 1, rowY + 1, listX + listWidth - 1, rowY + ENTRY_HEIGHT - 1, 0x30FFFFFF);
            }

            int slotX = listX + 3;
            int slotY = rowY + 3;
            this.drawVanillaSlot(g, slotX, slotY);

            g.m_280480_(stack, slotX + 1, slotY + 1);
            g.m_280370_(this.f_96547_, stack, slotX + 1, slotY + 1);

            // Clip the item name to the row so long names don't overflow
            g.m_280588_(listX + 24, rowY + 1, listX + listWidth - 2, rowY + ENTRY_HEIGHT - 1);
            g.m_280056_(this.f_96547_, stack.m_41786_().getString(), listX + 25, rowY + 8, 0xFFFFFF, true);
            // Paired with the clip call above, so the clip covers only this row's name and not
            // later draws such as the scrollbar or widgets.
            g.m_280618_();

            if (isHovered && !stack.m_41619_()) {
                tooltipStackToRender = stack;
            }
        }

        int scrollX = guiLeft + 110;
        int scrollY = listY - 1;
        int scrollWidth = 14;
        int scrollTrackHeight = listHeight + 2;
        g.m_280509_(scrollX, scrollY, scrollX + scrollWidth, scrollY + scrollTrackHeight, COLOR_SLOT_INNER);
        this.draw3DBorder(g, scrollX, scrollY, scrollWidth, scrollTrackHeight, false);

        int thumbH = 15;
        int trackInnerTop = scrollY + 1;
        // Travel is the inner track (122 - 2) less the 15-pixel thumb, the same 105 pixels that
        // m_7979_ divides by. At scrollOffs 1 the thumb's bottom meets the inner bottom edge.
        int availableTrack = scrollTrackHeight - 2 - thumbH;
        int thumbY = trackInnerTop + (int) (this.scrollOffs * availableTrack);
        int thumbX = scrollX + 1;
        int thumbW = 12;

        g.m_280509_(thumbX, thumbY, thumbX + thumbW, thumbY + thumbH, COLOR_VANILLA_BG);
        this.drawCustomBorder(g, thumbX, thumbY, thumbW, thumbH, COLOR_BORDER_LIGHT, COLOR_BORDER_MEDIUM);

        // Six one-pixel grip lines, two pixels apart, span pixels 2 to 12 of the 15-pixel thumb.
        for (int line = 0; line < 6; line++) {
            int lineY = thumbY + 2 + (line * 2);
            g.m_280509_(thumbX + 2, lineY, thumbX + thumbW - 2, lineY + 1, COLOR_THUMB_GRIP);
        }

        int rightX = guiLeft + 140;
        g.m_280056_(this.f_96547_, "Listing Quantity:", rightX, guiTop + 30, COLOR_TEXT_LABEL, false);
        g.m_280056_(this.f_96547_, "Price Item:", rightX, guiTop + 65, COLOR_TEXT_LABEL, false);

        int priceSlotX = rightX;
        int priceSlotY = guiTop + 77;
        this.drawVanillaSlot(g, priceSlotX, priceSlotY);
        if (!this.selectedPriceItem.m_41619_()) {
            g.m_280480_(this.selectedPriceItem, priceSlotX + 1, priceSlotY + 1);
            g.m_280370_(this.f_96547_, this.selectedPriceItem, priceSlotX + 1, priceSlotY + 1);
        }

        if (mouseX >= priceSlotX && mouseX <= priceSlotX + 18 && mouseY >= priceSlotY && mouseY <= priceSlotY + 18) {
            if (!this.selectedPriceItem.m_41619_()) {
                tooltipStackToRender = this.selectedPriceItem;
            }
        }

        g.m_280056_(this.f_96547_, "Price Quantity:", rightX, guiTop + 100, COLOR_TEXT_LABEL, false);

        // Called after the custom drawing so the EditBoxes and buttons appear on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        if (!tooltipStackToRender.m_41619_()) {
            g.m_280153_(this.f_96547_, tooltipStackToRender, mouseX, mouseY);
        }
    }

    /**
     * An 18-pixel square with dark top and left edges and light bottom and right edges; items are
     * drawn one pixel inside it.
     */
    private void drawVanillaSlot(GuiGraphics g, int x, int y) {
        g.m_280509_(x, y, x + 18, y + 18, COLOR_SLOT_INNER);
        g.m_280509_(x, y, x + 18, y + 1, COLOR_BORDER_DARK);
        g.m_280509_(x, y, x + 1, y + 18, COLOR_BORDER_DARK);
        g.m_280509_(x, y + 17, x + 18, y + 18, COLOR_BORDER_LIGHT);
        g.m_280509_(x + 17, y, x + 18, y + 18, COLOR_BORDER_LIGHT);
    }

    /**
     * One-pixel frame with topColor on the top and left and bottomColor on the bottom and right.
     * The bottom and right strips are drawn last, so they win at the two shared corners.
     */
    private void drawCustomBorder(GuiGraphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
        g.m_280509_(x, y, x + width, y + 1, topColor);
        g.m_280509_(x, y, x + 1, y + height, topColor);
        g.m_280509_(x, y + height - 1, x + width, y + height, bottomColor);
        g.m_280509_(x + width - 1, y, x + width, y + height, bottomColor);
    }

    private void draw3DBorder(GuiGraphics g, int x, int y, int width, int height, boolean raised) {
        // raised puts the light colour on the top and left, as for the panel; false swaps the
        // colours for the list, rows and scroll track.
        int topLight = raised ? COLOR_BORDER_LIGHT : COLOR_BORDER_DARK;
        int bottomDark = raised ? COLOR_BORDER_DARK : COLOR_BORDER_LIGHT;

        this.drawCustomBorder(g, x, y, width, height, topLight, bottomDark);
    }
}
