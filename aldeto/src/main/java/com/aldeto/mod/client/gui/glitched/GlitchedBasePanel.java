package com.aldeto.mod.client.gui.glitched;

import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Abstract base class for Glitched-themed panels.
 * Provides shared color constants and utility methods for the "corrupted data" aesthetic.
 */
public abstract class GlitchedBasePanel {

    // Dark crimson palette (corrupted system feel)
    protected static final int COLOR_BG             = 0xFF0D0304;  // Almost black with hint of red
    protected static final int COLOR_PANEL          = 0xFF180507;  // Dark red-black
    protected static final int COLOR_BORDER         = 0xFF990011;
    protected static final int COLOR_BORDER_DIM     = 0xFF4A000A;
    protected static final int COLOR_HEADER_BG      = 0xFF2B0007;
    protected static final int COLOR_SEPARATOR      = 0xFF3D080D;
    protected static final int COLOR_ITEM_BG        = 0xFF140305;
    protected static final int COLOR_ITEM_HOVER     = 0xFF330A0E; // Hovered item
    protected static final int COLOR_ACCENT         = 0xFFFF2244;
    protected static final int COLOR_ACCENT_DIM     = 0xFF991122;
    protected static final int COLOR_TEXT_DIM       = 0xFFD4A1A6;
    protected static final int COLOR_WHITE          = 0xFFFFFFFF;
    protected static final int COLOR_YELLOW         = 0xFFFFCC22;
    protected static final int COLOR_GOLD           = 0xFFFFAA00;
    protected static final int COLOR_GREEN          = 0xFF44CC66;
    protected static final int COLOR_RED            = 0xFFFF1133;
    protected static final int COLOR_PURPLE         = 0xFFCC33FF;
    protected static final int COLOR_GRAY           = 0xFF775558;
    protected static final int COLOR_GRAY_DIM       = 0xFF442A2C;
    protected static final int COLOR_BLACKED_OUT    = 0xFF1A0003; // Black-out overlay

    protected final Font font;

    protected GlitchedBasePanel(Font font) {
        this.font = font;
    }

    /**
     * Renders this panel's content within the given bounds, respecting scroll.
     *
     * @param g       GuiGraphics for rendering
     * @param x       viewport content-area left edge (absolute screen)
     * @param y       viewport content-area top edge (absolute screen)
     * @param width   viewport width
     * @param height  viewport height
     * @param mouseX  absolute mouse X (for hover detection)
     * @param mouseY  absolute mouse Y (for hover detection)
     * @param scrollY scroll offset in pixels
     */
    public abstract void render(GuiGraphics g, int x, int y, int width, int height,
                                int mouseX, int mouseY, float scrollY);

    /**
     * Handles a mouse click within this panel's bounds.
     *
     * @param relX Relative X position within panel
     * @param relY Relative Y position within panel
     * @param button Mouse button (0 = left, 1 = right)
     * @return true if the click was handled
     */
    public abstract boolean handleClick(int relX, int relY, int button);

    /**
     * Gets the total content height for scrolling calculations.
     */
    public abstract int getContentHeight();

    // ==================== Glitched Utility Methods ====================

    /**
     * Applies visual noise to values based on a seed to keep them stable during a session.
     */
    protected String obfuscateValue(int value, Object seedKey) {
        // Zero and negative values never reach the seeded masking. They always show as "???".
        if (value <= 0) return "???";
        // The seed mixes the key's hash with the value, so the same key and value always pick the
        // same masking style on every frame. A null key counts as 0. Example: key hash 100 with
        // value 5 gives seed 105.
        long seed = (seedKey != null ? seedKey.hashCode() : 0) + value;
        Random rand = new Random(seed);

        // Pick one of three masking styles
        int mode = rand.nextInt(3);
        // valStr is never empty here because value is at least 1, so the masked forms keep only
        // the leading digit. Example: 347 shows as "3???", "???" or "3███".
        String valStr = String.valueOf(Math.abs(value));

        if (mode == 0 && valStr.length() > 0) {
            return valStr.charAt(0) + "???";
        } else if (mode == 1) {
            return "???";
        } else {
            return valStr.substring(0, Math.min(1, valStr.length())) + "███";
        }
    }

