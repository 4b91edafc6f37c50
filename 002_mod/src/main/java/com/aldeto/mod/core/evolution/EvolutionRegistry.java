package com.aldeto.mod.core.evolution;

import com.aldeto.mod.AldeToMod;

public class EvolutionRegistry {

    /**
     * Only writes a log line; it registers nothing and keeps no state.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering evolution system...");
    }
}
