// Stand-in for Minecraft's net.minecraft.Optionull: not the real code; only what this project uses, with plain bodies.
package net.minecraft;

import java.util.function.Function;

/** Helpers for values that may be null. */
public class Optionull {
    private Optionull() {
    }

    /** The getter's result for the value, or the fallback when the value is null. */
    public static <T, R> R m_269278_(T value, Function<T, R> getter, R fallback) {
        return value == null ? fallback : getter.apply(value);
    }
}
