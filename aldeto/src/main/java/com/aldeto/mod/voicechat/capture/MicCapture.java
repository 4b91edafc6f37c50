/*
 * Captures 20 ms mono frames from a microphone and passes them, cleaned and scaled to floats, to
 * one listener on a background thread. start() builds the native AGC and denoiser if they can be
 * created, then opens an OpenAL device or a Java Sound line and launches the capture thread. The
 * loop reads one frame of 16-bit samples, denoises it, and lets the speech probability decide
 * whether the AGC may raise its gain. It then converts the frame to floats, applies the input
 * volume and hands it on. stop() clears the running flag and releases the devices and native
 * helpers.
 */
package com.aldeto.mod.voicechat.capture;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.voicechat.AudioUtils;
import com.aldeto.mod.voicechat.natives.Agc;
import com.aldeto.mod.voicechat.natives.NativeAudio;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Microphone capture via OpenAL, falling back to Java Sound when
 * OpenAL capture is unavailable.
 *
 * <p>Layered audio processing per frame (960 mono float samples,
 * 20 ms at 48 kHz):
 * <ol>
 *     <li>denoising (native, in-place),</li>
 *     <li>AGC normalisation (native, in-place),</li>
 *     <li>client-side input volume scaling,</li>
 *     <li>delivery to the registered {@link FrameListener}.</li>
 * </ol>
 */
public class MicCapture {

    public static final float SAMPLE_RATE = 48000.0F;
    public static final int SAMPLE_SIZE_BITS = 16;
    public static final int CHANNELS = 1;
    /**
     * 20 ms at 48 kHz gives 960 samples; at two bytes each, one frame is 1920 bytes.
     */
    public static final int FRAME_SAMPLES = 960;
    public static final int FRAME_BYTES = FRAME_SAMPLES * 2;

    /** AGC target level, about −5 dBFS. */
    private static final int AGC_TARGET =
            (int) (32768.0 * Math.pow(10.0, -0.25));

    public interface FrameListener {
        /**
         * Called with 960 float samples (20&nbsp;ms). The array may be
         * reused after the call returns — copy if you need to keep it.
         */
        void onFrame(float[] pcm);
    }

    /**
     * Shared between the caller's thread and the capture thread. Clearing it is the only way the
     * loop is asked to stop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final FrameListener listener;
    /**
     * Empty means the system default device. It is read only while a device is being opened, so a
     * change takes effect on the next start().
     */
    private String deviceName = "";

    private ALMicrophone alMic;
    private TargetDataLine line;
    /**
     * Chooses which source the capture loop reads from.
     */
    private boolean useOpenAL;
    private Thread captureThread;

    private Agc agc;
    private NativeAudio.DenoiserWrapper denoiser;

    public MicCapture(FrameListener listener) {
        this.listener = listener;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    /**
     * Opens the microphone and starts the capture loop.
     *
     * @return {@code true} if capture is now running, {@code false} on
     * failure (logged); never throws
     */
    public boolean start() {
        // A second start() while running leaves the running thread and devices as they are.
        if (running.get()) {
            return true;
        }
        // Throwable is caught so that a failure to load or link native code also ends in a logged
        // false.
        try {
            initAgc();
            initDenoiser();
            openCaptureDevice();
            if (alMic == null && line == null) {
                AldeToMod.LOGGER.warn("[Voicechat] Could not open any microphone");
                return false;
            }
            // The flag is set before the thread starts, so the loop's first check sees true.
            running.set(true);
            captureThread = new Thread(this::captureLoop, "aldeto-voicechat-mic");
            captureThread.setDaemon(true);
            captureThread.start();
            String dev = deviceName.isEmpty() ? "default" : deviceName;
            return true;
        } catch (Throwable t) {
            AldeToMod.LOGGER.warn("[Voicechat] Mic start failed: {}", t.toString());
            return false;
        }
    }

    /** Creates the native AGC if present and not yet created. */
    private void initAgc() {
        if (agc == null) {
            // A null result leaves the AGC stage skipped for every frame.
            agc = NativeAudio.createAgc(FRAME_SAMPLES, (int) SAMPLE_RATE);
            if (agc != null) {
                agc.setTarget(AGC_TARGET);
                // Cap the gain just below PCM16 full scale
                agc.setMaxGain(32766);
            }
        }
    }

    private void initDenoiser() {
        if (denoiser == null) {
            denoiser = NativeAudio.createDenoiser();
        }
    }

    /** OpenAL first, Java Sound as fallback. */
    private void openCaptureDevice() {
        try {
            // An empty device name is passed as null.
            alMic = new ALMicrophone(
                    (int) SAMPLE_RATE, FRAME_SAMPLES,
                    deviceName.isEmpty() ? null : deviceName);
            // If OpenAL cannot capture, the field is cleared and Java Sound is tried.
            if (alMic.canCapture()) {
                alMic.open();
                alMic.start();
                useOpenAL = true;
                return;
            }
            alMic = null;
        } catch (Throwable t) {
            AldeToMod.LOGGER.warn("[Voicechat] OpenAL mic failed, falling back to Java Sound: {}",
                    t.toString());
            // On failure, an instance that was already built is closed before the fallback.
            if (alMic != null) {
                try { alMic.close(); } catch (Throwable ignored) {}
            }
            alMic = null;
        }
        openJavaSoundMic();
    }

    private void openJavaSoundMic() {
        try {
            // Signed 16-bit little-endian mono at 48 kHz, two bytes per frame.
            AudioFormat format = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    SAMPLE_RATE,
                    SAMPLE_SIZE_BITS,
                    CHANNELS,
                    (SAMPLE_SIZE_BITS / 8) * CHANNELS,
                    SAMPLE_RATE,
                    false);

            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            // Mixers are matched by exact name. If none matches, or the matching mixer refuses the
            // line, the default line below is used.
            if (deviceName != null && !deviceName.isEmpty()) {
                Mixer.Info[] mixers = AudioSystem.getMixerInfo();
                for (Mixer.Info mixerInfo : mixers) {
                    if (mixerInfo.getName().equals(deviceName)) {
                        Mixer mixer = AudioSystem.getMixer(mixerInfo);
                        try {
                            line = (TargetDataLine) mixer.getLine(info);
                        } catch (LineUnavailableException ignored) {
                            // fall through to default below
                        }
                        break;
                    }
                }
            }

            if (line == null) {
                if (!AudioSystem.isLineSupported(info)) {
                    AldeToMod.LOGGER.warn("[Voicechat] Microphone not supported: {}", info);
                    return;
                }
                line = (TargetDataLine) AudioSystem.getLine(info);
            }

            // Opening failures land in the catch, which leaves line null so start() reports that
            // no microphone was found.
            line.open(format);
            line.start();
            useOpenAL = false;
        } catch (LineUnavailableException e) {
            AldeToMod.LOGGER.warn("[Voicechat] Could not open Java Sound microphone: {}", e.toString());
            line = null;
        }
    }

