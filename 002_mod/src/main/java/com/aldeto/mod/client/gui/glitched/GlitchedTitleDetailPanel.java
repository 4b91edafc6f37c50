package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.title.SkillGrant;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class GlitchedTitleDetailPanel extends GlitchedBasePanel
{
    private final GlitchedSystemAccessScreen screen;
    private final String titleName;
    /**
     * Null when the registry has no title by this name, so render checks it before every use.
     */
    private final TitleDefinition titleDefinition;
    private int contentHeight = 0;

    public GlitchedTitleDetailPanel(GlitchedSystemAccessScreen screen, String titleName, Font font)
    {
        super(font);
        this.screen          = screen;
        this.titleName       = titleName;
        this.titleDefinition = TitleRegistry.get(titleName).orElse(null);
        calculateContentHeight();
    }

    private void calculateContentHeight()
    {
        // A fixed value that does not depend on description length or skill count; the screen uses
        // it as the scroll bound for this panel.
        contentHeight = 220;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY)
    {
        g.m_280588_(x, y, x + width, y + height);
        // Content is shifted up by the scroll offset, so with scrollY 30 the first header is drawn
        // 30 pixels above y.
        int curY = y - (int) scrollY;
        int lx   = x + 4;
        int rw   = width - 8;

        // === TITLE ===
        drawSectionHeader(g, lx, curY, rw, "TITLE // CORRUPTED_RECORD", 0xFFFF1133);
        curY += 18;
        g.m_280056_(font, titleName, lx, curY, 0xFFFFAA00, false);
        curY += 18;

        // === DESCRIPTION ===
        drawSectionHeader(g, lx, curY, rw, "Description", 0xFFFF1133);
        curY += 18;
        String desc = titleDefinition != null ? obfuscateString(titleDefinition.getDescription()) : "DATA_LOST";
        drawWrappedText(g, desc, lx, curY, rw, 0xFFD4A1A6, 0.9f);
        // Advances by the wrapped height at 0.9 scale plus a 14 pixel gap, so a longer description
        // pushes the skill section further down.
        curY += getWrappedTextHeight(desc, rw, 0.9f) + 14;

        // === GRANTED SKILLS ===
        drawSectionHeader(g, lx, curY, rw, "Granted Skills", 0xFFFF1133);
        curY += 18;
        if (titleDefinition != null && !titleDefinition.getGrantedSkills().isEmpty())
        {
            for (SkillGrant grant : titleDefinition.getGrantedSkills())
            {
                String skillName = SkillManager.getDisplayName(grant.getSkillName());
                int px = drawPill(g, lx, curY, "Lv." + obfuscateValue(grant.getLevel(), grant.getSkillName()), 0xFF330005, 0xFFFF1133);
                g.m_280056_(font, skillName, px + 2, curY + 2, 0xFFD4A1A6, false);
                // Each skill row takes 14 pixels.
                curY += 14;
            }
        }
        else
            g.m_280056_(font, "???", lx, curY, 0xFF775558, false);

        g.m_280618_();
    }

    /**
     * Nothing on this panel reacts to clicks, so the screen falls through to its default click
     * handling.
     */
    @Override
    public boolean handleClick(int relX, int relY, int button) { return false; }

    @Override
    public int getContentHeight() { return contentHeight; }
}
