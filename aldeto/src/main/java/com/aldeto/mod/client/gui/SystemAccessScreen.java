/*
 * Builds a centered, purple-framed screen that shows one panel at a time. That panel is either a
 * tab's list panel (evolution, skill, title) or a detail panel reached by drilling down from a
 * list. Panels call navigateToDetail to push the current page onto navigationHistory, and goBack
 * pops it; an Integer entry means a list tab and any other object means an earlier detail. Both
 * paths end in updateCurrentPanel, which picks or builds the panel from activeTab, showingDetail
 * and currentDetail. Drawing and click handling derive one shared layout from guiLeft, guiTop and
 * the panel size, and both pass the shared scrollY to the active panel.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.gui.systemaccess.BasePanel;
import com.aldeto.mod.client.gui.systemaccess.EvolutionDetailPanel;
import com.aldeto.mod.client.gui.systemaccess.EvolutionListPanel;
import com.aldeto.mod.client.gui.systemaccess.SkillDetailPanel;
import com.aldeto.mod.client.gui.systemaccess.SkillListPanel;
import com.aldeto.mod.client.gui.systemaccess.TitleDetailPanel;
import com.aldeto.mod.client.gui.systemaccess.TitleListPanel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.title.TitleRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * System Access GUI — Main screen for System development.
 * <p>
 * Tabbed list panels (evolution, skill, title) with a drill-down flow into
 * detail panels and back navigation.
 */
public class SystemAccessScreen extends Screen {

    // ===== Singleton =====
    private static SystemAccessScreen INSTANCE;

    // ===== Constants =====
    public static final int MAX_WIDTH = 440;
    /**
     * Together with MAX_WIDTH this caps the panel size; the setup method also keeps a 10-px margin
     * on each side and floors the size at 300 by 200.
     */
    public static final int MAX_HEIGHT = 300;

    // ===== Colors (System theme: dark purple) =====
    private static final int COLOR_BG = 0xFF0D0A14;
    private static final int COLOR_BORDER_OUTER = 0xFF6633AA;    // purple outer
    private static final int COLOR_BORDER_INNER = 0xFF3D2060;    // dark purple inner
    private static final int COLOR_HEADER_BG_TOP = 0xFF1E1238;   // dark purple header
    private static final int COLOR_HEADER_BG_MID = 0xFF180F2A;
    private static final int COLOR_HEADER_BG_BOT = 0xFF120C22;
    private static final int COLOR_HEADER_LINE = 0xFF6633AA;
    private static final int COLOR_ACCENT = 0xFFCC88FF;          // light violet accent
    private static final int COLOR_ACCENT_DIM = 0xFF8844BB;      // dim purple
    private static final int COLOR_TEXT_DIM = 0xFFBBAED4;
    /**
     * The active tab always uses the active fill, whatever the hover state; the hover fill applies
     * only to inactive tabs and the back button.
     */
    private static final int COLOR_TAB_ACTIVE_BG = 0xFF4A1F80;   // brighter purple
    private static final int COLOR_TAB_HOVER_BG = 0xFF2A1850;    // subtle hover
    private static final int COLOR_TAB_INACTIVE = 0xFF0F0C1E;
    private static final int COLOR_SEPARATOR = 0xFF2A1845;
    private static final int COLOR_SCROLLBAR_BG = 0xFF0A0818;
    private static final int COLOR_SCROLLBAR_FG = 0xFF8844BB;

    // ===== State =====
    private int guiLeft;
    /**
     * Set by the setup method and read by every hit test, so drawing and clicking line up only
     * because both derive positions from these same fields.
     */
    private int guiTop;
    private int panelWidth;
    private int panelHeight;

    // ===== Current tab =====
    private int activeTab = 0; // 0=evolution, 1=skill, 2=title

