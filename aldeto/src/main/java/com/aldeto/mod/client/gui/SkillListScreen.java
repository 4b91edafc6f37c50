/*
 * Draws a three-tab skill menu: the player's own skills grouped by category next to a skill-set
 * panel, a catalogue of all skills with learn buttons, and a config page for key combos, power and
 * speed scales and a HUD layout button. Each frame the render pass reads PlayerSpiderData through
 * SpiderCapability and the current skill set through SkillCapability, draws the active tab, and
 * then draws any open modal on top. The mouse, wheel and key handlers repeat the same pixel
 * geometry to hit-test what was drawn, so layout numbers in a render method and in its matching
 * click code must change together. Changes to game state go out as packets (learn, level up,
 * toggle, assign, switch set, claim a title, update scales), while combos and scales are written
 * into ModSettings and saved. Fields kept between calls hold the active tab, one shared scroll
 * offset, the pending modal action, a rebinding or scale-edit state, and filtered skill lists
 * cached by tab and search text.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.aldeto.mod.network.ClaimDemonLordPacket;
import com.aldeto.mod.network.ClaimHeroPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SkillActionPacket;
import com.aldeto.mod.network.UpdateScalePacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * The panel is a fixed WIDTH by HEIGHT box whose top-left corner, guiLeft/guiTop, is computed in
 * m_7856_. Every drawn element and every hit test below is an offset from that corner, so moving
 * an element means editing both its render code and its click code.
 */
public class SkillListScreen extends Screen {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 220;

    // Theme colors
    private static final int COLOR_BG = 0xFB1A1625;
    /**
     * Colours are ARGB ints as taken by the fill and text calls. The high byte is alpha, so the
     * 0x44 in COLOR_PANEL gives a translucent dark layer over the background.
     */
    private static final int COLOR_PANEL = 0x44000000;
    private static final int COLOR_BORDER = 0xFF4A3461;
    private static final int COLOR_ACCENT = 0xFFBB66FF; // Purple accent
    private static final int COLOR_TEXT_DIM = 0xFFD1C4E9;
    private static final int COLOR_TAB_INACTIVE = 0xFF2D1F3D;

    private int activeTab = 0; // 0: Skills, 1: All Skills, 2: Config
    /**
     * Holds a skill id picked in the left list until a slot on the right is clicked. Only
     * non-passive skills are stored here, and an assign click clears it again.
     */
    private String selectedSkillName = null; // For "Click to select, Click to assign" logic

    private EditBox searchBar;
    private int guiLeft, guiTop;
    /**
     * One vertical offset in pixels, shared by all three tabs. Tab clicks reset it to 0, and the
     * Skills and All Skills renders clamp it to their own content height each frame.
     */
    private float scrollY = 0;
    /**
     * -1 when no combo is being recorded; otherwise an index into ModSettings.COMBOS, where 0-4
     * are slot triggers, 5-9 next-mode and 10-14 next-sub-mode combos. While it is set, wheel,
     * mouse and key input goes to recordKey instead of normal handling.
     */
    private int rebindingIndex = -1;
    /**
     * Skill id and cost chosen with a LEARN button. They feed the confirm modal and then the
     * success modal, and the id is cleared when the success modal closes.
     */
    private String pendingSkillLearn = null;
    private int pendingSkillCost = 0;
    /**
     * The modal flags are checked before anything else in m_6375_, so while any is set the rest of
     * the screen takes no clicks.
     */
    private boolean showingConfirmModal = false;
    private boolean showingSuccessModal = false;
    /**
     * SP minus the cost, computed on the client when CONFIRM is clicked and shown as the remaining
     * amount in the success modal.
     */
    private int spAfterLearn = 0;
    // Settings UI
    private boolean activationSectionCollapsed = false;
    /**
     * Collapse flags for the config sections. Each one changes the height returned by its
     * get...SectionHeight method, and so the y of every section after it, in both renderSettings
     * and handleConfigTabClick.
     */
    private boolean modeSectionCollapsed = false;

    // Scrollbar UI
    private boolean isScrollBarDragging = false;
    private int currentContentHeight = 0;
    /**
     * Skill id and SP cost for the level-up modal, set by the [+] click. The cost is the required
     * experience minus the current experience at the time of the click.
     */
    private String pendingLevelUpSkill = null;
    private int pendingLevelUpCost = 0;
    private boolean showingLevelUpModal = false;


    // Scale Settings UI
    private boolean scaleSectionCollapsed = false;
    private int editingScaleIndex = -1; // 0=Power, 1=Speed
    /**
     * Text typed into the scale box being edited. It is kept as a string so partial input such as
     * '.' or '12.' can be shown, and it is parsed only when Enter is pressed.
     */
    private String scaleInputBuffer = "";

    // Cache for "Your Skills" (Tab 0)
    private List<String> cachedSortedSkills = null;
    private List<String> cachedAllSkills = null;  // Cache for Tab 1
    private String lastSearchTerm = "";
    /**
     * Cache key shared by the list builders. Both getCategorizedSkills and getCachedAllSkills
     * overwrite it, so switching between tabs 0 and 1, or changing the search text, forces a
     * rebuild on the next call.
     */
    private int lastActiveTab = -1;
    // Categories
    private String expandedCategory = null;
    /**
     * expandedCategory is the single category name open in the Skills tab, or null when all are
     * closed. Header clicks change it and null the cached map.
     */
    private Map<String, List<String>> cachedCategorizedSkills = null;
    private boolean lastSearchActive = false;

    // Scrolling text state
    private long textScrollTime = 0;
    /**
     * textScrollOffset is a global step counter for scrolling descriptions, advanced by at most
     * one per frame once 50 ms have passed since textScrollTime. Every scrolling line derives its
     * position from this counter.
     */
    private int textScrollOffset = 0;
    // Demon Lord title claim button
    private boolean showDemonLordButton = false;
    /**
     * The show flags are recomputed at the start of each render from PlayerSpiderData, and the
     * click handler reads the values left by the last frame.
     */
    private boolean demonLordButtonHovered = false;
    private static final ResourceLocation DEMON_LORD_BUTTON_ICON =
            new ResourceLocation("aldeto", "textures/gui/icons/demon_lord_button.png");

    // Hero title claim button
    private boolean showHeroButton = false;
    private boolean heroButtonHovered = false;
    private static final ResourceLocation HERO_BUTTON_ICON =
            new ResourceLocation("aldeto", "textures/gui/icons/hero_button.png");

    private boolean hudPositionSectionCollapsed = false;

    /**
     * Loads ModSettings up front so the COMBOS and scale values read by the config tab reflect
     * what ModSettings.load provides before the first frame.
     */
    public SkillListScreen() {
        super(Component.m_237113_("Skill Menu"));
        ModSettings.load();
    }

    /**
     * Computes the corner that centres the panel; for example, f_96543_ = 480 gives guiLeft = (480
     * - 360) / 2 = 60. It then builds the search box at fixed offsets inside the strip that the
     * render pass draws, and recreates it each time it runs so the box and guiLeft/guiTop always
     * agree.
     */
    @Override
    protected void m_7856_() {
        this.guiLeft = (this.f_96543_ - WIDTH) / 2;
        this.guiTop = (this.f_96544_ - HEIGHT) / 2;

        // Search bar
        this.searchBar = new EditBox(this.f_96547_, guiLeft + 30, guiTop + 40, 300, 12, Component.m_237113_(""));
        this.searchBar.m_94182_(false);
        this.searchBar.m_94199_(24);
        this.searchBar.m_94202_(0xFFFFFFFF);
        this.m_142416_(searchBar);
    }

