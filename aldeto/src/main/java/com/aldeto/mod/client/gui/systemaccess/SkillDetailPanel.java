/*
 * Draws a scrolling detail page for one skill looked up by id in SkillManager. When no skill is
 * found, the raw id and placeholder text are shown. render stacks sections top to bottom with a
 * running curY. The ids hero, demon_lord, snatch, overeating and self_restraint add progress bars
 * read from the local player's PlayerSpiderData. Height is measured by drawing: each render stores
 * the height it reached, and the next render reports it, so getContentHeight lags one frame
 * behind. The panel takes no clicks.
 */
package com.aldeto.mod.client.gui.systemaccess;

import com.aldeto.mod.client.gui.SystemAccessScreen;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Skill detail panel for the System Access screen.
 * Shows full detail for a selected skill.
 */
public class SkillDetailPanel extends BasePanel {

    private final SystemAccessScreen screen;
    /**
     * Kept separately because skill may be null; the id is still shown as the name and picks the
     * progress sections.
     */
    private final String skillId;
    /**
     * Null when SkillManager has no skill for the id; every skill-specific section checks this
     * before use.
     */
    private final Skill skill;

    private int contentHeight = 0;

    public SkillDetailPanel(SystemAccessScreen screen, String skillId, Font font) {
        super(font);
        this.screen = screen;
        this.skillId = skillId;
        this.skill = SkillManager.getSkill(skillId).orElse(null);
        // The first render then replaces this with 300, and only the second render reports a
        // measured height.
        this.contentHeight = 500; // placeholder; recalculated in render
    }

    /**
     * Written at the end of each render; 0 means no pass has finished yet.
     */
    private int actualContentHeight = 0;

    /**
     * The width argument is not used; the result depends only on the previous render's
     * measurement.
     */
    private void calculateContentHeight(int width) {
        // Use actualContentHeight if computed during a render pass
        contentHeight = actualContentHeight > 0 ? actualContentHeight : 300;
    }

