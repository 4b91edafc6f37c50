/*
 * Records which titles a player must hold before evolving into a given snail form. The table is
 * filled once in a static block and currently has one entry: "Ruler of Gluttony" for
 * CORN_CARAPACE_PRINCESS. Lookups answer both single-form and from-current-form queries.
 */
package com.aldeto.mod.core.evolution.snail;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 蜗牛族称号系统 - 处理进化要求
 */
public class SnailTitles extends RaceTitles {

    // 进化形态 -> 所需称号
    private static final Map<SnailEvolution, Set<String>> EVOLUTION_REQUIREMENTS = new HashMap<>();

    static {
        // 玉米甲壳公主需要暴食支配者称号
        Set<String> arachneReqs = new HashSet<>();
        arachneReqs.add("Ruler of Gluttony");
        EVOLUTION_REQUIREMENTS.put(SnailEvolution.CORN_CARAPACE_PRINCESS, arachneReqs);
    }

    /**
     * 获取指定进化形态的称号要求
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // 类型检查：只有 SnailEvolution 才能使用这个方法
        if (!(evolution instanceof SnailEvolution snailEvo)) {
            // Non-snail evolutions get a new empty set rather than null, so callers can iterate
            // without a null check.
            return new HashSet<>();
        }
        return EVOLUTION_REQUIREMENTS.getOrDefault(snailEvo, new HashSet<>());
    }

    /**
     * 获取从当前形态到指定形态所需的称号要求
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution, Evolution current) {
        // Builds a new set and copies the single-argument result into it, so the returned set is
        // the caller's own to modify.
        Set<String> requirements = new HashSet<>();

        if (evolution instanceof SnailEvolution snailEvo) {
            requirements.addAll(getEvolutionRequirements(snailEvo));
        }

        return requirements;
    }

    /**
     * 检查是否有进化要求
     */
    public static boolean hasEvolutionRequirements(Evolution evolution) {
        // The instanceof test short-circuits, so only snail forms reach the map lookup, and a null
        // evolution simply yields false.
        return evolution instanceof SnailEvolution && EVOLUTION_REQUIREMENTS.containsKey(evolution);
    }
}
