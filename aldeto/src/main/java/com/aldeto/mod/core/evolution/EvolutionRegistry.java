/*
 * Maps evolution ids and evolution objects to the race family that owns them, so callers can work
 * with any race without knowing which family class it belongs to. fromId turns a string into an
 * Evolution by asking each family's own fromId in turn. The stats, base-skill and bonus-skill
 * methods choose the family by the runtime type of the evolution and forward to that family's
 * Stats or SkillInstances class. The class keeps no fields, and each of the four lookup methods
 * covers the same set of families, so a new family needs a branch in every one of them.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.RaceSkillInstances.SkillEntry;
import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.basilisk.BasiliskSkillInstances;
import com.aldeto.mod.core.evolution.basilisk.BasiliskStats;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bee.BeeSkillInstances;
import com.aldeto.mod.core.evolution.bee.BeeStats;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.bug.BugSkillInstances;
import com.aldeto.mod.core.evolution.bug.BugStats;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeSkillInstances;
import com.aldeto.mod.core.evolution.centipede.CentipedeStats;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelSkillInstances;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelStats;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonSkillInstances;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonStats;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonSkillInstances;
import com.aldeto.mod.core.evolution.firedragon.FireDragonStats;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.fish.FishSkillInstances;
import com.aldeto.mod.core.evolution.fish.FishStats;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.frog.FrogSkillInstances;
import com.aldeto.mod.core.evolution.frog.FrogStats;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinSkillInstances;
import com.aldeto.mod.core.evolution.goblin.GoblinStats;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.human.HumanSkillInstances;
import com.aldeto.mod.core.evolution.human.HumanStats;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonSkillInstances;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonStats;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeySkillInstances;
import com.aldeto.mod.core.evolution.monkey.MonkeyStats;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseSkillInstances;
import com.aldeto.mod.core.evolution.mouse.MouseStats;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinSkillInstances;
import com.aldeto.mod.core.evolution.penguin.PenguinStats;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snail.SnailSkillInstances;
import com.aldeto.mod.core.evolution.snail.SnailStats;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeSkillInstances;
import com.aldeto.mod.core.evolution.snakes.SnakeStats;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderSkillInstances;
import com.aldeto.mod.core.evolution.spider.SpiderStats;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireSkillInstances;
import com.aldeto.mod.core.evolution.vampire.VampireStats;

import java.util.Collections;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * The table of all races: looks an evolution up by id, and dispatches the starting stats, base
 * skills and evolution bonus skills of an evolution to its family. Evolution.fromId,
 * RaceStats.getStatsForEvolution and RaceSkillInstances.getBaseSkills/getEvolutionBonuses all come
 * here, so an add-on that hooks these methods adds its own races everywhere.
 */
public class EvolutionRegistry {

    /**
     * Only writes a log line; it registers nothing and keeps no state.
     */
    public static void register() {
        // Writes one info line through the mod's shared logger. The lookups below read no fields,
        // so none of them depends on this method having run first.
        AldeToMod.LOGGER.info("Registering evolution system...");
    }

