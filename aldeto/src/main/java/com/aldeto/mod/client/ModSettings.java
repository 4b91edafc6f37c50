/*
 * Holds the client's shortcut, scale, HUD layout and voice settings in static fields, and persists
 * them to a properties file under the client directory. load() reads the file, falling back to
 * per-field defaults for missing or unparsable values, or writes the defaults with save() when no
 * file exists yet. When the file's relative-mode flag is not true, load converts stored HUD pixel
 * positions to normalized coordinates and saves again at once, so the conversion happens once per
 * file. getKeyName turns the integer key codes kept in COMBOS into display labels.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.AldeToMod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public class ModSettings {

    /**
     * Cached config path, filled in on the first getConfigFile call that finds the client ready.
     */
    private static File configFile = null;

    /**
     * Returns null without caching while the client instance or its f_91069_ field is null, so a
     * later call can try again; after that the same File is reused.
     */
    private static File getConfigFile() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91069_ == null) {
            return null;
        }
        if (configFile == null) {
            configFile = new File(mc.f_91069_, "config/aldeto_shortcuts.properties");
        }
        return configFile;
    }

    // Default mapping for combos: {first key, second key}
    // A second key of 0 means a single-key combo; otherwise the first key is a modifier (e.g. 340 for LShift).
    public static int[][] COMBOS = new int[15][2];
    static {
        // Slots 0-4 hold the five activation keys alone, 5-9 pair them with code 340 and 10-14
        // with code 341, so slot 5 + i and slot 10 + i share the key in slot i.
        int[] activationKeys = { 90, 88, 67, 86, 66 };
        for (int i = 0; i < 5; i++) {
            COMBOS[i] = new int[]{activationKeys[i], 0};             // normal
            COMBOS[5 + i] = new int[]{340, activationKeys[i]};       // shift
            COMBOS[10 + i] = new int[]{341, activationKeys[i]};      // ctrl
        }
    }

    /**
     * 100.0 is both the initial value and the value load falls back to when the stored text does
     * not parse.
     */
    public static float powerScale = 100.0f;
    public static float speedScale = 100.0f;

    // Normalized [-1.0, 1.0] positions relative to screen center (0,0 = center)
    public static float hudStatusX    = Float.NaN;
    /**
     * NaN marks a position that was never set; save writes it as an empty string and load reads an
     * empty string back as NaN.
     */
    public static float hudStatusY    = Float.NaN;
    /**
     * -1 marks a size that was never set; load also falls back to -1 on an empty or unparsable
     * value.
     */
    public static int   hudStatusW    = -1;
    public static int   hudStatusH    = -1;
    public static float hudSkillX     = Float.NaN;
    public static float hudSkillY     = Float.NaN;
    public static int   hudSkillW     = -1;
    public static int   hudSkillH     = -1;
    public static float hudAppraisalX = Float.NaN;
    public static float hudAppraisalY = Float.NaN;
    public static int   hudAppraisalW = -1;
    public static int   hudAppraisalH = -1;
    public static float hudAudioRadarX = Float.NaN;
    public static float hudAudioRadarY = Float.NaN;
    public static int   hudAudioRadarW = -1;
    public static int   hudAudioRadarH = -1;

    /** true = saved values are normalized (-1..1), false = old pixel values, need migration */
    public static boolean hudRelativeMode = false;

    // Voice settings
    public static float voiceInputVolume = 1.0f;
    public static float voiceOutputVolume = 1.0f;
    /**
     * Empty device names are kept as-is through both load and save.
     */
    public static String voiceMicDevice = "";
    public static String voiceSpeakerDevice = "";

    /**
     * When the path is unknown or the file is missing, save() is called instead; with an unknown
     * path it returns at once, so nothing is read or written.
     */
    public static void load() {
        File cfgFile = getConfigFile();
        if (cfgFile == null || !cfgFile.exists()) {
            save();
            return;
        }
        // A failure that no inner catch handles, such as a bad number in a combo entry, lands in
        // the outer catch and is only logged; fields already assigned keep their new values and
        // later ones keep their previous values.
        try (InputStream is = new FileInputStream(cfgFile)) {
            Properties prop = new Properties();
            prop.load(is);
            // For example "340,90" gives {340, 90}, while "90" gives {90, 0}, a single-key combo.
            // A missing or empty entry leaves that slot's current value untouched.
            for (int i = 0; i < 15; i++) {
                String val = prop.getProperty("combo_" + i, "");
                if (!val.isEmpty()) {
                    String[] parts = val.split(",");
                    if (parts.length >= 1) COMBOS[i][0] = Integer.parseInt(parts[0]);
                    if (parts.length >= 2) COMBOS[i][1] = Integer.parseInt(parts[1]);
                    else COMBOS[i][1] = 0;
                }
            }
            String powerStr = prop.getProperty("powerScale", "100.0");
            String speedStr = prop.getProperty("speedScale", "100.0");
            // Each scale is parsed separately, so one bad value does not reset the other.
            try {
                powerScale = Float.parseFloat(powerStr);
            } catch (NumberFormatException e) {
                powerScale = 100.0f;
            }
            try {
                speedScale = Float.parseFloat(speedStr);
            } catch (NumberFormatException e) {
                speedScale = 100.0f;
            }
            
            // A missing key yields the text "-1" and so the value -1.0f, not NaN; only an empty or
            // unparsable string becomes NaN.
            try {
                String s = prop.getProperty("hudStatusX", "-1");
                hudStatusX = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudStatusX = Float.NaN; }
            try {
                String s = prop.getProperty("hudStatusY", "-1");
                hudStatusY = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudStatusY = Float.NaN; }
            try {
                String s = prop.getProperty("hudSkillX", "-1");
                hudSkillX = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudSkillX = Float.NaN; }
            try {
                String s = prop.getProperty("hudSkillY", "-1");
                hudSkillY = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudSkillY = Float.NaN; }
            try {
                String s = prop.getProperty("hudAppraisalX", "-1");
                hudAppraisalX = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudAppraisalX = Float.NaN; }
            try {
                String s = prop.getProperty("hudAppraisalY", "-1");
                hudAppraisalY = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudAppraisalY = Float.NaN; }
            // Sizes follow the same pattern with integers: an empty string, a missing key (text
            // "-1") or unparsable text all end up as -1.
            try {
                String s = prop.getProperty("hudStatusW", "-1");
                hudStatusW = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudStatusW = -1; }
            try {
                String s = prop.getProperty("hudStatusH", "-1");
                hudStatusH = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudStatusH = -1; }
            try {
                String s = prop.getProperty("hudSkillW", "-1");
                hudSkillW = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudSkillW = -1; }
            try {
                String s = prop.getProperty("hudSkillH", "-1");
                hudSkillH = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudSkillH = -1; }
            try {
                String s = prop.getProperty("hudAppraisalW", "-1");
                hudAppraisalW = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudAppraisalW = -1; }
            try {
                String s = prop.getProperty("hudAppraisalH", "-1");
                hudAppraisalH = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudAppraisalH = -1; }

            try {
                String s = prop.getProperty("hudAudioRadarX", "-1");
                hudAudioRadarX = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudAudioRadarX = Float.NaN; }
            try {
                String s = prop.getProperty("hudAudioRadarY", "-1");
                hudAudioRadarY = s.isEmpty() ? Float.NaN : Float.parseFloat(s);
            } catch(NumberFormatException e){ hudAudioRadarY = Float.NaN; }
            try {
                String s = prop.getProperty("hudAudioRadarW", "-1");
                hudAudioRadarW = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudAudioRadarW = -1; }
            try {
                String s = prop.getProperty("hudAudioRadarH", "-1");
                hudAudioRadarH = s.isEmpty() ? -1 : Integer.parseInt(s);
            } catch(NumberFormatException e){ hudAudioRadarH = -1; }

            // Voice settings
            try {
                // Volumes default to 1.0 both when the key is missing and when its text does not
                // parse.
                String s = prop.getProperty("voiceInputVolume", "1.0");
                voiceInputVolume = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                voiceInputVolume = 1.0f;
            }
            try {
                String s = prop.getProperty("voiceOutputVolume", "1.0");
                voiceOutputVolume = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                voiceOutputVolume = 1.0f;
            }
            voiceMicDevice = prop.getProperty("voiceMicDevice", "");
            voiceSpeakerDevice = prop.getProperty("voiceSpeakerDevice", "");

            // Migration: old configs stored pixel values — convert to normalized if detected
            hudRelativeMode = Boolean.parseBoolean(prop.getProperty("hudRelativeMode", "false"));
            // Any stored value other than "true", or no value at all, counts as old pixel data.
            // After migrating, the flag is set and saved so the next load skips this branch.
            if (!hudRelativeMode) {
                migrateAbsoluteToRelative();
                hudRelativeMode = true;
                save(); // persist converted values immediately
            }

        } catch (Exception e) {
            AldeToMod.LOGGER.error("Failed to load mod shortcuts", e);
        }
    }

    /**
     * Rewrites the whole file from the current static values. Errors are logged, not thrown, so
     * callers cannot tell whether the write succeeded.
     */
    public static void save() {
        File cfgFile = getConfigFile();
        if (cfgFile == null) return;
        try {
            // Creates the config directory on first save; the result is ignored, and a failure
            // surfaces as an exception when the stream is opened.
            cfgFile.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(cfgFile)) {
                Properties prop = new Properties();
                for (int i = 0; i < 15; i++) {
                    // Always writes both numbers, e.g. "90,0" for a single key, which is the
                    // format load splits on the comma.
                    prop.setProperty("combo_" + i, COMBOS[i][0] + "," + COMBOS[i][1]);
                }
                prop.setProperty("powerScale", String.valueOf(powerScale));
                prop.setProperty("speedScale", String.valueOf(speedScale));
                // NaN positions are written as empty strings so that load maps them back to NaN.
                prop.setProperty("hudStatusX",    Float.isNaN(hudStatusX)    ? "" : String.valueOf(hudStatusX));
                prop.setProperty("hudStatusY",    Float.isNaN(hudStatusY)    ? "" : String.valueOf(hudStatusY));
                prop.setProperty("hudSkillX",     Float.isNaN(hudSkillX)     ? "" : String.valueOf(hudSkillX));
                prop.setProperty("hudSkillY",     Float.isNaN(hudSkillY)     ? "" : String.valueOf(hudSkillY));
                prop.setProperty("hudAppraisalX", Float.isNaN(hudAppraisalX) ? "" : String.valueOf(hudAppraisalX));
                prop.setProperty("hudAppraisalY", Float.isNaN(hudAppraisalY) ? "" : String.valueOf(hudAppraisalY));
                prop.setProperty("hudAudioRadarX", Float.isNaN(hudAudioRadarX) ? "" : String.valueOf(hudAudioRadarX));
                prop.setProperty("hudAudioRadarY", Float.isNaN(hudAudioRadarY) ? "" : String.valueOf(hudAudioRadarY));
                prop.setProperty("hudStatusW",    String.valueOf(hudStatusW));
                prop.setProperty("hudStatusH",    String.valueOf(hudStatusH));
                prop.setProperty("hudSkillW",     String.valueOf(hudSkillW));
                prop.setProperty("hudSkillH",     String.valueOf(hudSkillH));
                prop.setProperty("hudAppraisalW", String.valueOf(hudAppraisalW));
                prop.setProperty("hudAppraisalH", String.valueOf(hudAppraisalH));
                prop.setProperty("hudAudioRadarW", String.valueOf(hudAudioRadarW));
                prop.setProperty("hudAudioRadarH", String.valueOf(hudAudioRadarH));
                // Written as "true" after a migration, which stops load from converting the
                // positions a second time.
                prop.setProperty("hudRelativeMode", String.valueOf(hudRelativeMode));
                // Voice settings
                prop.setProperty("voiceInputVolume", String.valueOf(voiceInputVolume));
                prop.setProperty("voiceOutputVolume", String.valueOf(voiceOutputVolume));
                prop.setProperty("voiceMicDevice", voiceMicDevice);
                prop.setProperty("voiceSpeakerDevice", voiceSpeakerDevice);
                prop.store(os, "Kumo Desu Mod Settings");
            }
        } catch (Exception e) {
            AldeToMod.LOGGER.error("Failed to save mod shortcuts", e);
        }
    }

    /**
     * Code 0 is the "no second key" value in COMBOS and gets an empty label. The negative codes
     * -101 and -102 are scroll labels and are checked before any GLFW lookup.
     */
    public static String getKeyName(int key) {
        if (key == 0) return "";
        if (key == -101) return "SCRL-UP";
        if (key == -102) return "SCRL-DN";
        // Because 0 returns earlier, only codes 1 to 7 get a "MOUSE n" label.
        if (key >= 0 && key <= 7) return "MOUSE " + key;
        
        // GLFW returns null for keys without a printable name, such as modifiers; in that case the
        // switch below supplies a label.
        String name = GLFW.glfwGetKeyName(key, 0);
        if (name != null) return name.toUpperCase();
        
        // Anything not listed here falls back to "KEY " plus the raw code.
        switch (key) {
            case 32: return "SPACE";
            case 258: return "TAB";
            case 280: return "CAPS";
            case 340: return "L-SHIFT";
            case 341: return "L-CTRL";
            case 342: return "L-ALT";
            case 344: return "R-SHIFT";
            case 345: return "R-CTRL";
            case 346: return "R-ALT";
            case 257: return "ENTER";
            case 259: return "BACK";
            default: return "KEY " + key;
        }
    }

    /** Converts an absolute pixel offset to a normalized [-1,1] coordinate. */
    private static float pixelToRelative(int pixel, int screenDim) {
        // A zero or negative dimension maps to the centre (0) instead of dividing by zero.
        if (screenDim <= 0) return 0f;
        // Maps 0..screenDim onto -1..1; for example, pixel 480 on a width of 960 gives 2*480/960 -
        // 1 = 0, and pixel 0 gives -1.
        return 2.0f * pixel / screenDim - 1.0f;
    }

    /** Converts any absolute pixel values stored by old versions to normalized coords. */
    private static void migrateAbsoluteToRelative() {
        // Does nothing when the client or its window is not available, leaving the stored values
        // as they are.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) return;
        // sw and sh are the two dimensions passed as screenDim for X and Y values respectively.
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // NaN fails every comparison and -1 is not above -1, so unset values are skipped. The
        // (int) cast drops the fraction, e.g. 480.7 is converted as 480.
        if (hudStatusX > -1f)    hudStatusX    = pixelToRelative((int)hudStatusX,    sw);
        if (hudStatusY > -1f)    hudStatusY    = pixelToRelative((int)hudStatusY,    sh);
        if (hudSkillX > -1f)     hudSkillX     = pixelToRelative((int)hudSkillX,     sw);
        if (hudSkillY > -1f)     hudSkillY     = pixelToRelative((int)hudSkillY,     sh);
        if (hudAppraisalX > -1f) hudAppraisalX = pixelToRelative((int)hudAppraisalX, sw);
        if (hudAppraisalY > -1f) hudAppraisalY = pixelToRelative((int)hudAppraisalY, sh);
        if (hudAudioRadarX > -1f) hudAudioRadarX = pixelToRelative((int)hudAudioRadarX, sw);
        if (hudAudioRadarY > -1f) hudAudioRadarY = pixelToRelative((int)hudAudioRadarY, sh);
    }
}
