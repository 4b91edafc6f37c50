/*
 * Defines the shared contract for every race's evolution forms: identity, level and skill-point
 * stats, prerequisites, and the forms reachable next. The static fromId resolves a stored id
 * string by asking each race's own lookup in a fixed order. The race helper methods compare
 * getRaceId() with fixed strings, and the remaining defaults give conservative answers that
 * implementations can override.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.List;
import java.util.Set;

public interface Evolution {


    // ── Identidade ────────────────────────────────────────────────────────────
    String getId();               // unique
    String getName();             // display English name
    /**
     * The rank type comes from SpiderEvolution, so all races share one rank scale.
     */
    SpiderEvolution.MonsterRank getRank();

    // ── Stats ─────────────────────────────────────────────────────────────────
    int getMaxLevel();            // level cap before evolving further
    int getSkillPointsPerLevel(); // how many SP per level-up
    int getEvolutionBonusPoints();

    boolean canFly();

    // ── Prerequisite ──────────────────────────────────────────────────────────
    /**
     * Returns all allowed prerequisite evolutions.
     */
    Set<Evolution> getPrerequisites();

    /**
     * Returns first prerequisite if present, otherwise null.
     */
    default Evolution getPrerequisite() {
        // getPrerequisites must not return null, since isEmpty is called on its result directly.
        Set<Evolution> prereqs = getPrerequisites();
        // With more than one prerequisite, which one is returned depends on the iteration order of
        // the set that the implementation returns.
        return prereqs.isEmpty() ? null : prereqs.iterator().next();
    }

    // ── Next forms ────────────────────────────────────────────────────────────
    /**
     * Forms this one can evolve into. Empty by default.
     */
    default List<Evolution> getPossibleEvolutions() {
        // List.of() is immutable, so callers must not try to add to the default result.
        return List.of();
    }

    /**
     * Because this overload delegates to the no-argument version, overriding only
     * getPossibleEvolutions() also changes what this overload returns.
     */
    default List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        return getPossibleEvolutions(); // padrão: ignora evo
    }


    // ── Lookup ────────────────────────────────────────────────────────────────
    static Evolution fromId(String id) {
        // Null and empty ids return null without consulting any race.
        if (id == null || id.isEmpty()) return null;

        // Tentar cada raça
        Evolution result;

        // The first race whose lookup returns non-null wins. If two races ever share an id, the
        // race tried earlier, starting with spider, takes it.
        result = com.aldeto.mod.core.evolution.spider.SpiderEvolution.fromId(id);
        if (result != null) return result;

        result = com.aldeto.mod.core.evolution.human.HumanEvolution.fromId(id);
        if (result != null) return result;

        result = com.aldeto.mod.core.evolution.goblin.GoblinEvolution.fromId(id);
        if (result != null) return result;

        result = com.aldeto.mod.core.evolution.frog.FrogEvolution.fromId(id);
        if (result != null) return result;

        result = com.aldeto.mod.core.evolution.snakes.SnakeEvolution.fromId(id);
        if (result != null) return result;

        result = com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution.fromId(id);
        if (result != null) return result;

        result = com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution.fromId(id);
        if (result != null) return result;

        // Bugs
        result = com.aldeto.mod.core.evolution.bug.BugEvolution.fromId(id);
        if (result != null) return result;

        // Snails
        result = com.aldeto.mod.core.evolution.snail.SnailEvolution.fromId(id);
        if (result != null) return result;

        // Centipedes
        result = com.aldeto.mod.core.evolution.centipede.CentipedeEvolution.fromId(id);
        if (result != null) return result;

        // Monkeys
        result = com.aldeto.mod.core.evolution.monkey.MonkeyEvolution.fromId(id);
        if (result != null) return result;

        // Bees
        result = com.aldeto.mod.core.evolution.bee.BeeEvolution.fromId(id);
        if (result != null) return result;

        // An id that no race recognises yields null, so callers must handle a missing evolution.
        return null;
    }

    // ── Métodos auxiliares para substituir instanceof ──────────────────────────────
    String getRaceId();

    default boolean isSpiderRace() {
        // The constant is on the left of equals, so a null race id gives false rather than an
        // exception.
        return "spider".equals(getRaceId());
    }

    default boolean isHumanRace() {
        return "human".equals(getRaceId());
    }

    default boolean isGoblinRace() {
        return "goblin".equals(getRaceId());
    }

    default boolean isFrogRace() {
        return "frog".equals(getRaceId());
    }

    default boolean isEarthDragonRace() {
        return "earth_dragon".equals(getRaceId());
    }

    default boolean isCentipedeRace() {
        return "centipede".equals(getRaceId());
    }

    default boolean isSnailRace() {
        return "snail".equals(getRaceId());
    }

    default boolean isBeeRace() {
        return "bee".equals(getRaceId());
    }

    default boolean isClass() { return false; }

    /** Descrição para GUI (pode ser vazia). */
    default String getDescription() { return ""; }

    /** Prefixo do modelo; por padrão o raceId. */
    default String getModelPrefix() { return getRaceId(); }

    /** Raças/classes podem segurar itens por padrão? */
    default boolean canHoldItem() { return false; }

    /** Raças/classes podem ter armadura por padrão? */
    default boolean canWearArmor() { return false; }

    /**
     * Both this method and getSkillInstances default to null, so callers must check the result
     * before using it.
     */
    default RaceStats getStats() { return null; }

    default RaceSkillInstances getSkillInstances() { return null; }


}
