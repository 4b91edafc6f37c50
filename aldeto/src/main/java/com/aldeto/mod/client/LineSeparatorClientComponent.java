/*
 * Draws a tooltip separator row: a one-pixel horizontal rule across tooltipWidth, broken around a
 * centered label when one is given. The text and rule drawing methods compute the same label
 * position, so the label sits inside the gap in the rule.
 */
package com.aldeto.mod.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public class LineSeparatorClientComponent implements ClientTooltipComponent {

    private final String text;
    private final int color;
    private final int tooltipWidth;

    public LineSeparatorClientComponent(String text, int color, int tooltipWidth) {
        // Empty text becomes null, so both draw methods treat it as unlabeled and draw the rule
        // whole.
        this.text         = (text != null && !text.isEmpty()) ? text : null;
        this.color        = color;
        // Clamped so a zero or negative width still yields a positive width.
        this.tooltipWidth = Math.max(1, tooltipWidth);
    }

    public int m_142103_() {
        return 10;
    }

    @Override
    public int m_142069_(Font font) {
        return tooltipWidth;
    }

    // 渲染带标签的分隔线
    public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
        if (text == null) return;
        int textWidth = font.m_92895_(text);
        int textX     = x + (tooltipWidth - textWidth) / 2;

        font.m_271703_(
                text,
                textX, y,
                color | 0xFF000000,
                false,
                matrix,
                bufferSource,
                Font.DisplayMode.NORMAL,
                0,
                15728880 // 全亮度
        );
    }

    // 渲染短横线（居中留空）
    public void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
        // 纵向垂直居中：当前组件高度为 10，文本在中间。线放在距顶部 4 像素处（上下各 4，加上 1 像素线高）
        int lineY     = y + (10 / 2) - 1;
        // ORing in 0xFF000000 forces full alpha, since colors are passed as RGB only.
        int lineColor = color | 0xFF000000;

        if (text != null) {
            int textWidth  = font.m_92895_(text);
            // Example: width 100, label 30 px, x 0 gives textX 35, a left segment ending at 32 and
            // a right segment starting at 68.
            int textX      = x + (tooltipWidth - textWidth) / 2;
            // 左侧线段
            int beforeEnd  = textX - 3;
            // Skipped when the label leaves no room on the left.
            if (beforeEnd > x) {
                graphics.m_280509_(x, lineY, beforeEnd, lineY + 1, lineColor);
            }
            // 右侧线段
            int afterStart = textX + textWidth + 3;
            if (afterStart < x + tooltipWidth) {
                graphics.m_280509_(afterStart, lineY, x + tooltipWidth, lineY + 1, lineColor);
            }
        } else {
            // 无文本，画整条线
            graphics.m_280509_(x, lineY, x + tooltipWidth, lineY + 1, lineColor);
        }
    }
}
