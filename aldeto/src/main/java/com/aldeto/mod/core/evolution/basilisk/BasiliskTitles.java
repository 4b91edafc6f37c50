/*
 * Answers title requirements for basilisk evolutions. No title is ever required, so every query
 * yields an empty set or false.
 */
package com.aldeto.mod.core.evolution.basilisk;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.HashSet;
import java.util.Set;

public class BasiliskTitles extends RaceTitles {

    // ========== 进化前置称号获取 ==========
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // 空实现
        return new HashSet<>();
    }

    /**
     * Ignores the current stage; the result depends only on the target.
     */
    public static Set<String> getEvolutionRequirements(Evolution targetEvo, Evolution currentEvo) {
        return getEvolutionRequirements(targetEvo);
    }

    /**
     * Matches getEvolutionRequirements, which always returns an empty set.
     */
    public static boolean hasEvolutionRequirements(Evolution evolution) {
        return false;
    }
}
