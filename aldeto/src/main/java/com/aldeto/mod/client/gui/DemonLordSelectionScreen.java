/*
 * Shows a centred modal offering the player a title, with an accept button and a reject button.
 * Setup places two GothicButton widgets, each of which sends its own packet to the server, clears
 * the pending state in DemonLordSelectionHandler and closes the screen. Rendering recomputes the
 * same modal position, draws the dimmed backdrop, panel, borders and text, and then calls the
 * superclass last so the buttons paint over the panel.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.DemonLordSelectionHandler;
import com.aldeto.mod.network.DemonLordAcceptPacket;
import com.aldeto.mod.network.DemonLordRejectPacket;
import com.aldeto.mod.network.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Demon Lord selection screen — Medieval Gothic Horror aesthetic.
 */
public class DemonLordSelectionScreen extends Screen {

    /**
     * The modal size feeds both button placement and panel drawing, so changing it moves the
     * buttons and the panel together.
     */
    private static final int MODAL_W = 260;
    private static final int MODAL_H = 110;

    private static final int COLOR_BG_TOP = 0xFF1D1426;
    private static final int COLOR_BG_BOTTOM = 0xFF0E0914;
    private static final int COLOR_BORDER_OUTER = 0xFF35224A;
    private static final int COLOR_BORDER_INNER = 0xFF5D3D80;
    private static final int COLOR_ACCENT = 0xFFBB66FF;
    private static final int COLOR_TEXT = 0xFFF0E6FF;
    private static final int COLOR_TEXT_DIM = 0xFFA59BB3;

    public DemonLordSelectionScreen() {
        super(Component.m_237113_("Demon Lord Selection"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Integer division centres the modal, so on a 427-wide screen mx = (427 - 260) / 2 = 83.
        // The render method repeats this formula, and the two must stay identical or the buttons
        // will drift off the panel.
        int mx = (this.f_96543_ - MODAL_W) / 2;
        int my = (this.f_96544_ - MODAL_H) / 2;
        int btnW = 90;
        int btnH = 20;
        int btnAcceptX = mx + 25;
        // Both buttons keep a 25-pixel margin from their side. The reject button starts at mx +
        // 145, which leaves a 30-pixel gap between the buttons.
        int btnRejectX = mx + MODAL_W - 25 - btnW;
        // A 20-high button at my + 80 ends at my + 100, which is 10 pixels above the modal's
        // bottom edge.
        int btnY = my + MODAL_H - 30;

        this.m_142416_(new GothicButton(
            btnAcceptX, btnY, btnW, btnH,
                Component.m_237113_("ACCEPT"),
                b -> {
                    // The packet is sent and the pending state cleared before the screen closes.
                    // The reject handler follows the same steps and differs only in the packet it
                    // sends.
                    NetworkManager.INSTANCE.sendToServer(new DemonLordAcceptPacket());
                    DemonLordSelectionHandler.clearPending();
                    m_7379_();
                },
                0x3F006633, 0xFF009944, 0xFF00FF88, 0x7F00AA55, 0xFF00FF88, 0xFFFFFFFF
        ));

        this.m_142416_(new GothicButton(
            btnRejectX, btnY, btnW, btnH,
                Component.m_237113_("REJECT"),
                b -> {
                    NetworkManager.INSTANCE.sendToServer(new DemonLordRejectPacket());
                    DemonLordSelectionHandler.clearPending();
                    m_7379_();
                },
                0x3F661111, 0xFF992222, 0xFFFF4444, 0x7FAA2222, 0xFFFF4444, 0xFFFFFFFF
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // A half-transparent black fill covers the whole screen to dim the scene behind the modal.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);

        int mx = (this.f_96543_ - MODAL_W) / 2;
        int my = (this.f_96544_ - MODAL_H) / 2;

        // This rectangle is one pixel larger on every side than the panel and acts as a soft
        // shadow.
        graphics.m_280509_(mx - 1, my - 1, mx + MODAL_W + 1, my + MODAL_H + 1, 0x66000000);
        graphics.m_280024_(mx, my, mx + MODAL_W, my + MODAL_H, COLOR_BG_TOP, COLOR_BG_BOTTOM);
        drawRectBorder(graphics, mx, my, MODAL_W, MODAL_H, COLOR_BORDER_OUTER);
        // The second border sits one pixel inside the first, which gives a two-tone frame.
        drawRectBorder(graphics, mx + 1, my + 1, MODAL_W - 2, MODAL_H - 2, COLOR_BORDER_INNER);

        graphics.m_280137_(this.f_96547_, "DEMON LORD SELECTION", mx + MODAL_W / 2, my + 12, COLOR_ACCENT);
        graphics.m_280509_(mx + 20, my + 24, mx + MODAL_W - 20, my + 25, 0x44BB66FF);

        graphics.m_280137_(this.f_96547_, "You have been chosen as a", mx + MODAL_W / 2, my + 34, COLOR_TEXT);
        graphics.m_280137_(this.f_96547_, "candidate for Demon Lord!", mx + MODAL_W / 2, my + 46, COLOR_TEXT);

        graphics.m_280137_(this.f_96547_, "Do you accept this title?", mx + MODAL_W / 2, my + 62, COLOR_TEXT_DIM);

        // Called last so the added buttons are drawn on top of the panel and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Draws four 1-pixel strips along the top, bottom, left and right edges, and the corner pixels
     * are painted twice. When w or h is 2 or less, the strips overlap.
     */
    private static void drawRectBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private static class GothicButton extends Button {
        private final int idleBg;
        private final int idleBorder;
        private final int idleText;
        private final int hoverBg;
        private final int hoverBorder;
        private final int hoverText;

        public GothicButton(int x, int y, int width, int height, Component message, OnPress onPress,
                            int idleBg, int idleBorder, int idleText, int hoverBg, int hoverBorder, int hoverText) {
            super(x, y, width, height, message, onPress, f_252438_);
            this.idleBg = idleBg;
            this.idleBorder = idleBorder;
            this.idleText = idleText;
            this.hoverBg = hoverBg;
            this.hoverBorder = hoverBorder;
            this.hoverText = hoverText;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // No drawing happens when this inherited flag is false.
            if (!this.f_93624_) return;

            boolean hovered = this.m_198029_();
            int bgColor = hovered ? hoverBg : idleBg;
            int borderColor = hovered ? hoverBorder : idleBorder;
            int textColor = hovered ? hoverText : idleText;

            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);
            drawRectBorder(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, borderColor);

            if (hovered) {
                // Keeps the border's RGB and forces alpha to 0x40, which adds a faint second ring
                // only on hover.
                drawRectBorder(graphics, this.m_252754_() + 1, this.m_252907_() + 1, this.f_93618_ - 2, this.f_93619_ - 2, (borderColor & 0x00FFFFFF) | 0x40000000);
            }

            // For a 20-high button, (20 - 8) / 2 places the text 6 pixels below the top, centred
            // horizontally on the button.
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, textColor);
        }
    }
}
