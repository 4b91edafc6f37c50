package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bee.BeeSkillInstances;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.bug.BugSkillInstances;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeSkillInstances;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelSkillInstances;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonSkillInstances;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.frog.FrogSkillInstances;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinSkillInstances;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.human.HumanSkillInstances;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeySkillInstances;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snail.SnailSkillInstances;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeSkillInstances;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderSkillInstances;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * Dispatcher for all race skill instances.
 * Routes skill queries to the appropriate species file based on evolution.
 *
 * To add a new species:
 * 1. Create a new file for the species (e.g., GoblinSkillInstances.java)
 * 2. Add a new branch in EvolutionRegistry.getBaseSkills() and getEvolutionBonuses()
 */
public interface RaceSkillInstances {
    /**
     * A skill name paired with the level it is granted at.
     */
    record SkillEntry(String name, int level) {}

    /**
     * In EvolutionRegistry, families are checked in order and the first matching branch wins. A
     * null or unhandled evolution gets an empty, immutable list.
     */
    static List<SkillEntry> getBaseSkills(Evolution evolution) {
        // The dispatch lives in EvolutionRegistry, where add-ons hook in their own races.
        return EvolutionRegistry.getBaseSkills(evolution);
    }

    /**
     * Get evolution-specific bonus skills — the abilities an evolved form gains beyond its species.
     */
    static List<SkillEntry> getEvolutionBonuses(Evolution evolution) {
        // The dispatch lives in EvolutionRegistry, where add-ons hook in their own races.
        return EvolutionRegistry.getEvolutionBonuses(evolution);
    }

    /** Grant an evolution's base skills to the player's data. */
    static void grantBaseSkills(Evolution evolution, PlayerSpiderData data) {
        // Skills are granted in list order, and an empty list grants nothing. What happens when a
        // name is already held is up to addSkill.
        getBaseSkills(evolution).forEach(e -> data.addSkill(e.name(), e.level()));
    }

    /** Grant an evolution's bonus skills to the player's data. */
    static void grantEvolutionBonuses(Evolution evolution, PlayerSpiderData data) {
        // Called on its own, this grants only the bonus skills. The base skills need a separate
        // grantBaseSkills call.
        getEvolutionBonuses(evolution).forEach(e -> data.addSkill(e.name(), e.level()));
    }

    // ==================== SKILL MODE NAMES ====================
    // Mode names come from each skill's getModes(player); "Default" when it has none.

    static List<String> getModeNames(String skillName) {
        // Looks modes up with a null player.
        return getModeNames(skillName, null);
    }

    /**
     * Never returns an empty list. An unknown skill and a skill with no modes both yield a single
     * "Default", so index 0 is always valid. The player, possibly null, is passed straight to
     * getModes.
     */
    static List<String> getModeNames(String skillName, Player player) {
        return SkillManager.getSkill(skillName)
                .map(skill -> {
                    List<String> modes = skill.getModes(player);
                    return modes.isEmpty() ? List.of("Default") : modes;
                })
                .orElse(List.of("Default"));
    }

    static String getModeName(String skillName, int modeIndex) {
        return getModeName(skillName, modeIndex, null);
    }

    /**
     * Gets mode name for a skill by index. Index is 1-based (1 = first mode) and clamped to the
     * available modes. Returns "Default" if the skill is not found or has no modes.
     */
    static String getModeName(String skillName, int modeIndex, Player player) {
        List<String> modes = getModeNames(skillName, player);
        // The 1-based index is clamped into range. With three modes, 0 or any negative maps to the
        // first mode and 5 maps to the third. Because the list is never empty, the upper bound is
        // at least 0.
        int index = Math.max(0, Math.min(modeIndex - 1, modes.size() - 1));
        return modes.get(index);
    }

    static int getMaxModes(String skillName) {
        return getMaxModes(skillName, null);
    }

    /**
     * Gets the maximum number of modes for a skill.
     */
    static int getMaxModes(String skillName, Player player) {
        // Always at least 1, since an unknown or mode-less skill still reports "Default".
        return getModeNames(skillName, player).size();
    }
}
