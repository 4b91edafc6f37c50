/*
 * Shows a voice chat settings screen that picks a microphone and a speaker from detected device
 * lists and sets input and output volume, then writes the choices to ModSettings. The init method
 * reads the saved values, rebuilds both device lists, maps the saved names to list indices and
 * lays out the widgets. The two device buttons step through those indices. The sliders write
 * straight into the screen's volume fields through their setters. Both the Done button and closing
 * the screen run saveAndClose, which persists the values and reinitialises playback only when the
 * speaker string changed.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.voicechat.api.VoicechatClientState;
import com.aldeto.mod.voicechat.playback.OpenALPlayback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * In-game voice chat settings screen. Lets you configure microphone and
 * speaker devices plus input/output volume multipliers. Settings are saved
 * to the mod settings file.
 */
public class VoiceChatSettingsScreen extends Screen {

    /**
     * Raw device names as reported by OpenAL or Java Sound; the uncleaned string is what gets
     * saved, and cleanDeviceName is applied only for display and fallback matching.
     */
    private List<String> micDevices = new ArrayList<>();
    private List<String> speakerDevices = new ArrayList<>();
    /**
     * Index into micDevices; it stays 0 when the list is empty, so every read of the list is
     * guarded by an isEmpty check.
     */
    private int selectedMic = 0;
    private int selectedSpeaker = 0;
    /**
     * Working copies of the volume multipliers, edited by the sliders and written to ModSettings
     * only in saveAndClose.
     */
    private float inputVolume = 1.0F;
    private float outputVolume = 1.0F;

    private Button micButton;
    private Button speakerButton;
    private Button doneButton;
    private Slider inputVolumeSlider;
    private Slider outputVolumeSlider;

    public VoiceChatSettingsScreen() {
        super(Component.m_237113_("Voice Chat Settings"));
    }

    @Override
    protected void m_7856_() {
        // Reload from ModSettings on every init so that a resize or reopen starts from the saved
        // values, not from unsaved slider positions.
        inputVolume = ModSettings.voiceInputVolume;
        outputVolume = ModSettings.voiceOutputVolume;
        enumerateDevices();
        selectedMic = findSelectedMic();
        selectedSpeaker = findSelectedSpeaker();

        // Rows are 28 px apart from y=40: mic at 40, speaker at 68, sliders at 96 and Done at 152;
        // the render method repeats these numbers for its text.
        int centerX = this.f_96543_ / 2;
        int startY = 40;
        int spacing = 28;

        // Mic device button — clicking cycles through devices
        micButton = Button.m_253074_(
                        Component.m_237113_("Mic: " + getMicName()),
                        b -> cycleMic()
                ).m_252987_(centerX - 150, startY, 300, 20)
                .m_253136_();
        this.m_142416_(micButton);

        // Speaker device button — clicking cycles through devices
        speakerButton = Button.m_253074_(
                        Component.m_237113_("Speaker: " + getSpeakerName()),
                        b -> cycleSpeaker()
                ).m_252987_(centerX - 150, startY + spacing, 300, 20)
                .m_253136_();
        this.m_142416_(speakerButton);

        // Input volume slider
        inputVolumeSlider = new Slider(centerX - 150, startY + spacing * 2,
                150, 20, 0.25F, 2.0F, 0.25F, inputVolume,
                "Input Vol: %.0f%%", v -> inputVolume = v);
        this.m_142416_(inputVolumeSlider);

        // Output volume slider
        outputVolumeSlider = new Slider(centerX, startY + spacing * 2,
                150, 20, 0.25F, 2.0F, 0.25F, outputVolume,
                "Output Vol: %.0f%%", v -> outputVolume = v);
        this.m_142416_(outputVolumeSlider);

        // Done button
        doneButton = Button.m_253074_(Component.m_237113_("§aDone"), b -> saveAndClose())
                .m_252987_(centerX - 100, startY + spacing * 4, 200, 20)
                .m_253136_();
        this.m_142416_(doneButton);
    }

