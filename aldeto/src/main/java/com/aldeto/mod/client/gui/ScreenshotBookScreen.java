/*
 * Pages through recent screenshots one at a time, showing each image above an editable note and
 * keeping the notes in a per-world text file. The setup method refetches the entry list and
 * textures, rebuilds the buttons and text box, and keeps notes in pageTexts keyed by file name,
 * reading the saved file only on its first call. Paging by button, mouse wheel or arrow key calls
 * saveText before changing currentPage and loadText after it, so the text box contents move into
 * and out of the map. The last override saves the current note, writes every note to disk and
 * closes the loaded textures.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.ScreenshotManager;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.perception.RecordSkill;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 记录簿 GUI - 浏览截图并为每张截图添加备注
 */
public class ScreenshotBookScreen extends Screen {

    /**
     * Maps a screenshot file name to the location its texture was registered under, and a name is
     * absent when its file was missing or failed to load, leaving that page without an image.
     */
    private final Map<String, ResourceLocation> loadedTextures = new HashMap<>();
    /**
     * Same keys as loadedTextures, kept so every texture can be closed when the screen is torn
     * down.
     */
    private final Map<String, DynamicTexture> dynamicTextures = new HashMap<>();
    /**
     * Entries from ScreenshotManager, at most getMaxBookImages() of them, refetched on every
     * setup, and currentPage indexes into this list.
     */
    private List<ScreenshotManager.ScreenshotEntry> entries;
    private int currentPage = 0;

    private EditBox textField;
    /**
     * The note of each screenshot, by file name, so a note stays with its screenshot when a newer
     * one moves the pages. Each is saved as a "file name, tab, note" line of the descriptions file.
     */
    private final Map<String, String> pageTexts = new HashMap<>();
    /**
     * Stays null without a world or player, or after a failed read, and saveDescriptions then
     * writes nothing.
     */
    private File descriptionsFile;

    public ScreenshotBookScreen() {
        super(Component.m_237113_("Record Book"));
    }