    /**
     * Finds the Evolution for an id by asking each family's fromId in turn. For example, an id
     * that only GoblinEvolution.fromId recognises gets null from the spider check, null from the
     * human check, and is returned by the third check. An id no family knows is passed to every
     * family before the method gives up.
     */
    public static Evolution fromId(String id) {
        // Null or empty ids return null without querying any family.
        if (id == null || id.isEmpty()) return null;
        
        // 蜘蛛族
        Evolution result = SpiderEvolution.fromId(id);
        // Families are tried in a fixed order and the first non-null result wins. An id known to
        // two families therefore always resolves to the earlier one, with spider tried first.
        if (result != null) return result;
        
        // 人类族
        result = HumanEvolution.fromId(id);
        // Human ids are tried second, so every human lookup first costs one spider lookup that
        // returns null.
        if (result != null) return result;
        
        // 哥布林族
        result = GoblinEvolution.fromId(id);
        if (result != null) return result;
        
        // 青蛙族
        result = FrogEvolution.fromId(id);
        if (result != null) return result;
        
        // 蛇族
        result = SnakeEvolution.fromId(id);
        if (result != null) return result;
        
        // 恐龙族
        result = RandanelEvolution.fromId(id);
        if (result != null) return result;
        
        // 土龙族
        result = EarthDragonEvolution.fromId(id);
        if (result != null) return result;
        
        // 火龙族
        result = FireDragonEvolution.fromId(id);
        if (result != null) return result;
        
        // 光龙族
        result = LightDragonEvolution.fromId(id);
        if (result != null) return result;
        
        // 蛊蛇族
        result = BasiliskEvolution.fromId(id);
        if (result != null) return result;
        
        // 甲虫族
        result = BugEvolution.fromId(id);
        if (result != null) return result;
        
        // 蜗牛族
        result = SnailEvolution.fromId(id);
        if (result != null) return result;
        
        // 蜈蚣族
        result = CentipedeEvolution.fromId(id);
        if (result != null) return result;
        
        // 猴族
        result = MonkeyEvolution.fromId(id);
        if (result != null) return result;
        
        // 蜜蜂族
        result = BeeEvolution.fromId(id);
        if (result != null) return result;
        
        // Penguin, mouse, vampire and fish are tried last, so they can only claim ids that no
        // earlier family recognises.
        result = PenguinEvolution.fromId(id);
        if (result != null) return result;
        
        result = MouseEvolution.fromId(id);
        if (result != null) return result;
        
        result = VampireEvolution.fromId(id);
        if (result != null) return result;
        
        // Fish is the final family asked. An id it also rejects falls through to the null return
        // below.
        result = FishEvolution.fromId(id);
        if (result != null) return result;
        
        // Unknown ids return null, so callers must check the result before use.
        return null;
    }

