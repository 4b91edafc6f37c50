package com.aldeto.mod.core.evolution.snakes;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * Snake race stats - Elroe Baladorado and related evolutions
 */
public class SnakeStats implements RaceStats {

    /**
     * All fields are final, so one shared instance per form can be handed to every caller.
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
     * Constructor
     * @param baseHP base health points
     * @param baseMP base mana points
     * @param baseSPYellow base yellow stamina
     * @param baseSPRed base red stamina
     * @param baseAttack base attack
     * @param baseDefense base defense
     * @param baseMagic base magic
     * @param baseResistance base resistance
     * @param baseSpeed base speed
     */
    public SnakeStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                      int baseAttack, int baseDefense, int baseMagic,
                      int baseResistance, int baseSpeed) {
        // Values are stored as given, with no range check; negatives are accepted.
        this.baseHP = baseHP;
        this.baseMP = baseMP;
        this.baseSPYellow = baseSPYellow;
        this.baseSPRed = baseSPRed;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagic = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed = baseSpeed;
    }

    /**
     * For ELROE_BALADORADO these return HP 350, MP 100, yellow and red stamina 350, attack and
     * defense 320, magic 100, resistance 280 and speed 300.
     */
    @Override public int getBaseHP() { return baseHP; }
    @Override public int getBaseMP() { return baseMP; }
    @Override public int getBaseSPYellow() { return baseSPYellow; }
    @Override public int getBaseSPRed() { return baseSPRed; }
    @Override public int getBaseAttack() { return baseAttack; }
    @Override public int getBaseDefense() { return baseDefense; }
    @Override public int getBaseMagic() { return baseMagic; }
    @Override public int getBaseResistance() { return baseResistance; }
    @Override public int getBaseSpeed() { return baseSpeed; }

    // Elroe Baladorado: fast C-rank predator, balanced between power and speed
    public static final SnakeStats ELROE_BALADORADO = new SnakeStats(
            350,  100,  350, 350,
            320,  320,  100,
            280,  300
    );

    /**
     * Returns the shared constant, not a copy. No default branch, so a new SnakeEvolution needs a
     * case here to compile.
     */
    public static SnakeStats getStatsForEvolution(SnakeEvolution evolution) {
        return switch (evolution) {
            case ELROE_BALADORADO -> ELROE_BALADORADO;
        };
    }
}