    public void stop() {
        if (!running.get()) {
            return;
        }
        // The flag is cleared first so the loop exits after its current iteration.
        running.set(false);

        // Devices are closed before the join so that a Java Sound read blocked in the loop can
        // return.
        if (alMic != null) {
            try { alMic.stop(); } catch (Exception ignored) {}
            try { alMic.close(); } catch (Exception ignored) {}
            alMic = null;
        }
        if (line != null) {
            try { line.stop(); } catch (Exception ignored) {}
            try { line.close(); } catch (Exception ignored) {}
            line = null;
        }
        if (captureThread != null) {
            // The wait is capped at 500 ms, so stop() returns even if the thread has not finished.
            try { captureThread.join(500); } catch (InterruptedException ignored) {}
            captureThread = null;
        }
        // The native helpers are released only after the join, so the loop's last frame normally
        // finishes with them.
        if (agc != null) {
            try { agc.close(); } catch (Exception ignored) {}
            agc = null;
        }
        if (denoiser != null) {
            try { denoiser.close(); } catch (Exception ignored) {}
            denoiser = null;
        }
    }

    private void captureLoop() {
        byte[] byteBuf = new byte[FRAME_BYTES];
        float[] samples = new float[FRAME_SAMPLES];
        // The volume is read once per capture run, so a change applies only after a restart.
        float gain = ModSettings.voiceInputVolume;

        while (running.get()) {
            try {
                short[] frame;
                if (useOpenAL && alMic != null) {
                    // Block until a full 20 ms frame is available
                    while (running.get() && alMic.available() < FRAME_SAMPLES) {
                        Thread.sleep(5);
                    }
                    if (!running.get()) break;
                    frame = alMic.read();
                } else {
                    if (line == null) break;
                    // read() blocks until data is available
                    int read = line.read(byteBuf, 0, FRAME_BYTES);
                    // Short reads, for example after the line is stopped, are dropped so only
                    // whole frames are processed.
                    if (read < FRAME_BYTES) continue;
                    frame = AudioUtils.bytesToShorts(byteBuf);
                }

                // === Layered audio processing ===
                // (1) Denoise in place; the returned speech probability
                // drives the AGC
                final int frameLen = Math.min(FRAME_SAMPLES, frame.length);
                // Without a denoiser the probability stays at 1, so the AGC may always raise its
                // gain.
                float speechProb = 1f;
                if (denoiser != null) {
                    speechProb = denoiser.denoiseInPlace(frame);
                }
                // (2) Suppress AGC gain growth during pauses
                if (agc != null) {
                    // For example, a probability of 0.96 allows an increment of 12, while 0.9
                    // gives 0 and holds the gain where it is.
                    agc.setIncrement(speechProb >= 0.95f ? 12 : 0);
                    agc.agc(frame);
                }
                // (3) PCM16 → float (scale 1/32767)
                for (int i = 0; i < frameLen; i++) {
                    // Multiplying by 1/32767 maps 32767 to 1.0. A sample of 16384 becomes about
                    // 0.5.
                    samples[i] = frame[i] * 3.051851e-05F;
                }

                // (4) Input volume (clipping)
                if (gain != 1.0f) {
                    for (int i = 0; i < frameLen; i++) {
                        // With a gain of 2.0, a sample of 0.7 gives 1.4 and is clamped to 1.0.
                        samples[i] = Math.max(-1f, Math.min(1f, samples[i] * gain));
                    }
                }

                // (5) Deliver
                try {
                    // A listener exception is logged and does not stop the loop.
                    listener.onFrame(samples);
                } catch (Throwable t) {
                    AldeToMod.LOGGER.warn("[Voicechat] Frame listener threw: {}", t.toString());
                }
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before the thread exits.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                // Any other error ends this capture thread.
                AldeToMod.LOGGER.warn("[Voicechat] Capture loop error: {}", t.toString());
                break;
            }
        }
    }
}
