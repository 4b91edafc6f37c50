package com.aldeto.mod.voicechat.natives;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;
import dev.onvoid.webrtc.media.audio.VoiceActivityDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio processing stages for microphone capture: gain control ({@link Agc}) and denoising.
 * <p>
 * The denoiser is WebRTC's audio processing (webrtc-java): noise suppression on 48 kHz mono PCM16 in 10 ms
 * chunks, and its voice activity detector for the speech probability. Its native library may fail to load
 * (e.g. Debian's libpulse0 missing); {@link #createDenoiser()} then returns null and capture runs without it.
 */
public final class NativeAudio {
    private NativeAudio() {}

    /**
     * Frame size and sample rate are not needed by the Java gain control, which works on any frame.
     */
    public static Agc createAgc(int frameSamples, int sampleRate) {
        return new Agc();
    }

    /** @return the denoiser, or null when its native library cannot load */
    public static DenoiserWrapper createDenoiser() {
        try {
            return new DenoiserWrapper();
        } catch (Throwable t) {
            com.aldeto.mod.AldeToMod.LOGGER.warn("[Voicechat] Denoiser unavailable: {}", t.toString());
            return null;
        }
    }

    /** WebRTC noise suppression and voice activity detection on 48 kHz mono PCM16 (see the class comment). */
    public static class DenoiserWrapper {
        private static final int SAMPLE_RATE = 48000;
        /** 10 ms at 48 kHz: the chunk WebRTC's processing takes. */
        private static final int CHUNK_SAMPLES = SAMPLE_RATE / 100;

        private final AudioProcessing processing = new AudioProcessing();
        private final VoiceActivityDetector vad = new VoiceActivityDetector();
        private final AudioProcessingStreamConfig stream = new AudioProcessingStreamConfig(SAMPLE_RATE, 1);
        private final byte[] in = new byte[CHUNK_SAMPLES * 2];
        private final byte[] out = new byte[CHUNK_SAMPLES * 2];

        public DenoiserWrapper() {
            AudioProcessingConfig config = new AudioProcessingConfig();
            config.noiseSuppression.enabled = true;
            config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.HIGH;
            processing.applyConfig(config);
        }

        /**
         * Denoises the frame in place, 10 ms at a time (a trailing part shorter than that is left as it is).
         *
         * @return the voice activity detector's speech probability for the last chunk, 0..1
         */
        public float denoiseInPlace(short[] frame) {
            ByteBuffer inBuf = ByteBuffer.wrap(in).order(ByteOrder.nativeOrder());
            ByteBuffer outBuf = ByteBuffer.wrap(out).order(ByteOrder.nativeOrder());
            for (int start = 0; start + CHUNK_SAMPLES <= frame.length; start += CHUNK_SAMPLES) {
                inBuf.clear();
                for (int i = 0; i < CHUNK_SAMPLES; i++) inBuf.putShort(frame[start + i]);
                vad.process(in, CHUNK_SAMPLES, SAMPLE_RATE);
                processing.processStream(in, stream, stream, out);
                outBuf.clear();
                for (int i = 0; i < CHUNK_SAMPLES; i++) frame[start + i] = outBuf.getShort();
            }
            return vad.getLastVoiceProbability();
        }

        public void close() {
            vad.dispose();
            processing.dispose();
        }
    }
}
