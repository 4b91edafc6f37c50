package com.aldeto.mod.client.gui.systemaccess;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Base class for all system panels.
 * Provides common rendering utilities and layout helpers.
 */
public abstract class BasePanel {

    protected final Font font;

    // Color palette (ARGB)
    protected static final int COLOR_BG          = 0xFF0D0A14;  // deep near-black
    protected static final int COLOR_PANEL       = 0xFF14102A;  // slightly lighter panel bg
    protected static final int COLOR_BORDER      = 0xFF6633AA;  // accent purple border
    protected static final int COLOR_BORDER_DIM  = 0xFF3D2060;  // dim border for inactive elements
    protected static final int COLOR_HEADER_BG   = 0xFF180F2A;  // header row bg
    protected static final int COLOR_SEPARATOR   = 0xFF2A1845;  // separator lines
    protected static final int COLOR_ITEM_BG     = 0xFF0F0C1E;  // card / item bg
    protected static final int COLOR_ITEM_HOVER  = 0xFF241A42;  // hovered item bg
    protected static final int COLOR_ACCENT      = 0xFFCC88FF;  // light purple accent (headings)
    protected static final int COLOR_ACCENT_DIM  = 0xFF8844BB;  // dim purple accent
    protected static final int COLOR_TEXT_DIM    = 0xFFBBAED4;  // secondary text
    protected static final int COLOR_WHITE       = 0xFFFFFFFF;
    protected static final int COLOR_YELLOW      = 0xFFFFE066;
    protected static final int COLOR_GOLD        = 0xFFFFAA22;
    protected static final int COLOR_GREEN       = 0xFF66EE88;
    protected static final int COLOR_RED         = 0xFFFF5566;
    protected static final int COLOR_PURPLE      = 0xFFAA66FF;
    protected static final int COLOR_GRAY        = 0xFF777788;
    protected static final int COLOR_GRAY_DIM    = 0xFF444455;

    protected BasePanel(Font font) {
        this.font = font;
    }

