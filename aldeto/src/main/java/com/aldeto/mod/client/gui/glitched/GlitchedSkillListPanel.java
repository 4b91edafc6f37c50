/*
 * Lists the skills known to SkillManager, grouped by category into collapsible, searchable
 * sections, and opens a skill's detail view when its row is clicked. Categories follow
 * SkillManager's category order, and each skill id is filed under the category SkillManager
 * reports for it. calculateContentHeight, render and handleClick walk this layout the same way: an
 * 18-pixel header, 22 pixels per shown row and 4 pixels after each section, skipping sections with
 * no matching skills. A non-empty search expands every matching section and leaves the toggled set
 * unchanged.
 */
package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class GlitchedSkillListPanel extends GlitchedBasePanel {

    private final GlitchedSystemAccessScreen screen;
    private Map<String, List<String>> skillsByCategory;
    private List<String> categoryOrder;
    /**
     * Categories the user has toggled open. The set survives a search, so sections return to their
     * earlier state once the search text is cleared.
     */
    private Set<String> expandedCategories = new HashSet<>();
    private int contentHeight = 0;

    public GlitchedSkillListPanel(GlitchedSystemAccessScreen screen, Font font) {
        super(font);
        this.screen = screen;
        loadSkills();
    }

    private void loadSkills() {
        this.skillsByCategory = new LinkedHashMap<>();
        this.categoryOrder = new ArrayList<>(Arrays.asList(SkillManager.getCategoryOrder()));

        // Every listed category gets an empty list first, so the map keeps SkillManager's order. A
        // category with no skills is still present, and it is skipped when laying out.
        for (String category : categoryOrder) {
            skillsByCategory.put(category, new ArrayList<>());
        }

        for (String skillId : SkillManager.getAllSkillNames()) {
            String cat = SkillManager.getCategory(skillId);
            // A category missing from that order gets a list here but is not added to
            // categoryOrder, and only categoryOrder is walked when laying out.
            skillsByCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(skillId);
        }
        calculateContentHeight();
    }

    /**
     * Example: if the search matches 2 skills in one category and 1 in another, both sections
     * expand and the height is (18 + 44 + 4) + (18 + 22 + 4) = 110. The height never drops below
     * 100.
     */
    private void calculateContentHeight() {
        String search = screen.getSearchText().toLowerCase();
        contentHeight = 0;
        boolean isSearch = !search.isEmpty();

        for (String cat : categoryOrder) {
            List<String> filtered = filterSkills(skillsByCategory.get(cat), search);
            if (filtered.isEmpty()) continue;

            boolean expanded = isSearch || expandedCategories.contains(cat);
            contentHeight += 18; // header
            if (expanded) contentHeight += filtered.size() * 22; // rows
            contentHeight += 4; // spacing
        }
        contentHeight = Math.max(contentHeight, 100);
    }

    private List<String> filterSkills(List<String> skills, String search) {
        // With no search the stored list itself is returned rather than a copy; callers only
        // iterate it.
        if (search.isEmpty()) return skills;
        List<String> result = new ArrayList<>();
        for (String id : skills) {
            // The search is already lowercased by the caller, so this is a case-insensitive match
            // on either the display name or the id.
            String name = SkillManager.getDisplayName(id).toLowerCase();
            if (name.contains(search) || id.toLowerCase().contains(search)) result.add(id);
        }
        return result;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height, int mouseX, int mouseY, float scrollY) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        // Recomputed every frame so the scroll range follows search text typed since the last
        // frame.
        calculateContentHeight();

        g.m_280588_(x, y, x + width, y + height);
        // Content starts at the panel top shifted up by the scroll offset. curY then advances
        // exactly as in calculateContentHeight.
        int curY = y - (int) scrollY;

        for (String cat : categoryOrder) {
            List<String> filtered = filterSkills(skillsByCategory.get(cat), search);
            if (filtered.isEmpty()) continue;

            boolean expanded = isSearch || expandedCategories.contains(cat);

            if (curY + 18 >= y - 20 && curY <= y + height + 20) {
                boolean hHov = mouseX >= x && mouseX <= x + width && mouseY >= curY && mouseY <= curY + 16;
                // The count in the header is the filtered size, so during a search it shows only
                // the matches.
                drawSectionHeader(g, x, curY, width, cat + " (" + filtered.size() + ")", 0xFFFF1133, hHov);
            }
            curY += 18;

            if (expanded) {
                for (String skillId : filtered) {
                    if (curY + 22 >= y - 10 && curY <= y + height + 10) {
                        // Rows are inset 2 pixels on each side, and the hover test uses the same
                        // inset.
                        boolean hov = mouseX >= x + 2 && mouseX <= x + width - 2 && mouseY >= curY && mouseY <= curY + 20;
                        int textX = drawItemRow(g, x + 2, curY, width - 4, 20, hov, 0xFFFF1133);

                        // The skill is looked up for each visible row on every frame. An id with
                        // no Skill still shows its display name but gets no pill.
                        Skill skill = SkillManager.getSkill(skillId).orElse(null);
                        String displayName = SkillManager.getDisplayName(skillId);

                        g.m_280056_(font, displayName, textX, curY + 6, hov ? 0xFFFFFFFF : 0xFFD4A1A6, false);

                        if (skill != null) {
                            String typeText = skill.isPassive() ? "PASSIVE" : "ACTIVE";
                            // The pill is right-aligned 10 pixels from the edge, with a width of
                            // the text width plus 6. For text 40 pixels wide it starts at x +
                            // width - 56.
                            int bw = font.m_92895_(typeText) + 6;
                            drawPill(g, x + width - bw - 10, curY + 5, typeText, 0xFF330005, 0xFFFF1133);
                        }
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }
        g.m_280618_();
    }

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        // curY starts at 0, so relY must be given in unscrolled content coordinates, with the
        // scroll offset already added.
        int curY = 0;

        for (String cat : categoryOrder) {
            List<String> filtered = filterSkills(skillsByCategory.get(cat), search);
            if (filtered.isEmpty()) continue;

            // Headers are tested before rows and the bounds are inclusive, so pixel 18 belongs to
            // the header. During a search the click is consumed without toggling.
            if (relY >= curY && relY <= curY + 18) {
                if (!isSearch) {
                    if (expandedCategories.contains(cat)) expandedCategories.remove(cat);
                    else expandedCategories.add(cat);
                }
                return true;
            }
            curY += 18;

            boolean expanded = isSearch || expandedCategories.contains(cat);
            if (expanded) {
                for (String skillId : filtered) {
                    // relX and the button are ignored. The matched skill id is passed to the
                    // screen, while the last pixel of each 22-pixel slot matches nothing.
                    if (relY >= curY && relY <= curY + 20) {
                        screen.navigateToDetail(skillId);
                        return true;
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }
        // Clicks in the section gaps or below the last section are reported as unhandled.
        return false;
    }

    @Override public int getContentHeight() { return contentHeight; }
}
