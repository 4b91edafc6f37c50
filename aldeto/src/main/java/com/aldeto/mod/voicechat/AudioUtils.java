package com.aldeto.mod.voicechat;

/**
 * PCM conversions shared by capture and the Opus codec wrappers.
 */
public final class AudioUtils {
    private AudioUtils() {}

    /** Signed 16-bit little-endian PCM bytes (Java Sound capture format) to samples. */
    public static short[] bytesToShorts(byte[] bytes) {
        short[] out = new short[bytes.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return out;
    }

    /** Float samples in [-1, 1] to PCM16 (scale 32767, clipped). */
    public static short[] floatsToShorts(float[] samples) {
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(samples[i] * 32767f)));
        }
        return out;
    }

    /** PCM16 to float samples (scale 1/32767), the first {@code count} samples. */
    public static float[] shortsToFloats(short[] samples, int count) {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            out[i] = samples[i] / 32767f;
        }
        return out;
    }
}
