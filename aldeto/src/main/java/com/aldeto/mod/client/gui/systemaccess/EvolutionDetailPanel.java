/*
 * Draws a scrollable, read-only detail view of one Evolution inside SystemAccessScreen and handles
 * clicks on its level calculator. Each render pass lays sections out top to bottom with a running
 * Y cursor and records the height it reached. getContentHeight reports that height to the scroll
 * container on the next frame. The calculator keeps displayLevel locally but reads and writes its
 * input focus and text on the screen, and render stores the row's content-relative Y so
 * handleClick can hit-test that row. The model preview either draws a player entity through
 * InventoryScreen or draws the race model through SpiderGeoHelper, with a pose built from the
 * mouse position.
 */
package com.aldeto.mod.client.gui.systemaccess;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.gui.SystemAccessScreen;
import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.RaceTitles;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;

public class EvolutionDetailPanel extends BasePanel {

    /**
     * Holds the level input state: render reads focus and text from it on every frame, and
     * handleClick sets them.
     */
    private final SystemAccessScreen screen;
    private final Evolution          evolution;
    /**
     * The minus and plus guards and setDisplayLevel keep this between 2 and the evolution's max
     * level, but the constructor sets it lower when the max is below 2.
     */
    private int displayLevel = 2;
    private int contentHeight = 0;  // 存储内容总高度（滚动面板需要知道内容高度来限制滚动）
    /**
     * Height measured at the end of the last render pass; it stays 0 until the first pass, so
     * calculateContentHeight falls back to 400.
     */
    private int actualContentHeight = 0;

    // 模型预览用实体
    private SpiderGeoAnimatable spiderAnimatable;
    /**
     * Holds either the client's current player, stored by initDummyEntities or
     * ensureSpiderInitialized, or a LocalPlayer built by ensureHumanPlayerInitialized;
     * cleanupDummyEntities discards only the latter.
     */
    private Player dummyPlayer;

    // 共享模型实例：预创建一个供所有渲染调用复用
    private static final SpiderModel SPIDER_MODEL = new SpiderModel();

    // 等级按钮坐标(用于点击检测)
    private int levelMinusBtnX, levelMinusBtnY;
    /**
     * Render writes these in content coordinates (panel Y plus scroll). levelPlusBtnY holds the
     * input box row, which handleClick uses for the input hit test; the plus button reuses
     * levelMinusBtnY because both sit on the same row.
     */
    private int levelPlusBtnX, levelPlusBtnY;

    // ── 构造函数 ─────────────────────────────────
    // Font 由父 Screen 注入
    public EvolutionDetailPanel(SystemAccessScreen screen, Evolution evolution, Font font) {
        super(font);
        this.screen     = screen;
        this.evolution  = evolution;
        // With a max level of 1 or less this makes displayLevel equal to the max, so both button
        // guards in handleClick fail; render also hides the calculator in that case.
        this.displayLevel = Math.min(2, evolution.getMaxLevel());

        // Entities can only be set up once a client level and player exist; otherwise the ensure
        // methods retry during render.
        initDummyEntities();
        // 预计算内容总高度
        this.contentHeight = 500;  // 预估高度（渲染时会更新为精确值）
    }

