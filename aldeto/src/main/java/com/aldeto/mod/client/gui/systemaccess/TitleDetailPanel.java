/*
 * Shows the details of one title in a scrollable panel: its name, description, granted skills, how
 * to obtain it and its bonuses. The constructor looks the title up in TitleRegistry and estimates
 * the panel height. Each render then draws the sections top to bottom from a running y and stores
 * the height it actually used, which getContentHeight reports to the caller. Obtain conditions and
 * bonus lines come from fixed switch tables keyed by the exact title name. When the registry has
 * no definition, every section falls back to a placeholder line.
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

/**
 * 称号详情面板 - 显示单个称号的完整信息，包括获取条件和称号效果
 */
public class TitleDetailPanel extends BasePanel {

    private final SystemAccessScreen screen;
    private final String titleName;
    /**
     * Null when the registry has no entry for titleName; every section checks this before reading
     * skills, description or uniqueness.
     */
    private final TitleDefinition titleDefinition;
    /**
     * Holds the estimate from calculateContentHeight until a render replaces it with the measured
     * value.
     */
    private int contentHeight = 0;

    public TitleDetailPanel(SystemAccessScreen screen, String titleName, Font font) {
        super(font);
        this.screen = screen;
        this.titleName = titleName;
        // A missing registry entry leaves the definition null instead of failing, so an unknown
        // name still gets a panel of placeholder text.
        this.titleDefinition = TitleRegistry.get(titleName).orElse(null);
        // Computed here so getContentHeight has a usable value before the first render.
        calculateContentHeight();
    }

    /**
     * Estimates the height without drawing, using one fixed 14 px row for each granted skill and
     * each bonus line; unlike render, it does not measure wrapped text.
     */
    private void calculateContentHeight() {
        // Fixed allowance for the header, name and text sections; without a definition the
        // estimate is only this, which the floor below raises to 220.
        contentHeight = 20 + 100;

        if (titleDefinition != null) {
            // Skills section: a 20 px header plus 14 px per skill, so 3 skills add 20 + 42 = 62.
            contentHeight += 20 + titleDefinition.getGrantedSkills().size() * 14;
            // Bonuses section, built the same way. Example: 2 skills and 2 bonuses give 120 + 48 +
            // 48 = 216, which the floor raises to 220.
            contentHeight += 20 + getTitleBonuses().size() * 14;
        }

        // Keeps the reported height at 220 or more, even for a title with very little content.
        contentHeight = Math.max(contentHeight, 220);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY) {
        // Resets to the estimate first; the measured value written at the end of this method then
        // replaces it.
        calculateContentHeight();

        g.m_280588_(x, y, x + width, y + height);

        // Content starts above y by the scroll offset, truncated to an int: y = 40 and scrollY =
        // 25.7 give a start of 15, so scrolling moves every section up together.
        int curY = y - (int) scrollY;
        // Leaves a 4 px margin on both sides: rows start 4 px in and are width minus 8 wide.
        int lx = x + 4;
        int rw = width - 8;

        drawSectionHeader(g, lx, curY, rw, "Title Information", 0xFFCC88FF);
        curY += 18;

        // Only a registered title can be unique; an unknown name is drawn in white with no badge.
        boolean unique = titleDefinition != null && titleDefinition.isUnique();
        g.m_280056_(font, titleName, lx, curY, unique ? 0xFFFFAA22 : 0xFFFFFFFF, false);
        if (unique) {
            // The badge is placed 4 px to the right of the name's measured width, so it follows
            // names of any length.
            int afterName = lx + font.m_92895_(titleName) + 4;
            drawPill(g, afterName, curY - 1, "UNIQUE", 0xAA332200, 0xFFFFAA22);
        }
        curY += 18;

        drawSectionHeader(g, lx, curY, rw, "Description", 0xFFCC88FF);
        curY += 18;
        if (titleDefinition != null) {
            String desc = titleDefinition.getDescription();
            drawWrappedText(g, desc, lx, curY, rw, 0xFFBBAED4, 0.9f);
            // Moves down by the measured height of the wrapped text at the same 0.9 scale used to
            // draw it, plus a 14 px gap, so long descriptions push every later section down.
            curY += getWrappedTextHeight(desc, rw, 0.9f) + 14;
        } else {
            g.m_280056_(font, "No description available.", lx, curY, 0xFF777788, false);
            curY += 18;
        }

        drawSectionHeader(g, lx, curY, rw, "Skills Acquired", 0xFFCC88FF);
        curY += 18;
        // An empty skill list gets the same placeholder as a missing definition, and the
        // placeholder takes one 14 px row.
        if (titleDefinition != null && !titleDefinition.getGrantedSkills().isEmpty()) {
            for (SkillGrant grant : titleDefinition.getGrantedSkills()) {
                String skillName = SkillManager.getDisplayName(grant.getSkillName());
                // The x value drawPill returns is used as the left edge for the skill name, 2 px
                // further right, so the name starts just after the level pill.
                int px = drawPill(g, lx, curY, "Lv." + grant.getLevel(),
                        0xAA1A1030, 0xFF8844BB);
                g.m_280056_(font, skillName, px + 2, curY + 2, 0xFFBBAED4, false);
                curY += 14;
            }
        } else {
            g.m_280056_(font, "No skills acquired", lx, curY, 0xFF777788, false);
            curY += 14;
        }
        // Extra spacing after the skills list; the estimate does not count it, which is one reason
        // the measured height can differ.
        curY += 8;

        drawSectionHeader(g, lx, curY, rw, "How to Obtain", 0xFFCC88FF);
        curY += 18;
        // Without a definition this returns the unknown-method text, even for a name listed in the
        // switch.
        String condition = getAcquisitionCondition();
        drawWrappedText(g, condition, lx, curY, rw, 0xFFBBAED4, 0.9f);
        curY += getWrappedTextHeight(condition, rw, 0.9f) + 14;

        drawSectionHeader(g, lx, curY, rw, "Title Bonuses", 0xFFCC88FF);
        curY += 18;
        // Built again on every call; the estimate calls it too, so one render builds the list
        // twice.
        List<String> bonuses = getTitleBonuses();
        if (!bonuses.isEmpty()) {
            for (String bonus : bonuses) {
                g.m_280509_(lx, curY - 1, lx + rw, curY + 12, 0x08FFFFFF);
                g.m_280056_(font, "\u25C8 " + bonus, lx + 2, curY, 0xFFCC88FF, false);
                curY += 14;
            }
        } else {
            // Unlike the skills placeholder, this branch does not advance curY; the height formula
            // below adds its 14 px instead.
            g.m_280056_(font, "No bonus effects", lx, curY, 0xFF777788, false);
        }
        // Measured height of everything drawn above, with the same 220 px floor as the estimate.
        contentHeight = Math.max(curY - (y - (int) scrollY) + (bonuses.isEmpty() ? 14 : 0), 220);

        g.m_280618_();
    }

