/*
 * Runs a full-screen editor for the position and size of four HUD panels. It keeps a working list
 * of ElementData that is filled from ModSettings, changed by pointer input and written back to
 * ModSettings on exit. Positions are stored as relative values from -1 to 1 and turned into pixels
 * through pixelX/pixelY and pixelToRelative on every draw and hit test. A press in m_6375_ picks
 * an element and sets it to move or resize, m_7979_ then updates it from state captured at that
 * press, and m_6348_ clears the selection. Escape, a press on empty space and m_7379_ all call
 * saveAndClose.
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

    // ================================================================
    // 单例管理
    // ================================================================
    private static HUDConfigScreen INSTANCE = null;

    /**
     * Builds a new screen on every call instead of reusing INSTANCE, so the elements list starts
     * empty and m_7856_ reloads every value from ModSettings before the screen is passed to
     * m_91152_.
     */
    public static void open() {
        INSTANCE = new HUDConfigScreen();
        Minecraft.m_91087_().m_91152_(INSTANCE);
    }

    // ================================================================
    // HUD 元素定义
    // ================================================================
    public enum HUDElement {
        STATUS,       // 角色状态面板
        SKILL_HUD,    // 技能快捷键HUD
        APPRAISAL,    // 鉴定GUI
        AUDIO_RADAR   // 音频雷达
    }

    // ================================================================
    // 可拖拽元素的数据
    // ================================================================
    public static class ElementData {
        public HUDElement element;
        /**
         * x and y mark the top-left corner: -1 maps to pixel 0 and 1 maps to the full screen
         * dimension.
         */
        public float x, y;          // 相对坐标（-1~1）
        public int width, height;   // 像素尺寸

        // 拖拽状态
        public boolean isDragging;
        public boolean isResizing;
        /**
         * Is -1 whenever no corner is held; values 0 to 3 are the ones getCornerAt returns.
         */
        public int activeCorner;    // 0=TL, 1=TR, 2=BL, 3=BR
        /**
         * Used two ways: while moving it is the pointer's offset from the element's top-left
         * pixel, and while resizing it is the absolute pointer position at the press.
         */
        public float dragOffsetX, dragOffsetY;

        // Resize 锚点（缩放期间固定）
        public float anchorX, anchorY;
        /**
         * anchorX/anchorY and anchorW/anchorH copy x, y, width and height at the press, so each
         * resize step scales from the same base instead of building on the previous step.
         */
        public int anchorW, anchorH;
        /**
         * Equals width / height and is refreshed at each corner press; resizing derives height
         * from width through it, so the shape the panel had at the press is kept.
         */
        public float aspectRatio;

        public ElementData(HUDElement element, float x, float y, int width, int height) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.isDragging = false;
            this.isResizing = false;
            this.activeCorner = -1;
            this.aspectRatio = (float) width / height;
        }

        /**
         * Maps relative x to a pixel column as (x + 1) * w / 2, truncated. For w = 480, x = -1
         * gives 0, x = 0 gives 240 and x = 1 gives 480.
         */
        public int pixelX(int screenWidth) {
            return (int) ((x + 1f) * screenWidth / 2f);
        }

        public int pixelY(int screenHeight) {
            return (int) ((y + 1f) * screenHeight / 2f);
        }
    }

    // ================================================================
    // 状态
    // ================================================================
    private ArrayList<ElementData> elements = new ArrayList<>();
    /**
     * Set by a press in m_6375_ that hits an element and cleared in m_6348_, so the orange
     * selected look and m_7979_'s edits apply only between press and release.
     */
    private ElementData selectedElement = null;
    /**
     * Recomputed at the start of every m_88315_ call and used only to choose colours.
     */
    private ElementData hoveredElement = null;

    // ================================================================
    // 绘制常量
    // ================================================================
    private static final int HANDLE_COLOR = 0xFF00FF88;       // 鲜绿色边框
    /**
     * Same green as HANDLE_COLOR at a lower alpha; it is the colour for panels that are neither
     * hovered nor selected.
     */
    private static final int HANDLE_GHOST = 0x6600FF88;       // 半透明绿色幽灵
    private static final int SELECTED_COLOR = 0xFFFFAA00;     // 橙色选中
    private static final int BORDER_SIZE = 4;                 // 边框粗细
    /**
     * CORNER_SIZE sizes both the drawn corner handles and the hit zones in getCornerAt, so what is
     * drawn matches what can be grabbed.
     */
    private static final int CORNER_SIZE = 12;                // 角落区域大小

    public HUDConfigScreen() {
        super(Component.m_237113_("HUD Config"));
    }

    @Override
    protected void m_7856_() {
        // Builds the list from ModSettings on the first call only; later calls, such as after a
        // window resize, keep the working copy. A NaN
        // position or a too-small size means no saved value.
        Minecraft mc = Minecraft.m_91087_();
        // The screen size is read before the early return and is used only for the default
        // positions below.
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        if (!elements.isEmpty()) return;
        elements.clear();

        // 角色状态面板：支持独立缩放
        int statusDefaultW = 92, statusDefaultH = 49;
        // A saved width or height counts as unset only when negative, so a saved 0 is kept.
        int statusW = ModSettings.hudStatusW >= 0 ? ModSettings.hudStatusW : statusDefaultW;
        int statusH = ModSettings.hudStatusH >= 0 ? ModSettings.hudStatusH : statusDefaultH;
        // The default is x = y = -1, the top-left corner of the screen.
        float statusX = Float.isNaN(ModSettings.hudStatusX) ? -1f : ModSettings.hudStatusX;
        float statusY = Float.isNaN(ModSettings.hudStatusY) ? -1f : ModSettings.hudStatusY;
        elements.add(new ElementData(HUDElement.STATUS, statusX, statusY, statusW, statusH));

        // 技能快捷键HUD：支持独立缩放
        int skillDefaultW = 118, skillDefaultH = 30;
        int skillW = ModSettings.hudSkillW >= 0 ? ModSettings.hudSkillW : skillDefaultW;
        int skillH = ModSettings.hudSkillH >= 0 ? ModSettings.hudSkillH : skillDefaultH;
        // The default is 10 px from the left and 30 px above the bottom, which sets the bottom of
        // the 30 px default height on the screen edge. For a height of 270, the relative y is
        // 480/270 - 1 ≈ 0.778, and pixelY maps that back to 240.
        float skillX = Float.isNaN(ModSettings.hudSkillX) ? pixelToRelative(10, screenWidth) : ModSettings.hudSkillX;
        float skillY = Float.isNaN(ModSettings.hudSkillY) ? pixelToRelative(screenHeight - 30, screenHeight) : ModSettings.hudSkillY;
        elements.add(new ElementData(HUDElement.SKILL_HUD, skillX, skillY, skillW, skillH));

        // 鉴定GUI：支持独立缩放
        int appraisalLv4W = 180, appraisalLv4H = 300;
        float appraisalScale = 0.65f;
        // (int) truncates the scaled 180x300 size. resetToDefaults uses its own hard-coded size
        // for this panel instead of recomputing it.
        int apprDefaultW = (int) (appraisalLv4W * appraisalScale);
        int apprDefaultH = (int) (appraisalLv4H * appraisalScale);
        int apprW = ModSettings.hudAppraisalW >= 0 ? ModSettings.hudAppraisalW : apprDefaultW;
        int apprH = ModSettings.hudAppraisalH >= 0 ? ModSettings.hudAppraisalH : apprDefaultH;
        // The default places the panel 5 px in from the right edge and centres it vertically,
        // measured with the default size even when a saved size differs from it.
        float apprX = Float.isNaN(ModSettings.hudAppraisalX) ? pixelToRelative(screenWidth - apprDefaultW - 5, screenWidth) : ModSettings.hudAppraisalX;
        float apprY = Float.isNaN(ModSettings.hudAppraisalY) ? pixelToRelative((screenHeight - apprDefaultH) / 2, screenHeight) : ModSettings.hudAppraisalY;
        elements.add(new ElementData(HUDElement.APPRAISAL, apprX, apprY, apprW, apprH));

        // 音频雷达：支持独立缩放，默认右下角
        int radarDefaultSize = 100;
        // Unlike the other panels, a radar size counts as unset when it is below 10 rather than
        // below 0.
        int radarW = ModSettings.hudAudioRadarW >= 10 ? ModSettings.hudAudioRadarW : radarDefaultSize;
        int radarH = ModSettings.hudAudioRadarH >= 10 ? ModSettings.hudAudioRadarH : radarDefaultSize;
        // The default sets the 100 px square 10 px in from the right and bottom edges.
        float radarX = Float.isNaN(ModSettings.hudAudioRadarX) ? pixelToRelative(screenWidth - radarDefaultSize - 10, screenWidth) : ModSettings.hudAudioRadarX;
        float radarY = Float.isNaN(ModSettings.hudAudioRadarY) ? pixelToRelative(screenHeight - radarDefaultSize - 10, screenHeight) : ModSettings.hudAudioRadarY;
        elements.add(new ElementData(HUDElement.AUDIO_RADAR, radarX, radarY, radarW, radarH));
    }

    /**
     * Is the inverse of pixelX/pixelY: 2p / d - 1. A zero or negative dimension returns 0, the
     * screen centre, instead of dividing by it. For example, p = 10 and d = 480 give about
     * -0.9583, which pixelX maps back to 10.
     */
    private static float pixelToRelative(int pixel, int screenDim) {
        if (screenDim <= 0) return 0f;
        return (2f * pixel / screenDim) - 1f;
    }

    // ================================================================
    // 渲染
    // ================================================================
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with translucent black before any overlay is drawn.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);

        // Hover takes the last matching element in list order, as a click does.
        hoveredElement = null;
        for (int i = elements.size() - 1; i >= 0; i--) {
            ElementData elem = elements.get(i);
            if (isMouseOverElement(mouseX, mouseY, elem)) {
                hoveredElement = elem;
                break;
            }
        }

        // Draws in list order, so later elements paint over earlier ones; these are the same
        // elements that hover and click prefer.
        for (ElementData elem : elements) {
            drawElementOverlay(graphics, elem, mouseX, mouseY);
        }

        renderInstructions(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a tinted box 2 px larger than the element, four BORDER_SIZE bars inside its edges,
     * corner handles when it is selected, and a label bar above it. Colours take precedence in the
     * order selected (orange), then hovered (green), then the faint ghost green.
     */
    private void drawElementOverlay(GuiGraphics graphics, ElementData elem, int mouseX, int mouseY) {
        boolean isSelected = (elem == selectedElement);
        boolean isHovered = (elem == hoveredElement);

        int borderColor;
        if (isSelected) {
            borderColor = SELECTED_COLOR;
        } else if (isHovered) {
            borderColor = HANDLE_COLOR;
        } else {
            borderColor = HANDLE_GHOST;
        }

        String label = switch (elem.element) {
            case STATUS -> "Status HUD";
            case SKILL_HUD -> "Skill HUD";
            case APPRAISAL -> "Appraisal";
            case AUDIO_RADAR -> "Audio Radar";
        };

        int px = elem.pixelX(this.f_96543_);
        int py = elem.pixelY(this.f_96544_);

        graphics.m_280509_(px - 2, py - 2, px + elem.width + 2, py + elem.height + 2,
                isSelected ? 0x33FFAA00 : (isHovered ? 0x2200FF88 : 0x11000000));

        graphics.m_280509_(px, py, px + elem.width, py + BORDER_SIZE, borderColor);
        graphics.m_280509_(px, py + elem.height - BORDER_SIZE, px + elem.width, py + elem.height, borderColor);
        graphics.m_280509_(px, py, px + BORDER_SIZE, py + elem.height, borderColor);
        graphics.m_280509_(px + elem.width - BORDER_SIZE, py, px + elem.width, py + elem.height, borderColor);

        // The handles cover the same rectangles getCornerAt tests: from 2 px outside each corner
        // to CORNER_SIZE inside it.
        if (isSelected) {
            int cs = CORNER_SIZE;
            graphics.m_280509_(px - 2, py - 2, px + cs, py + cs, SELECTED_COLOR);
            graphics.m_280509_(px + elem.width - cs, py - 2, px + elem.width + 2, py + cs, SELECTED_COLOR);
            graphics.m_280509_(px - 2, py + elem.height - cs, px + cs, py + elem.height + 2, SELECTED_COLOR);
            graphics.m_280509_(px + elem.width - cs, py + elem.height - cs, px + elem.width + 2, py + elem.height + 2, SELECTED_COLOR);
        }

        String coordInfo = String.format("X:%.2f Y:%.2f", elem.x, elem.y);
        String sizeInfo = elem.width + "x" + elem.height;
        String fullLabel = label + " [" + coordInfo + "] " + sizeInfo;

        // The label width is the measured text plus 3 px of padding on each side. The 14 px bar
        // sits directly above py, so a panel at y = -1 has its label drawn above the visible area.
        int labelW = this.f_96547_.m_92895_(fullLabel) + 6;
        int labelH = 14;
        graphics.m_280509_(px, py - labelH, px + labelW, py, 0xDD000000);
        graphics.m_280056_(this.f_96547_, fullLabel, px + 3, py - labelH + 3, isSelected ? 0xFFFFFF : 0xAAAAAA, false);
    }

    private void renderInstructions(GuiGraphics graphics) {
        String[] lines = {
                "\u00a7e=== HUD Position Config ===",
                "\u00a77- Click element to select",
                "\u00a77- Drag center to move",
                "\u00a77- Drag corners to resize",
                "\u00a77- ESC to save & close",
                "\u00a77- R to reset positions"
        };

        // Draws six lines starting 80 px above the bottom, 14 px apart, so the last one starts 10
        // px above the bottom edge; the section-sign codes colour the header and the bullet lines.
        int y = this.f_96544_ - 80;
        for (String line : lines) {
            graphics.m_280056_(this.f_96547_, line, 10, y, 0xFFFFFF, true);
            y += 14;
        }
    }

    // ================================================================
    // 输入处理
    // ================================================================
    private boolean isMouseOverElement(int mx, int my, ElementData elem) {
        // The hit box is the element grown by BORDER_SIZE on every side, with inclusive bounds. A
        // 100x50 element at pixel (20, 30) accepts x from 16 to 124 and y from 26 to 84.
        int padding = BORDER_SIZE;
        int px = elem.pixelX(this.f_96543_);
        int py = elem.pixelY(this.f_96544_);
        return mx >= px - padding && mx <= px + elem.width + padding &&
                my >= py - padding && my <= py + elem.height + padding;
    }

    /**
     * Returns 0 for top-left, 1 for top-right, 2 for bottom-left, 3 for bottom-right, or -1 for
     * none. Tests run in index order, so where zones overlap on a narrow or short element the
     * lower index wins.
     */
    private int getCornerAt(int mx, int my, ElementData elem) {
        int cs = CORNER_SIZE;
        int px = elem.pixelX(this.f_96543_);
        int py = elem.pixelY(this.f_96544_);

        if (mx >= px - 2 && mx <= px + cs && my >= py - 2 && my <= py + cs) return 0;
        if (mx >= px + elem.width - cs && mx <= px + elem.width + 2 && my >= py - 2 && my <= py + cs) return 1;
        if (mx >= px - 2 && mx <= px + cs && my >= py + elem.height - cs && my <= py + elem.height + 2) return 2;
        if (mx >= px + elem.width - cs && mx <= px + elem.width + 2 && my >= py + elem.height - cs && my <= py + elem.height + 2) return 3;

        return -1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Corners of every element are tried before any body, so a corner of a lower element wins
        // over the body of one drawn above it. Both passes walk from the end of the list, which
        // matches the draw order.
        for (int i = elements.size() - 1; i >= 0; i--) {
            ElementData elem = elements.get(i);
            int corner = getCornerAt(mx, my, elem);
            if (corner >= 0) {
                selectedElement = elem;
                elem.isResizing = true;
                elem.isDragging = false;
                elem.activeCorner = corner;
                // Takes a snapshot of the base for the resize. aspectRatio is refreshed here, so
                // height rounding during this resize follows the current shape.
                elem.anchorX = elem.x;
                elem.anchorY = elem.y;
                elem.anchorW = elem.width;
                elem.anchorH = elem.height;
                elem.aspectRatio = (float) elem.width / elem.height;
                // For a resize the offsets store the press point itself, and m_7979_ subtracts it
                // to get the total pointer travel.
                elem.dragOffsetX = mx;
                elem.dragOffsetY = my;
                return true;
            }
        }

        for (int i = elements.size() - 1; i >= 0; i--) {
            ElementData elem = elements.get(i);
            if (isMouseOverElement(mx, my, elem)) {
                selectedElement = elem;
                elem.isDragging = true;
                elem.isResizing = false;
                elem.activeCorner = -1;
                // For a move the offsets store the grab point relative to the top-left pixel, so
                // the element keeps the same spot under the pointer instead of jumping its corner
                // to it.
                elem.dragOffsetX = mx - elem.pixelX(this.f_96543_);
                elem.dragOffsetY = my - elem.pixelY(this.f_96544_);
                return true;
            }
        }

        // A press that hits no element saves and closes the screen.
        saveAndClose();
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (selectedElement != null) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            Minecraft mc = Minecraft.m_91087_();
            int screenWidth = mc.m_91268_().m_85445_();
            int screenHeight = mc.m_91268_().m_85446_();

            if (selectedElement.isResizing) {
                // Minimum sizes in pixels, matched by the switch below: STATUS 30, SKILL_HUD 25,
                // APPRAISAL 60, AUDIO_RADAR 50.
                int[] minSizes = {30, 25, 60, 50};
                int minSize = switch (selectedElement.element) {
                    case STATUS -> minSizes[0];
                    case SKILL_HUD -> minSizes[1];
                    case APPRAISAL -> minSizes[2];
                    case AUDIO_RADAR -> minSizes[3];
                };

                // Measures travel since the press, not since the last event, so repeated events
                // never compound.
                int deltaX = mx - (int) selectedElement.dragOffsetX;
                int deltaY = my - (int) selectedElement.dragOffsetY;

                int newWidth = selectedElement.anchorW;
                int newHeight = selectedElement.anchorH;

                switch (selectedElement.activeCorner) {
                    case 0: { // TL
                        // Moving the top-left corner left or up (negative deltas) grows the panel.
                        // The scale is 1 plus the summed outward travel over the base width,
                        // clamped to 0.5–3.0. For example, a base of 100x50 (ratio 2) with deltas
                        // of -10 and -10 gives a scale of 1.2, which makes the panel 120x60.
                        float scale = 1f + (float)(-deltaX - deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        // TL 锚点: 右下角屏幕坐标固定
                        int anchorPX = (int)((selectedElement.anchorX + 1.0f) * screenWidth / 2.0f);
                        int anchorPY = (int)((selectedElement.anchorY + 1.0f) * screenHeight / 2.0f);
                        selectedElement.x = (2.0f * (anchorPX + selectedElement.anchorW - newWidth) / screenWidth) - 1.0f;
                        selectedElement.y = (2.0f * (anchorPY + selectedElement.anchorH - newHeight) / screenHeight) - 1.0f;
                        break;
                    }
                    case 1: { // TR
                        // Moving right or up grows the panel. Only y is recomputed, so the bottom
                        // edge keeps its pixel row while the left edge stays where it was.
                        float scale = 1f + (float)(deltaX - deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        int anchorPY = (int)((selectedElement.anchorY + 1.0f) * screenHeight / 2.0f);
                        selectedElement.y = (2.0f * (anchorPY + selectedElement.anchorH - newHeight) / screenHeight) - 1.0f;
                        break;
                    }
                    case 2: { // BL
                        // Moving left or down grows the panel. Only x is recomputed, so the right
                        // edge keeps its pixel column.
                        float scale = 1f + (float)(-deltaX + deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        int anchorPX = (int)((selectedElement.anchorX + 1.0f) * screenWidth / 2.0f);
                        selectedElement.x = (2.0f * (anchorPX + selectedElement.anchorW - newWidth) / screenWidth) - 1.0f;
                        break;
                    }
                    case 3: { // BR - top-left anchored, no pixel recompute needed
                        // Moving right or down grows the panel, and x and y are left as they are.
                        float scale = 1f + (float)(deltaX + deltaY) / selectedElement.anchorW;
                        scale = Math.max(0.5f, Math.min(3.0f, scale));
                        newWidth = Math.round(selectedElement.anchorW * scale);
                        newHeight = Math.round(newWidth / selectedElement.aspectRatio);
                        break;
                    }
                }

                // 最小尺寸硬限制: 任何角落都不能低于 10px
                int effectiveMinSize = Math.max(minSize, 10);
                // If either side falls below the floor, both sides are rescaled from the base so
                // the smaller base side equals the floor, which overrides the clamped scale. For
                // example, STATUS with a base of 92x49 at scale 0.5 gets width 46 and a height
                // near 24.5, which is under 30, so minScale = 30/49 and the size becomes 56x30.
                if (newWidth < effectiveMinSize || newHeight < effectiveMinSize) {
                    float minScale = (float) effectiveMinSize / Math.min(selectedElement.anchorW, selectedElement.anchorH);
                    newWidth = Math.round(selectedElement.anchorW * minScale);
                    newHeight = Math.round(selectedElement.anchorH * minScale);
                    int anchorPX = (int)((selectedElement.anchorX + 1.0f) * screenWidth / 2.0f);
                    int anchorPY = (int)((selectedElement.anchorY + 1.0f) * screenHeight / 2.0f);
                    // Applies the active corner's edge pinning again with the floored size,
                    // because the corner branch above placed the panel for the smaller size.
                    if (selectedElement.activeCorner == 0 || selectedElement.activeCorner == 2) {
                        selectedElement.x = (2.0f * (anchorPX + selectedElement.anchorW - newWidth) / screenWidth) - 1.0f;
                    }
                    if (selectedElement.activeCorner == 0 || selectedElement.activeCorner == 1) {
                        selectedElement.y = (2.0f * (anchorPY + selectedElement.anchorH - newHeight) / screenHeight) - 1.0f;
                    }
                }

                selectedElement.width = newWidth;
                selectedElement.height = newHeight;
            } else if (selectedElement.isDragging) {
                // For a move, the new top-left pixel is the pointer minus the grab offset,
                // converted with the same 2p / d - 1 as pixelToRelative.
                selectedElement.x = (2f * (mx - selectedElement.dragOffsetX) / screenWidth) - 1f;
                selectedElement.y = (2f * (my - selectedElement.dragOffsetY) / screenHeight) - 1f;
            }
            return true;
        }
        // Reports the event as handled even when nothing is selected.
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Clears all drag state so the next press starts fresh. The element keeps its edited
        // layout.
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
        // Escape is handled here before the base class sees it, and it saves through saveAndClose.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            saveAndClose();
            return true;
        }
        // R resets only while m_96638_() is false; any other key goes to the base class.
        if (keyCode == GLFW.GLFW_KEY_R && !m_96638_()) {
            resetToDefaults();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Changes only the working list, so nothing reaches ModSettings until saveAndClose. Positions
     * come from the current screen size in the same way as the first-load defaults, and
     * aspectRatio is reset to match each new size.
     */
    private void resetToDefaults() {
        Minecraft mc = Minecraft.m_91087_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        for (ElementData elem : elements) {
            switch (elem.element) {
                case STATUS -> {
                    elem.x = -1f; elem.y = -1f;
                    elem.width = 92; elem.height = 49;
                    elem.aspectRatio = (float) elem.width / elem.height;
                }
                case SKILL_HUD -> {
                    elem.x = pixelToRelative(10, screenWidth);
                    elem.y = pixelToRelative(screenHeight - 30, screenHeight);
                    elem.width = 118; elem.height = 30;
                    elem.aspectRatio = (float) elem.width / elem.height;
                }
                case APPRAISAL -> {
                    // 默认大小: 180x300 * 0.65 -> 116x195
                    int scaledW = 116, scaledH = 195;
                    elem.x = pixelToRelative(screenWidth - scaledW - 5, screenWidth);
                    elem.y = pixelToRelative((screenHeight - scaledH) / 2, screenHeight);
                    elem.width = scaledW;
                    elem.height = scaledH;
                    elem.aspectRatio = (float) elem.width / elem.height;
                }
                case AUDIO_RADAR -> {
                    int radarSize = 100;
                    elem.x = pixelToRelative(screenWidth - radarSize - 10, screenWidth);
                    elem.y = pixelToRelative(screenHeight - radarSize - 10, screenHeight);
                    elem.width = radarSize;
                    elem.height = radarSize;
                    elem.aspectRatio = 1f;
                }
            }
        }
    }

    /**
     * Copies every element back into its ModSettings fields, sets hudRelativeMode, persists
     * through ModSettings.save(), then passes null to m_91152_.
     */
    private void saveAndClose() {
        for (ElementData elem : elements) {
            switch (elem.element) {
                case STATUS -> {
                    ModSettings.hudStatusX = elem.x;
                    ModSettings.hudStatusY = elem.y;
                    ModSettings.hudStatusW = elem.width;
                    ModSettings.hudStatusH = elem.height;
                }
                case SKILL_HUD -> {
                    ModSettings.hudSkillX = elem.x;
                    ModSettings.hudSkillY = elem.y;
                    ModSettings.hudSkillW = elem.width;
                    ModSettings.hudSkillH = elem.height;
                }
                case APPRAISAL -> {
                    ModSettings.hudAppraisalX = elem.x;
                    ModSettings.hudAppraisalY = elem.y;
                    ModSettings.hudAppraisalW = elem.width;
                    ModSettings.hudAppraisalH = elem.height;
                }
                case AUDIO_RADAR -> {
                    ModSettings.hudAudioRadarX = elem.x;
                    ModSettings.hudAudioRadarY = elem.y;
                    ModSettings.hudAudioRadarW = elem.width;
                    ModSettings.hudAudioRadarH = elem.height;
                }
            }
        }
        ModSettings.hudRelativeMode = true;
        ModSettings.save();

        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Sends this exit through the same save path as Escape.
        saveAndClose();
    }
}
