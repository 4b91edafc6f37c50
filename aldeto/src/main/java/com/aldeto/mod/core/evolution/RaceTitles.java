/*
 * Works out the set of title names an evolution requires by testing it against each creature
 * family in turn. Spider and snail forms defer to their own title classes, goblins need "Ruler of
 * Wrath" only for ONI, and every other listed family, as well as any unmatched type, yields an
 * empty set. hasEvolutionRequirements builds on the one-argument lookup, while the two-argument
 * form also passes the current evolution to the spider rules.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snail.SnailTitles;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderTitles;

import java.util.HashSet;
import java.util.Set;

// ==================== TITLE REQUIREMENTS ====================
public abstract class RaceTitles {

    /**
     * The first matching instanceof branch returns at once. A null evolution matches no branch
     * because instanceof is false for null, so it falls through to the empty set at the end.
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution) {
        if (evolution instanceof SpiderEvolution spiderEvo) {
            return SpiderTitles.getEvolutionRequirements(spiderEvo);
        }
        if (evolution instanceof HumanEvolution) {
            return getHumanRequirements(evolution);
        }
        if (evolution instanceof GoblinEvolution) {
            return getGoblinRequirements(evolution);
        }
        if (evolution instanceof FrogEvolution) {
            return getFrogRequirements(evolution);
        }
        if (evolution instanceof SnakeEvolution) {
            return getSnakeRequirements(evolution);
        }
        if (evolution instanceof RandanelEvolution) {
            return getRandanelRequirements(evolution);
        }
        if (evolution instanceof CentipedeEvolution) {
            return getCentipedeRequirements(evolution);
        }
        if (evolution instanceof SnailEvolution snailEvo) {
            return SnailTitles.getEvolutionRequirements(snailEvo);
        }
        if (evolution instanceof BeeEvolution) {
            return getBeeRequirements(evolution);
        }
        return new HashSet<>();
    }

    /**
     * Unlike the one-argument form, every branch is tested and the results are merged into one
     * set, so duplicate titles collapse. Only the spider rules receive current, and the other
     * families ignore it. Snails go through getSnailRequirements, which reaches the same
     * SnailTitles call as the one-argument form.
     */
    public static Set<String> getEvolutionRequirements(Evolution evolution, Evolution current) {
        Set<String> requirements = new HashSet<>();
        
        // Check each species and add their requirements if they match the evolution type
        if (evolution instanceof SpiderEvolution spiderEvo) {
            requirements.addAll(SpiderTitles.getEvolutionRequirements(spiderEvo, current));
        }
        if (evolution instanceof HumanEvolution) {
            requirements.addAll(getHumanRequirements(evolution));
        }
        if (evolution instanceof GoblinEvolution) {
            requirements.addAll(getGoblinRequirements(evolution));
        }
        if (evolution instanceof FrogEvolution) {
            requirements.addAll(getFrogRequirements(evolution));
        }
        if (evolution instanceof SnakeEvolution) {
            requirements.addAll(getSnakeRequirements(evolution));
        }
        if (evolution instanceof RandanelEvolution) {
            requirements.addAll(getRandanelRequirements(evolution));
        }
        if (evolution instanceof CentipedeEvolution) {
            requirements.addAll(getCentipedeRequirements(evolution));
        }
        if (evolution instanceof SnailEvolution snailEvo) {
            requirements.addAll(getSnailRequirements(snailEvo));
        }
        if (evolution instanceof BeeEvolution) {
            requirements.addAll(getBeeRequirements(evolution));
        }
        return requirements;
    }

    /**
     * True when the one-argument lookup yields at least one title, so spider requirements that
     * depend on the current form are not considered here.
     */
    public static boolean hasEvolutionRequirements(Evolution evolution) {
        return !getEvolutionRequirements(evolution).isEmpty();
    }

    // === PER-SPECIES TITLE RULES - Implement as needed ===

    private static Set<String> getHumanRequirements(Evolution evolution) {
        // Humans have no title requirements
        return new HashSet<>();
    }

    private static Set<String> getFrogRequirements(Evolution evolution) {
        // Frogs have no title requirements yet
        return new HashSet<>();
    }

    /**
     * Goblin-family title requirements. Only the ONI requires a title (Ruler of Wrath);
     * the other forms have none.
     */
    private static Set<String> getGoblinRequirements(Evolution evolution) {
        // Identity comparison with the ONI constant. For example, ONI yields the one-element set
        // {Ruler of Wrath}, and any other goblin form falls through to an empty set.
        if (evolution instanceof GoblinEvolution g && g == GoblinEvolution.ONI) {
            // A new set is built on each call, so a caller adding to it does not change later
            // results.
            Set<String> reqs = new HashSet<>();
            reqs.add("Ruler of Wrath");
            return reqs;
        }
        return new HashSet<>();
    }

    private static Set<String> getSnakeRequirements(Evolution evolution) {
        // Snakes have no title requirements yet
        return new HashSet<>();
    }

    private static Set<String> getRandanelRequirements(Evolution evolution) {
        // Dinosaurs have no title requirements
        return new HashSet<>();
    }

    private static Set<String> getCentipedeRequirements(Evolution evolution) {
        // Centipedes have no title requirements yet
        return new HashSet<>();
    }

    /**
     * The type is checked again because the parameter is declared as Evolution, and a non-snail
     * argument gets an empty set.
     */
    private static Set<String> getSnailRequirements(Evolution evolution) {
        if (evolution instanceof SnailEvolution snailEvo) {
            return SnailTitles.getEvolutionRequirements(snailEvo);
        }
        return new HashSet<>();
    }

    private static Set<String> getBeeRequirements(Evolution evolution) {
        // Bees have no title requirements yet
        return new HashSet<>();
    }
}