    /**
     * Render this panel content.
     */
    public abstract void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick);

    /**
     * Handle a click. Returns true if consumed.
     */
    public abstract boolean handleClick(int mouseX, int mouseY, int button);

    /**
     * Height of content (for scroll calculation).
     */
    public abstract int getContentHeight();

    // ===== Drawing helpers =====

    protected void drawRect(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        // Borders are 1 px lines painted over the fill inside the box, so the outer size stays w
        // by h.
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, border);           // top
        g.fill(x, y + h - 1, x + w, y + h, border);   // bottom
        g.fill(x, y, x + 1, y + h, border);           // left
        g.fill(x + w - 1, y, x + w, y + h, border);   // right
    }

    /**
     * Draws a section header row with an accent underline and a thin rule to the right of text.
     */
    protected void drawSectionHeader(GuiGraphics g, int x, int y, int w, String label, int accentColor) {
        drawSectionHeader(g, x, y, w, label, accentColor, false);
    }

    protected void drawSectionHeader(GuiGraphics g, int x, int y, int w, String label, int accentColor, boolean hovered) {
        // The header row is 14 px tall, and the underline takes its last row (y + 13).
        g.fill(x, y, x + w, y + 14, hovered ? COLOR_ITEM_HOVER : COLOR_HEADER_BG);
        // ANDing with 0x55FFFFFF keeps the RGB and masks the alpha. An opaque accent becomes alpha
        // 0x55, but an input alpha of 0xAA masks to 0.
        g.fill(x, y + 13, x + w, y + 14, accentColor & 0x55FFFFFF);
        int textColor = hovered ? COLOR_WHITE : accentColor;
        g.drawString(font, "◆ " + label, x + 4, y + 3, textColor, false);
        // Thin rule from end of label to right edge
        int textEnd = x + 4 + font.width("◆ " + label) + 4;
        int ruleY = y + 7;
        g.fill(textEnd, ruleY, x + w - 4, ruleY + 1, accentColor & 0x44FFFFFF);
    }

    /**
     * Draws a list item row with a colored left-stripe to indicate state.
     * Returns x coordinate after the stripe.
     */
    protected int drawItemRow(GuiGraphics g, int x, int y, int w, int h, boolean hovered, int stripeColor) {
        g.fill(x, y, x + w, y + h, hovered ? COLOR_ITEM_HOVER : COLOR_ITEM_BG);
        // The stripe is 2 px wide. The returned x + 7 leaves a 5 px gap before the row content.
        g.fill(x, y, x + 2, y + h, stripeColor);
        g.fill(x, y + h - 1, x + w, y + h, COLOR_SEPARATOR);
        return x + 7;
    }

    /**
     * Draws a small colored pill (badge). Returns the next x position after the pill.
     */
    protected int drawPill(GuiGraphics g, int x, int y, String text, int bgColor, int textColor) {
        int tw = font.width(text);
        // Example: text 20 px wide gives a 26 by 11 pill, and the next x is x + 28, leaving a 2 px
        // gap.
        int pw = tw + 6;
        int ph = 11;
        g.fill(x, y, x + pw, y + ph, bgColor);
        // The top edge highlight is the same RGB with alpha raised by 34.
        g.fill(x, y, x + pw, y + 1, brighten(bgColor, 34));
        g.drawString(font, text, x + 3, y + 2, textColor, false);
        return x + pw + 2;
    }

    /**
     * Draws a compact rank badge for list rows.
     */
    protected int drawRankBadge(GuiGraphics g, int x, int y, String rankName, int rankColor) {
        // rankColor's own alpha is dropped. 0x66 OR 0x88 in the call below gives alpha 0xEE, so
        // the badge is nearly opaque.
        int bg = (rankColor & 0x00FFFFFF) | 0x66000000;
        int textColor = 0xFF1A1020;
        return drawPill(g, x, y, rankName, bg | 0x88000000, textColor);
    }

    /**
     * Draws a delta indicator: ▲N in green, ▼N in red, or gray "0"
     */
    protected void drawDelta(GuiGraphics g, int x, int y, String label, int value) {
        // At zero, two spaces take the place of the arrow and its space.
        String prefix = value > 0 ? "▲ " : value < 0 ? "▼ " : "  ";
        int col = value > 0 ? COLOR_GREEN : value < 0 ? COLOR_RED : COLOR_GRAY;
        String text = label + ": " + prefix + Math.abs(value);
        g.drawString(font, text, x, y, col, false);
    }

    /**
     * Gets the height needed for wrapped text.
     * @param text The text to measure
     * @param maxWidth Maximum width before wrapping
     * @param scale The scale factor (1.0f = normal size)
     * @return Height in pixels
     */
    protected int getWrappedTextHeight(String text, int maxWidth, float scale) {
        // Null or empty text still reserves one line of height.
        if (text == null || text.isEmpty()) {
            return (int)(10 * scale);
        }

        // This greedy wrap must match drawWrappedText step for step, or the reserved height and
        // the drawn text disagree.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int lines = 1;
        // Example: scale 0.75 gives (int) 7.5 = 7 px per line.
        int lineHeight = (int)(10 * scale);

        for (String word : words) {
            String testLine = line.length() > 0 ? line + " " + word : word;
            int lineWidth = (int)(font.width(testLine) * scale);

            // A word wider than maxWidth is never split; it takes a line of its own. The length
            // check keeps an empty first line from being counted.
            if (lineWidth > maxWidth && line.length() > 0) {
                lines++;
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(testLine);
            }
        }

        return lines * lineHeight;
    }

    /**
     * Draws wrapped text with automatic line breaks at word boundaries.
     * @param graphics GuiGraphics for rendering
     * @param text The text to draw
     * @param x Starting x position
     * @param y Starting y position
     * @param maxWidth Maximum width before wrapping
     * @param color Text color
     * @param scale The scale factor (1.0f = normal size)
     */
    protected void drawWrappedText(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color, float scale) {
        // Apply scale transformation around the starting point
        if (scale != 1.0f) {
            // Translate, scale, translate back scales around (x, y), so the text stays anchored at
            // its start point.
            graphics.pose().pushPose();
            graphics.pose().translate((float) x, (float) y, 0.0f);
            graphics.pose().scale(scale, scale, 1.0f);
            graphics.pose().translate((float) -x, (float) -y, 0.0f);
        }

        // Text must be non-null here, unlike in getWrappedTextHeight.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int lineHeight = 10;
        int currentY = y;

        for (String word : words) {
            String testLine = line.length() > 0 ? line + " " + word : word;
            // Width is compared in scaled pixels against maxWidth, the same test
            // getWrappedTextHeight uses.
            int lineWidth = (int)(font.width(testLine) * scale);

            if (lineWidth > maxWidth && line.length() > 0) {
                graphics.drawString(font, line.toString(), x, currentY, color, false);
                line = new StringBuilder(word);
                currentY += lineHeight;
            } else {
                line = new StringBuilder(testLine);
            }
        }

        // The last line is still pending after the loop and is drawn here.
        if (line.length() > 0) {
            graphics.drawString(font, line.toString(), x, currentY, color, false);
        }

        // Popping only when a push happened keeps the pose stack balanced.
        if (scale != 1.0f) {
            graphics.pose().popPose();
        }
    }

    private static int brighten(int color, int addAlpha) {
        // Alpha is capped at 0xFF, e.g. 0xEE + 34 = 0x110 clamps to 0xFF. The RGB passes through
        // unchanged.
        int a = Math.min(0xFF, ((color >> 24) & 0xFF) + addAlpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
