/*
 * Builds one 17-pixel button that asks the server to sort either the open container or the player
 * inventory, by sending a SortInventoryPacket that carries the given target.
 */
package com.aldeto.mod.client.gui.tactile;

import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.tactile.SortInventoryPacket;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class SortButton {
    public static final int BUTTON_SIZE = 17;

    // sortTarget: 1 = container, anything else = player inventory
    public static Button create(int x, int y, int sortTarget) {
        // The label and the tooltip both test for 1, so 0, 2 or -1 all show the plain inventory
        // look, yet the packet still carries the raw value.
        String label = sortTarget == 1 ? "\u2261\u25B2" : "\u2261";
        String tooltip = sortTarget == 1 ? "Sort Container" : "Sort Inventory";
        return Button.m_253074_(Component.m_237113_(label), btn -> NetworkManager.INSTANCE.sendToServer(new SortInventoryPacket(sortTarget)))
                .m_252987_(x, y, BUTTON_SIZE, BUTTON_SIZE)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(tooltip)))
                .m_253136_();
    }
}
