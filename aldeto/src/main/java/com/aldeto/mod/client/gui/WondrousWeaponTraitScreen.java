/*
 * Lists the player's weapon traits in a scrollable panel and applies the chosen one through the
 * server. Init fills traitEntries from WondrousWeaponCreationSkill.getAvailableTraits, and null
 * names become locked "???" rows. Render, click, drag and wheel handlers each recompute the same
 * panel geometry from the screen size and share the scrollY offset and the drag flag. Clicking an
 * available row plays a click sound, sends WondrousWeaponTraitApplyPacket with that row's original
 * array index, and closes the screen.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.skill.impl.other.WondrousWeaponCreationSkill;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.WondrousWeaponTraitApplyPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Centred panel with a trait list viewport sized for VISIBLE_ENTRIES rows and a Close button along
 * the bottom edge.
 */
public class WondrousWeaponTraitScreen extends Screen {

    private static final int PANEL_W         = 240;
    private static final int PANEL_H         = 220;
    /**
     * The viewport height is VISIBLE_ENTRIES × ENTRY_HEIGHT = 120 px; each row draws 22 px tall
     * with a 2 px gap.
     */
    private static final int ENTRY_HEIGHT    = 24;
    private static final int VISIBLE_ENTRIES = 5;

    /**
     * ARGB colours; the high byte is alpha, so COLOR_PANEL is a translucent black overlay.
     */
    private static final int COLOR_BG        = 0xFB1A1625;
    private static final int COLOR_PANEL     = 0x44000000;
    private static final int COLOR_BORDER    = 0xFF4A3461;
    private static final int COLOR_ACCENT    = 0xFFBB66FF;
    private static final int COLOR_TEXT_DIM  = 0xFFD1C4E9;

    /**
     * index is the position in the array returned by getAvailableTraits and is what the packet
     * sends; available is false when that slot was null.
     */
    private record TraitEntry(int index, String name, boolean available) {}

    private final List<TraitEntry> traitEntries = new ArrayList<>();

    // Scroll offset of the trait list in pixels
    private float scrollY = 0;
    /**
     * Set by a press in the scrollbar column and cleared on any mouse release; while set, drags
     * move the scroll position.
     */
    private boolean isScrollBarDragging = false;

    public WondrousWeaponTraitScreen() {
        super(Component.m_237113_("Wondrous Weapon Creation - Trait Selection"));
    }

