// Stand-in for Minecraft's net.minecraft.network.chat.Style: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Colour and formats of a text; immutable. */
public class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean strikethrough;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean strikethrough) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.strikethrough = strikethrough;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold == Boolean.TRUE; }

    public boolean isItalic() { return italic == Boolean.TRUE; }

    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }

    public Style m_131148_(TextColor color) { return new Style(color, bold, italic, strikethrough); }

    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }

    public Style m_131136_(Boolean bold) { return new Style(color, bold, italic, strikethrough); }

    public Style m_131155_(Boolean italic) { return new Style(color, bold, italic, strikethrough); }

    /** This style with the colour or format added. */
    public Style applyFormat(ChatFormatting format) {
        switch (format) {
            case BOLD: return new Style(color, true, italic, strikethrough);
            case ITALIC: return new Style(color, bold, true, strikethrough);
            case STRIKETHROUGH: return new Style(color, bold, italic, true);
            default: return new Style(TextColor.m_131266_(format.getColor()), bold, italic, strikethrough);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.strikethrough, strikethrough);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, strikethrough); }
}
