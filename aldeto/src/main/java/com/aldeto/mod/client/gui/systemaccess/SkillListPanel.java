/*
 * Lists skills grouped by category as a collapsible, scrollable list filtered by the screen's
 * search text. loadSkills builds the category-to-skill map once, in the constructor. render,
 * handleClick and calculateContentHeight each walk categoryOrder with the same filter and the same
 * spacing: 18 per header, 22 per skill row and 4 after each category. Their positions agree only
 * while those numbers stay in step. Any non-empty search expands every category that has matches
 * and skips categories without matches.
 */
package com.aldeto.mod.client.gui.systemaccess;

import com.aldeto.mod.client.gui.SystemAccessScreen;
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

/**
 * Skill list panel showing all skills organized by category.
 */
public class SkillListPanel extends BasePanel {
    private final SystemAccessScreen screen;
    private Map<String, List<String>> skillsByCategory;
    private List<String> categoryOrder;
    /**
     * Categories the user has opened. It starts empty, so every category is collapsed until
     * clicked, and it is ignored while a search is active.
     */
    private Set<String> expandedCategories = new HashSet<>();
    /**
     * Recomputed on every render, so it follows changes to the search text.
     */
    private int contentHeight = 0;

    public SkillListPanel(SystemAccessScreen screen, Font font) {
        super(font);
        this.screen = screen;
        loadSkills();
    }

    private void loadSkills() {
        skillsByCategory = new LinkedHashMap<>();
        // Wrapped in an ArrayList to get a growable copy of the returned array.
        categoryOrder = new ArrayList<>(Arrays.asList(SkillManager.getCategoryOrder()));

        // Seeding keys in this order makes the LinkedHashMap iterate in category order and gives
        // categories with no skills an empty list.
        for (String cat : categoryOrder)
            skillsByCategory.put(cat, new ArrayList<>());

        for (String skillId : SkillManager.getAllSkillNames()) {
            String cat = SkillManager.getCategory(skillId);
            // computeIfAbsent gives a list to a category that is not in the seeded order.
            skillsByCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(skillId);
        }

        // Each category is sorted by display name, ignoring case, so "bolt" sorts before "Cleave".
        for (List<String> skills : skillsByCategory.values())
            skills.sort((a, b) -> SkillManager.getDisplayName(a).compareToIgnoreCase(SkillManager.getDisplayName(b)));

        calculateContentHeight();
    }

    /**
     * Example: two categories have matches, one expanded with 3 skills and one collapsed. That
     * gives (18 + 3*22 + 4) + (18 + 4) = 110.
     */
    private void calculateContentHeight() {
        String search = screen.getSearchText().toLowerCase();
        contentHeight = 0;
        boolean isSearch = !search.isEmpty();
        for (String cat : categoryOrder) {
            List<String> filtered = filterSkills(skillsByCategory.get(cat), search);
            if (filtered.isEmpty()) continue;
            boolean expanded = isSearch || expandedCategories.contains(cat);
            contentHeight += 18;
            if (expanded) contentHeight += filtered.size() * 22;
            contentHeight += 4;
        }
        // A floor of 100 means a search with no matches still reports 100.
        contentHeight = Math.max(contentHeight, 100);
    }

