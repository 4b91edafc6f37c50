/*
 * Draws a read-only detail page for one skill looked up by id. The page shows a header, the name
 * with an active/passive pill, the id and max level, the description, the cost, and up to four
 * level-up EXP rows for skills with more than one level. When the id matches no skill, the id
 * stands in for the name, a fixed description is shown, and the id, cost and EXP sections are left
 * out. The scroll height is measured while drawing, so getContentHeight reports the height from
 * the previous render.
 */
package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class GlitchedSkillDetailPanel extends GlitchedBasePanel {

    private final GlitchedSystemAccessScreen screen;
    private final String skillId;
    private final Skill skill;
    private int contentHeight = 0;
    // Height measured during the last render pass
    private int actualContentHeight = 0;

    public GlitchedSkillDetailPanel(GlitchedSystemAccessScreen screen, String skillId, Font font) {
        super(font);
        this.screen = screen;
        this.skillId = skillId;
        // skill stays null for an unknown id, and every later use checks for that.
        this.skill = SkillManager.getSkill(skillId).orElse(null);
        this.contentHeight = 500; // Базовый запас
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height, int mouseX, int mouseY, float scrollY) {
        // Uses the height measured by the previous render. Before the first finished render this
        // is 300, which replaces the constructor's value.
        contentHeight = actualContentHeight > 0 ? actualContentHeight : 300;
        g.m_280588_(x, y, x + width, y + height);
        int curY = y - (int) scrollY;
        int lx = x + 4, rw = width - 8;

        drawSectionHeader(g, lx, curY, rw, "SKILL // CORRUPTED_MANIFEST", 0xFFFF1133);
        curY += 18;

        String displayName = skill != null ? skill.getName() : skillId;
        g.m_280056_(font, displayName, lx, curY, 0xFFFFFFFF, false);
        int nameWidth = font.m_92895_(displayName);

        if (skill != null) {
            boolean passive = skill.isPassive();
            String typeText = passive ? "PASSIVE" : "ACTIVE";
            // The pill is placed 6 pixels after the measured name width, so it follows the name at
            // any length.
            drawPill(g, lx + nameWidth + 6, curY - 1, typeText, 0xFF4A000A, 0xFFFF1133);
        }
        curY += 16;

        if (skill != null) {
            g.m_280056_(font, "ID: " + skillId, lx, curY, 0xFF775558, false); curY += 12;
            g.m_280056_(font, "Max Level: " + obfuscateValue(skill.getMaxLevel(), skillId), lx, curY, 0xFFD4A1A6, false); curY += 16;
        }

        drawSectionHeader(g, lx, curY, rw, "Description", 0xFFFF1133);
        curY += 18;
        String description = skill != null ? skill.getDescription() : "No description available.";
        String glitchedDesc = obfuscateString(description);
        // The text is drawn and measured with the same width and 0.9 scale, so the next section
        // starts just below the wrapped text.
        drawWrappedText(g, glitchedDesc, lx, curY, rw, 0xFFD4A1A6, 0.9f);
        curY += getWrappedTextHeight(glitchedDesc, rw, 0.9f) + 14;

        drawSectionHeader(g, lx, curY, rw, "Acquisition", 0xFFFF1133);
        curY += 18;

        if (skill != null) {
            int cost = skill.getBaseCost();
            // A cost of zero or less is shown as ??? instead of an SP amount.
            String costLabel = cost <= 0 ? "???" : obfuscateValue(cost, "cost") + " SP";
            int px = drawPill(g, lx, curY, "Cost", 0xFF2A0005, 0xFFD4A1A6);
            // The cost text starts 2 pixels after the x value returned by drawPill.
            g.m_280056_(font, costLabel, px + 2, curY + 2, 0xFFFF1133, false);
            curY += 16;
        }

        if (skill != null && skill.getMaxLevel() > 1) {
            drawSectionHeader(g, lx, curY, rw, "EXP Data", 0xFFFF1133);
            curY += 18;
            g.m_280056_(font, "Formula: [DATA_BLACKED_OUT]", lx, curY, 0xFF775558, false);
            curY += 16;

            // At most four rows are listed. For a max level of 3 the loop shows 1 → 2 and 2 → 3;
            // for 10 it stops at 4 → 5.
            int maxDisplay = Math.min(skill.getMaxLevel(), 5);
            for (int i = 1; i < maxDisplay; i++) {
                int exp = skill.getExpToLevelUp(i);
                g.m_280056_(font, "Lv." + i + " → " + (i+1) + " (" + obfuscateValue(exp, i) + " EXP)", lx + 4, curY, 0xFFD4A1A6, false);
                curY += 12;
            }
        }

        // The height is the distance curY moved from the content top plus 20 pixels of padding;
        // getContentHeight picks it up on the next frame.
        actualContentHeight = (curY - (y - (int) scrollY)) + 20;
        g.m_280618_();
    }

    /**
     * The page has no clickable parts, so every click is reported as unhandled.
     */
    @Override public boolean handleClick(int relX, int relY, int button) { return false; }
    @Override public int getContentHeight() { return contentHeight; }
}
