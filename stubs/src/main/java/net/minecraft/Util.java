// Stand-in for Minecraft's net.minecraft.Util: not the real code; only what this project uses, with plain bodies.
package net.minecraft;

/** Small shared helpers. */
public class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1000000L;
    }
}
