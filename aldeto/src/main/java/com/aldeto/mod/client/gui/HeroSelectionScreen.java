/*
 * Shows a centred 260x110 modal asking the player to accept or reject a hero title, and sends the
 * answer to the server. m_7856_ places two GothicButtons using the same modal geometry that
 * m_88315_ draws, so both depend on MODAL_W and MODAL_H. Each button sends its packet through
 * NetworkManager.INSTANCE, calls HeroSelectionHandler.clearPending, then m_7379_. m_88315_ paints
 * the backdrop, frame and text first and calls super last, so the buttons appear on top.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.HeroSelectionHandler;
import com.aldeto.mod.network.HeroAcceptPacket;
import com.aldeto.mod.network.HeroRejectPacket;
import com.aldeto.mod.network.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeroSelectionScreen extends Screen {

    public HeroSelectionScreen() {
        super(Component.m_237113_("Hero Selection"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int mx = (f_96543_ - MODAL_W) / 2;
        int my = (f_96544_ - MODAL_H) / 2;

        // Buttons sit 25 pixels in from each side and 30 up from the bottom; with width 90 they
        // span mx+25..115 and mx+145..235, leaving a 30-pixel gap.
        int btnW = 90, btnH = 20;
        int btnYesX = mx + 25;
        int btnNoX = mx + MODAL_W - 25 - btnW;
        int btnY = my + MODAL_H - 30;

        m_142416_(new GothicButton(btnYesX, btnY, btnW, btnH,
            Component.m_237113_("ACCEPT"),
            b -> {
                NetworkManager.INSTANCE.sendToServer(new HeroAcceptPacket());
                // Pending state is cleared after the packet is sent and before the screen is left.
                HeroSelectionHandler.clearPending();
                m_7379_();
            },
            0x3F006633, 0xFF009944, 0xFF00FF88, 0x7F00AA55, 0xFF00FF88, 0xFFFFFFFF));

        m_142416_(new GothicButton(btnNoX, btnY, btnW, btnH,
            Component.m_237113_("REJECT"),
            b -> {
                NetworkManager.INSTANCE.sendToServer(new HeroRejectPacket());
                HeroSelectionHandler.clearPending();
                m_7379_();
            },
            0x3F661111, 0xFF992222, 0xFFFF4444, 0x7FAA2222, 0xFFFF4444, 0xFFFFFFFF));
    }

    // ==================== Gothic Modal ====================
    private static final int MODAL_W = 260, MODAL_H = 110;
    private static final int COLOR_BG_TOP      = 0xFF1D1426;
    private static final int COLOR_BG_BOTTOM   = 0xFF0E0914;
    private static final int COLOR_BORDER_OUTER = 0xFF35224A;
    private static final int COLOR_BORDER_INNER = 0xFF5D3D80;
    private static final int COLOR_ACCENT      = 0xFFBB66FF;
    private static final int COLOR_TEXT        = 0xFFF0E6FF;
    private static final int COLOR_TEXT_DIM    = 0xFFA59BB3;

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // semi-transparent backdrop
        m_280273_(g);
        // Darkens over the standard background before the frame is drawn.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x99000000);

        int mx0 = (f_96543_ - MODAL_W) / 2;
        int my0 = (f_96544_ - MODAL_H) / 2;

        // soft shadow
        g.m_280509_(mx0 - 1, my0 - 1, mx0 + MODAL_W + 1, my0 + MODAL_H + 1, 0x66000000);

        // gradient fill
        g.m_280024_(mx0, my0, mx0 + MODAL_W, my0 + MODAL_H, COLOR_BG_TOP, COLOR_BG_BOTTOM);

        // double border
        drawRectBorder(g, mx0, my0, MODAL_W, MODAL_H, COLOR_BORDER_OUTER);
        // Inset by 1 pixel so the two one-pixel outlines sit side by side.
        drawRectBorder(g, mx0 + 1, my0 + 1, MODAL_W - 2, MODAL_H - 2, COLOR_BORDER_INNER);

        // title
        g.m_280137_(f_96547_, "HERO SELECTION", mx0 + MODAL_W / 2, my0 + 12, COLOR_ACCENT);
        g.m_280509_(mx0 + 20, my0 + 24, mx0 + MODAL_W - 20, my0 + 25, 0x44BB66FF);

        // body
        g.m_280137_(f_96547_, "You have been chosen as a", mx0 + MODAL_W / 2, my0 + 34, COLOR_TEXT);
        g.m_280137_(f_96547_, "candidate for Hero!", mx0 + MODAL_W / 2, my0 + 46, COLOR_TEXT);
        g.m_280137_(f_96547_, "Do you accept this title?", mx0 + MODAL_W / 2, my0 + 62, COLOR_TEXT_DIM);

        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() { return false; }

    // ==================== Helpers ====================
    private static void drawRectBorder(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c);
        g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }

    // ==================== Gothic Button ====================
    private static class GothicButton extends Button {
        private final int idleBg, idleBorder, idleText;
        private final int hoverBg, hoverBorder, hoverText;

        public GothicButton(int x, int y, int w, int h, Component label, Button.OnPress press,
                     int idleBg, int idleBorder, int idleText,
                     int hoverBg, int hoverBorder, int hoverText) {
            super(x, y, w, h, label, press, Button.f_252438_);
            this.idleBg = idleBg;
            this.idleBorder = idleBorder;
            this.idleText = idleText;
            this.hoverBg = hoverBg;
            this.hoverBorder = hoverBorder;
            this.hoverText = hoverText;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // Draws nothing while f_93624_ is false.
            if (!this.f_93624_) return;
            boolean hov = this.m_198029_();
            int bg = hov ? hoverBg : idleBg;
            int border = hov ? hoverBorder : idleBorder;
            int text = hov ? hoverText : idleText;

            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bg);
            HeroSelectionScreen.drawRectBorder(g, m_252754_(), m_252907_(), f_93618_, f_93619_, border);
            if (hov) {
                // Extra inner outline on hover uses the border RGB with alpha set to 0x40; & binds
                // tighter than |, so the old alpha is masked off first.
                HeroSelectionScreen.drawRectBorder(g, m_252754_() + 1, m_252907_() + 1, f_93618_ - 2, f_93619_ - 2, border & 0xFFFFFF | 0x40000000);
            }

            Minecraft mc = Minecraft.m_91087_();
            // Text is centred horizontally and placed (h-8)/2 down, e.g. 6 pixels for the 20-high
            // buttons.
            g.m_280653_(mc.f_91062_, m_6035_(), m_252754_() + f_93618_ / 2,
                m_252907_() + (f_93619_ - 8) / 2, text);
        }
    }
}