    /**
     * Corrupts a string by replacing every third character with '?'.
     */
    protected String obfuscateString(String text) {
        // Null and empty input both produce the fixed marker rather than an empty string.
        if (text == null || text.isEmpty()) return "ERR_CORRUPT";
        char[] chars = text.toCharArray();
        // Iterate and corrupt some letters if they exist
        for (int i = 0; i < chars.length; i++) {
            // Only corrupt a few characters to keep it somewhat readable (glitchy feel)
            if (i % 3 == 1 && chars[i] != ' ') {
                // Positions 1, 4, 7 and so on become '?' unless they hold a space, so word breaks
                // survive. Example: "Hello world" becomes "H?ll? w?rl?".
                chars[i] = '?';
            }
        }
        return new String(chars);
    }

    /**
     * Draws a rectangle with "broken" edges to look like a corrupted buffer.
     */
    protected void drawBrokenRect(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        // The background covers the whole w by h box first, so the edge segments drawn after it
        // sit on top.
        g.m_280509_(x, y, x + w, y + h, bg);
        // Broken edges (visual noise)
        g.m_280509_(x + 2, y, x + w - 4, y + 1, border); // Top
        // Each edge is inset by a different amount at each end, so no corner closes. With h of 6
        // or less the right edge has no height.
        g.m_280509_(x + 4, y + h - 1, x + w - 1, y + h, border); // Bottom
        g.m_280509_(x, y + 3, x + 1, y + h - 2, border); // Left
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 5, border); // Right

