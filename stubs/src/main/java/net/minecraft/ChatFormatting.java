// Stand-in for Minecraft's net.minecraft.ChatFormatting: not the real code; only what this project uses, with plain bodies.
package net.minecraft;

/** Text colours and formats; as text each is the section sign and its code. */
public enum ChatFormatting {
    DARK_PURPLE('5', 0xAA00AA),
    DARK_RED('4', 0xAA0000),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    STRIKETHROUGH('m', null),
    BOLD('l', null),
    ITALIC('o', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** Whether this is a format (bold, italic, ...) rather than a colour. */
    public boolean isFormat() {
        return color == null;
    }

    /** The RGB colour, or null for a format. */
    public Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
