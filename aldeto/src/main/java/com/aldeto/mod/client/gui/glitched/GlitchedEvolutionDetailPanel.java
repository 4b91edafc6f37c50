package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;

/**
 * Evolution detail panel for the Glitched iteration (negative/corrupted UI theme).
 * Shows glitched data, obfuscated values and a system-alert aesthetic.
 */
public class GlitchedEvolutionDetailPanel extends GlitchedBasePanel {

    /**
     * Owning screen; holds the level input's focus flag and text, which render reads and
     * handleClick writes.
     */
    private final GlitchedSystemAccessScreen screen;
    private final Evolution evolution;

    // Level calculator
    private int displayLevel = 2; // "Current Level Preview" (starts at Lv.2)
    /**
     * Copied from actualContentHeight at the start of each render, so it reflects the previous
     * frame's measurement.
     */
    private int contentHeight = 0; // Set by render() based on actual content
    private int actualContentHeight = 0; // Measured during the last render

    // Dummy entities for model preview
    private SpiderGeoAnimatable spiderAnimatable;
    /**
     * Either the live client player, used for the spider branch, or a separate LocalPlayer built
     * for human-like previews; cleanupDummyEntities discards only the latter.
     */
    private Player dummyPlayer;
    private static final SpiderModel SPIDER_MODEL = new SpiderModel();

    // Button positions (Relative to panel)
    private int levelMinusBtnX;
    /**
     * These Y values are relative to the content top with scroll removed; levelPlusBtnY is
     * recorded from the input box and is what handleClick uses to test clicks on the input.
     */
    private int levelMinusBtnY;
    private int levelPlusBtnX;
    private int levelPlusBtnY;

    public GlitchedEvolutionDetailPanel(GlitchedSystemAccessScreen screen, Evolution evolution, Font font) {
        super(font);
        this.screen = screen;
        this.evolution = evolution;
        // With a max level of 1 this starts at 1, but the calculator is not drawn then; otherwise
        // it starts at 2, the lowest value the minus button and setDisplayLevel allow.
        this.displayLevel = Math.min(2, evolution.getMaxLevel());
        initDummyEntities();
        // Reported only until the first render, which switches to 400 until a height has been
        // measured.
        this.contentHeight = 500; // Initial estimate, updated by first render
    }