        // Empty bits at corners
        g.m_280509_(x + w - 3, y, x + w, y + 2, 0);
        // Both corner patches use colour 0, whose alpha byte is zero.
        g.m_280509_(x, y + h - 3, x + 2, y + h, 0);
    }

    /**
     * Draws a section header with warning icon.
     */
    protected void drawSectionHeader(GuiGraphics g, int x, int y, int w, String label, int accentColor) {
        // Delegates with hovered false, so the non-hover colours apply.
        drawSectionHeader(g, x, y, w, label, accentColor, false);
    }

    /**
     * Draws a section header with hover support.
     */
    protected void drawSectionHeader(GuiGraphics g, int x, int y, int w, String label, int accentColor,
                                      boolean hovered) {
        int bgColor = hovered ? COLOR_ITEM_HOVER : COLOR_HEADER_BG;
        g.m_280509_(x, y, x + w - 3, y + 14, bgColor);
        // The mask caps the alpha byte. Example: accent 0xFFFF1133 becomes 0xAAFF1133. The rule
        // below uses 0x66 and fades further.
        g.m_280509_(x, y + 13, x + w, y + 14, accentColor & 0xAAFFFFFF);
        // Warning icon prefix
        int textColor = hovered ? COLOR_WHITE : accentColor;
        g.m_280056_(font, "\u26A0 " + label, x + 4, y + 3, textColor, false);
        // The rule starts 4 px after the measured label and ends 6 px short of the right edge. A
        // label wider than that leaves the rule with no positive width.
        int textEnd = x + 4 + font.m_92895_("\u26A0 " + label) + 4;
        int ruleY = y + 7;
        g.m_280509_(textEnd, ruleY, x + w - 6, ruleY + 1, accentColor & 0x66FFFFFF);
    }

    /**
     * Draws a result item row with stripe accent and hover highlight.
     * Hover is dim red.
     */
    protected int drawItemRow(GuiGraphics g, int x, int y, int w, int h,
                               boolean hovered, int stripeColor) {
        int bg = hovered ? COLOR_ITEM_HOVER : COLOR_ITEM_BG;
        g.m_280509_(x, y, x + w, y + h, bg);
        g.m_280509_(x, y + 1, x + 2, y + h - 2, stripeColor);
        g.m_280509_(x, y + h - 1, x + w, y + h, COLOR_SEPARATOR);
        // Row text starts 7 px in, clear of the 2 px stripe.
        return x + 7; // Text start x
    }

    /**
     * Draws a small badge/pill with colored background.
     */
    protected int drawPill(GuiGraphics g, int x, int y, String text, int bgColor, int textColor) {
        int tw = font.m_92895_(text);
        int pw = tw + 6;
        int ph = 11;
        g.m_280509_(x, y, x + pw, y + ph, bgColor);
        g.m_280056_(font, text, x + 3, y + 2, textColor, false);
        // The returned x is where the next element goes: pill width (text + 6) plus a 2 px gap.
        // Example: 20 px of text gives a 26 px pill, and the next x is x + 28.
        return x + pw + 2;
    }

    /**
     * Draws a rank badge with appropriate color.
     */
    protected int drawRankBadge(GuiGraphics g, int x, int y, String rankName, int rankColor) {
        // Keeps the rank colour's RGB and forces alpha to 0x88. Example: 0xFFFF1133 becomes
        // 0x88FF1133.
        int bg = (rankColor & 0x00FFFFFF) | 0x88000000;
        return drawPill(g, x, y, rankName, bg, COLOR_WHITE);
    }

    /**
     * Draws a labelled, obfuscated stat delta in gray.
     */
    protected void drawDelta(GuiGraphics g, int x, int y, String label, int value) {
        // The label doubles as the seed key, so each stat keeps a stable mask for a given value.
        String masked = obfuscateValue(value, label);
        // Deltas are always gray, whatever their sign
        g.m_280056_(font, label + ": " + masked, x, y, COLOR_GRAY, false);
    }

    /**
     * Calculates the height needed to render text with line wrapping.
     * @param text The text to wrap
     * @param maxWidth Maximum width in pixels
     * @param scale Text scale (use 1.0f for normal scale)
     * @return Total height in pixels needed
     */
    protected int getWrappedTextHeight(String text, int maxWidth, float scale) {
        // Null or empty text still reserves one line. Example: scale 1.5 gives 15 px.
        if (text == null || text.isEmpty()) return (int)(10 * scale);

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int lines = 1;
        int lineHeight = (int)(10 * scale); // Line height scales too

        for (String word : words) {
            String testLine = line.length() > 0 ? line + " " + word : word;
            // Width is measured unscaled and then multiplied by scale before it is compared with
            // maxWidth.
            int lineWidth = (int)(font.m_92895_(testLine) * scale);

            // A word starts a new line only when the current line already holds text. A single
            // word wider than maxWidth therefore stays whole on its own line.
            if (lineWidth > maxWidth && line.length() > 0) {
                lines++;
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(testLine);
            }
        }
        // The breaking rule here matches drawWrappedText, so the measured height equals the drawn
        // line count times lineHeight.
        return lines * lineHeight;
    }

    /**
     * Draws text with line wrapping.
     * @param graphics GuiGraphics to draw with
     * @param text Text to draw
     * @param x Starting X position
     * @param y Starting Y position
     * @param maxWidth Maximum width before wrapping (in scaled pixels)
     * @param color Text color
     * @param scale Text scale (use 1.0f for normal scale)
     */
    protected void drawWrappedText(GuiGraphics graphics, String text, int x, int y, int maxWidth,
                                   int color, float scale) {
        // Apply scale transformation
        if (scale != 1.0f) {
            // This runs only when scale differs from 1.0f, and the restore at the end tests the
            // same condition. Both checks must stay paired.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, y, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280168_().m_252880_(-x, -y, 0);
        }

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        // Spacing is in unscaled units; the pose scale turns it into 10 * scale on screen.
        int lineHeight = 10;
        int currentY = y;

        for (String word : words) {
            String testLine = line.length() > 0 ? line + " " + word : word;
            int lineWidth = (int)(font.m_92895_(testLine) * scale);

            if (lineWidth > maxWidth && line.length() > 0) {
                // When the next word would overflow, the line built so far is drawn and that word
                // begins the next line, one lineHeight lower.
                graphics.m_280056_(font, line.toString(), x, currentY, color, false);
                line = new StringBuilder(word);
                currentY += lineHeight;
            } else {
                line = new StringBuilder(testLine);
            }
        }

        // Draw remaining text
        if (line.length() > 0) {
            graphics.m_280056_(font, line.toString(), x, currentY, color, false);
        }

        // Restore transformation
        if (scale != 1.0f) {
            graphics.m_280168_().m_85849_();
        }
    }
}