    // ===== Search bar =====
    private EditBox searchBar;
    /**
     * Pixel offset into the active panel's content. Tab switches and page changes reset it to 0;
     * the wheel, drag and track-click handlers keep it within [0, content height minus visible
     * height].
     */
    private float scrollY = 0;
    /**
     * Set when a press lands on the scrollbar thumb and cleared on any mouse release; while it is
     * set, drags move scrollY.
     */
    private boolean isScrollBarDragging = false;

    // ===== Detail navigation =====
    private boolean showingDetail = false;
    /**
     * Null on list pages; updateCurrentPanel and getDetailTitle branch on its runtime type.
     */
    private Object currentDetail = null; // Evolution or skill/title id
    /**
     * Stack of pages to return to, holding an Integer tab index for a list page or a previous
     * detail object; open clears it when it reuses the instance.
     */
    private List<Object> navigationHistory = new ArrayList<>();

    // ===== Level input (for evolution detail) =====
    private boolean levelInputFocused = false;
    /**
     * Digits typed into the level field, at most six by typing; validated and clamped when focus
     * is dropped.
     */
    private String levelInputText = "";
    private long levelInputCursorBlink = 0;

    // ===== Panels =====
    private EvolutionListPanel evolutionPanel;
    private SkillListPanel skillPanel;
    private TitleListPanel titlePanel;
    /**
     * Holds a shared list panel or a freshly built detail panel; because it is typed as Object,
     * every use checks instanceof BasePanel or EvolutionDetailPanel first.
     */
    private Object currentPanel = null; // Current active panel (BasePanel interface)

    // ===== Layout constants =====
    private static final int HEADER_H = 34;
    private static final int TAB_H = 18;
    private static final int TAB_W = 82;
    private static final int SEARCH_H = 14;
    private static final int SEARCH_Y = HEADER_H + TAB_H + 4;      // 56
    private static final int CONTENT_Y_LIST = SEARCH_Y + SEARCH_H + 6; // 76
    private static final int CONTENT_Y_DETAIL = 40; // no tabs or search bar

    /**
     * The first call to open creates the single shared INSTANCE through this constructor.
     */
    public SystemAccessScreen() {
        super(Component.m_237113_("System Access"));
    }

    /**
     * Shows the shared screen and creates it on first use. Later calls keep activeTab but drop
     * drill-down state, history and scroll, after releasing any dummy entities held by an open
     * evolution detail panel.
     */
    public static void open() {
        // Clean up detail panel dummy entities before reopening
        if (INSTANCE != null) {
            // If there's a detail panel open, clean it up without full reset
            if (INSTANCE.currentPanel instanceof EvolutionDetailPanel detailPanel) {
                detailPanel.cleanupDummyEntities();
            }
            // Reset drill-down state
            INSTANCE.showingDetail = false;
            INSTANCE.currentDetail = null;
            INSTANCE.navigationHistory.clear();
            INSTANCE.scrollY = 0;
        } else {
            INSTANCE = new SystemAccessScreen();
        }
        Minecraft.m_91087_().m_91152_(INSTANCE);
    }

    /**
     * Recomputes layout from the current window size, builds a new search field and three new list
     * panels, then selects the panel that matches the current tab and detail state.
     */
    @Override
    protected void m_7856_() {
        // Calculate panel size, keeping a margin around the screen edges
        panelWidth = Math.min(MAX_WIDTH, this.f_96543_ - 20);
        panelHeight = Math.min(MAX_HEIGHT, this.f_96544_ - 20);
        // The floors apply after the caps, so a narrow window can get a panel wider than itself:
        // at width 250, min(440, 230) = 230 is raised to 300, and guiLeft becomes (250 - 300) / 2
        // = -25.
        panelWidth = Math.max(300, panelWidth);
        panelHeight = Math.max(200, panelHeight);

        // For an 854 by 480 window the panel is 440 by 300, placed at (207, 90).
        guiLeft = (this.f_96543_ - panelWidth) / 2;
        guiTop = (this.f_96544_ - panelHeight) / 2;

        // Init search bar — sits below the tab bar, centered, without its own border
        // (the frame is painted in render()).
        int sbX = guiLeft + 28;
        int sbY = guiTop + SEARCH_Y + 2;
        int sbW = panelWidth - 56;
        searchBar = new EditBox(this.f_96547_, sbX, sbY, sbW, 12, Component.m_237113_(""));
        searchBar.m_94182_(false);
        searchBar.m_94199_(32);
        searchBar.m_94202_(0xFFFFFFFF);
        this.m_142416_(searchBar);

        // Init panels
        evolutionPanel = new EvolutionListPanel(this, this.f_96547_);
        skillPanel = new SkillListPanel(this, this.f_96547_);
        titlePanel = new TitleListPanel(this, this.f_96547_);

        // Set initial panel
        if (currentPanel instanceof EvolutionDetailPanel detailPanel) {
            detailPanel.cleanupDummyEntities();
        }
        currentPanel = evolutionPanel;
        updateCurrentPanel();
    }