    @Override
    protected void m_7856_() {
        // The text box exists only after a first setup, so a null field marks the first call and a
        // later call keeps the current page.
        boolean firstInit = textField == null;
        // Stores the box contents under the old page before entries are refetched and currentPage
        // is clamped, and on the first call the null box makes this do nothing.
        saveText();
        int maxImages = getMaxBookImages();
        entries = ScreenshotManager.getRecentScreenshots(maxImages);
        // Clamps the kept page to the new list, e.g. page 4 with 3 entries becomes 2, and with no
        // entries it becomes 0.
        currentPage = firstInit ? 0 : Math.min(currentPage, Math.max(0, entries.size() - 1));

        File screenshotsDir = ScreenshotManager.getScreenshotsDir();
        for (ScreenshotManager.ScreenshotEntry entry : entries) {
            // Textures already loaded are kept across setups, so only screenshots new to the list
            // are read from disk.
            if (!loadedTextures.containsKey(entry.fileName)) {
                loadTexture(screenshotsDir, entry.fileName);
            }
        }

        // 导航按钮
        this.m_142416_(Button.m_253074_(Component.m_237113_("< Prev"), b -> {
            if (currentPage > 0) { saveText(); currentPage--; loadText(); }
        }).m_252987_(f_96543_ / 2 - 110, f_96544_ - 40, 60, 20).m_253136_()
        );
        this.m_142416_(Button.m_253074_(Component.m_237113_("Next >"), b -> {
            if (currentPage < entries.size() - 1) { saveText(); currentPage++; loadText(); }
        }).m_252987_(f_96543_ / 2 + 50, f_96544_ - 40, 60, 20).m_253136_()
        );
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_())
                .m_252987_(f_96543_ / 2 - 30, f_96544_ - 40, 60, 20).m_253136_()
        );

        // 文本输入框 - 取消聚焦时的背景和边框
        textField = new EditBox(f_96547_, 0, 0, 200, 14, Component.m_237113_("Note"));
        textField.m_94199_(200);
        textField.m_94182_(false);        // 关闭背景绘制
        textField.m_94202_(0xFFCCCCCC);    // 统一文字颜色
        textField.m_93692_(false);         // 初始不获得焦点
        this.m_7787_(textField);

        // Order matters: ensureSize gives every entry a slot, loadDescriptions fills in the saved
        // notes, and loadText then shows the current page.
        ensureSize();
        // Only the first setup reads the file, so later calls keep the in-memory notes, which may
        // hold edits not yet written out.
        if (firstInit) loadDescriptions();
        loadText();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        // With no screenshots only the message and buttons are drawn, since the page lookup below
        // needs at least one entry.
        if (entries.isEmpty()) {
            guiGraphics.m_280137_(f_96547_, "No screenshots found", f_96543_ / 2, f_96544_ / 2 - 10, 0xFFAAAAAA);
            super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        ScreenshotManager.ScreenshotEntry entry = entries.get(currentPage);
        // The image area is capped at 320x200 and kept 20 pixels narrower and 120 pixels shorter
        // than the screen, leaving room for the note and labels.
        int maxImgW = Math.min(320, this.f_96543_ - 40);
        int maxImgH = Math.min(200, this.f_96544_ - 120);
        int imgW = 0, imgH = 0, imgX = 0;
        int imgY = 20;

        ResourceLocation tex = loadedTextures.get(entry.fileName);
        if (tex != null) {
            // The image is fitted to a fixed 16:9 box rather than its own size, e.g. a 320x200
            // area has a ratio of 1.6, which is not above 1.78, so the width stays 320 and the
            // height becomes 180.
            float aspect = 16f / 9f;
            if ((float)maxImgW / maxImgH > aspect) {
                imgH = maxImgH;
                imgW = (int)(imgH * aspect);
            } else {
                imgW = maxImgW;
                imgH = (int)(imgW / aspect);
            }
            imgX = (f_96543_ - imgW) / 2;

            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            guiGraphics.m_280163_(tex, imgX, imgY, 0, 0, imgW, imgH, imgW, imgH);
            // Four one-pixel rectangles draw a grey border just outside the image.
            guiGraphics.m_280509_(imgX - 1, imgY - 1, imgX + imgW + 1, imgY, 0xFF888888);
            guiGraphics.m_280509_(imgX - 1, imgY + imgH, imgX + imgW + 1, imgY + imgH + 1, 0xFF888888);
            guiGraphics.m_280509_(imgX - 1, imgY, imgX, imgY + imgH, 0xFF888888);
            guiGraphics.m_280509_(imgX + imgW, imgY, imgX + imgW + 1, imgY + imgH, 0xFF888888);
        }

        // 文本框定位
        int tfWidth = Math.min(300, maxImgW);
        textField.m_252865_((f_96543_ - tfWidth) / 2);
        // When no texture is loaded imgH stays 0, so the box sits at y 26, just under the top
        // margin.
        textField.m_253211_(imgY + imgH + 6);
        textField.m_93674_(tfWidth);

        // 焦点判断：用户手动点击过输入框时，允许输入；否则后台同步
        if (textField.m_93696_()) {
            // 用户正在输入，保存内容
            pageTexts.put(entry.fileName, textField.m_94155_());
        } else {
            // 不是用户编辑时，加载当前页内容到输入框（翻页后显示旧内容）
            textField.m_94144_(pageTexts.getOrDefault(entry.fileName, ""));
        }
        textField.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // 页码与信息
        guiGraphics.m_280137_(f_96547_,
                (currentPage + 1) + " / " + entries.size(),
                f_96543_ / 2, f_96544_ - 60, 0xFFAAAAAA);
        // The section-sign codes grey out the timestamp and the file name in different shades.
        guiGraphics.m_280137_(f_96547_, "§7" + entry.getTimestamp(), f_96543_ / 2, f_96544_ - 72, 0xFF888888);
        guiGraphics.m_280137_(f_96547_, "§8" + entry.fileName, f_96543_ / 2, f_96544_ - 84, 0xFF666666);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling up goes back a page and scrolling down goes forward, and at either end the
        // event falls through to the parent.
        if (delta > 0 && currentPage > 0) { saveText(); currentPage--; loadText(); return true; }
        if (delta < 0 && currentPage < entries.size() - 1) { saveText(); currentPage++; loadText(); return true; }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 263 and 262 are the GLFW left and right arrow key codes, and they page only while the
        // note box is unfocused, so the arrows still move the cursor during editing.
        if (keyCode == 263 && !textField.m_93696_() && currentPage > 0) { saveText(); currentPage--; loadText(); return true; }
        if (keyCode == 262 && !textField.m_93696_() && currentPage < entries.size() - 1) { saveText(); currentPage++; loadText(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * 打开时不暂停游戏
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Gives every listed entry an empty note unless it already has one, so loadText always finds a
     * value for the current page.
     */
    private void ensureSize() { for (ScreenshotManager.ScreenshotEntry entry : entries) pageTexts.putIfAbsent(entry.fileName, ""); }
    /**
     * Both helpers do nothing without a text box or a valid page, which covers the first setup and
     * an empty list.
     */
    private void saveText() { if (textField != null && currentPage >= 0 && currentPage < entries.size()) pageTexts.put(entries.get(currentPage).fileName, textField.m_94155_()); }
    private void loadText() { if (textField != null && currentPage >= 0 && currentPage < entries.size()) textField.m_94144_(pageTexts.get(entries.get(currentPage).fileName)); }
    private void loadDescriptions() {
        // A tabbed line maps a file name to its note, so notes of screenshots not listed now also
        // stay in the map and are written back on save.
        descriptionsFile = getDescriptionsFile();
        if (descriptionsFile != null && descriptionsFile.exists()) {
            // A line without a tab, as the book saved notes by page before, is the note of the page
            // at its position. A read failure leaves every note empty and the file unwritten.
            try { List<String> lines = Files.readAllLines(descriptionsFile.toPath()); for (int i = 0; i < lines.size(); i++) { String line = lines.get(i); int tab = line.indexOf('\t'); if (tab >= 0) pageTexts.put(line.substring(0, tab), line.substring(tab + 1)); else if (i < entries.size()) pageTexts.put(entries.get(i).fileName, line); } }
            catch (Exception e) { descriptionsFile = null; }
        }
    }
    private void saveDescriptions() {
        // Writes one name-tab-note line per map entry, including notes of screenshots no longer
        // listed, and the line order follows HashMap iteration, not page order.
        if (descriptionsFile == null) return;
        try { descriptionsFile.getParentFile().mkdirs(); Files.write(descriptionsFile.toPath(), pageTexts.entrySet().stream().map(e -> e.getKey() + "\t" + e.getValue()).toList()); }
        catch (Exception e) { /* ignore */ }
    }
    private File getDescriptionsFile() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null without a player and world, which turns off both loading and saving of
        // notes.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        String worldId = "unknown";
        // The world id comes from the first of two sources that is non-null, else stays unknown,
        // and in the first one ':' and '.' become '_' so the value can be used in a file name.
        if (mc.m_91089_() != null) worldId = mc.m_91089_().f_105363_.replace(':', '_').replace('.', '_');
        else if (mc.m_91092_() != null) worldId = mc.m_91092_().m_129910_().m_5462_();
        // E.g. a world id w gives aldeto_data/screenshots/w_descriptions.txt under mc.f_91069_.
        return new File(new File(new File(mc.f_91069_, "aldeto_data"), "screenshots"), worldId + "_descriptions.txt");
    }

    private void loadTexture(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) return;
        try (FileInputStream fis = new FileInputStream(file)) {
            // The resource path drops .png and turns spaces into underscores, e.g. "a b.png"
            // becomes screenshot/a_b.
            ResourceLocation loc = new ResourceLocation("aldeto", "screenshot/" + fileName.replace(".png", "").replace(" ", "_"));
            NativeImage image = NativeImage.m_85058_(fis);
            DynamicTexture dt = new DynamicTexture(image);
            Minecraft.m_91087_().m_91097_().m_118495_(loc, dt);
            loadedTextures.put(fileName, loc);
            dynamicTextures.put(fileName, dt);
        } catch (Exception e) { /* ignore */ }
    }

    private int getMaxBookImages() {
        Minecraft mc = Minecraft.m_91087_();
        // The limit is 3 without a player, without spider data, or without a record skill above
        // level 0, and otherwise comes from RecordSkill for the skill's level.
        if (mc.f_91074_ == null) return 3;
        return SpiderCapability.getSpiderData(mc.f_91074_).map((PlayerSpiderData data) -> {
            SkillInstance si = data.getSkillInstance("record");
            return (si != null && si.getLevel() > 0) ? RecordSkill.getMaxBookImages(si.getLevel()) : 3;
        }).orElse(3);
    }

    @Override
    public void m_7861_() {
        // The current note goes into the map first so the written file includes edits made on this
        // page.
        saveText();
        saveDescriptions();
        // Closes each dynamic texture and clears both maps, so a later setup reloads every texture
        // from disk.
        for (DynamicTexture dt : dynamicTextures.values()) dt.close();
        dynamicTextures.clear();
        loadedTextures.clear();
    }
}
