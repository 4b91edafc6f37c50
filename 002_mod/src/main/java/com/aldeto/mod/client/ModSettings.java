/*
 * Keeps the client's shortcut combos, two scale values and the position and size of four HUD
 * panels in public static fields, and stores them in a properties file under the game directory.
 * The static block fills in the default combos. load() copies values from the file into the
 * fields, and save() writes every field back out. The file location is worked out lazily and
 * cached, so it only resolves once the Minecraft instance and its f_91069_ are available. Until
 * then load() and save() do nothing. If the file is missing, load() calls save(), which writes the
 * current defaults so later loads can find them.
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

/**
 * AldeTo 模组的客户端持久化配置
 */
public class ModSettings {
    /**
     * Cached config path. It stays null, and getConfigFile() tries again on each call, while the
     * Minecraft instance or its f_91069_ is null.
     */
    private static File configFile = null;
    
    private static File getConfigFile() {
        if (configFile == null) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91069_ != null) {
                // The path is relative to f_91069_, so the file sits at
                // config/aldeto_shortcuts.properties inside that directory.
                configFile = new File(mc.f_91069_, "config/aldeto_shortcuts.properties");
            }
        }
        return configFile;
    }
    
    // GLFW 键盘和鼠标滚轮数值存放处。
    public static int[][] COMBOS = new int[15][2];

    /**
     * Both scales are saved as float text. On load, a value that cannot be parsed falls back to
     * 100.0 on its own, without touching the other fields.
     */
    public static float powerScale = 100.0F;
    public static float speedScale = 100.0F;

    // HUD 位置和尺寸 (-1 表示使用默认值或自动推算)
    public static int hudStatusX = -1;
    public static int hudStatusY = -1;
    public static int hudStatusW = -1;
    public static int hudStatusH = -1;

    public static int hudSkillX = -1;
    public static int hudSkillY = -1;
    public static int hudSkillW = -1;
    public static int hudSkillH = -1;

    public static int hudAppraisalX = -1;
    public static int hudAppraisalY = -1;
    public static int hudAppraisalW = -1;
    public static int hudAppraisalH = -1;

    public static int hudAudioRadarX = -1;
    public static int hudAudioRadarY = -1;
    public static int hudAudioRadarW = -1;
    public static int hudAudioRadarH = -1;

    // -101 表示鼠标滚轮向上，-102 表示鼠标滚轮向下
    static {
        // Row layout of COMBOS: slot 0 holds the first key and slot 1 the second, where 0 means
        // none. For example, COMBOS[7] becomes {GLFW_KEY_LEFT_SHIFT, GLFW_KEY_C} and COMBOS[12]
        // becomes {GLFW_KEY_RIGHT_CONTROL, GLFW_KEY_C}.
        int[] activationKeys = {
            GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C,
            GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B
        };
        // Five passes fill all 15 rows. That matches the 15 used by the loops in load() and
        // save().
        for (int i = 0; i < 5; i++) {
            COMBOS[i] = new int[]{activationKeys[i], 0}; // 5个基础组合
            COMBOS[5 + i] = new int[]{GLFW.GLFW_KEY_LEFT_SHIFT, activationKeys[i]}; // 5个 Shift 修饰组合
            COMBOS[10 + i] = new int[]{GLFW.GLFW_KEY_RIGHT_CONTROL, activationKeys[i]}; // 5个 Ctrl 修饰组合
        }
    }

    public static void load() {
        File cfgFile = getConfigFile();
        if (cfgFile == null || !cfgFile.exists()) {
            // A missing file is created with the current values. When cfgFile is null, save()
            // returns at once and nothing is written.
            save();
            return;
        }
        try (InputStream is = new FileInputStream(cfgFile)) {
            Properties prop = new Properties();
            prop.load(is);
            for (int i = 0; i < 15; i++) {
                // A combo key that is absent or empty leaves that row as it is, either the static
                // default or the value from an earlier load.
                String val = prop.getProperty("combo_" + i, "");
                if (!val.isEmpty()) {
                    // Each value has the form "first,second". A lone "90" sets slot 0 to 90 and
                    // slot 1 to 0, and any parts after the second are ignored. A value that is not
                    // a number throws past this loop to the outer catch, so later rows, the scales
                    // and the HUD fields keep their current values.
                    String[] parts = val.split(",");
                    if (parts.length >= 1) COMBOS[i][0] = Integer.parseInt(parts[0]);
                    if (parts.length >= 2) COMBOS[i][1] = Integer.parseInt(parts[1]);
                    else COMBOS[i][1] = 0;
                }
            }

            String powerStr = prop.getProperty("powerScale", "100.0");
            String speedStr = prop.getProperty("speedScale", "100.0");
            // Each field has its own try, so one bad value resets only that field.
            try { powerScale = Float.parseFloat(powerStr); } catch (NumberFormatException e) { powerScale = 100.0F; }
            try { speedScale = Float.parseFloat(speedStr); } catch (NumberFormatException e) { speedScale = 100.0F; }

            // For each HUD field, a missing key, an empty string or text that cannot be parsed all
            // give -1. Unlike the combos, the field is reset, not kept.
            try { String s = prop.getProperty("hudStatusX", "-1"); hudStatusX = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudStatusX = -1; }
            try { String s = prop.getProperty("hudStatusY", "-1"); hudStatusY = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudStatusY = -1; }
            try { String s = prop.getProperty("hudSkillX", "-1"); hudSkillX = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudSkillX = -1; }
            try { String s = prop.getProperty("hudSkillY", "-1"); hudSkillY = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudSkillY = -1; }
            try { String s = prop.getProperty("hudAppraisalX", "-1"); hudAppraisalX = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAppraisalX = -1; }
            try { String s = prop.getProperty("hudAppraisalY", "-1"); hudAppraisalY = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAppraisalY = -1; }

            try { String s = prop.getProperty("hudStatusW", "-1"); hudStatusW = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudStatusW = -1; }
            try { String s = prop.getProperty("hudStatusH", "-1"); hudStatusH = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudStatusH = -1; }
            try { String s = prop.getProperty("hudSkillW", "-1"); hudSkillW = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudSkillW = -1; }
            try { String s = prop.getProperty("hudSkillH", "-1"); hudSkillH = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudSkillH = -1; }
            try { String s = prop.getProperty("hudAppraisalW", "-1"); hudAppraisalW = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAppraisalW = -1; }
            try { String s = prop.getProperty("hudAppraisalH", "-1"); hudAppraisalH = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAppraisalH = -1; }

            try { String s = prop.getProperty("hudAudioRadarX", "-1"); hudAudioRadarX = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAudioRadarX = -1; }
            try { String s = prop.getProperty("hudAudioRadarY", "-1"); hudAudioRadarY = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAudioRadarY = -1; }
            try { String s = prop.getProperty("hudAudioRadarW", "-1"); hudAudioRadarW = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAudioRadarW = -1; }
            try { String s = prop.getProperty("hudAudioRadarH", "-1"); hudAudioRadarH = s.isEmpty() ? -1 : Integer.parseInt(s); } catch (NumberFormatException e) { hudAudioRadarH = -1; }
        } catch (Exception e) {
            // Any read failure, or a bad combo value, ends up here. Fields assigned before the
            // failure keep their new values.
            AldeToMod.LOGGER.error("Failed to load mod shortcuts", e);
        }
    }

    /**
     * Rebuilds the whole file from the fields: 15 combo entries, 2 scales and 16 HUD integers.
     * Properties does not keep insertion order, so the key order in the file can differ from the
     * order of the calls.
     */
    public static void save() {
        File cfgFile = getConfigFile();
        if (cfgFile == null) return;
        
        try {
            // Creates the config directory if it is absent. If the directory cannot be made, the
            // stream below throws and the catch logs the error.
            cfgFile.getParentFile().mkdirs();
            // Opening the stream truncates the file, so any key not set below is dropped from it.
            try (OutputStream os = new FileOutputStream(cfgFile)) {
                Properties prop = new Properties();
                for (int i = 0; i < 15; i++) {
                    // Uses the same "first,second" form that load() splits. For example, row 10 by
                    // default is written as the right-control code followed by the Z code.
                    prop.setProperty("combo_" + i, COMBOS[i][0] + "," + COMBOS[i][1]);
                }
                
                prop.setProperty("powerScale", String.valueOf(powerScale));
                prop.setProperty("speedScale", String.valueOf(speedScale));

                prop.setProperty("hudStatusX", String.valueOf(hudStatusX));
                prop.setProperty("hudStatusY", String.valueOf(hudStatusY));
                prop.setProperty("hudSkillX", String.valueOf(hudSkillX));
                prop.setProperty("hudSkillY", String.valueOf(hudSkillY));
                prop.setProperty("hudAppraisalX", String.valueOf(hudAppraisalX));
                prop.setProperty("hudAppraisalY", String.valueOf(hudAppraisalY));

                prop.setProperty("hudStatusW", String.valueOf(hudStatusW));
                prop.setProperty("hudStatusH", String.valueOf(hudStatusH));
                prop.setProperty("hudSkillW", String.valueOf(hudSkillW));
                prop.setProperty("hudSkillH", String.valueOf(hudSkillH));
                prop.setProperty("hudAppraisalW", String.valueOf(hudAppraisalW));
                prop.setProperty("hudAppraisalH", String.valueOf(hudAppraisalH));

                prop.setProperty("hudAudioRadarX", String.valueOf(hudAudioRadarX));
                prop.setProperty("hudAudioRadarY", String.valueOf(hudAudioRadarY));
                prop.setProperty("hudAudioRadarW", String.valueOf(hudAudioRadarW));
                prop.setProperty("hudAudioRadarH", String.valueOf(hudAudioRadarH));
                
                // The string is written as a comment header at the top of the file.
                prop.store(os, "Kumo Desu Mod Settings");
            }
        } catch (Exception e) {
            AldeToMod.LOGGER.error("Failed to save mod shortcuts", e);
        }
    }

    /**
     * Turns a stored code into a display label. Special values are checked first: 0 gives "", -101
     * and -102 give the scroll labels, and codes up to 7 give mouse buttons. Next comes GLFW's
     * layout-dependent name, then the manual table, and anything left over becomes "KEY <code>".
     */
    public static String getKeyName(int key) {
        if (key == 0) return ""; // 表示没有按住修饰符
        if (key == -101) return "SCRL-UP";
        if (key == -102) return "SCRL-DN";
        // Because 0 has already returned, this branch covers 1 to 7. For example, 3 becomes "MOUSE
        // 3".
        if (key >= 0 && key <= 7) return "MOUSE " + key; // 鼠标按键
        
        // GLFW returns a name only for printable keys, so "z" becomes "Z". For modifiers and other
        // non-printable keys it returns null, and the switch below handles them.
        String name = GLFW.glfwGetKeyName(key, 0);
        if (name != null) return name.toUpperCase();
        
        // 常见不可打印按键的手工映射
        switch (key) {
            case GLFW.GLFW_KEY_LEFT_CONTROL: return "L-CTRL";
            case GLFW.GLFW_KEY_LEFT_SHIFT: return "L-SHIFT";
            case GLFW.GLFW_KEY_LEFT_ALT: return "L-ALT";
            case GLFW.GLFW_KEY_RIGHT_CONTROL: return "R-CTRL";
            case GLFW.GLFW_KEY_RIGHT_SHIFT: return "R-SHIFT";
            case GLFW.GLFW_KEY_RIGHT_ALT: return "R-ALT";
            case GLFW.GLFW_KEY_ENTER: return "ENTER";
            case GLFW.GLFW_KEY_TAB: return "TAB";
            case GLFW.GLFW_KEY_BACKSPACE: return "BACK";
            case GLFW.GLFW_KEY_CAPS_LOCK: return "CAPS";
            case GLFW.GLFW_KEY_SPACE: return "SPACE";
            // Any code not handled above shows its raw number. For example, GLFW_KEY_F1 becomes
            // "KEY 290".
            default: return "KEY " + key;
        }
    }
}