    /**
     * Both lists are cleared first, so repeated init calls do not duplicate entries.
     */
    private void enumerateDevices() {
        micDevices.clear();
        speakerDevices.clear();

        // Mic devices
        List<String> openALCaptureDevices = OpenALPlayback.listCaptureDevices();
        // OpenAL capture names are preferred; Java Sound mixers are scanned only when OpenAL
        // reports none.
        if (openALCaptureDevices.isEmpty()) {
            // Fallback: enumerate javax.sound.sampled microphones
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                // Each mixer is probed in its own try, so a mixer that throws is skipped and the
                // scan goes on with the next one.
                try {
                    Mixer mixer = AudioSystem.getMixer(info);
                    boolean micFound = false;
                    for (Line.Info li : mixer.getTargetLineInfo()) {
                        if (li instanceof DataLine.Info di
                                && TargetDataLine.class.isAssignableFrom(di.getLineClass())) {
                            micDevices.add(info.getName());
                            micFound = true;
                            // The break stops after the first matching line, so each mixer name is
                            // added at most once.
                            break;
                        }
                    }
                    if (!micFound) {
                        for (Line.Info li : mixer.getSourceLineInfo()) {
                            if (li instanceof DataLine.Info di
                                    && TargetDataLine.class.isAssignableFrom(di.getLineClass())) {
                                micDevices.add(info.getName());
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } else {
            micDevices.addAll(openALCaptureDevices);
        }

        // Speaker devices
        List<String> openALDevices = OpenALPlayback.listDevices();
        if (openALDevices.isEmpty()) {
            // Fallback: enumerate javax.sound.sampled speakers
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mixer = AudioSystem.getMixer(info);
                    for (Line.Info li : mixer.getSourceLineInfo()) {
                        if (li instanceof DataLine.Info di
                                && SourceDataLine.class.isAssignableFrom(di.getLineClass())) {
                            speakerDevices.add(info.getName());
                            break;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } else {
            speakerDevices.addAll(openALDevices);
        }
    }

    private int findSelectedMic() {
        // An empty saved name selects index 0, the first device.
        if (ModSettings.voiceMicDevice.isEmpty()) return 0;
        // Try exact match first, then cleaned match
        String cleanTarget = OpenALPlayback.cleanDeviceName(ModSettings.voiceMicDevice);
        for (int i = 0; i < micDevices.size(); i++) {
            if (micDevices.get(i).equals(ModSettings.voiceMicDevice)) return i;
        }
        for (int i = 0; i < micDevices.size(); i++) {
            if (OpenALPlayback.cleanDeviceName(micDevices.get(i)).equals(cleanTarget)) return i;
        }
        return 0;
    }

    private int findSelectedSpeaker() {
        if (ModSettings.voiceSpeakerDevice.isEmpty()) return 0;
        String cleanTarget = OpenALPlayback.cleanDeviceName(ModSettings.voiceSpeakerDevice);
        for (int i = 0; i < speakerDevices.size(); i++) {
            if (speakerDevices.get(i).equals(ModSettings.voiceSpeakerDevice)) return i;
        }
        for (int i = 0; i < speakerDevices.size(); i++) {
            if (OpenALPlayback.cleanDeviceName(speakerDevices.get(i)).equals(cleanTarget)) return i;
        }
        return 0;
    }

    private void cycleMic() {
        if (micDevices.isEmpty()) return;
        // Wraps with modulo: with 3 devices, index 2 advances to 0.
        selectedMic = (selectedMic + 1) % micDevices.size();
        // The button label is rebuilt here because it is created once in init and does not track
        // selectedMic.
        micButton.m_93666_(Component.m_237113_("Mic: " + getMicName()));
    }

    private void cycleSpeaker() {
        if (speakerDevices.isEmpty()) return;
        selectedSpeaker = (selectedSpeaker + 1) % speakerDevices.size();
        speakerButton.m_93666_(Component.m_237113_("Speaker: " + getSpeakerName()));
    }

    private String getMicName() {
        if (micDevices.isEmpty()) return "§cNo microphone found";
        String name = OpenALPlayback.cleanDeviceName(micDevices.get(selectedMic));
        // Names longer than 36 characters are cut to 33 plus "...", keeping the label at 36
        // characters inside the 300 px button.
        return name.length() > 36 ? name.substring(0, 33) + "..." : name;
    }

    private String getSpeakerName() {
        if (speakerDevices.isEmpty()) return "§cNo speaker found";
        String name = OpenALPlayback.cleanDeviceName(speakerDevices.get(selectedSpeaker));
        return name.length() > 36 ? name.substring(0, 33) + "..." : name;
    }

    private float cycleVolume(float current) {
        // Steps through volume presets, wrapping back to 0.25x at 2.0x and above
        if (current < 0.25f) return 0.5f;
        if (current < 0.5f) return 0.75f;
        if (current < 0.75f) return 1.0f;
        if (current < 1.0f) return 1.25f;
        if (current < 1.5f) return 1.5f;
        if (current < 2.0f) return 2.0f;
        return 0.25f;
    }

    private String formatPercent(float val) {
        return String.format("%.0f%%", val * 100f);
    }

    private void saveAndClose() {
        // The old speaker value is captured before it is overwritten, so the comparison below can
        // detect a change.
        String oldSpeakerDevice = ModSettings.voiceSpeakerDevice;
        String newSpeakerDevice = speakerDevices.isEmpty() ? "" : speakerDevices.get(selectedSpeaker);

        // Save to mod settings
        ModSettings.voiceInputVolume = inputVolume;
        ModSettings.voiceOutputVolume = outputVolume;
        ModSettings.voiceMicDevice = micDevices.isEmpty() ? "" : micDevices.get(selectedMic);
        ModSettings.voiceSpeakerDevice = newSpeakerDevice;
        // Volumes and both device names are written before save, so the file holds all four
        // together.
        ModSettings.save();

        // Reinitialize playback when the speaker device changed
        if (!Objects.equals(oldSpeakerDevice, newSpeakerDevice)) {
            VoicechatClientState.get().reinitPlayback();
        }

        // Passing null leaves this screen and returns to the game view.
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the title and hint, and the widgets last through super, so the
        // widgets draw over the text.
        this.m_280273_(graphics);
        int centerX = this.f_96543_ / 2;
        int startY = 40;
        int spacing = 28;

        // Title
        graphics.m_280137_(this.f_96547_, "§e§lVoice Chat Settings", centerX, startY - 16, 0xFFFFFF);

        // Hint text
        graphics.m_280137_(this.f_96547_, "§7Click device names to cycle. Adjust sliders for volume.",
                centerX, startY + spacing * 3 + 4, 0x888888);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void m_7379_() {
        // Closing by any route, such as Escape, also saves, so edits are never dropped.
        saveAndClose();
    }

    /**
     * Opens the voice chat settings screen.
     */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new VoiceChatSettingsScreen());
    }

    /**
     * Custom slider widget with discrete steps and percentage display.
     */
    private class Slider extends AbstractSliderButton {
        private final float min;
        private final float max;
        private final float step;
        private final String formatStr;
        private final Consumer<Float> setter;

        Slider(int x, int y, int w, int h, float min, float max, float step,
               float initial, String formatStr, Consumer<Float> setter) {
            // The initial position is normalised: an initial value of 1.0 gives (1.0 - 0.25) /
            // 1.75 ≈ 0.4286.
            super(x, y, w, h, Component.m_237119_(), (initial - min) / (max - min));
            this.min = min;
            this.max = max;
            this.step = step;
            this.formatStr = formatStr;
            this.setter = setter;
            // Called once here so that the label shows the starting value before any drag.
            this.m_5695_();
        }

        @Override
        public void m_5695_() {
            float v = denormalize(this.f_93577_);
            // The value is multiplied by 100 for percent display: 1.25 becomes "Input Vol: 125%".
            this.m_93666_(Component.m_237113_(String.format(formatStr, v * 100f)));
        }

        @Override
        protected void m_5697_() {
            // Pushes the snapped value to the owning screen through the setter lambda.
            setter.accept(denormalize(this.f_93577_));
        }

        private float denormalize(double n) {
            float raw = (float) (min + n * (max - min));
            // Snap to step
            raw = Math.round(raw / step) * step;
            return Math.max(min, Math.min(max, raw));
        }
    }
}