    /**
     * Checks the definition first, then matches the title name exactly, case included; any
     * unlisted name gets the generic sentence. titleName must not be null, because a switch on a
     * null String throws NullPointerException.
     */
    private String getAcquisitionCondition() {
        if (titleDefinition == null) {
            return "Unknown acquisition method";
        }

        return switch (titleName) {

            case "Poison Technique User" -> "Deal 1500+ total poison damage";
            case "Assassin" -> "Get 20+ assassination kills";
            case "Kin Eater" -> "Consume blood-relative meat";

            case "Ruler of Pride" -> "Acquire the Pride ruler skill";
            case "Ruler of Wisdom" -> "Acquire the Wisdom ruler skill";
            case "Ruler of Wrath" -> "Acquire the Wrath ruler skill";
            case "Ruler of Greed" -> "Acquire the Greed ruler skill";
            case "Ruler of Gluttony" -> "Acquire the Gluttony ruler skill";
            case "Ruler of Temperance" -> "Acquire the Temperance ruler skill";
            case "Ruler of Perseverance" -> "Acquire the Perseverance ruler skill";
            case "Ruler of Diligence" -> "Acquire the Diligence ruler skill";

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
            case "Wyrm Slayer" -> "Defeat 10+ wyrm-type enemies";
            case "Wyrm Slaughterer" -> "Defeat 50+ wyrm-type enemies";
            case "Dragon Slayer" -> "Defeat 1+ dragon-type enemy";
            case "Subjugated by the Hero" -> "Be reduced to 1 HP by the Hero";

            case "Demon Lord" -> "Average stats >= 5,000, have Demon Lord or Great Demon Lord skill, and Taboo Lv.10";
            case "Hero" -> "Human race, no Taboo or Taboo Lv.<=2, have Hero or Great Hero skill, and defeated an S-rank+ boss at <=50% HP";
            case "Ruler of E44OR" -> "Be MossyLantern42 (forcibly made ruler title, its existence is an anomaly)";

            case "Vampire" -> "Acquire the Vampire skill";
            case "Originator" -> "Turn someone into a vampire";
            case "Progenitor" -> "Be a vampire from birth";

            default -> "Complete the required conditions to earn this title";
        };
    }

