/*
 * Holds fixed skill tables for spider forms, filled once in a static block when the class loads.
 * One map holds starting skills and the other holds skills granted on reaching a form; each entry
 * pairs a skill id with a level. Both lookups return the stored immutable List.of list, or a
 * shared empty list for forms without an entry. The same skill id can appear in several forms'
 * lists at different levels, and this class neither merges nor compares them.
 */
package com.aldeto.mod.core.evolution.spider;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spider skill instances.
 * Skills are defined as skill ID + level.
 */
public class SpiderSkillInstances {

    // Base skills for each spider evolution stage
    private static final Map<SpiderEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();

    // Evolution bonuses applied when reaching that form
    private static final Map<SpiderEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        // Small Lesser Taratect skills
        BASE_SKILLS.put(SpiderEvolution.SMALL_LESSER_TARATECT, List.of(
                new RaceSkillInstances.SkillEntry("poison_fang", 1),
                new RaceSkillInstances.SkillEntry("spider_thread", 3),
                new RaceSkillInstances.SkillEntry("night_vision", 9),
                new RaceSkillInstances.SkillEntry("poison_resistance", 1)
        ));

        // Small Taratect skills (evolution bonuses)
        EVOLUTION_BONUSES.put(SpiderEvolution.SMALL_TARATECT, List.of(
                new RaceSkillInstances.SkillEntry("poison_fang", 4),
                new RaceSkillInstances.SkillEntry("spider_thread", 4),
                new RaceSkillInstances.SkillEntry("night_vision", 10),
                new RaceSkillInstances.SkillEntry("vision_expansion", 1),
                new RaceSkillInstances.SkillEntry("poison_resistance", 4)
        ));

        // Zoa Ele skills (evolution bonuses)
        EVOLUTION_BONUSES.put(SpiderEvolution.ZOA_ELE, List.of(
                new RaceSkillInstances.SkillEntry("spider_thread", 1),
                new RaceSkillInstances.SkillEntry("poison_fang", 1),
                new RaceSkillInstances.SkillEntry("rot_attack", 1),
                new RaceSkillInstances.SkillEntry("cutting_enhancement", 1),
                new RaceSkillInstances.SkillEntry("stealth", 1),
                new RaceSkillInstances.SkillEntry("silence", 1),
                new RaceSkillInstances.SkillEntry("shadow_magic", 1),
                new RaceSkillInstances.SkillEntry("poison_resistance", 1)
        ));

        // Lesser Taratect skills
        EVOLUTION_BONUSES.put(SpiderEvolution.LESSER_TARATECT, List.of(
                new RaceSkillInstances.SkillEntry("poison_fang", 5),
                new RaceSkillInstances.SkillEntry("spider_thread", 5),
                new RaceSkillInstances.SkillEntry("night_vision", 10),
                new RaceSkillInstances.SkillEntry("vision_expansion", 1),
                new RaceSkillInstances.SkillEntry("poison_resistance", 5)
        ));

        // Ede Saine skills (evolution bonuses)
        EVOLUTION_BONUSES.put(SpiderEvolution.EDE_SAINE, List.of(
                new RaceSkillInstances.SkillEntry("spider_thread", 5),
                new RaceSkillInstances.SkillEntry("poison_fang", 5),
                new RaceSkillInstances.SkillEntry("rot_attack", 5),
                new RaceSkillInstances.SkillEntry("cutting_enhancement", 5),
                new RaceSkillInstances.SkillEntry("stealth", 5),
                new RaceSkillInstances.SkillEntry("silence", 5),
                new RaceSkillInstances.SkillEntry("shadow_magic", 5),
                new RaceSkillInstances.SkillEntry("poison_resistance", 5)
        ));

        // Zana Horowa skills (evolution bonuses)
        EVOLUTION_BONUSES.put(SpiderEvolution.ZANA_HOROWA, List.of(
                new RaceSkillInstances.SkillEntry("immortality", 1)
        ));
        // ORTHOCADINAHT grants magic power skills at level 5; the form is offered only after the
        // magic-skill and stat checks in SpiderEvolution.
        EVOLUTION_BONUSES.put(SpiderEvolution.ORTHOCADINAHT, List.of(
                new RaceSkillInstances.SkillEntry("magic_power_operation", 5),
                new RaceSkillInstances.SkillEntry("magic_power_perception", 5)
        ));
        // QUEEN_TARATECT adds two new skills at level 1 and repeats none of the entries listed for
        // earlier forms.
        EVOLUTION_BONUSES.put(SpiderEvolution.QUEEN_TARATECT, List.of(
                new RaceSkillInstances.SkillEntry("kin_control", 1),
                new RaceSkillInstances.SkillEntry("egg_laying", 1)
        ));
    }

    /**
     * Gets the base skills for a given spider evolution stage.
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(SpiderEvolution evolution) {
        // Only SMALL_LESSER_TARATECT has base skills, so every other form, and a null key, gets
        // the empty list; HashMap accepts the null lookup, and the returned list cannot be
        // modified.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    /**
     * Gets additional skill bonuses provided when reaching an evolution.
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(SpiderEvolution evolution) {
        // The forms with bonus entries are SMALL_TARATECT, ZOA_ELE, LESSER_TARATECT, EDE_SAINE,
        // ZANA_HOROWA, ORTHOCADINAHT and QUEEN_TARATECT. Any other form, such as TARATECT or
        // ARACHNE, gets the empty list.
        return EVOLUTION_BONUSES.getOrDefault(evolution, List.of());
    }
}
