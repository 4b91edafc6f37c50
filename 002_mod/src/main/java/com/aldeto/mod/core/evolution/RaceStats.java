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

/**
 * Base values for the nine stats of one evolution.
 */
public interface RaceStats {
    int getBaseHP();
    int getBaseMP();
    int getBaseSPYellow();
    int getBaseSPRed();
    int getBaseAttack();
    int getBaseDefense();
    int getBaseMagic();
    int getBaseResistance();
    int getBaseSpeed();
    
    static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand) {
        // Uses a null className and a false ogre flag.
        return getStatsForEvolution(evolution, rand, null);
    }

    /**
     * Class-aware variant. The {@code className} may be null.
     */
    static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand, String className) {
        return getStatsForEvolution(evolution, rand, className, false);
    }

    /**
     * Full variant with the OGRE magic capability flag.
     * Falls back to the Small Lesser Taratect stats for unhandled evolutions.
     */
    static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand, String className,
                                          boolean ogreMagicCapable) {
        // Only the human, goblin and earth dragon branches use rand. Only goblins use className
        // and the ogre flag. The first matching branch wins.
        if (evolution instanceof SpiderEvolution spiderEvo) {
            return SpiderStats.getStatsForEvolution(spiderEvo);
        }
        if (evolution instanceof HumanEvolution humanEvo) {
            return HumanStats.getStatsForEvolution(humanEvo, rand);
        }
        if (evolution instanceof GoblinEvolution goblinEvo) {
            return GoblinStats.getStatsForEvolution(goblinEvo, rand, className, ogreMagicCapable);
        }
        if (evolution instanceof FrogEvolution frogEvo) {
            return FrogStats.getStatsForEvolution(frogEvo);
        }
        if (evolution instanceof SnakeEvolution snakeEvo) {
            return SnakeStats.getStatsForEvolution(snakeEvo);
        }
        if (evolution instanceof RandanelEvolution randanelEvo) {
            return RandanelStats.getStatsForEvolution(randanelEvo);
        }
        if (evolution instanceof EarthDragonEvolution earthDragonEvo) {
            return EarthDragonStats.getStatsForEvolution(earthDragonEvo, rand);
        }
        if (evolution instanceof BugEvolution bugEvo) {
            return BugStats.getStatsForEvolution(bugEvo);
        }
        if (evolution instanceof CentipedeEvolution centipedeEvo) {
            return CentipedeStats.getStatsForEvolution(centipedeEvo);
        }
        if (evolution instanceof SnailEvolution snailEvo) {
            return SnailStats.getStatsForEvolution(snailEvo);
        }
        if (evolution instanceof BeeEvolution beeEvo) {
            return BeeStats.getStatsForEvolution(beeEvo);
        }
        // Future species: add branches

        return SpiderStats.getStatsForEvolution(SpiderEvolution.SMALL_LESSER_TARATECT);
    }
}
