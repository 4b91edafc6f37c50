/*
 * Full-screen menu with three tabs (Evolution, Skill, Title), a search box and a content area
 * whose panel switches between list and detail views. One static instance is reused across
 * openings, and open resets its navigation and scroll state before showing it. Init sizes and
 * centres the panel and builds the search box and the three list panels. updateCurrentPanel then
 * chooses the visible panel from activeTab, showingDetail and currentDetail. List panels call
 * navigateToDetail, which pushes a return point onto navigationHistory, and goBack pops it.
 * Render, scroll and click each recompute the same content rectangle from showingDetail, so they
 * agree on where the active panel lies.
 */
package com.aldeto.mod.client.gui.glitched;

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
 * SystemAccessScreen - Glitch / Horror-tech aesthetic.
 *
 * Layout:
 *  - Main panel:         width=MAX_WIDTH, height=MAX_HEIGHT (clamped to the window)
 *  - Header bar:         y=0, height=34
 *  - Tab buttons:        y=HEADER_H+2, height=TAB_H  -- 3 equal columns
 *  - Search bar:         y=SEARCH_Y,   height=SEARCH_H
 *  - Content area:       y=CONTENT_Y,  remaining height to bottom minus gap (4px)
 */
public class GlitchedSystemAccessScreen extends Screen
{
    /**
     * Reused by every call to open, so the same screen object, including its activeTab, carries
     * over between openings.
     */
    private static GlitchedSystemAccessScreen INSTANCE;

    // === Layout constants ===
    public static final int MAX_WIDTH  = 440;
    public static final int MAX_HEIGHT = 300;

    /**
     * Set in init to the maximum size, shrunk when needed to leave at least 20 pixels of window
     * around it; a 400 pixel wide window gives panelWidth 380.
     */
    private int panelWidth;
    private int panelHeight;

    // === Color palette (glitch / horror) ===
    private static final int COLOR_BG               = 0xFF0A0203;
    private static final int COLOR_BORDER_OUTER      = 0xFFFF1133;
    private static final int COLOR_BORDER_INNER      = 0xFF66000A;
    private static final int COLOR_HEADER_BG         = 0xFF2B0007;
    private static final int COLOR_ACCENT            = 0xFFFF2244;
    private static final int COLOR_TEXT_DIM          = 0xFFD4A1A6;
    private static final int COLOR_TAB_ACTIVE_BG     = 0xFF66000D;
    private static final int COLOR_TAB_HOVER_BG      = 0xFF3D0008;
    private static final int COLOR_TAB_INACTIVE      = 0xFF140204;
    private static final int COLOR_SEPARATOR         = 0xFF3D080D;

    // === Position (top-left of panel) ===
    private int guiLeft;
    private int guiTop;

    // === Layout constants ===
    private static final int HEADER_H    = 34;
    private static final int TAB_H       = 18;
    private static final int TAB_W       = 82;
    private static final int SEARCH_H    = 14;
    /**
     * SEARCH_Y is 34 + 18 + 4 = 56 and CONTENT_Y_LIST is 56 + 14 + 6 = 76, while detail views skip
     * the tabs and search box and start content at 40.
     */
    private static final int SEARCH_Y    = HEADER_H + TAB_H + 4;
    private static final int CONTENT_Y_LIST   = SEARCH_Y + SEARCH_H + 6;
    private static final int CONTENT_Y_DETAIL = HEADER_H + 6;

    // === State ===
    private int activeTab = 0;

    private EditBox searchBar;
    private float   scrollY            = 0;
    private boolean isScrollBarDragging = false;
    private boolean showingDetail      = false;
    /**
     * Either an Evolution or a String naming a skill or title; updateCurrentPanel and
     * getDetailTitle branch on which it is.
     */
    private Object  currentDetail      = null;
    /**
     * Return points: an Integer tab index when a detail was opened from a list, otherwise the
     * detail object that was showing before.
     */
    private List<Object> navigationHistory = new ArrayList<>();

