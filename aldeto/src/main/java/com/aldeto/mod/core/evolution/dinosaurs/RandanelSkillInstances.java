package com.aldeto.mod.core.evolution.dinosaurs;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RandanelSkillInstances {

    /**
     * Keyed by evolution id string. A stage whose id has no entry gets an empty list.
     */
    private static final Map<String, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS =
            new HashMap<>();

    static {
        // Base form — Active: PoisonFang(3) PoisonClaw(3) Cooperation(7)
        //               NightVision(6) PoisonResistance(3)
        BASE_SKILLS.put("elroe_randanel", List.of(
                new RaceSkillInstances.SkillEntry("poison_fang", 3),
                new RaceSkillInstances.SkillEntry("poison_claw", 3),
                new RaceSkillInstances.SkillEntry("cooperation", 7),
                new RaceSkillInstances.SkillEntry("night_vision", 6),
                new RaceSkillInstances.SkillEntry("poison_resistance", 3)
        ));
    }

    /**
     * Returns base skills for an evolution ID.
     * Only the base form (Elroe Randanel) is currently defined.
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(RandanelEvolution evolution) {
        // evolution must be non-null. The lookup goes through getId, so the map key must match the
        // id exactly.
        String id = evolution.getId();
        List<RaceSkillInstances.SkillEntry> skills = BASE_SKILLS.get(id);
        // List.of lists are immutable, so callers cannot alter the shared skill table.
        return skills != null ? skills : List.of();
    }

    /**
     * Returns evolution bonus skills. None are defined.
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(RandanelEvolution evolution) {
        return List.of();
    }

    /**
     * Returns a default skill instances object.
     */
    public static RaceSkillInstances getDefault() {
        // Builds a new anonymous instance on every call. Its body is empty and does not read
        // BASE_SKILLS.
        return new RaceSkillInstances() {
            // Uses the default implementations from RaceSkillInstances
        };
    }
}
