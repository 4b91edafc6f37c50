/*
 * Shows a centered modal asking the player to accept or decline a teammate request from
 * requesterName, and sends the answer to the server as a TeammateResponsePacket carrying
 * requesterUUID and the choice. open builds the screen only when mc.f_91074_ is non-null. m_7856_
 * positions the panel, records openTime and adds two custom-drawn buttons. m_88315_ paints the
 * panel each frame and calls m_7379_ without sending any reply once TIMEOUT_TICKS has elapsed.
 * Each button sends its packet first and then calls m_7379_.
 */
package com.aldeto.mod.client.gui.teammate;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.TeammateResponsePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TeammateRequestScreen extends Screen {

    /**
     * Panel size in pixels; m_7856_ centers it, and every offset drawn in m_88315_ is relative to
     * its top-left corner.
     */
    public static final int WIDTH = 250;
    public static final int HEIGHT = 120;

    private static final int COLOR_WINDOW_BG = 0xF00C1220;
    private static final int COLOR_CARD_BG = 0x350E1D2B;
    private static final int COLOR_ACCENT = 0xFF4EA4E8;
    private static final int COLOR_BORDER = 0xFF20354A;
    private static final int COLOR_INNER_FRAME = 0xFF09131C;
    private static final int COLOR_HEADER_TEXT = 0xFF8CC8F0;

    private static final int COLOR_BTN_ACCEPT_BG = 0xB0124D31;
    private static final int COLOR_BTN_ACCEPT_HOVER = 0xF01A6A44;
    private static final int COLOR_BTN_ACCEPT_GLOW = 0xFF26D980;

    private static final int COLOR_BTN_DECLINE_BG = 0xB05C1E1E;
    private static final int COLOR_BTN_DECLINE_HOVER = 0xF07A2828;
    private static final int COLOR_BTN_DECLINE_GLOW = 0xFFFF4545;

    private final UUID requesterUUID;
    private final String requesterName;

    /**
     * Value of m_46467_ read in m_7856_; because m_7856_ overwrites it on every run, each rerun
     * restarts the timeout countdown.
     */
    private long openTime;
    private static final long TIMEOUT_TICKS = 600;

    private int guiLeft;
    private int guiTop;

    public TeammateRequestScreen(UUID requesterUUID, String requesterName) {
        super(Component.m_237113_("Teammate Request"));
        this.requesterUUID = requesterUUID;
        this.requesterName = requesterName;
    }

    public static void open(UUID requesterUUID, String requesterName) {
        Minecraft mc = Minecraft.m_91087_();
        // While f_91074_ is null nothing is shown, so a request arriving at that point is dropped
        // rather than queued.
        if (mc.f_91074_ != null) {
            mc.m_91152_(new TeammateRequestScreen(requesterUUID, requesterName));
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Integer centering: with f_96543_ of 854 and f_96544_ of 480, guiLeft is (854-250)/2 =
        // 302 and guiTop is (480-120)/2 = 180.
        this.guiLeft = (this.f_96543_ - WIDTH) / 2;
        this.guiTop = (this.f_96544_ - HEIGHT) / 2;
        this.openTime = this.f_96541_.f_91073_.m_46467_();

        int btnW = 90;
        int btnH = 20;
        // 120 - 20 - 12 puts the button row at guiTop+88, leaving 12 pixels below the buttons and
        // 8 pixels below the card, which ends at guiTop+80.
        int btnY = guiTop + HEIGHT - btnH - 12;

        this.m_142416_(createStyledButton(guiLeft + 25, btnY, btnW, btnH, "Accept",
                COLOR_BTN_ACCEPT_BG, COLOR_BTN_ACCEPT_HOVER, COLOR_BTN_ACCEPT_GLOW,
                button -> {
                    NetworkManager.sendToServer(new TeammateResponsePacket(requesterUUID, true));
                    m_7379_();
                }));

        // Mirrors the Accept button: 250 - 25 - 90 places Decline at guiLeft+135, leaving a
        // 20-pixel gap after Accept, which ends at guiLeft+115.
        this.m_142416_(createStyledButton(guiLeft + WIDTH - 25 - btnW, btnY, btnW, btnH, "Decline",
                COLOR_BTN_DECLINE_BG, COLOR_BTN_DECLINE_HOVER, COLOR_BTN_DECLINE_GLOW,
                button -> {
                    NetworkManager.sendToServer(new TeammateResponsePacket(requesterUUID, false));
                    m_7379_();
                }));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // The timeout check runs before any drawing, so the closing frame paints nothing but the
        // backdrop. If f_91073_ is null the check is skipped and the screen stays open.
        if (f_96541_.f_91073_ != null && f_96541_.f_91073_.m_46467_() - openTime > TIMEOUT_TICKS) {
            this.m_7379_();
            return;
        }

        graphics.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_WINDOW_BG);
        // Three outlines, each inset by one pixel, give a layered edge; the fill calls that follow
        // start at an inset of 3 so they stay inside them.
        graphics.m_280637_(guiLeft, guiTop, WIDTH, HEIGHT, COLOR_ACCENT);
        graphics.m_280637_(guiLeft + 1, guiTop + 1, WIDTH - 2, HEIGHT - 2, COLOR_BORDER);
        graphics.m_280637_(guiLeft + 2, guiTop + 2, WIDTH - 4, HEIGHT - 4, COLOR_INNER_FRAME);
        // The title band spans guiTop+3 to guiTop+24, and the one-pixel line at 24–25 separates it
        // from the body.
        graphics.m_280024_(guiLeft + 3, guiTop + 3, guiLeft + WIDTH - 3, guiTop + 24, 0x604EA4E8, 0x100E1D2B);
        graphics.m_280509_(guiLeft + 3, guiTop + 24, guiLeft + WIDTH - 3, guiTop + 25, COLOR_BORDER);

        graphics.m_280137_(this.f_96547_, "TEAMMATE REQUEST", guiLeft + WIDTH / 2, guiTop + 8, COLOR_HEADER_TEXT);

        // The card runs from guiTop+32 to guiTop+80 and is 226 pixels wide. The three text rows
        // sit at offsets 10, 22 and 34, which is 12 pixels apart.
        int cardX = guiLeft + 12;
        int cardY = guiTop + 32;
        int cardW = WIDTH - 24;
        int cardH = 48;
        graphics.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, COLOR_CARD_BG);
        graphics.m_280637_(cardX, cardY, cardW, cardH, COLOR_INNER_FRAME);

        graphics.m_280056_(this.f_96547_, requesterName, cardX + 10, cardY + 10, 0xFF55FFFF, true);
        graphics.m_280056_(this.f_96547_, "wants to consider you as", cardX + 10, cardY + 22, 0x90D5C8EE, false);
        graphics.m_280056_(this.f_96547_, "a teammate.", cardX + 10, cardY + 34, 0x90D5C8EE, false);

        // The superclass pass runs last so whatever it draws, including the added buttons, lands
        // on top of the panel and card.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Each returned button captures its own three colors, so Accept and Decline share this drawing
     * code but keep separate palettes. Hovering switches the fill, turns the border to glowColor,
     * adds a highlight strip and brightens the label.
     */
    private Button createStyledButton(int x, int y, int w, int h, String text,
                                       int baseBg, int hoverBg, int glowColor,
                                       Button.OnPress onPress) {
        return new Button(x, y, w, h, Component.m_237113_(text), onPress, supplier -> supplier.get()) {
            @Override
            protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                boolean hovered = this.m_198029_();
                int bg = hovered ? hoverBg : baseBg;
                graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bg);
                int border = hovered ? glowColor : COLOR_INNER_FRAME;
                graphics.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, border);
                if (hovered) {
                    // A strip two pixels high, starting one pixel in from the top border, drawn
                    // only while hovered.
                    graphics.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_ - 1, this.m_252907_() + 2, 0x40FFFFFF);
                }
                int textCol = hovered ? 0xFFFFFFFF : 0xFFE0E0E0;
                // (h - 8) / 2 centers an 8-pixel-tall line of text: for the 20-pixel buttons, the
                // label starts 6 pixels below the top.
                graphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, textCol);
            }
        };
    }
}
