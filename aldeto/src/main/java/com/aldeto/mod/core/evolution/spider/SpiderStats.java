/*
 * Holds one fixed set of nine base stats for each spider evolution, plus a hasWikiData flag, and
 * maps SpiderEvolution values to those sets. Every instance is one of the public static constants
 * built once at class load. getStatsForEvolution only hands back those constants and never creates
 * new ones. The RaceStats getters return the constructor arguments unchanged, so every caller sees
 * identical numbers for a given evolution.
 */
package com.aldeto.mod.core.evolution.spider;

import com.aldeto.mod.core.evolution.RaceStats;

/**
 * Spider Evolution Stats Values for all Spider Evolutions
 */
public class SpiderStats implements RaceStats {
    /**
     * Final and set once; the constructor does no range checks, so zero or negative values would
     * be stored as given.
     */
    private final int baseHP;
    private final int baseMP;
    /**
     * Kept separate from baseSPRed because the two can differ: ARCH_TARATECT has 2898 yellow and
     * 2901 red, and ORIGIN_TARATECT has 89862 and 89856.
     */
    private final int baseSPYellow;
    private final int baseSPRed;
    private final int baseAttack;
    private final int baseDefense;
    private final int baseMagic;
    private final int baseResistance;
    private final int baseSpeed;
    private final boolean hasWikiData; // Indicates if stats are from wiki or estimated
    
