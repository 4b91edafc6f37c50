/*
 * Shows every evolution grouped under fourteen race headers, in the order of the putRace calls,
 * and lets the player open or close each group and pick an evolution. render, handleClick and
 * calculateContentHeight each walk raceOrder with the same spacing: 18 px per header, 22 px per
 * item row and 4 px after each group. A layout change must be made in all three or clicks and
 * scrolling drift from what is drawn. The screen's search text filters items by name, id or rank
 * display name. A non-empty search hides groups with no matches and forces the rest open. Clicking
 * an item hands that evolution to the screen's navigateToDetail.
 */
package com.aldeto.mod.client.gui.systemaccess;

import com.aldeto.mod.client.gui.SystemAccessScreen;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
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

/**
 * Evolution list panel for the System Access screen.
 * Organized by category with collapse/expand support.
 */
public class EvolutionListPanel extends BasePanel {

    /**
     * Asked for the search text on every pass and told which evolution was clicked.
     */
    private final SystemAccessScreen screen;

    // Evolution data organized by category
    private Map<String, List<Evolution>> evolutionsByRace;
    /**
     * Copied from the LinkedHashMap's key set, which keeps insertion order, so it follows the
     * putRace call order.
     */
    private List<String> raceOrder;

    // Collapse/Expand state - default all collapsed
    private Set<String> expandedRaces = new HashSet<>();

    // Computed content height
    private int contentHeight = 0;

    /**
     * screen.getSearchText() is already called here through loadEvolutions and
     * calculateContentHeight, so the screen must be able to answer it during construction.
     */
    public EvolutionListPanel(SystemAccessScreen screen, Font font) {
        super(font);
        this.screen = screen;
        loadEvolutions();
    }

    /**
     * Rebuilds both collections from scratch each time it is called.
     */
    private void loadEvolutions() {
        evolutionsByRace = new LinkedHashMap<>();
        raceOrder = new ArrayList<>();

        // Race evolutions
        putRace("Spider",       SpiderEvolution.values());
        putRace("Human",        HumanEvolution.values());
        putRace("Goblin",       GoblinEvolution.values());
        putRace("Frog",         FrogEvolution.values());
        putRace("Snake",        SnakeEvolution.values());
        putRace("Dinosaur",     RandanelEvolution.values());
        putRace("Bug",          BugEvolution.values());
        putRace("Earth Dragon", EarthDragonEvolution.values());
        putRace("Fire Dragon",  FireDragonEvolution.values());
        putRace("Light Dragon", LightDragonEvolution.values());
        putRace("Centipede",    CentipedeEvolution.values());
        putRace("Monkey",       MonkeyEvolution.values());
        putRace("Snail",        SnailEvolution.values());
        putRace("Bee",          BeeEvolution.values());

        // Filled only after every putRace call, so raceOrder holds exactly the map's keys, each
        // once.
        raceOrder.addAll(evolutionsByRace.keySet());
        calculateContentHeight();
    }

    /**
     * Copies the enum array into a new list typed as Evolution; the type parameter lets any
     * Evolution enum's values() be passed.
     */
    private <T extends Evolution> void putRace(String name, T[] values) {
        evolutionsByRace.put(name, new ArrayList<>(Arrays.asList(values)));
    }

    // ───────────────────────────── content height ─────────────────────────────

