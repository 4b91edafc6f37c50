/*
 * Lists every registered title as a clickable row, filtered by case-insensitive substring match of
 * the screen's search text against the title name. Titles are copied from the registry once, at
 * construction. Filtering runs again on every render and click, so typing updates the list without
 * rebuilding the panel. Rows are 20 pixels tall on a 22 pixel pitch, and clicking a row asks the
 * screen to open that title's detail view.
 */
package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class GlitchedTitleListPanel extends GlitchedBasePanel
{
    private final GlitchedSystemAccessScreen screen;
    /**
     * A copy of the registry contents taken at construction; titles registered later do not
     * appear.
     */
    private List<TitleDefinition>  titles;
    private int contentHeight = 0;

    public GlitchedTitleListPanel(GlitchedSystemAccessScreen screen, Font font)
    {
        super(font);
        this.screen = screen;
        loadTitles();
    }

    private void loadTitles()
    {
        titles = new ArrayList<>(TitleRegistry.getAll());
        calculateContentHeight();
    }

    private void calculateContentHeight()
    {
        List<TitleDefinition> filtered = filterTitles(screen.getSearchText().toLowerCase());
        // 22 pixels per row plus 10, but never below 100: 3 matches give 76 and so 100, while 10
        // matches give 230.
        contentHeight = Math.max(filtered.size() * 22 + 10, 100);
    }

    private List<TitleDefinition> filterTitles(String search)
    {
        // An empty search returns the backing list itself, not a copy.
        if (search.isEmpty()) return titles;
        List<TitleDefinition> result = new ArrayList<>();
        for (TitleDefinition t : titles)
            if (t.getName().toLowerCase().contains(search)) result.add(t);
        return result;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY)
    {
        List<TitleDefinition> filtered = filterTitles(screen.getSearchText().toLowerCase());
        // Recomputed each frame because the search text may have changed; the screen's scroll
        // clamp reads this value.
        calculateContentHeight();
        g.m_280588_(x, y, x + width, y + height);
        int curY = y - (int) scrollY;

        for (TitleDefinition title : filtered)
        {
            // Rows more than 10 pixels outside the visible band are not drawn but still advance
            // curY, so the rows after them keep their positions.
            if (curY + 22 < y - 10 || curY > y + height + 10)
            {
                curY += 22;
                continue;
            }
            boolean hov = mouseX >= x && mouseX <= x + width
                       && mouseY >= curY && mouseY <= curY + 20;

            int textX = drawItemRow(g, x, curY, width - 8, 20, hov, 0xFFFF1133);
            g.m_280056_(font, title.getName(), textX, curY + 6, hov ? 0xFFFFFFFF : 0xFFFF1133, false);

            curY += 22;
        }

        g.m_280618_();
    }

    @Override
    public boolean handleClick(int relX, int relY, int button)
    {
        List<TitleDefinition> filtered = filterTitles(screen.getSearchText().toLowerCase());
        int curY = 0;
        for (TitleDefinition title : filtered)
        {
            // Hit-testing starts at 0 in content coordinates with the same 22 pixel pitch as
            // render. relY 21 falls in the gap between rows and selects nothing, and relX and
            // button are not used.
            if (relY >= curY && relY <= curY + 20) { screen.navigateToDetail(title.getName()); return true; }
            curY += 22;
        }
        return false;
    }

    @Override
    public int getContentHeight() { return contentHeight; }
}
