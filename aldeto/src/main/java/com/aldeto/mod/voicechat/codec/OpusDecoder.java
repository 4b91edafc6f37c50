package com.aldeto.mod.voicechat.codec;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.voicechat.AudioUtils;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * Decodes Opus packets to mono float samples at 48 kHz, using Concentus.
 */
public class OpusDecoder {
    /** 120 ms at 48 kHz, the longest Opus packet. */
    private static final int MAX_FRAME_SAMPLES = 5760;

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private final short[] pcm = new short[MAX_FRAME_SAMPLES];

    public OpusDecoder() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(OpusLibrary.SAMPLE_RATE, OpusLibrary.CHANNELS);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus decoder init failed: " + e.getMessage(), e);
        }
    }

    /** @return samples in [-1, 1], or {@code null} (logged) if the packet could not be decoded */
    public float[] decode(byte[] opusData) {
        if (decoder == null || opusData == null) return null;
        try {
            int n = decoder.decode(opusData, 0, opusData.length, pcm, 0, MAX_FRAME_SAMPLES, false);
            return AudioUtils.shortsToFloats(pcm, n);
        } catch (OpusException | RuntimeException e) {
            AldeToMod.LOGGER.warn("[Voicechat] Opus decode failed: {}", e.toString());
            return null;
        }
    }

    public void close() {
        decoder = null;
    }
}