    /**
     * Update the current panel based on active tab and detail state.
     */
    private void updateCurrentPanel() {
        // Releases the outgoing evolution detail panel's dummy entities before its reference is
        // overwritten below.
        if (currentPanel instanceof EvolutionDetailPanel detailPanel) {
            detailPanel.cleanupDummyEntities();
        }
        // If showingDetail is set but currentDetail is null, control falls through to the list
        // switch instead.
        if (showingDetail && currentDetail != null) {
            if (currentDetail instanceof Evolution evo) {
                currentPanel = new EvolutionDetailPanel(this, evo, this.f_96547_);
            } else if (currentDetail instanceof String str) {
                // The id could be a skill or a title;
                // use activeTab as hint: 1 = skill, 2 = title
                boolean fromTitleTab = (activeTab == 2);
                boolean fromSkillTab = (activeTab == 1);

                if (fromTitleTab && TitleRegistry.get(str).isPresent()) {
                    currentPanel = new TitleDetailPanel(this, str, this.f_96547_);
                } else if (fromSkillTab && SkillManager.getSkill(str).isPresent()) {
                    currentPanel = new SkillDetailPanel(this, str, this.f_96547_);
                } else {
                    // Fallback: try skill first
                    if (SkillManager.getSkill(str).isPresent()) {
                        currentPanel = new SkillDetailPanel(this, str, this.f_96547_);
                    } else if (TitleRegistry.get(str).isPresent()) {
                        currentPanel = new TitleDetailPanel(this, str, this.f_96547_);
                    } else {
                        currentPanel = new TitleDetailPanel(this, str, this.f_96547_);
                    }
                }
            }
        } else {
            // An activeTab outside 0..2 matches no case and keeps the previous panel.
            switch (activeTab) {
                case 0: currentPanel = evolutionPanel; break;
                case 1: currentPanel = skillPanel; break;
                case 2: currentPanel = titlePanel; break;
            }
        }
    }

    /**
     * Navigate to detail page (called by panels).
     */
    public void navigateToDetail(Object detail) {
        // activeTab is boxed to an Integer here, which is how goBack tells a list entry from a
        // detail entry.
        navigationHistory.add(currentDetail != null ? currentDetail : activeTab);
        currentDetail = detail;
        showingDetail = true;
        scrollY = 0;
        updateCurrentPanel();
    }

    /**
     * Go back to previous page (called by back button).
     */
    public void goBack() {
        if (!navigationHistory.isEmpty()) {
            Object previous = navigationHistory.remove(navigationHistory.size() - 1);
            if (previous instanceof Integer) {
                // Was on list page
                showingDetail = false;
                currentDetail = null;
                activeTab = (Integer) previous;
            } else {
                // Was on detail page
                currentDetail = previous;
            }
            scrollY = 0;
            updateCurrentPanel();
        } else if (showingDetail) {
            // Back to list page
            showingDetail = false;
            currentDetail = null;
            scrollY = 0;
            updateCurrentPanel();
        }
    }