    @Override
    protected void m_7856_() {
        // Existing widgets are removed first, so re-running init, for example on resize, does not
        // stack Close buttons.
        this.m_169413_();
        traitEntries.clear();

        // Without a client or player, init returns before the Close button is added and the list
        // stays empty.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;

        String[] traits = WondrousWeaponCreationSkill.getAvailableTraits(this.f_96541_.f_91074_);
        if (traits != null) {
            for (int i = 0; i < traits.length; i++) {
                String name = traits[i];
                boolean isAvailable = (name != null);
                // Every slot becomes a row, so the list position equals the trait index used when
                // clicking.
                traitEntries.add(new TraitEntry(i, isAvailable ? name : "???", isAvailable));
            }
        }

        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;

        this.m_142416_(Button.m_253074_(
                        Component.m_237113_("CLOSE"),
                        btn -> this.m_7379_())
                .m_252987_(x + 80, y + PANEL_H - 24, 80, 16).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;

        guiGraphics.m_280509_(x, y, x + PANEL_W, y + PANEL_H, COLOR_BG);
        drawRectBorder(guiGraphics, x, y, PANEL_W, PANEL_H, COLOR_BORDER);

        guiGraphics.m_280509_(x, y, x + PANEL_W, y + 30, COLOR_PANEL);
        guiGraphics.m_280509_(x, y + 29, x + PANEL_W, y + 30, COLOR_BORDER);
        String title = "SELECT TRAIT TO APPLY";
        guiGraphics.m_280056_(this.f_96547_, title, x + (PANEL_W - this.f_96547_.m_92895_(title)) / 2,
                y + 10, COLOR_ACCENT, false);

        Component itemText = (this.f_96541_ != null && this.f_96541_.f_91074_ != null && !this.f_96541_.f_91074_.m_21205_().m_41619_())
                ? this.f_96541_.f_91074_.m_21205_().m_41786_()
                : Component.m_237113_("None").m_130940_(ChatFormatting.RED);

        int itemBoxY = y + 36;
        guiGraphics.m_280509_(x + 12, itemBoxY, x + PANEL_W - 12, itemBoxY + 16, 0x66000000);
        drawRectBorder(guiGraphics, x + 12, itemBoxY, PANEL_W - 24, 16, 0x22FFFFFF);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Held: ").m_130940_(ChatFormatting.GRAY), x + 18, itemBoxY + 4, 0xAAAAAA, false);
        guiGraphics.m_280614_(this.f_96547_, itemText, x + 52, itemBoxY + 4, 0xFFFFFFFF, false);

        int listX = x + 12;
        int listY = y + 58;
        int listW = PANEL_W - 24;
        int listH = VISIBLE_ENTRIES * ENTRY_HEIGHT;

        guiGraphics.m_280509_(listX, listY, listX + listW, listY + listH, COLOR_PANEL);
        drawRectBorder(guiGraphics, listX, listY, listW, listH, COLOR_BORDER);

        // Content height is floored at listH so that maxScroll is never negative; with 8 traits it
        // is 192 and maxScroll is 72.
        int totalContentHeight = Math.max(traitEntries.size() * ENTRY_HEIGHT, listH);
        float maxScroll = Math.max(0, totalContentHeight - listH);

        // Re-clamped each frame because the entry count or the screen can change while an old
        // offset is kept.
        this.scrollY = Math.min(this.scrollY, maxScroll);

        // Clips drawing to just inside the list border so partly scrolled rows are cut off at the
        // edges.
        guiGraphics.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        // Rows begin 3 px below the list top; the click handler uses the same offset to map a
        // position to a row.
        int currentY = listY + 3 - (int) this.scrollY;

        for (TraitEntry entry : this.traitEntries) {
            // Rows fully outside the viewport are not drawn, but currentY still advances so later
            // rows keep their positions.
            if (currentY + ENTRY_HEIGHT < listY || currentY > listY + listH) {
                currentY += ENTRY_HEIGHT;
                continue;
            }

            // Hover leaves out the 12 px right strip where the scrollbar sits, and it must be
            // inside the viewport so clipped parts of a row do not react.
            boolean isHovered = mouseX >= listX + 4 && mouseX <= listX + listW - 12 &&
                    mouseY >= currentY && mouseY < currentY + ENTRY_HEIGHT - 2 && mouseY >= listY && mouseY < listY + listH;

            int entryBG = isHovered && entry.available() ? 0x33BB66FF : (entry.available() ? 0x11FFFFFF : 0x08FFFFFF);
            guiGraphics.m_280509_(listX + 4, currentY, listX + listW - 12, currentY + ENTRY_HEIGHT - 2, entryBG);
            drawRectBorder(guiGraphics, listX + 4, currentY, listW - 16, ENTRY_HEIGHT - 2, isHovered && entry.available() ? COLOR_ACCENT : 0x11FFFFFF);

            String prefix = entry.available() ? "◈ " : "✕ ";
            int textColor = entry.available() ? (isHovered ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFF666666;
            guiGraphics.m_280056_(this.f_96547_, prefix + entry.name(), listX + 10, currentY + 6, textColor, false);

            currentY += ENTRY_HEIGHT;
        }

        // Ends the clip region before the scrollbar and widgets, which are drawn outside it.
        guiGraphics.m_280618_();

        // Scroll bar
        int scrollbarX = listX + listW - 8;
        drawScrollBar(guiGraphics, scrollbarX, listY, 8, listH, this.scrollY, totalContentHeight);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int listX = x + 12;
        int listY = y + 58;
        int listW = PANEL_W - 24;
        int listH = VISIBLE_ENTRIES * ENTRY_HEIGHT;

        int totalContentHeight = this.traitEntries.size() * ENTRY_HEIGHT;
        // A press in the right 8 px column, with any button, jumps to the proportional position
        // and starts dragging: with maxScroll 72, a press 60 px into the 120 px list gives 0.5 ×
        // 72 = 36.
        if (totalContentHeight > listH && mouseX >= listX + listW - 8 && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            float maxScroll = totalContentHeight - listH;
            float clickRatio = (float) (mouseY - listY) / listH;
            this.scrollY = Math.min(maxScroll, Math.max(0, clickRatio * maxScroll));
            this.isScrollBarDragging = true;
            return true;
        }

        if (button == 0 && mouseX >= listX && mouseX <= listX + listW - 12 && mouseY >= listY && mouseY <= listY + listH) {
            // The row index comes from the click position plus the scroll, at 24 px per row,
            // with the same 3 px top offset the rows are drawn at.
            int clickedIndex = (int) Math.floor((mouseY - listY - 3 + this.scrollY) / ENTRY_HEIGHT);
            if (clickedIndex >= 0 && clickedIndex < this.traitEntries.size()) {
                TraitEntry entry = this.traitEntries.get(clickedIndex);
                // Locked rows absorb nothing, so the click falls through to the super handler.
                if (entry.available()) {
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));

                    NetworkManager.sendToServer(new WondrousWeaponTraitApplyPacket(entry.index()));
                    // The screen closes right after sending, so the same trait cannot be sent
                    // twice from one open.
                    this.m_7379_();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.isScrollBarDragging) {
            int x = (this.f_96543_ - PANEL_W) / 2;
            int y = (this.f_96544_ - PANEL_H) / 2;
            int listY = y + 58;
            int listH = VISIBLE_ENTRIES * ENTRY_HEIGHT;
            int totalContentHeight = this.traitEntries.size() * ENTRY_HEIGHT;
            if (totalContentHeight > listH) {
                float maxScroll = totalContentHeight - listH;
                // The ratio is clamped to 0 to 1, so dragging above or below the track pins the
                // offset at 0 or maxScroll.
                float clickRatio = Math.max(0, Math.min(1, (float) (mouseY - listY) / listH));
                this.scrollY = clickRatio * maxScroll;
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        this.isScrollBarDragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int listX = x + 12;
        int listY = y + 58;
        int listW = PANEL_W - 24;
        int listH = VISIBLE_ENTRIES * ENTRY_HEIGHT;

        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            int totalContentHeight = this.traitEntries.size() * ENTRY_HEIGHT;
            float maxScroll = Math.max(0, totalContentHeight - listH);

            // Scroll 16 pixels per wheel step
            this.scrollY = Math.min(maxScroll, Math.max(0, this.scrollY - (float) scrollAmount * 16.0F));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollAmount);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int x, int y, int w, int h, float scrollY, int contentHeight) {
        // No bar is drawn when the content fits, which also avoids dividing by a zero maxScroll
        // below.
        if (contentHeight <= h) return;

        int minThumb = 18; // Minimum thumb height

        // Thumb size proportional to the visible fraction of the content
        float ratio = (float) h / (float) contentHeight;
        // Example: h = 120 and contentHeight = 192 give ratio 0.625 and a thumb of 75 px; 18 px is
        // the minimum.
        int thumbHeight = Math.max(minThumb, (int) (h * ratio));
        float maxScroll = contentHeight - h;
        // The thumb travels over h minus thumbHeight; with scrollY 36 of 72 that is y + 0.5 × 45 =
        // y + 22.5, drawn at 22.
        float thumbY = y + (scrollY / maxScroll) * (h - thumbHeight);

        // Track
        guiGraphics.m_280509_(x, y, x + w, y + h, 0x33000000);
        drawRectBorder(guiGraphics, x, y, w, h, 0x11FFFFFF);

        // Thumb
        int ty = (int) thumbY;
        guiGraphics.m_280509_(x + 1, ty + 1, x + w - 1, ty + thumbHeight - 1, COLOR_ACCENT);
        drawRectBorder(guiGraphics, x + 1, ty + 1, w - 2, thumbHeight - 2, 0xFFFFFFFF);
    }

    /**
     * Draws four 1 px strips just inside the w × h rectangle, so the border does not enlarge the
     * area.
     */
    private void drawRectBorder(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.m_280509_(x, y, x + w, y + 1, color);
        guiGraphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        guiGraphics.m_280509_(x, y, x + 1, y + h, color);
        guiGraphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
