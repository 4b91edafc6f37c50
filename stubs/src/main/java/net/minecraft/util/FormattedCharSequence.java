// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: not the real code; only what this project uses, with plain bodies.
package net.minecraft.util;

/** Text laid out for drawing (plain: the text). */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
