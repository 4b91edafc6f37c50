/*
 * Holds nine immutable base stats for a human form and produces them per evolution. HIGH_HUMAN
 * always gets the shared HIGH_HUMAN_STATS constant, while every other form, and null, gets nine
 * values each built as 15 plus a draw from the RandomSource. The one-argument lookup derives its
 * seed from the evolution id's hashCode, or 0 for null, before delegating to the two-argument one.
 */
package com.aldeto.mod.core.evolution.human;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

public class HumanStats implements RaceStats {
    private final int baseHP, baseMP, baseSPYellow, baseSPRed;
    private final int baseAttack, baseDefense, baseMagic, baseResistance, baseSpeed;
    public HumanStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed, int baseAttack, int baseDefense, int baseMagic, int baseResistance, int baseSpeed) {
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
    public int getBaseHP() { return baseHP; }
    public int getBaseMP() { return baseMP; }
    public int getBaseSPYellow() { return baseSPYellow; }
    public int getBaseSPRed() { return baseSPRed; }
    public int getBaseAttack() { return baseAttack; }
    public int getBaseDefense() { return baseDefense; }
    public int getBaseMagic() { return baseMagic; }
    public int getBaseResistance() { return baseResistance; }
    public int getBaseSpeed() { return baseSpeed; }
    /**
     * Shared by every HIGH_HUMAN lookup, so both overloads return this same instance for it.
     */
    public static final HumanStats HIGH_HUMAN_STATS = new HumanStats(468, 248, 437, 437, 278, 273, 189, 178, 273);
    public static HumanStats generateRandomStats(RandomSource rand) {
        // Arguments go in constructor order, HP first and speed last, each from its own draw, so
        // the order of draws decides which stat gets which value.
        return new HumanStats(
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26),
                15 + rand.m_188503_(26)
        );
    }
    public static HumanStats getStatsForEvolution(HumanEvolution evolution) {
        // Equal ids give equal seeds, so the same evolution passes the same seed each time.
        long seed = evolution != null ? evolution.getId().hashCode() : 0L;
        return getStatsForEvolution(evolution, RandomSource.m_216335_(seed));
    }
    public static HumanStats getStatsForEvolution(HumanEvolution evolution, RandomSource rand) {
        if (evolution == null) {
            return generateRandomStats(rand);
        }
        if (evolution == HumanEvolution.HIGH_HUMAN) {
            return HIGH_HUMAN_STATS;
        }
        return generateRandomStats(rand);
    }
}