    private boolean levelInputFocused  = false;
    private String  levelInputText     = "";

    // === Panels ===
    private GlitchedEvolutionListPanel evolutionPanel;
    private GlitchedSkillListPanel     skillPanel;
    private GlitchedTitleListPanel     titlePanel;
    /**
     * Held as Object and tested with instanceof GlitchedBasePanel before render, scroll and click,
     * so a null panel is skipped.
     */
    private Object currentPanel = null;

    public GlitchedSystemAccessScreen()
    {
        super(Component.m_237113_("SYSTEM ERROR // ACCESS"));
    }

    public static void open()
    {
        if (INSTANCE != null)
        {
            // An evolution detail panel gets cleanupDummyEntities before it is dropped; every
            // place that replaces currentPanel makes the same call first.
            if (INSTANCE.currentPanel instanceof GlitchedEvolutionDetailPanel detailPanel)
                detailPanel.cleanupDummyEntities();

            INSTANCE.showingDetail    = false;
            INSTANCE.currentDetail    = null;
            INSTANCE.currentPanel     = null;
            INSTANCE.navigationHistory.clear();
            // activeTab is left as it was, so the screen reopens on the tab last used.
            INSTANCE.scrollY          = 0;
        }
        else
        {
            INSTANCE = new GlitchedSystemAccessScreen();
        }
        Minecraft.m_91087_().m_91152_(INSTANCE);
    }

    @Override
    protected void m_7856_()
    {
        // For a 300 pixel tall window, panelHeight is min(300, 280) = 280 and guiTop is (300 -
        // 280) / 2 = 10.
        panelWidth  = Math.min(MAX_WIDTH,  this.f_96543_  - 20);
        panelHeight = Math.min(MAX_HEIGHT, this.f_96544_ - 20);

        guiLeft = (this.f_96543_ - panelWidth) / 2;
        guiTop  = (this.f_96544_ - panelHeight) / 2;

        // The box sits inside the background strip drawn in render (guiLeft + 20, width panelWidth
        // - 40), with 8 more pixels of inset on each side.
        int sbX = guiLeft + 20 + 8;
        int sbY = guiTop + SEARCH_Y + 2;
        int sbW = panelWidth - 40 - 16;
        searchBar = new EditBox(this.f_96547_, sbX, sbY, sbW, SEARCH_H - 2, Component.m_237113_(""));
        searchBar.m_94182_(false);
        searchBar.m_94199_(32);
        searchBar.m_94202_(0xFFFFFFFF);
        this.m_142416_(searchBar);

        // New list panels are built on every init call and replace the old ones.
        evolutionPanel = new GlitchedEvolutionListPanel(this, this.f_96547_);
        skillPanel     = new GlitchedSkillListPanel(this, this.f_96547_);
        titlePanel     = new GlitchedTitleListPanel(this, this.f_96547_);

        if (currentPanel instanceof GlitchedEvolutionDetailPanel detailPanel)
            detailPanel.cleanupDummyEntities();
        // currentPanel is reset to the evolution list, and updateCurrentPanel then rebuilds any
        // open detail view from currentDetail.
        currentPanel = evolutionPanel;
        updateCurrentPanel();
    }

