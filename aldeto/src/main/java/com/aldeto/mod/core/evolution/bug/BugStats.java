package com.aldeto.mod.core.evolution.bug;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * Base stats for each Bug evolution.
 * 
 * <p>Design Philosophy:</p>
 * <ul>
 *   <li><b>F-Rank:</b> Very low stats, basic combat capabilities</li>
 * </ul>
 * 
 * <p><b>Stats:</b></p>
 * <ul>
 *   <li><b>HP:</b> Health/durability</li>
 *   <li><b>MP:</b> Magic pool for decay abilities</li>
 *   <li><b>SP Yellow:</b> Stamina before exhaustion</li>
 *   <li><b>SP Red:</b> Stamina before critical exhaustion</li>
 *   <li><b>Attack:</b> Physical damage dealt (including rot attacks)</li>
 *   <li><b>Defense:</b> Physical damage reduction</li>
 *   <li><b>Magic:</b> Magical damage and ability effectiveness</li>
 *   <li><b>Resistance:</b> Magical damage reduction and decay resistance</li>
 *   <li><b>Speed:</b> Movement speed</li>
 * </ul>
 */
public class BugStats implements RaceStats {
    
    /**
     * The fields are final, so each stats object is fixed once built. Shared constants such as
     * ELROE_GASTRUCH can be handed out without copying.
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
     * Values are stored exactly as given, with no range or ordering checks between them. For
     * example, SP Red is not checked against SP Yellow.
     */
    public BugStats(int hp, int mp, int spYellow, int spRed,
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

    // ==================== F-RANK (ELROE GASTRUCH) ====================
    // Low stats but decent resistance and rot abilities
    
    public static final BugStats ELROE_GASTRUCH = new BugStats(
        8,   // HP
        3,   // MP
        5,   // SP Yellow
        5,   // SP Red
        4,   // Attack
        4,   // Defense
        3,   // Magic (slightly higher for rot)
        3,   // Resistance (slightly higher for conditions)
        1    // Speed
    );

    /**
     * Gets the stats configuration for a specific evolution.
     * 
     * @param evo The bug evolution
     * @return Stats instance with base values for that evolution
     */
    public static BugStats getStatsForEvolution(BugEvolution evo) {
        // Returns the same shared constant every time. The switch must cover every BugEvolution,
        // so a new constant without a case will not compile.
        return switch (evo) {
            case ELROE_GASTRUCH -> ELROE_GASTRUCH;
        };
    }
}
