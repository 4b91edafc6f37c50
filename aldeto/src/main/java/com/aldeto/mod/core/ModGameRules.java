package com.aldeto.mod.core;

import net.minecraft.world.level.GameRules;

/**
 * Custom game rules for Aldeto.
 *
 * These are toggles for gameplay mechanics. Access via:
 *   level.getGameRules().getBoolean(ModGameRules.RULE_NAME)
 *
 * ──────────────────────────────────────────────────────────────────────
 * HOW TO USE
 * ──────────────────────────────────────────────────────────────────────
 *
 * They can be toggled with:
 *   /gamerule allowRandomRaceOnJoin true
 *   /gamerule renderRaceModel true
 *
 * At runtime, check them via:
 *   level.getGameRules().getBoolean(ModGameRules.ALLOW_RANDOM_RACE)
 */
public class ModGameRules {

    /** Rule key for allowRandomRaceOnJoin. */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_RANDOM_RACE =
            GameRules.m_46189_("allowRandomRaceOnJoin", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /** Rule key for renderRaceModel. */
    public static final GameRules.Key<GameRules.BooleanValue> RENDER_RACE_MODEL =
            GameRules.m_46189_("renderRaceModel", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    /** Rule key for allowVanillaMonsters. */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_VANILLA_MONSTERS =
            GameRules.m_46189_("allowVanillaMonsters", GameRules.Category.SPAWNING, GameRules.BooleanValue.m_46250_(true));

    /** Rule key for loseSkillPointsOnDeath. */
    public static final GameRules.Key<GameRules.BooleanValue> LOSE_SKILL_POINTS_ON_DEATH =
            GameRules.m_46189_("loseSkillPointsOnDeath", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    /** Rule key for stealSkillPointsOnKill. */
    public static final GameRules.Key<GameRules.BooleanValue> STEAL_SKILL_POINTS_ON_KILL =
            GameRules.m_46189_("stealSkillPointsOnKill", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /** Rule key for grantReincarnationBonus. */
    public static final GameRules.Key<GameRules.BooleanValue> GRANT_REINCARNATION_BONUS =
            GameRules.m_46189_("grantReincarnationBonus", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    /** Enables true unique mode. */
    public static final GameRules.Key<GameRules.BooleanValue> TRUE_UNIQUE =
            GameRules.m_46189_("trueUnique", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /** Controls whether true unique owners lose their unique on death. */
    public static final GameRules.Key<GameRules.BooleanValue> LOSE_UNIQUE_ON_DEATH =
            GameRules.m_46189_("loseUniqueOnDeath", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /** Enables RPG mode. */
    public static final GameRules.Key<GameRules.BooleanValue> RPG_MODE =
            GameRules.m_46189_("rpgMode", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /** Enables a reset when the player dies from the SHP side. */
    public static final GameRules.Key<GameRules.BooleanValue> RESET_ON_SHP_DEATH =
            GameRules.m_46189_("resetOnSHPDeath", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /** Enables race-based spawn selection (on by default). */
    public static final GameRules.Key<GameRules.BooleanValue> RACE_BASED_SPAWN =
            GameRules.m_46189_("raceBasedSpawn", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    /** Controls whether skill points are granted when a skill levels up (on by default). */
    public static final GameRules.Key<GameRules.BooleanValue> GRANT_SKILL_POINTS_ON_SKILL_LEVEL_UP =
            GameRules.m_46189_("grantSkillPointsOnSkillLevelUp", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    /** Forces class initialization so static keys are registered. */
    public static void register() {
        // Intentionally empty — calling this guarantees that ModGameRules is
        // loaded and its static keys are registered.
    }
}
