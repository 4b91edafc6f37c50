// Stand-in for Minecraft's net.minecraft.client.gui.Font: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Text measuring with a fixed advance per character; nothing is drawn. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }

    public int m_92852_(Component text) { return text == null ? 0 : m_92895_(text.getString()); }

    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        int max = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= max ? text : text.substring(0, max);
    }

    public int m_271703_(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + m_92895_(text);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x;
    }

    // Mapped-name form one of the project's files (BasePanel) uses.
    public int width(String text) { return m_92895_(text); }
}