    private void updateCurrentPanel()
    {
        if (currentPanel instanceof GlitchedEvolutionDetailPanel detailPanel)
            detailPanel.cleanupDummyEntities();

        if (showingDetail && currentDetail != null)
        {
            if (currentDetail instanceof Evolution evo)
            {
                currentPanel = new GlitchedEvolutionDetailPanel(this, evo, this.f_96547_);
            }
            else if (currentDetail instanceof String str)
            {
                // A String can name a skill, a title or both, and the tab it was opened from
                // breaks the tie: the title tab prefers the title registry and the skill tab the
                // skill registry. From the Evolution tab a skill wins over a title.
                boolean fromTitleTab = (activeTab == 2);
                boolean fromSkillTab = (activeTab == 1);

                if (fromTitleTab && TitleRegistry.get(str).isPresent())
                    currentPanel = new GlitchedTitleDetailPanel(this, str, this.f_96547_);
                else if (fromSkillTab && SkillManager.getSkill(str).isPresent())
                    currentPanel = new GlitchedSkillDetailPanel(this, str, this.f_96547_);
                else if (SkillManager.getSkill(str).isPresent())
                    currentPanel = new GlitchedSkillDetailPanel(this, str, this.f_96547_);
                else if (TitleRegistry.get(str).isPresent())
                    currentPanel = new GlitchedTitleDetailPanel(this, str, this.f_96547_);
                else
                    currentPanel = new GlitchedTitleDetailPanel(this, str, this.f_96547_);
            }
        }
        else
        {
            // If activeTab is outside 0 to 2, no case matches and currentPanel keeps its value.
            switch (activeTab)
            {
                case 0 -> currentPanel = evolutionPanel;
                case 1 -> currentPanel = skillPanel;
                case 2 -> currentPanel = titlePanel;
            }
        }
    }

    public void navigateToDetail(Object detail)
    {
        // Example: from the Title tab, open title A and then skill B, and history is [2, "A"]; one
        // goBack shows A again, a second goBack returns to tab 2.
        navigationHistory.add(currentDetail != null ? currentDetail : activeTab);
        currentDetail = detail;
        showingDetail = true;
        scrollY       = 0;
        updateCurrentPanel();
    }