    /**
     * Paints back to front: the base background helper, the frame, header bands, title, then tabs
     * and the search frame on list pages, then the active panel and scrollbar. The base-class call
     * comes last, so whatever it draws lands over the painted frame.
     */
    @Override
    @SuppressWarnings("null")
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        int rx = guiLeft;
        int ry = guiTop;

        // 1. Background
        g.m_280509_(rx, ry, rx + panelWidth, ry + panelHeight, COLOR_BG);
        // 2. Outer purple border
        drawBorder(g, rx, ry, panelWidth, panelHeight, COLOR_BORDER_OUTER);
        // 3. Inner dark border for rounded effect
        drawBorder(g, rx + 1, ry + 1, panelWidth - 2, panelHeight - 2, COLOR_BORDER_INNER);

        // 4. Header gradient
        int headerY = ry + 1;
        // Bands of 10 and 11 px start one pixel below the top, and the third fills down to
        // HEADER_H, making it 34 - 1 - 21 = 12 px tall for a stepped gradient.
        int headerH1 = 10;
        int headerH2 = 11;
        g.m_280509_(rx + 1, headerY, rx + panelWidth - 1, headerY + headerH1, COLOR_HEADER_BG_TOP);
        g.m_280509_(rx + 1, headerY + headerH1, rx + panelWidth - 1, headerY + headerH1 + headerH2, COLOR_HEADER_BG_MID);
        g.m_280509_(rx + 1, headerY + headerH1 + headerH2, rx + panelWidth - 1, ry + HEADER_H, COLOR_HEADER_BG_BOT);

        // 5. Header separator line
        g.m_280509_(rx, ry + HEADER_H, rx + panelWidth, ry + HEADER_H + 1, COLOR_HEADER_LINE);

        // 6. Title with back button
        if (showingDetail) {
            // Detail page: back button + centered title
            renderBackButton(g, mouseX, mouseY);
            // The title is centred by its measured width: a 60-px title in a 440-px panel starts
            // 190 px from the left edge.
            String title = getDetailTitle();
            int tw = this.f_96547_.m_92895_(title);
            g.m_280056_(this.f_96547_, title, rx + (panelWidth - tw) / 2, ry + 11, COLOR_ACCENT, false);
        } else {
            // List page: side decorations + centered title
            g.m_280056_(this.f_96547_, "◈", rx + 6, ry + 10, COLOR_ACCENT_DIM, false);
            g.m_280056_(this.f_96547_, "◈", rx + panelWidth - 14, ry + 10, COLOR_ACCENT_DIM, false);
            String titleStr = "System Access";
            int tw = this.f_96547_.m_92895_(titleStr);
            g.m_280056_(this.f_96547_, titleStr, rx + (panelWidth - tw) / 2, ry + 11, COLOR_ACCENT, false);
        }

        // 7. Tabs (hide on detail page)
        if (!showingDetail) {
            drawTabs(g, mouseX, mouseY);
        }

        // 8. Search bar (only on list pages)
        if (!showingDetail) {
            // Search field frame + accent strip + placeholder
            int sbBgX = rx + 20;
            int sbBgY = ry + SEARCH_Y;
            int sbBgW = panelWidth - 40;
            int sbBgH = 14;
            g.m_280509_(sbBgX, sbBgY, sbBgX + sbBgW, sbBgY + sbBgH, 0xFF0A0818);
            drawBorder(g, sbBgX, sbBgY, sbBgW, sbBgH, COLOR_BORDER_INNER);
            // Left accent strip flags this as a search field
            g.m_280509_(sbBgX, sbBgY, sbBgX + 2, sbBgY + sbBgH, COLOR_ACCENT_DIM);
            // Placeholder only while empty, vertically centered in the field
            int textY = sbBgY + (sbBgH - 8) / 2;
            if (searchBar.m_94155_().isEmpty()) {
                g.m_280056_(this.f_96547_, "Search...", sbBgX + 7, textY, 0xFF555566, false);
            }
            // This flag is set again on every frame from the page type, and the click handler
            // checks it before giving the field focus, so the hidden field cannot take focus on
            // detail pages.
            searchBar.f_93624_ = true;
        } else {
            // Hide search bar on detail page
            searchBar.f_93624_ = false;
        }

