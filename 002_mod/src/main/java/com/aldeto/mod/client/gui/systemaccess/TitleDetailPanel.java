/*
 * Shows the details of one title, which is looked up by name in the registry: its name (with a
 * UNIQUE pill), description, granted skills with levels, how to obtain it and its bonus lines. The
 * acquisition and bonus texts come from hard-coded switches on the title name. When no switch case
 * matches, the bonuses fall back to a list of the granted skills. Content height is estimated at
 * construction and again at the start of each render. It is then overwritten with the measured
 * height at the end of render, so getContentHeight reports the last frame drawn.
 */
package com.aldeto.mod.client.gui.systemaccess;

import com.aldeto.mod.client.gui.SystemAccessScreen;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.title.SkillGrant;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class TitleDetailPanel extends BasePanel {

    private final SystemAccessScreen screen;
    private final String titleName;
    /**
     * Null when the registry has no entry for titleName; each section checks this and shows
     * placeholder text instead.
     */
    private final TitleDefinition titleDefinition;
    private int contentHeight = 0;

    public TitleDetailPanel(SystemAccessScreen screen, String titleName, Font font) {
        super(font); this.screen = screen; this.titleName = titleName;
        this.titleDefinition = TitleRegistry.get(titleName).orElse(null);
        calculateContentHeight();
    }

    /**
     * The estimate is 120 px, plus a 20 px header and 14 px per row for skills and for bonuses,
     * with a 220 px floor. For example, 2 skills and 2 bonuses give 120 + 48 + 48 = 216, which is
     * raised to 220. With no definition the result is always 220.
     */
    private void calculateContentHeight() {
        contentHeight = 120;
        if (titleDefinition != null) {
            contentHeight += 20 + titleDefinition.getGrantedSkills().size() * 14;
            contentHeight += 20 + getTitleBonuses().size() * 14;
        }
        contentHeight = Math.max(contentHeight, 220);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float scroll) {
        calculateContentHeight();
        g.m_280588_(x, y, x + w, y + h);
        // Drawing starts shifted up by the scroll offset (truncated to int), so content scrolls
        // past the clip area; lx and rw leave 4 px of padding on each side.
        int curY = y - (int) scroll, lx = x + 4, rw = w - 8;

        drawSectionHeader(g, lx, curY, rw, "Title Information", 0xFFCC88FF);
        curY += 18;
        // Only a registered title marked unique is drawn in gold with a pill; any other name is
        // white.
        boolean special = titleDefinition != null && titleDefinition.isUnique();
        g.m_280056_(font, titleName, lx, curY, special ? 0xFFFFAA22 : 0xFFFFFFFF, false);
        if (special) {
            // The measured width of the name places the UNIQUE pill 4 px to the right of the text.
            int tw = font.m_92895_(titleName);
            drawPill(g, lx + tw + 4, curY - 1, "UNIQUE", 0xAA332200, 0xFFFFAA22);
        }
        curY += 18;

        drawSectionHeader(g, lx, curY, rw, "Description", 0xFFCC88FF);
        curY += 18;
        if (titleDefinition != null) {
            String desc = titleDefinition.getDescription();
            drawWrappedText(g, desc, lx, curY, rw, 0xFFBBAED4, 0.9f);
            // Advances by the height the description actually wraps to at 0.9 scale, plus a 14 px
            // gap before the next header.
            curY += getWrappedTextHeight(desc, rw, 0.9f) + 14;
        } else {
            g.m_280056_(font, "No description available.", lx, curY, 0xFF777788, false); curY += 18;
        }

        drawSectionHeader(g, lx, curY, rw, "Skills Acquired", 0xFFCC88FF); curY += 18;
        if (titleDefinition != null && !titleDefinition.getGrantedSkills().isEmpty()) {
            for (SkillGrant sg : titleDefinition.getGrantedSkills()) {
                String skillName = SkillManager.getDisplayName(sg.getSkillName());
                String levelStr = "Lv." + sg.getLevel();
                // drawPill returns the x position used to start the skill name, so the name
                // follows the level pill at any width.
                int bx = drawPill(g, lx, curY, levelStr, 0xAA1A1030, 0xFF8844BB);
                g.m_280056_(font, skillName, bx + 2, curY + 2, 0xFFBBAED4, false);
                curY += 14;
            }
        } else {
            g.m_280056_(font, "No skills acquired", lx, curY, 0xFF777788, false); curY += 14;
        }
        // An extra 8 px gap separates the skills list from the next header.
        curY += 8;

        drawSectionHeader(g, lx, curY, rw, "How to Obtain", 0xFFCC88FF); curY += 18;
        String acq = getAcquisitionCondition();
        drawWrappedText(g, acq, lx, curY, rw, 0xFFBBAED4, 0.9f);
        curY += getWrappedTextHeight(acq, rw, 0.9f) + 14;

        drawSectionHeader(g, lx, curY, rw, "Title Bonuses", 0xFFCC88FF); curY += 18;
        List<String> bonuses = getTitleBonuses();
        if (!bonuses.isEmpty()) {
            for (String bonus : bonuses) {
                // A faint translucent band sits behind each bonus row and spans the full content
                // width.
                g.m_280509_(lx, curY - 1, lx + rw, curY + 12, 0x08FFFFFF);
                g.m_280056_(font, "◈ " + bonus, lx + 2, curY, 0xFFCC88FF, false); curY += 14;
            }
        } else {
            // This branch does not advance curY, so the measured height below adds the missing 14
            // px row itself.
            g.m_280056_(font, "No bonus effects", lx, curY, 0xFF777788, false);
        }
        // Measured height of everything drawn above, with the same 220 px floor as the estimate.
        contentHeight = Math.max(curY - (y - (int) scroll) + (bonuses.isEmpty() ? 14 : 0), 220);

        g.m_280618_();
    }

    /**
     * A name without a registry entry always gets the unknown text, even if it matches a case
     * below. A registered name that is not listed gets the generic sentence.
     */
    private String getAcquisitionCondition() {
        if (titleDefinition == null) return "Unknown acquisition method";
        return switch (titleName) {
            case "Poison Technique User" -> "Deal 1500+ total poison damage";
            case "Assassin" -> "Get 20+ assassination kills";
            case "Kin Eater" -> "Consume blood-relative meat";
            case "Ruler of Pride" -> "Acquire the Pride ruler skill";
            case "Ruler of Wisdom" -> "Acquire the Wisdom ruler skill";
            case "Ruler of Wrath" -> "Acquire the Wrath ruler skill";
            case "Monster Slayer" -> "Defeat 100+ monsters";
            case "Monster Slaughterer" -> "Defeat 500+ monsters";
            case "Monster Calamity" -> "Defeat 2000+ monsters";
            case "Foul Feeder" -> "Eat 10+ toxic foods (poison/rot) in a short time";
            case "Champion" -> "Be recognised as a champion by an administrator.";
            case "Wyrm" -> "Obtain any Wyrm skill";
            case "Dragon" -> "Obtain any Dragon skill";
            case "Human Slayer" -> "Defeat 100+ humans";
            case "Human Slaughterer" -> "Defeat 500+ humans";
            case "Human Calamity" -> "Defeat 2000+ humans";
            case "Subjugated by the Hero" -> "Be reduced to 1 HP by the Hero";
            case "Demon Lord" -> "Average stats >= 30,000, have Demon Lord or Great Demon Lord skill, and Taboo Lv.10";
            case "Hero" -> "Human race, no Taboo or Taboo Lv.<=2, have Hero or Great Hero skill, and defeated an S-rank+ boss at <=50% HP";
            default -> "Complete the required conditions to earn this title";
        };
    }

    /**
     * Named cases return fixed lines whether or not a definition exists. The default case lists
     * each granted skill, for example "Grants X at Lv.3". That list is empty when there is no
     * definition or no grants, which shows "No bonus effects". It is rebuilt on every call,
     * including from calculateContentHeight.
     */
    private List<String> getTitleBonuses() {
        List<String> bonuses = new ArrayList<>();
        switch (titleName) {
            case "Poison Technique User" -> bonuses.add("Poison damage +10%");
            case "Assassin" -> bonuses.add("Surprise attack damage +10%");
            case "Kin Eater" -> bonuses.add("No additional bonuses");
            case "Ruler of Pride" -> { bonuses.add("MP, Magic, Resistance +10%"); bonuses.add("Mental skill EXP gain +10%"); }
            case "Ruler of Wisdom" -> { bonuses.add("MP, Magic, Resistance +10%"); bonuses.add("Magic skill EXP gain +10%"); }
            case "Ruler of Wrath" -> { bonuses.add("Attack, Speed +10%"); bonuses.add("Enhancement skill EXP gain +10%"); }
            case "Monster Slayer" -> bonuses.add("Damage vs monsters +5%");
            case "Monster Slaughterer" -> bonuses.add("Damage vs monsters +15%");
            case "Monster Calamity" -> bonuses.add("Damage vs monsters +30%");
            case "Champion" -> bonuses.add("Inflicts the Heresy attribute effect \"Fear 3\" on anyone who sees the holder.");
            case "Wyrm" -> bonuses.add("No additional bonuses");
            case "Dragon" -> bonuses.add("No additional bonuses");
            case "Human Slayer" -> { bonuses.add("Damage vs humans +5%"); bonuses.add("Grants/levels Taboo"); }
            case "Human Slaughterer" -> { bonuses.add("Damage vs humans +15%"); bonuses.add("Grants/levels Taboo"); }
            case "Human Calamity" -> { bonuses.add("Damage vs humans +30%"); bonuses.add("Grants/levels Taboo"); }
            case "Subjugated by the Hero" -> { bonuses.add("Grants Demon Lord"); bonuses.add("Grants Taboo"); }
            case "Foul Feeder" -> { bonuses.add("Poison/spider poison duration -50% from food"); bonuses.add("Rot damage from food -50%"); }
            case "Demon Lord" -> { bonuses.add("Evolve the contracted monsters of the owner when acquired and gave them dark attribute."); }
            case "Hero" -> { bonuses.add("Evolve the contracted monsters of the owner when acquired and gave them light attribute."); bonuses.add("Hidden effect: Gives the hero the power to defeat the Demon Lord when facing them."); }
            default -> {
                if (titleDefinition != null) {
                    for (SkillGrant sg : titleDefinition.getGrantedSkills()) {
                        bonuses.add("Grants " + SkillManager.getDisplayName(sg.getSkillName()) + " at Lv." + sg.getLevel());
                    }
                }
            }
        }
        return bonuses;
    }

    /**
     * The panel has no clickable elements, so every click reports as unhandled.
     */
    @Override public boolean handleClick(int relX, int relY, int button) { return false; }
    /**
     * Returns the height measured by the most recent render, or the constructor's estimate before
     * the first frame.
     */
    @Override public int getContentHeight() { return contentHeight; }
}
