package com.aldeto.mod.client.gui.leadership;

import com.aldeto.mod.network.ContractAcceptPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ContractAcceptScreen extends Screen {

    public static final int WIDTH = 250;
    public static final int HEIGHT = 145;
    private static final int COLOR_WINDOW_BG = 0xF0120C05;
    private static final int COLOR_CARD_BG = 0x352B1D0E;
    private static final int COLOR_ACCENT = 0xFFE8A44E;
    private static final int COLOR_BORDER = 0xFF4A3520;
    private static final int COLOR_INNER_FRAME = 0xFF1C1309;
    private static final int COLOR_HEADER_TEXT = 0xFFF0C88C;
    private static final int COLOR_BTN_ACCEPT_BG = 0xB0124D31;
    private static final int COLOR_BTN_ACCEPT_HOVER = 0xF01A6A44;
    private static final int COLOR_BTN_ACCEPT_GLOW = 0xFF26D980;
    private static final int COLOR_BTN_REJECT_BG = 0xB05C1E1E;
    private static final int COLOR_BTN_REJECT_HOVER = 0xF07A2828;
    private static final int COLOR_BTN_REJECT_GLOW = 0xFFFF4545;

    /**
     * Sent unchanged in both the accept and reject packets, so the reply is matched to the trainer
     * who made the offer.
     */
    private final UUID trainerUUID;
    private final String trainerName;
    /**
     * Treated as a fraction, since it is scaled by 100 for display.
     */
    private final float successChance;

    private int guiLeft;
    private int guiTop;

    public ContractAcceptScreen(UUID trainerUUID, String trainerName, float successChance) {
        super(Component.m_237113_("Contract Offer"));
        this.trainerUUID  = trainerUUID;
        this.trainerName  = trainerName;
        this.successChance = successChance;
    }
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Halves the leftover space on each axis, so the 250 by 145 window sits in the middle; the
        // value goes negative if the screen is smaller than the window.
        this.guiLeft = (this.f_96543_ - WIDTH) / 2;
        this.guiTop  = (this.f_96544_ - HEIGHT) / 2;
        int btnW = 90;
        int btnH = 20;
        // Bottom-aligns the buttons with a 12-pixel margin, so btnY is guiTop + 113.
        int btnY = this.guiTop + HEIGHT - btnH - 12;
        this.m_142416_(createStyledButton(
                this.guiLeft + 25, btnY, btnW, btnH,
                "Accept", COLOR_BTN_ACCEPT_BG, COLOR_BTN_ACCEPT_HOVER, COLOR_BTN_ACCEPT_GLOW,
                b -> {
                    // The packet is sent before m_7379_ runs, so the answer goes out whatever that
                    // call does to the screen.
                    ContractAcceptPacket.sendAccept(trainerUUID);
                    this.m_7379_();
                }));

        // Mirrors Accept's 25-pixel inset from the right edge: 250 - 25 - 90 puts Reject at
        // guiLeft + 135, leaving a 20-pixel gap after Accept ends at guiLeft + 115.
        this.m_142416_(createStyledButton(
                this.guiLeft + WIDTH - 25 - btnW, btnY, btnW, btnH,
                "Reject", COLOR_BTN_REJECT_BG, COLOR_BTN_REJECT_HOVER, COLOR_BTN_REJECT_GLOW,
                b -> {
                    ContractAcceptPacket.sendReject(trainerUUID);
                    this.m_7379_();
                }));
    }
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int gx = this.guiLeft;
        int gy = this.guiTop;
        // Layers run back to front: the fill, then three nested outlines, each inset by one pixel.
        g.m_280509_(gx, gy, gx + WIDTH, gy + HEIGHT, COLOR_WINDOW_BG);
        g.m_280637_(gx, gy, WIDTH, HEIGHT, COLOR_ACCENT);
        g.m_280637_(gx + 1, gy + 1, WIDTH - 2, HEIGHT - 2, COLOR_BORDER);

        g.m_280637_(gx + 2, gy + 2, WIDTH - 4, HEIGHT - 4, COLOR_INNER_FRAME);
        // Header gradient band, closed by a one-pixel divider at gy + 24.
        g.m_280024_(gx + 3, gy + 3, gx + WIDTH - 3, gy + 24, 0x60E8A44E, 0x102B1D0E);
        g.m_280509_(gx + 3, gy + 24, gx + WIDTH - 3, gy + 25, COLOR_BORDER);
        g.m_280137_(this.f_96547_, "CONTRACT OFFER", gx + WIDTH / 2, gy + 8, COLOR_HEADER_TEXT);
        int cardX = gx + 12;
        int cardY = gy + 32;
        // Card insets by 12 on both sides, so it is 226 pixels wide.
        int cardW = WIDTH - 24;
        int cardH = 56;

        g.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, COLOR_CARD_BG);
        g.m_280637_(cardX, cardY, cardW, cardH, COLOR_INNER_FRAME);
        g.m_280056_(this.f_96547_,
                "Trainer: " + trainerName,
                cardX + 10, cardY + 10, 0xFFFFFFFF, true);
        g.m_280056_(this.f_96547_,
                "has offered you a monster contract.",
                cardX + 10, cardY + 22, 0x90D5C8EE, false);
        // Rounds to a whole percent, e.g. 0.62 becomes 62, which is then matched against the
        // colour thresholds.
        int chancePercent = Math.round(successChance * 100);
        // At 75 or above the first colour is used, from 40 to 74 the second, and below 40 the
        // third, so 62 takes the middle one.
        int chanceColor   = chancePercent >= 75 ? 0xFF55FF55
                          : chancePercent >= 40 ? 0xFFFFFF55
                          :   0xFFFF5555;
        String chanceText = "Success Chance: " + chancePercent + "%";
        g.m_280056_(this.f_96547_, chanceText, cardX + 10, cardY + 36, chanceColor, false);
        // Called last so the buttons are drawn on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
    @Override
    public boolean m_7043_() { return false; }

    private Button createStyledButton(int x, int y, int w, int h,
                                      String label,
                                      int bgColor, int hoverBg, int glowColor,
                                      Button.OnPress onPress) {
        return new Button(x, y, w, h, Component.m_237113_(label),
                onPress, s -> s.get()) {
            @Override
            protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
                // Hover state selects the fill, the border colour and the text colour, and adds
                // the one-pixel highlight strip.
                boolean hov = this.m_198029_();
                int bg = hov ? hoverBg : bgColor;
                g.m_280509_(this.m_252754_(), this.m_252907_(),
                        this.m_252754_() + this.f_93618_,
                        this.m_252907_() + this.f_93619_, bg);
                int border = hov ? glowColor : COLOR_INNER_FRAME;
                g.m_280637_(this.m_252754_(), this.m_252907_(),
                        this.f_93618_, this.f_93619_, border);
                if (hov) {
                    g.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1,
                            this.m_252754_() + this.f_93618_ - 1,
                            this.m_252907_() + 2,
                            0x40FFFFFF);
                }
                int textCol = hov ? 0xFFFFFFFF : 0xFFE0E0E0;
                g.m_280653_(Minecraft.m_91087_().f_91062_,
                        this.m_6035_(),
                        this.m_252754_() + this.f_93618_ / 2,
                        this.m_252907_() + (this.f_93619_ - 8) / 2,
                        textCol);
            }
        };
    }
}
