package com.aldeto.mod.core.evolution.centipede;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * Centipede species growth patterns.
 * Defines stat growth per level for each centipede evolution.
 * 
 * <p>Design Philosophy:</p>
 * <ul>
 *   <li><b>F-Rank:</b> Mostly low stats but very high speed growth</li>
 * </ul>
 */
public class CentipedeGrowth extends RaceGrowth {

    /**
     * This switch has no default, so every CentipedeEvolution constant needs its own growth case.
     */
    public static StatDelta getGrowthDeltaInternal(CentipedeEvolution centipedeEvolution, int level, Random rand) {
        return switch (centipedeEvolution) {
            case ELROE_FERECT -> getElroeFerectDelta(level, rand);
        };
    }
    
    // ==================== F-RANK (ELROE FERECT) ====================
    
    private static StatDelta getElroeFerectDelta(int level, Random rand) {
        // Base growth
        int deltaHP = 1;
        int deltaMP = 1;
        int deltaSPYellow = 1;
        int deltaSPRed = 1;
        
        // Combat stats
        int deltaAttack = 0;
        int deltaDefense = 0;
        int deltaMagic = 0;
        int deltaResistance = 0;
        int deltaSpeed = 3;
        
        // This single roll drives all three chance checks below. Because the thresholds nest, a
        // roll under 0.08 also passes the 0.15 and 0.30 checks.
        float roll = rand.nextFloat();
        
        // Speed grows every level
        deltaSpeed += 1 + rand.nextInt(2);
        
        // Periodic enhancement
        if (level % 3 == 0) {
            deltaHP += 1;
            deltaDefense += 1;
        }
        
        // Small chance for Magic stat to increase
        if (roll < 0.15f) {
            deltaMagic += 1;
            deltaResistance += 1;
        }
        
        // Chance for speed to increase
        if (level % 2 == 0 || roll < 0.30f) {
            deltaSpeed += 1 + rand.nextInt(2);
        }
        
        // Small chance for rare growth spurt
        if (roll < 0.08f) {
            deltaAttack += 1;
            deltaSpeed += 2;
        }
        
        return new StatDelta(
            deltaHP, deltaMP, deltaSPYellow, deltaSPRed,
            deltaAttack, deltaDefense, deltaMagic, deltaResistance, deltaSpeed
        );
    }
}
