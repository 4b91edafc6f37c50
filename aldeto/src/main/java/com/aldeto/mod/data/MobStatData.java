/*
 * Holds a public name-keyed map of MobStats, each an immutable set of base values fixed in the
 * constructor; the map starts empty and this class never fills it.
 */
package com.aldeto.mod.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for mob statistical data.
 */
public class MobStatData {
    /**
     * A plain HashMap, not synchronized, whose get returns null for a name never put, so readers
     * must handle missing mobs.
     */
    public static final Map<String, MobStats> MOB_STATS = new HashMap<>();

    public static class MobStats {
        public final String name;
        public final String race;
        public final int baseLevel;
        public final int baseHP;
        public final int baseMP;
        public final int baseDEF;
        public final int baseSP;

        public MobStats(String name, String race, int baseLevel, int baseHP, int baseMP, int baseDEF, int baseSP) {
            this.name = name;
            this.race = race;
            this.baseLevel = baseLevel;
            this.baseHP = baseHP;
            this.baseMP = baseMP;
            this.baseDEF = baseDEF;
            this.baseSP = baseSP;
        }
    }
}