    private void calculateContentHeight() {
        // Example with no search, Spider open with 5 evolutions and 13 groups closed: 18 + 5*22 +
        // 4 = 132, plus 13 * (18 + 4) = 286, giving 418.
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        contentHeight = 0;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;

            contentHeight += 18;
            boolean expanded = isSearch || expandedRaces.contains(race);
            if (expanded) {
                contentHeight += filtered.size() * 22;
            }
            contentHeight += 4;
        }
        // A search that empties every group still reports 100 rather than 0.
        contentHeight = Math.max(contentHeight, 100);
    }

    /**
     * With an empty search the stored list itself is returned, not a copy, so callers must only
     * read it. The caller lowercases the search, so only the evolution's fields are lowercased
     * here.
     */
    private List<Evolution> filterEvolutions(List<Evolution> evos, String search) {
        if (search.isEmpty()) return evos;
        List<Evolution> result = new ArrayList<>();
        for (Evolution evo : evos) {
            if (evo.getName().toLowerCase().contains(search) ||
                    evo.getId().toLowerCase().contains(search) ||
                    evo.getRank().getDisplayName().toLowerCase().contains(search)) {
                result.add(evo);
            }
        }
        return result;
    }

    // ───────────────────────────── rendering ─────────────────────────────

    @Override
    public void render(GuiGraphics g, int x, int y, int width, int height,
                       int mouseX, int mouseY, float scrollY) {
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        // Recomputed every frame so the height follows the typed search and the toggles made by
        // clicks.
        calculateContentHeight();

        g.m_280588_(x, y, x + width, y + height);

        // Content coordinates shifted up by the scroll offset; the first header starts at y when
        // scrollY is 0.
        int curY = y - (int) scrollY;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;

            boolean expanded = isSearch || expandedRaces.contains(race);
            int raceColor = getRaceColor(race);

            // ── Race header ──
            if (curY + 18 >= y - 20 && curY <= y + height + 20) {
                // Headers are drawn only when their slot lies within 20 px of the visible band.
                // Their hover area is the top 14 px of the 18 px slot.
                boolean hHov = mouseX >= x && mouseX <= x + width
                        && mouseY >= curY && mouseY <= curY + 14;
                drawSectionHeader(g, x, curY, width, race, raceColor, hHov);
            }
            // Advances whether or not the header was drawn, so rows after skipped ones keep their
            // positions.
            curY += 18;

            // ── Items ──
            if (expanded) {
                for (Evolution evo : filtered) {
                    // Item rows use a 10 px margin around the visible band; off-screen rows are
                    // skipped but still counted by the curY step below.
                    if (curY + 22 >= y - 10 && curY <= y + height + 10) {
                        boolean hovered = mouseX >= x && mouseX <= x + width
                                && mouseY >= curY && mouseY <= curY + 20;

                        int rankColor = getRankColor(evo.getRank());
                        // Keeps the rank colour's RGB and replaces its alpha with 0xAA, e.g.
                        // 0xFF66EE88 becomes 0xAA66EE88.
                        int accent = (rankColor & 0x00FFFFFF) | 0xAA000000;
                        // drawItemRow returns the x where text begins; the row is drawn 8 px
                        // narrower than the panel.
                        int textX = drawItemRow(g, x, curY, width - 8, 20, hovered, accent);

                        // Name
                        g.m_280056_(font, evo.getName(),
                                textX, curY + 6,
                                hovered ? 0xFFFFFFFF : 0xFFBBAED4, false);

                        // Rank badge — right aligned
                        String rankText = evo.getRank().getDisplayName();
                        int badgeW = font.m_92895_(rankText) + 8;
                        // Places the badge so its right edge sits 14 px in from the panel's right
                        // edge; badgeW is the m_92895_ result plus 8.
                        int badgeX = x + width - badgeW - 14;
                        drawRankBadge(g, badgeX, curY + 5, rankText, rankColor);

                        // Level — left of badge
                        if (evo.getMaxLevel() != 99999) {
                            String lvText = "Lv." + evo.getMaxLevel();
                            int lvW = font.m_92895_(lvText);
                            // The level text ends 6 px left of the badge.
                            g.m_280056_(font, lvText,
                                    badgeX - lvW - 6, curY + 6,
                                    0xFF777788, false);
                        }
                    }
                    curY += 22;
                }
            }
            curY += 4;
        }

        g.m_280618_();
    }

    // ───── colour helpers ─────

    private int getRaceColor(String race) {
        // Keys must match the putRace names exactly, e.g. "Earth Dragon" with its space; any other
        // name gets the default colour.
        return switch (race) {
            case "Spider"       -> 0xFFAA55EE;
            case "Human"        -> 0xFF5599DD;
            case "Goblin"       -> 0xFF44BB77;
            case "Frog"         -> 0xFF55CCAA;
            case "Snake"        -> 0xFF88CC44;
            case "Dinosaur"     -> 0xFFDD8833;
            case "Bug"          -> 0xFF88AA33;
            case "Earth Dragon" -> 0xFFCC8844;
            case "Fire Dragon"  -> 0xFFDD4422;
            case "Light Dragon" -> 0xFFFFEE88;
            case "Centipede"    -> 0xFF884422;
            case "Monkey"       -> 0xFFAA7733;
            case "Snail"        -> 0xFFDDAA55;
            case "Bee"          -> 0xFFFFCC33;
            default             -> 0xFFCC88FF;
        };
    }

    /**
     * A switch expression over an enum with no default must cover every constant, so adding a
     * MonsterRank constant makes this fail to compile until it gets a colour.
     */
    private int getRankColor(SpiderEvolution.MonsterRank rank) {
        return switch (rank) {
            case F          -> 0xFF777788;
            case E          -> 0xFF777788;
            case D          -> 0xFFFFFFFF;
            case C          -> 0xFFFFFFFF;
            case B          -> 0xFF66EE88;
            case A          -> 0xFFCC88FF;
            case S          -> 0xFFFFE066;
            case LEGENDARY  -> 0xFFFFAA22;
            case UNKNOWN    -> 0xFFAA66FF;
        };
    }

    // ───────────────────────────── click handling ─────────────────────────────

    @Override
    public boolean handleClick(int relX, int relY, int button) {
        // curY starts at 0 here, so relY must be measured from the top of the content, scroll
        // included, for hits to match drawn rows.
        String search = screen.getSearchText().toLowerCase();
        boolean isSearch = !search.isEmpty();
        int curY = 0;

        for (String race : raceOrder) {
            List<Evolution> filtered = filterEvolutions(evolutionsByRace.get(race), search);
            if (filtered.isEmpty()) continue;

            // Header toggle
            if (relY >= curY && relY <= curY + 18) {
                // The header test runs first, so a click exactly 18 px below a header's top goes
                // to the header, not the first item.
                if (!isSearch) {
                    if (expandedRaces.contains(race)) expandedRaces.remove(race);
                    else expandedRaces.add(race);
                }
                // Returns true even during a search, when the header click changes nothing.
                return true;
            }
            curY += 18;

            // Items
            boolean expanded = isSearch || expandedRaces.contains(race);
            if (expanded) {
                for (Evolution evo : filtered) {
                    // Only the top 21 px of each 22 px item slot match; the last pixel and the 4
                    // px gap after a group hit nothing.
                    if (relY >= curY && relY <= curY + 20) {
                        screen.navigateToDetail(evo);
                        return true;
                    }
                    // Unlike render there is no visibility check, so every row of an open group is
                    // walked.
                    curY += 22;
                }
            }
            curY += 4;
        }

        // Reached for clicks below the last group or in the gaps between rows.
        return false;
    }

    /**
     * Holds the value from the constructor or the last render; a click toggle shows up only after
     * the next render recalculates it.
     */
    @Override
    public int getContentHeight() {
        return contentHeight;
    }
}
