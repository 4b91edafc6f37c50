/*
 * Declares the mod's boolean game rules, each registered with GameRules under a string id, a
 * category and a default value. Registration runs when the class is initialised, so the class has
 * to be loaded, for instance through register(), before any rule is read.
 */
package com.aldeto.mod.core;

import net.minecraft.world.level.GameRules;

public class ModGameRules {
    // Mod gamerules
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_RANDOM_RACE = GameRules.m_46189_(
            "allowRandomRaceOnJoin", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /**
     * Each key pairs the id used with /gamerule and its default: renderRaceModel starts true,
     * while allowRandomRaceOnJoin above starts false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RENDER_RACE_MODEL = GameRules.m_46189_(
            "renderRaceModel", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    /**
     * This is the only rule placed in the SPAWNING category; every other key here is grouped under
     * PLAYER.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_VANILLA_MONSTERS = GameRules.m_46189_(
            "allowVanillaMonsters", GameRules.Category.SPAWNING, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> LOSE_SKILL_POINTS_ON_DEATH = GameRules.m_46189_(
            "loseSkillPointsOnDeath", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> STEAL_SKILL_POINTS_ON_KILL = GameRules.m_46189_(
            "stealSkillPointsOnKill", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));
    public static final GameRules.Key<GameRules.BooleanValue> GRANT_REINCARNATION_BONUS = GameRules.m_46189_(
            "grantReincarnationBonus", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    public static final GameRules.Key<GameRules.BooleanValue> TRUE_UNIQUE = GameRules.m_46189_(
            "trueUnique", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> RPG_MODE = GameRules.m_46189_(
            "rpgMode", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> RESET_ON_SHP_DEATH = GameRules.m_46189_(
            "resetOnSHPDeath", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(false));

    /**
     * The empty body is enough: invoking any static method forces class initialisation, which runs
     * the field initialisers and so registers every key exactly once.
     */
    public static void register() {
        // Registration happens via static initializers above
    }
}