    // ───────────────────────────── rendering ─────────────────────────────

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY) {
        // Runs before drawing because this pass's height is known only once drawing ends, so the
        // previous pass's height is used.
        calculateContentHeight(width);
        g.m_280588_(x, y, x + width, y + height);

        // Every section adds its own height to curY, so the final curY gives the total height.
        int curY = y - (int) scrollY;
        int lx = x + 4;
        int rw = width - 8;
        int sectionGap = 10;

        // ═══════════════════════════════════════
        //  SKILL NAME + TYPE
        // ═══════════════════════════════════════
        drawSectionHeader(g, lx, curY, rw, "Basic Information", 0xFFCC88FF);
        curY += 18;

        String displayName = skill != null ? skill.getName() : skillId;

        if (skill != null) {
            // Name + type pill on the same row
            g.m_280056_(font, displayName, lx, curY, 0xFFFFFFFF, false);
            int nameWidth = font.m_92895_(displayName);

            boolean passive = skill.isPassive();
            String typeText = passive ? "PASSIVE" : "ACTIVE";
            int typeBg  = passive ? 0xAA222233 : 0xAA2A1048;
            int typeCol = passive ? 0xFF777788 : 0xFFCC88FF;
            // The type pill starts 6 px after nameWidth and 1 px above the name's baseline row.
            int badgeX = lx + nameWidth + 6;
            drawPill(g, badgeX, curY - 1, typeText, typeBg, typeCol);
        } else {
            g.m_280056_(font, displayName, lx, curY, 0xFFFFFFFF, false);
        }
        curY += 16;

        if (skill != null) {
            // Category
            String cat = skill.getCategory() != null ? skill.getCategory() : "Other";
            g.m_280056_(font, cat, lx, curY, 0xFFBBAED4, false);
            curY += 16;

            // ── ICON SECTION ──
            if (skill.isActive() && skill.getIcon() != null) {
                // Only active skills with an icon get this 24 px box; others use no space for it.
                net.minecraft.resources.ResourceLocation icon = skill.getIcon();
                g.m_280509_(lx, curY, lx + 24, curY + 24, 0xFF3A2060);
                // Border
                g.m_280509_(lx, curY, lx + 24, curY + 1, 0xFF8844BB);
                
                net.minecraft.client.Minecraft.m_91087_().m_91097_().m_174784_(icon);
                g.m_280163_(icon, lx + 2, curY + 2, 0, 0, 20, 20, 20, 20);
                // 24 px box plus a 4 px gap before the ID line.
                curY += 28;
            }

            // ID
            g.m_280056_(font, "ID: " + skillId, lx, curY, 0xFF777788, false);
            curY += 12;

            // Max level
            g.m_280056_(font, "Max Level: " + skill.getMaxLevel(), lx, curY, 0xFFBBAED4, false);
            curY += 16;
        } else {
            g.m_280056_(font, "Type: Unknown", lx, curY, 0xFF777788, false);
            // An unknown skill reserves 28 px here in place of the category, ID and max-level
            // lines.
            curY += 28;
        }

        // ═══════════════════════════════════════
        //  DESCRIPTION
        // ═══════════════════════════════════════
        drawSectionHeader(g, lx, curY, rw, "Description", 0xFFCC88FF);
        curY += 18;

        String description = skill != null ? skill.getDescription() : "No description available.";
        drawWrappedText(g, description, lx, curY, rw, 0xFFBBAED4, 0.9f);
        // The advance uses the same text, width and 0.9 scale as the drawing, so a longer
        // description pushes every later section down by its wrapped height.
        curY += getWrappedTextHeight(description, rw, 0.9f) + sectionGap + 4;

        // ═══════════════════════════════════════
        //  HERO / DEMON LORD POINT PROGRESS
        // ═══════════════════════════════════════
        if (skill != null && (skillId.equals("hero") || skillId.equals("demon_lord"))) {
            // Without a local player the data is null and the whole section is skipped, using no
            // space.
            Player player = Minecraft.m_91087_().f_91074_;
            PlayerSpiderData data = player != null ? SpiderCapability.get(player) : null;
            if (data != null) {
                int points = skillId.equals("hero") ? data.getHeroPoints() : data.getDemonLordPoints();
                // Example: 2500 points with rw 200 gives pct 0.25 and a 50 px fill.
                int threshold = 10000;
                String label = skillId.equals("hero") ? "Current Hero Point" : "Current Demon Lord Point";

                drawSectionHeader(g, lx, curY, rw, label, 0xFFCC88FF);
                curY += 18;

                String pointText = points + " / " + threshold;
                g.m_280056_(font, pointText, lx, curY, points >= threshold ? 0xFF66EE88 : 0xFFFFFFFF, false);
                curY += 14;

                // Capped at 1, so 15000 points fills the bar exactly and turns it green instead of
                // overflowing.
                float pct = Math.min(1.0f, (float) points / threshold);
                int barW = rw, barH = 6;
                g.m_280509_(lx, curY, lx + barW, curY + barH, 0xFF1A1A2E);
                int filled = (int) (barW * pct);
                int barColor = pct >= 1.0f ? 0xFF66EE88 : 0xFFCC88FF;
                g.m_280509_(lx, curY, lx + filled, curY + barH, barColor);
                curY += barH + 10;
            }
        }

        // ═══════════════════════════════════════
        //  SNATCH CHEST PROGRESS
        // ═══════════════════════════════════════
        if (skill != null && skillId.equals("snatch")) {
            Player player = Minecraft.m_91087_().f_91074_;
            PlayerSpiderData data = player != null ? SpiderCapability.get(player) : null;
            if (data != null) {
                int count = data.getSnatchLootChestCount();
                // Same layout as the point bar with a threshold of 100; e.g. 37 chests fill 37
                // percent.
                int threshold = 100;

                drawSectionHeader(g, lx, curY, rw, "Loot Chest Progress", 0xFFCC88FF);
                curY += 18;

                String countText = count + " / " + threshold + " loot chests";
                g.m_280056_(font, countText, lx, curY, count >= threshold ? 0xFF66EE88 : 0xFFFFFFFF, false);
                curY += 14;

                float pct = Math.min(1.0f, (float) count / threshold);
                int barW = rw, barH = 6;
                g.m_280509_(lx, curY, lx + barW, curY + barH, 0xFF1A1A2E);
                int filled = (int) (barW * pct);
                int barColor = pct >= 1.0f ? 0xFF66EE88 : 0xFFCC88FF;
                g.m_280509_(lx, curY, lx + filled, curY + barH, barColor);
                curY += barH + 10;
            }
        }

        // ═══════════════════════════════════════
        //  OVEREATING FOOD PROGRESS
        // ═══════════════════════════════════════
        if (skill != null && skillId.equals("overeating")) {
            Player player = Minecraft.m_91087_().f_91074_;
            PlayerSpiderData data = player != null ? SpiderCapability.get(player) : null;
            if (data != null) {
                int overEaten = data.getFoodOverEaten();
                // Same bar layout again, counting food over-eaten against 100.
                int threshold = 100;

                drawSectionHeader(g, lx, curY, rw, "Food Over-Eaten Progress", 0xFFCC88FF);
                curY += 18;

                String countText = overEaten + " / " + threshold + " food";
                g.m_280056_(font, countText, lx, curY, overEaten >= threshold ? 0xFF66EE88 : 0xFFFFFFFF, false);
                curY += 14;

                float pct = Math.min(1.0f, (float) overEaten / threshold);
                int barW = rw, barH = 6;
                g.m_280509_(lx, curY, lx + barW, curY + barH, 0xFF1A1A2E);
                int filled = (int) (barW * pct);
                int barColor = pct >= 1.0f ? 0xFF66EE88 : 0xFFCC88FF;
                g.m_280509_(lx, curY, lx + filled, curY + barH, barColor);
                curY += barH + 10;
            }
        }

        // ═══════════════════════════════════════
        //  SELF-RESTRAINT PROGRESS
        // ═══════════════════════════════════════
        if (skill != null && skillId.equals("self_restraint")) {
            Player player = Minecraft.m_91087_().f_91074_;
            PlayerSpiderData data = player != null ? SpiderCapability.get(player) : null;
            if (data != null) {
                int heldTicks    = data.getSkillPointsHeldTicks();
                int skillPoints  = data.getSkillPoints();
                int spThreshold  = 5_000;
                int tickThreshold = 72_000; // 3 in-game days

                // The SP condition decides both the first bar's colour and whether held time is
                // shown at all.
                boolean hasEnoughSP = skillPoints >= spThreshold;

                drawSectionHeader(g, lx, curY, rw, "Learning Progress", 0xFFCC88FF);
                curY += 18;

                // ── SP requirement row ──
                String spText = "Skill Points: " + skillPoints + " / " + spThreshold;
                g.m_280056_(font, spText, lx, curY,
                        hasEnoughSP ? 0xFF66EE88 : 0xFFFFFFFF, false);
                curY += 14;
                float spPct = Math.min(1.0f, (float) skillPoints / spThreshold);
                int barW = rw, barH = 6;
                g.m_280509_(lx, curY, lx + barW, curY + barH, 0xFF1A1A2E);
                int spFilled = (int)(barW * spPct);
                int spBarColor = spPct >= 1.0f ? 0xFF66EE88 : 0xFFCC88FF;
                g.m_280509_(lx, curY, lx + spFilled, curY + barH, spBarColor);
                curY += barH + 6;

                // ── Held-time row ──
                int displayTicks = hasEnoughSP ? heldTicks : 0;
                String timeText = "Holding Time: " + formatTicks(displayTicks)
                        + " / " + formatTicks(tickThreshold);
                g.m_280056_(font, timeText, lx, curY,
                        displayTicks >= tickThreshold ? 0xFF66EE88 : 0xFFFFFFFF, false);
                curY += 14;
                float timePct = Math.min(1.0f, (float) displayTicks / tickThreshold);
                g.m_280509_(lx, curY, lx + barW, curY + barH, 0xFF1A1A2E);
                int timeFilled = (int)(barW * timePct);
                int timeBarColor = timePct >= 1.0f ? 0xFF66EE88 : 0xFFCC88FF;
                g.m_280509_(lx, curY, lx + timeFilled, curY + barH, timeBarColor);
                curY += barH + 6;

                // The hint appears only while the SP bar is short and adds 12 px.
                if (!hasEnoughSP) {
                    g.m_280056_(font, "Hold 5000+ SP to start counting", lx, curY, 0xFF777788, false);
                    curY += 12;
                }
                curY += 4;
            }
        }

        // ═══════════════════════════════════════
        //  BEHAVIOR
        // ═══════════════════════════════════════
        if (skill != null && !skill.getBehavior().isEmpty()) {
            // The whole section is omitted when the behaviour list is empty; each entry takes 14
            // px.
            drawSectionHeader(g, lx, curY, rw, "Behavior", 0xFFCC88FF);
            curY += 18;

            for (String beh : skill.getBehavior()) {
                // Row background
                g.m_280509_(lx, curY - 1, lx + rw, curY + 12, 0x0AFFFFFF);

                // Each line sits 1 px below the top of its faint background strip, which is 13 px
                // tall.
                g.m_280056_(font, "◈ " + beh, lx + 2, curY, 0xFFBBAED4, false);
                curY += 14;
            }
            curY += 8;
        }

        // ═══════════════════════════════════════
        //  LEARNING
        // ═══════════════════════════════════════
        drawSectionHeader(g, lx, curY, rw, "Learning", 0xFFCC88FF);
        curY += 18;

        if (skill != null) {
            int cost = skill.getBaseCost();
            // A negative cost marks the skill as not purchasable, 0 shows as Free, and drawPill
            // returns the x after the pill so the cost label follows it.
            if (cost >= 0) {
                String costLabel = cost == 0 ? "Free" : cost + " SP";
                int px = drawPill(g, lx, curY, "Cost", 0xAA1A1030, 0xFFBBAED4);
                g.m_280056_(font, costLabel, px + 2, curY + 2,
                        cost == 0 ? 0xFF66EE88 : 0xFFFFFFFF, false);
                curY += 16;
            } else {
                drawPill(g, lx, curY, "Not purchasable", 0xAA221010, 0xFF777788);
                curY += 16;
            }

            // Natural learning conditions
            if (!skill.getNaturalLearningConditions().isEmpty()) {
                // Heading line takes 13 px, then each condition 14 px.
                g.m_280056_(font, "Natural Learning Conditions:", lx, curY, 0xFFCC88FF, false);
                curY += 13;

                for (String cond : skill.getNaturalLearningConditions()) {
                    g.m_280509_(lx, curY - 1, lx + rw, curY + 12, 0x08FFFFFF);
                    g.m_280056_(font, "◈ " + cond, lx + 2, curY, 0xFFBBAED4, false);
                    curY += 14;
                }
            }
        }
        // The 10 px gap is added even when the skill is unknown.
        curY += 10;

        // ═══════════════════════════════════════
        //  EXPERIENCE SYSTEM
        // ═══════════════════════════════════════
        if (skill != null && skill.getMaxLevel() > 1) {
            // Skills with a max level of 1 or less have no level-up steps, so the section is
            // skipped.
            drawSectionHeader(g, lx, curY, rw, "Experience System", 0xFFCC88FF);
            curY += 18;

            float base = skill.getBaseExp();
            float growth = skill.getGrowthRate();
            float diff = skill.getDifficultyModifier();
            float type = skill.getTypeModifier();

            // The base value is cast to int only for this text; the table below comes from
            // getExpToLevelUp, not from this string.
            String formula = "Formula: " + (int)base + " × lv^" + growth
                    + " × " + diff + " × " + type;
            g.m_280056_(font, formula, lx, curY, 0xFF777788, false);
            curY += 16;

            // EXP table
            g.m_280056_(font, "EXP Required per Level:", lx, curY, 0xFFBBAED4, false);
            curY += 13;

            // Rows run from 1→2 up to (maxDisplay−1)→maxDisplay. Max level 4 gives three rows; max
            // level 25 is capped to nine rows ending 9→10, followed by the note.
            int maxDisplay = Math.min(skill.getMaxLevel(), 10);
            for (int i = 1; i < maxDisplay; i++) {
                int exp = skill.getExpToLevelUp(i);
                boolean alt = (i % 2 == 0);
                // Even levels get a faint fill and odd levels a fully transparent one, striping
                // the table.
                g.m_280509_(lx, curY - 1, lx + rw, curY + 11, alt ? 0x0AFFFFFF : 0x00000000);

                String lvText = "Lv." + i + " → " + (i + 1) + " (" + exp + " EXP)";
                g.m_280056_(font, lvText, lx + 4, curY, 0xFFBBAED4, false);
                curY += 12;
            }

            if (skill.getMaxLevel() > 10) {
                g.m_280056_(font, "… (levels 11–" + skill.getMaxLevel() + " not shown)", lx, curY, 0xFF777788, false);
                curY += 12;
            }
        }

        // Store actual content height for scrolling
        actualContentHeight = curY - (y - (int) scrollY) + 20;

        g.m_280618_();
    }

    // ───────────────────────────── click handling ─────────────────────────────

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        // Always false; nothing on this page responds to clicks.
        return false;
    }

    @Override
    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * Counts 24000 ticks per day, 1000 per hour and 20 per second. 72000 gives "3d 0h", 30000
     * gives "1d 6h", 1500 gives "1h 30m" and 600 gives "30s".
     */
    private String formatTicks(int ticks) {
        int days    = ticks / 24000;
        int hours   = (ticks % 24000) / 1000;
        // Minutes come from the ticks left within the current 1000-tick hour, e.g. 1500 leaves
        // 500, and 500 * 60 / 1000 = 30; when days are shown, minutes are dropped.
        int minutes = (ticks % 1000) * 60 / 1000;
        if (days > 0)   return days + "d " + hours + "h";
        if (hours > 0)  return hours + "h " + minutes + "m";
        // Reached only when ticks is under 1000, e.g. 999 gives 49s.
        int seconds = ticks / 20;
        return seconds + "s";
    }
}