    /**
     * Full stats dispatch with the class context and the OGRE magic capability flag.
     * Falls back to the Small Lesser Taratect stats for unhandled evolutions.
     */
    public static RaceStats getStatsForEvolution(Evolution evolution, RandomSource rand, String className,
                                                 boolean ogreMagicCapable) {
        // Only the human, goblin, dragon and vampire branches use rand. Only goblins use className
        // and the ogre flag. The first matching branch wins.
        if (evolution instanceof SpiderEvolution spiderEvo) {
            // The spider branch passes only the evolution. The human branch below also passes
            // rand, so anything random in a human's starting stats is decided inside HumanStats,
            // not here.
            return SpiderStats.getStatsForEvolution(spiderEvo);
        }
        if (evolution instanceof HumanEvolution humanEvo) {
            // Human evolutions get the same rand the caller supplied. A caller that wants
            // repeatable results has to control that RandomSource itself.
            return HumanStats.getStatsForEvolution(humanEvo, rand);
        }
        if (evolution instanceof GoblinEvolution goblinEvo) {
            // The goblin branch is the only one that forwards className and ogreMagicCapable.
            // Changing those two arguments has no effect on the stats of any other family.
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
            // Earth, fire and light dragons are separate types with separate branches, and each
            // one is passed rand. They are not handled by one shared dragon check.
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
        if (evolution instanceof MonkeyEvolution monkeyEvo) {
            return MonkeyStats.getStatsForEvolution(monkeyEvo);
        }
        if (evolution instanceof FireDragonEvolution fireDragonEvo) {
            return FireDragonStats.getStatsForEvolution(fireDragonEvo, rand);
        }
        if (evolution instanceof LightDragonEvolution lightDragonEvo) {
            return LightDragonStats.getStatsForEvolution(lightDragonEvo, rand);
        }
        if (evolution instanceof BasiliskEvolution basiliskEvo) {
            return BasiliskStats.getStatsForEvolution(basiliskEvo);
        }
        if (evolution instanceof FishEvolution fishEvo) {
            return FishStats.getStatsForEvolution(fishEvo);
        }
        if (evolution instanceof MouseEvolution mouseEvo) {
            return MouseStats.getStatsForEvolution(mouseEvo);
        }
        if (evolution instanceof PenguinEvolution penguinEvo) {
            return PenguinStats.getStatsForEvolution(penguinEvo);
        }
        if (evolution instanceof VampireEvolution vampireEvo) {
            // Vampire is the last branch. A null evolution, or any type not matched above, fails
            // every instanceof and falls through to the Small Lesser Taratect spider stats instead
            // of returning null. Callers therefore always get a RaceStats for unknown input, but
            // one taken from the spider family.
            return VampireStats.getStatsForEvolution(vampireEvo, rand);
        }
        // Future species: add branches

        return SpiderStats.getStatsForEvolution(SpiderEvolution.SMALL_LESSER_TARATECT);
    }

    /**
     * Families are checked in order and the first matching branch wins. A null or unhandled
     * evolution fails every instanceof and gets an empty, immutable list.
     */
    public static List<SkillEntry> getBaseSkills(Evolution evolution) {
        // === SPIDER EVOLUTIONS ===
        if (evolution instanceof SpiderEvolution spiderEvo) {
            // The family's list is returned as it is, with no copy made here. Whether a caller may
            // change it depends on what that family class returns.
            return SpiderSkillInstances.getBaseSkills(spiderEvo);
        }

        // === HUMAN EVOLUTIONS ===
        if (evolution instanceof HumanEvolution humanEvo) {
            return HumanSkillInstances.getBaseSkills(humanEvo);
        }

        // === GOBLIN EVOLUTIONS ===
        if (evolution instanceof GoblinEvolution goblinEvo) {
            return GoblinSkillInstances.getBaseSkills(goblinEvo);
        }

        // === FROG EVOLUTIONS ===
        if (evolution instanceof FrogEvolution frogEvo) {
            // Frog base skills come before snake here, the same relative order as in fromId and
            // getStatsForEvolution.
            return FrogSkillInstances.getBaseSkills(frogEvo);
        }

        // === SNAKE EVOLUTIONS ===
        if (evolution instanceof SnakeEvolution snakeEvo) {
            return SnakeSkillInstances.getBaseSkills(snakeEvo);
        }

        // === RANDANEL EVOLUTIONS ===
        if (evolution instanceof RandanelEvolution randanelEvo) {
            return RandanelSkillInstances.getBaseSkills(randanelEvo);
        }

        // === EARTH DRAGON EVOLUTIONS ===
        if (evolution instanceof EarthDragonEvolution earthDragonEvo) {
            return EarthDragonSkillInstances.getBaseSkills(earthDragonEvo);
        }

        // === BUG EVOLUTIONS ===
        if (evolution instanceof BugEvolution bugEvo) {
            return BugSkillInstances.getBaseSkills(bugEvo);
        }

        // === CENTIPEDE EVOLUTIONS ===
        if (evolution instanceof CentipedeEvolution centipedeEvo) {
            return CentipedeSkillInstances.getBaseSkills(centipedeEvo);
        }

        // === SNAIL EVOLUTIONS ===
        if (evolution instanceof SnailEvolution snailEvo) {
            return SnailSkillInstances.getBaseSkills(snailEvo);
        }

        // === MONKEY EVOLUTIONS ===
        if (evolution instanceof MonkeyEvolution monkeyEvo) {
            return MonkeySkillInstances.getBaseSkills(monkeyEvo);
        }

        // === BEE EVOLUTIONS ===
        if (evolution instanceof BeeEvolution beeEvo) {
            return BeeSkillInstances.getBaseSkills(beeEvo);
        }
        // Fire dragon, light dragon and basilisk come after bee in this chain, while fromId tries
        // them before bug. With instanceof dispatch the order only matters if one evolution could
        // be an instance of two family types.
        if (evolution instanceof FireDragonEvolution fireDragonEvo) {
            return FireDragonSkillInstances.getBaseSkills(fireDragonEvo);
        }
        if (evolution instanceof LightDragonEvolution lightDragonEvo) {
            return LightDragonSkillInstances.getBaseSkills(lightDragonEvo);
        }
        if (evolution instanceof BasiliskEvolution basiliskEvo) {
            return BasiliskSkillInstances.getBaseSkills(basiliskEvo);
        }
        if (evolution instanceof FishEvolution fishEvo) {
            return FishSkillInstances.getBaseSkills(fishEvo);
        }
        if (evolution instanceof MouseEvolution mouseEvo) {
            return MouseSkillInstances.getBaseSkills(mouseEvo);
        }
        if (evolution instanceof PenguinEvolution penguinEvo) {
            return PenguinSkillInstances.getBaseSkills(penguinEvo);
        }
        if (evolution instanceof VampireEvolution vampireEvo) {
            // Vampire is the last branch. An evolution not matched by this point gets an empty
            // skill list, even though getStatsForEvolution gives the same input fallback spider
            // stats. An unhandled evolution therefore ends up with spider numbers and no base
            // skills.
            return VampireSkillInstances.getBaseSkills(vampireEvo);
        }

        // === FUTURE SPECIES ===
        // Add branches here as new species are created

        return Collections.emptyList();
    }

    /**
     * Evolution-specific bonus skills — the abilities an evolved form gains beyond its species.
     */
    public static List<SkillEntry> getEvolutionBonuses(Evolution evolution) {
        // Follows the same branch order as getBaseSkills. Null or unhandled evolutions get an
        // empty, immutable list.
        if (evolution instanceof SpiderEvolution spiderEvo) {
            // Bonus skills are looked up separately from base skills, and this method does not
            // merge in getBaseSkills. A caller that wants both lists must call both methods.
            return SpiderSkillInstances.getEvolutionBonusSkills(spiderEvo);
        }
        if (evolution instanceof HumanEvolution humanEvo) {
            return HumanSkillInstances.getEvolutionBonusSkills(humanEvo);
        }
        if (evolution instanceof GoblinEvolution goblinEvo) {
            // Goblin bonus skills are chosen from the evolution alone. Unlike goblin stats,
            // neither className nor the ogre flag reaches this lookup.
            return GoblinSkillInstances.getEvolutionBonusSkills(goblinEvo);
        }
        if (evolution instanceof FrogEvolution frogEvo) {
            return FrogSkillInstances.getEvolutionBonusSkills(frogEvo);
        }
        if (evolution instanceof SnakeEvolution snakeEvo) {
            return SnakeSkillInstances.getEvolutionBonusSkills(snakeEvo);
        }
        if (evolution instanceof RandanelEvolution randanelEvo) {
            return RandanelSkillInstances.getEvolutionBonusSkills(randanelEvo);
        }
        if (evolution instanceof EarthDragonEvolution earthDragonEvo) {
            return EarthDragonSkillInstances.getEvolutionBonusSkills(earthDragonEvo);
        }
        if (evolution instanceof BugEvolution bugEvo) {
            return BugSkillInstances.getEvolutionBonusSkills(bugEvo);
        }
        if (evolution instanceof CentipedeEvolution centipedeEvo) {
            return CentipedeSkillInstances.getEvolutionBonusSkills(centipedeEvo);
        }
        if (evolution instanceof SnailEvolution snailEvo) {
            return SnailSkillInstances.getEvolutionBonusSkills(snailEvo);
        }
        if (evolution instanceof MonkeyEvolution monkeyEvo) {
            return MonkeySkillInstances.getEvolutionBonusSkills(monkeyEvo);
        }
        if (evolution instanceof BeeEvolution beeEvo) {
            return BeeSkillInstances.getEvolutionBonusSkills(beeEvo);
        }
        // The three dragon families and basilisk follow bee here, matching the order used in
        // getBaseSkills, so the two skill methods stay in step branch for branch.
        if (evolution instanceof FireDragonEvolution fireDragonEvo) {
            return FireDragonSkillInstances.getEvolutionBonusSkills(fireDragonEvo);
        }
        if (evolution instanceof LightDragonEvolution lightDragonEvo) {
            return LightDragonSkillInstances.getEvolutionBonusSkills(lightDragonEvo);
        }
        if (evolution instanceof BasiliskEvolution basiliskEvo) {
            return BasiliskSkillInstances.getEvolutionBonusSkills(basiliskEvo);
        }
        if (evolution instanceof FishEvolution fishEvo) {
            return FishSkillInstances.getEvolutionBonusSkills(fishEvo);
        }
        if (evolution instanceof MouseEvolution mouseEvo) {
            return MouseSkillInstances.getEvolutionBonusSkills(mouseEvo);
        }
        if (evolution instanceof PenguinEvolution penguinEvo) {
            return PenguinSkillInstances.getEvolutionBonusSkills(penguinEvo);
        }
        if (evolution instanceof VampireEvolution vampireEvo) {
            // Vampire is the last branch. A null or unmatched evolution gets an empty bonus list
            // here, just as it gets an empty base list from getBaseSkills.
            return VampireSkillInstances.getEvolutionBonusSkills(vampireEvo);
        }
        // Future species: add branches
        return Collections.emptyList();
    }
}
