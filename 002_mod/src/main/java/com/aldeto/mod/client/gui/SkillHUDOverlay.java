/*
 * Draws a custom HUD for the local player. It hides the vanilla health, food, armor, experience
 * and air overlays once the spider data is initialized. After the hotbar renders, it draws a
 * status panel, an experience bar, casting text on the action bar and a five-slot skill bar.
 * onRenderGui is the entry point: it reads the skill and spider capabilities, works out the
 * appraisal level that gates each feature, and passes each piece to a private renderer. Positions
 * and widths come from ModSettings, where a negative value means "use the default". Static fields
 * carry casting state from one frame to the next.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.client.SkillCastingManager;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SkillHUDOverlay {

    /**
     * Maps each icon path string to one ResourceLocation, so frames reuse the same object instead
     * of building a new one per draw. Skill icons and the vanilla icon sheet share this map, and
     * entries are never removed.
     */
    private static final Map<String, ResourceLocation> ICON_CACHE = new HashMap<>();
    private static ResourceLocation getCachedIcon(String path) {
        return ICON_CACHE.computeIfAbsent(path, ResourceLocation::new);
    }

    private static final int SLOT_SIZE = 22;
    private static final int SLOT_SPACING = 2;
    /**
     * Unscaled skill bar width: 5*22 + 4*2 = 118. It is the denominator when hudSkillW sets a
     * custom scale, and the span used to center the title.
     */
    private static final int TOTAL_WIDTH = (SLOT_SIZE * 5) + (SLOT_SPACING * 4);

    private static final int COLOR_BG = 0xCC1A1625;
    private static final int COLOR_BORDER = 0xFF4A3461;
    private static final int COLOR_ACCENT = 0xFFBB66FF;
    private static final int COLOR_TEXT_DIM = 0xFFD1C4E9;

    /**
     * State from the previous frame. renderCastingText compares it with the current casting flag
     * to find the one frame where casting stops, and it needs the last skill name and mode to
     * decide whether to clear the action bar.
     */
    private static boolean lastCastingActive = false;
    private static String lastSkillName = "";
    private static int lastModeIndex = 0;

    @SubscribeEvent
    public void onPreRenderGui(RenderGuiOverlayEvent.Pre event){

        ResourceLocation overlayId = event.getOverlay().id();

        // The five vanilla bars are cancelled only when spider data exists and is initialized, so
        // a player without that data still sees the vanilla HUD.
        if (overlayId.equals(VanillaGuiOverlay.PLAYER_HEALTH.id()) ||
                overlayId.equals(VanillaGuiOverlay.FOOD_LEVEL.id()) ||
                overlayId.equals(VanillaGuiOverlay.ARMOR_LEVEL.id()) ||
                overlayId.equals(VanillaGuiOverlay.EXPERIENCE_BAR.id()) ||
                overlayId.equals(VanillaGuiOverlay.AIR_LEVEL.id())) {

            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                SpiderCapability.getSpiderData(mc.f_91074_).ifPresent(data -> {
                    if (data.isInitialized()) {
                        event.setCanceled(true);
                    }
                });
            }
        }
    }

    @SubscribeEvent
    public void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Runs only after the hotbar overlay, so the custom HUD is drawn once per frame, on top of
        // the hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when there is no player or when the options hide-GUI flag is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        // Both capabilities must be present; if either is missing, nothing in this handler is
        // drawn.
        SkillCapability.get(mc.f_91074_).ifPresent(skillData -> {
            SpiderCapability.getSpiderData(mc.f_91074_).ifPresent(spiderData -> {

                GuiGraphics g = event.getGuiGraphics();
                int screenWidth = mc.m_91268_().m_85445_();
                int screenHeight = mc.m_91268_().m_85446_();

                SkillInstance appraisalInst = spiderData.getSkillInstance("appraisal");
                int appraisalLv = (appraisalInst != null) ? appraisalInst.getLevel() : 0;

                SkillInstance wisdomInst = spiderData.getSkillInstance("wisdom");
                boolean hasWisdom = (wisdomInst != null && wisdomInst.getLevel() > 0);
                // Any wisdom level above 0 forces an effective appraisal of 10, which opens every
                // gate: the stats panel (4), exact numbers (6), level badges (7) and the
                // experience bar (10). For example, appraisal 5 without wisdom shows the panel
                // with percentages but no experience bar.
                int effectiveAppraisalLv = hasWisdom ? 10 : appraisalLv;

                if (appraisalLv >= 4 || hasWisdom) {
                    renderAppraisalStats(g, mc, spiderData, effectiveAppraisalLv);
                }
                if (effectiveAppraisalLv >= 10) {
                    renderExpBar(g, mc, spiderData);
                }
                // Called on every frame, whatever the appraisal level, because it also detects
                // when casting ends and clears the action bar.
                renderCastingText(g, mc, spiderData);

                // A custom width sets a uniform scale: hudSkillW 236 gives 236/118 = 2.0. The
                // default Y puts the 22-px slots 8 px above the bottom of the screen.
                float scale = (ModSettings.hudSkillW >= 0) ? (float)ModSettings.hudSkillW / TOTAL_WIDTH : 1.0F;
                int baseX = (ModSettings.hudSkillX >= 0) ? ModSettings.hudSkillX : 10;
                int baseY = (ModSettings.hudSkillY >= 0) ? ModSettings.hudSkillY : screenHeight - SLOT_SIZE - 8;

                // This pose is popped at the end of the lambda. All slot coordinates below are in
                // unscaled bar space, with (baseX, baseY) as the origin.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(baseX, baseY, 0.0F);
                g.m_280168_().m_85841_(scale, scale, 1.0f);

                int startX = 0;
                // The slots start 8 px down, leaving the top rows for the set title and its
                // divider.
                int startY = 8;

                // The set index is 0-based and is shown 1-based.
                String titleText = "SET " + (skillData.getCurrentSkillSetIndex() + 1);
                float titleScale = 0.6F;

                // The text width is measured at full size and multiplied by 0.6 to center it in
                // scaled space. A 30-px title gives 18, so titleX = (118 - 18) / 2 = 50.
                int scaledTitleW = (int)(mc.f_91062_.m_92895_(titleText) * titleScale);
                int titleX = startX + (TOTAL_WIDTH - scaledTitleW) / 2;
                int titleY = startY - 8;

                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(titleX, titleY, 0.0F);
                g.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
                g.m_280056_(mc.f_91062_, titleText, 0, 0, COLOR_ACCENT, false);
                g.m_280168_().m_85849_();

                // The divider keeps the accent's RGB with alpha replaced by 0x44, so it is faint.
                g.m_280509_(startX + 2, titleY + 6, startX + TOTAL_WIDTH - 2, titleY + 7,
                        (0x44 << 24) | (COLOR_ACCENT & 0x00FFFFFF));

                SkillSet currentSet = skillData.getCurrentSkillSet();

                for (int i = 0; i < 5; i++) {
                    // Slots are 24 px apart, so they sit at x = 0, 24, 48, 72 and 96.
                    int x = startX + i * (SLOT_SIZE + SLOT_SPACING);
                    // baseX, baseY and scale are passed on so the text renderers can turn slot
                    // positions into screen coordinates for scissoring.
                    renderSkillSlot(g, mc, x, startY, currentSet.getSlot(i), spiderData,
                            effectiveAppraisalLv, baseX, baseY, scale);
                }

                g.m_280168_().m_85849_();
            });
        });
    }

    /**
     * Drives the action bar message from SkillCastingManager each frame. While casting, it shows
     * progress or a completion prompt. On the frame casting stops, it asks the last skill whether
     * to blank the bar.
     */
    private void renderCastingText(GuiGraphics g, Minecraft mc, PlayerSpiderData data) {
        boolean casting = SkillCastingManager.isCasting();
        String skillName = SkillCastingManager.getSkillName();
        int modeIndex = SkillCastingManager.getModeIndex();

        // True only on the first frame after casting goes from active to inactive.
        if (lastCastingActive && !casting && mc.f_91074_ != null) {
            Optional<Skill> skillOpt = SkillManager.getSkill(lastSkillName);
            // If the stored skill name is not found in SkillManager, the bar is cleared by
            // default.
            boolean shouldClearBar = skillOpt.map(s -> s.shouldClearActionBarOnCastComplete(lastModeIndex)).orElse(true);
            if (shouldClearBar) {
                mc.f_91074_.m_5661_(Component.m_237113_(""), true);
            }
        }

        // The name and mode are saved only while casting, so they are still there on the frame
        // after casting ends.
        if (casting) {
            lastSkillName = skillName;
            lastModeIndex = modeIndex;
        }

        lastCastingActive = casting;

        if (!casting) return;

        // The required ticks are at least 1, so a zero requirement counts as complete at once.
        // Elapsed ticks are clamped so the shown time never goes past the required time.
        int requiredTicks = Math.max(1, SkillCastingManager.getRequiredTicks());
        int elapsedTicks = Math.min(SkillCastingManager.getElapsedTicks(), requiredTicks);

        String text;
        // Once the cast is charged, hold-to-cast skills show a channeling prompt and other skills
        // show a release-to-fire prompt.
        if (elapsedTicks >= requiredTicks) {
            if (SkillCastingManager.isHoldToCast()) {
                text = "§aChanneling... release to stop";
            } else {
                text = "§aCasting complete, release to fire";
            }
        } else {
            // Ticks are converted at 20 per second: 30 of 50 ticks shows "1.5s / 2.5s".
            // Locale.ROOT keeps the decimal point a dot in every locale. The § pairs are Minecraft
            // formatting codes.
            float displayedElapsed = elapsedTicks / 20.0F;
            float requiredTime = requiredTicks / 20.0F;
            text = String.format(Locale.ROOT, "§eCasting: §f%.1fs §7/ §f%.1fs", displayedElapsed, requiredTime);
        }

        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_(text), true);
        }
    }

    /**
     * Draws the STATUS panel: a framed box with corner accents, a pulsing dot, bars for HP, MP and
     * the two SP values, and an air readout below the panel. Everything is drawn in one translated
     * and scaled pose, so the offsets below are in unscaled panel units.
     */
    private void renderAppraisalStats(GuiGraphics g, Minecraft mc, PlayerSpiderData data, int appraisalLv) {

        int PADDING = 8, LABEL_W = 18, BAR_W = 100, SHORT_W = 75;
        int BAR_H = 10, THIN_H = 6, GAP = 4, HEADER_H = 20;

        // Height 20 + 4 + 14*3 + 6 + 4 = 76 and width 8 + 18 + 4 + 100 + 8 + 4 = 142. At the
        // default scale of 0.65, the panel is about 92 by 49 screen pixels at the top-left corner.
        int contentH = HEADER_H + GAP + (BAR_H+4)*3 + THIN_H + GAP;
        int width = PADDING + LABEL_W + GAP + BAR_W + PADDING + GAP;
        int height = contentH;

        float scale = (ModSettings.hudStatusW >= 0) ? (float)ModSettings.hudStatusW / width : 0.65F;
        int baseX = (ModSettings.hudStatusX >= 0) ? ModSettings.hudStatusX : 0;
        int baseY = (ModSettings.hudStatusY >= 0) ? ModSettings.hudStatusY : 0;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(baseX, baseY, 0.0F);

        g.m_280168_().m_85841_(scale, scale, 1.0f);

        int x = 0;
        int y = 0;

        g.m_280509_(x, y, x + width, y + height, 0xD80F0C19);
        drawRectBorder(g, x, y, width, height, 0xFF7A4BB5);

        // Two 8-px L-shaped accents, one at the top-left corner and one at the bottom-right
        // corner.
        int accentLen = 8;
        int accentColor = 0xFFD188FF;
        g.m_280509_(x, y, x + accentLen, y + 1, accentColor);
        g.m_280509_(x, y + 1, x + 1, y + accentLen, accentColor);

        g.m_280509_(x + width - accentLen, y + height - 1, x + width, y + height, accentColor);
        g.m_280509_(x + width - 1, y + height - accentLen, x + width, y + height - 1, accentColor);

        int headerY = y + PADDING - 2;

        g.m_280056_(mc.f_91062_, "STATUS", x + PADDING, headerY, 0xFFD188FF, false);
        g.m_280509_(x + PADDING, headerY + mc.f_91062_.f_92710_ + 2,
                x + width - PADDING, headerY + mc.f_91062_.f_92710_ + 3, 0x4DD188FF);

        long time = System.currentTimeMillis();

        // Pulsing indicator in the header corner
        float pulse = (float) (Math.sin(time / 500.0) * 0.5 + 0.5);
        // sin(time/500) is mapped from -1..1 to 0..1, so the alpha cycles from 0 to 255 about
        // every 3.1 seconds.
        int alpha = (int)(pulse * 255);
        int nColor = (alpha << 24) | 0x00D188FF;

        // Three fills stack into a 5x5 dot with clipped corners, set 5 px in from the right
        // padding.
        int cx = x + width - PADDING - 5;
        int cy = headerY + (mc.f_91062_.f_92710_ / 2) - 2;

        g.m_280509_(cx + 1, cy, cx + 4, cy + 1, nColor);
        g.m_280509_(cx, cy + 1, cx + 5, cy + 4, nColor);
        g.m_280509_(cx + 1, cy + 4, cx + 4, cy + 5, nColor);

        // The first bar starts below the header divider plus one gap.
        int currentY = headerY + mc.f_91062_.f_92710_ + 3 + GAP;

        // 1. HP
        float hpCur = mc.f_91074_.m_21223_();
        // HP comes from the player's own health. The rotted and space-rotted amounts are turned
        // into fractions of the same maximum, and a zero maximum gives all zeros.
        float hpMax = mc.f_91074_.m_21233_();
        float hpPct = (hpMax > 0) ? hpCur / hpMax : 0;
        float rotPct = (hpMax > 0) ? data.getRottedHP() / hpMax : 0;
        float intactPct = (hpMax > 0) ? data.getSpaceRottedHP() / hpMax : 0;
        renderStatBar(g, mc, appraisalLv, "HP", x + PADDING, currentY, LABEL_W, BAR_W, BAR_H,
                hpPct, rotPct, intactPct,  0xFF119933, 0xFF44EE66, hpCur, hpMax);
        currentY += BAR_H + GAP;

        // 2. MP
        float mpCur = data.getMP(), mpMax = data.getMaxMP(), mpPct = data.getMPPercent();
        renderStatBar(g, mc, appraisalLv, "MP", x + PADDING, currentY, LABEL_W, BAR_W, BAR_H,
                mpPct, 0, 0,  0xFF1155CC, 0xFF55AAFF, mpCur, mpMax);
        currentY += BAR_H + GAP;

        // 3. Yellow SP
        float spYCur = data.getSPYellow(), spYMax = data.getMaxSPYellow();
        renderStatBar(g, mc, appraisalLv, "SP", x + PADDING, currentY, LABEL_W, SHORT_W, BAR_H,
                data.getYellowSPPercent(), 0, 0,  0xFFCC9900, 0xFFFFDD33, spYCur, spYMax);
        // The red SP row sits 2 px closer and uses the thin height, so it reads as a strip under
        // the yellow bar.
        currentY += BAR_H + GAP - 2;

        // 4. Red SP
        float spRCur = data.getSPRed(), spRMax = data.getMaxSPRed();
        // renderStatBar draws no label for "Red", but it still uses the name to shrink the value
        // text.
        renderStatBar(g, mc, appraisalLv, "Red", x + PADDING, currentY, LABEL_W, SHORT_W, THIN_H,
                data.getRedSPPercent(), 0, 0, 0xFFCC1111, 0xFFFF5555, spRCur, spRMax);

        // The air indicator goes 4 px below the panel, lined up with the start of the bars, in the
        // same scaled space.
        renderAirIndicator(g, mc, x + PADDING + LABEL_W + GAP, y + height + 4);

        g.m_280168_().m_85849_();
    }

    /**
     * Draws one labeled bar with up to three segments laid end to end: base, rotted and
     * space-rotted. Each segment is limited to the width the earlier ones left free, so their
     * total never goes past barWidth. For example, ratios 0.6, 0.3 and 0.2 on a 100-px bar give
     * 60, 30 and min(0.1, 0.2) = 10 px.
     */
    private void renderStatBar(GuiGraphics g, Minecraft mc, int appraisalLv,
                               String label, int x, int y,
                               int labelWidth, int barWidth, int barHeight,
                               float baseRatio, float rottedRatio, float SpacedRottedRatio,
                               int color1, int color2,
                               float cur, float max) {

        if (!label.isEmpty() && !label.equals("Red")) {
            // The label is centered vertically for a 9-px text height: on a 10-px bar the offset
            // is 0.
            g.m_280056_(mc.f_91062_, label, x, y + (barHeight - 9) / 2, 0xFF9B72CF, false);
        }

        int barX = x + labelWidth + 4;

        g.m_280509_(barX, y, barX + barWidth, y + barHeight, 0x99000000);

        int baseBorderColor = 0x40FFFFFF;
        drawRectBorder(g, barX, y, barWidth, barHeight, baseBorderColor);

        // 1. Base fill
        int baseW = (int)(barWidth * Math.max(0, Math.min(1.0f, baseRatio)));
        if(baseW > 0) g.m_280024_(barX, y, barX + baseW, y + barHeight, color1, color2);

        // 2. Rotted HP
        int rotW = (int)(barWidth * Math.max(0, Math.min(1.0f - baseRatio, rottedRatio)));
        if (rotW > 0) {
            int x1 = barX + baseW;

            g.m_280024_(x1, y, x1 + rotW, y + barHeight, 0xFF3A3D40, 0xFF60666C);
        }

        // 3. Space Rotted HP
        int intactRotW = (int) (barWidth * Math.max(0, Math.min(1.0f -  baseRatio - rottedRatio, SpacedRottedRatio)));
        if (intactRotW > 0) {
            int x2 = barX + baseW + rotW;

            g.m_280024_(x2, y, x2 + intactRotW, y + barHeight, 0xFF1A0A2E, 0xFF4B0082);
        }

        // 4. Gloss Highlight
        int totalFilled = baseW + rotW + intactRotW;
        // The gloss covers the top 40% of the filled part (4 px on a 10-px bar) and fades from
        // translucent white to transparent.
        if (totalFilled > 0)
            g.m_280024_(barX, y, barX + totalFilled, y + (int)(barHeight * 0.4), 0x66FFFFFF, 0);

        String valText;
        // From appraisal 6 with a positive maximum, exact values are shown with decimals cut off.
        // Otherwise the base ratio is shown as a percentage: 0.734 shows "73%".
        if (appraisalLv >= 6 && max > 0) valText = (int)cur + " / " + (int)max;
        else valText = (int)(baseRatio*100) + "%";

        int textW = mc.f_91062_.m_92895_(valText);
        g.m_280168_().m_85836_();
        // Exact values use a smaller scale because they are longer. The Red row is another 0.1
        // smaller.
        float s = (appraisalLv >= 6) ? 0.65F : 0.75F;
        if(label.equals("Red")) s -= 0.1F;

        g.m_280168_().m_85841_(s, s, 1.0f);

        // The pose is scaled by s, so screen positions are divided by s. With barX 30, barWidth
        // 100, textW 40 and s 0.65: (130 - 26 - 2) / 0.65 gives 156, putting the text 2 px from
        // the bar's right end.
        int drawX = (int)((barX + barWidth - textW * s - 2) / s);
        int drawY = (int)((y + (barHeight - 9 * s) / 2 + 1) / s);

        g.m_280056_(mc.f_91062_, valText, drawX, drawY, 0xFFF2F2F2, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws a 182-px experience bar centered horizontally, 28 px above the bottom. It shows the
     * level on the left and current/required experience on the right, unless the player is at the
     * evolution's level cap.
     */
    private void renderExpBar(GuiGraphics g, Minecraft mc, PlayerSpiderData data) {
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        int barW = 182;
        int barH = 4;
        int x = (screenWidth - barW) / 2;

        int y = screenHeight - 28 ;

        int curExp = data.getExperience();
        int maxExp = ExpManager.getRequiredExp(data, data.getLevel());

        // Only non-human races at or above the current evolution's maximum level count as maxed.
        // They get a full bar and no experience numbers.
        boolean isMax = !data.isHumanRace() && data.getLevel() >= data.getCurrentEvolution().getMaxLevel();
        float percent = isMax ? 1.0F : Math.min(1.0F, (float) curExp / (float) maxExp);

        g.m_280509_(x - 1, y - 1, x + barW + 1, y + barH + 1, 0xAA000000);

        g.m_280509_(x, y, x + barW, y + barH, COLOR_BG);

        drawRectBorder(g, x, y, barW, barH, 0x44FFFFFF);

        // 45 of 100 experience fills (int)(182 * 0.45) = 81 px.
        int fillW = (int) (barW * percent);

        if (fillW > 0) {

            int grad1 = 0xFF00AA44;
            int grad2 = 0xFF00E688;

            g.m_280024_(x, y, x + fillW, y + barH, grad1, grad2);

            // A 1-px translucent white line along the top of the fill acts as a highlight.
            g.m_280509_(x, y, x + fillW, y + 1, 0x44FFFFFF);
        }

        String lvText = "LV " + data.getLevel();
        String expText = isMax ? "" : (curExp + " / " + maxExp);

        float textScale = 0.55F;

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(textScale, textScale, 1.0F);

        // The text sits 7 px above the bar. Positions are divided by 0.55 because the pose is
        // scaled by that amount.
        int textY = (int)(((float)(y - 7)) / textScale);
        int lvX = (int)(((float)x) / textScale);

        g.m_280056_(mc.f_91062_, "§l" + lvText, lvX, textY, 0xFF00FF88, true);

        if (!expText.isEmpty()) {
            // The scaled width of the experience text is taken from the bar's right edge, so the
            // text ends flush with the bar.
            float fullTextWidth = mc.f_91062_.m_92895_(expText) * textScale;
            float rightAlignX = (float)(x + barW) - fullTextWidth;

            int expX = (int)(rightAlignX / textScale);

            g.m_280056_(mc.f_91062_, expText, expX, textY, 0xFFF2F2F2, true);
        }

        g.m_280168_().m_85849_();
    }


    /**
     * Draws one slot in bar space: background, border and an optional pulsing glow. Then it draws
     * either a faint X for an empty slot, or the icon with its cooldown overlay, the skill name, a
     * level badge and the mode name.
     */
    private void renderSkillSlot(GuiGraphics g, Minecraft mc,
                                 int x, int y, SkillSlot slot, PlayerSpiderData data,
                                 int appraisalLevel,
                                 int baseX, int baseY, float scale) {

        g.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, COLOR_BG);
        drawRectBorder(g, x, y, SLOT_SIZE, SLOT_SIZE, COLOR_BORDER);

        if (!slot.isEmpty() && isActiveEffectSkill(slot.getSkillId(), data)) {
            // Time is wrapped at 100000 ms to keep the float small. It is then turned into a phase
            // of 3.5 rad per second, so one pulse takes about 1.8 seconds.
            long st = System.currentTimeMillis() % 100000L;
            float bt = (float)st / 1000.0F * 3.5F;
            float ep = 0.5F + (0.5F * (float)Math.sin((double)bt));
            float gm = 1.8F;
            // Raising the 0..1 pulse to the power 1.8 keeps the glow dim for longer: a value of
            // 0.5 becomes about 0.29.
            float ea = (float)Math.pow((double)ep, (double)gm);

            int r1 = 180;
            int gr1 = 140;
            int b1 = 40;

            int r2 = 255;
            int gr2 = 215;
            int b2 = 120;

            // Each channel blends from dark gold (180,140,40) to light gold (255,215,120), and
            // alpha goes from 140 to 240 as the pulse rises.
            int r = (int)((float)r1 + (float)(r2 - r1) * ea);
            int gx = (int)((float)gr1 + (float)(gr2 - gr1) * ea);
            int bx = (int)((float)b1 + (float)(b2 - b1) * ea);

            int alpha = (int)(140.0F + 100.0F * ea);
            int fc = alpha << 24 | r << 16 | gx << 8 | bx;

            // The outer ring covers the border. A second, paler ring 1 px inside uses alpha 50 to
            // 140.
            g.m_280509_(x, y, x + SLOT_SIZE, y + 1, fc);
            g.m_280509_(x, y + SLOT_SIZE - 1, x + SLOT_SIZE, y + SLOT_SIZE, fc);
            g.m_280509_(x, y + 1, x + 1, y + SLOT_SIZE - 1, fc);
            g.m_280509_(x + SLOT_SIZE - 1, y + 1, x + SLOT_SIZE, y + SLOT_SIZE - 1, fc);

            int sr = 255;
            int sg = 240;
            int sb = 180;
            int salpha = (int)(50.0F + 90.0F * ea);
            int sc = salpha << 24 | sr << 16 | sg << 8 | sb;

            g.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + 2, sc);
            g.m_280509_(x + 1, y + SLOT_SIZE - 2, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, sc);
            g.m_280509_(x + 1, y + 2, x + 2, y + SLOT_SIZE - 2, sc);
            g.m_280509_(x + SLOT_SIZE - 2, y + 2, x + SLOT_SIZE - 1, y + SLOT_SIZE - 2, sc);
        }

        if (slot.isEmpty()) {

            // Faint cross marking an empty slot
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + SLOT_SIZE / 2f, y + SLOT_SIZE / 2f, 0.0F);

            g.m_280168_().m_85836_(); g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45.0F));
            g.m_280509_(-6, 0, 6, 1, 0x1AFFFFFF);
            g.m_280168_().m_85849_();

            g.m_280168_().m_85836_(); g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-45.0F));
            g.m_280509_(-6, 0, 6, 1, 0x1AFFFFFF);
            g.m_280168_().m_85849_();

            g.m_280168_().m_85849_();
        } else {

            SkillInstance inst = data.getSkillInstance(slot.getSkillId());
            // The player's live skill level is used when there is one; otherwise the level stored
            // in the slot is used.
            int level = inst != null ? inst.getLevel() : slot.getLevel();

            // The cooldown overlay is only inside this branch, so a slot with no icon path never
            // shows a cooldown.
            if (!slot.getIconPath().isEmpty()) {
                ResourceLocation icon = getCachedIcon(slot.getIconPath());

                int iconSize = 18;
                int iconX = x + (SLOT_SIZE - iconSize) / 2;
                int iconY = y + (SLOT_SIZE - iconSize) / 2;

                // The whole texture is drawn at 18x18, centered with a 2-px margin in the 22-px
                // slot.
                g.m_280163_(icon, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);

                // Mode 0 is raised to 1, so a slot without a mode reads mode 1's cooldown.
                int cdMode = Math.max(1, slot.getModeIndex());
                boolean onCd = inst != null && inst.isOnCooldown(cdMode);

                if (onCd) {

                    float cd = inst.getCooldownPercent(cdMode);

                    int cdTicks = inst.getCooldownTicks(cdMode);
                    // Ticks are rounded up to whole seconds with at least 1: 21 ticks gives (21 +
                    // 19) / 20 = 2.
                    int cdSecs = Math.max(1, (cdTicks + 19) / 20);

                    g.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0x88111111);
                    drawCenteredString(g, mc, Integer.toString(cdSecs), x + (SLOT_SIZE / 2), y + (SLOT_SIZE / 2) - 4, 0xFFFF0000, 0.8f);

                    // Cooldown progress traced around the slot edge
                    int cdFc = COLOR_ACCENT;
                    // The fraction is traced along a perimeter of 4 * 20 = 80 px: down the left
                    // side, left to right along the bottom, up the right side, then right to left
                    // along the top. A fraction of 0.5 gives 40 px, which fills the left and
                    // bottom edges.
                    int ip = SLOT_SIZE - 2;
                    float ppw = ip * 4 * cd;

                    int sx = x + 1;
                    int sy = y + 1;

                    if (ppw > 0) g.m_280509_(sx, sy, sx + 1, sy + (int)Math.min(ip, ppw), cdFc);
                    if (ppw > ip) g.m_280509_(sx, sy + ip - 1, sx + (int)Math.min(ip, ppw - ip), sy + ip, cdFc);
                    if (ppw > ip*2) g.m_280509_(sx + ip - 1, sy + ip - (int)Math.min(ip, ppw - ip*2), sx + ip, sy + ip, cdFc);
                    if (ppw > ip*3) g.m_280509_(sx + ip - (int)Math.min(ip, ppw - ip*3), sy, sx + ip, sy + 1, cdFc);
                }
            }

            String name = slot.getSkillName();

            renderBounceAndPauseText(g, mc, name, x, y + 2, SLOT_SIZE, COLOR_TEXT_DIM, baseX, baseY, scale);

            // From appraisal 7, a level badge is shown, except for skills whose maximum level is
            // 1. Ids that SkillManager does not know still get a badge.
            if (appraisalLevel >= 7) {
                Optional<Skill> skillOpt = SkillManager.getSkill(slot.getSkillId());
                if (skillOpt.isEmpty() || skillOpt.get().getMaxLevel() > 1) {
                    String lvText = "lv" + level;
                    float s = 0.5f;
                    int tw = (int)(mc.f_91062_.m_92895_(lvText) * s);
                    int bw = tw + 3;

                    // The badge is the half-scale text width plus 3, and it sticks out 2 px past
                    // the slot's top-right corner.
                    g.m_280509_(x + SLOT_SIZE - bw + 2, y - 2, x + SLOT_SIZE + 2, y + 4, 0xFF1A1625);

                    drawRectBorder(g, x + SLOT_SIZE - bw + 2, y - 2, bw, 5 + 1, COLOR_BORDER);

                    g.m_280168_().m_85836_();
                    // The badge text is centered on the badge at half scale by drawing it at minus
                    // half its unscaled width.
                    g.m_280168_().m_252880_(x + SLOT_SIZE - bw / 2f + 2, y - 1, 0.0F);
                    g.m_280168_().m_85841_(s, s, 1f);
                    g.m_280056_(mc.f_91062_, lvText, -mc.f_91062_.m_92895_(lvText) / 2, 0, 0xFFFFFFFF, false);
                    g.m_280168_().m_85849_();

                }
            }

            if (slot.getModeIndex() > 0) {
                String rawName = RaceSkillInstances.getModeName(slot.getSkillId(), slot.getModeIndex(), mc.f_91074_);

                // The mode name gets only its first letter capitalized ("FIRE" becomes "Fire"),
                // and an empty name stays empty. It is drawn on the bottom row of the slot.
                String modeName = rawName.isEmpty() ? "" : rawName.substring(0, 1).toUpperCase() + rawName.substring(1).toLowerCase();
                renderLoopingTrainText(g, mc, modeName, x + 1, y + SLOT_SIZE - 8, SLOT_SIZE - 2, 0xFFFFDD33, baseX, baseY, scale);
            }
        }
    }

    /**
     * Draws text at half scale, clipped to the slot width, with four black offset copies under it
     * as an outline. Text that fits is centered. Longer text waits, scrolls left until its end
     * shows, holds there, then starts over.
     */
    private void renderBounceAndPauseText(GuiGraphics g, Minecraft mc,
                                  String text, int x, int y, int maxWidth, int color,
                                  int baseX, int baseY, float scale) {

        float baseScale = 0.5F;
        int fullTextWidth = mc.f_91062_.m_92895_(text);
        int scaledTextWidth = (int)(fullTextWidth * baseScale);

        int clipWidth = maxWidth - 2;

        // Scissor works in screen coordinates, so apply the HUD offset and scale
        int clipX = (int) (baseX + (x + 1) * scale);
        int clipY = (int) (baseY + y * scale);
        int clipW = (int) ((maxWidth - 2) * scale);
        // The clip height is one 8-px text row, scaled like everything else on the bar.
        int clipH = (int) (8 * scale);

        g.m_280588_(clipX, clipY, clipX + clipW, clipY + clipH);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 1, y, 0.0F);
        g.m_280168_().m_85841_(baseScale, baseScale, 1.0F);

        if (scaledTextWidth <= clipWidth) {
            // In half-scale units, the slot is maxWidth / 0.5 wide. A 22-px slot and 30-unit text
            // give centeredX = (44 - 30) / 2 = 7.
            float centeredX = ((float) maxWidth / baseScale - fullTextWidth) / 2.0F;
            g.m_280056_(mc.f_91062_, text, (int)centeredX - 1, 0, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX + 1, 0, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX, -1, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX, 1,  0x000000, false);

            g.m_280056_(mc.f_91062_, text, (int)centeredX, 0, color, false);
        } else {
            long time = System.currentTimeMillis() / 50L;

            // Time runs in 50-ms steps, and the text moves 1 unscaled pixel per step. For text 60
            // wide in a 20-px clip: the distance is 60 - 40 = 20, the cycle is 120 steps, with a
            // 3-second hold at the start, 1 second of scrolling, and about 2 seconds at the end.
            int maxScrollDistance = fullTextWidth - (int)(clipWidth / baseScale);
            int waitLeftTime = 60;
            int waitRightTime = 40;
            int totalAnimTime = maxScrollDistance + waitLeftTime + waitRightTime;

            int currentTime = (int)(time % totalAnimTime);
            int scrollX = 0;

            if (currentTime <= waitLeftTime) {
                scrollX = 0;
            } else {
                scrollX = Math.min(maxScrollDistance, currentTime - waitLeftTime);
            }

            g.m_280056_(mc.f_91062_, text, -scrollX - 1, 0, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, -scrollX + 1, 0, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, -scrollX, -1, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, -scrollX, 1,  0x000000, false);

            g.m_280056_(mc.f_91062_, text, -scrollX, 0, color, false);
        }
        g.m_280168_().m_85849_();
        // The scissor is turned off after the pose is popped, so later drawing is not clipped.
        g.m_280618_();
    }

    /**
     * Uses the same clipping and outline as renderBounceAndPauseText. Text that overflows instead
     * scrolls without pausing, like a marquee, moving 1 unscaled pixel every 40 ms with a 30-unit
     * gap between repeats.
     */
    private void renderLoopingTrainText(GuiGraphics g, Minecraft mc,
                                        String text, int x, int y, int maxWidth, int color,
                                        int baseX, int baseY, float scale) {
        float baseScale = 0.5F;
        int fullTextWidth = mc.f_91062_.m_92895_(text);
        int scaledTextWidth = (int)(fullTextWidth * baseScale);
        int clipWidth = maxWidth - 2;

        int clipX = (int) (baseX + (x + 1) * scale);
        int clipY = (int) (baseY + y * scale);
        int clipW = (int) ((maxWidth - 2) * scale);
        int clipH = (int) (8 * scale);

        g.m_280588_(clipX, clipY, clipX + clipW, clipY + clipH);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 1, y, 0.0F);
        g.m_280168_().m_85841_(baseScale, baseScale, 1.0F);

        if (scaledTextWidth <= clipWidth) {
            float centeredX = ((float) maxWidth / baseScale - fullTextWidth) / 2.0F;
            g.m_280056_(mc.f_91062_, text, (int)centeredX - 1, 0, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX + 1, 0, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX, -1, 0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX, 1,  0x000000, false);
            g.m_280056_(mc.f_91062_, text, (int)centeredX, 0, color, false);
        } else {
            long time = System.currentTimeMillis() / 40L;
            int cycleWidth = fullTextWidth + 30;
            int offset = (int)(time % cycleWidth);

            // Two copies one cycle apart give a seamless loop
            for (int i = 0; i < 2; i++) {
                // For 50-unit text the cycle is 80. At offset 10, the copies are at -10 and 70, so
                // the second copy comes in as the first goes out.
                int drawX = -offset + (cycleWidth * i);

                g.m_280056_(mc.f_91062_, text, drawX - 1, 0, 0x000000, false);
                g.m_280056_(mc.f_91062_, text, drawX + 1, 0, 0x000000, false);
                g.m_280056_(mc.f_91062_, text, drawX, -1, 0x000000, false);
                g.m_280056_(mc.f_91062_, text, drawX, 1,  0x000000, false);

                g.m_280056_(mc.f_91062_, text, drawX, 0, color, false);
            }
        }
        g.m_280168_().m_85849_();
        g.m_280618_();
    }

    /**
     * Translates to the anchor and scales there, then draws at minus half the unscaled width. The
     * text stays centered on x at any scale and is drawn with a shadow.
     */
    private void drawCenteredString(GuiGraphics g, Minecraft mc, String text, int x, int y, int color, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(mc.f_91062_, text, -mc.f_91062_.m_92895_(text) / 2, 0, color, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Four 1-px fills along the inside edges of the rectangle, so w and h include the border and
     * the corners are drawn twice.
     */
    private void drawRectBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * magic_power_attack glows only while magic power is active. Any other id glows only if it
     * equals the active elemental attack's enum name in lower case plus "_attack"; a constant NAME
     * matches "name_attack".
     */
    private boolean isActiveEffectSkill(String skillId, PlayerSpiderData data) {
        if (skillId.equals("magic_power_attack")) {
            return data.isMagicPowerActive();
        }
        if (data.isAnyElementalAttackActive()) {
            DamageElement activeElem = data.getActiveElementalAttack();
            if (activeElem != null) {
                String expectedId = activeElem.name().toLowerCase() + "_attack";
                return skillId.equals(expectedId);
            }
        }
        return false;
    }

    private void renderAirIndicator(GuiGraphics graphics, Minecraft mc, int x, int y) {
        int currentAir = mc.f_91074_.m_20146_();
        int maxAir = mc.f_91074_.m_6062_();

        // Nothing is drawn while air is full, matching how the vanilla air bar hides.
        if (currentAir >= maxAir) return;

        // Air is turned into a 0 to 20 count by rounding up: a max of 300 and current 150 give 150
        // / 15 = 10. Negative air clamps to 0.
        int airBubbles = (int)Math.ceil((double)currentAir / ((double)maxAir / 20.0));

        airBubbles = Math.max(0, Math.min(20, airBubbles));

        ResourceLocation guiResource = getCachedIcon("minecraft:textures/gui/icons.png");

        // Draws a 9x9 region at (16, 18) of the 256x256 vanilla icon sheet, with the count 12 px
        // to its right.
        graphics.m_280163_(guiResource, x, y - 2, 16.0F, 18.0F, 9, 9, 256, 256);

        String airText = String.valueOf(airBubbles);

        graphics.m_280056_(mc.f_91062_, airText, x + 12, y - 1, 0xFFF2F2F2, false);
    }

}
