/*
 * Describes each selectable starting race for display: its evolution, id, name, rank and
 * difficulty labels, difficulty color, skill list and description. STARTER_RACES is a fixed
 * immutable list of eight entries. Seven of them wrap an Evolution constant, and the last is a
 * "random" pseudo-entry whose evolution is null. getStarterEvolutions derives the plain Evolution
 * list from it by skipping null evolutions, so callers who need real evolutions never see the
 * random option.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Starter Race metadata for display.
 *
 * <p>Each entry maps to one of the 7 starter Evolutions but carries additional
 * display-oriented data (tier label, color, skill list) that the Evolution record
 * itself does not need.
 */
public class StarterRaceInfo {

    /**
     * Null only for the "random" pseudo-entry in STARTER_RACES; code reading this field must
     * handle null.
     */
    @Nullable
    public final Evolution evolution;
    /**
     * For most entries this is copied from the evolution's getId(); the "human", "vampire" and
     * "random" entries use literal strings.
     */
    public final String raceId;
    public final String displayName;
    /**
     * Short tier label shown to the player; the random entry uses "?".
     */
    public final String rankLabel;
    public final String difficultyLabel;
    /**
     * Packed RGB integer for the difficulty label; entries with the same difficultyLabel in
     * STARTER_RACES share the same value.
     */
    public final int difficultyColor;
    /**
     * Display strings only; the entries pass immutable List.of lists, and an entry with no skills
     * uses the single string "None".
     */
    public final List<String> skills;
    public final String description;

    /**
     * Stores every argument as given with no validation or copying, so the skills list is shared
     * with the caller.
     */
    public StarterRaceInfo(
            @Nullable Evolution evolution,
            String raceId,
            String displayName,
            String rankLabel,
            String difficultyLabel,
            int difficultyColor,
            List<String> skills,
            String description) {
        // May be null; the remaining arguments are expected non-null by the display code that
        // reads these public fields.
        this.evolution = evolution;
        this.raceId = raceId;
        this.displayName = displayName;
        this.rankLabel = rankLabel;
        this.difficultyLabel = difficultyLabel;
        this.difficultyColor = difficultyColor;
        this.skills = skills;
        this.description = description;
    }

    // ==================== Static list of all starter races ====================

    public static final List<StarterRaceInfo> STARTER_RACES = List.of(
            new StarterRaceInfo(
                    SpiderEvolution.SMALL_LESSER_TARATECT,
                    SpiderEvolution.SMALL_LESSER_TARATECT.getId(),
                    "Small Lesser Taratect",
                    "F",
                    "Extreme",
                    0xFF3333,
                    List.of("Poison Fang LV1", "Spider Thread LV3", "Night Vision LV9", "Poison Resistance LV1"),
                    "A remarkably weak spider born in the depths of the Elroe Labyrinth. Lowest of the low. Survival demands cunning over brute force."
            ),
            new StarterRaceInfo(
                    SnailEvolution.SMALL_LESSER_SNAIL,
                    SnailEvolution.SMALL_LESSER_SNAIL.getId(),
                    "Small Lesser Snail",
                    "F",
                    "Extreme",
                    0xFF3333,
                    List.of("Acid Attack LV5", "Acid Resistance LV5"),
                    "A remarkably weak snail born in the depths of the world. Lowest of the low. Survival demands cunning over brute force. A new Admin who call himself G show up out of nowhere and made this species."
            ),
            new StarterRaceInfo(
                    HumanEvolution.HUMAN,
                    "human",
                    "Human",
                    "D",
                    "Hard",
                    0xFF8C00,
                    List.of("None"),
                    "Humans are highly intelligent primates with the largest population among humanoid races. Unlike monsters, they are weak at birth \u2014 but through intelligence, cooperation, and high birth rates, they have become the dominant species of the world."
            ),
            new StarterRaceInfo(
                    VampireEvolution.VAMPIRE,
                    "vampire",
                    "Vampire",
                    "D",
                    "Hard",
                    0xFF8C00,
                    List.of("Vampire LV1", "Strength LV1"),
                    "Vampires are a mysterious humanoid race with pale skin and supernatural abilities. They possess high magic and resistance, with stats that grow faster than humans."
            ),
            new StarterRaceInfo(
                    GoblinEvolution.GOBLIN,
                    GoblinEvolution.GOBLIN.getId(),
                    "Goblin",
                    "E",
                    "Hard",
                    0xFF8C00,
                    List.of("None"),
                    "Goblins are a race of weak, sentient, humanoid monsters with a short lifespan. "
            ),
            new StarterRaceInfo(
                    EarthDragonEvolution.ELROE_KOLIFT,
                    EarthDragonEvolution.ELROE_KOLIFT.getId(),
                    "Elroe Kolift",
                    "D",
                    "Medium",
                    0xFF55AA,
                    List.of("Earth Wyrm LV1", "Terrain Nullification", "Stealth LV1", "Evasion LV1", "Night Vision LV5"),
                    "An Earth Dragon, a rare wyrm species dwelling in the Great Elroe Labyrinth. Has innate magic resistance and magic power. Currently in its weakest form."
            ),
            new StarterRaceInfo(
                    FireDragonEvolution.ELROE_GUNERUSH,
                    FireDragonEvolution.ELROE_GUNERUSH.getId(),
                    "Elroe Gunerush",
                    "D",
                    "Medium",
                    0xFF55AA,
                    List.of("Fire Wyrm LV1", "Swim LV1", "Hit LV1", "Heat Nullification"),
                    "Small fire wyrms with heat-resistant scales. The humble beginnings of the fire dragon lineage."
            ),
            // Pseudo-entry for Random mode
            new StarterRaceInfo(
                    null,
                    "random",
                    "Random",
                    "?",
                    "Unknown",
                    0xFFFFFF,
                    List.of("???"),
                    "A mysterious fate awaits. Your race, skills, and future will be chosen at random. Embrace the unknown \u2014 every rebirth is a gamble."
            )
    );

    /**
     * Get the raw Evolution list (excludes Random pseudo-entry).
     */
    public static List<Evolution> getStarterEvolutions() {
        // Walks STARTER_RACES in order, so the result keeps the display order: spider first, fire
        // dragon last.
        List<Evolution> evos = new ArrayList<>();
        for (StarterRaceInfo info : STARTER_RACES) {
            // Only the random pseudo-entry has a null evolution, so this yields seven evolutions.
            if (info.evolution != null) {
                evos.add(info.evolution);
            }
        }
        // A new mutable ArrayList on every call; changing it does not affect STARTER_RACES.
        return evos;
    }
}
