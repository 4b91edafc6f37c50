/*
 * Draws one tooltip line in two columns. The label and ": " start at x, and the value starts
 * columnPx to the right, so values on different lines align. The width is columnPx plus the
 * value's pixel width, and the height is a fixed 10.
 */
package com.aldeto.mod.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

import org.joml.Matrix4f;

/**
 * Client-side Component implementation for stat tooltip lines.
 * Renders two pre-styled text columns with a dynamic column gap width,
 * using Component-based text API for colors.
 */
public class StatLineClientComponent implements ClientTooltipComponent {

    private final Component labelComp;
    private final Component valueComp;
    private final int columnPx;

    public StatLineClientComponent(String label, String value, int columnPx,
                                   int labelColor, int valueColor) {
        this.labelComp = Component.m_237113_(label + ": ")
                .m_130938_(s -> s.m_131136_(false)
                        .m_131148_(TextColor.m_131266_(labelColor)));
        this.valueComp = Component.m_237113_(value)
                .m_130938_(s -> s.m_131136_(false)
                        .m_131148_(TextColor.m_131266_(valueColor)));
        this.columnPx = columnPx;
    }

    @Override
    public int m_142103_() {
        return 10;
    }

    @Override
    public int m_142069_(Font font) {
        // Only the value's width is added to columnPx, so this width assumes the label fits inside
        // columnPx.
        return columnPx + font.m_92852_(valueComp);
    }

    @Override
    public void m_142440_(Font font, int x, int y, Matrix4f matrix,
                          MultiBufferSource.BufferSource bufferSource) {
        // Both parts are drawn at the same y with shadow on and full-bright light 0xF000F0. The -1
        // colour argument leaves the visible colours to each Component's own style.
        font.m_272191_(labelComp.m_7532_(),
                x, y, -1, true,
                matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        font.m_272191_(valueComp.m_7532_(),
                x + columnPx, y, -1, true,
                matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
}
