package com.aldeto.mod.voicechat.codec;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.voicechat.AudioUtils;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

/**
 * Encodes 20 ms mono frames (960 float samples at 48 kHz) to Opus packets, using Concentus.
 */
public class OpusEncoder {
    /** Largest Opus packet. */
    private static final int MAX_PACKET = 1276;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private final byte[] out = new byte[MAX_PACKET];

    public OpusEncoder() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(
                    OpusLibrary.SAMPLE_RATE, OpusLibrary.CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus encoder init failed: " + e.getMessage(), e);
        }
    }

    /** @return the Opus packet, or {@code null} (logged) if encoding failed or the encoder is closed */
    public byte[] encode(float[] pcm) {
        if (encoder == null) return null;
        try {
            int n = encoder.encode(AudioUtils.floatsToShorts(pcm), 0, pcm.length, out, 0, out.length);
            return Arrays.copyOf(out, n);
        } catch (OpusException | RuntimeException e) {
            AldeToMod.LOGGER.warn("[Voicechat] Opus encode failed: {}", e.toString());
            return null;
        }
    }

    public void close() {
        encoder = null;
    }
}