    /**
     * Every evolution except a HumanEvolution that is not a GoblinEvolution gets a
     * SpiderGeoAnimatable hosted on the live client player; pure humans are left to
     * ensureHumanPlayerInitialized.
     */
    private void initDummyEntities() {
        // 纯人类不创建蜘蛛模型，以玩家自身模型为准
        boolean isPureHuman = evolution instanceof com.aldeto.mod.core.evolution.human.HumanEvolution
                && !(evolution instanceof com.aldeto.mod.core.evolution.goblin.GoblinEvolution);

        boolean isOni = evolution instanceof GoblinEvolution ge && ge.name().toLowerCase().equals("oni");

        if (!isPureHuman) {
            var mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null && mc.f_91074_ != null) {
                // The preview is driven by the real player object here, which is why
                // cleanupDummyEntities checks identity before discarding.
                dummyPlayer = mc.f_91074_;
                spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
                spiderAnimatable.setEvolution(evolution);
            }
        }
    }

    /**
     * 惰性初始化：若构造时 level/player 尚未就绪，则 spiderAnimatable 为 null。
     * 在渲染模型预览前调用，确保渲染前模型被创建。
     */
    private void ensureSpiderInitialized() {
        // Repeats initDummyEntities' condition and steps on each preview until the client level
        // and player exist; once spiderAnimatable is set it returns immediately.
        if (spiderAnimatable != null) return; // 已初始化

        // 纯人类不创建，以玩家自身模型为准（HumanEvolution 且非 GoblinEvolution）
        boolean isPureHuman = evolution instanceof com.aldeto.mod.core.evolution.human.HumanEvolution
                && !(evolution instanceof com.aldeto.mod.core.evolution.goblin.GoblinEvolution);
        if (isPureHuman) return;

        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            dummyPlayer = mc.f_91074_;
            spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
            spiderAnimatable.setEvolution(evolution);
        }
    }

    /**
     * 判断当前进化是否为类人族（Human + Goblin/Oni），需要动态创建 LocalPlayer 来渲染。
     */
    private boolean isHumanLikeEvolution() {
        // Oni is matched by name, ignoring case, so other goblin evolutions do not count as
        // human-like.
        return evolution instanceof HumanEvolution
                || (evolution instanceof GoblinEvolution ge && ge.name().toLowerCase().equals("oni"));
    }

    /**
     * 惰性初始化类人族模型：创建 LocalPlayer 并初始化 SpiderCapability。
     */
    private void ensureHumanPlayerInitialized() {
        // Builds a new entity only for a human-like evolution, only with a client level and player
        // present, and only while dummyPlayer is still null. For Oni, initDummyEntities already
        // stored the real player when the level was ready, so in practice only a non-goblin
        // HumanEvolution reaches the LocalPlayer creation.
        if (!isHumanLikeEvolution()) return;

        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // 已创建则复用
        if (dummyPlayer != null) return;

        // 创建 LocalPlayer 作为玩家模型
        dummyPlayer = new LocalPlayer(
                mc,
                mc.f_91073_,
                mc.m_91403_(),
                mc.f_91074_.m_108630_(),
                mc.f_91074_.m_108631_(),
                false,
                true
        );
        dummyPlayer.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());

        // 初始化为该进化
        PlayerSpiderData spiderData = SpiderCapability.get(dummyPlayer);
        // The new entity's capability data is initialised with the human evolution so the preview
        // carries that race; a GoblinEvolution reaching here leaves the data untouched.
        if (spiderData != null) {
            if (evolution instanceof HumanEvolution) {
                spiderData.init((HumanEvolution) evolution);
            } else if (evolution instanceof GoblinEvolution) {
                // 欧尼不在此初始化
            }
        }
    }

    /**
     * Copies the height measured by the previous render, or 400 before any measurement, so the
     * scroll limit lags content changes by one frame. The constructor's 500 applies only until the
     * first render.
     */
    private void calculateContentHeight(int width) {
        // 上次渲染时计算的实际高度
        this.contentHeight = actualContentHeight > 0 ? actualContentHeight : 400;
    }

    // ── BasePanel ─────────────────────────────────

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseXRel, int mouseYRel, float scrollOffset) {
        // 计算内容高度(用于滚动)
        calculateContentHeight(width);

        // ★ 类人族惰性初始化：渲染前确保 dummyPlayer 已创建，否则模型不会显示
        if (isHumanLikeEvolution()) {
            // Must run before renderModelPreview, which needs dummyPlayer to take the player-model
            // path.
            ensureHumanPlayerInitialized();
        }

        // 启用裁剪(防止内容超出视图)
        g.m_280588_(x, y, x + width, y + height);

        // 按滚动偏移计算起始 Y
        int currentY = y - (int)scrollOffset;
        // currentY starts above y by the scroll offset, so scrolling moves every section up while
        // the clip region hides what leaves the panel. The left column is inset 4 px and the right
        // column starts 2 px past the midpoint.
        int leftX = x + 4;
        int contentW = width - 8;
        int colWidth = (width - 10) / 2;  // 双列布局列宽
        int rightColX = x + width/2 + 2;

        // ── 基本信息 ─────────────────────────────────
        drawSectionHeader(g, leftX, currentY, contentW, "Basic Information", -3372801);
        currentY += 18;

        // ── 模型预览区 ─────────────────────────────────
        renderModelPreview(g, x, y, width, currentY, mouseXRel, mouseYRel);
        // Reserves 80 px for the 70 px preview box, its 1 px frame and a gap before the text.
        currentY += 80;

        // 基础信息文本
        g.m_280056_(this.font, "ID: " + evolution.getId(), leftX, currentY, -8947832, false);
        currentY += 12;

        String raceRaw = evolution.getRaceId();
        // Upper-cases only the first character, e.g. "spider" becomes "Spider"; the race id must
        // be non-empty or substring throws.
        String raceName = raceRaw.substring(0, 1).toUpperCase() + raceRaw.substring(1);
        g.m_280056_(this.font, "Race: " + raceName, leftX, currentY, -4477228, false);
        currentY += 12;

        // 等级徽章
        g.m_280056_(this.font, "Rank: ", leftX, currentY, -4477228, false);
        // The badge starts right after the measured label width, one pixel higher so its box lines
        // up with the text.
        int labelWidth = this.font.m_92895_("Rank: ");
        drawRankBadge(g, leftX + labelWidth, currentY - 1, evolution.getRank().getDisplayName(), getRankColor(evolution.getRank()));
        currentY += 13;

        // 最大等级
        String maxLevelText = evolution.getMaxLevel() == 99999 ? "Max Level: None" : "Max Level: " + evolution.getMaxLevel();
        // A max level of 99999 is treated as uncapped and shown as None; the calculator also omits
        // its "/ max" suffix for that value.
        g.m_280056_(this.font, maxLevelText, leftX, currentY, -4477228, false);
        currentY += 12;

        // 飞行能力
        String flyText = "Can Fly: " + (evolution.canFly() ? "Yes" : "No");
        g.m_280056_(this.font, flyText, leftX, currentY, evolution.canFly() ? -10031480 : -8947832, false);
        currentY += 12;

        // 技能点
        g.m_280056_(this.font, "SP/Level: " + evolution.getSkillPointsPerLevel(), leftX, currentY, -4477228, false);
        currentY += 12;

        // 进化奖励点数
        g.m_280056_(this.font, "Evolution Bonus: " + evolution.getEvolutionBonusPoints() + " SP", leftX, currentY, -3372801, false);
        currentY += 18;

        // ── 基础属性 ─────────────────────────────────
        drawSectionHeader(g, leftX, currentY, contentW, "Base Stats (Level 1)", -3372801);
        currentY += 18;

        RaceStats stats = evolution.getStats();
        // getStats may return null, in which case one placeholder line replaces both columns.
        if (stats != null) {
            int col1Y = currentY;
            int col2Y = currentY;

            // 左列：基础属性
            drawStatLine(g, leftX, col1Y, "HP",           stats.getBaseHP());           col1Y += 12;
            drawStatLine(g, leftX, col1Y, "MP",           stats.getBaseMP());           col1Y += 12;
            drawStatLine(g, leftX, col1Y, "SP Yellow",    stats.getBaseSPYellow());    col1Y += 12;
            drawStatLine(g, leftX, col1Y, "SP Red",       stats.getBaseSPRed());        col1Y += 12;
            drawStatLine(g, leftX, col1Y, "Attack",       stats.getBaseAttack());       col1Y += 12;
            drawStatLine(g, leftX, col1Y, "Defense",      stats.getBaseDefense());      col1Y += 12;

            // 右列：魔法属性
            drawStatLine(g, rightColX, col2Y, "Magic",       stats.getBaseMagic());       col2Y += 12;
            drawStatLine(g, rightColX, col2Y, "Resistance",  stats.getBaseResistance());  col2Y += 12;
            drawStatLine(g, rightColX, col2Y, "Speed",       stats.getBaseSpeed());        col2Y += 12;

            // The left column has six rows and the right only three, so the next section follows
            // the left column plus 4 px, e.g. starting at 100, col1Y ends at 172 and currentY
            // becomes 176.
            currentY = col1Y + 4;
        } else {
            g.m_280056_(this.font, "No stat data available", leftX, currentY, -8947832, false);
            currentY += 20;
        }

        // ── 基础技能 ─────────────────────────────────
        drawSectionHeader(g, leftX, currentY, contentW, "Base Skills", -3372801);
        currentY += 18;

        List<RaceSkillInstances.SkillEntry> skills = RaceSkillInstances.getBaseSkills(evolution);
        // A null list and an empty list both show the placeholder. Each row is 14 px, with a level
        // pill and the display name drawn 2 px after the x that drawPill returns.
        if (skills != null && !skills.isEmpty()) {
            for (RaceSkillInstances.SkillEntry entry : skills) {
                String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(entry.name());
                int px = drawPill(g, leftX, currentY, "Lv." + entry.level(), -14018491, -7846725);
                g.m_280056_(this.font, skillName, px + 2, currentY + 2, -4477228, false);
                currentY += 14;
            }
        } else {
            g.m_280056_(this.font, "No base skills", leftX, currentY, -8947832, false);
            currentY += 14;
        }

        // ── 进化奖励技能 ─────────────────────────────────
        currentY += 8;
        drawSectionHeader(g, leftX, currentY, contentW, "Evolution Bonus Skills", -3372801);
        currentY += 18;

        List<RaceSkillInstances.SkillEntry> bonusSkills = RaceSkillInstances.getEvolutionBonuses(evolution);
        if (bonusSkills != null && !bonusSkills.isEmpty()) {
            for (RaceSkillInstances.SkillEntry entry : bonusSkills) {
                String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(entry.name());
                int px = drawPill(g, leftX, currentY, "Lv." + entry.level(), -15058390, -10031480);
                g.m_280056_(this.font, skillName, px + 2, currentY + 2, -4477228, false);
                currentY += 14;
            }
        } else {
            g.m_280056_(this.font, "No evolution bonus skills", leftX, currentY, -8947832, false);
            currentY += 14;
        }

        // ── 进化条件 ─────────────────────────────────────
        currentY += 8;
        // Prerequisites are reduced to a set of names, so duplicate names collapse and the display
        // order follows the set's iteration order rather than the prerequisite list.
        Set<String> prerequisites = evolution.getPrerequisites().stream()
                .map(Evolution::getName)
                .collect(Collectors.toSet());
        Set<String> requirements = RaceTitles.getEvolutionRequirements(evolution);

        // The whole block, including the hard-coded custom conditions, is drawn only when there is
        // a prerequisite or a required title; an evolution with only a custom condition shows
        // nothing here.
        if (!prerequisites.isEmpty() || !requirements.isEmpty()) {
            drawSectionHeader(g, leftX, currentY, contentW, "Evolution Conditions", -3372801);
            currentY += 18;

            if (!prerequisites.isEmpty()) {
                g.m_280056_(this.font, "Requires:", leftX, currentY, -4477228, false); currentY += 13;
                for (String prereq : prerequisites) {
                    int px = drawPill(g, leftX, currentY, "→", -14018491, -7846725);
                    g.m_280056_(this.font, prereq, px + 4, currentY + 2, -1, false);
                    currentY += 14;
                }
            }

            List<String> customConditions = getCustomEvolutionConditions();
            if (!customConditions.isEmpty()) {
                g.m_280056_(this.font, "Conditions:", leftX, currentY, -4477228, false); currentY += 13;
                for (String condition : customConditions) {
                    int px = drawPill(g, leftX, currentY, "◆", -15062502, -10031480);
                    g.m_280056_(this.font, condition, px + 4, currentY + 2, -1, false);
                    currentY += 14;
                }
            }

            if (!requirements.isEmpty()) {
                g.m_280056_(this.font, "Required Titles:", leftX, currentY, -4477228, false); currentY += 13;
                for (String req : requirements) {
                    int px = drawPill(g, leftX, currentY, "✦", -15069136, -3372801);
                    g.m_280056_(this.font, req, px + 4, currentY + 2, -1, false);
                    currentY += 14;
                }
            }

            currentY += 8;
        }

        // ── 等级计算器 ───────────────────────────────────
        if (evolution.getMaxLevel() > 1) {
            // Shown only for a max level above 1; together with the constructor's clamp this keeps
            // the calculator away from single-level evolutions.
            drawSectionHeader(g, leftX, currentY, contentW, "Level Calculator", -3372801);
            currentY += 18;

            g.m_280056_(this.font, "Target Level:", leftX, currentY + 3, -4477228, false);

            int btnSize = 14;
            int btnSpacing = 4;
            int inputW = 50;

            // handleClick hard-codes the matching offsets from x. Minus is at 4 + 84 = 88, the
            // input box at 88 + 14 + 4 = 106, and plus at 106 + 50 + 4 = 160.
            levelMinusBtnX = leftX + 84;
            // Stored relative to the panel top and shifted by the scroll offset. handleClick
            // compares relY against it, so clicks must arrive in these same unscrolled content
            // coordinates.
            levelMinusBtnY = currentY - y + (int) scrollOffset;
            // Enabled only above 2, the lowest level the calculator accepts.
            drawLevelButton(g, levelMinusBtnX, currentY, "−", displayLevel > 2);

            int inputX = levelMinusBtnX + btnSize + btnSpacing;
            int inputY = currentY;
            int inputH = 14;

            // Focus and text are read from the screen on every frame, so changes made there appear
            // on the next render.
            int inputBgColor = screen.isLevelInputFocused() ? -12963744 : -14018491;
            g.m_280509_(inputX, inputY, inputX + inputW, inputY + inputH, inputBgColor);

            int borderColor = -7846725;
            g.m_280509_(inputX, inputY, inputX + inputW, inputY + 1, borderColor);
            g.m_280509_(inputX, inputY, inputX + 1, inputY + inputH, borderColor);
            // The top and left edges share one colour and the right and bottom edges another,
            // giving the box a bevelled look.
            g.m_280509_(inputX + inputW - 1, inputY, inputX + inputW, inputY + inputH, -10079318);
            g.m_280509_(inputX, inputY + inputH - 1, inputX + inputW, inputY + inputH, -10079318);

            String levelText = screen.isLevelInputFocused() ? screen.getLevelInputText() : String.valueOf(displayLevel);
            // When focused with empty text, a grey "2" placeholder matching the calculator's
            // minimum is drawn; when not focused, the box shows displayLevel.
            if (screen.isLevelInputFocused() && levelText.isEmpty()) {
                g.m_280056_(this.font, "2", inputX + 4, inputY + 3, -8947832, false);
            } else {
                g.m_280056_(this.font, levelText, inputX + 4, inputY + 3, -1, false);
            }

            if (screen.isLevelInputFocused()) {
                // The caret sits after the measured text width and shows whenever
                // currentTimeMillis / 500 is even, so it blinks on for 500 ms and off for 500 ms.
                int cursorX = inputX + 4 + this.font.m_92895_(levelText);
                if (System.currentTimeMillis() / 500 % 2 == 0) {
                    g.m_280509_(cursorX, inputY + 2, cursorX + 1, inputY + inputH - 2, -1);
                }
            }

            levelPlusBtnX = inputX;
            levelPlusBtnY = inputY - y + (int) scrollOffset;

            int plusBtnX = inputX + inputW + btnSpacing;
            int plusBtnY = currentY;
            drawLevelButton(g, plusBtnX, plusBtnY, "+", displayLevel < evolution.getMaxLevel());

            if (evolution.getMaxLevel() != 99999) {
                g.m_280056_(this.font, "/ " + evolution.getMaxLevel(), plusBtnX + btnSize + 4, currentY + 3, -8947832, false);
            }

            currentY += 18;

            // ExpManager supplies the cumulative experience up to displayLevel, and formatNumber
            // shortens it for display.
            int totalExp = ExpManager.getTotalExpForEvolution(evolution, displayLevel);
            g.m_280056_(this.font, "Total EXP to Lv." + displayLevel + ":", leftX, currentY, -4477228, false);
            currentY += 12;
            g.m_280056_(this.font, formatNumber(totalExp) + " EXP", leftX + 4, currentY, -3372801, false);
            currentY += 16;

            g.m_280056_(this.font, "EXP per Level:", leftX, currentY, -4477228, false);
            currentY += 12;
            // Lists at most three levels, starting at displayLevel and stopping before the max.
            // With displayLevel 5 and max 10, lvl runs 5, 6, 7 and the rows read Lv.6 to Lv.8;
            // with max 6 only lvl 5 (Lv.6) remains. Each row shows the experience required at lvl,
            // labelled lvl + 1.
            for (int lvl = displayLevel; lvl < Math.min(displayLevel + 3, evolution.getMaxLevel()); lvl++) {
                int exp = ExpManager.getRequiredExpForEvolution(evolution, lvl);
                boolean alt = (lvl - displayLevel) % 2 == 1;
                // Rows at an odd offset from displayLevel get a tinted strip and the rest a fill
                // of 0, which gives alternating shading.
                g.m_280509_(leftX, currentY - 2, leftX + contentW, currentY + 10, alt ? 184549375 : 0);
                g.m_280056_(this.font, "Lv." + (lvl + 1) + ": " + formatNumber(exp) + " EXP", leftX + 4, currentY, -8947832, false);
                currentY += 12;
            }

            // ── 每次升级属性 ──────────────────────────────────
            currentY += 8;
            drawSectionHeader(g, leftX, currentY, contentW, "Stats Bonus Per Level Up", -3372801);
            currentY += 18;

            // The growth depends on displayLevel, so changing the target level also changes these
            // values.
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evolution, displayLevel);
            // Five rows on the left and four on the right, so the left column again decides where
            // the content ends.
            int col1Y = currentY, col2Y = currentY;

            drawDelta(g, leftX,  col1Y, "HP",         delta.hp());   col1Y += 12;
            drawDelta(g, leftX,  col1Y, "MP",         delta.mp());   col1Y += 12;
            drawDelta(g, leftX,  col1Y, "SP Yellow",  delta.spY());  col1Y += 12;
            drawDelta(g, leftX,  col1Y, "SP Red",     delta.spR());  col1Y += 12;
            drawDelta(g, leftX,  col1Y, "Attack",     delta.atk());  col1Y += 12;

            drawDelta(g, rightColX, col2Y, "Defense",  delta.def());  col2Y += 12;
            drawDelta(g, rightColX, col2Y, "Magic",    delta.mag());  col2Y += 12;
            drawDelta(g, rightColX, col2Y, "Resistance", delta.res()); col2Y += 12;
            drawDelta(g, rightColX, col2Y, "Speed",    delta.spd());  col2Y += 12;

            currentY = col1Y;
        }

        // Measured from the scrolled origin, so the result is the laid-out height whatever the
        // scroll. With y 20, scroll 50 and currentY ending at 430, it is 430 - (-30) + 20 = 480.
        actualContentHeight = (currentY - (y - (int)scrollOffset)) + 20;  // 每次渲染更新为实际高度(+20边距)

        // 禁用裁剪
        g.m_280618_();
    }

    /**
     * 绘制属性行
     */
    private void drawStatLine(GuiGraphics g, int x, int y, String label, int value) {
        // Values line up in a column 60 px right of the label start, whatever the label width.
        g.m_280056_(this.font, label + ":", x, y, -8947832, false);
        String valStr = String.valueOf(value);
        int valX = x + 60;
        g.m_280056_(this.font, valStr, valX, y, -1, false);
    }

    /**
     * 绘制等级按钮(用于 Level Calculator)
     */
    private void drawLevelButton(GuiGraphics g, int x, int y, String icon, boolean enabled) {
        int size = 14;
        // The background is 13 px tall, the same height handleClick uses for its hit test; the 1
        // px top edge, the fill and the text colour each switch with the enabled state the caller
        // computes.
        int bgColor = enabled ? -12967840 : -14937552;
        int textColor = enabled ? -1 : -8947832;

        // 按钮背景
        g.m_280509_(x, y, x + size, y + size - 1, bgColor);
        g.m_280509_(x, y, x + size, y + 1, enabled ? -7846725 : -14018491);

        // 按钮图标(居中)
        int iconY = y + 2;
        // The icon is centred on x + 7 and drawn 2 px below the top.
        g.m_280137_(this.font, icon, x + size/2, iconY, textColor);
    }

    /**
     * 格式化经验值（K/M 单位）
     */
    private String formatNumber(int value) {
        // At or above one million the value uses M with one decimal, e.g. 2,345,678 gives 2.3M;
        // from 1,000 it uses K, e.g. 1,500 gives 1.5K; smaller values print as they are.
        // String.format uses the default locale, so the decimal separator can vary.
        if (value >= 1_000_000) {
            return String.format("%.1fM", value / 1_000_000.0);
        } else if (value >= 1_000) {
            return String.format("%.1fK", value / 1_000.0);
        }
        return String.valueOf(value);
    }

    //获取等级颜色
    private int getRankColor(SpiderEvolution.MonsterRank rank) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // rank will not compile until it has a colour here. F and E share a colour, as do D and C.
        return switch (rank) {
            case F -> -8947832;
            case E -> -8947832;
            case D -> -1;
            case C -> -1;
            case B -> -10031480;
            case A -> -3372801;
            case S -> -8090;
            case LEGENDARY -> -21982;
            case UNKNOWN -> -5609729;
        };
    }

    private List<String> getCustomEvolutionConditions() {
        // Conditions not modelled as prerequisites or titles are hard-coded per subclass and id.
        // The else-if chain checks an evolution only against the first subclass it matches, and an
        // unlisted id yields an empty list.
        List<String> conditions = new ArrayList<>();

        if (evolution instanceof EarthDragonEvolution) {
            if (evolution.getId().equals("earth_dragon_araba")) {
                conditions.add("Require Earth Wyrm at Lv.10");
            }
        } else if (evolution instanceof FireDragonEvolution) {
            if (evolution.getId().equals("fire_dragon_rend")) {
                conditions.add("Require Fire Wyrm at Lv.10");
            }
        } else if (evolution instanceof GoblinEvolution) {
            if (evolution.getId().equals("oni")) {
                conditions.add("Require reach Lv.40 in previous evolution");
            }
        } else if (evolution instanceof SpiderEvolution) {
            if (evolution.getId().equals("arachne")) {
                conditions.add("Require reach Lv.50 in previous evolution");
            }
        }

        return conditions;
    }

    /**
     * 渲染模型预览区域
     */
    private void renderModelPreview(GuiGraphics g, int panelX, int panelY, int panelWidth, int currentY, int mouseXRel, int mouseYRel) {
        // The box spans the panel width minus 4 px on each side and is 70 px tall; the model is
        // anchored at the panel's horizontal centre, 10 px above the box bottom.
        int previewX = panelX + 4;
        int previewW = panelWidth - 8;
        int previewH = 70;

        // 确保蜘蛛模型已初始化
        ensureSpiderInitialized();

        // 背景
        g.m_280509_(previewX - 1, currentY - 1, previewX + previewW + 1, currentY + previewH + 1, -10079318);
        g.m_280509_(previewX, currentY, previewX + previewW, currentY + previewH, -16119788);

        // 顶部和左侧高光边框
        g.m_280509_(previewX, currentY, previewX + previewW, currentY + 1, 583829759);
        g.m_280509_(previewX, currentY, previewX + 1, currentY + previewH, 583829759);

        // 模型渲染位置
        int centerX = panelX + panelWidth / 2;
        int renderY = currentY + previewH - 10;

        // ── HumanEvolution 走 InventoryScreen 渲染路径 ──────────────────────────────
        // 其他种族走 SpiderGeoHelper.render 路径
        boolean isPureHuman = evolution instanceof com.aldeto.mod.core.evolution.human.HumanEvolution;

        // Here any HumanEvolution qualifies, without the goblin exclusion used during
        // initialisation. Without a dummyPlayer the spider path is tried instead, and if
        // spiderAnimatable is also null only the empty box is drawn.
        if (isPureHuman && dummyPlayer != null) {
            // 记录原始渲染模式,渲染前强制切换为"原始模型",渲染完成后恢复
            PlayerSpiderData spiderData = SpiderCapability.get(dummyPlayer);
            // Defaults to true so uninitialised data is left alone. Otherwise the race-model flag
            // is turned off just for this draw so the player's own model appears, then set back to
            // its previous value.
            boolean originalRenderState = true;
            if (spiderData != null && spiderData.isInitialized()) {
                originalRenderState = spiderData.isRenderRaceModel();
                spiderData.setRenderRaceModel(false);
            }

            // 使用 InventoryScreen 渲染界面内玩家模型
            InventoryScreen.m_274545_(
                    g,
                    centerX,
                    renderY,
                    30,  // scale
                    centerX - mouseXRel,   // 鼠标 X 偏移
                    renderY - 30 - mouseYRel,   // 鼠标 Y 偏移
                    dummyPlayer
            );

            // 恢复原始渲染模式
            if (spiderData != null && spiderData.isInitialized()) {
                spiderData.setRenderRaceModel(originalRenderState);
            }
        } else if (spiderAnimatable != null) {
            // ── 其他种族走 SpiderGeoHelper 渲染路径 ──────────────────────────────
            spiderAnimatable.setEvolution(evolution);

            // 进入 3D 空间
            PoseStack poseStack = g.m_280168_();
            // This push and the matching pop at the end keep these transforms from leaking into
            // later GUI drawing.
            poseStack.m_85836_();

            // 将模型向屏幕"里面"推（Z=100），避开 GUI 自身的 2D 元素
            poseStack.m_252880_(centerX, renderY, 100.0f);

            // 根据鼠标相对模型中心的位置旋转模型
            float maxRotation = 40.0f;  // 头部偏转幅度
            // 鼠标偏移经 atan 压缩后的角度比例
            double radiusX = 40.0;	// 半径为40像素
            double radiusY = 40.0;
            // atan squashes the mouse offset into (-π/2, π/2). Forty pixels right of centre gives
            // atan(1) ≈ 0.785, so body yaw is 0.785 × 20 ≈ 15.7° and viewYaw is 0.785 × 40 ≈ 31.4.
            // Body yaw therefore stays under about 31.4° and the head value under about 62.8.
            float yawRatio = (float)java.lang.Math.atan((mouseXRel - centerX) / radiusX);  // 水平轴旋转
            float pitchRatio = (float)java.lang.Math.atan((renderY - 30 - mouseYRel) / radiusY);	// 垂直轴旋转

            // 身体旋转角度（弧度）
            float yaw = (float)Math.toRadians(yawRatio * 20.0f);
            float pitch = (float)-Math.toRadians(pitchRatio * 20.0f);

            // 传给内部渲染逻辑的头部角度
            float viewYaw = yawRatio * maxRotation;
            // Head pitch uses half the yaw range, so it stays within about ±31.4, and takes the
            // same negated sign as the body pitch.
            float viewPitch = -pitchRatio * (maxRotation / 2.0f);

            // 应用姿态
            poseStack.m_252781_(Axis.f_252436_.m_252961_((float) Math.PI + yaw));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(pitch));

            // 根据不同种族设置不同的缩放比例
            float scale = 20.0f;  // 默认比例
            float yOffset = 0.0f;  // Z轴偏移
            // Only goblins and earth dragons change the default scale of 20; bugs set 20
            // explicitly.
            if (evolution instanceof com.aldeto.mod.core.evolution.goblin.GoblinEvolution) {
                scale = 25.0f;  // 哥布林
             }  else if (evolution instanceof com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution) {
                scale = 45.0f;  // 地龙
             }  else if (evolution instanceof com.aldeto.mod.core.evolution.bug.BugEvolution) {
                scale = 20.0f;  // BUG 进化
              }
            // 注意：Y 轴翻转

            poseStack.m_85841_(scale, -scale, scale);

            // BUG 进化沿 Z 轴偏移 -0.43
            if (evolution instanceof com.aldeto.mod.core.evolution.bug.BugEvolution) {
                // Applied after scaling, so -0.43 is in model units, about 8.6 screen units at
                // scale 20.
                yOffset = -0.43f;
                poseStack.m_252880_(0, 0, yOffset);
            }

            // 渲染

            MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();
            // Full block and sky light, so the preview's brightness does not depend on where the
            // player stands.
            int light = LightTexture.m_109885_(15, 15);
            // The finally block flushes the buffered geometry and resets lighting even when
            // rendering throws; a failing model is logged and the rest of the panel keeps drawing.
            try {
                Lighting.m_166384_();

                SpiderGeoHelper.render(
                    spiderAnimatable, SPIDER_MODEL, poseStack, buf,
                    0.0f, 0.0f,
                    viewYaw, 0,
                    light,
                    1.0f,
                    true,
                    viewYaw,
                    viewPitch
                );
            } catch (Throwable t) {
                AldeToMod.LOGGER.error("[EvolutionDetailPanel] Render failed", t);
                t.printStackTrace();
            } finally {
                buf.m_109911_();
                Lighting.m_84931_();
            }

            // 退出 3D 空间
            poseStack.m_85849_();
        }
    }

    /** 处理等级计算器的按钮与输入框点击 */
    @Override
    public boolean handleClick(int relX, int relY, int button) {
        // 等级按钮布局
        int minusBtnX = 88;
        // These constants must match leftX + 84, btnSize and btnSpacing in render; only the Y
        // positions come from the last render.
        int btnSize = 14;       // 按钮宽度
        int btnH = 13;          // 按钮高度

        // 输入框位置和尺寸
        int inputX = 106;
        int inputW = 50;
        int inputH = 14;

        // 检查减少按钮 "−"
        if (relX >= minusBtnX && relX <= minusBtnX + btnSize &&
            relY >= levelMinusBtnY && relY <= levelMinusBtnY + btnH && displayLevel > 2) {
            // Each button changes displayLevel by one and writes the new value into the screen's
            // input text, so the box shows it when focused.
            displayLevel--;
            screen.setLevelInputText(String.valueOf(displayLevel));
            return true;
        }

        // 检查是否在输入框区域内
        if (evolution.getMaxLevel() > 1 && relX >= inputX && relX <= inputX + inputW &&
            relY >= levelPlusBtnY && relY <= levelPlusBtnY + inputH) {
            // Only the input box checks for a max above 1. The buttons rely on their displayLevel
            // guards, which fail while the calculator is hidden because displayLevel then equals a
            // max of 1 or less.
            screen.setLevelInputFocused(true);
            screen.setLevelInputText(String.valueOf(displayLevel));  // 切换到编辑模式时显示当前值
            return true;
        }

        // 检查增加按钮 "+"
        int plusBtnX = inputX + inputW + 4;
        if (relX >= plusBtnX && relX <= plusBtnX + btnSize &&
            relY >= levelMinusBtnY && relY <= levelMinusBtnY + btnH && displayLevel < evolution.getMaxLevel()) {
            displayLevel++;
            screen.setLevelInputText(String.valueOf(displayLevel));
            return true;
        }
        // Returning false tells the caller the click was not handled here.
        return false;
    }

    @Override
    public int getContentHeight() {
        // Returns the value set at the start of the last render, or the constructor's estimate
        // before any render.
        return contentHeight;
    }

    public int getEvolutionMaxLevel() {
        return evolution.getMaxLevel();
    }

    public void setDisplayLevel(int level) {
        // Values outside 2 to max are ignored rather than clamped; with max 10, a request for 11
        // or 1 leaves displayLevel unchanged.
        if (level >= 2 && level <= evolution.getMaxLevel()) {
            this.displayLevel = level;
        }
    }

    // ── 清理方法 ─────────────────────────────────────
    /** 清理临时实体 */
    public void cleanupDummyEntities() {
        // The identity check against the live client player keeps the real player, which
        // initDummyEntities and ensureSpiderInitialized may have stored here, from being
        // discarded. After nulling, the next render can build a fresh copy for a human-like
        // evolution.
        if (dummyPlayer != null && dummyPlayer != Minecraft.m_91087_().f_91074_) {
            dummyPlayer.m_146870_();  // 丢弃临时实体
            dummyPlayer = null;
        }
    }
}