        // 9. Content area
        int contentY = showingDetail ? ry + CONTENT_Y_DETAIL : ry + CONTENT_Y_LIST;
        int contentH = panelHeight - (contentY - ry) - 4;
        int contentX = rx + 12;
        int contentW = panelWidth - 24;

        // Separator under search bar/search area
        if (!showingDetail) {
            g.m_280509_(rx + 12, contentY - 2, rx + panelWidth - 12, contentY - 1, COLOR_SEPARATOR);
        }

        // Render current panel
        if (currentPanel instanceof BasePanel panel) {
            // The panel gets the visible rectangle plus scrollY and applies the offset itself;
            // nothing here shifts its drawing.
            panel.render(g, contentX, contentY, contentW, contentH, mouseX, mouseY, scrollY);
        }

        // 10. Scrollbar (if content is taller than content area)
        if (currentPanel instanceof BasePanel panel) {
            int contentHeight = panel.getContentHeight();

            if (contentHeight > contentH) {
                // The bar sits in a 5-px strip ending 2 px inside the right edge, within the 12-px
                // margin beside the content.
                drawScrollBar(g, rx + panelWidth - 7, contentY, 5, contentH, scrollY, contentHeight);
            }
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // ===== Back button =====

    private void renderBackButton(GuiGraphics g, int mouseX, int mouseY) {
        int bx = guiLeft + 8;
        int by = guiTop + 9;
        int bw = 18;
        int bh = 14;
        boolean hov = mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh;

        g.m_280509_(bx, by, bx + bw, by + bh, hov ? COLOR_TAB_HOVER_BG : COLOR_TAB_INACTIVE);
        g.m_280509_(bx, by, bx + 1, by + bh, hov ? COLOR_ACCENT : COLOR_ACCENT_DIM);
        g.m_280137_(this.f_96547_, "‹", bx + bw / 2, by + 3, hov ? COLOR_ACCENT : COLOR_TEXT_DIM);
    }

    // ===== Tabs =====

    private void drawTabs(GuiGraphics g, int mouseX, int mouseY) {
        // Three 82-px tabs with 4-px gaps span 3 * 82 + 2 * 4 = 254 px. Centred in a 440-px panel
        // they start 93 px in, at 93, 179 and 265. The click handler recomputes this same
        // geometry.
        String[] tabs = {"Evolution", "Skill", "Title"};
        int n = tabs.length;
        int tabGap = 4;
        int totalW = n * TAB_W + (n - 1) * tabGap;
        int startX = guiLeft + (panelWidth - totalW) / 2;
        int ty = guiTop + HEADER_H + 2;

        for (int i = 0; i < n; i++) {
            int tx = startX + i * (TAB_W + tabGap);
            boolean active = (i == activeTab);
            boolean hovered = mouseX >= tx && mouseX <= tx + TAB_W
                    && mouseY >= ty && mouseY <= ty + TAB_H;

            // Tab background
            int bg = active ? COLOR_TAB_ACTIVE_BG : (hovered ? COLOR_TAB_HOVER_BG : COLOR_TAB_INACTIVE);
            g.m_280509_(tx, ty, tx + TAB_W, ty + TAB_H, bg);

            // Tab border edges
            g.m_280509_(tx, ty, tx + 1, ty + TAB_H, active ? COLOR_ACCENT_DIM : COLOR_SEPARATOR);
            g.m_280509_(tx + TAB_W - 1, ty, tx + TAB_W, ty + TAB_H, active ? COLOR_ACCENT_DIM : COLOR_SEPARATOR);

            // Active tab bottom accent
            if (active) {
                g.m_280509_(tx, ty + TAB_H - 2, tx + TAB_W, ty + TAB_H, COLOR_ACCENT);
            } else if (hovered) {
                g.m_280509_(tx, ty + TAB_H - 1, tx + TAB_W, ty + TAB_H, COLOR_ACCENT_DIM);
            }

            int tw = this.f_96547_.m_92895_(tabs[i]);
            g.m_280056_(this.f_96547_, tabs[i],
                    tx + (TAB_W - tw) / 2, ty + 5,
                    active ? COLOR_ACCENT : (hovered ? COLOR_TEXT_DIM : 0xFF665577), false);
        }
    }

    // ===== Scroll bar =====

    private void drawScrollBar(GuiGraphics g, int x, int y, int w, int h, float sY, int contentH) {
        // The early return keeps maxScr above zero for the division below. The thumb is
        // proportional with a 16-px floor: for h 220 and content 440, the ratio is 0.5 and the
        // thumb is 110. At scroll 110 of a maximum 220, the thumb top is y + 110 / 220 * 110 = y +
        // 55.
        if (contentH <= h) return;
        int minThumb = 16;
        float ratio = (float) h / contentH;
        int thumbH = Math.max(minThumb, (int) (h * ratio));
        float maxScr = contentH - h;
        int thumbY = y + (int) (sY / maxScr * (h - thumbH));

        // Track
        g.m_280509_(x, y, x + w, y + h, COLOR_SCROLLBAR_BG);
        // Thumb
        g.m_280509_(x, thumbY, x + w, thumbY + thumbH, COLOR_SCROLLBAR_FG);
        // Thumb highlight
        g.m_280509_(x + 1, thumbY + 1, x + w - 1, thumbY + thumbH - 1,
                COLOR_SCROLLBAR_FG);
    }

    /**
     * Draws four 1-px edges inside the given rectangle, so a second call one pixel in produces the
     * double frame.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    // ===== Scroll support =====

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (currentPanel instanceof BasePanel panel) {
            int contentY = showingDetail ? guiTop + CONTENT_Y_DETAIL : guiTop + CONTENT_Y_LIST;
            int contentH = panelHeight - (contentY - guiTop) - 4;
            float scrollStep = 15f;
            float nextScroll = scrollY - (float) delta * scrollStep;
            float maxScroll = Math.max(0, panel.getContentHeight() - contentH);
            scrollY = Math.min(maxScroll, Math.max(0, nextScroll));
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Centres the thumb on the pointer and converts its position to scroll. Example: h 220,
        // content 440, thumb 110; a pointer 110 px below contentY gives offset 110 - 55 = 55,
        // ratio 55 / 110 = 0.5 and scrollY 0.5 * 220 = 110.
        if (isScrollBarDragging && currentPanel instanceof BasePanel panel) {
            int contentY = showingDetail ? guiTop + CONTENT_Y_DETAIL : guiTop + CONTENT_Y_LIST;
            int contentH = panelHeight - (contentY - guiTop) - 4;
            if (contentH < panel.getContentHeight()) {
                float ratio = (float) contentH / panel.getContentHeight();
                int thumbH = Math.max(16, (int) (contentH * ratio));
                float maxScroll = panel.getContentHeight() - contentH;
                float offset = (float) (mouseY - contentY - thumbH / 2);
                // Clamping to [0, 1] pins the scroll at either end when the pointer leaves the
                // track.
                float clickRatio = Math.max(0, Math.min(1, offset / (contentH - thumbH)));
                scrollY = clickRatio * maxScroll;
            }
            return true;
        }
        // Without an active thumb drag, the event goes to the base class.
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends a thumb drag, including one made away from the bar.
        isScrollBarDragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    // ===== Mouse click =====

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Check search bar click (focus toggle)
        if (searchBar.f_93624_) {
            // Focus follows every press while the field is shown: a press inside its bounds
            // focuses it and any other press removes focus. The press then continues to the checks
            // below either way.
            searchBar.m_93692_(mouseX >= searchBar.m_252754_() && mouseX <= searchBar.m_252754_() + searchBar.m_5711_()
                && mouseY >= searchBar.m_252907_() && mouseY <= searchBar.m_252907_() + searchBar.m_93694_());
        }

        // Check back button on detail page
        if (showingDetail) {
            // Same rectangle that renderBackButton draws and hover-tests.
            int bx = guiLeft + 8;
            int by = guiTop + 9;
            if (mouseX >= bx && mouseX <= bx + 18 && mouseY >= by && mouseY <= by + 14) {
                playClickSound();
                goBack();
                return true;
            }
        }

        // Check tab clicks (only on list page)
        if (!showingDetail) {
            // Recomputes the drawTabs geometry; a tab click also empties the search text and
            // resets scroll before switching panels.
            String[] tabs = {"Evolution", "Skill", "Title"};
            int n = tabs.length;
            int tabGap = 4;
            int totalW = n * TAB_W + (n - 1) * tabGap;
            int startX = guiLeft + (panelWidth - totalW) / 2;
            int ty = guiTop + HEADER_H + 2;
            for (int i = 0; i < n; i++) {
                int tx = startX + i * (TAB_W + tabGap);
                if (mouseX >= tx && mouseX <= tx + TAB_W
                    && mouseY >= ty && mouseY <= ty + TAB_H) {
                    playClickSound();
                    activeTab = i;
                    scrollY = 0;
                    searchBar.m_94144_("");
                    updateCurrentPanel();
                    return true;
                }
            }
        }

        // Check scroll bar click
        if (currentPanel instanceof BasePanel panel) {
            // Same content rectangle the draw method computes, so the bar and content hit tests
            // match what is painted.
            int contentY = showingDetail ? guiTop + CONTENT_Y_DETAIL : guiTop + CONTENT_Y_LIST;
            int contentH = panelHeight - (contentY - guiTop) - 4;
            int contentHeight = panel.getContentHeight();

            if (contentHeight > contentH) {
                int sbX = guiLeft + panelWidth - 7;
                if (mouseX >= sbX && mouseX <= sbX + 5
                    && mouseY >= contentY && mouseY <= contentY + contentH) {
                    float ratio = (float) contentH / contentHeight;
                    int thumbH = Math.max(16, (int) (contentH * ratio));
                    float thumbY = contentY + scrollY / (contentHeight - contentH) * (contentH - thumbH);
                    // A press on the thumb starts a drag. A press elsewhere on the track makes the
                    // press's fraction of the track the fraction of the scroll range: 55 px into a
                    // 220-px track with 220 px of range gives scrollY 55.
                    if (mouseY >= thumbY && mouseY <= thumbY + thumbH) {
                        isScrollBarDragging = true;
                    } else {
                        float clickRatio = (float) (mouseY - contentY) / contentH;
                        scrollY = Math.min(contentHeight - contentH,
                                Math.max(0, clickRatio * (contentHeight - contentH)));
                    }
                    return true;
                }
            }

            // Check content area click (for panel interaction)
            if (mouseX >= guiLeft + 12 && mouseX <= guiLeft + panelWidth - 12
                && mouseY >= contentY && mouseY <= contentY + contentH) {
                // Converts the press to content space, relative to the content's left edge and
                // with scrollY added, so a row at content y 300 is hit at screen y contentY + 300
                // - scrollY.
                int relX = (int) mouseX - (guiLeft + 12);
                int relY = (int) mouseY - contentY + (int) scrollY;
                // Only a click the panel reports as handled plays the sound and stops further
                // processing.
                if (panel.handleClick(relX, relY, button)) {
                    playClickSound();
                    return true;
                }
            }
        }

        // Handle level input blur
        if (levelInputFocused) {
            setLevelInputFocused(false);
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // ESC to go back
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            if (showingDetail) {
                goBack();
                return true;
            } else {
                this.m_7379_(); // onClose
                return true;
            }
        }

        // Handle level input backspace
        if (levelInputFocused) {
            // While the level field has focus, Backspace and Delete each remove the last digit;
            // with empty text both fall through to the base class.
            if (keyCode == 259 && !levelInputText.isEmpty()) { // GLFW_KEY_BACKSPACE
                levelInputText = levelInputText.substring(0, levelInputText.length() - 1);
                return true;
            }
            if (keyCode == 261 && !levelInputText.isEmpty()) { // GLFW_KEY_DELETE
                levelInputText = levelInputText.substring(0, levelInputText.length() - 1);
                return true;
            }
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ===== Helper methods =====

    private String getDetailTitle() {
        if (currentDetail instanceof Evolution evo) {
            return evo.getName();
        } else if (currentDetail instanceof String str) {
            // Check what tab we came from
            boolean fromTitleTab = (activeTab == 2);
            boolean fromSkillTab = (activeTab == 1);

            if (fromTitleTab && TitleRegistry.get(str).isPresent()) {
                return str;
            } else if (fromSkillTab && SkillManager.getSkill(str).isPresent()) {
                return SkillManager.getDisplayName(str);
            }

            // Fallback
            if (SkillManager.getSkill(str).isPresent()) {
                return SkillManager.getDisplayName(str);
            }
            return str;
        }
        // Empty when no detail is selected.
        return "";
    }

    /**
     * Current text of the search field; a tab click empties it.
     */
    public String getSearchText() {
        return searchBar.m_94155_();
    }

    /**
     * Stores the value as given, with no clamping against the content height.
     */
    public void setScrollY(float scrollY) {
        this.scrollY = scrollY;
    }

    public float getScrollY() {
        return scrollY;
    }

    @SuppressWarnings("null")
    private void playClickSound() {
        Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12490_.get(), 0.5f, 1.0f);
    }

