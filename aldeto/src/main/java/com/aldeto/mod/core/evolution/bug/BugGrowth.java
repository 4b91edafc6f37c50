package com.aldeto.mod.core.evolution.bug;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * Bug species growth patterns.
 * Defines stat growth per level for each Bug evolution.
 * 
 * <p>Design Philosophy:</p>
 * <ul>
 *   <li><b>F-Rank:</b> Low base stats, very slow, basic damage/resistance patterns</li>
 * </ul>
 */
public class BugGrowth extends RaceGrowth {

    /**
     * This switch has no default, so every BugEvolution constant needs its own growth case.
     */
    public static StatDelta getGrowthDeltaInternal(BugEvolution bugEvolution, int level, Random rand) {
        return switch (bugEvolution) {
            case ELROE_GASTRUCH -> getElroeGastruchDelta(level, rand);
        };
    }
    
    // ==================== F-RANK (ELROE GASTRUCH) ====================
    
    private static StatDelta getElroeGastruchDelta(int level, Random rand) {
        // Base growth - very minimal
        int deltaHP = 1;
        int deltaMP = 1;
        int deltaSPYellow = 1;
        int deltaSPRed = 1;
        
        // Combat stats - very slow growth
        int deltaAttack = 1;
        int deltaDefense = 1;
        int deltaMagic = 1;
        int deltaResistance = 1;
        int deltaSpeed = 1;
        
        // The order of random draws (this float, then the focus ints, then the rare-growth float)
        // fixes the result for a seeded Random. Reordering them changes every outcome.
        float roll = rand.nextFloat();
        
        // Alternate between physical and magical growth by level parity
        if (level % 2 == 0) {
            deltaAttack += 1;
            deltaDefense += 1;
        } else {
            deltaMagic += 1;
            deltaResistance += 1;
        }
        
        // Periodic enhancement
        if (level % 3 == 0 || roll < 0.2f) {
            int randomStat = rand.nextInt(3);
            switch (randomStat) {
                case 0 -> { // Decay focus
                    deltaMagic += 1 + rand.nextInt(2);
                    deltaResistance += 1;
                }
                case 1 -> { // Offense focus
                    deltaAttack += 1 + rand.nextInt(2);
                    deltaSpeed += 1;
                }
                case 2 -> { // Survival focus
                    deltaHP += 1;
                    deltaDefense += 1;
                    deltaSPYellow += 1;
                    deltaSPRed += 1;
                }
            }
        }
        
        // Small chance for rare growth
        if (rand.nextFloat() < 0.1f) {
            deltaMagic += 1;
            deltaResistance += 1;
            deltaMP += 1;
        }
        
        return new StatDelta(
            deltaHP, deltaMP, deltaSPYellow, deltaSPRed,
            deltaAttack, deltaDefense, deltaMagic, deltaResistance, deltaSpeed
        );
    }
}
