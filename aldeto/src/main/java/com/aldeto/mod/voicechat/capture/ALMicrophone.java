package com.aldeto.mod.voicechat.capture;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;

/**
 * OpenAL capture device delivering mono PCM16 frames of a fixed size.
 */
public class ALMicrophone {
    private final int sampleRate;
    private final int frameSamples;
    private final String deviceName;
    private long device = 0;

    /** @param deviceName capture device, or {@code null} for the default one */
    public ALMicrophone(int sampleRate, int frameSamples, String deviceName) {
        this.sampleRate = sampleRate;
        this.frameSamples = frameSamples;
        this.deviceName = deviceName;
    }

    public boolean canCapture() {
        return ALC11.alcIsExtensionPresent(0, "ALC_EXT_CAPTURE");
    }

    /** @throws IllegalStateException if the device cannot be opened */
    public void open() {
        if (device != 0) return;
        // Buffer room for several frames, so a late read does not lose samples.
        device = ALC11.alcCaptureOpenDevice(deviceName, sampleRate, AL10.AL_FORMAT_MONO16, frameSamples * 4);
        if (device == 0) {
            throw new IllegalStateException("Could not open OpenAL capture device "
                    + (deviceName == null ? "(default)" : deviceName));
        }
    }

    public void start() {
        if (device != 0) ALC11.alcCaptureStart(device);
    }

    public void stop() {
        if (device != 0) ALC11.alcCaptureStop(device);
    }

    public void close() {
        if (device != 0) {
            ALC11.alcCaptureCloseDevice(device);
            device = 0;
        }
    }

    /** Number of captured samples waiting to be read. */
    public int available() {
        if (device == 0) return 0;
        return ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES);
    }

    /** Reads one frame; call only when {@link #available()} is at least the frame size. */
    public short[] read() {
        short[] frame = new short[frameSamples];
        ALC11.alcCaptureSamples(device, frame, frameSamples);
        return frame;
    }
}
