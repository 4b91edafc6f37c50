package com.aldeto.mod.core.evolution.penguin;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceTitles;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sistema de títulos de evolución para Penguin
 * Contiene los requisitos de cada evolución
 */
public class PenguinTitles extends RaceTitles {
    /**
     * Obtiene los requisitos de una evolución.
     *
     * Las evoluciones de Penguin no tienen requisitos, así que
     * siempre devuelve un conjunto vacío.
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        // A PenguinEvolution gets the shared immutable empty set. Anything else, including null,
        // gets a new mutable empty HashSet.
        if (evolution instanceof PenguinEvolution) {
            return Collections.emptySet();
        }
        return new HashSet<>();
    }
}
