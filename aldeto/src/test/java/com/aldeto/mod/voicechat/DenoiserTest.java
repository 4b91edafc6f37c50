/*
 * Runs two seconds of steady Gaussian noise through the WebRTC denoiser in 960-sample frames, each
 * of which makes exactly two 10 ms chunks. It checks that the second second comes out with less
 * than half its energy and that the last speech probability stays below 0.95.
 */
package com.aldeto.mod.voicechat;

import com.aldeto.mod.voicechat.natives.NativeAudio;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** MicCapture's 20 ms frames of steady noise through the denoiser: quieter out, and a speech probability below 1. */
class DenoiserTest {

    @Test
    void noiseComesOutQuieterWithTheLibrarysSpeechProbability() {
        NativeAudio.DenoiserWrapper denoiser = NativeAudio.createDenoiser();
        assertNotNull(denoiser, "the native library loads");
        // A fixed seed gives the same noise, and so the same result, on every run.
        Random random = new Random(18);
        double in = 0, out = 0;
        float probability = 1f;
        try {
            for (int frame = 0; frame < 100; frame++) { // 2 s: the suppressor learns the noise first
                short[] pcm = new short[960];
                for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (random.nextGaussian() * 3000);
                double before = energy(pcm);
                probability = denoiser.denoiseInPlace(pcm);
                // Only frames 50 to 99 are summed.
                if (frame >= 50) {
                    in += before;
                    out += energy(pcm);
                }
            }
        } finally {
            denoiser.close();
        }
        assertTrue(out < in / 2, "energy " + in + " -> " + out);
        assertTrue(probability >= 0f && probability < 0.95f, "speech probability " + probability);
    }

    private static double energy(short[] pcm) {
        double sum = 0;
        // The sum is in double because one full-scale frame, 960 × 32768², would overflow an int.
        for (short s : pcm) sum += (double) s * s;
        return sum;
    }
}
