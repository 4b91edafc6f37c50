/*
 * Describes a creature form's nine starting stats and chooses the stats object for an evolution.
 * The two shorter getStatsForEvolution overloads fill in defaults, a null class name and then a
 * false OGRE flag, and pass through to the four-argument form. That form hands the whole choice to
 * EvolutionRegistry, so the implementation returned and any use of rand are decided there.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bee.BeeStats;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.bug.BugStats;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeStats;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelStats;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonStats;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.frog.FrogStats;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinStats;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.human.HumanStats;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snail.SnailStats;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeStats;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderStats;

import net.minecraft.util.RandomSource;

public interface RaceStats {
    /**
     * The nine getters line up with the nine StatDelta components used for level-up growth in
     * RaceGrowth: hp, mp, spY, spR, atk, def, mag, res and spd.
     */
    int getBaseHP();
    int getBaseMP();
    int getBaseSPYellow();
    int getBaseSPRed();
    int getBaseAttack();
    int getBaseDefense();
    int getBaseMagic();
    int getBaseResistance();
    int getBaseSpeed();
    
    /**
     * Same as calling the four-argument variant with className null and ogreMagicCapable false,
     * through the three-argument overload.
     */
    static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand) {
        return getStatsForEvolution(evolution, rand, null);
    }

    /**
     * Class-aware variant. The {@code className} may be null.
     */
    static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand, String className) {
        // Passes false for the OGRE magic flag, so only callers of the four-argument form can turn
        // it on.
        return getStatsForEvolution(evolution, rand, className, false);
    }

    /**
     * Full variant with the OGRE magic capability flag.
     * Falls back to the Small Lesser Taratect stats for unhandled evolutions.
     */
    static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand, String className,
                                          boolean ogreMagicCapable) {
        // The dispatch lives in EvolutionRegistry, where add-ons hook in their own races.
        return EvolutionRegistry.getStatsForEvolution(evolution, rand, className, ogreMagicCapable);
    }
}
