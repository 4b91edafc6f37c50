/*
 * Keeps the casting progress shown on the client: one set of static fields for the local player,
 * plus a map of mutable per-player states keyed by an int id for everyone else. Both setters clamp
 * tick counts below zero to 0 and turn a null name into an empty string. Both clears return to the
 * defaults: empty name, zero ticks, inactive, not hold-to-cast and mode 0. Lookups for an unknown
 * id answer not casting and 0 ticks rather than failing.
 */
package com.aldeto.mod.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side cache of the skill casting state of the local player and other players.
 */
@OnlyIn(Dist.CLIENT)
public class SkillCastingManager {

    /**
     * The local player's state; setCasting and clearCasting always write all six fields together.
     */
    private static String skillName = "";
    private static int elapsedTicks = 0;
    private static int requiredTicks = 0;
    private static boolean active = false;
    private static boolean holdToCast = false;
    private static int modeIndex = 0;

    // ---- 其他玩家的施法状态 ----
    private static final Map<Integer, OtherPlayerCastingState> otherPlayersCasting = new HashMap<>();

    /** 其他玩家施法状态 */
    public static class OtherPlayerCastingState {
        private String skillName = "";
        private int elapsedTicks = 0;
        private int requiredTicks = 0;
        private boolean active = false;
        private boolean holdToCast = false;
        private int modeIndex = 0;

        public String getSkillName() { return skillName; }
        public int getElapsedTicks() { return elapsedTicks; }
        public int getRequiredTicks() { return requiredTicks; }
        public boolean isActive() { return active; }
        public boolean isHoldToCast() { return holdToCast; }
        public int getModeIndex() { return modeIndex; }
    }

    /** 设置其他玩家的施法状态 */
    public static void setOtherPlayerCasting(int playerId, String name, int elapsed, int required, boolean isActive, boolean isHoldToCast, int modeIdx) {
        // An existing entry is updated in place, so a state object got earlier from
        // getOtherPlayerCasting sees later updates until clearOtherPlayerCasting removes it. After
        // removal, the next set creates a new object.
        OtherPlayerCastingState state = otherPlayersCasting.computeIfAbsent(playerId, k -> new OtherPlayerCastingState());
        state.skillName = name != null ? name : "";
        // Negative ticks are clamped, so a call with elapsed -3 and required 20 stores 0 and 20.
        state.elapsedTicks = Math.max(0, elapsed);
        state.requiredTicks = Math.max(0, required);
        state.active = isActive;
        state.holdToCast = isHoldToCast;
        state.modeIndex = modeIdx;
    }

    /** 清除其他玩家的施法状态 */
    public static void clearOtherPlayerCasting(int playerId) {
        otherPlayersCasting.remove(playerId);
    }

    /** 获取其他玩家的施法状态 */
    public static OtherPlayerCastingState getOtherPlayerCasting(int playerId) {
        return otherPlayersCasting.get(playerId);
    }

    /** 检查指定玩家是否在施放指定技能 */
    public static boolean isOtherPlayerCasting(int playerId, String skillId) {
        OtherPlayerCastingState state = otherPlayersCasting.get(playerId);
        // skillId must not be null because equals is called on it. A state whose name matches but
        // is inactive answers false.
        return state != null && state.isActive() && skillId.equals(state.getSkillName());
    }

    /** 检查指定玩家是否在施法中（任意技能） */
    public static boolean isOtherPlayerCastingAny(int playerId) {
        OtherPlayerCastingState state = otherPlayersCasting.get(playerId);
        return state != null && state.isActive();
    }

    /** 获取指定玩家的已施放时间 */
    public static int getOtherPlayerElapsedTicks(int playerId) {
        OtherPlayerCastingState state = otherPlayersCasting.get(playerId);
        // An id with no entry reads as 0, the same as a known player with no progress.
        return state != null ? state.getElapsedTicks() : 0;
    }

    /** 获取指定玩家的总时间 */
    public static int getOtherPlayerRequiredTicks(int playerId) {
        OtherPlayerCastingState state = otherPlayersCasting.get(playerId);
        return state != null ? state.getRequiredTicks() : 0;
    }

    /**
     * The shorter overloads fill in defaults of active true, hold-to-cast false and mode 0. Every
     * overload ends in the six-argument version, so clamping and null handling are the same for
     * all of them.
     */
    public static void setCasting(String name, int elapsed, int required) {
        setCasting(name, elapsed, required, true, false, 0);
    }

    public static void setCasting(String name, int elapsed, int required, boolean isActive) {
        setCasting(name, elapsed, required, isActive, false, 0);
    }

    public static void setCasting(String name, int elapsed, int required, boolean isActive, boolean isHoldToCast) {
        setCasting(name, elapsed, required, isActive, isHoldToCast, 0);
    }

    public static void setCasting(String name, int elapsed, int required, boolean isActive, boolean isHoldToCast, int modeIdx) {
        skillName = name != null ? name : "";
        elapsedTicks = Math.max(0, elapsed);
        requiredTicks = Math.max(0, required);
        active = isActive;
        holdToCast = isHoldToCast;
        modeIndex = modeIdx;
    }

    public static void clearCasting() {
        skillName = "";
        elapsedTicks = 0;
        requiredTicks = 0;
        active = false;
        holdToCast = false;
        modeIndex = 0;
    }

    /** True when active and a cast duration is set. */
    public static boolean isCasting() {
        // Example: setCasting(name, 0, 0, true) leaves isActive() true but isCasting() false,
        // because a zero duration counts as no cast.
        return active && requiredTicks > 0;
    }

    public static String getSkillName() {
        return skillName;
    }

    public static int getElapsedTicks() {
        return elapsedTicks;
    }

    public static int getRequiredTicks() {
        return requiredTicks;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isHoldToCast() {
        return holdToCast;
    }

    public static int getModeIndex() {
        return modeIndex;
    }
}
