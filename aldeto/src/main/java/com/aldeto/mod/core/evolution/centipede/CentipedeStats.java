package com.aldeto.mod.core.evolution.centipede;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * Base stats for each Centipede evolution.
 * 
 * <p>Design Philosophy:</p>
 * <ul>
 *   <li><b>F-Rank:</b> Low stats overall, except speed, which is their key advantage</li>
 * </ul>
 * 
 * <p><b>Stats:</b></p>
 * <ul>
 *   <li><b>HP:</b> Health/durability</li>
 *   <li><b>MP:</b> Magic pool for abilities</li>
 *   <li><b>SP Yellow:</b> Stamina before exhaustion</li>
 *   <li><b>SP Red:</b> Stamina before critical exhaustion</li>
 *   <li><b>Attack:</b> Physical damage dealt</li>
 *   <li><b>Defense:</b> Physical damage reduction</li>
 *   <li><b>Magic:</b> Magical damage and ability effectiveness</li>
 *   <li><b>Resistance:</b> Magical damage reduction</li>
 *   <li><b>Speed:</b> Movement speed</li>
 * </ul>
 */
public class CentipedeStats implements RaceStats {
    
    /**
     * The fields are final, so each stats object is fixed once built. Shared constants such as
     * ELROE_FERECT can be handed out without copying.
     */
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
     * Values are stored exactly as given, with no range checks. ELROE_FERECT uses a speed of 90
     * against single or low double digits for everything else.
     */
    public CentipedeStats(int hp, int mp, int spYellow, int spRed,
                             int attack, int defense, int magic, int resistance,
                             int speed) {
        this.baseHP = hp;
        this.baseMP = mp;
        this.baseSPYellow = spYellow;
        this.baseSPRed = spRed;
        this.baseAttack = attack;
        this.baseDefense = defense;
        this.baseMagic = magic;
        this.baseResistance = resistance;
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

    // ==================== F-RANK (ELROE FERECT) ====================
    // Low stats but decent resistance and paralysis abilities, and ridiculously high speed
    
    public static final CentipedeStats ELROE_FERECT = new CentipedeStats(
        25,   // HP
        15,   // MP
        15,   // SP Yellow
        15,   // SP Red
        5,    // Attack
        5,    // Defense
        4,    // Magic (slightly higher for Paralyzing Poison)
        4,    // Resistance (slightly higher for halt resistance)
        90    // Speed (very high for finding and hunting prey)
    );

    /**
     * Gets the stats configuration for a specific evolution.
     * 
     * @param evo The centipede evolution
     * @return Stats instance with base values for that evolution
     */
    public static CentipedeStats getStatsForEvolution(CentipedeEvolution evo) {
        // Returns the same shared constant every time. The switch must cover every
        // CentipedeEvolution, so a new constant without a case will not compile.
        return switch (evo) {
            case ELROE_FERECT -> ELROE_FERECT;
        };
    }
}
