/*
 * Lists the newest PNG files in the screenshots folder under the client's f_91069_ directory as
 * name and modification-time entries. getRecentScreenshots filters, sorts newest first and trims
 * to the requested count. Each entry formats its time with one shared formatter.
 */
package com.aldeto.mod.client;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * 截图管理器
 * 获取和管理客户端截图
 */
public class ScreenshotManager {

    /**
     * One formatter instance serves every entry's getTimestamp, using pattern yyyy-MM-dd HH:mm:ss
     * in the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 截图条目
     */
    public static class ScreenshotEntry {
        public final String fileName;
        public final long lastModified;

        public ScreenshotEntry(String fileName, long lastModified) {
            this.fileName = fileName;
            this.lastModified = lastModified;
        }

        public String getTimestamp() {
            return DATE_FORMAT.format(new Date(lastModified));
        }
    }

    /**
     * 获取最近的截图列表
     * @param maxCount 最大数量
     * @return 截图列表 (按时间倒序)
     */
    public static List<ScreenshotEntry> getRecentScreenshots(int maxCount) {
        File screenshotsDir = getScreenshotsDir();

        if (!screenshotsDir.exists() || !screenshotsDir.isDirectory()) {
            return Collections.emptyList();
        }

        // Names are lowercased before the check, so .PNG and .png both match; all other files are
        // left out.
        File[] files = screenshotsDir.listFiles((dir, name) ->
            name.toLowerCase().endsWith(".png")
        );

        // listFiles returns null on an I/O error, which is treated the same as an empty folder.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        // 按修改时间降序排序
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // 取最近的几张
        List<ScreenshotEntry> entries = new ArrayList<>();
        // Math.min caps the loop at the number of files, so maxCount 5 with 3 PNGs gives all 3,
        // newest first. A maxCount of zero or less gives an empty list.
        for (int i = 0; i < Math.min(maxCount, files.length); i++) {
            entries.add(new ScreenshotEntry(files[i].getName(), files[i].lastModified()));
        }

        return entries;
    }

    /**
     * 获取截图目录
     */
    public static File getScreenshotsDir() {
        return new File(Minecraft.m_91087_().f_91069_, "screenshots");
    }
}