    /**
     * Draws in a fixed order: background and chrome, tabs, SP readout, search strip, title claim
     * buttons, the active tab's content, the superclass widgets, and finally any modal. The modal
     * goes last so its dim overlay covers everything else, including the search box.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Update text scroll time if not initialized
        if (textScrollTime == 0) textScrollTime = System.currentTimeMillis();
        // Advances the scroll counter by a single step when more than 50 ms have passed, however
        // much more. Each step moves scrolled text by one pixel, so a 200 ms frame gap still
        // yields only one step.
        long currentTime = System.currentTimeMillis();
        if (currentTime - textScrollTime > 50) {
            textScrollOffset++;
            textScrollTime = currentTime;
        }

        // Main Panel Background
        graphics.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG);
        drawRectBorder(graphics, guiLeft, guiTop, WIDTH, HEIGHT, COLOR_BORDER);

        // Top Bar
        graphics.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + 32, COLOR_PANEL);
        // One-pixel line at y 31 that closes the 32-pixel top bar holding the tabs and the SP
        // readout.
        graphics.m_280509_(guiLeft, guiTop + 31, guiLeft + WIDTH, guiTop + 32, COLOR_BORDER);

        // Tabs
        drawTabs(graphics);

        // SP Display (Top Bar), shown from Appraisal level 8
        SpiderCapability.getSpiderData(this.f_96541_.f_91074_).ifPresent(data -> {
            // SP is shown in the top bar only from Appraisal level 8; below that level the confirm
            // and success modals show it instead.
            var appraisal = data.getSkillInstance("appraisal");
            if (appraisal != null && appraisal.getLevel() >= 8) {
                String spText = "◈ " + formatSP(data.getSkillPoints()) + " SP";
                // Right-aligned 15 pixels from the panel edge by subtracting the text width, so
                // longer values such as '12M5' grow to the left.
                graphics.m_280056_(this.f_96547_, spText, guiLeft + WIDTH - this.f_96547_.m_92895_(spText) - 15, guiTop + 12, COLOR_ACCENT, false);
            }
        });

        // Search bar background (hide if on Settings tab)
        if (activeTab != 2) {
            // The search strip is visible on tabs 0 and 1 only. searchBar.f_93624_ is set here
            // each frame, and m_6375_ updates search focus only while it is true, so the box
            // hidden on the config tab cannot take clicks.
            graphics.m_280509_(guiLeft + 20, guiTop + 38, guiLeft + WIDTH - 20, guiTop + 52, 0x66000000);
            drawRectBorder(graphics, guiLeft + 20, guiTop + 38, 320, 14, 0x22FFFFFF);
            searchBar.f_93624_ = true;

            // Draw placeholder if search bar is empty
            if (searchBar.m_94155_().isEmpty() && !searchBar.m_93696_()) {
                // The hint is drawn at 0.8 scale inside a push/pop pair so the translate and scale
                // do not leak into later draws. It lists the s: keywords that the Skills tab
                // filter understands.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(guiLeft + 30, guiTop + 43, 0);
                graphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
                graphics.m_280056_(this.f_96547_, "Search... (s:active, s:passive, s:toggleable, s:toggledon, s:toggledoff)", 0, 0, 0xFF888888, false);
                graphics.m_280168_().m_85849_();
            }
        } else {
            searchBar.f_93624_ = false;
        }

        // Check if Demon Lord title can be claimed and show button centered on left edge
        showDemonLordButton = false;
        // The Demon Lord button needs all four of these: no Demon Lord title yet, some ruler
        // title, the Demon Lord condition met, and true-unique mode off. The flag is reset to
        // false before the check, so it drops as soon as any condition fails.
        SpiderCapability.getSpiderData(this.f_96541_.f_91074_).ifPresent(data -> {
            // Must have a ruler title first AND meet conditions before showing button
            if (!data.hasTitle("Demon Lord") && data.hasAnyRulerTitle() && data.meetsDemonLordCondition() && !data.isTrueUniqueMode()) {
                showDemonLordButton = true;
            }
        });

        // Check if Hero title can be claimed and show button centered on left edge
        showHeroButton = false;
        // Same four-part test for the Hero title, using the hero condition instead.
        SpiderCapability.getSpiderData(this.f_96541_.f_91074_).ifPresent(data -> {
            // Must have a ruler title first AND meet conditions before showing button
            if (!data.hasTitle("Hero") && data.hasAnyRulerTitle() && data.meetsHeroCondition() && !data.isTrueUniqueMode()) {
                showHeroButton = true;
            }
        });

        // Both claim buttons use the same rectangle left of the panel. The hero icon is drawn
        // after the Demon Lord one, while m_6375_ checks the Demon Lord click first.
        renderDemonLordButton(graphics, mouseX, mouseY);
        renderHeroButton(graphics, mouseX, mouseY);

        // Render content based on active tab
        renderContent(graphics, mouseX, mouseY);

        // Render other widgets (EditBox)
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Modals are drawn after the superclass widgets so the full-screen dim covers the search
        // box; m_6375_ likewise handles modal clicks before anything else.
        if (showingConfirmModal || showingSuccessModal || showingLevelUpModal) {
            renderModals(graphics, mouseX, mouseY);
        }
    }

    /**
     * All three modals share a 220 by 80 box centred on the screen. The button positions must
     * match handleModalClick and the level-up branch of m_6375_: CONFIRM and LEVEL UP at
     * mx+30..mx+100, CANCEL at mx+120..mx+190, CLOSE at mx+80..mx+140, all at my+62..my+76.
     */
    private void renderModals(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xAA000000);
        int modalW = 220, modalH = 80;
        int mx = (f_96543_ - modalW) / 2, my = (f_96544_ - modalH) / 2;
        graphics.m_280509_(mx, my, mx + modalW, my + modalH, 0xFF1A1625);
        drawRectBorder(graphics, mx, my, modalW, modalH, COLOR_BORDER);
        // The dim layer and empty box are drawn before this lookup, so without spider data the
        // modal shows blank but still blocks clicks.
        PlayerSpiderData data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
        if (data == null) return;
        var appraisal = data.getSkillInstance("appraisal");
        int appraisalLevel = appraisal != null ? appraisal.getLevel() : 0;
        if (showingConfirmModal) {
            String title = "CONFIRM LEARN";
            graphics.m_280056_(this.f_96547_, title, mx + (modalW - this.f_96547_.m_92895_(title)) / 2, my + 10, COLOR_ACCENT, false);
            String line1 = "Are you sure you want to learn";
            graphics.m_280056_(this.f_96547_, line1, mx + (modalW - this.f_96547_.m_92895_(line1)) / 2, my + 30, 0xFFFFFFFF, false);
            String skillPart = SkillManager.getDisplayName(pendingSkillLearn);
            String costPart = " for " + formatSP(pendingSkillCost) + " SP?";
            // The skill name and the cost text are measured together but drawn as two pieces, so
            // the name can take the accent colour while the pair stays centred. For example,
            // widths of 60 and 70 give startX = mx + (220 - 130) / 2 = mx + 45.
            int totalW = this.f_96547_.m_92895_(skillPart) + this.f_96547_.m_92895_(costPart);
            int startX = mx + (modalW - totalW) / 2;
            graphics.m_280056_(this.f_96547_, skillPart, startX, my + 40, COLOR_ACCENT, false);
            graphics.m_280056_(this.f_96547_, costPart, startX + this.f_96547_.m_92895_(skillPart), my + 40, 0xFFFFFFFF, false);
            // The current SP line is added only below Appraisal level 8, where the top bar does
            // not show SP.
            if (appraisalLevel < 8) {
                String spInfo = "You currently have " + formatSP(data.getSkillPoints()) + " SP";
                graphics.m_280056_(this.f_96547_, spInfo, mx + (modalW - this.f_96547_.m_92895_(spInfo)) / 2, my + 52, 0xFFAAAAAA, false);
            }
            renderModalButton(graphics, "CONFIRM", mx + 30, my + 62, 70, mouseX, mouseY);
            renderModalButton(graphics, "CANCEL", mx + modalW - 100, my + 62, 70, mouseX, mouseY);
        } else if (showingLevelUpModal) {
            String title = "LEVEL UP SKILL";
            graphics.m_280056_(this.f_96547_, title, mx + (modalW - this.f_96547_.m_92895_(title)) / 2, my + 10, COLOR_ACCENT, false);
            String line1 = "Spend " + formatSP(pendingLevelUpCost) + " SP to level up";
            graphics.m_280056_(this.f_96547_, line1, mx + (modalW - this.f_96547_.m_92895_(line1)) / 2, my + 30, 0xFFFFFFFF, false);
            String skillPart = SkillManager.getDisplayName(pendingLevelUpSkill) + "?";
            graphics.m_280056_(this.f_96547_, skillPart, mx + (modalW - this.f_96547_.m_92895_(skillPart)) / 2, my + 42, COLOR_ACCENT, false);
            renderModalButton(graphics, "LEVEL UP", mx + 30, my + 62, 70, mouseX, mouseY);
            renderModalButton(graphics, "CANCEL", mx + modalW - 100, my + 62, 70, mouseX, mouseY);
        } else if (showingSuccessModal) {
            String title = "SKILL ACQUIRED";
            graphics.m_280056_(this.f_96547_, title, mx + (modalW - this.f_96547_.m_92895_(title)) / 2, my + 15, 0xFF00FF88, false);
            String msgPrefix = "Successfully learned ";
            String skillPart = SkillManager.getDisplayName(pendingSkillLearn);
            int totalW = this.f_96547_.m_92895_(msgPrefix) + this.f_96547_.m_92895_(skillPart);
            int startX = mx + (modalW - totalW) / 2;
            graphics.m_280056_(this.f_96547_, msgPrefix, startX, my + 35, 0xFFFFFFFF, false);
            graphics.m_280056_(this.f_96547_, skillPart, startX + this.f_96547_.m_92895_(msgPrefix), my + 35, COLOR_ACCENT, false);
            // The remaining SP comes from spAfterLearn, computed when CONFIRM was clicked, not
            // read again from the data.
            if (appraisalLevel < 8) {
                String spLeft = "Remaining: " + formatSP(spAfterLearn) + " SP";
                graphics.m_280056_(this.f_96547_, spLeft, mx + (modalW - this.f_96547_.m_92895_(spLeft)) / 2, my + 50, 0xFFAAAAAA, false);
            }
            renderModalButton(graphics, "CLOSE", mx + (modalW - 60) / 2, my + 62, 60, mouseX, mouseY);
        }
    }

    /**
     * Draws a 14-pixel-high button whose hover test uses inclusive edges, like the click handlers'
     * tests. While hovered, the fill switches to the accent colour and the text to black.
     */
    private void renderModalButton(GuiGraphics graphics, String text, int x, int y, int w, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 14;
        graphics.m_280509_(x, y, x + w, y + 14, hovered ? COLOR_ACCENT : 0x44000000);
        drawRectBorder(graphics, x, y, w, 14, 0x44FFFFFF);
        int tw = this.f_96547_.m_92895_(text);
        graphics.m_280056_(this.f_96547_, text, x + (w - tw) / 2, y + 3, hovered ? 0xFF000000 : 0xFFFFFFFF, false);
    }

    /**
     * Tabs are 65 wide with a 4-pixel gap, so tab i starts at guiLeft + 15 + 69 * i (15, 84, 153).
     * m_6375_ repeats this formula for its tab hit test, and the loop count must match the tabs
     * array.
     */
    private void drawTabs(GuiGraphics graphics) {
        String[] tabs = {"SKILLS", "ALL SKILLS", "CONFIG"};
        int tabWidth = 65;
        for (int i = 0; i < 3; i++) {
            int tx = guiLeft + 15 + i * (tabWidth + 4);
            int ty = guiTop + 10;
            boolean active = i == activeTab;

            graphics.m_280509_(tx, ty, tx + tabWidth, ty + 16, active ? COLOR_ACCENT : COLOR_TAB_INACTIVE);
            String text = tabs[i];
            int tw = this.f_96547_.m_92895_(text);
            graphics.m_280056_(this.f_96547_, text, tx + (tabWidth - tw) / 2, ty + 4, 0xFFFFFFFF, false);
        }
    }

    // Draws the scrollbar track and thumb
    private void drawScrollBar(GuiGraphics graphics, int x, int y, int w, int h, float scrollY, int contentHeight) {
        // Draws nothing when the content fits. Otherwise the thumb height is the visible fraction
        // of the track, at least 18 pixels, and its offset maps scrollY / maxScroll onto the free
        // track. For example, h = 145 and content 435 give ratio 1/3, a thumb of 48, maxScroll
        // 290, and scrollY 145 puts the thumb 48.5 pixels down.
        if (contentHeight <= h) return;
        int minThumb = 18;
        float ratio = (float) h / contentHeight;
        int thumbHeight = Math.max(minThumb, (int)(h * ratio));
        float maxScroll = contentHeight - h;
        float thumbY = y + (scrollY / maxScroll) * (h - thumbHeight);

        graphics.m_280509_(x, y, x + w, y + h, 0x22000000);
        graphics.m_280509_(x + 1, (int)thumbY, x + w - 1, (int)thumbY + thumbHeight, 0x77BB66FF);
    }

    /**
     * Fills outParams, which needs at least seven slots, with: track height, a zero x offset, an
     * 8-pixel width, the track height again, thumb height, thumb offset and maxScroll. Thumb
     * sizing is the same as in drawScrollBar. When the content fits, maxScroll is zero or negative
     * and the offset is set to 0 rather than divided.
     */
    private void getScrollBarParams(int contentHeight, int listH, float[] outParams) {
        int minThumb = 18;
        float ratio = (float) listH / contentHeight;
        int thumbHeight = Math.max(minThumb, (int)(listH * ratio));
        float maxScroll = contentHeight - listH;
        outParams[0] = listH;
        outParams[1] = 0;
        outParams[2] = 8;
        outParams[3] = listH;
        outParams[4] = thumbHeight;
        outParams[5] = maxScroll > 0 ? (scrollY / maxScroll) * (listH - thumbHeight) : 0;
        outParams[6] = maxScroll;
    }

    /**
     * Integer thumb offset from the track top, with the same mapping as drawScrollBar; it is 0
     * when nothing can scroll.
     */
    private int getThumbY(int listH, int thumbHeight, float maxScroll) {
        return maxScroll > 0 ? (int)((scrollY / maxScroll) * (listH - thumbHeight)) : 0;
    }

    /**
     * Hit-tests the thumb from its offset below the scrollbar's top, with inclusive edges on all
     * four sides.
     */
    private boolean isMouseOnThumb(double mouseX, double mouseY, int scrollbarX, int scrollbarY, int scrollbarW, int scrollbarH, int thumbHeight, float thumbYOffset) {
        int thumbY = scrollbarY + (int)thumbYOffset;
        return mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarW &&
               mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
    }

    /**
     * Maps the mouse's distance below the track top linearly onto 0..maxScroll, clamped, treating
     * the cursor as the thumb's top edge. For example, listH 145, a thumb of 48 and a cursor 97
     * pixels down give ratio 1, which is the full maxScroll.
     */
    private void updateScrollFromMouse(int listH, int contentHeight, double mouseY, int scrollbarY, int thumbHeight) {
        if (contentHeight <= listH) return;
        float maxScroll = contentHeight - listH;
        float thumbYOffset = (float)(mouseY - scrollbarY);
        float clickRatio = Math.max(0, Math.min(1, thumbYOffset / (listH - thumbHeight)));
        scrollY = clickRatio * maxScroll;
    }

    /**
     * Returns false, leaving the click to the list, when the content fits or the click is outside
     * the bar. A press on the thumb starts a drag that m_7979_ continues. A press elsewhere on the
     * track jumps so the click's fraction of the track height becomes that fraction of maxScroll;
     * halfway down a 145-pixel track with maxScroll 290 gives scrollY 145.
     */
    private boolean clickScrollBar(double mouseX, double mouseY, int x, int y, int w, int h, int contentHeight) {
        if (contentHeight <= h) return false;
        if (mouseX < x || mouseX > x + w || mouseY < y || mouseY > y + h) return false;

        int minThumb = 18;
        float ratio = (float) h / contentHeight;
        int thumbHeight = Math.max(minThumb, (int)(h * ratio));
        // The divisor here is positive because the first return already excludes contentHeight <=
        // h.
        float thumbY = y + (scrollY / (contentHeight - h)) * (h - thumbHeight);

        if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
            this.isScrollBarDragging = true;
            return true; // Start dragging
        }

        // Clicked on track (not thumb)
        float clickRatio = (float)(mouseY - y) / h;
        float maxScroll = contentHeight - h;
        scrollY = Math.min(maxScroll, Math.max(0, clickRatio * maxScroll));
        return true;
    }

    /**
     * Any activeTab other than 0 or 1 shows the config tab.
     */
    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        if (activeTab == 0) {
            renderYourSkills(graphics, mouseX, mouseY);
        } else if (activeTab == 1) {
            renderAllSkills(graphics, mouseX, mouseY);
        } else {
            renderSettings(graphics, mouseX, mouseY);
        }
    }

    /**
     * Builds the player's skill ids filtered by the search text and sorted with actives before
     * passives, then by display name. The result is cached until the tab key or the search text
     * changes. The s: syntax is handled as in getCategorizedSkills.
     */
    private List<String> getCachedSortedSkills(PlayerSpiderData data) {
        String currentSearch = searchBar.m_94155_();
        if (cachedSortedSkills == null || lastActiveTab != 0 || !lastSearchTerm.equals(currentSearch)) {
            lastActiveTab = 0;
            lastSearchTerm = currentSearch;
            cachedSortedSkills = data.getSkills().stream()
                    .filter(s -> {
                        String lowerSearch = currentSearch.toLowerCase();
                        String lowerId = s.toLowerCase();
                        String lowerDisplay = SkillManager.getDisplayName(s).toLowerCase();
                        // With an s: prefix, the keywords are removed from the rest of the text
                        // and what remains, trimmed, is a name filter; each keyword present then
                        // adds its own condition, combined with AND. For example, 's:passive fire'
                        // keeps passive skills whose id or display name contains 'fire'.
                        if (lowerSearch.startsWith("s:")) {
                            String filterPart = lowerSearch.substring(2).trim();
                            String[] specialKeywords = {"toggledon", "toggledoff", "active", "passive", "toggleable"};
                            StringBuilder nameParts = new StringBuilder();
                            String lowerFilter = filterPart.toLowerCase();
                            for (String kw : specialKeywords) { lowerFilter = lowerFilter.replace(kw, ""); }
                            nameParts.append(lowerFilter.trim());
                            boolean matchesName = nameParts.toString().trim().isEmpty() || lowerId.contains(nameParts.toString().trim()) || lowerDisplay.contains(nameParts.toString().trim());
                            SkillInstance instance = data.getSkillInstance(s);
                            Skill skillDef = SkillManager.getSkill(s).orElse(null);
                            // Under s: filtering, a skill with no definition or no instance is
                            // dropped, because the keyword tests need both.
                            if (skillDef == null || instance == null) return false;
                            boolean result = matchesName;
                            if (filterPart.contains("toggledon")) result = result && instance.isEnabled() && skillDef.canToggleFromSkillList(null, instance);
                            if (filterPart.contains("toggledoff")) result = result && !instance.isEnabled() && skillDef.canToggleFromSkillList(null, instance);
                            if (filterPart.contains("active")) result = result && !instance.isPassive();
                            if (filterPart.contains("passive")) result = result && instance.isPassive();
                            if (filterPart.contains("toggleable")) result = result && skillDef.canToggleFromSkillList(null, instance);
                            return result;
                        }
                        // Without s:, this is a plain case-insensitive substring match on the id
                        // or display name, so an empty search matches everything.
                        return lowerId.contains(lowerSearch) || lowerDisplay.contains(lowerSearch);
                    })
                    .sorted((s1, s2) -> {
                        // Puts non-passive skills first when both instances exist, then orders by
                        // display name ignoring case.
                        SkillInstance sk1 = data.getSkillInstance(s1);
                        SkillInstance sk2 = data.getSkillInstance(s2);
                        if (sk1 != null && sk2 != null) {
                            if (sk1.isPassive() != sk2.isPassive()) return sk1.isPassive() ? 1 : -1;
                            return SkillManager.getDisplayName(s1).compareToIgnoreCase(SkillManager.getDisplayName(s2));
                        }
                        return SkillManager.getDisplayName(s1).compareToIgnoreCase(SkillManager.getDisplayName(s2));
                    })
                    .toList();
        }
        return cachedSortedSkills;
    }

    // Get cached all skills for Tab 1 (All Skills)
    private List<String> getCachedAllSkills(PlayerSpiderData data) {
        // Returns every registered skill name that the current Appraisal level lets the player
        // see, sorted, and caches the list by tab and search text. From level 8 a search matches
        // substrings; below 8 it must equal the id or display name exactly, and an empty search
        // lists only owned skills.
        String currentSearch = searchBar.m_94155_();
        var appraisal = data.getSkillInstance("appraisal");
        int appraisalLevel = appraisal != null ? appraisal.getLevel() : 0;
        // lastActiveTab is compared with 1 and then set to 1, so any tab 0 list build in between
        // invalidates this cache.
        if (cachedAllSkills == null || lastActiveTab != 1 || !lastSearchTerm.equals(currentSearch)) {
            lastActiveTab = 1;
            lastSearchTerm = currentSearch;
            String lowerSearch = currentSearch.toLowerCase().trim();
            cachedAllSkills = SkillManager.getAllSkillNames().stream()
                    .filter(s -> {
                        String lowerId = s.toLowerCase();
                        String lowerDisplay = SkillManager.getDisplayName(s).toLowerCase();
                        boolean matchesSearch;
                        if (appraisalLevel >= 8) {
                            matchesSearch = lowerSearch.isEmpty() || lowerId.contains(lowerSearch) || lowerDisplay.contains(lowerSearch);
                        } else {
                            matchesSearch = lowerSearch.isEmpty() || lowerId.equals(lowerSearch) || lowerDisplay.equals(lowerSearch);
                        }
                        if (!matchesSearch) return false;
                        // Below level 8 with an empty search, only owned skills pass.
                        // renderAllSkills shows a hint instead of the list in that case, but the
                        // wheel and drag code still call this method.
                        if (appraisalLevel < 8 && lowerSearch.isEmpty()) {
                            return data.hasSkill(s);
                        }
                        return true;
                    })
                    .sorted((s1, s2) -> {
                        // Order: owned skills first, then by cost with a cost of -1 after every
                        // other cost, then ascending cost, then display name. For example: an
                        // owned skill, an unowned one costing 5, one costing 20, then one costing
                        // -1.
                        boolean h1 = data.hasSkill(s1), h2 = data.hasSkill(s2);
                        if (h1 != h2) return h1 ? -1 : 1;
                        int cost1 = SkillManager.getCost(s1, data.getRaceId()), cost2 = SkillManager.getCost(s2, data.getRaceId());
                        if (cost1 == -1 && cost2 != -1) return 1;
                        if (cost2 == -1 && cost1 != -1) return -1;
                        int costCompare = Integer.compare(cost1, cost2);
                        if (costCompare != 0) return costCompare;
                        return SkillManager.getDisplayName(s1).compareToIgnoreCase(SkillManager.getDisplayName(s2));
                    })
                    .toList();
        }
        return cachedAllSkills;
    }

    // Get categorized skills for display - Returns Map of Category Name to List of Skills
    private Map<String, List<String>> getCategorizedSkills(PlayerSpiderData data) {
        // Builds the Skills tab model: the player's skills filtered by the search rules below,
        // sorted by display name, then grouped into a LinkedHashMap keyed by category. Categories
        // from SkillManager.getCategoryOrder keep that order, any other category is added after
        // them when its first skill appears, and empty categories are removed. The map is cached
        // until the tab key or search text changes, or until a header click nulls it.
        String currentSearch = searchBar.m_94155_();
        boolean isSearchActive = !currentSearch.isEmpty();

        if (cachedCategorizedSkills == null || lastActiveTab != 0 || !lastSearchTerm.equals(currentSearch)) {
            lastActiveTab = 0;
            lastSearchTerm = currentSearch;

            // Apply filtering and sorting to the full set
            List<String> filteredSkills = data.getSkills().stream()
                    .filter(s -> {
                        String lowerSearch = currentSearch.toLowerCase();
                        String lowerId = s.toLowerCase();
                        String lowerDisplay = SkillManager.getDisplayName(s).toLowerCase();
                        // Same s: keyword rules as getCachedSortedSkills: keywords are stripped to
                        // leave a name filter. For example, 's:toggleable web' keeps skills that
                        // can be toggled from the list and whose id or name contains 'web'.
                        if (lowerSearch.startsWith("s:")) {
                            String filterPart = lowerSearch.substring(2).trim();
                            String[] specialKeywords = {"toggledon", "toggledoff", "active", "passive", "toggleable"};
                            String lowerFilter = filterPart.toLowerCase();
                            for (String kw : specialKeywords) { lowerFilter = lowerFilter.replace(kw, ""); }
                            boolean matchesName = lowerFilter.trim().isEmpty() || lowerId.contains(lowerFilter.trim()) || lowerDisplay.contains(lowerFilter.trim());
                            SkillInstance instance = data.getSkillInstance(s);
                            Skill skillDef = SkillManager.getSkill(s).orElse(null);
                            if (skillDef == null || instance == null) return false;
                            boolean result = matchesName;
                            if (filterPart.contains("toggledon")) result = result && instance.isEnabled() && skillDef.canToggleFromSkillList(null, instance);
                            if (filterPart.contains("toggledoff")) result = result && !instance.isEnabled() && skillDef.canToggleFromSkillList(null, instance);
                            if (filterPart.contains("active")) result = result && !instance.isPassive();
                            if (filterPart.contains("passive")) result = result && instance.isPassive();
                            if (filterPart.contains("toggleable")) result = result && skillDef.canToggleFromSkillList(null, instance);
                            return result;
                        }
                        return lowerId.contains(lowerSearch) || lowerDisplay.contains(lowerSearch);
                    })
                    .sorted((s1, s2) -> SkillManager.getDisplayName(s1).compareToIgnoreCase(SkillManager.getDisplayName(s2)))
                    .toList();

            // Group by category while preserving the category order
            Map<String, List<String>> grouped = new LinkedHashMap<>();
            // Seeding the keys first is what fixes the category order, because a LinkedHashMap
            // keeps insertion order and computeIfAbsent below never moves a key that already
            // exists.
            for (String catName : SkillManager.getCategoryOrder()) {
                grouped.put(catName, new ArrayList<>());
            }

            // Skills arrive in alphabetical order, so each category's list stays alphabetical as
            // it is filled.
            for (String skillId : filteredSkills) {
                String cat = SkillManager.getCategory(skillId);
                grouped.computeIfAbsent(cat, k -> new ArrayList<>()).add(skillId);
            }

            // Remove empty categories
            grouped.values().removeIf(List::isEmpty);

            // removeIf on the values view also dropped the matching keys, so every remaining entry
            // holds at least one skill.
            cachedCategorizedSkills = grouped;
            lastSearchActive = isSearchActive;

            if (isSearchActive && !grouped.isEmpty()) {
            }
        }
        return cachedCategorizedSkills;
    }

    /**
     * Mirrors the layout of renderYourSkills: 19 pixels per header and 48 per shown skill, where a
     * search shows the skills of every category and otherwise only expandedCategory shows its
     * skills. For example, three categories with the open one holding four skills give 3 * 19 + 4
     * * 48 = 249. The result is at least 145, the list height, so short lists draw no scrollbar.
     */
    private int getCategorizedContentHeight(Map<String, List<String>> categories, boolean isSearchActive) {
        int totalHeight = 0;
        int headerHeight = 19; // Header + spacing
        int skillHeight = 48; // Skill item + spacing

        for (var entry : categories.entrySet()) {
            totalHeight += headerHeight;
            boolean showSkills = isSearchActive || entry.getKey().equals(expandedCategory);
            if (showSkills) {
                totalHeight += entry.getValue().size() * skillHeight;
            }
        }
        return Math.max(totalHeight, 145);
    }

    /**
     * Draws the categorized list on the left and the skill-set panel on the right, and returns
     * before drawing either if a capability is missing. The y steps used here, 19 per header and
     * 48 per skill, are repeated in getCategorizedContentHeight and in the tab 0 click code, so
     * all three must change together.
     */
    private void renderYourSkills(GuiGraphics graphics, int mouseX, int mouseY) {
        var data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
        var skillData = SkillCapability.get(f_96541_.f_91074_).orElse(null);
        if (data == null || skillData == null) return;

        // --- Left List: Your Skills ---
        int listX = guiLeft + 15;
        int listY = guiTop + 60;
        int listW = 160;
        int listH = 145;

        graphics.m_280509_(listX, listY, listX + listW, listY + listH, COLOR_PANEL);
        drawRectBorder(graphics, listX, listY, listW, listH, COLOR_BORDER);

        // Use categorized skills for display
        Map<String, List<String>> categories = getCategorizedSkills(data);
        boolean isSearchActive = !searchBar.m_94155_().isEmpty();

        // Calculate total content height for scrollbar (categorized layout)
        int yourContentHeight = getCategorizedContentHeight(categories, isSearchActive);

        // Clamps the shared scroll offset to this tab's range each frame; for example, content 249
        // in a 145 list allows at most 104.
        scrollY = Math.min(scrollY, Math.max(0, yourContentHeight - listH));

        graphics.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        // Rows start 5 pixels below the list top and move up by the scroll offset truncated to an
        // int.
        int y = listY + 5 - (int) scrollY;
        for (var entry : categories.entrySet()) {
            String catName = entry.getKey();
            List<String> skills = entry.getValue();
            // During a search every category is drawn open, and header clicks leave
            // expandedCategory alone.
            boolean isExpanded = isSearchActive || catName.equals(expandedCategory);

            // Draw category header
            boolean headerHovered = mouseX >= listX + 5 && mouseX <= listX + listW - 5 && mouseY >= y && mouseY <= y + 16;

            // Color for text based on category
            int categoryColor;
            // Known category names get their own colour; any other name falls back to the accent
            // colour.
            switch (catName.trim()) {
                case "Stat & Ability" -> categoryColor = 0xFF5C6BC0;
                case "Attack" -> categoryColor = 0xFFEF5350;
                case "Enhancement" -> categoryColor = 0xFFFF7043;
                case "Active" -> categoryColor = 0xFFFFCA28;
                case "Leadership" -> categoryColor = 0xFFAB47BC; // Purple
                case "Perception" -> categoryColor = 0xFF26A69A; // Teal
                case "Magic" -> categoryColor = 0xFF42A5F5;
                case "Resistance" -> categoryColor = 0xFF66BB6A;
                case "Passive" -> categoryColor = 0xFF8D6E63;
                case "Other" -> categoryColor = 0xFF78909C;
                default -> categoryColor = COLOR_ACCENT;
            }

            // Header background panel + border
            int headerBgColor = headerHovered ? 0xFF3D2A52 : 0xFF2D1F3D;
            graphics.m_280509_(listX + 5, y, listX + listW - 5, y + 16, headerBgColor);

            // Border color matches category if hovered
            drawRectBorder(graphics, listX + 5, y, listW - 10, 16, headerHovered ? categoryColor : COLOR_BORDER);

            // Format category name (first letter uppercase, the rest lowercase)
            String formattedCatName = catName.substring(0, 1).toUpperCase() + catName.substring(1).toLowerCase();

            // Capitalising only the first letter would turn 'Stat & Ability' into 'Stat &
            // ability', so that name is set back by hand. Other names change as in 'RESISTANCE' ->
            // 'Resistance'.
            if (catName.equalsIgnoreCase("Stat & Ability")) {
                formattedCatName = "Stat & Ability";
            }

            String arrowIcon = isExpanded ? "[▼]" : "[◀]";

            String countText = " (" + skills.size() + ")";

            // Draw Category Title (Scaled, Left Aligned)
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);

            // Positions divided by the scale
            float renderLeftX = (listX + 10) / 0.75f;
            // The pose is scaled by 0.75, so positions are divided by 0.75 to land where intended.
            // For example, a target x of 100 becomes 133.33, drawn at 133, which maps back to
            // 99.75 on screen.
            float renderY = (y + 5) / 0.75f;

            // Draw Name
            int catNameW = this.f_96547_.m_92895_(formattedCatName);
            // The count follows the name at the unscaled name width, which lines up because both
            // strings are drawn inside the same scaled pose.
            graphics.m_280056_(this.f_96547_, formattedCatName, (int)renderLeftX, (int)renderY, categoryColor, false);

            // Draw Count separately in white
            graphics.m_280056_(this.f_96547_, countText, (int)renderLeftX + catNameW, (int)renderY, 0xFFFFFFFF, false);

            graphics.m_280168_().m_85849_();

            // Draw Arrow on Right (Scaled)
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);

            // Right aligned: right edge minus the scaled arrow width
            float renderRightX = (listX + listW - 14 - (this.f_96547_.m_92895_(arrowIcon) * 0.75f)) / 0.75f;

            // The arrow's scaled right edge sits 14 pixels inside the list: the scaled arrow width
            // is subtracted in screen units before dividing by 0.75 to convert back.
            graphics.m_280056_(this.f_96547_, arrowIcon, (int)renderRightX, (int)renderY, COLOR_ACCENT, false);

            graphics.m_280168_().m_85849_();

            // Header height plus gap; getCategorizedContentHeight and the click loop use the same
            // 19.
            y += 19;

            if (!isExpanded) continue; // Collapsed, skip rendering skills

            for (String skillName : skills) {
                var skill = data.getSkillInstance(skillName);
                // A listed id with no instance is skipped without advancing y, and the click loop
                // skips it the same way.
                if (skill == null) continue;

                boolean hovered = mouseX >= listX + 5 && mouseX <= listX + listW - 5 && mouseY >= y && mouseY <= y + 45;
                boolean selected = skillName.equals(selectedSkillName);

                boolean isPassive = skill.isPassive();
                graphics.m_280509_(listX + 5, y, listX + listW - 5, y + 42, selected ? 0x66BB66FF : (hovered ? 0x22FFFFFF : 0x11FFFFFF));
                drawRectBorder(graphics, listX + 5, y, listW - 10, 42, 0x11FFFFFF);

                // Skill Name
                String displayName = SkillManager.getDisplayName(skillName);

                // Shrink long names to fit
                int nameMaxW = listW - 55; // Leave space for [+] button
                // Names wider than listW - 55 = 105 pixels are scaled down to exactly that width,
                // leaving room for the [+] and the toggle box; for example, a 140-pixel name is
                // drawn at scale 0.75.
                int nameWidth = this.f_96547_.m_92895_(displayName);
                boolean nameScaled = nameWidth > nameMaxW;
                float appliedNameScale = nameScaled ? (float) nameMaxW / nameWidth : 1.0f;

                if (nameScaled) {
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(listX + 10, y + 5, 0);
                    graphics.m_280168_().m_85841_(appliedNameScale, appliedNameScale, 1.0f);
                    graphics.m_280056_(this.f_96547_, displayName, 0, 0, isPassive ? 0xFFAAAAAA : 0xFFFFFFFF, false);
                    graphics.m_280168_().m_85849_();
                } else {
                    graphics.m_280056_(this.f_96547_, displayName, listX + 10, y + 5, isPassive ? 0xFFAAAAAA : 0xFFFFFFFF, false);
                }

                // Level Up Button [+] next to the name
                int neededSP = skill.getRequiredExperience() - skill.getExperience();
                // The SP needed is the experience still missing for the next level; for example,
                // required 100 with 40 earned costs 60. [+] shows when the skill is below max
                // level or its definition can evolve, and the player has that much SP. The click
                // code recomputes the same test.
                var renderSkillDef = SkillManager.getSkill(skillName).orElse(null);
                boolean canEvolve = renderSkillDef != null && renderSkillDef.canEvolve();
                boolean canLevelUp = (!skill.isMaxLevel() || canEvolve) && data.getSkillPoints() >= neededSP;

                if (canLevelUp) {
                    // [+] follows the name's drawn width. The click code gets the same x by
                    // capping the unscaled width at 105, which equals the scaled width of a shrunk
                    // name up to rounding.
                    int renderedNameWidth = (int)(nameWidth * appliedNameScale);
                    int plusX = listX + 10 + renderedNameWidth + 2;
                    int plusY = y + 5;

                    // The hover box here is 10 pixels square, while the click test allows 12.
                    boolean plusHovered = mouseX >= plusX && mouseX <= plusX + 10 && mouseY >= plusY && mouseY <= plusY + 10;

                    graphics.m_280056_(this.f_96547_, "[+]", plusX, plusY, plusHovered ? 0xFFFFFFFF : COLOR_ACCENT, false);
                }

                // Toggle button
                boolean canToggle = renderSkillDef != null && renderSkillDef.canToggleFromSkillList(f_96541_.f_91074_, skill);
                // The toggle box appears only when the definition allows toggling from the list,
                // and the inner fill marks isToggleActive. A click inside this 10-pixel box sends
                // TOGGLE_PASSIVE.
                if (canToggle) {
                    int bx = listX + listW - 20, by = y + 5;
                    boolean active = renderSkillDef.isToggleActive(f_96541_.f_91074_, skill);
                    graphics.m_280509_(bx, by, bx + 10, by + 10, 0xFF000000);
                    drawRectBorder(graphics, bx, by, 10, 10, 0x44FFFFFF);
                    if (active) graphics.m_280509_(bx + 2, by + 2, bx + 8, by + 8, COLOR_ACCENT);
                }

                // Skill Details
                var appraisal = data.getSkillInstance("appraisal");
                int appraisalLevel = appraisal != null ? appraisal.getLevel() : 0;
                boolean hasWisdom = data.hasSkill("wisdom");
                String skillCategory = SkillManager.getCategory(skillName);
                boolean isMagicCategory = "Magic".equalsIgnoreCase(skillCategory);

                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(listX + 10, y + 16, 0);
                graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);

                String levelDisplay = appraisalLevel >= 7 ? String.valueOf(skill.getLevel()) : "??";
                // Level digits need Appraisal 7; below that level '??' is shown instead.
                String skillText = "✧ LV " + levelDisplay + (isPassive ? " [PASSIVE]" : "");

                // EXP progress appears from Appraisal 10 for skills that can still level up or
                // evolve. It also appears for Magic-category skills whenever the player owns
                // wisdom, whatever the Appraisal level.
                if ((appraisalLevel >= 10 && (!skill.isMaxLevel() || skill.canSkillEvolve())) || (hasWisdom && isMagicCategory)) {
                    int next = skill.getRequiredExperience();
                    skillText += " | EXP: " + skill.getExperience() + " / " + next;
                }
                graphics.m_280056_(this.f_96547_, skillText, 0, 0, isPassive ? 0xFF888888 : COLOR_ACCENT, false);

                // Descriptions are likewise gated at Appraisal 7. The pose is popped before the
                // description is drawn because renderScrollingText applies its own scale.
                String desc = appraisalLevel >= 7 ? SkillManager.getDescription(skillName) : "Appraisal Level 7 required for details.";
                graphics.m_280168_().m_85849_();

                // Draw Description with Scrolling logic
                renderScrollingText(graphics, desc, listX + 10, y + 26, 140, 0.7f, COLOR_TEXT_DIM);

                y += 48;
            }
        }
        graphics.m_280618_();

        // Draw left list scrollbar
        int scrollbarX = listX + listW;
        // The scrollbar sits just right of the list and is 8 pixels wide, the same spot that
        // clickScrollBar tests in m_6375_.
        int scrollbarW = 8;
        drawScrollBar(graphics, scrollbarX, listY, scrollbarW, listH, scrollY, yourContentHeight);

        // --- Right Side: Skill Sets Panel ---
        int rightX = guiLeft + 185;

        // The right panel's fill spans WIDTH - 200 = 160 pixels, the same width given to its
        // border.
        graphics.m_280509_(rightX, listY, rightX + (WIDTH - 200), listY + listH, COLOR_PANEL);
        drawRectBorder(graphics, rightX, listY, 160, listH, COLOR_BORDER);

        // Set buttons: 10 sets in two rows of 5, spanning the panel width
        int slotBarX = rightX + 5;
        // slotBarW runs from rightX + 5 to 20 pixels inside the panel's right edge: (guiLeft +
        // 340) - (guiLeft + 190) = 150, so each of the five set buttons in a row is 30 wide.
        int slotBarW = (guiLeft + WIDTH - 20) - slotBarX;

        int btnW = slotBarW / 5;
        int btnH = 11;

        // Sets 0-4 sit in the row at listY + 8 and sets 5-9 in the row at listY + 22. The
        // highlighted set is SkillCapability's current index, and the click code sends
        // SET_ACTIVE_SET with the same i.
        for (int i = 0; i < 10; i++) {
            int col = i % 5;
            int row = i / 5;
            int sx = slotBarX + col * btnW;
            int sy = listY + 8 + row * 14;

            boolean active = i == skillData.getCurrentSkillSetIndex();
            // Fill for button
            graphics.m_280509_(sx, sy, sx + btnW - 1, sy + btnH, active ? COLOR_ACCENT : COLOR_TAB_INACTIVE);

            // Text centered
            graphics.m_280168_().m_85836_();
            // The label is translated to the button centre before scaling and drawn at -width / 2,
            // so the centring is done in scaled units.
            graphics.m_280168_().m_252880_(sx + btnW / 2, sy + 2, 0);
            graphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);

            String setNum = String.valueOf(i + 1);
            int sw = this.f_96547_.m_92895_(setNum);
            graphics.m_280056_(this.f_96547_, setNum, -sw / 2, 0, active ? 0xFF000000 : 0xFFFFFFFF, false);
            graphics.m_280168_().m_85849_();
        }

        // 5 Slots - Rows
        SkillSet set = skillData.getCurrentSkillSet();
        // Five assignment rows, 18 pixels apart, starting at listY + 45. m_6375_ uses the same
        // rectangles to assign the selected skill or clear a slot.
        for (int i = 0; i < 5; i++) {
            int sy = listY + 45 + i * 18;
            SkillSlot slot = set.getSlot(i);

            boolean hovered = mouseX >= slotBarX && mouseX <= slotBarX + slotBarW && mouseY >= sy && mouseY <= sy + 15;

            // Slot background
            graphics.m_280509_(slotBarX, sy, slotBarX + slotBarW, sy + 15, COLOR_PANEL);
            drawRectBorder(graphics, slotBarX, sy, slotBarW, 15, hovered ? COLOR_ACCENT : 0x11FFFFFF);

            // A slot's stored name is used first. When it is empty, the display name of its skill
            // id is used, and if that is empty too the row shows a dimmed '---'.
            String skillInSlot = slot.getSkillName().isEmpty() ? SkillManager.getDisplayName(slot.getSkillId()) : slot.getSkillName();

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(rightX + 10, sy + 4, 0);
            graphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
            // Slot number text
            graphics.m_280056_(this.f_96547_, (i + 1) + ". " + (skillInSlot.isEmpty() ? "---" : skillInSlot), 0, 0, skillInSlot.isEmpty() ? 0x44FFFFFF : 0xFFFFFFFF, false);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Draws the catalogue with one 30-pixel row per skill and a status on the right: a check mark
     * when owned; a LEARN button when learnable, affordable and not negatively priced; a red cost
     * when learnable but not affordable; otherwise UNAVAILABLE for a negative cost or LOCKED.
     * Below Appraisal 8 with an empty search, only a hint is drawn.
     */
    private void renderAllSkills(GuiGraphics graphics, int mouseX, int mouseY) {
        var data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
        if (data == null) return;

        int listX = guiLeft + 20;
        int listY = guiTop + 60;
        int listW = 320;
        int listH = 145;

        graphics.m_280509_(listX, listY, listX + listW, listY + listH, COLOR_PANEL);
        drawRectBorder(graphics, listX, listY, listW, listH, COLOR_BORDER);

        var appraisal = data.getSkillInstance("appraisal");
        int appraisalLevel = appraisal != null ? appraisal.getLevel() : 0;

        if (appraisalLevel < 8 && searchBar.m_94155_().isEmpty()) {
            String line1 = "You need to reach Appraisal level 8 to see all available skills.";
            String line2 = "You can still find skill if you know the name of it.";

            int line1W = this.f_96547_.m_92895_(line1);
            int line2W = this.f_96547_.m_92895_(line2);
            int centerX = listX + listW / 2;
            int centerY = listY + listH / 2;

            graphics.m_280056_(this.f_96547_, line1, centerX - line1W / 2, centerY - 6, COLOR_TEXT_DIM, false);
            graphics.m_280056_(this.f_96547_, line2, centerX - line2W / 2, centerY + 6, COLOR_TEXT_DIM, false);

            return;
        }

        List<String> allSkills = getCachedAllSkills(data);
        int skillItemHeight = 30;
        // Content height is the row count times 30 with no lower bound; for example, 12 skills
        // give 360 and a scroll limit of 215 after this clamp.
        int allContentHeight = allSkills.size() * skillItemHeight;
        scrollY = Math.min(scrollY, Math.max(0, allContentHeight - listH));

        graphics.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        int y = listY + 5 - (int) scrollY;
        int yBottom = listY + listH; // Pre-calculate bottom

        for (String skillName : allSkills) {
            // Visibility Check
            if (y + skillItemHeight < listY || y > yBottom) {
                // Rows fully outside the list still advance y so later rows keep their place, but
                // they skip the cost and width lookups.
                y += skillItemHeight;
                continue;
            }

            int cost = SkillManager.getCost(skillName, data.getRaceId());
            boolean owned = data.hasSkill(skillName);
            boolean canAfford = data.getSkillPoints() >= cost;
            boolean learnable = SkillManager.canLearnSkill(skillName, data);
            boolean hovered = mouseX >= listX + 5 && mouseX <= listX + listW - 5 && mouseY >= y && mouseY <= y + 35;

            // Measure string width to ensure fit
            String displayName = SkillManager.getDisplayName(skillName);
            // statusWidth reserves room for the status text: 60 by default, or the LEARN label's
            // width plus 30 when that button will show. descW is what is left for the description;
            // a 60-wide label leaves 320 - 90 - 25 = 205.
            int statusWidth = 60; // Default
            if (!owned && learnable && cost >= 0 && canAfford) {
                String learnText = "LEARN (◈ " + formatSP(cost) + ")";
                statusWidth = this.f_96547_.m_92895_(learnText) + 30;
            }
            int descW = listW - statusWidth - 25; // Margin edges

            graphics.m_280509_(listX + 5, y, listX + listW - 5, y + 25, hovered ? 0x33FFFFFF : 0x11FFFFFF);
            drawRectBorder(graphics, listX + 5, y, listW - 10, 25, 0x11FFFFFF);

            // Shrink long names to fit - Left aligned
            int allNameMaxW = listW - 80; // Leave space for status on right
            // Names wider than listW - 80 = 240 pixels are scaled to fit, as in the Skills tab.
            int allNameWidth = this.f_96547_.m_92895_(displayName);
            if (allNameWidth > allNameMaxW) {
                float allNameScale = (float) allNameMaxW / allNameWidth;
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(listX + 15, y + 6, 0);
                graphics.m_280168_().m_85841_(allNameScale, allNameScale, 1.0f);
                graphics.m_280056_(this.f_96547_, displayName, 0, 0, 0xFFFFFFFF, false);
                graphics.m_280168_().m_85849_();
            } else {
                graphics.m_280056_(this.f_96547_, displayName, listX + 15, y + 6, 0xFFFFFFFF, false);
            }

            String desc = appraisalLevel >= 7 ? SkillManager.getDescription(skillName) : "Appraisal Level 7 required for details.";
            renderScrollingText(graphics, desc, listX + 15, y + 17, descW, 0.7f, COLOR_TEXT_DIM);

            if (owned) {
                String status = "✓";
                graphics.m_280056_(this.f_96547_, status, listX + listW - 15 - this.f_96547_.m_92895_(status), y + 12, 0xFF00FF88, false);
            } else if (learnable && cost >= 0) {
                if (canAfford) {
                    String learnText = "LEARN (◈ " + formatSP(cost) + ")";
                    int lw = this.f_96547_.m_92895_(learnText);
                    // Align from right edge
                    int lx = listX + listW - lw - 20;
                    int ly = y + 8;
                    boolean btnHovered = mouseX >= lx - 4 && mouseX <= lx + lw + 4 && mouseY >= ly - 2 && mouseY <= ly + 12;

                    graphics.m_280509_(lx - 4, ly - 2, lx + lw + 4, ly + 12, btnHovered ? COLOR_ACCENT : 0x44000000);
                    drawRectBorder(graphics, lx - 4, ly - 2, lw + 8, 14, 0x22FFFFFF);
                    graphics.m_280056_(this.f_96547_, learnText, lx, ly, btnHovered ? 0xFF000000 : COLOR_ACCENT, false);
                } else {
                    String status = "◈ " + formatSP(cost);
                    graphics.m_280056_(this.f_96547_, status, listX + listW - 15 - this.f_96547_.m_92895_(status), y + 12, 0xFFCC3333, false);
                }
            } else {
                // LOCKED covers skills that canLearnSkill rejects while their cost is not
                // negative.
                String status = cost < 0 ? "UNAVAILABLE" : "LOCKED";
                graphics.m_280056_(this.f_96547_, status, listX + listW - 15 - this.f_96547_.m_92895_(status), y + 12, 0xFF888888, false);
            }
            y += skillItemHeight;
        }
        graphics.m_280618_();

        // Draw scrollbar
        int scrollbarX = listX + listW;
        int scrollbarW = 8;
        drawScrollBar(graphics, scrollbarX, listY, scrollbarW, listH, scrollY, allContentHeight);
    }


    // Renders the scrollable config tab with collapsible sections
    private void renderSettings(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draws four stacked collapsible sections in a 165-pixel viewport, each placed 15 pixels
        // below the previous section's height from its get...SectionHeight method.
        // handleConfigTabClick walks the same offsets, so heights and gaps must match in both.
        // scrollY is not clamped here, only in the wheel, drag and track-click code.
        int listX = guiLeft + 15;
        int listY = guiTop + 40;
        int listW = WIDTH - 30;
        int listH = 165;

        graphics.m_280509_(listX, listY, listX + listW, listY + listH, 0x22000000);
        drawRectBorder(graphics, listX, listY, listW, listH, 0x444A3461);

        graphics.m_280588_(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        int y = listY + 5 - (int) scrollY;
        int sectionX = listX + 5;
        int sectionW = listW - 10;

        // SECTION 1: SKILL ACTIVATION SHORTCUTS
        int activationHeight = getActivationSectionHeight();
        drawConfigSection(graphics, "SKILL ACTIVATION SHORTCUTS", sectionX, y, sectionW, activationHeight, activationSectionCollapsed);

        // Five shortcut rows, 22 pixels apart, using COMBOS indices 0-4.
        if (!activationSectionCollapsed) {
            int rowY = y + 22;
            for (int i = 0; i < 5; i++) {
                renderShortcutRow(graphics, "Trigger Slot " + (i + 1), sectionX + 10, rowY, sectionW - 20, mouseX, mouseY, i);
                rowY += 22;
            }
        }
        y += activationHeight + 15;

        // SECTION 2: MODE CYCLING INTERACTION
        int modeHeight = getModeSectionHeight();
        drawConfigSection(graphics, "MODE CYCLING INTERACTION", sectionX, y, sectionW, modeHeight, modeSectionCollapsed);

        if (!modeSectionCollapsed) {
            // One grouped sub-panel per slot
            int groupX = sectionX + 8;
            int groupW = sectionW - 16;
            int groupY = y + 28;

            // Each 62-pixel group holds two rows: the first uses COMBOS index 5 + i and the second
            // uses 10 + i.
            for (int i = 0; i < 5; i++) {
                renderModeSlotGroup(graphics, "SLOT " + (i + 1), groupX, groupY, groupW, mouseX, mouseY, 5 + i, 10 + i);
                groupY += 62;
            }
        }
        y += modeHeight + 15;

        // SECTION 3: POWER & SPEED SCALES
        int scaleHeight = getScaleSectionHeight();
        drawConfigSection(graphics, "POWER & SPEED SCALES", sectionX, y, sectionW, scaleHeight, scaleSectionCollapsed);

        if (!scaleSectionCollapsed) {
            // Rows at y + 24 and y + 50 with edit indices 0 (power) and 1 (speed); the click code
            // tests the same rows.
            renderScaleRow(graphics, "Power Scale (%)", sectionX + 10, y + 24, sectionW - 20, mouseX, mouseY, 0, ModSettings.powerScale);
            renderScaleRow(graphics, "Speed Scale (%)", sectionX + 10, y + 50, sectionW - 20, mouseX, mouseY, 1, ModSettings.speedScale);
        }
        y += scaleHeight + 15;

        // SECTION 4: HUD POSITION
        int hudPosHeight = getHUDPositionSectionHeight();
        drawConfigSection(graphics, "HUD POSITION", sectionX, y, sectionW, hudPosHeight, hudPositionSectionCollapsed);

        if (!hudPositionSectionCollapsed) {
            // Configure HUD button
            int btnX = sectionX + 10;
            // Clicking this 140 by 18 button at y + 24 opens HUDConfigScreen; handleConfigTabClick
            // repeats the same rectangle.
            int btnY = y + 24;
            int btnW = 140;
            int btnH = 18;

            boolean btnHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
            graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, btnHovered ? COLOR_ACCENT : 0x44000000);
            drawRectBorder(graphics, btnX, btnY, btnW, btnH, btnHovered ? 0xFFFFFFFF : COLOR_BORDER);

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(btnX + btnW / 2, btnY + 5, 0);
            graphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
            String btnText = "Configure HUD Layout";
            int tw = this.f_96547_.m_92895_(btnText);
            graphics.m_280056_(this.f_96547_, btnText, -tw / 2, 0, btnHovered ? 0xFF000000 : COLOR_ACCENT, false);
            graphics.m_280168_().m_85849_();
        }

        graphics.m_280618_();

        // Total scroll limit
        int configContentHeight = getConfigContentHeight();
        // With every section open, the content is 132 + 15 + 336 + 15 + 80 + 15 + 50 + 10 = 653
        // pixels against a 165-pixel viewport.
        int scrollbarX = listX + listW;
        int scrollbarW = 8;
        drawScrollBar(graphics, scrollbarX, listY, scrollbarW, listH, scrollY, configContentHeight);
    }

    /**
     * Draws a 32 by 32 button centred in the margin left of the panel (guiLeft / 2 - 16) at guiTop
     * + 94, which centres it on the 220-tall panel since 110 - 16 = 94. The hover flag only
     * chooses the fill and border colours; clicks are tested separately in m_6375_.
     */
    private void renderDemonLordButton(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!showDemonLordButton) return;

        int btnW = 32, btnH = 32;
        // Position: centered in the margin left of the GUI, vertically centered on the GUI
        int btnX = guiLeft / 2 - btnW / 2;
        int btnY = guiTop + 94;

        demonLordButtonHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;

        // Background
        int bgColor = demonLordButtonHovered ? 0x66BB66FF : 0x44000000;
        graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawRectBorder(graphics, btnX, btnY, btnW, btnH, demonLordButtonHovered ? 0xFFFFFFFF : COLOR_BORDER);

        // Render the custom icon texture directly (full size to match border)
        graphics.m_280163_(DEMON_LORD_BUTTON_ICON, btnX, btnY, 0.0F, 0.0F, btnW, btnH, btnW, btnH);
    }

    /**
     * Same rectangle and drawing as the Demon Lord button but with the hero icon, so when both are
     * shown this one is drawn over it.
     */
    private void renderHeroButton(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!showHeroButton) return;

        int btnW = 32, btnH = 32;
        // Position: centered in the margin left of the GUI, vertically centered on the GUI
        int btnX = guiLeft / 2 - btnW / 2;
        int btnY = guiTop + 94;

        heroButtonHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;

        // Background
        int bgColor = heroButtonHovered ? 0x66BB66FF : 0x44000000;
        graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawRectBorder(graphics, btnX, btnY, btnW, btnH, heroButtonHovered ? 0xFFFFFFFF : COLOR_BORDER);

        // Render the custom icon texture directly (full size to match border)
        graphics.m_280163_(HERO_BUTTON_ICON, btnX, btnY, 0.0F, 0.0F, btnW, btnH, btnW, btnH);
    }

    // Render scale row with editable text box (similar to shortcut row rebind button)
    private void renderScaleRow(GuiGraphics graphics, String label, int x, int y, int w, int mouseX, int mouseY, int index, float currentValue) {
        // Label
        graphics.m_280168_().m_85836_();
        // Draws a scale label and an 80 by 16 value box right-aligned 5 pixels inside the row, at
        // x + w - 5 - 80, the same formula the click code uses. While the row is being edited, the
        // box shows the raw buffer, or a grey '_' when the buffer is empty.
        graphics.m_280168_().m_252880_(x + 5, y + 6, 0);
        graphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
        graphics.m_280056_(this.f_96547_, label, 0, 0, COLOR_TEXT_DIM, false);
        graphics.m_280168_().m_85849_();

        // Editable text box on the right (similar to rebind button size/style)
        int boxW = 80;
        int boxH = 16;
        int rightX = x + w - 5;
        int bx = rightX - boxW;

        boolean isEditing = editingScaleIndex == index;
        boolean hovered = mouseX >= bx && mouseX <= bx + boxW && mouseY >= y + 2 && mouseY <= y + 2 + boxH;

        // Background and border (similar to shortcut row)
        graphics.m_280509_(bx, y + 2, bx + boxW, y + 2 + boxH, isEditing ? COLOR_ACCENT : 0xFF0D0A14);
        drawRectBorder(graphics, bx, y + 2, boxW, boxH, isEditing ? 0xFFFFFFFF : (hovered ? COLOR_ACCENT : COLOR_TAB_INACTIVE));

        // Text
        String displayText;
        int textColor;
        if (isEditing) {
            displayText = scaleInputBuffer.isEmpty() ? "_" : scaleInputBuffer;
            textColor = scaleInputBuffer.isEmpty() ? 0xFF666666 : 0xFF000000;
        } else {
            // Display value without unnecessary decimals
            if (currentValue == (int) currentValue) {
                // Whole values print without decimals (100.0 -> '100'); values under 1 get four
                // decimals (0.5 -> '0.5000') and other values two (1.25 -> '1.25').
                displayText = String.valueOf((int) currentValue);
            } else if (currentValue < 1.0f) {
                displayText = String.format("%.4f", currentValue);
            } else {
                displayText = String.format("%.2f", currentValue);
            }
            textColor = COLOR_ACCENT;
        }

        int tw = this.f_96547_.m_92895_(displayText);
        graphics.m_280168_().m_85836_();
        // The text width is scaled by 0.7 before centring because the string is drawn inside a 0.7
        // scale; a 40-pixel string centres in 80 at (80 - 28) / 2 = 26.
        graphics.m_280168_().m_252880_(bx + (boxW - tw * 0.7f) / 2f, y + 5, 0);
        graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
        graphics.m_280056_(this.f_96547_, displayText, 0, 0, textColor, false);
        graphics.m_280168_().m_85849_();

        graphics.m_280509_(x + 2, y + 20, x + w - 2, y + 21, 0x11FFFFFF);
    }

    /**
     * Open: 20 for the header, five 22-pixel rows and 2 of padding, giving 132. Closed: only the
     * 22-pixel header, which is also the height of the click code's header hit zone.
     */
    private int getActivationSectionHeight() {
        return activationSectionCollapsed ? 22 : 20 + 5 * 22 + 2;
    }

    /**
     * Open: a 26-pixel header plus five 62-pixel slot groups, giving 336.
     */
    private int getModeSectionHeight() {
        return modeSectionCollapsed ? 22 : 26 + 5 * 62;
    }

    /**
     * The open height comes to 28 + 52 = 80.
     */
    private int getScaleSectionHeight() {
        // 2 rows * 26px each + padding
        return scaleSectionCollapsed ? 22 : 28 + 2 * 26;
    }

    private int getHUDPositionSectionHeight() {
        // Button row at 24px: 18px button + 8px padding
        return hudPositionSectionCollapsed ? 22 : 24 + 18 + 8;
    }

    /**
     * Sum of the four section heights, three 15-pixel gaps and 10 pixels of bottom margin. It
     * sizes the scrollbar and the wheel and drag limits for tab 2.
     */
    private int getConfigContentHeight() {
        return getActivationSectionHeight() + 15 + getModeSectionHeight() + 15 + getScaleSectionHeight() + 15 + getHUDPositionSectionHeight() + 10;
    }

    /**
     * Draws a 56-pixel-tall sub-panel with a title and two shortcut rows at y + 14 and y + 36.
     * handleConfigTabClick tests the rebind boxes of those rows at the same offsets.
     */
    private void renderModeSlotGroup(GuiGraphics graphics, String slotTitle, int x, int y, int w, int mouseX, int mouseY, int nextIndex, int prevIndex) {
        // Sub-panel for slot group
        graphics.m_280509_(x, y, x + w, y + 56, 0x22000000);
        drawRectBorder(graphics, x, y, w, 56, 0x334A3461);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + 8, y + 6, 0);
        graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
        graphics.m_280056_(this.f_96547_, slotTitle, 0, 0, 0xFFC8B7E8, false);
        graphics.m_280168_().m_85849_();

        renderShortcutRow(graphics, "Next Mode", x + 6, y + 14, w - 12, mouseX, mouseY, nextIndex);
        renderShortcutRow(graphics, "Next Sub-Mode", x + 6, y + 36, w - 12, mouseX, mouseY, prevIndex);
    }

    /**
     * Hit area of the 100 by 16 rebind box that renderShortcutRow draws from x + w - 105, spanning
     * y + 2 to y + 18. Only the config click code calls it.
     */
    private boolean isRebindBoxHovered(double mouseX, double mouseY, int x, int y, int w) {
        int boxW = 100;
        int rightX = x + w - 5;
        int bx = rightX - boxW;
        return mouseX >= bx && mouseX <= bx + boxW && mouseY >= y + 2 && mouseY <= y + 18;
    }

    /**
     * Walks the config layout top to bottom with the same offsets as renderSettings and handles
     * the first hit: a section header toggles its collapsed flag, a rebind box starts recording
     * that COMBOS index, a scale box toggles editing, and the HUD button opens HUDConfigScreen.
     * Returns false when nothing is hit, so m_6375_ falls through to the superclass.
     */
    private boolean handleConfigTabClick(double mouseX, double mouseY) {
        int listX = guiLeft + 15;
        int listY = guiTop + 40;
        int listW = WIDTH - 30;

        int y = listY + 5 - (int) scrollY;
        int sectionX = listX + 5;
        int sectionW = listW - 10;

        // SECTION 1: SKILL ACTIVATION SHORTCUTS
        int activationHeight = getActivationSectionHeight();
        // Header rows are 22 pixels tall across the full section width, so a click anywhere on a
        // title bar toggles that section, whether it is open or closed.
        if (mouseX >= sectionX && mouseX <= sectionX + sectionW && mouseY >= y && mouseY <= y + 22) {
            activationSectionCollapsed = !activationSectionCollapsed;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        if (!activationSectionCollapsed) {
            int rowY = y + 22;
            for (int i = 0; i < 5; i++) {
                if (isRebindBoxHovered(mouseX, mouseY, sectionX + 10, rowY, sectionW - 20)) {
                    startRebinding(i);
                    return true;
                }
                rowY += 22;
            }
        }
        // Advances by the same height and 15-pixel gap that renderSettings uses, so the next
        // section's header is tested where it was drawn.
        y += activationHeight + 15;

        // SECTION 2: MODE CYCLING INTERACTION
        if (mouseX >= sectionX && mouseX <= sectionX + sectionW && mouseY >= y && mouseY <= y + 22) {
            modeSectionCollapsed = !modeSectionCollapsed;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        if (!modeSectionCollapsed) {
            int groupX = sectionX + 8;
            int groupW = sectionW - 16;
            int groupY = y + 28;
            for (int i = 0; i < 5; i++) {
                if (isRebindBoxHovered(mouseX, mouseY, groupX + 6, groupY + 14, groupW - 12)) {
                    startRebinding(5 + i);
                    return true;
                }
                if (isRebindBoxHovered(mouseX, mouseY, groupX + 6, groupY + 36, groupW - 12)) {
                    startRebinding(10 + i);
                    return true;
                }
                groupY += 62;
            }
        }
        y += getModeSectionHeight() + 15;

        // SECTION 3: POWER & SPEED SCALES
        if (mouseX >= sectionX && mouseX <= sectionX + sectionW && mouseY >= y && mouseY <= y + 22) {
            scaleSectionCollapsed = !scaleSectionCollapsed;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }

        // Scale rows (click on box)
        if (!scaleSectionCollapsed) {
            int boxW = 80;
            int boxH = 16;

            int rowY1 = y + 24; // First row
            int rowY2 = y + 50; // Second row

            // Check if either row was clicked
            int rightX1 = sectionX + 10 + (sectionW - 20) - 5 - boxW;
            // Both rows share one x, the left edge of renderScaleRow's box: (sectionX + 10) +
            // (sectionW - 20) - 5 - 80.
            int rightX2 = sectionX + 10 + (sectionW - 20) - 5 - boxW;

            if (mouseX >= rightX1 && mouseX <= rightX1 + boxW && mouseY >= rowY1 + 2 && mouseY <= rowY1 + 2 + boxH) {
                // Toggle editing mode for Power
                if (editingScaleIndex == 0) {
                    // A second click on the box being edited closes it and drops the typed text
                    // without applying it.
                    editingScaleIndex = -1;
                    scaleInputBuffer = "";
                } else {
                    editingScaleIndex = 0;
                    // Editing starts from the current value: whole numbers without decimals,
                    // others with one decimal formatted with Locale.ROOT so the dot that
                    // Float.parseFloat expects is used. For example, 1.25 starts as '1.3'.
                    scaleInputBuffer = ModSettings.powerScale == (int)ModSettings.powerScale ?
                            String.valueOf((int)ModSettings.powerScale) :
                            String.format(Locale.ROOT, "%.1f", ModSettings.powerScale);
                }
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
            if (mouseX >= rightX2 && mouseX <= rightX2 + boxW && mouseY >= rowY2 + 2 && mouseY <= rowY2 + 2 + boxH) {
                // Toggle editing mode for Speed
                if (editingScaleIndex == 1) {
                    editingScaleIndex = -1;
                    scaleInputBuffer = "";
                } else {
                    editingScaleIndex = 1;
                    scaleInputBuffer = ModSettings.speedScale == (int)ModSettings.speedScale ?
                            String.valueOf((int)ModSettings.speedScale) :
                            String.format(Locale.ROOT, "%.1f", ModSettings.speedScale);
                }
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
        }
        y += getScaleSectionHeight() + 15;

        // SECTION 4: HUD POSITION
        int hudPosHeight = getHUDPositionSectionHeight();
        if (mouseX >= sectionX && mouseX <= sectionX + sectionW && mouseY >= y && mouseY <= y + 22) {
            hudPositionSectionCollapsed = !hudPositionSectionCollapsed;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        if (!hudPositionSectionCollapsed) {
            int btnX = sectionX + 10;
            int btnY = y + 24;
            int btnW = 140;
            int btnH = 18;

            if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                HUDConfigScreen.open();
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
        }

        return false;
    }

    /**
     * Draws a section frame of height h, a title at 0.8 scale, a [+] or [-] indicator 20 pixels
     * from the right edge, and a separator at y + 18, just above where the rows begin.
     */
    private void drawConfigSection(GuiGraphics graphics, String title, int x, int y, int w, int h, boolean collapsed) {
        // Section background (subtle)
        graphics.m_280509_(x, y, x + w, y + h, 0x22000000);
        drawRectBorder(graphics, x, y, w, h, 0x444A3461);

        // Title
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + 10, y + 8, 0);
        graphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
        graphics.m_280056_(this.f_96547_, title, 0, 0, 0xFFFFFFFF, false);
        graphics.m_280168_().m_85849_();

        // Collapse indicator
        String indicator = collapsed ? "[+]" : "[-]";
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + w - 20, y + 7, 0);
        graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
        graphics.m_280056_(this.f_96547_, indicator, 0, 0, COLOR_TEXT_DIM, false);
        graphics.m_280168_().m_85849_();

        // Separator line
        graphics.m_280509_(x + 5, y + 18, x + w - 5, y + 19, 0x224A3461);
    }

    /**
     * Draws a label and a rebind box showing the combo in COMBOS[index], or 'RECORDING...' while
     * that index is being rebound. The box geometry matches isRebindBoxHovered.
     */
    private void renderShortcutRow(GuiGraphics graphics, String label, int x, int y, int w, int mouseX, int mouseY, int index) {
        // Label
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + 5, y + 6, 0);
        graphics.m_280168_().m_85841_(0.8f, 0.8f, 1.0f);
        graphics.m_280056_(this.f_96547_, label, 0, 0, COLOR_TEXT_DIM, false);
        graphics.m_280168_().m_85849_();

        // Rebind button
        int boxW = 100;
        int rightX = x + w - 5;
        int bx = rightX - boxW;
        boolean active = rebindingIndex == index;
        boolean hovered = mouseX >= bx && mouseX <= bx + boxW && mouseY >= y + 2 && mouseY <= y + 2 + 16;

        graphics.m_280509_(bx, y + 2, bx + boxW, y + 2 + 16, active ? COLOR_ACCENT : 0xFF0D0A14);
        drawRectBorder(graphics, bx, y + 2, boxW, 16, active ? 0xFFFFFFFF : (hovered ? COLOR_ACCENT : COLOR_TAB_INACTIVE));

        String comboText = active ? "RECORDING..." : getComboString(index);
        int tw = this.f_96547_.m_92895_(comboText);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(bx + (boxW - tw * 0.7f) / 2f, y + 5, 0);
        graphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
        graphics.m_280056_(this.f_96547_, comboText, 0, 0, active ? 0xFF000000 : COLOR_ACCENT, false);
        graphics.m_280168_().m_85849_();

        // Subtle separator
        graphics.m_280509_(x + 2, y + 20, x + w - 2, y + 21, 0x11FFFFFF);
    }

    /**
     * Joins the key names of a combo's two entries and drops an empty one: names 'A' and 'B' give
     * 'A + B', one empty name gives the other alone, and two empty names give 'NONE'.
     */
    private String getComboString(int index) {
        int[] combo = ModSettings.COMBOS[index];
        String s1 = ModSettings.getKeyName(combo[0]);
        String s2 = ModSettings.getKeyName(combo[1]);
        if (s1.isEmpty() && s2.isEmpty()) return "NONE";
        if (s1.isEmpty()) return s2;
        if (s2.isEmpty()) return s1;
        return s1 + " + " + s2;
    }

    // ===== MOUSE AND SCROLL HANDLERS =====

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // While rebinding, a wheel movement is recorded as the code -101 (positive delta) or -102
        // (otherwise), so a wheel direction can be part of a combo. Otherwise scrollY moves 25
        // pixels per unit of delta, clamped to 0..(content height - list height + 10); for
        // example, config content of 653 in a 165 list allows 498.
        if (rebindingIndex != -1) {
            // Record the mouse wheel as a pseudo key code: -101 for up, -102 for down
            int scrollKey = delta > 0 ? -101 : -102;

            recordKey(scrollKey);
            return true;
        }

        // Scroll content
        float scrollSpeed = 25f;
        float nextScroll = this.scrollY - (float) delta * scrollSpeed;

        // Calculate max scroll based on activeTab
        int totalHeight = getCurrentContentHeight();
        // List heights per tab mirror the render methods: 165 for the config tab, 145 for the two
        // skill tabs.
        int listHeight = activeTab == 2 ? 165 : 145;
        float maxScroll = Math.max(0, totalHeight - listHeight + 10);

        // Clamp
        this.scrollY = Math.min(maxScroll, Math.max(0, nextScroll));
        return true;
    }

    /**
     * Content height for the wheel limit: tab 0 uses the categorized height, tab 1 the row count
     * times 30 but at least 400, and tab 2 the config total. For tab 1 the render pass re-clamps
     * scrollY to its own limit each frame.
     */
    private int getCurrentContentHeight() {
        var data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
        if (data == null) return 400; // Default safety

        if (activeTab == 0) {
            var categories = getCategorizedSkills(data);
            boolean isSearchActive = !searchBar.m_94155_().isEmpty();
            return getCategorizedContentHeight(categories, isSearchActive);
        } else if (activeTab == 1) {
            var cached = getCachedAllSkills(data);
            return Math.max(cached.size() * 30, 400);
        } else {
            return getConfigContentHeight();
        }
    }


    /**
     * Fills the combo being rebound: the first code goes into entry 0, and a second, different
     * code goes into entry 1, which also saves and ends recording. Repeating the first code does
     * nothing. Key codes, mouse button numbers and the wheel's -101/-102 all share this path, and
     * 0 marks an empty entry.
     */
    private void recordKey(int key) {
        int[] combo = ModSettings.COMBOS[rebindingIndex];
        if (combo[0] == 0) combo[0] = key;
        else if (combo[1] == 0 && combo[0] != key) {
            combo[1] = key;
            finishRebinding();
        }
    }

    /**
     * Saves the ModSettings values, plays the click sound and leaves recording mode.
     */
    private void finishRebinding() {
        ModSettings.save();
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        rebindingIndex = -1;
    }

    /**
     * While rebinding, this key event ends recording once the first entry is set, so a lone key
     * gives a single-key combo, while a second key recorded by m_7933_ first completes a pair. Key
     * 256 never finishes recording here. The event is consumed either way.
     */
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (rebindingIndex != -1) {
            // Confirm once at least one key is set
            int[] combo = ModSettings.COMBOS[rebindingIndex];
            if (combo[0] != 0 && keyCode != 256) { // Don't finish on ESC release
                finishRebinding();
            }
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    /**
     * Two input modes take keys before the superclass. In rebinding, ESC stops recording without
     * calling save, and other codes go to recordKey. In scale editing, ESC cancels, Enter applies,
     * Backspace deletes, and digits, '.' and '-' edit the buffer. Other keys while editing, and
     * all keys otherwise, fall through to the superclass.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (rebindingIndex != -1) {
            if (keyCode == 256) { // ESC cancels rebinding
                rebindingIndex = -1;
            } else {
                recordKey(keyCode);
            }
            return true;
        }

        // Handle keyboard input for scale editing
        if (editingScaleIndex >= 0) {
            // ESC to cancel editing
            if (keyCode == 256) {
                editingScaleIndex = -1; // Cancel editing
                scaleInputBuffer = "";
                return true;
            }
            // ENTER to confirm
            if (keyCode == 257) {
                // Apply scale value
                try {
                    // Enter parses the whole buffer. On success the value replaces the chosen
                    // scale, the settings are saved, and both scales are sent to the server in one
                    // UpdateScalePacket. A buffer that fails to parse, such as '' or '.', is
                    // discarded, and editing ends either way.
                    float value = Float.parseFloat(scaleInputBuffer);
                    if (editingScaleIndex == 0) {
                        ModSettings.powerScale = value;
                    } else {
                        ModSettings.speedScale = value;
                    }
                    ModSettings.save();
                    // Send update to server
                    NetworkManager.INSTANCE.sendToServer(
                            new UpdateScalePacket(ModSettings.powerScale, ModSettings.speedScale));
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                } catch (NumberFormatException e) {
                    // Invalid number, just cancel
                }
                editingScaleIndex = -1; // Cancel editing
                scaleInputBuffer = "";
                return true;
            }
            // BACKSPACE to delete
            if (keyCode == 259) {
                if (!scaleInputBuffer.isEmpty()) {
                    scaleInputBuffer = scaleInputBuffer.substring(0, scaleInputBuffer.length() - 1);
                }
                return true;
            }
            // Numbers (0-9)
            if (keyCode >= 48 && keyCode <= 57) {
                // The digit comes from the key code, e.g. 53 - 48 = 5. It is kept only if the
                // buffer stays within 10 characters and parses to 0.01..100: '10' + '0' = '100' is
                // accepted but '100' + '0' is refused. A leading '0' is refused since 0 < 0.01,
                // while '.5' can still be typed.
                char c = (char) ('0' + (keyCode - 48));
                if (scaleInputBuffer.length() < 10) {
                    String newBuffer = scaleInputBuffer + c;
                    try {
                        float testVal = Float.parseFloat(newBuffer);
                        if (testVal >= 0.01f && testVal <= 100f) {
                            scaleInputBuffer = newBuffer;
                        }
                    } catch (NumberFormatException e) {
                        scaleInputBuffer = newBuffer;
                    }
                }
                return true;
            }
            // Period for decimal
            if (keyCode == 46 || keyCode == 330) { // . or numpad .
                // Only one decimal point is allowed, and it is appended without the range check
                // that digits get.
                if (!scaleInputBuffer.contains(".") && scaleInputBuffer.length() < 10) {
                    scaleInputBuffer = scaleInputBuffer + ".";
                }
                return true;
            }
            // Minus for negative
            if (keyCode == 45 || keyCode == 333) { // - or numpad -
                // A minus sign is accepted only as the first character.
                if (scaleInputBuffer.isEmpty()) {
                    scaleInputBuffer = "-";
                }
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Clears the drag flag set by clickScrollBar before passing the event on, so a drag ends with
     * this event.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isScrollBarDragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * While a thumb drag is active, recomputes the active tab's thumb size and centres the thumb
     * on the cursor: the cursor's offset below the track top, minus half the thumb, divided by the
     * free track, gives the fraction of maxScroll. For example, track 145, content 435, thumb 48
     * and a cursor 72 pixels down give (72 - 24) / 97 ≈ 0.49, so scrollY ≈ 143.5. If the content
     * fits, the event is still consumed.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isScrollBarDragging) {
            var data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
            if (data == null) return false;

            if (activeTab == 0) { // Your Skills
                int listX = guiLeft + 15, listY = guiTop + 60, listW = 160, listH = 145;
                var categories = getCategorizedSkills(data);
                boolean isSearchActive = !searchBar.m_94155_().isEmpty();
                int contentHeight = getCategorizedContentHeight(categories, isSearchActive);
                if (contentHeight > listH) {
                    int minThumb = 18;
                    float ratio = (float) listH / contentHeight;
                    int thumbHeight = Math.max(minThumb, (int)(listH * ratio));
                    float maxScroll = contentHeight - listH;
                    float thumbYOffset = (float)(mouseY - listY - thumbHeight / 2);
                    float clickRatio = Math.max(0, Math.min(1, thumbYOffset / (listH - thumbHeight)));
                    scrollY = clickRatio * maxScroll;
                }
                return true;
            } else if (activeTab == 1) { // All Skills
                int listY = guiTop + 60, listH = 145;
                var filteredAllSkills = getCachedAllSkills(data);
                int skillItemHeight = 30;
                int contentHeight = filteredAllSkills.size() * skillItemHeight;
                if (contentHeight > listH) {
                    int minThumb = 18;
                    float ratio = (float) listH / contentHeight;
                    int thumbHeight = Math.max(minThumb, (int)(listH * ratio));
                    float maxScroll = contentHeight - listH;
                    float thumbYOffset = (float)(mouseY - listY - thumbHeight / 2);
                    float clickRatio = Math.max(0, Math.min(1, thumbYOffset / (listH - thumbHeight)));
                    scrollY = clickRatio * maxScroll;
                }
                return true;
            } else if (activeTab == 2) { // Config
                int listY = guiTop + 40, listH = 165;
                int configContentHeight = getConfigContentHeight();
                if (configContentHeight > listH) {
                    int minThumb = 18;
                    float ratio = (float) listH / configContentHeight;
                    int thumbHeight = Math.max(minThumb, (int)(listH * ratio));
                    float maxScroll = configContentHeight - listH;
                    float thumbYOffset = (float)(mouseY - listY - thumbHeight / 2);
                    float clickRatio = Math.max(0, Math.min(1, thumbYOffset / (listH - thumbHeight)));
                    scrollY = clickRatio * maxScroll;
                }
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Routes a press through layers in priority order. An open level-up, confirm or success modal
     * takes every click; then come the title claim buttons; then, while rebinding, the button
     * number is recorded into the combo; then search-box focus, tab switching, and finally the
     * active tab's hit tests. Each branch repeats the pixel geometry of its render method.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (showingLevelUpModal) {
            int modalW = 220, modalH = 80;
            int mx = (f_96543_ - modalW) / 2, my = (f_96544_ - modalH) / 2;
            // LEVEL UP sends LEVEL_UP_WITH_SP for the pending skill and closes the modal. The
            // packet carries only the skill id and zeros, not the cost shown.
            if (mouseX >= mx + 30 && mouseX <= mx + 100 && mouseY >= my + 62 && mouseY <= my + 76) {
                NetworkManager.INSTANCE.sendToServer(
                    new SkillActionPacket(SkillActionPacket.ActionType.LEVEL_UP_WITH_SP, pendingLevelUpSkill, 0, 0));
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                showingLevelUpModal = false;
                return true;
            }
            if (mouseX >= mx + modalW - 100 && mouseX <= mx + modalW - 30 && mouseY >= my + 62 && mouseY <= my + 76) {
                showingLevelUpModal = false;
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
            // Clicks anywhere else are swallowed while this modal is open.
            return true;
        }
        if (showingConfirmModal || showingSuccessModal) {
            handleModalClick(mouseX, mouseY);
            return true;
        }

        // Check demon lord button click
        int dlBtnW = 32;
        int dlBtnX = guiLeft / 2 - dlBtnW / 2;
        // Uses the visibility flag from the last render and the same 32-pixel rectangle at guiTop
        // + 94..126, and sends a claim packet with no payload.
        if (showDemonLordButton && mouseX >= dlBtnX && mouseX <= dlBtnX + dlBtnW && mouseY >= guiTop + 94 && mouseY <= guiTop + 126) {
            NetworkManager.INSTANCE.sendToServer(new ClaimDemonLordPacket());
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }

        // Check hero button click
        int heroBtnW = 32;
        int heroBtnX = guiLeft / 2 - heroBtnW / 2;
        if (showHeroButton && mouseX >= heroBtnX && mouseX <= heroBtnX + heroBtnW && mouseY >= guiTop + 94 && mouseY <= guiTop + 126) {
            NetworkManager.INSTANCE.sendToServer(new ClaimHeroPacket());
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }

        // While rebinding, a mouse press is recorded by its button number. This check comes after
        // the modal and title-button checks but before tabs and lists.
        if (rebindingIndex != -1) {
            recordKey(button);
            return true;
        }

        if (this.searchBar.f_93624_) {
            // Focus follows whether the press landed inside the box's own bounds, so a click
            // anywhere else unfocuses it. This runs before the tab check and does not consume the
            // click.
            this.searchBar.m_93692_(mouseX >= searchBar.m_252754_() && mouseX <= searchBar.m_252754_() + searchBar.m_5711_() && mouseY >= searchBar.m_252907_() && mouseY <= searchBar.m_252907_() + searchBar.m_93694_());
        }

        // Check tab clicks
        int tabWidth = 65;
        for (int i = 0; i < 3; i++) {
            int tx = guiLeft + 15 + i * (tabWidth + 4);
            if (mouseX >= tx && mouseX <= tx + tabWidth && mouseY >= guiTop + 10 && mouseY <= guiTop + 26) {
                activeTab = i;
                // The tabs share scrollY, so every tab click resets it to the top, including a
                // click on the tab already active.
                scrollY = 0;
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
        }

        var data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
        var skillData = SkillCapability.get(f_96541_.f_91074_).orElse(null);
        if (data == null || skillData == null) return false;

        if (activeTab == 0) { // Your Skills Tab
            int listX = guiLeft + 15, listY = guiTop + 60, listW = 160, listH = 145;
            boolean withinVisibleArea = mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH;

            var categories = getCategorizedSkills(data);
            boolean isSearchActive = !searchBar.m_94155_().isEmpty();
            // The height is computed as in renderYourSkills, so the scrollbar test below sees the
            // same thumb that was drawn.
            int yourContentHeight = getCategorizedContentHeight(categories, isSearchActive);

            // Check scrollbar FIRST so it's clickable even if text overlapping
            if (clickScrollBar(mouseX, mouseY, listX + listW, listY, 8, listH, yourContentHeight)) return true;

            if (withinVisibleArea) {
                // This loop replays the render layout row by row. It must advance y and skip
                // missing instances exactly as renderYourSkills does, or clicks land on the wrong
                // row.
                int y = listY + 5 - (int) scrollY;
                for (var entry : categories.entrySet()) {
                    String catName = entry.getKey();
                    List<String> skills = entry.getValue();
                    boolean isExpanded = isSearchActive || catName.equals(expandedCategory);

                    // Header Check
                    if (mouseX >= listX + 5 && mouseX <= listX + listW - 5 && mouseY >= y && mouseY <= y + 16) {
                        // Header clicks change expandedCategory only when no search is active:
                        // clicking opens that category and closes any other, and clicking the open
                        // one closes it. Nulling the cache makes the next call rebuild the map.
                        if (!isSearchActive) {
                            if (catName.equals(expandedCategory)) {
                                expandedCategory = null;
                            } else {
                                expandedCategory = catName;
                            }
                            // Invalidate cache to force rebuild/re-evaluate
                            cachedCategorizedSkills = null;
                        }
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                        return true;
                    }
                    y += 19;

                    if (!isExpanded) continue;

                    for (String skillName : skills) {
                        var skill = data.getSkillInstance(skillName);
                        if (skill == null) continue;

                        // Level Up Button Check
                        int neededSP = skill.getRequiredExperience() - skill.getExperience();
                        var skillDef = SkillManager.getSkill(skillName).orElse(null);
                        boolean canEvolve = skillDef != null && skillDef.canEvolve();
                        boolean canLevelUp = (!skill.isMaxLevel() || canEvolve) && data.getSkillPoints() >= neededSP;

                        if (canLevelUp) {
                            String displayName = SkillManager.getDisplayName(skillName);
                            int clickNameWidth = this.f_96547_.m_92895_(displayName);
                            int clickNameMaxW = listW - 55;
                            if (clickNameWidth > clickNameMaxW) clickNameWidth = clickNameMaxW;
                            int plusX = listX + 10 + clickNameWidth + 2;
                            int plusY = y + 5;
                            // The [+] hit box is 12 pixels square, starting 2 pixels after the
                            // name's right edge. A hit opens the level-up modal with the SP cost
                            // computed above.
                            if (mouseX >= plusX && mouseX <= plusX + 12 && mouseY >= plusY && mouseY <= plusY + 12) {
                                pendingLevelUpSkill = skillName;
                                pendingLevelUpCost = neededSP;
                                showingLevelUpModal = true;
                                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                                return true;
                            }
                        }

                        // Click Skill (Select or Toggle)
                        if (mouseX >= listX + 5 && mouseX <= listX + listW - 5 && mouseY >= y && mouseY <= y + 42) {
                            // Toggle button coordinates
                            int bx = listX + listW - 20, by = y + 5;
                            var clickSkillDef = SkillManager.getSkill(skillName).orElse(null);
                            boolean canToggleClick = clickSkillDef != null && clickSkillDef.canToggleFromSkillList(f_96541_.f_91074_, skill);
                            // The toggle box is tested before selection, so clicking it toggles
                            // the skill without selecting it.
                            if (canToggleClick && mouseX >= bx && mouseX <= bx + 10 && mouseY >= by && mouseY <= by + 10) {
                                NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, skillName, 0, 0));
                                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                                return true;
                            }

                            // Not a passive skill, allow selection
                            if (!skill.isPassive()) {
                                // Clicking a non-passive card selects it for assignment; clicking
                                // a passive card clears any current selection.
                                selectedSkillName = skillName;
                                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                            } else {
                                selectedSkillName = null; // Passives cannot be assigned
                            }
                            return true;
                        }
                        y += 48;
                    }
                }
            }

            // check Set Buttons
            int rightX = guiLeft + 185;
            int slotBarX = rightX + 5;
            int slotBarW = (guiLeft + WIDTH - 20) - slotBarX;
            int btnW = slotBarW / 5;
            int btnH = 11;
            // Set buttons send SET_ACTIVE_SET with the set index in the third field. The highlight
            // follows SkillCapability's current index, not this click.
            for (int i = 0; i < 10; i++) {
                int sx = slotBarX + (i % 5) * btnW;
                int sy = listY + 8 + (i / 5) * 14;
                if (mouseX >= sx && mouseX <= sx + btnW - 1 && mouseY >= sy && mouseY <= sy + btnH) {
                    NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(SkillActionPacket.ActionType.SET_ACTIVE_SET, "", i, 0));
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
            }

            // Check assignment slots
            for (int i = 0; i < 5; i++) {
                int sy = listY + 45 + i * 18;
                if (mouseX >= slotBarX && mouseX <= slotBarX + slotBarW && mouseY >= sy && mouseY <= sy + 15) {
                    // With a skill selected, any button assigns it to this slot of the current set
                    // and clears the selection. With none selected, a right click (button 1) sends
                    // an empty name to clear the slot, and other buttons do nothing but are still
                    // consumed.
                    if (selectedSkillName != null) {
                        NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, selectedSkillName, skillData.getCurrentSkillSetIndex(), i));
                        selectedSkillName = null;
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    } else if (button == 1) {
                        NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "", skillData.getCurrentSkillSetIndex(), i));
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    }
                    return true;
                }
            }
        } else if (activeTab == 1) { // All Skills Tab
            int listX = guiLeft + 20, listY = guiTop + 60, listW = 320, listH = 145;
            boolean withinVisibleArea = mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH;

            var filteredAllSkills = getCachedAllSkills(data);
            int skillItemHeight = 30;
            int allContentHeight = filteredAllSkills.size() * skillItemHeight;

            // Scrollbar check
            if (clickScrollBar(mouseX, mouseY, listX + listW, listY, 8, listH, allContentHeight)) return true;

            if (withinVisibleArea) {
                // y advances for every row, including rows off screen, as in the render loop, so
                // each LEARN box is found at the row where it was drawn.
                int y = listY + 5 - (int) scrollY;
                for (String skillName : filteredAllSkills) {
                    if (!data.hasSkill(skillName)) {
                        int cost = SkillManager.getCost(skillName, data.getRaceId());
                        boolean learnable = SkillManager.canLearnSkill(skillName, data);
                        // Same LEARN conditions as the render pass: not owned, learnable, a
                        // non-negative cost, and enough SP.
                        if (learnable && cost >= 0 && data.getSkillPoints() >= cost) {
                            String learnText = "LEARN (◈ " + formatSP(cost) + ")";
                            int lw = this.f_96547_.m_92895_(learnText);
                            int lx = listX + listW - lw - 20;
                            int ly = y + 8;
                            if (mouseX >= lx - 4 && mouseX <= lx + lw + 4 && mouseY >= ly - 2 && mouseY <= ly + 12) {
                                pendingSkillLearn = skillName;
                                pendingSkillCost = cost;
                                showingConfirmModal = true;
                                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                                return true;
                            }
                        }
                    }
                    y += skillItemHeight;
                }
            }

        } else if (activeTab == 2) { // Settings Tab
            int listX = guiLeft + 15, listY = guiTop + 40, listW = WIDTH - 30, listH = 165;
            int configContentHeight = getConfigContentHeight();

            if (clickScrollBar(mouseX, mouseY, listX + listW, listY, 8, listH, configContentHeight)) return true;

            // Clicks inside the viewport go to handleConfigTabClick; misses fall through to the
            // superclass.
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH && handleConfigTabClick(mouseX, mouseY)) return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Clears the chosen combo in ModSettings.COMBOS to {0, 0} at once, so the row shows
     * RECORDING... and recordKey fills it from the start.
     */
    private void startRebinding(int index) {
        this.rebindingIndex = index;
        ModSettings.COMBOS[index] = new int[]{0, 0};
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    // --- Drawing Helpers ---
    private void drawRectBorder(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Draws a 1-pixel outline inside the w by h box as four fills (top, bottom, left and right
        // edges); the corners are painted twice.
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * CONFIRM works out the remaining SP from the client's data, sends LEARN for the pending skill
     * and switches to the success modal straight away; CANCEL only closes the modal. CLOSE on the
     * success modal clears pendingSkillLearn. The rectangles match renderModals.
     */
    private void handleModalClick(double mouseX, double mouseY) {
        int modalW = 220, modalH = 80;
        int mx = (f_96543_ - modalW) / 2, my = (f_96544_ - modalH) / 2;
        if (showingConfirmModal) {
            if (mouseX >= mx + 30 && mouseX <= mx + 100 && mouseY >= my + 62 && mouseY <= my + 76) {
                PlayerSpiderData data = SpiderCapability.getSpiderData(f_96541_.f_91074_).orElse(null);
                if (data != null) {
                    spAfterLearn = data.getSkillPoints() - pendingSkillCost;
                    NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(SkillActionPacket.ActionType.LEARN, pendingSkillLearn, 0, 0));
                    showingConfirmModal = false;
                    showingSuccessModal = true;
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                }
            } else if (mouseX >= mx + modalW - 100 && mouseX <= mx + modalW - 30 && mouseY >= my + 62 && mouseY <= my + 76) {
                showingConfirmModal = false;
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            }
        } else if (showingSuccessModal) {
            if (mouseX >= mx + (modalW - 60) / 2 && mouseX <= mx + (modalW - 60) / 2 + 60 && mouseY >= my + 62 && mouseY <= my + 76) {
                showingSuccessModal = false;
                pendingSkillLearn = null;
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            }
        }
    }

    /**
     * Renders scrolling text if it exceeds available width
     */
    private void renderScrollingText(GuiGraphics graphics, String text, int x, int y, int availableWidth, float scale, int color) {
        // Text that fits is drawn scaled at x, y. Wider text loops through a cycle: held at the
        // start for 60 steps, sliding one pixel per step to the end, then held there for 40 steps,
        // all clipped to availableWidth. For example, a scaled width of 300 in 140 gives maxScroll
        // 160 and a 260-step cycle: steps 0-60 stay at 0, step 220 reaches 160, and steps 221-259
        // stay at the end.
        int textWidth = (int)(this.f_96547_.m_92895_(text) * scale);

        if (textWidth > availableWidth) {
            // Scroll to the end, pause, then restart
            int maxScroll = textWidth - availableWidth;
            int waitTime = 60; // ticks to wait at start
            int waitTimeEnd = 40; // ticks to wait at end
            int totalCycle = maxScroll + waitTime + waitTimeEnd;

            int progress = textScrollOffset % totalCycle;
            int scrollX = 0;

            if (progress > waitTime) {
                scrollX = Math.min(maxScroll, progress - waitTime);
            }

            // Clipped rendering
            graphics.m_280588_(x, y - 2, x + availableWidth, y + 10);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x - scrollX, y, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280056_(this.f_96547_, text, 0, 0, color, false);
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        } else {
            // Standard rendering
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, y, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280056_(this.f_96547_, text, 0, 0, color, false);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Formats SP values compactly with K, M and B suffixes; the tenths digit,
     * if non-zero, follows the suffix.
     * Example: 1500 -> 1K5, 1050000 -> 1M
     */
    private String formatSP(int sp) {
        // Each branch adds just under half of one tenth of its unit, then divides to get whole
        // tenths, rounding half-tenths up, and splits the result into whole units and a tenths
        // digit. For example, 2,345,678 gives (2,345,678 + 49,999) / 100,000 = 23, printed as
        // '2M3'. 999,999 gives 10,000 tenths and prints as '1000K', since the branch is chosen
        // before rounding. Values under 1,000, negatives included, are printed unchanged.
        if (sp >= 1_000_000_000) {
            // Billions, rounded to one decimal
            int rounded = (sp + 49_999_999) / 100_000_000;
            int b = rounded / 10;
            int r = rounded % 10;
            return b + "B" + (r > 0 ? r : "");
        } else if (sp >= 1_000_000) {
            // Millions, rounded to one decimal
            int rounded = (sp + 49_999) / 100_000;
            int m = rounded / 10;
            int r = rounded % 10;
            return m + "M" + (r > 0 ? r : "");
        } else if (sp >= 1_000) {
            // Thousands, rounded to one decimal
            int rounded = (sp + 49) / 100;
            int k = rounded / 10;
            int r = rounded % 10;
            return k + "K" + (r > 0 ? r : "");
        }
        return String.valueOf(sp);
    }
}
