/*
 * Persists the minimap's position and size in a properties file inside the directory given by
 * Minecraft.m_91087_().f_91069_. Position is stored as two anchors, each the fraction of the free
 * space left after subtracting size from the screen dimension, so the map keeps its relative place
 * when the window is resized. getInstance loads the file once on first use, and save writes all
 * three values back. Example: anchorX 1.0, screen width 854 and size 100 give x = 754, flush
 * against the right edge.
 */
package com.aldeto.mod.client.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * 小地图位置设置 —— 基于配置文件持久化
 * <p>
 * 锚点模型：存储 0~1 的相对位置（相对于屏幕中去掉小地图大小后的剩余空间）。
 * 窗口大小变化时小地图仍保持在相同的相对位置。
 * </p>
 */
public class MinimapSettings {

    private static final String FILE_NAME = "aldeto_minimap.properties";
    private static MinimapSettings instance;

    /** 水平锚点 [0.0=左, 1.0=右] */
    private float anchorX = 1.0f;
    /** 垂直锚点 [0.0=上, 1.0=下] */
    private float anchorY = 0.0f;

    /** 小地图大小 (px) */
    private int size = 100;

    private MinimapSettings() {
    }

    public static MinimapSettings getInstance() {
        if (instance == null) {
            instance = new MinimapSettings();
            instance.load();
        }
        return instance;
    }

    /** 根据当前屏幕宽度计算小地图 X 像素位置 */
    public int getPixelX(int screenWidth) {
        // Example: anchorX 0.5, width 854, size 100 gives round(0.5 * 754) = 377.
        return Math.round(anchorX * (screenWidth - size));
    }

    /** 根据当前屏幕高度计算小地图 Y 像素位置 */
    public int getPixelY(int screenHeight) {
        return Math.round(anchorY * (screenHeight - size));
    }

    public int getSize() {
        return size;
    }

    /**
     * 设置小地图坐标（自动裁剪到屏幕范围内并转换为锚点模型）
     */
    public void setPixelPos(int px, int py, int screenWidth, int screenHeight) {
        // Clamps first, then converts. Example: px 377 on width 854 with size 100 gives anchorX
        // 0.5. When the screen is not larger than size, the anchor is 0 to avoid dividing by zero.
        px = Math.max(0, Math.min(screenWidth - size, px));
        py = Math.max(0, Math.min(screenHeight - size, py));
        anchorX = (screenWidth - size) > 0 ? (float) px / (screenWidth - size) : 0f;
        anchorY = (screenHeight - size) > 0 ? (float) py / (screenHeight - size) : 0f;
    }

    public void setSize(int newSize) {
        // Valid range is 50 to 300; e.g. 400 becomes 300 and 10 becomes 50.
        this.size = Math.max(50, Math.min(300, newSize));
    }

    /**
     * 保存到配置文件
     */
    public void save() {
        File f = getFile();
        Properties p = new Properties();
        p.setProperty("anchorX", String.valueOf(anchorX));
        p.setProperty("anchorY", String.valueOf(anchorY));
        p.setProperty("size", String.valueOf(size));

        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, "Aldeto Minimap Settings");
        } catch (IOException e) {
            // 在客户端不需要高调报错，静默即可
        }
    }

    /**
     * 从配置文件加载（不存在则使用默认值）
     */
    private void load() {
        File f = getFile();
        // With no file the defaults hold: anchor 1.0, 0.0 and size 100, which puts the map in the
        // top-right corner.
        if (!f.exists()) return;

        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
            // Keys are parsed in order, so a bad value later on leaves the earlier keys already
            // assigned and the rest at their defaults.
            anchorX = Float.parseFloat(p.getProperty("anchorX", "1.0"));
            anchorY = Float.parseFloat(p.getProperty("anchorY", "0.0"));
            size = Integer.parseInt(p.getProperty("size", "100"));
        } catch (Exception e) {
            // 读取失败静默回退默认值
        }
    }

    private File getFile() {
        return new File(Minecraft.m_91087_().f_91069_, FILE_NAME);
    }

}
