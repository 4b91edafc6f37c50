/*
 * Lists every registered title in case-insensitive name order and narrows them by the screen's
 * search text, matched against name or description. Rows are 20 px tall on a 22 px pitch. Both
 * render and handleClick walk the same filtered list with that pitch, so a click resolves to the
 * row drawn at that position. Clicking a row asks the screen to open that title's detail view.
 */
package com.aldeto.mod.client.gui.systemaccess;

import com.aldeto.mod.client.gui.SystemAccessScreen;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class TitleListPanel extends BasePanel {

    private final SystemAccessScreen screen;
    /**
     * A copy of the registry contents taken at construction; titles registered later are not shown
     * until a new panel is built.
     */
    private List<TitleDefinition> titles;
    private int contentHeight = 0;

    public TitleListPanel(SystemAccessScreen screen, Font font) {
        super(font); this.screen = screen; loadTitles();
    }

    private void loadTitles() {
        this.titles = new ArrayList<>(TitleRegistry.getAll());
        this.titles.sort((left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        calculateContentHeight();
    }

    private void calculateContentHeight() {
        List<TitleDefinition> filtered = filterTitles(screen.getSearchText().toLowerCase());
        // The height is 22 px per matching row plus 10, with a 100 px floor. For example, 3
        // matches give 76, raised to 100, and 10 matches give 230.
        contentHeight = Math.max(filtered.size() * 22 + 10, 100);
    }

    private List<TitleDefinition> filterTitles(String search) {
        // An empty search returns the sorted list itself, not a copy.
        if (search.isEmpty()) return titles;
        List<TitleDefinition> result = new ArrayList<>();
        for (TitleDefinition t : titles) {
            // Callers pass the search already lowercased, so only the title fields need lowering.
            if (t.getName().toLowerCase().contains(search) ||
                    t.getDescription().toLowerCase().contains(search)) result.add(t);
        }
        return result;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, float scroll) {
        List<TitleDefinition> filtered = filterTitles(screen.getSearchText().toLowerCase());
        calculateContentHeight();
        g.m_280588_(x, y, x + w, y + h);
        int curY = y - (int) scroll;

        for (TitleDefinition title : filtered) {
            // skip rows outside the visible area
            if (curY + 22 < y - 10 || curY > y + h + 10) { curY += 22; continue; }
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= curY && mouseY <= curY + 20;
            boolean unique  = title.isUnique();
            int stripeCol = unique ? 0xBBFFAA22 : 0x668844BB;
            int tx = drawItemRow(g, x, curY, w - 8, 20, hovered, stripeCol);

            int nameCol = hovered ? 0xFFFFFFFF : (unique ? 0xFFFFAA22 : 0xFFCC88FF);
            g.m_280056_(font, title.getName(), tx, curY + 6, nameCol, false);

            // Pills are right-aligned and stack leftward from 12 px inside the right edge: the
            // skill count first, then UNIQUE to its left. For example, one skill reads "1 skill".
            int bx = x + w - 12;
            int sc = title.getGrantedSkills().size();
            if (sc > 0) {
                String sl = sc + " skill" + (sc != 1 ? "s" : "");
                int sw = font.m_92895_(sl) + 10;
                bx -= sw;
                drawPill(g, bx, curY + 5, sl, 0x88222233, 0xFF777788);
            }
            if (unique) {
                int uw = font.m_92895_("UNIQUE") + 12;
                bx -= uw;
                drawPill(g, bx, curY + 5, "UNIQUE", 0x99332200, 0xFFFFAA22);
            }

            curY += 22;
        }
        g.m_280618_();
    }

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        List<TitleDefinition> filtered = filterTitles(screen.getSearchText().toLowerCase());
        // Rows are matched from 0 with the same 22 px pitch as render; the 2 px gap between rows
        // matches no row.
        int curY = 0;
        for (TitleDefinition title : filtered) {
            if (relY >= curY && relY <= curY + 20) { screen.navigateToDetail(title.getName()); return true; }
            curY += 22;
        }
        return false;
    }

    @Override public int getContentHeight() { return contentHeight; }
}