    /**
     * Returns a new list on every call. Listed names get their fixed lines; any other name goes to
     * the default branch. An empty result makes render show a placeholder and adds nothing to the
     * estimate beyond its 20 px header.
     */
    private List<String> getTitleBonuses() {
        List<String> bonuses = new ArrayList<>();

        switch (titleName) {

            case "Poison Technique User" -> bonuses.add("Poison damage +10%");
            case "Assassin" -> bonuses.add("Surprise attack damage +10%");
            // A listed title whose only line says there are no bonuses still counts as one bonus
            // row, so the placeholder text is not shown for it.
            case "Kin Eater" -> bonuses.add("No additional bonuses");

            case "Ruler of Pride" -> {
                bonuses.add("MP, Magic, Resistance +10%");
                bonuses.add("Mental skill EXP gain +10%");
            }
            case "Ruler of Wisdom" -> {
                bonuses.add("MP, Magic, Resistance +10%");
                bonuses.add("Magic skill EXP gain +10%");
            }
            case "Ruler of Wrath" -> {
                bonuses.add("Attack, Speed +10%");
                bonuses.add("Enhancement skill EXP gain +10%");
            }
            case "Ruler of Greed" -> {
                bonuses.add("Attack, HP +10%");
                bonuses.add("Status strengthening skill EXP gain +10%");
            }
            case "Ruler of Gluttony" -> {
                bonuses.add("HP, MP, SP Red +10%");
                bonuses.add("Strength skill EXP gain +10%");
            }
            case "Ruler of Temperance" -> {
                bonuses.add("Defence, Resistance, MP +10%");
                bonuses.add("Mental skill EXP gain +10%");
            }
            case "Ruler of Perseverance" -> {
                bonuses.add("Defence, Resistance +10%");
                bonuses.add("Lifts ban on Evil Eye-type skills");
                bonuses.add("Resistance skill EXP gain +10%");
            }
            case "Ruler of Diligence" -> {
                bonuses.add("MP, SP Red, Resistance +10%");
                bonuses.add("Mental skill EXP gain +10%");
            }

            case "Monster Slayer" -> bonuses.add("Damage vs monsters +5%");
            case "Monster Slaughterer" -> bonuses.add("Damage vs monsters +15%");
            case "Monster Calamity" -> bonuses.add("Damage vs monsters +30%");
            case "Champion" -> bonuses.add("Inflicts the Heresy attribute effect \"Fear 3\" on anyone who sees the holder.");

            case "Wyrm" -> bonuses.add("No additional bonuses");
            case "Dragon" -> bonuses.add("No additional bonuses");
            case "Human Slayer" -> {
                bonuses.add("Damage vs humans +5%");
                // The three human-kill tiers share this second line and differ only in the damage
                // percentage.
                bonuses.add("Grants/levels Taboo");
            }
            case "Human Slaughterer" -> {
                bonuses.add("Damage vs humans +15%");
                bonuses.add("Grants/levels Taboo");
            }
            case "Human Calamity" -> {
                bonuses.add("Damage vs humans +30%");
                bonuses.add("Grants/levels Taboo");
            }
            case "Wyrm Slayer" -> {
                bonuses.add("Damage vs wyrm/dragon +10%");
                bonuses.add("Grants Life LV1");
                bonuses.add("Grants Wyrm Power LV1");
            }
            case "Wyrm Slaughterer" -> {
                bonuses.add("Damage vs wyrm/dragon +20%");
                bonuses.add("Grants Magic Hoard LV1");
                bonuses.add("Grants Wyrm Barrier LV1");
            }
            case "Dragon Slayer" -> {
                bonuses.add("Damage vs wyrm/dragon +15%");
                bonuses.add("Grants Ultimate Life LV1");
                bonuses.add("Grants Dragon Power LV1");
            }
            case "Subjugated by the Hero" -> {
                bonuses.add("Grants Demon Lord");
                bonuses.add("Grants Taboo");
            }
            case "Foul Feeder" -> {
                bonuses.add("Poison/spider poison duration -50% from food");
                bonuses.add("Rot damage from food -50%");
            }

            case "Demon Lord" -> bonuses.add("Gave the contracted monsters of the owner dark attribute when acquired.");
            case "Hero" -> {
                bonuses.add("Gave the contracted monsters of the owner light attribute when acquired.");
                bonuses.add("Hidden effect: Gives the hero the power to defeat the Demon Lord when facing them.");
            }
            case "Ruler of E44OR" -> {
                bonuses.add("Bypass evolution title/skill requirements (level still required)");
                bonuses.add("Appraisal of owner may glitch or show false stats");
            }

            case "Vampire" -> {
                bonuses.add("Grants HP Auto-Recovery at Lv.1");
                bonuses.add("Grants Night Vision at Lv.1");
                bonuses.add("Burns in direct sunlight during daytime unless wearing a helmet");
            }
            case "Originator" -> {
                bonuses.add("Grants Kin Control at Lv.1");
                bonuses.add("Grants Status Condition Resistance at Lv.1");
            }
            case "Progenitor" -> {
                bonuses.add("Grants Undying Body at Lv.1");
                bonuses.add("Grants Five Senses Enhancement at Lv.1");
                bonuses.add("Cancels negative effects of being a vampire (no sunlight burn, no Blight Blood debuff)");
            }

            default -> {
                // Titles without a fixed bonus list fall back to their granted skills
                if (titleDefinition != null) {
                    // These lines repeat what the Skills Acquired section already shows, in a
                    // "Grants X at Lv.N" form; a definition with no grants gives an empty list.
                    for (SkillGrant grant : titleDefinition.getGrantedSkills()) {
                        bonuses.add("Grants " + SkillManager.getDisplayName(grant.getSkillName()) + " at Lv." + grant.getLevel());
                    }
                }
            }
        }

        return bonuses;
    }

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        return false;
    }

    @Override
    public int getContentHeight() {
        // The estimate from construction until the first render, then the height that render
        // measured.
        return contentHeight;
    }
}
