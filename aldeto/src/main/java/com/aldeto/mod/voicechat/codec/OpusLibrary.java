package com.aldeto.mod.voicechat.codec;

import com.aldeto.mod.AldeToMod;

/**
 * Opus codec availability. The codec is Concentus (io.github.jaredmdobson:concentus), a pure-Java
 * Opus port, so there is no native library to load: load() only checks that the codec can be
 * created, and logs when it cannot.
 */
public final class OpusLibrary {
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 1;

    private static volatile boolean loaded = false;

    private OpusLibrary() {}

    public static synchronized boolean load() {
        if (loaded) return true;
        try {
            new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, CHANNELS);
            loaded = true;
        } catch (Throwable t) {
            AldeToMod.LOGGER.error("[Voicechat] Opus codec unavailable: {}", t.toString());
        }
        return loaded;
    }
}