    private List<String> filterSkills(List<String> skills, String search) {
        // With no search the stored list itself is returned, not a copy, so callers must only read
        // it.
        if (search.isEmpty()) return skills;
        List<String> result = new ArrayList<>();
        for (String id : skills) {
            // Callers pass search already lowercased, and both the display name and the id are
            // lowercased, so a substring in either one matches.
            if (SkillManager.getDisplayName(id).toLowerCase().contains(search)
                    || id.toLowerCase().contains(search)) result.add(id);
        }
        return result;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();

        calculateContentHeight();
        g.m_280588_(x, y, x + width, y + height);
        // Layout starts above y by the scroll offset, and later checks compare rows against the
        // visible range y to y + height.
        int curY = y - (int) scrollY;

        for (String cat : categoryOrder) {
            List<String> filtered = filterSkills(skillsByCategory.get(cat), search);
            if (filtered.isEmpty()) continue;

            boolean expanded = isSearch || expandedCategories.contains(cat);
            int catColor = getCategoryColor(cat);

            // ── Category header ──────────────────────────────────────────
            if (curY + 18 >= y - 20 && curY <= y + height + 20) {
                boolean hHov = mouseX >= x && mouseX <= x + width && mouseY >= curY && mouseY <= curY + 16;
                // The filled band is 14 tall inside an 18-pixel slot, which leaves a 4-pixel gap
                // before the first row.
                g.m_280509_(x, curY, x + width, curY + 14,
                        hHov ? 0xFF1E1438 : 0xFF180F2A);
                // Left color bar
                g.m_280509_(x, curY, x + 3, curY + 14, catColor);
                // Bottom separator with accent tint
                g.m_280509_(x, curY + 13, x + width, curY + 14, (catColor & 0x00FFFFFF) | 0x66000000);

                // Expand/collapse indicator
                String arrow = expanded ? "▼" : "▶";
                g.m_280056_(font, arrow, x + width - font.m_92895_(arrow) - 6, curY + 3,
                        (catColor & 0xAAFFFFFF) | 0x88000000, false);

                // Category label
                String label = cat + " (" + filtered.size() + ")";
                g.m_280056_(font, label, x + 8, curY + 3, hHov ? 0xFFFFFFFF : catColor, false);
            }
            // curY advances even for culled headers, so rows below keep the same positions that
            // calculateContentHeight counts.
            curY += 18;

            // ── Skill rows ───────────────────────────────────────────────
            if (expanded) {
                for (String skillId : filtered) {
                    // A row is drawn only if it is within 10 pixels of the visible area. Headers
                    // use a 20-pixel margin.
                    if (curY + 22 >= y - 10 && curY <= y + height + 10) {
                        boolean hov = mouseX >= x + 2 && mouseX <= x + width - 2
                                && mouseY >= curY && mouseY <= curY + 20;
                        boolean unique = SkillManager.isUniqueSkill(skillId);

                        int stripeCol = unique
                                ? 0xBBFFAA22  // orange for unique
                                : (catColor & 0x00FFFFFF) | 0x88000000;

                        // drawItemRow returns the x at which the row's text should start.
                        int textX = drawItemRow(g, x + 2, curY, width - 4, 20, hov, stripeCol);

                        // Skill name
                        Skill skill = SkillManager.getSkill(skillId).orElse(null);
                        String displayName = SkillManager.getDisplayName(skillId);
                        g.m_280056_(font, displayName, textX, curY + 6,
                                hov ? 0xFFFFFFFF : unique ? 0xFFFFAA22 : 0xFFBBAED4, false);

                        // Right-side badges: Unique + Passive/Active
                        int bx = x + width - 10;
                        if (skill != null) {
                            boolean passive = skill.isPassive();
                            String typeText = passive ? "PASSIVE" : "ACTIVE";
                            int typeBg = passive ? 0xAA222233 : 0xAA2A1048;
                            int typeCol = passive ? 0xFF777788 : 0xFFCC88FF;
                            int bw = font.m_92895_(typeText) + 6;
                            bx -= bw;
                            drawPill(g, bx, curY + 5, typeText, typeBg, typeCol);
                        }
                        if (unique) {
                            // UNIQUE reserves text width plus 12, against plus 6 for the type
                            // pill.
                            int ubw = font.m_92895_("UNIQUE") + 12;
                            bx -= ubw;
                            drawPill(g, bx, curY + 5, "UNIQUE", 0x99332200, 0xFFFFAA22);
                        }
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }

        g.m_280618_();
    }

    /**
     * Any category name not listed here falls to the default colour.
     */
    private int getCategoryColor(String category) {
        return switch (category) {
            case "Passive" -> 0xFF8D6E63;
            case "Active" -> 0xFFFFCA28;
            case "Stat & Ability" -> 0xFF5C6BC0;
            case "Attack" -> 0xFFEF5350;
            case "Magic" -> 0xFF42A5F5;
            case "Enhancement" -> 0xFFFF7043;
            case "Leadership" -> 0xFFAB47BC;
            case "Resistance" -> 0xFF66BB6A;
            case "Perception" -> 0xFF26A69A;
            case "Other" -> 0xFF78909C;
            default -> 0xFFCC88FF;
        };
    }

    /**
     * relY is measured from the top of the content with no scroll offset, since layout here starts
     * at 0 rather than at y minus the scroll. The button value is not used.
     */
    @Override
    public boolean handleClick(int relX, int relY, int button) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        int curY = 0;

        for (String cat : categoryOrder) {
            List<String> filtered = filterSkills(skillsByCategory.get(cat), search);
            if (filtered.isEmpty()) continue;

            if (relY >= curY && relY <= curY + 18) {
                // During a search, a click on a header is consumed but does not toggle, since
                // every category is shown expanded anyway.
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
                    // Only the 20-pixel row body opens the detail view. The 2-pixel gap below it
                    // falls through to the next check.
                    if (relY >= curY && relY <= curY + 20) {
                        screen.navigateToDetail(skillId);
                        return true;
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }
        // Returns false for clicks below the last category, so the caller can handle them.
        return false;
    }

    @Override
    public int getContentHeight() {
        return contentHeight;
    }
}
