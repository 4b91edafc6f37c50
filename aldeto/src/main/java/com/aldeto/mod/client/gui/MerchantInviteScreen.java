/*
 * Shows a fixed 220×100 panel with the inviting player's name, plus Accept and Decline buttons.
 * Each button sends a MerchantInviteResponsePacket with the invite's session id and a true or
 * false flag, then clears the screen with m_91152_(null). open replaces the current screen with a
 * new instance. The stored packet is read when the buttons are built and again on every draw.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantInvitePacket;
import com.aldeto.mod.network.merchant.MerchantInviteResponsePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown to the invited player when a trade request arrives.
 * The player's accept or decline choice is sent back to the server.
 */
public class MerchantInviteScreen extends Screen {

    private static final int WIDTH   = 220;
    private static final int HEIGHT  = 100;
    private static final int COLOR_BG     = 0xF0120D1C;
    private static final int COLOR_PANEL  = 0xFF0B0812;
    private static final int COLOR_HEADER = 0xFF2A1B3D;
    private static final int COLOR_BORDER = 0xFF6D4CA0;

    /**
     * Supplies the session id echoed back in each response and the initiator name drawn each
     * frame. Both paths dereference it, so it must not be null.
     */
    private final MerchantInvitePacket invite;

    public MerchantInviteScreen(MerchantInvitePacket invite) {
        super(Component.m_237113_("Trade Request"));
        this.invite = invite;
    }

    public static void open(MerchantInvitePacket invite) {
        Minecraft.m_91087_().m_91152_(new MerchantInviteScreen(invite));
    }

    @Override
    protected void m_7856_() {
        // Uses the same centring formula as the draw method, so the buttons land on the drawn
        // panel whatever WIDTH and HEIGHT are.
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop  = (this.f_96544_ - HEIGHT) / 2;

        // Both buttons are 80×18 and sit 28 px above the bottom edge, which is guiTop + 72 with
        // HEIGHT 100. Accept starts 20 px in from the left.
        m_142416_(Button.m_253074_(
                Component.m_237113_("Accept"),
                btn -> {
                    NetworkManager.sendToServer(
                            new MerchantInviteResponsePacket(invite.getSessionId(), true));
                    Minecraft.m_91087_().m_91152_(null);
                }
        ).m_252987_(guiLeft + 20, guiTop + HEIGHT - 28, 80, 18).m_253136_());

        // Decline starts WIDTH - 100 = 120 px in, so its right edge sits 20 px inside the border.
        m_142416_(Button.m_253074_(
                Component.m_237113_("Decline"),
                btn -> {
                    NetworkManager.sendToServer(
                            new MerchantInviteResponsePacket(invite.getSessionId(), false));
                    Minecraft.m_91087_().m_91152_(null);
                }
        ).m_252987_(guiLeft + WIDTH - 100, guiTop + HEIGHT - 28, 80, 18).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop  = (this.f_96544_ - HEIGHT) / 2;

        // Background
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG);
        // The header band covers guiTop + 1 to guiTop + 18, inside the one-pixel border drawn
        // next, and the title is drawn over it.
        g.m_280509_(guiLeft + 1, guiTop + 1, guiLeft + WIDTH - 1, guiTop + 18, COLOR_HEADER);
        g.m_280509_(guiLeft,              guiTop,               guiLeft + WIDTH,  guiTop + 1,          COLOR_BORDER);
        g.m_280509_(guiLeft,              guiTop + HEIGHT - 1,  guiLeft + WIDTH,  guiTop + HEIGHT,     COLOR_BORDER);
        g.m_280509_(guiLeft,              guiTop,               guiLeft + 1,      guiTop + HEIGHT,     COLOR_BORDER);
        g.m_280509_(guiLeft + WIDTH - 1,  guiTop,               guiLeft + WIDTH,  guiTop + HEIGHT,     COLOR_BORDER);

        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, guiTop + 5, 0xFFE0D0FF);

        // The inner panel spans guiTop + 24 to guiTop + 66. This leaves the strip below free for
        // the buttons at guiTop + 72.
        g.m_280509_(guiLeft + 10, guiTop + 24, guiLeft + WIDTH - 10, guiTop + HEIGHT - 34, COLOR_PANEL);

        String msg = invite.getInitiatorName();
        g.m_280137_(this.f_96547_, msg, this.f_96543_ / 2, guiTop + 32, 0xFFFFD700);
        g.m_280137_(this.f_96547_, "sent you a trade request.", this.f_96543_ / 2, guiTop + 45, 0xFFCCCCCC);

        // The parent draw runs last so the buttons appear over the filled rectangles.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
