/*
 * Shows one title's details in stacked sections: name with an optional UNIQUE pill, description,
 * granted skills, how to obtain it, and bonuses. The definition is looked up once by name in
 * `TitleRegistry` and may be null, in which case each section shows fallback text. The acquisition
 * text and bonus lines come from switch tables keyed on the exact title name; the bonus table
 * falls back to listing granted skills. The scroll height begins as a 220 px estimate and is
 * replaced by the height measured on each render. Clicks are never handled.
 */
package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.title.SkillGrant;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Title detail panel - full information about a single title.
 */
public class GlitchedTitleDetailPanel extends GlitchedBasePanel {

    private final GlitchedSystemAccessScreen screen;
    private final String titleName;
    /**
     * Null when the registry has no entry for `titleName`; every use in this class checks for null
     * first.
     */
    private final TitleDefinition titleDefinition;

    private int contentHeight = 0;

    public GlitchedTitleDetailPanel(GlitchedSystemAccessScreen screen, String titleName, Font font) {
        super(font);
        this.screen = screen;
        this.titleName = titleName;
        this.titleDefinition = TitleRegistry.get(titleName).orElse(null);
        calculateContentHeight();
    }

    /**
     * The starting value only; each render then stores the height it measured.
     */
    private void calculateContentHeight() {
        // Fixed estimate of the rendered height
        contentHeight = 220;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height, int mouseX, int mouseY, float scrollY) {
        g.m_280588_(x, y, x + width, y + height);

        // `curY` advances by each section's drawn height, so the order of sections here fixes the
        // layout.
        int curY = y - (int) scrollY;
        int lx = x + 4; // left padding
        // All section headers and wrapped text share this width, 8 px narrower than the panel.
        int rw = width - 8; // content width

        // === TITLE NAME ===
        drawSectionHeader(g, lx, curY, rw, "TITLE // CORRUPTED_RECORD", 0xFFFF1133);
        curY += 18;

        g.m_280056_(font, titleName, lx, curY, 0xFFFFAA00, false);
        // `curY` has already moved past the name line when the pill is drawn, so `curY - 19` puts
        // the pill back beside the name, 1 px above the name's y.
        curY += 18;

        // Unique badge, on the name line
        boolean unique = titleDefinition != null && titleDefinition.isUnique();
        if (unique) {
            // Placed 4 px after the name's measured width.
            int afterName = lx + font.m_92895_(titleName) + 4;
            drawPill(g, afterName, curY - 19, "UNIQUE", 0xAA332200, 0xFFFFAA00);
        }

        // === DESCRIPTION ===
        drawSectionHeader(g, lx, curY, rw, "Description", 0xFFFF1133);
        curY += 18;

        // The literal fallback is shown as-is, while a real description goes through the base
        // panel helper first.
        String desc = titleDefinition != null
            ? obfuscateString(titleDefinition.getDescription()) : "DATA_LOST";
        drawWrappedText(g, desc, lx, curY, rw, 0xFFD4A1A6, 0.9f);
        // Advance by the wrapped height computed with the same text, width and 0.9 scale as the
        // draw call, plus a 14 px gap. Different arguments would make the next section overlap or
        // drift.
        curY += getWrappedTextHeight(desc, rw, 0.9f) + 14;

        // === GRANTED SKILLS ===
        drawSectionHeader(g, lx, curY, rw, "Granted Skills", 0xFFFF1133);
        curY += 18;

        if (titleDefinition != null && !titleDefinition.getGrantedSkills().isEmpty()) {
            for (SkillGrant grant : titleDefinition.getGrantedSkills()) {
                String skillName = SkillManager.getDisplayName(grant.getSkillName());
                // The level pill comes first, and the skill's display name is drawn 2 px past the
                // x that `drawPill` returns, on a 14 px line.
                int px = drawPill(g, lx, curY, "Lv." + obfuscateValue(grant.getLevel(), grant.getSkillName()),
                    0xFF330005, 0xFFFF1133);
                g.m_280056_(font, skillName, px + 2, curY + 2, 0xFFD4A1A6, false);
                curY += 14;
            }
        } else {
            // Shown both when the definition is missing and when it grants no skills; it still
            // takes one 14 px line.
            g.m_280056_(font, "???", lx, curY, 0xFF775558, false);
            curY += 14;
        }
        curY += 8;

        // === HOW TO OBTAIN ===
        drawSectionHeader(g, lx, curY, rw, "How to Obtain", 0xFFFF1133);
        curY += 18;

        // The acquisition text always goes through the helper, including the fallback strings.
        String condition = obfuscateString(getAcquisitionCondition());
        drawWrappedText(g, condition, lx, curY, rw, 0xFFD4A1A6, 0.9f);
        curY += getWrappedTextHeight(condition, rw, 0.9f) + 14;

        // === BONUSES ===
        drawSectionHeader(g, lx, curY, rw, "Title Bonuses", 0xFFFF1133);
        curY += 18;

        // Rebuilt on every render. The height below subtracts the starting y, so it does not
        // depend on scroll: with y 50 and scroll 30 the start is 20, and if `curY` ends at 290 the
        // height is 270.
        List<String> bonuses = getTitleBonuses();
        if (!bonuses.isEmpty()) {
            for (String bonus : bonuses) {
                // The bullet glyph is part of the string passed to the helper.
                g.m_280056_(font, obfuscateString("◈ " + bonus), lx + 2, curY, 0xFFFF1133, false);
                curY += 14;
            }
        } else {
            // Unlike the filled branch, this does not advance `curY`; the height formula adds the
            // missing 14 px when the list is empty.
            g.m_280056_(font, "???", lx, curY, 0xFF775558, false);
        }
        // Measured height of everything drawn above, with the same 220 px floor as the estimate.
        contentHeight = Math.max(curY - (y - (int) scrollY) + (bonuses.isEmpty() ? 14 : 0), 220);

        g.m_280618_();
    }