    public void goBack()
    {
        if (!navigationHistory.isEmpty())
        {
            Object previous = navigationHistory.remove(navigationHistory.size() - 1);
            // An Integer entry marks the first step off a list, so detail mode ends and that tab
            // is restored.
            if (previous instanceof Integer)
            {
                showingDetail = false;
                currentDetail = null;
                activeTab     = (int) previous;
            }
            else
            {
                // For a detail object the screen stays in detail mode and only swaps which detail
                // is shown.
                currentDetail = previous;
            }
            scrollY = 0;
            updateCurrentPanel();
        }
        else if (showingDetail)
        {
            // With an empty history but still in detail mode, the screen returns to the list of
            // the current tab.
            showingDetail = false;
            currentDetail = null;
            scrollY       = 0;
            updateCurrentPanel();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick)
    {
        this.m_280273_(g);

        // Main panel background & borders
        g.m_280509_(guiLeft, guiTop, guiLeft + panelWidth, guiTop + panelHeight, COLOR_BG);
        drawBrokenBorder(g, guiLeft, guiTop, panelWidth, panelHeight, COLOR_BORDER_OUTER);

        // Header bar
        g.m_280509_(guiLeft + 1, guiTop + 1, guiLeft + panelWidth - 1, guiTop + HEADER_H, COLOR_HEADER_BG);
        if (showingDetail)
        {
            renderBackButton(g, mouseX, mouseY);
            String title = getDetailTitle();
            // Centred as guiLeft + (panelWidth - text width) / 2; the list-mode heading below uses
            // the same formula.
            g.m_280056_(this.f_96547_, title, guiLeft + (panelWidth - this.f_96547_.m_92895_(title)) / 2, guiTop + 11, COLOR_ACCENT, false);
        }
        else
        {
            String titleStr = "⚠ CRITICAL SYSTEM ACCESS ⚠";
            g.m_280056_(this.f_96547_, titleStr, guiLeft + (panelWidth - this.f_96547_.m_92895_(titleStr)) / 2, guiTop + 11, COLOR_ACCENT, false);
            drawTabs(g, mouseX, mouseY);
        }

        // The search strip background is drawn only in list mode, and the same branch sets the
        // edit box flag so it follows the mode.
        if (!showingDetail)
        {
            int sbBgX = guiLeft + 20;
            int sbBgY = guiTop + SEARCH_Y;
            int sbBgW = panelWidth - 40;
            g.m_280509_(sbBgX, sbBgY, sbBgX + sbBgW, sbBgY + SEARCH_H, COLOR_TAB_INACTIVE);
            searchBar.f_93624_ = true;
        }
        else
        {
            searchBar.f_93624_ = false;
        }

        // In list mode with panelHeight 300, contentY is guiTop + 76 and contentH is 300 - 76 - 4
        // = 220; in detail mode it is 300 - 40 - 4 = 256.
        int contentY = showingDetail ? guiTop + CONTENT_Y_DETAIL : guiTop + CONTENT_Y_LIST;
        int contentH = panelHeight - (contentY - guiTop) - 4;

        if (currentPanel instanceof GlitchedBasePanel panel)
        {
            // The panel gets a 12 pixel inset on each side; the click handler tests the same
            // bounds.
            panel.render(g, guiLeft + 12, contentY, panelWidth - 24, contentH, mouseX, mouseY, scrollY);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawTabs(GuiGraphics g, int mouseX, int mouseY)
    {
        String[] tabs = {"Evolution", "Skill", "Title"};
        // Three 82 pixel tabs with 4 pixel gaps give 3 * 82 + 2 * 4 = 254 pixels, centred, and tab
        // i starts at startX + i * 86. The click handler repeats this geometry, so both must
        // change together.
        int totalW = tabs.length * TAB_W + (tabs.length - 1) * 4;
        int startX = guiLeft + (panelWidth - totalW) / 2;
        int ty     = guiTop + HEADER_H + 2;

        for (int i = 0; i < tabs.length; i++)
        {
            int tx      = startX + i * (TAB_W + 4);
            boolean act = (i == activeTab);
            boolean hov = mouseX >= tx && mouseX <= tx + TAB_W && mouseY >= ty && mouseY <= ty + TAB_H;

            int bg = act ? COLOR_TAB_ACTIVE_BG : hov ? COLOR_TAB_HOVER_BG : COLOR_TAB_INACTIVE;
            g.m_280509_(tx, ty, tx + TAB_W, ty + TAB_H, bg);
            g.m_280056_(this.f_96547_, tabs[i], tx + (TAB_W - this.f_96547_.m_92895_(tabs[i])) / 2, ty + 5, act ? COLOR_ACCENT : COLOR_TEXT_DIM, false);
        }
    }

    private void renderBackButton(GuiGraphics g, int mouseX, int mouseY)
    {
        int bx = guiLeft + 8;
        int by = guiTop  + 9;
        // An 18 by 14 box at (guiLeft + 8, guiTop + 9); the click handler tests the same
        // rectangle.
        boolean hov = mouseX >= bx && mouseX <= bx + 18 && mouseY >= by && mouseY <= by + 14;

        g.m_280509_(bx, by, bx + 18, by + 14, hov ? COLOR_TAB_HOVER_BG : COLOR_TAB_INACTIVE);
        g.m_280137_(this.f_96547_, "‹", bx + 9, by + 3, COLOR_ACCENT);
    }

    /** Glitch / broken border rendering */
    private void drawBrokenBorder(GuiGraphics g, int x, int y, int w, int h, int color)
    {
        // Each edge is one pixel thick and cut short at one end: the top stops 5 short of the
        // right, the bottom starts 5 in, the left stops 10 above the bottom and the right starts 8
        // down. This leaves gaps near the corners.
        g.m_280509_(x,     y,     x + w - 5, y + 1,     color);
        g.m_280509_(x + 5, y + h - 1, x + w,     y + h,     color);
        g.m_280509_(x,     y,     x + 1,     y + h - 10, color);
        g.m_280509_(x + w - 1, y + 8,     x + w,     y + h,     color);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta)
    {
        if (currentPanel instanceof GlitchedBasePanel panel)
        {
            int contentY = showingDetail ? guiTop + CONTENT_Y_DETAIL : guiTop + CONTENT_Y_LIST;
            int contentH = panelHeight - (contentY - guiTop) - 4;
            // The limit is content height minus visible height, never below zero. A title detail
            // panel reports 220 against a visible height of 256 at panelHeight 300, so maxScroll
            // is 0 and it cannot scroll.
            float maxScroll = Math.max(0, panel.getContentHeight() - contentH);
            // Each unit of delta moves 15 pixels, and a positive delta lowers scrollY; the result
            // is clamped to 0 to maxScroll.
            scrollY = Math.min(maxScroll, Math.max(0, scrollY - (float) delta * 15));
        }
        // Reports the event as handled whether or not a panel was present.
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        if (showingDetail)
        {
            int bx = guiLeft + 8;
            int by = guiTop  + 9;
            if (mouseX >= bx && mouseX <= bx + 18 && mouseY >= by && mouseY <= by + 14)
            {
                playClickSound();
                goBack();
                return true;
            }
        }
        else
        {
            String[] tabs = {"Evolution", "Skill", "Title"};
            int totalW = tabs.length * TAB_W + (tabs.length - 1) * 4;
            int startX = guiLeft + (panelWidth - totalW) / 2;
            int ty     = guiTop + HEADER_H + 2;

            for (int i = 0; i < tabs.length; i++)
            {
                int tx = startX + i * (TAB_W + 4);
                if (mouseX >= tx && mouseX <= tx + TAB_W && mouseY >= ty && mouseY <= ty + TAB_H)
                {
                    playClickSound();
                    activeTab = i;
                    // Switching tab resets the scroll, and navigationHistory is untouched because
                    // list mode does not use it.
                    scrollY   = 0;
                    updateCurrentPanel();
                    return true;
                }
            }
        }

        if (currentPanel instanceof GlitchedBasePanel panel)
        {
            int contentY = showingDetail ? guiTop + CONTENT_Y_DETAIL : guiTop + CONTENT_Y_LIST;
            int contentH = panelHeight - (contentY - guiTop) - 4;
            if (mouseX >= guiLeft + 12 && mouseX <= guiLeft + panelWidth - 12
                    && mouseY >= contentY && mouseY <= contentY + contentH)
            {
                int relX = (int) mouseX - (guiLeft + 12);
                // Scroll is added so that relY is in content coordinates: with scrollY 44, a click
                // 10 pixels below contentY gives relY 54, which is the third row of the title
                // list.
                int relY = (int) mouseY - contentY + (int) scrollY;
                if (panel.handleClick(relX, relY, button))
                {
                    playClickSound();
                    return true;
                }
            }
        }

        // Clicks not claimed by the back button, a tab or a panel go to the base screen handling.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        if (keyCode == 256)   // ESC
        {
            // Escape in detail mode steps back one level and never reaches the base key handling;
            // in list mode it calls m_7379_.
            if (showingDetail) goBack();
            else               this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private String getDetailTitle()
    {
        if (currentDetail instanceof Evolution evo)
        {
            return evo.getName();
        }
        else if (currentDetail instanceof String str)
        {
            // Follows the same tab-priority order as updateCurrentPanel so that the header matches
            // the panel shown. Skills show their display name, while titles and unknown names show
            // the raw string.
            boolean fromTitleTab = (activeTab == 2);
            boolean fromSkillTab = (activeTab == 1);

            if (fromTitleTab && TitleRegistry.get(str).isPresent())
                return str;
            else if (fromSkillTab && SkillManager.getSkill(str).isPresent())
                return SkillManager.getDisplayName(str);
            else if (SkillManager.getSkill(str).isPresent())
                return SkillManager.getDisplayName(str);
            else
                return str;
        }
        // An empty header is returned when the detail is neither an Evolution nor a String.
        return "";
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * The title list reads this on every render and click to filter its rows.
     */
    public String getSearchText() { return searchBar.m_94155_(); }

    private void playClickSound()
    {
        // Played for tab clicks, the back button and any click that a panel reports as handled.
        Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12490_.get(), 0.5f, 1.0f);
    }

    public boolean isLevelInputFocused() { return levelInputFocused; }
    public String  getLevelInputText()   { return levelInputText; }
    public void    setLevelInputFocused(boolean focused) { levelInputFocused = focused; }
    public void    setLevelInputText(String text)        { levelInputText = text; }
}
