package com.aldeto.mod.core.evolution.penguin;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

/**
 * Sistema de crecimiento de estadísticas por nivel para Penguin
 */
public class PenguinGrowth extends RaceGrowth {

    // ------------------------------------
    // IMPLEMENTACIÓN DEL SISTEMA DE CRECIMIENTO
    // ------------------------------------

    /**
     * Obtiene el delta para Penguin.
     *
     * - Form 1 (ELROE_PECKATOT): valores base con variación aleatoria y bono cada 3 niveles (spd y atk).
     */
    public static StatDelta getGrowthDeltaInternal(PenguinEvolution penguinEvolution, int level, Random rand) {
        // This is an exhaustive switch with no default, so each new PenguinEvolution constant
        // needs its own case.
        return switch (penguinEvolution) {
            case ELROE_PECKATOT -> getElroePeckatotDelta(level, rand);
        };
    }

    /**
     * Obtiene el delta base para Penguin.
     * Siempre devuelve un StatDelta vacío.
     */
    public static StatDelta getDelta1(PenguinEvolution evo) {
        return switch (evo) {
            // All nine fields are zero, in the order hp, mp, spY, spR, atk, def, mag, res, spd.
            case ELROE_PECKATOT -> new StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0);
        };
    }

    // ------------------------------------
    // FORMAS BREVES
    // ------------------------------------

    /**
     * Elroe Peckatot - Form 1
     */
    private static StatDelta getElroePeckatotDelta(int level, Random rand) {
        // Valores base
        final double hpR = 5;
        final double mpR = 1.5;
        final double spYR = 4;
        final double spRR = 2.5;
        final double atkR = 2;
        final double defR = 1.5;
        final double magR = 1;
        final double resR = 1;
        final double spdR = 3.5;

        // The int cast truncates. For example, hp is 5 × [0.8, 1.2), which is [4, 6), giving 4 or
        // 5. spd is 3.5 × [0.8, 1.2), which is [2.8, 4.2), giving 2 to 4. mp, spR and def always
        // give 1, 2 and 1.
        int hp = (int)(hpR * roll(0.8, 1.2, rand));
        int mp = (int)(mpR * roll(0.8, 1.2, rand));
        int spY = (int)(spYR * roll(0.8, 1.2, rand));
        int spR = (int)(spRR * roll(0.8, 1.2, rand));
        int atk = (int)(atkR * roll(0.8, 1.2, rand));
        int def = (int)(defR * roll(0.8, 1.2, rand));
        int mag = (int)(magR * roll(0.8, 1.2, rand));
        int res = (int)(resR * roll(0.8, 1.2, rand));
        int spd = (int)(spdR * roll(0.8, 1.2, rand));

        // Bono cada 3 niveles en spd y atk
        if (level % 3 == 0) {
            spd += 2;
            atk++;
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