    public boolean isLevelInputFocused() {
        return levelInputFocused;
    }

    public String getLevelInputText() {
        return levelInputText;
    }

    /**
     * Setting false always validates and applies, whether or not the field was focused before.
     */
    public void setLevelInputFocused(boolean focused) {
        this.levelInputFocused = focused;
        // When losing focus, validate and apply the level
        if (!focused) {
            validateAndApplyLevel();
        }
    }

    public void setLevelInputText(String text) {
        this.levelInputText = text;
    }

    /**
     * Validate the level input and apply it to the evolution detail panel.
     */
    private void validateAndApplyLevel() {
        // Empty input stays empty and nothing is applied to the panel.
        if (levelInputText.isEmpty()) {
            levelInputText = "";
            return;
        }

        try {
            // Typing adds only digits, but text set through setLevelInputText can be anything, so
            // a failed parse clears the field.
            int level = Integer.parseInt(levelInputText);
            // Get the max level from current panel if applicable
            int maxLevel = 99999;
            if (currentPanel instanceof EvolutionDetailPanel panel) {
                maxLevel = panel.getEvolutionMaxLevel();
            }

            // Clamp to valid range [2, maxLevel]
            if (level < 2) level = 2;
            if (level > maxLevel) level = maxLevel;

            levelInputText = String.valueOf(level);

            // Apply via the detail panel
            if (currentPanel instanceof EvolutionDetailPanel panel) {
                panel.setDisplayLevel(level);
            }
        } catch (NumberFormatException e) {
            levelInputText = "";
        }
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Handle level input character typing
        if (levelInputFocused) {
            if (codePoint >= '0' && codePoint <= '9') {
                if (levelInputText.length() < 6) {
                    levelInputText += codePoint;
                }
                return true;
            } else if (codePoint == '\b' && !levelInputText.isEmpty()) {
                levelInputText = levelInputText.substring(0, levelInputText.length() - 1);
                return true;
            }
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false; // Don't pause game
    }
}