    /**
     * Builds the spider preview up front when a world and player exist; if they are missing,
     * ensureSpiderInitialized retries on every model preview.
     */
    private void initDummyEntities() {
        // Only initialize spider for non-pure human evolutions
        boolean isPureHuman = evolution instanceof HumanEvolution && !(evolution instanceof GoblinEvolution);

        if (!isPureHuman) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null && mc.f_91074_ != null) {
                this.dummyPlayer = mc.f_91074_;
                this.spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
                this.spiderAnimatable.setEvolution(evolution);
            }
        }
    }

    /**
     * Lazy initialization of spider - only called when actually needed for non-human evolutions.
     */
    private void ensureSpiderInitialized() {
        // Once the animatable exists, each later call costs a single null test.
        if (spiderAnimatable != null) return;

        boolean isPureHuman = evolution instanceof HumanEvolution && !(evolution instanceof GoblinEvolution);
        if (isPureHuman) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            this.dummyPlayer = mc.f_91074_;
            this.spiderAnimatable = new SpiderGeoAnimatable(dummyPlayer);
            this.spiderAnimatable.setEvolution(evolution);
        }
    }

    /**
     * Human evolutions, or a goblin evolution whose lower-cased name is "oni", get a player-shaped
     * dummy.
     */
    private boolean isHumanLikeEvolution() {
        return evolution instanceof HumanEvolution ||
               (evolution instanceof GoblinEvolution ge && ge.name().toLowerCase().equals("oni"));
    }

    private void ensureHumanPlayerInitialized() {
        if (isHumanLikeEvolution()) {
            Minecraft mc = Minecraft.m_91087_();
            // The null test means this runs at most once per panel, and an oni evolution that
            // already received the live player from initDummyEntities keeps it.
            if (mc.f_91073_ != null && mc.f_91074_ != null && dummyPlayer == null) {
                dummyPlayer = new LocalPlayer(mc, mc.f_91073_,
                        mc.m_91403_(),
                        mc.f_91074_.m_108630_(),
                        mc.f_91074_.m_108631_(),
                        false, true);
                // Places the copy at the real player's coordinates.
                dummyPlayer.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());

                // Seeds the copy's spider data from the human evolution; for an oni goblin that is
                // not a HumanEvolution, init is skipped.
                PlayerSpiderData spiderData = SpiderCapability.get(dummyPlayer);
                if (spiderData != null && evolution instanceof HumanEvolution) {
                    spiderData.init((HumanEvolution) evolution);
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY) {

        // Falls back to 400 only until a render has measured the content.
        this.contentHeight = this.actualContentHeight > 0 ? this.actualContentHeight : 400;

        if (isHumanLikeEvolution()) ensureHumanPlayerInitialized();

        // Opened with the viewport bounds here and closed by the matching call at the end of
        // render, so it brackets everything drawn in between.
        g.m_280588_(x, y, x + width, y + height);
        // Sections scrolled above the viewport get a curY below y.
        int curY = y - (int) scrollY;
        int lx = x + 4;
        int rw = width - 8;
        // The right column starts just past the middle: x=100 and width=200 give rx=202.
        int rx = x + width / 2 + 2;

        // 1. Header: "CORRUPTED DATA"
        drawSectionHeader(g, lx, curY, rw, "CORRUPTED DATA // INFO", COLOR_RED);
        curY += 18;

        // 2. Model Preview
        renderModelPreview(g, x, y, width, curY, mouseX, mouseY);
        // A 70-pixel preview box plus a 10-pixel gap.
        curY += 80;

        // 3. Glitched Data Fields
        g.m_280056_(font, "ID: " + evolution.getId(), lx, curY, COLOR_GRAY, false);
        curY += 12;

        String raceRaw = evolution.getRaceId();
        // Upper-cases only the first character, so "goblin" becomes "Goblin".
        String raceName = raceRaw.substring(0, 1).toUpperCase() + raceRaw.substring(1);
        g.m_280056_(font, "Race: " + raceName, lx, curY, COLOR_TEXT_DIM, false);
        curY += 12;

        g.m_280056_(font, "Rank: ", lx, curY, COLOR_TEXT_DIM, false);
        int rankLabelW = font.m_92895_("Rank: ");
        // Replacing COLOR_RED's alpha with 0x88 gives a badge fill of 0x88FF1133, with white text.
        drawRankBadge(g, lx + rankLabelW, curY - 1, evolution.getRank().getDisplayName(), COLOR_RED);
        curY += 13;

        // Max level is obfuscated too
        g.m_280056_(font, "Max Level: " + obfuscateValue(evolution.getMaxLevel(), "maxlv"), lx, curY, COLOR_TEXT_DIM, false);
        curY += 12;
        g.m_280056_(font, "SP/Level: " + obfuscateValue(evolution.getSkillPointsPerLevel(), "sp"), lx, curY, COLOR_TEXT_DIM, false);
        curY += 18;

        // 4. Base Stats (Obfuscated)
        drawSectionHeader(g, lx, curY, rw, "Base Stats (Glitch Lv.1)", COLOR_RED);
        curY += 18;

        RaceStats stats = evolution.getStats();
        // Without stats, the section shrinks to a single error line taking 20 pixels.
        if (stats != null) {
            int cx = lx;
            int ly = curY;
            drawStatLine(g, cx, ly, "HP", stats.getBaseHP());
            drawStatLine(g, cx, ly + 12, "MP", stats.getBaseMP());
            drawStatLine(g, cx, ly + 24, "SP Y", stats.getBaseSPYellow());
            drawStatLine(g, cx, ly + 36, "SP R", stats.getBaseSPRed());
            drawStatLine(g, cx, ly + 48, "ATK", stats.getBaseAttack());
            drawStatLine(g, cx, ly + 60, "DEF", stats.getBaseDefense());

            int cx2 = rx;
            drawStatLine(g, cx2, ly, "MAG", stats.getBaseMagic());
            drawStatLine(g, cx2, ly + 12, "RES", stats.getBaseResistance());
            drawStatLine(g, cx2, ly + 24, "SPD", stats.getBaseSpeed());
            // Six 12-pixel rows end at ly+72, so 76 leaves a 4-pixel gap.
            curY = ly + 76;
        } else {
            g.m_280056_(font, "ERROR: DATA_CORRUPTED", lx, curY, COLOR_RED, false);
            curY += 20;
        }

        // 5. Base Skills
        drawSectionHeader(g, lx, curY, rw, "Base Skills", COLOR_RED);
        curY += 18;
        List<RaceSkillInstances.SkillEntry> skills = RaceSkillInstances.getBaseSkills(evolution);
        if (skills != null && !skills.isEmpty()) {
            for (RaceSkillInstances.SkillEntry entry : skills) {
                String skillName = SkillManager.getDisplayName(entry.name());
                // drawPill returns the x just past the pill plus 2, so the name begins 4 pixels
                // after the pill's right edge.
                int px = drawPill(g, lx, curY, "Lv." + obfuscateValue(entry.level(), entry.name()), 0xFF33_0005, COLOR_RED);
                g.m_280056_(font, skillName, px + 2, curY + 2, COLOR_TEXT_DIM, false);
                curY += 14;
            }
        } else {
            g.m_280056_(font, "[NO DATA]", lx, curY, COLOR_GRAY, false);
            curY += 14;
        }
        curY += 8;

        // ==================== Level Calculator ====================
        if (evolution.getMaxLevel() > 1) {
            // The calculator and the deltas appear only when there is more than one level to
            // choose.
            drawSectionHeader(g, lx, curY, rw, "Level Calculator", COLOR_RED);
            curY += 18;

            g.m_280056_(font, "Target Level:", lx, curY + 3, COLOR_TEXT_DIM, false);

            int buttonWidth = 14;
            int spacing = 4;
            int inputWidth = 50;

            // 84 past lx equals 88 past the panel's x, which is the buttonX that handleClick
            // assumes.
            int calcX = lx + 84;
            levelMinusBtnX = calcX;
            // Adding scrollY back makes the stored row independent of scroll; both buttons share
            // this row.
            this.levelMinusBtnY = curY - y + (int)scrollY;
            // Drawn as enabled only above level 2, matching handleClick's lower bound.
            drawLevelButton(g, calcX, curY, "−", displayLevel > 2);
            calcX += buttonWidth + spacing;

            int inputX = calcX;
            int inputY = curY;
            int inputHeight = 14;
            int inputBg = screen.isLevelInputFocused() ? 0xFF4A_000D : 0xFF2A_0007; // Red glitch bg
            g.m_280509_(inputX, inputY, inputX + inputWidth, inputY + inputHeight, inputBg);
            drawBrokenRect(g, inputX, inputY, inputWidth, inputHeight, inputBg, COLOR_RED);

            // While the input is focused, the screen's typed text is shown, and it need not match
            // displayLevel.
            String levelText = screen.isLevelInputFocused() ?
                              screen.getLevelInputText() :
                              String.valueOf(displayLevel);
            g.m_280056_(font, levelText, inputX + 4, inputY + 3, COLOR_WHITE, false);

            this.levelPlusBtnX = inputX;
            this.levelPlusBtnY = inputY - y + (int)scrollY;
            calcX += inputWidth + spacing;

            // Drawn as enabled only below the max level, matching handleClick's upper bound.
            drawLevelButton(g, calcX, curY, "+", displayLevel < evolution.getMaxLevel());
            curY += 18;

            int totalExp = ExpManager.getTotalExpForEvolution(evolution, displayLevel);
            g.m_280056_(font, "Total EXP: " + obfuscateValue(totalExp, "exp") + " EXP", lx, curY, COLOR_ACCENT, false);
            curY += 16;

            // Growth Delta
            drawSectionHeader(g, lx, curY, rw, "Growth Delta", COLOR_RED);
            curY += 18;

            // Five deltas go in the left column and four in the right.
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evolution, displayLevel);
            int ly = curY;
            drawDelta(g, lx, ly, "HP", delta.hp());
            drawDelta(g, lx, ly + 12, "MP", delta.mp());
            drawDelta(g, lx, ly + 24, "SP Y", delta.spY());
            drawDelta(g, lx, ly + 36, "SP R", delta.spR());
            drawDelta(g, lx, ly + 48, "ATK", delta.atk());
            drawDelta(g, rx, ly, "DEF", delta.def());
            drawDelta(g, rx, ly + 12, "MAG", delta.mag());
            drawDelta(g, rx, ly + 24, "RES", delta.res());
            drawDelta(g, rx, ly + 36, "SPD", delta.spd());
            // The left column's five 12-pixel rows end at ly+60.
            curY = ly + 60;
        }

        // Removing the scroll offset keeps the height independent of scroll: y=50, scrollY=30 and
        // a final curY of 500 give 500 - 20 + 20 = 500.
        this.actualContentHeight = curY - (y - (int)scrollY) + 20;
        g.m_280618_();
    }

    private void drawStatLine(GuiGraphics g, int x, int y, String label, int value) {
        g.m_280056_(font, label + ":", x, y, COLOR_GRAY, false);
        String masked = obfuscateValue(value, label);
        // The value column starts 50 pixels after x, whatever the label's width.
        g.m_280056_(font, masked, x + 50, y, COLOR_RED, false);
    }

    private void drawLevelButton(GuiGraphics g, int x, int y, String text, boolean enabled) {
        int bg = enabled ? 0xFF4A_000A : 0xFF1C_0003;
        // A 14x13 box, the same size handleClick tests for both buttons.
        drawBrokenRect(g, x, y, 14, 13, bg, enabled ? COLOR_RED : COLOR_SEPARATOR);
        // x + 7 is the middle of the 14-pixel button.
        g.m_280137_(font, text, x + 7, y + 2, enabled ? COLOR_WHITE : COLOR_GRAY);
    }

    private void renderModelPreview(GuiGraphics g, int panelX, int panelY, int panelWidth, int curY, int mouseX, int mouseY) {
        int px = panelX + 4;
        int pw = panelWidth - 8;
        int ph = 70;

        ensureSpiderInitialized();

        drawBrokenRect(g, px, curY, pw, ph, 0xFF0D0002, COLOR_RED);

        int centerX = panelX + panelWidth / 2;
        int renderY = curY + ph - 10;

        // Unlike the checks in initDummyEntities, any HumanEvolution takes the player branch here;
        // others draw the spider if one exists, otherwise only the empty frame.
        boolean isPureHuman = evolution instanceof HumanEvolution;

        if (isPureHuman && dummyPlayer != null) {
            InventoryScreen.m_274545_(g, centerX, renderY, 30,
                    (float)(centerX - mouseX),
                    (float)(renderY - 30 - mouseY),
                    dummyPlayer);
        } else if (spiderAnimatable != null) {
            // Set on every frame, so the animatable always carries this panel's evolution.
            spiderAnimatable.setEvolution(evolution);
            PoseStack ps = g.m_280168_();
            ps.m_85836_();
            ps.m_252880_(centerX, (float)renderY, 100F);

            // atan keeps each angle within ±π/2: a cursor 40 pixels right of center gives atan(1)
            // ≈ 0.785.
            float angleXComponent = (float)Math.atan((double)(mouseX - centerX) / 40.0D);
            float angleYComponent = (float)Math.atan((double)(renderY - 30 - mouseY) / 40.0D);

            // That value is multiplied by 20 and treated as degrees: 0.785 × 20 = 15.7°, about
            // 0.274 rad of yaw.
            float bodyYaw = (float) Math.toRadians(angleXComponent * 20.0f);
            float bodyPitch = (float) -Math.toRadians(angleYComponent * 20.0f);

            // Rotates by a half turn plus the cursor-driven yaw, then pitches by the vertical
            // offset.
            ps.m_252781_(Axis.f_252436_.m_252961_((float)Math.PI + bodyYaw));
            ps.m_252781_(Axis.f_252529_.m_252961_(bodyPitch));
            // The negative Y scale flips the model, because screen Y grows downward.
            ps.m_85841_(20.0F, -20.0F, 20.0F);

            MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();
            int light = LightTexture.m_109885_(15, 15);
            try {
                Lighting.m_166384_();
                SpiderGeoHelper.render(
                    spiderAnimatable, SPIDER_MODEL, ps, buf,
                    0f, 0f, angleXComponent * 40f, 0f, light, 1.0f, true,
                    angleXComponent * 40f, -angleYComponent * 20f);
            } catch (Throwable ignored) {
            } finally {
                // The finally block runs even when the model render throws and the error is
                // swallowed, so the buffer is always flushed and lighting restored before the pose
                // is popped.
                buf.m_109911_();
                Lighting.m_84931_();
            }
            ps.m_85849_();
        }
    }

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        // Example: the input spans 106 to 156, and the plus button starts at 88 + 14 + 4 + 50 + 4
        // = 160.
        int buttonX = 88;
        int buttonWidth = 14;
        int buttonHeight = 13;
        int inputX = buttonX + buttonWidth + 4;
        int inputWidth = 50;
        int inputHeight = 14;

        // Bounds are inclusive, so a click exactly on the right or bottom edge still counts.
        if (relX >= buttonX && relX <= buttonX + buttonWidth &&
            relY >= levelMinusBtnY && relY <= levelMinusBtnY + buttonHeight) {
            // At level 2 the click is not consumed and falls through to the later checks.
            if (displayLevel > 2) {
                displayLevel--;
                screen.setLevelInputText(String.valueOf(displayLevel));
                return true;
            }
        }

        // Guarded by the max level because the input's recorded row is only updated when the
        // calculator is drawn.
        if (evolution.getMaxLevel() > 1 && relX >= inputX && relX <= inputX + inputWidth &&
            relY >= levelPlusBtnY && relY <= levelPlusBtnY + inputHeight) {
            screen.setLevelInputFocused(true);
            screen.setLevelInputText(String.valueOf(displayLevel));
            return true;
        }

        // The plus button sits on the minus button's row, so it reuses levelMinusBtnY.
        int plusBtnX = inputX + inputWidth + 4;
        if (relX >= plusBtnX && relX <= plusBtnX + buttonWidth &&
            relY >= levelMinusBtnY && relY <= levelMinusBtnY + buttonHeight) {
            // At the max level the click falls through, and the method returns false.
            if (displayLevel < evolution.getMaxLevel()) {
                displayLevel++;
                screen.setLevelInputText(String.valueOf(displayLevel));
                return true;
            }
        }

        return false;
    }

    @Override
    public int getContentHeight() {
        return contentHeight;
    }

    public int getEvolutionMaxLevel() {
        return evolution.getMaxLevel();
    }

    public void setDisplayLevel(int level) {
        // Out-of-range levels are ignored rather than clamped: 0 or max+1 leaves displayLevel
        // unchanged.
        if (level >= 2 && level <= evolution.getMaxLevel()) {
            this.displayLevel = level;
        }
    }

    public void cleanupDummyEntities() {
        // The live client player is never discarded; only the separate copy is, and clearing the
        // field lets ensureHumanPlayerInitialized build a new one.
        if (dummyPlayer != null && dummyPlayer != Minecraft.m_91087_().f_91074_) {
            dummyPlayer.m_146870_();
            dummyPlayer = null;
        }
    }
}
