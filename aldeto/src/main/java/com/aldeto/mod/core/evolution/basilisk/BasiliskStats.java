/*
 * Stores the nine base stat values of a basilisk stage as an immutable RaceStats. Each stage has
 * one shared constant, which getStatsForEvolution selects. The nine fields follow the same order
 * as BasiliskGrowth's deltas: HP, MP, yellow SP, red SP, attack, defense, magic, resistance,
 * speed.
 */
package com.aldeto.mod.core.evolution.basilisk;

import com.aldeto.mod.core.evolution.RaceStats;

public class BasiliskStats implements RaceStats {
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
     * Argument order matters here, because all nine are plain ints and swapping two still
     * compiles.
     */
    public BasiliskStats(int hp, int mp, int spYellow, int spRed,
                            int atk, int def, int magic, int res, int speed) {
        this.baseHP = hp;
        this.baseMP = mp;
        this.baseSPYellow = spYellow;
        this.baseSPRed = spRed;
        this.baseAttack = atk;
        this.baseDefense = def;
        this.baseMagic = magic;
        this.baseResistance = res;
        this.baseSpeed = speed;
    }

    @Override
    public int getBaseHP() { return baseHP; }
    @Override
    public int getBaseMP() { return baseMP; }
    @Override
    public int getBaseSPYellow() { return baseSPYellow; }
    @Override
    public int getBaseSPRed() { return baseSPRed; }
    @Override
    public int getBaseAttack() { return baseAttack; }
    @Override
    public int getBaseDefense() { return baseDefense; }
    @Override
    public int getBaseMagic() { return baseMagic; }
    @Override
    public int getBaseResistance() { return baseResistance; }
    @Override
    public int getBaseSpeed() { return baseSpeed; }

    /**
     * Every lookup of this stage shares this one instance, which works because all its fields are
     * final.
     */
    public static final BasiliskStats ELROE_BASILISK = new BasiliskStats(
            138, 126, 46, 65, 58, 52, 108, 105, 58
    );

    /**
     * Unlike the switch expressions in BasiliskEvolution, this one has a default. A stage added
     * without a case therefore still compiles but throws at runtime.
     */
    public static BasiliskStats getStatsForEvolution(BasiliskEvolution evo) {
        return switch (evo) {
            case ELROE_BASILISK -> ELROE_BASILISK;
            default -> throw new IncompatibleClassChangeError();
        };
    }
}