    /**
     * A missing definition returns the unknown-method text even for names listed below. Otherwise
     * the match is exact and case-sensitive, and unlisted names get a generic line.
     */
    private String getAcquisitionCondition() {
        if (titleDefinition == null) return "Unknown acquisition method";
        // Return hardcoded conditions based on title name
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
            case "Ruler of E44OR" -> "Be ExamplePlayer (forcibly made ruler title, its existence is an anomaly)";
            case "Vampire" -> "Acquire the Vampire skill";
            case "Originator" -> "Turn someone into a vampire";
            case "Progenitor" -> "Be a vampire from birth";
            default -> "Complete the required conditions to earn this title";
        };
    }

    /**
     * Named cases ignore the definition, so a listed title shows its fixed bonuses even when the
     * registry lookup failed. Only the default case reads the definition; it yields an empty list
     * when the definition is missing or grants nothing, and render then shows "???".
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
            case "Ruler of Greed" -> { bonuses.add("Attack, HP +10%"); bonuses.add("Status strengthening skill EXP gain +10%"); }
            case "Ruler of Gluttony" -> { bonuses.add("HP, MP, SP Red +10%"); bonuses.add("Strength skill EXP gain +10%"); }
            case "Ruler of Temperance" -> { bonuses.add("Defence, Resistance, MP +10%"); bonuses.add("Mental skill EXP gain +10%"); }
            case "Ruler of Perseverance" -> { bonuses.add("Defence, Resistance +10%"); bonuses.add("Lifts ban on Evil Eye-type skills"); bonuses.add("Resistance skill EXP gain +10%"); }
            case "Ruler of Diligence" -> { bonuses.add("MP, SP Red, Resistance +10%"); bonuses.add("Mental skill EXP gain +10%"); }
            case "Monster Slayer" -> bonuses.add("Damage vs monsters +5%");
            case "Monster Slaughterer" -> bonuses.add("Damage vs monsters +15%");
            case "Monster Calamity" -> bonuses.add("Damage vs monsters +30%");
            case "Champion" -> bonuses.add("Inflicts the Heresy attribute effect \"Fear 3\" on anyone who sees the holder.");
            case "Wyrm" -> bonuses.add("No additional bonuses");
            case "Dragon" -> bonuses.add("No additional bonuses");
            case "Human Slayer" -> { bonuses.add("Damage vs humans +5%"); bonuses.add("Grants/levels Taboo"); }
            case "Human Slaughterer" -> { bonuses.add("Damage vs humans +15%"); bonuses.add("Grants/levels Taboo"); }
            case "Human Calamity" -> { bonuses.add("Damage vs humans +30%"); bonuses.add("Grants/levels Taboo"); }
            case "Wyrm Slayer" -> { bonuses.add("Damage vs wyrm/dragon +10%"); bonuses.add("Grants Life LV1"); bonuses.add("Grants Wyrm Power LV1"); }
            case "Wyrm Slaughterer" -> { bonuses.add("Damage vs wyrm/dragon +20%"); bonuses.add("Grants Magic Hoard LV1"); bonuses.add("Grants Wyrm Barrier LV1"); }
            case "Dragon Slayer" -> { bonuses.add("Damage vs wyrm/dragon +15%"); bonuses.add("Grants Ultimate Life LV1"); bonuses.add("Grants Dragon Power LV1"); }
            case "Subjugated by the Hero" -> { bonuses.add("Grants Demon Lord"); bonuses.add("Grants Taboo"); }
            case "Foul Feeder" -> { bonuses.add("Poison/spider poison duration -50% from food"); bonuses.add("Rot damage from food -50%"); }
            case "Demon Lord" -> bonuses.add("Gave the contracted monsters of the owner dark attribute when acquired.");
            case "Hero" -> { bonuses.add("Gave the contracted monsters of the owner light attribute when acquired."); bonuses.add("Hidden effect: Gives the hero the power to defeat the Demon Lord when facing them."); }
            case "Ruler of E44OR" -> { bonuses.add("Bypass evolution title/skill requirements (level still required)"); bonuses.add("Appraisal of owner may glitch or show false stats"); }
            case "Vampire" -> { bonuses.add("Grants HP Auto-Recovery at Lv.1"); bonuses.add("Grants Night Vision at Lv.1"); bonuses.add("Burns in direct sunlight during daytime unless wearing a helmet"); }
            case "Originator" -> { bonuses.add("Grants Kin Control at Lv.1"); bonuses.add("Grants Status Condition Resistance at Lv.1"); }
            case "Progenitor" -> { bonuses.add("Grants Undying Body at Lv.1"); bonuses.add("Grants Five Senses Enhancement at Lv.1"); bonuses.add("Cancels negative effects of being a vampire (no sunlight burn, no Blight Blood debuff)"); }
            default -> {
                if (titleDefinition != null) {
                    for (SkillGrant grant : titleDefinition.getGrantedSkills()) {
                        // Uses the raw grant level, so a skill granted at level 3 reads "Grants
                        // <display name> at Lv.3".
                        bonuses.add("Grants " + SkillManager.getDisplayName(grant.getSkillName()) + " at Lv." + grant.getLevel());
                    }
                }
            }
        }
        return bonuses;
    }

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        // Nothing on this panel reacts to clicks, so every click is reported as unhandled.
        return false;
    }

    @Override
    public int getContentHeight() {
        // Returns the 220 px estimate until the first render, then the height measured by the
        // latest render.
        return contentHeight;
    }
}