    /**
     * The unlabelled constants below rely on this argument order. All nine stats are int, so
     * swapping two arguments compiles and silently swaps the stats.
     */
    public SpiderStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                      int baseAttack, int baseDefense, int baseMagic, int baseResistance,
                      int baseSpeed, boolean hasWikiData) {
        this.baseHP = baseHP;
        this.baseMP = baseMP;
        this.baseSPYellow = baseSPYellow;
        this.baseSPRed = baseSPRed;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagic = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed = baseSpeed;
        this.hasWikiData = hasWikiData;
    }
    
    /**
     * Each getter returns its field as stored, with no scaling or per-level adjustment in this
     * class.
     */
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
     * True for constants built from sourced figures; the ones passed false are marked Estimated
     * beside them.
     */
    public boolean hasWikiData() { return hasWikiData; }
    
    // Base form
    public static final SpiderStats SMALL_LESSER_TARATECT = new SpiderStats(
        26,  // HP
        26,  // MP
        26,  // Yellow SP
        26,  // Red SP
        8,   // Attack
        8,   // Defense
        8,   // Magic
        8,   // Resistance
        8,   // Speed
        true // Has wiki data
    );
    
    public static final SpiderStats LESSER_TARATECT = new SpiderStats(
        85,  // HP
        36,  // MP
        85,  // Yellow SP
        85,  // Red SP
        42,  // Attack
        42,  // Defense
        18,  // Magic
        18,  // Resistance
        42,  // Speed
        true // Has wiki data
    );
    
    /**
     * Nine-value shorthand in the same order as the labelled LESSER_TARATECT entry: HP, MP, yellow
     * SP, red SP, attack, defense, magic, resistance, speed, then the flag.
     */
    public static final SpiderStats SMALL_TARATECT = new SpiderStats(
        36, 36, 36, 36, 18, 18, 18, 18, 25, true
    );
    
    public static final SpiderStats TARATECT = new SpiderStats(
        220, 120, 210, 210, 140, 140, 90, 90, 90, false // Estimated
    );
    
    public static final SpiderStats GREAT_TARATECT = new SpiderStats(
        660, 440, 640, 640, 650, 610, 430, 430, 625, false // Estimated
    );
    
    public static final SpiderStats GREATER_TARATECT = new SpiderStats(
        950, 650, 920, 920, 980, 920, 650, 650, 950, false // Estimated
    );
    
    public static final SpiderStats ARCH_TARATECT = new SpiderStats(
        2912, 2167, 2898, 2901, 2811, 2808, 2187, 2199, 2851, true
    );
    
    public static final SpiderStats QUEEN_TARATECT = new SpiderStats(
        8971, 8012, 8455, 8467, 8846, 8839, 7992, 7991, 8810, true
    );
    
    // Poison line
    public static final SpiderStats SMALL_POISON_TARATECT = new SpiderStats(
        56, 56, 56, 56, 38, 38, 27, 27, 40, true
    );
    
    public static final SpiderStats POISON_TARATECT = new SpiderStats(
        200, 110, 190, 190, 170, 100, 85, 80, 100, false // Estimated
    );
    
    public static final SpiderStats GREAT_POISON_TARATECT = new SpiderStats(
        620, 525, 605, 605, 610, 570, 545, 525, 645, false // Estimated
    );
    
    /**
     * Declared after GREAT_POISON_TARATECT, but the lookup switch matches by name, so declaration
     * order has no effect on which stats are returned.
     */
    public static final SpiderStats LESSER_POISON_TARATECT = new SpiderStats(
        80, 40, 75, 75, 55, 30, 25, 25, 42, false // Estimated
    );
    
    public static final SpiderStats GREATER_POISON_TARATECT = new SpiderStats(
        900, 800, 880, 880, 900, 880, 850, 820, 920, false // Estimated
    );
    
    public static final SpiderStats ZOA_ELE = new SpiderStats(
        200, 200, 200, 200, 100, 100, 100, 100, 100, true
    );
    
    /**
     * Every value is exactly four times ZOA_ELE's: 200 becomes 800 and 100 becomes 400.
     */
    public static final SpiderStats EDE_SAINE = new SpiderStats(
        800, 800, 800, 800, 400, 400, 400, 400, 400, true
    );
    
    public static final SpiderStats ZANA_HOROWA = new SpiderStats(
        4293, 3292, 2873, 2873, 2833, 2904, 2599, 2545, 2361, true
    );
    
    public static final SpiderStats ARACHNE = new SpiderStats(
        38111, 44024, 33557, 33557, 35799, 35682, 42170, 42068, 41063, true
    );
    
    public static final SpiderStats ORTHOCADINAHT = new SpiderStats(
        880, 1000, 900, 900, 860, 880, 980, 950, 900, false // Estimated
    );
    
    /**
     * The largest figures in the table, around 90,000, are still far below the int limit, so the
     * int fields hold every value here.
     */
    public static final SpiderStats ORIGIN_TARATECT = new SpiderStats(
        90098, 87655, 89862, 89856, 90021, 89997, 87504, 87489, 89518, true
    );
    
    // Puppet line (estimated)
    public static final SpiderStats PUPPET_TARATECT = new SpiderStats(
        9800, 10200, 9600, 9600, 11000, 10800, 9500, 9500, 11200, false // Estimated
    );
    
    // Mob stats
    public static final SpiderStats MINIMUM_LESSER_HORO_NEIA = new SpiderStats(
        3, 3, 3, 3, 3, 3, 3, 3, 3, true
    );
    
    /**
     * Get stats for a specific evolution
     */
    public static SpiderStats getStatsForEvolution(SpiderEvolution evolution) {
        // Each of the 21 cases returns the constant of the same name, covering every constant
        // defined above. An enum value added later without a case still compiles and gets the base
        // form. A null argument throws NullPointerException from the switch before default is
        // reached.
        return switch (evolution) {
            case SMALL_LESSER_TARATECT -> SMALL_LESSER_TARATECT;
            case LESSER_TARATECT -> LESSER_TARATECT;
            case SMALL_TARATECT -> SMALL_TARATECT;
            case TARATECT -> TARATECT;
            case GREAT_TARATECT -> GREAT_TARATECT;
            case GREATER_TARATECT -> GREATER_TARATECT;
            case ARCH_TARATECT -> ARCH_TARATECT;
            case QUEEN_TARATECT -> QUEEN_TARATECT;
            case SMALL_POISON_TARATECT -> SMALL_POISON_TARATECT;
            case POISON_TARATECT -> POISON_TARATECT;
            case GREAT_POISON_TARATECT -> GREAT_POISON_TARATECT;
            case LESSER_POISON_TARATECT -> LESSER_POISON_TARATECT;
            case GREATER_POISON_TARATECT -> GREATER_POISON_TARATECT;
            case ZOA_ELE -> ZOA_ELE;
            case EDE_SAINE -> EDE_SAINE;
            case ZANA_HOROWA -> ZANA_HOROWA;
            case ARACHNE -> ARACHNE;
            case ORTHOCADINAHT -> ORTHOCADINAHT;
            case ORIGIN_TARATECT -> ORIGIN_TARATECT;
            case PUPPET_TARATECT -> PUPPET_TARATECT;
            case MINIMUM_LESSER_HORO_NEIA -> MINIMUM_LESSER_HORO_NEIA;
            // Any other evolution falls back to the base form
            default -> SMALL_LESSER_TARATECT;
        };
    }
}
