package com.aldeto.mod.voicechat.natives;

/**
 * Automatic gain control for PCM16 frames, applied in place.
 * <p>
 * The gain is fixed-point Q8 (256 = unity). Per frame, the gain that would bring the frame's peak
 * to the target level is worked out: when it is below the current gain, the gain drops to it at
 * once (no clipping); when it is above, the gain rises by at most the increment per frame (0 holds
 * it), never past that level nor past the max gain.
 */
public class Agc {
    private static final int UNITY = 256;

    private int target = 32767;
    private int maxGain = UNITY;
    private int increment = 0;
    private int gain = UNITY;
    private boolean closed = false;

    /** Target peak level of the output, in PCM16 units. */
    public void setTarget(int target) {
        this.target = Math.max(1, Math.min(32767, target));
    }

    /** Highest gain, Q8 (256 = unity). */
    public void setMaxGain(int maxGain) {
        this.maxGain = Math.max(1, maxGain);
        if (gain > this.maxGain) gain = this.maxGain;
    }

    /** Largest gain rise per frame, Q8; 0 keeps the gain from rising. */
    public void setIncrement(int increment) {
        this.increment = Math.max(0, increment);
    }

    /** Current gain, Q8. */
    public int getGain() {
        return gain;
    }

    public void agc(short[] frame) {
        if (closed) return;
        int peak = 0;
        for (short s : frame) peak = Math.max(peak, Math.abs(s));
        if (peak > 0) {
            long wanted = Math.max(1L, (long) target * UNITY / peak);
            if (wanted < gain) {
                gain = (int) wanted;
            } else if (increment > 0) {
                gain = (int) Math.min(Math.min((long) gain + increment, wanted), maxGain);
            }
        }
        if (gain == UNITY) return;
        for (int i = 0; i < frame.length; i++) {
            int v = (frame[i] * gain) >> 8;
            frame[i] = (short) Math.max(-32768, Math.min(32767, v));
        }
    }

    public void close() {
        closed = true;
    }
}
