package com.aldeto.mod.core.evolution.mouse;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * Sistema de crecimiento de estadísticas por nivel para Mouse
 */
public class MouseGrowth extends RaceGrowth {

    // ------------------------------------
    // IMPLEMENTACIÓN DEL SISTEMA DE CRECIMIENTO
    // ------------------------------------

    /**
     * Obtiene el delta para Mouse.
     *
     * - Form 1 (ELROE_GREYM): valores base con variación aleatoria y bono cada 3 niveles (spd y hp).
     */
    public static StatDelta getGrowthDeltaInternal(MouseEvolution mouseEvolution, int level, Random rand) {
        // This is an exhaustive switch with no default, so each new MouseEvolution constant needs
        // its own case.
        return switch (mouseEvolution) {
            case ELROE_GREYM -> getElroeGreymDelta(level, rand);
        };
    }

    /**
     * Obtiene el delta base para Mouse.
     * Siempre devuelve un StatDelta vacío.
     */
    public static StatDelta getDelta1(MouseEvolution evo) {
        return switch (evo) {
            // All nine fields are zero, in the order hp, mp, spY, spR, atk, def, mag, res, spd.
            case ELROE_GREYM -> new StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0);
        };
    }

    // ------------------------------------
    // FORMAS BREVES
    // ------------------------------------

    /**
     * Elroe Greym - Form 1
     */
    private static StatDelta getElroeGreymDelta(int level, Random rand) {
        // Valores base
        final double hpR = 2.0;
        final double mpR = 0.5;
        final double spYR = 2.0;
        final double spRR = 1.5;
        final double atkR = 1.0;
        final double defR = 1.0;
        final double magR = 0.5;
        final double resR = 0.5;
        final double spdR = 1.5;

        // The int cast truncates. For example, hp is 2.0 × [0.8, 1.2), which is [1.6, 2.4), giving
        // 1 or 2. spd is 1.5 × [0.8, 1.2), giving 1. For mp, mag and res, 0.5 × [0.8, 2.0) stays
        // below 1.0, so each yields 0.
        int hp = (int)(hpR * roll(0.8, 1.2, rand));
        int mp = (int)(mpR * roll(0.8, 2.0, rand));
        int spY = (int)(spYR * roll(0.8, 1.2, rand));
        int spR = (int)(spRR * roll(0.8, 1.2, rand));
        int atk = (int)(atkR * roll(0.8, 1.2, rand));
        int def = (int)(defR * roll(0.8, 1.2, rand));
        int mag = (int)(magR * roll(0.8, 2.0, rand));
        int res = (int)(resR * roll(0.8, 2.0, rand));
        int spd = (int)(spdR * roll(0.8, 1.2, rand));

        // Bono cada 3 niveles en spd y hp
        if (level % 3 == 0) {
            spd++;
            hp++;
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ------------------------------------
    // HELPERS
    // ------------------------------------

    private static double roll(double min, double max, Random rand) {
        // nextDouble is in [0, 1), so the result lies in [min, max) and never reaches max.
        return min + rand.nextDouble() * (max - min);
    }
}
