/*
 * Holds the display data for each race a player can pick at the start: an optional Evolution link,
 * an id, a name, rank and difficulty labels with a colour, a skill list and a description.
 * STARTER_RACES fixes five entries in this order: spider, human, goblin, earth dragon and a random
 * choice. The random entry has no evolution and uses the id "random", so code that reads evolution
 * must allow for null.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class StarterRaceInfo {

    /**
     * Null for the "random" entry in STARTER_RACES; every other entry links a concrete evolution
     * stage.
     */
    @Nullable
    public final Evolution evolution;
    public final String raceId;
    public final String displayName;
    public final String rankLabel;
    public final String difficultyLabel;
    /**
     * Plain 0xRRGGBB with no alpha byte. Entries with the same difficulty label share a value,
     * e.g. 0xFF8C00 for both Hard entries (Human and Goblin).
     */
    public final int difficultyColor;
    /**
     * Display strings with the level already in the text. Entries with no skills use a one-element
     * list such as "None" or "???", not an empty list.
     */
    public final List<String> skills;
    public final String description;

    /**
     * Stores each argument as given. The lists are kept by reference, so the entries below stay
     * read-only only because they pass List.of results.
     */
    public StarterRaceInfo(@Nullable Evolution evolution, String raceId, String displayName,
                           String rankLabel, String difficultyLabel, int difficultyColor,
                           List<String> skills, String description) {
        this.evolution = evolution;
        this.raceId = raceId;
        this.displayName = displayName;
        this.rankLabel = rankLabel;
        this.difficultyLabel = difficultyLabel;
        this.difficultyColor = difficultyColor;
        this.skills = skills;
        this.description = description;
    }

    /**
     * Built once when the class loads and keeps insertion order. List.of forbids null elements and
     * throws on add or set, though a null evolution inside an element is allowed.
     */
    public static final List<StarterRaceInfo> STARTER_RACES = List.of(
            new StarterRaceInfo(
                    SpiderEvolution.SMALL_LESSER_TARATECT,
                    SpiderEvolution.SMALL_LESSER_TARATECT.getId(),
                    "Small Lesser Taratect",
                    "F", "Extreme", 0xFF3333,
                    List.of("Poison Fang LV1", "Spider Thread LV3", "Night Vision LV9", "Poison Resistance LV1"),
                    "A remarkably weak spider born in the depths of the Elroe Labyrinth. " +
                            "Lowest of the low. Survival demands cunning over brute force."
            ),
            new StarterRaceInfo(
                    HumanEvolution.HUMAN,
                    "human",
                    "Human",
                    "D", "Hard", 0xFF8C00,
                    List.of("None"),
                    "Humans are highly intelligent primates with the largest population among humanoid races. " +
                            "Unlike monsters, they are weak at birth — but through intelligence, " +
                            "cooperation, and high birth rates, they have become the dominant species of the world."
            ),
            new StarterRaceInfo(
                    GoblinEvolution.GOBLIN,
                    GoblinEvolution.GOBLIN.getId(),
                    "Goblin",
                    "E", "Hard", 0xFF8C00,
                    List.of("None"),
                    "Goblins are a race of weak, sentient, humanoid monsters with a short lifespan. "
            ),
            new StarterRaceInfo(
                    EarthDragonEvolution.ELROE_KOLIFT,
                    EarthDragonEvolution.ELROE_KOLIFT.getId(),
                    "Elroe Kolift",
                    "E", "Medium", 0xFF55AA,
                    List.of("Earth Wyrm LV1", "Terrain Nullification", "Stealth LV1", "Evasion LV1", "Night Vision LV5"),
                    "An Earth Dragon, a rare wyrm species dwelling in the Great Elroe Labyrinth. " +
                            "Has innate magic resistance and magic power. Currently in its weakest form."
            ),
            new StarterRaceInfo(
                    null,
                    "random",
                    "Random",
                    "?", "Unknown", 0xFFFFFF,
                    List.of("???"),
                    "A mysterious fate awaits. Your race, skills, and future will be chosen at random. " +
                            "Embrace the unknown — every rebirth is a gamble."
            )
    );
}
