package com.aldeto.mod.core.evolution.penguin;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuración específica de skills para cada evolución de Penguin
 */
public class PenguinSkillInstances {

    /**
     * Both maps are written only in the static initializer and only read afterwards.
     */
    private static final Map<PenguinEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();
    private static final Map<PenguinEvolution, List<RaceSkillInstances.SkillEntry>> EVOLUTION_BONUSES = new HashMap<>();

    static {
        // ELROE_PECKATOT - 4 skills base
        BASE_SKILLS.put(PenguinEvolution.ELROE_PECKATOT, List.of(
                new RaceSkillInstances.SkillEntry("poison_attack", 3),
                new RaceSkillInstances.SkillEntry("evasion", 1),
                new RaceSkillInstances.SkillEntry("night_vision", 8),
                new RaceSkillInstances.SkillEntry("poison_resistance", 3)
        ));
        // Bonus: ninguno
    }

    /**
     * Obtiene las instancias de skills por defecto
     */
    public static RaceSkillInstances getDefault() {
        // Each call builds a new anonymous instance that overrides nothing.
        return new RaceSkillInstances() {
            // Solo usa la implementación por defecto
        };
    }

    /**
     * Obtiene las skills base de una evolución
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(PenguinEvolution evolution) {
        // An evolution with no entry gets an empty immutable list. The stored lists are immutable
        // too.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    /**
     * Obtiene las skills bonus de una evolución
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(PenguinEvolution evolution) {
        // Nothing is put into EVOLUTION_BONUSES above, so this currently always returns an empty
        // list.
        return EVOLUTION_BONUSES.getOrDefault(evolution, List.of());
    }
}
