// Stand-in for Minecraft's net.minecraft.util.Mth: not the real code; only what this project uses, with plain bodies.
package net.minecraft.util;

/** Math helpers. */
public class Mth {
    private Mth() {
    }

    /** Sine of radians. */
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    /** Cosine of radians. */
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    /** The value held between min and max. */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The value held between min and max. */
    public static float clamp(float value, float min, float max) {
        return m_14036_(value, min, max);
    }

    /** The value held between min and max. */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** The greatest int not above the value. */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** Linear interpolation from start to end by delta. */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** Linear interpolation from start to end by delta. */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** An angle in degrees brought into [-180, 180). */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** Interpolation of angles in degrees along the shorter way. */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }
}
