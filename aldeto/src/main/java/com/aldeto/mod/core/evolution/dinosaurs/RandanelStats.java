/*
 * Holds the fixed base stats of each Randanel stage as enum constants implementing RaceStats.
 * RandanelEvolution.getStats reaches them through getStatsForEvolution, which maps each stage to
 * its stats constant.
 */
package com.aldeto.mod.core.evolution.dinosaurs;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * RandanelStats — base stats for every evolution stage of Elroe Randanel.
 * Currently only the base form exists.
 */
public enum RandanelStats implements RaceStats {
    // HP  MP  SP(Y) SP(R)  STR DEF INT MDEF  SPD
    ELROE_RANDANEL(125, 25, 125, 105, 78, 65, 22, 34, 77);

    private final int baseHP;
    private final int baseMP;
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;

    /**
     * Argument order must match the header above the constant: HP, MP, yellow SP, red SP, attack,
     * defense, magic, resistance, speed. ELROE_RANDANEL thus gets attack 78 and speed 77.
     */
    RandanelStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                  int baseAttack, int baseDefense, int baseMagic,
                  int baseResistance, int baseSpeed) {
        this.baseHP         = baseHP;
        this.baseMP         = baseMP;
        this.baseSPYellow   = baseSPYellow;
        this.baseSPRed      = baseSPRed;
        this.baseAttack     = baseAttack;
        this.baseDefense    = baseDefense;
        this.baseMagic      = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed      = baseSpeed;
    }

    /**
     * The getters return the constructor values unchanged; nothing here scales them by level.
     */
    @Override public int getBaseHP()         { return baseHP; }
    @Override public int getBaseMP()         { return baseMP; }
    @Override public int getBaseSPYellow()   { return baseSPYellow; }
    @Override public int getBaseSPRed()      { return baseSPRed; }
    @Override public int getBaseAttack()     { return baseAttack; }
    @Override public int getBaseDefense()    { return baseDefense; }
    @Override public int getBaseMagic()      { return baseMagic; }
    @Override public int getBaseResistance() { return baseResistance; }
    @Override public int getBaseSpeed()      { return baseSpeed; }

    // ==================== STATIC HELPER ====================

    public static RandanelStats getStatsForEvolution(RandanelEvolution evolution) {
        // Switch expression over the enum with no default: a new RandanelEvolution constant fails
        // to compile until it is mapped here, so no stage can be left without stats.
        return switch (evolution) {
            case ELROE_RANDANEL -> ELROE_RANDANEL;
        };
    }
}
