/*
 * Lets the player move and resize four HUD boxes on a dimmed overlay, then writes the result into
 * ModSettings. m_7856_ builds one ElementData per HUDElement from saved values or from defaults
 * based on the window size. The render pass draws each box with a label and its size. The mouse
 * handlers share selectedElement: a press picks a corner to resize or a body to move, drags update
 * that box, and release drops the selection. Escape, a click on empty space and m_7379_ all run
 * saveAndClose, which copies every box into ModSettings, calls ModSettings.save and closes the
 * screen; R restores the defaults only in memory until then.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.ModSettings;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class HUDConfigScreen extends Screen {
    
    /**
     * Set by open to the screen it shows.
     */
    private static HUDConfigScreen INSTANCE;
    
    public enum HUDElement {
        STATUS,
        SKILL_HUD,
        APPRAISAL,
        AUDIO_RADAR
    }
    
    /**
     * Mutable state for one box: its rectangle in screen pixels plus the gesture state that the
     * press handler writes and the drag handler reads. dragOffsetX/Y hold the grab point relative
     * to x/y when moving, but the absolute press position when resizing.
     */
    public static class ElementData {
        public HUDElement element;
        public int x, y, width, height;
        public boolean isDragging;
        public boolean isResizing;
        public int activeCorner; // 当前拖拽的角索引 (0=左上, 1=右上, 2=左下, 3=右下, -1=无)
        public int dragOffsetX, dragOffsetY;
        public int anchorX, anchorY, anchorW, anchorH; // 缩放开始时的锚定状态
        public float aspectRatio; // 长宽比（resize 时保持不变）
        
        public ElementData(HUDElement element, int x, int y, int width, int height) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.isDragging = false;
            this.isResizing = false;
            this.activeCorner = -1;
            // Width over height, e.g. 92x49 gives about 1.88; a resize derives the height as the
            // new width divided by this.
            this.aspectRatio = (float)width / height;
        }
    }
    
    /**
     * Holds one entry per HUDElement once m_7856_ has run; list order is draw order, so later
     * entries paint over earlier ones and also win the hover and click tests.
     */
    private ArrayList<ElementData> elements = new ArrayList<>();
    /**
     * Box under an active press; set on press and cleared on release, so the gold highlight and
     * corner squares show only while the button is held.
     */
    private ElementData selectedElement = null;
    /**
     * Recomputed every frame by the render pass and used only to pick border and fill colours.
     */
    private ElementData hoveredElement = null;
    
    private static final int HANDLE_COLOR = 0xFF00FF88;
    /**
     * Same RGB as HANDLE_COLOR at lower alpha, for boxes that are neither hovered nor selected.
     */
    private static final int HANDLE_GHOST = 0x6600FF88;
    private static final int SELECTED_COLOR = 0xFFFFAA00;
    /**
     * Thickness in pixels of the four edge strips drawn inside each box.
     */
    private static final int BORDER_SIZE = 4;
    /**
     * Side of the corner squares, used both to draw the handles and in getCornerAt hit tests; both
     * extend 2 pixels outward past the box.
     */
    private static final int CORNER_SIZE = 12;
    
    public HUDConfigScreen() {
        super(Component.m_237113_("HUD Config"));
    }
    
    /**
     * Creates a fresh screen on each call, so elements is rebuilt from ModSettings instead of kept
     * from an earlier session.
     */
    public static void open() {
        INSTANCE = new HUDConfigScreen();
        Minecraft.m_91087_().m_91152_(INSTANCE);
    }
    
    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        
        // Build only once so that running this again keeps the current boxes and their unsaved
        // changes instead of adding a second set.
        if (!elements.isEmpty()) return;
        
        // Status HUD - 使用保存值或默认值
        // 默认原始尺寸: 92x49
        int statusDefaultW = 92;
        int statusDefaultH = 49;
        // A negative saved value means unset and falls back to the default; zero is a valid saved
        // position, and the status box's default position is the top-left corner.
        int statusW = ModSettings.hudStatusW >= 0 ? ModSettings.hudStatusW : statusDefaultW;
        int statusH = ModSettings.hudStatusH >= 0 ? ModSettings.hudStatusH : statusDefaultH;
        int statusX = ModSettings.hudStatusX >= 0 ? ModSettings.hudStatusX : 0;
        int statusY = ModSettings.hudStatusY >= 0 ? ModSettings.hudStatusY : 0;
        elements.add(new ElementData(HUDElement.STATUS, statusX, statusY, statusW, statusH));
        
        // Skill HUD
        // 默认原始尺寸: 118x30
        int skillDefaultW = 118;
        int skillDefaultH = 30;
        int skillW = ModSettings.hudSkillW >= 0 ? ModSettings.hudSkillW : skillDefaultW;
        int skillH = ModSettings.hudSkillH >= 0 ? ModSettings.hudSkillH : skillDefaultH;
        int skillX = ModSettings.hudSkillX >= 0 ? ModSettings.hudSkillX : 10;
        // Default sits 30 pixels above the bottom edge; e.g. a 240-high screen gives y=210, so the
        // 30-high box ends exactly at the bottom.
        int skillY = ModSettings.hudSkillY >= 0 ? ModSettings.hudSkillY : (screenHeight - 22 - 8);
        elements.add(new ElementData(HUDElement.SKILL_HUD, skillX, skillY, skillW, skillH));
        
        // Appraisal - 原始尺寸 180x300
        // 配置界面中默认值缩小为 65%
        int appraisalLv4W = 180;
        int appraisalLv4H = 300;
        // The cast truncates the scaled product, so the default is 65% of 180x300 rounded down.
        int apprDefaultW = (int)(appraisalLv4W * 0.65f);
        int apprDefaultH = (int)(appraisalLv4H * 0.65f);
        int apprW = ModSettings.hudAppraisalW >= 0 ? ModSettings.hudAppraisalW : apprDefaultW;
        int apprH = ModSettings.hudAppraisalH >= 0 ? ModSettings.hudAppraisalH : apprDefaultH;
        // Default x and y come from the default size, not from apprW/apprH: the box is
        // right-aligned with a 5-pixel margin and centred vertically at that size.
        int apprX = ModSettings.hudAppraisalX >= 0 ? ModSettings.hudAppraisalX : (screenWidth - apprDefaultW - 5);
        int apprY = ModSettings.hudAppraisalY >= 0 ? ModSettings.hudAppraisalY : ((screenHeight - apprDefaultH) / 2);
        elements.add(new ElementData(HUDElement.APPRAISAL, apprX, apprY, apprW, apprH));
        
        // Audio Radar
        int radarDefaultSize = 100;
        // Size uses a threshold of 10 instead of 0, so a saved width or height below 10 is
        // replaced by 100; the position still uses the non-negative test.
        int radarW = ModSettings.hudAudioRadarW >= 10 ? ModSettings.hudAudioRadarW : radarDefaultSize;
        int radarH = ModSettings.hudAudioRadarH >= 10 ? ModSettings.hudAudioRadarH : radarDefaultSize;
        // Default keeps a 10-pixel margin from the bottom-right corner.
        int radarX = ModSettings.hudAudioRadarX >= 0 ? ModSettings.hudAudioRadarX : (screenWidth - radarDefaultSize - 10);
        int radarY = ModSettings.hudAudioRadarY >= 0 ? ModSettings.hudAudioRadarY : (screenHeight - radarDefaultSize - 10);
        elements.add(new ElementData(HUDElement.AUDIO_RADAR, radarX, radarY, radarW, radarH));
    }
    
    /**
     * Paints in a fixed order: dim layer, hover test, every box overlay, instructions, then super.
     * This keeps boxes and help text above the dim layer.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 半透明背景
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
        
        // 鼠标悬停检测
        hoveredElement = null;
        // Hover takes the last match in list order, as a click does.
        for (int i = elements.size() - 1; i >= 0; i--) {
            ElementData elem = elements.get(i);
            if (isMouseOverElement(mouseX, mouseY, elem)) {
                hoveredElement = elem;
                break;
            }
        }
        
        // 绘制各个元素的边框和拖拽手柄
        for (ElementData elem : elements) {
            drawElementOverlay(graphics, elem, mouseX, mouseY);
        }
        
        // 绘制说明文字
        renderInstructions(graphics);
        
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Picks colours by state, with selection taking priority over hover. It then draws a fill 2
     * pixels larger than the box, four edge strips, corner squares when selected, a label tab
     * above the box and a size tab below its right edge.
     */
    private void drawElementOverlay(GuiGraphics graphics, ElementData elem, int mouseX, int mouseY) {
        boolean isSelected = (elem == selectedElement);
        boolean isHovered = (elem == hoveredElement);
        
        // 根据状态选择颜色
        int borderColor;
        if (isSelected) {
            borderColor = SELECTED_COLOR;
        } else if (isHovered) {
            borderColor = HANDLE_COLOR;
        } else {
            borderColor = HANDLE_GHOST;
        }
        
        // 获取元素名称
        String label;
        switch (elem.element) {
            case STATUS: label = "Status HUD"; break;
            case SKILL_HUD: label = "Skill HUD"; break;
            case APPRAISAL: label = "Appraisal"; break;
            case AUDIO_RADAR: label = "Audio Radar"; break;
            default: label = elem.element.name();
        }
        
        // 绘制半透明填充背景
        int fillColor = isSelected ? 0x33FFAA00 : (isHovered ? 0x2200FF88 : 0x11000000);
        graphics.m_280509_(elem.x - 2, elem.y - 2, elem.x + elem.width + 2, elem.y + elem.height + 2, fillColor);
        
        // 绘制边框
        graphics.m_280509_(elem.x, elem.y, elem.x + elem.width, elem.y + BORDER_SIZE, borderColor);  // 上
        graphics.m_280509_(elem.x, elem.y + elem.height - BORDER_SIZE, elem.x + elem.width, elem.y + elem.height, borderColor);  // 下
        graphics.m_280509_(elem.x, elem.y, elem.x + BORDER_SIZE, elem.y + elem.height, borderColor);  // 左
        graphics.m_280509_(elem.x + elem.width - BORDER_SIZE, elem.y, elem.x + elem.width, elem.y + elem.height, borderColor);  // 右
        
        // 选中状态时绘制四角缩放手柄
        if (isSelected) {
            // Squares reach 2 pixels outside the box and CORNER_SIZE pixels inside, matching the
            // areas getCornerAt tests.
            int cs = CORNER_SIZE;
            // 四角实心方块
            graphics.m_280509_(elem.x - 2, elem.y - 2, elem.x + cs, elem.y + cs, SELECTED_COLOR);
            graphics.m_280509_(elem.x + elem.width - cs, elem.y - 2, elem.x + elem.width + 2, elem.y + cs, SELECTED_COLOR);
            graphics.m_280509_(elem.x - 2, elem.y + elem.height - cs, elem.x + cs, elem.y + elem.height + 2, SELECTED_COLOR);
            graphics.m_280509_(elem.x + elem.width - cs, elem.y + elem.height - cs, elem.x + elem.width + 2, elem.y + elem.height + 2, SELECTED_COLOR);
        }
        
        // 绘制标签背景
        int labelW = this.f_96547_.m_92895_(label) + 6;
        int labelH = 14;
        graphics.m_280509_(elem.x, elem.y - labelH, elem.x + labelW, elem.y, 0xDD000000);
        
        // 绘制标签文字
        graphics.m_280056_(this.f_96547_, label, elem.x + 3, elem.y - labelH + 3, isSelected ? 0xFFFFFF : 0xAAAAAA, false);
        
        // 绘制尺寸信息
        String sizeInfo = elem.width + "x" + elem.height;
        int sizeW = this.f_96547_.m_92895_(sizeInfo) + 6;
        graphics.m_280509_(elem.x + elem.width - sizeW, elem.y + elem.height, elem.x + elem.width, elem.y + elem.height + labelH, 0xDD000000);
        graphics.m_280056_(this.f_96547_, sizeInfo, elem.x + elem.width - sizeW + 3, elem.y + elem.height + 3, 0x888888, false);
    }
    
    private void renderInstructions(GuiGraphics graphics) {
        String[] lines = {
            "§e=== HUD Position Config ===",
            "§7- Click element to select",
            "§7- Drag center to move",
            "§7- Drag corners to resize",
            "§7- ESC to save & close",
            "§7- R to reset positions"
        };
        
        int y = this.f_96544_ - 80;
        for (String line : lines) {
            graphics.m_280056_(this.f_96547_, line, 10, y, 0xFFFFFF, true);
            y += 14;
        }
    }
    
    /**
     * Inclusive test with a 4-pixel margin on every side, so a box is hit slightly outside its
     * drawn border.
     */
    private boolean isMouseOverElement(int mx, int my, ElementData elem) {
        int padding = 4;
        return mx >= elem.x - padding && mx <= elem.x + elem.width + padding &&
               my >= elem.y - padding && my <= elem.y + elem.height + padding;
    }
    
    /**
     * Tests the four corner squares in index order and returns the first match; it runs whether or
     * not the box is selected, so a corner can be grabbed before its handle is visible.
     */
    private int getCornerAt(int mx, int my, ElementData elem) {
        int cs = CORNER_SIZE;
        // 检查四个角
        if (mx >= elem.x - 2 && mx <= elem.x + cs && my >= elem.y - 2 && my <= elem.y + cs) return 0; // 左上
        if (mx >= elem.x + elem.width - cs && mx <= elem.x + elem.width + 2 && my >= elem.y - 2 && my <= elem.y + cs) return 1; // 右上
        if (mx >= elem.x - 2 && mx <= elem.x + cs && my >= elem.y + elem.height - cs && my <= elem.y + elem.height + 2) return 2; // 左下
        if (mx >= elem.x + elem.width - cs && mx <= elem.x + elem.width + 2 && my >= elem.y + elem.height - cs && my <= elem.y + elem.height + 2) return 3; // 右下
        return -1;
    }
    
    /**
     * Two passes run from the last element down, and every box's corners are checked before any
     * body. A corner of an earlier box therefore beats the body of a later box that overlaps it. A
     * hit records either the starting rectangle and aspect ratio for a resize or the grab offset
     * for a move. A miss everywhere saves and closes. The button number is not checked.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int mx = (int)mouseX;
        int my = (int)mouseY;
        
        // 检查是否点击了角落手柄（缩放）
        for (int i = elements.size() - 1; i >= 0; i--) {
            ElementData elem = elements.get(i);
            int corner = getCornerAt(mx, my, elem);
            if (corner >= 0) {
                selectedElement = elem;
                elem.isResizing = true;
                elem.isDragging = false;
                elem.activeCorner = corner;
                elem.anchorX = elem.x;
                elem.anchorY = elem.y;
                elem.anchorW = elem.width;
                elem.anchorH = elem.height;
                // Taken from the current size, so each gesture keeps the shape the box has at that
                // moment.
                elem.aspectRatio = (float)elem.width / elem.height;
                // 记录鼠标起始位置用于计算偏移
                elem.dragOffsetX = mx;
                elem.dragOffsetY = my;
                return true;
            }
        }
        
        // 检查是否点击了元素（拖拽移动）
        for (int i = elements.size() - 1; i >= 0; i--) {
            ElementData elem = elements.get(i);
            if (isMouseOverElement(mx, my, elem)) {
                selectedElement = elem;
                elem.isDragging = true;
                elem.isResizing = false;
                elem.activeCorner = -1;
                // Grab offset, e.g. pressing at (50,40) on a box at (30,30) stores (20,10), so the
                // box follows the cursor without jumping.
                elem.dragOffsetX = mx - elem.x;
                elem.dragOffsetY = my - elem.y;
                return true;
            }
        }
        
        // 点击空白处关闭
        saveAndClose();
        return true;
    }
    
    /**
     * Ignores dragX/dragY and works from the absolute cursor position against the values stored on
     * press; returns true whether or not a box is selected.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (selectedElement != null) {
            int mx = (int)mouseX;
            int my = (int)mouseY;
            
            if (selectedElement.isResizing) {
                // 角点缩放模式：直接设 x/y/w/h，绕对角固定
                int minSize = switch (selectedElement.element) {
                    case STATUS -> 30;
                    case SKILL_HUD -> 25;
                    case APPRAISAL -> 60;
                    case AUDIO_RADAR -> 50;
                };
                // Travel since the press, not since the last drag event, so each event recomputes
                // the size from the anchor rectangle.
                int deltaX = mx - selectedElement.dragOffsetX;
                int deltaY = my - selectedElement.dragOffsetY;
                
                int newWidth = selectedElement.anchorW;
                int newHeight = selectedElement.anchorH;
                
                // Each case turns travel away from the box at the grabbed corner into one scale
                // relative to anchorW and clamps it to 0.5–3.0. It sets the width from that scale
                // and the height from aspectRatio, then moves x and/or y so the opposite corner
                // stays put. E.g. corner 3 on a 100x100 anchor: moving 20 right and 10 down gives
                // scale 1.3, so 130x130 with x and y unchanged.
                switch (selectedElement.activeCorner) {
                    case 0: { // 左上 → 右下(anchor X+W, Y+H) 固定
                        // For the top-left corner, outward means up and left, hence both deltas
                        // are negated.
                        float scale = 1.0f + (float)(-deltaX - deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        selectedElement.x = selectedElement.anchorX + selectedElement.anchorW - newWidth;
                        selectedElement.y = selectedElement.anchorY + selectedElement.anchorH - newHeight;
                        break;
                    }
                    case 1: { // 右上 → 左下(anchor X, Y+H) 固定
                        float scale = 1.0f + (float)(deltaX - deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        // x 不变
                        selectedElement.y = selectedElement.anchorY + selectedElement.anchorH - newHeight;
                        break;
                    }
                    case 2: { // 左下 → 右上(anchor X+W, Y) 固定
                        float scale = 1.0f + (float)(-deltaX + deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        selectedElement.x = selectedElement.anchorX + selectedElement.anchorW - newWidth;
                        // y 不变
                        break;
                    }
                    case 3: { // 右下 → 左上(anchor X, Y) 固定
                        float scale = 1.0f + (float)(deltaX + deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        // x, y 不变
                        break;
                    }
                }
                
                // 应用最小尺寸约束（同时按比例缩放宽高）
                int effectiveMinSize = Math.max(minSize, 10);
                // If either edge falls below the minimum, the size is rebuilt so the shorter
                // anchor edge equals the minimum; e.g. a 92x49 status box scales by 30/49 to
                // 56x30.
                if (newWidth < effectiveMinSize || newHeight < effectiveMinSize) {
                    float minScale = (float)effectiveMinSize / Math.min(selectedElement.anchorW, selectedElement.anchorH);
                    newWidth = Math.round(selectedElement.anchorW * minScale);
                    newHeight = Math.round(selectedElement.anchorH * minScale);
                    // Re-anchors for the clamped size: left corners shift x and top corners shift
                    // y.
                    if (selectedElement.activeCorner == 0 || selectedElement.activeCorner == 2) {
                        selectedElement.x = selectedElement.anchorX + selectedElement.anchorW - newWidth;
                    }
                    if (selectedElement.activeCorner == 0 || selectedElement.activeCorner == 1) {
                        selectedElement.y = selectedElement.anchorY + selectedElement.anchorH - newHeight;
                    }
                }
                
                selectedElement.width = newWidth;
                selectedElement.height = newHeight;
            } else if (selectedElement.isDragging) {
                // Plain move with no clamping to the screen; a negative x or y is saved as is, and
                // the next build treats it as unset.
                selectedElement.x = mx - selectedElement.dragOffsetX;
                selectedElement.y = my - selectedElement.dragOffsetY;
            }
            
            return true;
        }
        return true;
    }
    
    /**
     * Ends any gesture and drops the selection, whichever button was released.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (selectedElement != null) {
            selectedElement.isDragging = false;
            selectedElement.isResizing = false;
            selectedElement.activeCorner = -1;
            selectedElement = null;
        }
        return true;
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape is handled here, before super, so it goes through saveAndClose.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            saveAndClose();
            return true;
        }
        
        if (keyCode == GLFW.GLFW_KEY_R) {
            // R 重置位置
            if (!m_96638_()) {
                resetToDefaults();
                return true;
            }
        }
        
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    /**
     * Writes the same values m_7856_ uses when nothing is saved, for every box, ignoring saved
     * settings; nothing reaches ModSettings until saveAndClose runs.
     */
    private void resetToDefaults() {
        Minecraft mc = Minecraft.m_91087_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        
        for (ElementData elem : elements) {
            switch (elem.element) {
                case STATUS:
                    elem.x = 0;
                    elem.y = 0;
                    elem.width = 92;
                    elem.height = 49;
                    elem.aspectRatio = (float)elem.width / elem.height;
                    break;
                case SKILL_HUD:
                    elem.x = 10;
                    elem.y = screenHeight - 22 - 8;
                    elem.width = 118;
                    elem.height = 30;
                    elem.aspectRatio = (float)elem.width / elem.height;
                    break;
                case APPRAISAL:
                    // 原始尺寸 180x300，默认整体缩小为 65%
                    int scaledW = (int)(180 * 0.65f);
                    int scaledH = (int)(300 * 0.65f);
                    elem.x = screenWidth - scaledW - 5;
                    elem.y = (screenHeight - scaledH) / 2;
                    elem.width = scaledW;
                    elem.height = scaledH;
                    elem.aspectRatio = (float)elem.width / elem.height;
                    break;
                case AUDIO_RADAR:
                    int radarSize = 100;
                    elem.x = screenWidth - radarSize - 10;
                    elem.y = screenHeight - radarSize - 10;
                    elem.width = radarSize;
                    elem.height = radarSize;
                    // Square default, so the ratio is exactly 1.
                    elem.aspectRatio = 1.0f;
                    break;
            }
        }
    }
    
    /**
     * Copies all four boxes into their ModSettings fields, persists them with ModSettings.save,
     * then passes null to m_91152_ to leave the screen.
     */
    private void saveAndClose() {
        // 保存所有元素的位置和尺寸
        for (ElementData elem : elements) {
            switch (elem.element) {
                case STATUS:
                    ModSettings.hudStatusX = elem.x;
                    ModSettings.hudStatusY = elem.y;
                    ModSettings.hudStatusW = elem.width;
                    ModSettings.hudStatusH = elem.height;
                    break;
                case SKILL_HUD:
                    ModSettings.hudSkillX = elem.x;
                    ModSettings.hudSkillY = elem.y;
                    ModSettings.hudSkillW = elem.width;
                    ModSettings.hudSkillH = elem.height;
                    break;
                case APPRAISAL:
                    ModSettings.hudAppraisalX = elem.x;
                    ModSettings.hudAppraisalY = elem.y;
                    ModSettings.hudAppraisalW = elem.width;
                    ModSettings.hudAppraisalH = elem.height;
                    break;
                case AUDIO_RADAR:
                    ModSettings.hudAudioRadarX = elem.x;
                    ModSettings.hudAudioRadarY = elem.y;
                    ModSettings.hudAudioRadarW = elem.width;
                    ModSettings.hudAudioRadarH = elem.height;
                    break;
            }
        }
        ModSettings.save();
        
        // 关闭界面
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(null);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
    
    /**
     * Routes this path through saveAndClose as well, so the edits are saved just as with Escape.
     */
    @Override
    public void m_7379_() {
        saveAndClose();
    }
}
