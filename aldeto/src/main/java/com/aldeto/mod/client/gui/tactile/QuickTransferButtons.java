/*
 * Builds four square buttons, 17 pixels wide, that each send a QuickTransferPacket with a fixed
 * mode number to the server when pressed. The four factories differ only in the arrow label, the
 * tooltip text and that mode number. The client sends the number and moves no items itself.
 */
package com.aldeto.mod.client.gui.tactile;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.tactile.QuickTransferPacket;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class QuickTransferButtons {
    /**
     * Size of every button here. The screen handler spaces its buttons using
     * SortButton.BUTTON_SIZE, which has the same value, so changing only one of them would
     * misalign the stacked column.
     */
    public static final int BUTTON_SIZE = 17;

    // Transfer modes: 0 = deposit all, 1 = withdraw all, 2 = deposit match, 3 = withdraw match
    public static Button createDepositAll(int x, int y) {
        // Mode 0. The double up arrow marks an all-items deposit, while the single arrows mark the
        // match variants.
        return Button.m_253074_(Component.m_237113_("\u2191\u2191"), btn -> NetworkManager.INSTANCE.sendToServer(new QuickTransferPacket(0)))
                .m_252987_(x, y, BUTTON_SIZE, BUTTON_SIZE)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Deposit All")))
                .m_253136_();
    }

    public static Button createWithdrawAll(int x, int y) {
        // Mode 1, the withdraw counterpart of mode 0, with double down arrows.
        return Button.m_253074_(Component.m_237113_("\u2193\u2193"), btn -> NetworkManager.INSTANCE.sendToServer(new QuickTransferPacket(1)))
                .m_252987_(x, y, BUTTON_SIZE, BUTTON_SIZE)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Withdraw All")))
                .m_253136_();
    }

    public static Button createDepositMatch(int x, int y) {
        // Mode 2, sent with the single up arrow.
        return Button.m_253074_(Component.m_237113_("\u2191"), btn -> NetworkManager.INSTANCE.sendToServer(new QuickTransferPacket(2)))
                .m_252987_(x, y, BUTTON_SIZE, BUTTON_SIZE)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Deposit Match")))
                .m_253136_();
    }

    public static Button createWithdrawMatch(int x, int y) {
        // Mode 3, the withdraw counterpart of mode 2.
        return Button.m_253074_(Component.m_237113_("\u2193"), btn -> NetworkManager.INSTANCE.sendToServer(new QuickTransferPacket(3)))
                .m_252987_(x, y, BUTTON_SIZE, BUTTON_SIZE)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Withdraw Match")))
                .m_253136_();
    }
}
