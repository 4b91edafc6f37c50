/*
 * Draws a scrollable list of evolutions grouped under race headers that open and close on click.
 * Races are loaded once into an insertion-ordered map, and `render`, `handleClick` and
 * `calculateContentHeight` each walk them in that order. Each walk filters by the screen's
 * lowercased search text and advances a running y by the same steps: 18 per header, 22 per row and
 * 4 after each race. Because the steps match, the drawn rows and the click hit-testing stay in
 * line. A non-empty search forces every race with matches open and turns header toggling off.
 */
package com.aldeto.mod.client.gui.glitched;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;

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
 * Evolution list panel - grouped by race with collapsible headers.
 */
public class GlitchedEvolutionListPanel extends GlitchedBasePanel {

    private final GlitchedSystemAccessScreen screen;
    private Map<String, List<Evolution>> evolutionsByRace;
    private List<String> raceOrder;
    /**
     * Names of races the user has opened; races start collapsed, and this set is ignored while a
     * search is active.
     */
    private Set<String> expandedRaces = new HashSet<>(); // empty by default

    /**
     * Last computed total height; refreshed at construction and at the start of every render.
     */
    private int contentHeight = 0;

    public GlitchedEvolutionListPanel(GlitchedSystemAccessScreen screen, Font font) {
        super(font);
        this.screen = screen;
        // Must follow the assignment of `screen`, because the height calculation at the end of
        // loading reads the screen's search text.
        loadEvolutions();
    }

    /**
     * The order of the `putRace` calls fixes the display order, since the `LinkedHashMap` keeps
     * insertion order; reusing a race name would replace its list but keep its first position.
     */
    private void loadEvolutions() {
        evolutionsByRace = new LinkedHashMap<>();
        raceOrder = new ArrayList<>();

        putRace("Spider", SpiderEvolution.values());
        putRace("Human", HumanEvolution.values());
        putRace("Vampire", VampireEvolution.values());
        putRace("Goblin", GoblinEvolution.values());
        putRace("Frog", FrogEvolution.values());
        putRace("Snake", SnakeEvolution.values());
        putRace("Dinosaur", RandanelEvolution.values());
        putRace("Bug", BugEvolution.values());
        putRace("Earth Dragon", EarthDragonEvolution.values());
        putRace("Fire Dragon", FireDragonEvolution.values());
        putRace("Light Dragon", LightDragonEvolution.values());
        putRace("Centipede", CentipedeEvolution.values());
        putRace("Monkey", MonkeyEvolution.values());
        putRace("Snail", SnailEvolution.values());
        putRace("Bee", BeeEvolution.values());
        putRace("Penguin", PenguinEvolution.values());
        putRace("Mouse", MouseEvolution.values());
        putRace("Fish", FishEvolution.values());
        putRace("Basilisk", BasiliskEvolution.values());

        // Copied only after every race is added, so a race put after this line would never be
        // drawn or clickable.
        raceOrder.addAll(evolutionsByRace.keySet());
        calculateContentHeight();
    }

    private <T extends Evolution> void putRace(String name, T[] values) {
        // Each enum's values array is copied into its own `ArrayList`, so later changes to one
        // race's list never touch the array.
        evolutionsByRace.put(name, new ArrayList<>(Arrays.asList(values)));
    }

    /**
     * Example: two races match, one open with 3 rows and one closed, giving 18+66+4 + 18+4 = 110.
     * With no matches at all the total is 0, which the 100 px floor raises to 100.
     */
    private void calculateContentHeight() {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        contentHeight = 0;
        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;
            contentHeight += 18; // race header
            boolean expanded = isSearch || expandedRaces.contains(race);
            if (expanded) {
                contentHeight += filtered.size() * 22; // ITEM_H(20) + ITEM_GAP(2)
            }
            contentHeight += 4; // gap between races
        }
        contentHeight = Math.max(contentHeight, 100);
    }

    private List<Evolution> filterEvolutions(List<Evolution> evos, String search) {
        // With no search the stored list itself is returned rather than a copy; callers only read
        // it.
        if (search.isEmpty()) return evos;
        List<Evolution> result = new ArrayList<>();
        for (Evolution evo : evos) {
            // A case-insensitive substring match on either name or id; callers pass the search
            // already lowercased.
            if (evo.getName().toLowerCase().contains(search) ||
                evo.getId().toLowerCase().contains(search)) {
                result.add(evo);
            }
        }
        return result;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height, int mouseX, int mouseY, float scrollY) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        // Recomputed before drawing so the scroll range follows the current search and expansion
        // state.
        calculateContentHeight();

        g.m_280588_(x, y, x + width, y + height);

        // Scrolling shifts the start upward. Off-screen headers and rows are skipped by the
        // visibility tests, but they still advance `curY`, so everything below keeps its place.
        int curY = y - (int) scrollY;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;

            boolean expanded = isSearch || expandedRaces.contains(race);

            // Race header (collapsible)
            if (curY + 18 >= y - 20 && curY <= y + height + 20) {
                // The hover band is 14 px tall, although the header step is 18 px.
                boolean hHov = mouseX >= x && mouseX <= x + width && mouseY >= curY && mouseY <= curY + 14;
                drawSectionHeader(g, x, curY, width, race, 0xFFFF1133, hHov);
            }
            curY += 18;

            if (expanded) {
                for (Evolution evo : filtered) {
                    if (curY + 22 >= y - 10 && curY <= y + height + 10) {
                        boolean hovered = mouseX >= x && mouseX <= x + width &&
                                          mouseY >= curY && mouseY <= curY + 20;

                        int textX = drawItemRow(g, x, curY, width - 8, 20, hovered, 0xFFFF1133);

                        // Name
                        g.m_280056_(font, evo.getName(), textX, curY + 6,
                                hovered ? 0xFFFFFFFF : 0xFFD4A1A6, false);

                        // Rank badge
                        String rankText = evo.getRank().getDisplayName();
                        int badgeW = font.m_92895_(rankText) + 8;
                        // The badge is right-aligned 14 px from the panel edge, and its width is
                        // the measured text width plus 8 px of padding.
                        int badgeX = x + width - badgeW - 14;
                        drawRankBadge(g, badgeX, curY + 5, rankText, 0xFFFF1133);

                        // Level badge next to rank
                        if (evo.getMaxLevel() != 99999) {
                            // Drawn 6 px to the left of the rank badge; skipped when the max level
                            // equals 99999.
                            String lvText = "Lv." + obfuscateValue(evo.getMaxLevel(), evo.getId());
                            g.m_280056_(font, lvText, badgeX - font.m_92895_(lvText) - 6,
                                curY + 6, 0xFF775558, false);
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
        // Starts at 0 and applies no scroll, so `relY` is compared directly as a position within
        // the content.
        int curY = 0;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;

            // Bounds are inclusive, so relY 18 hits the header even though the first row also
            // starts at 18; the header test runs first and wins.
            if (relY >= curY && relY <= curY + 18) {
                // During a search every race is forced open, so the click is consumed without
                // toggling.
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
                    // Rows are 20 px tall in a 22 px step. A click in the 2 px gap matches nothing
                    // and falls through to the next checks.
                    if (relY >= curY && relY <= curY + 20) {
                        screen.navigateToDetail(evo);
                        return true;
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }
        // Reached for clicks below the last race or inside row gaps.
        return false;
    }

    @Override
    public int getContentHeight() {
        return contentHeight;
    }
}
