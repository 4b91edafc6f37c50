/*
 * Lists every evolution of ten races as collapsible, searchable sections and opens an evolution's
 * detail view when its row is clicked. The race lists are built once at construction and kept in
 * insertion order. Three walks read them and must share one layout: calculateContentHeight adds up
 * the height, render draws the rows, and handleClick hit-tests them. Each walk uses an 18-pixel
 * header, 22 pixels per shown row and 4 pixels after each section, and skips races that have no
 * matches. A non-empty search text from the screen expands every matching race and blocks
 * toggling.
 */
package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class GlitchedEvolutionListPanel extends GlitchedBasePanel {

    private final GlitchedSystemAccessScreen screen;
    private Map<String, List<Evolution>> evolutionsByRace;
    private List<String> raceOrder;
    /**
     * Races the user has toggled open. The set is kept while a search is active, so sections
     * return to their earlier state once the search text is cleared.
     */
    private Set<String> expandedRaces = new HashSet<>();
    /**
     * Total scrollable height in pixels, rebuilt at load and on every render so it follows the
     * current search text.
     */
    private int contentHeight = 0;

    public GlitchedEvolutionListPanel(GlitchedSystemAccessScreen screen, Font font) {
        super(font);
        this.screen = screen;
        // The screen must already return non-null search text at this point, because loading ends
        // with a height calculation that lowercases it.
        loadEvolutions();
    }

    private void loadEvolutions() {
        this.evolutionsByRace = new LinkedHashMap<>();
        this.raceOrder = new ArrayList<>();
        
        putRace("Spider", SpiderEvolution.values());
        putRace("Human", HumanEvolution.values());
        putRace("Goblin", GoblinEvolution.values());
        putRace("Frog", FrogEvolution.values());
        putRace("Snake", SnakeEvolution.values());
        putRace("Dinosaur", RandanelEvolution.values());
        putRace("Bug", BugEvolution.values());
        putRace("Earth Dragon", EarthDragonEvolution.values());
        putRace("Fire Dragon", FireDragonEvolution.values());
        putRace("Light Dragon", LightDragonEvolution.values());

        // raceOrder copies the map's insertion order, so sections appear in the order of the
        // putRace calls above.
        raceOrder.addAll(evolutionsByRace.keySet());
        calculateContentHeight();
    }

    private <T extends Evolution> void putRace(String name, T[] values) {
        // The values are copied into a new list for each race, so each section owns its own list.
        evolutionsByRace.put(name, new ArrayList<>(Arrays.asList(values)));
    }

    /**
     * Example: with no search, one race expanded with 3 evolutions and another collapsed, the
     * height is (18 + 3*22 + 4) + (18 + 4) = 110. Any total under 100 is raised to 100.
     */
    private void calculateContentHeight() {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        contentHeight = 0;
        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;
            contentHeight += 18;
            boolean expanded = isSearch || expandedRaces.contains(race);
            if (expanded) contentHeight += filtered.size() * 22;
            contentHeight += 4;
        }
        contentHeight = Math.max(contentHeight, 100);
    }

    private List<Evolution> filterEvolutions(List<Evolution> evos, String search) {
        // With an empty search the stored list itself is returned rather than a copy; callers only
        // iterate the result.
        if (search.isEmpty()) return evos;
        List<Evolution> result = new ArrayList<>();
        for (Evolution evo : evos) {
            // The match is case-insensitive on either the name or the id, since callers pass an
            // already lowercased search and both fields are lowercased here.
            if (evo.getName().toLowerCase().contains(search) || evo.getId().toLowerCase().contains(search)) {
                result.add(evo);
            }
        }
        return result;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height, int mouseX, int mouseY, float scrollY) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        // Recomputed every frame so the scroll range tracks search text typed since the last
        // frame.
        calculateContentHeight();

        // m_280588_ receives the panel rectangle here and is paired with m_280618_ at the end of
        // render.
        g.m_280588_(x, y, x + width, y + height);
        // Content starts at the panel top shifted up by the scroll offset. From there curY
        // advances exactly as in calculateContentHeight.
        int curY = y - (int) scrollY;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;
            boolean expanded = isSearch || expandedRaces.contains(race);

            // Headers within 20 pixels of the visible area are drawn. curY still advances past
            // skipped headers, so later rows keep their positions.
            if (curY + 18 >= y - 20 && curY <= y + height + 20) {
                boolean hHov = mouseX >= x && mouseX <= x + width && mouseY >= curY && mouseY <= curY + 14;
                drawSectionHeader(g, x, curY, width, race, 0xFFFF1133, hHov);
            }
            curY += 18;

            if (expanded) {
                for (Evolution evo : filtered) {
                    // Rows use a tighter 10-pixel margin, and off-screen rows still advance curY
                    // by 22.
                    if (curY + 22 >= y - 10 && curY <= y + height + 10) {
                        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= curY && mouseY <= curY + 20;
                        int textX = drawItemRow(g, x, curY, width - 8, 20, hovered, 0xFFFF1133);

                        g.m_280056_(font, evo.getName(), textX, curY + 6, hovered ? 0xFFFFFFFF : 0xFFD4A1A6, false);

                        String rankText = evo.getRank().getDisplayName();
                        int badgeW = font.m_92895_(rankText) + 8;
                        // The rank badge is right-aligned 14 pixels from the edge. For rank text
                        // 30 pixels wide in a 200-pixel panel, badgeW is 38 and badgeX is x + 148.
                        int badgeX = x + width - badgeW - 14;
                        drawRankBadge(g, badgeX, curY + 5, rankText, 0xFFFF1133);

                        // No level label is drawn when the max level equals 99999. Otherwise the
                        // label sits 6 pixels left of the rank badge, with its value passed
                        // through a base-class helper keyed by the evolution id.
                        if (evo.getMaxLevel() != 99999) {
                            String lvText = "Lv." + obfuscateValue(evo.getMaxLevel(), evo.getId());
                            g.m_280056_(font, lvText, badgeX - font.m_92895_(lvText) - 6, curY + 6, 0xFF775558, false);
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
        // curY starts at 0, so relY must be measured from the top of the unscrolled content, with
        // the scroll offset already added.
        int curY = 0;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;

            // Headers are tested before rows and the bounds are inclusive, so a click on pixel 18
            // of a section lands on its header. During a search the click is still consumed, but
            // nothing toggles.
            if (relY >= curY && relY <= curY + 18) {
                if (!isSearch) {
                    if (expandedRaces.contains(race)) expandedRaces.remove(race);
                    else expandedRaces.add(race);
                }
                return true;
            }
            curY += 18;

            boolean expanded = isSearch || expandedRaces.contains(race);
            if (expanded) {
                for (Evolution evo : filtered) {
                    // relX and the button are ignored. A row reacts to pixels 0 to 20 of its
                    // 22-pixel slot, and the last pixel matches nothing.
                    if (relY >= curY && relY <= curY + 20) {
                        screen.navigateToDetail(evo);
                        return true;
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }
        // Clicks below the last section, in a row's last pixel or in the 4-pixel gaps fall through
        // as unhandled.
        return false;
    }

    @Override public int getContentHeight() { return contentHeight; }
}
