package com.aldeto.mod.voicechat.natives;

/**
 * Audio processing stages for microphone capture: gain control ({@link Agc}) and denoising.
 * <p>
 * Stand-in: no served package provides a denoiser, so {@link DenoiserWrapper} passes audio through
 * unchanged and reports every frame as speech (probability 1), the same as running without one.
 */
public final class NativeAudio {
    private NativeAudio() {}

    /**
     * Frame size and sample rate are not needed by the Java gain control, which works on any frame.
     */
    public static Agc createAgc(int frameSamples, int sampleRate) {
        return new Agc();
    }

    public static DenoiserWrapper createDenoiser() {
        return new DenoiserWrapper();
    }

    /** Stand-in: pass-through denoiser (see the class comment). */
    public static class DenoiserWrapper {
        /** Leaves the frame unchanged; @return speech probability, always 1. */
        public float denoiseInPlace(short[] frame) {
            return 1f;
        }

        public void close() {}
    }
}
