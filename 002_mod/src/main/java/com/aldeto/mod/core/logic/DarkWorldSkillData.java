/*
 * Holds shared state for two timed skill effects: a list of area fields and a per-player cannon
 * map keyed by UUID. Fields are appended by addField and dropped by removeField. The list is
 * copy-on-write, so it can be looped over while entries are removed. Cannons are created by
 * startCannon and refreshed by updateCannon. tickCannon counts a cannon down and deletes it at
 * zero, and stopCannon or clearAllCannons remove cannons directly. The cannon map is a plain
 * HashMap with no locking.
 */
package com.aldeto.mod.core.logic;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.phys.Vec3;

public class DarkWorldSkillData {
    // 使用 CopyOnWriteArrayList 避免并发问题
    public static final List<ActiveField> ACTIVE_FIELDS = new CopyOnWriteArrayList<>();

    public static class ActiveField {
        public final UUID casterId;
        public final double centerX;
        public final double centerY;
        public final double centerZ;
        public final int radius;
        /**
         * This is the only mutable field of a field; it starts equal to maxTicks, so comparing the
         * two tells how much of the duration is left.
         */
        public int remainingTicks;
        public final int maxTicks;  // 记录最大持续时间
        public final float damage;

        public ActiveField(UUID casterId, double x, double y, double z, int radius, int duration, float damage) {
            this.casterId = casterId;
            this.centerX = x;
            this.centerY = y;
            this.centerZ = z;
            this.radius = radius;
            this.remainingTicks = duration;
            this.maxTicks = duration;
            this.damage = damage;
        }
    }

    // 暗黑世界炮状态（支持多玩家）
    public static class CannonState {
        public Vec3 origin;
        public Vec3 direction;
        public int remainingTicks;
        public float damage;

        public CannonState(Vec3 origin, Vec3 direction, int duration, float damage) {
            this.origin = origin;
            this.direction = direction.m_82541_();
            this.remainingTicks = duration;
            this.damage = damage;
        }
    }
    /**
     * Keyed by player UUID, so each player holds at most one cannon, and startCannon replaces any
     * existing one.
     */
    private static final Map<UUID, CannonState> ACTIVE_CANNONS = new HashMap<>();

    public static boolean isCannonActive(UUID playerUUID) {
        CannonState state = ACTIVE_CANNONS.get(playerUUID);
        // A state whose ticks have reached zero or below counts as inactive even while it is still
        // stored.
        return state != null && state.remainingTicks > 0;
    }

    public static CannonState getCannonState(UUID playerUUID) {
        return ACTIVE_CANNONS.get(playerUUID);
    }

    public static Collection<Map.Entry<UUID, CannonState>> getAllActiveCannons() {
        // Copies the map first, so callers get a snapshot that stays intact when cannons are
        // stopped or ticked during iteration; the CannonState objects themselves are shared, so
        // changes to their fields still show.
        return new HashMap<>(ACTIVE_CANNONS).entrySet();
    }

    public static void startCannon(UUID playerUUID, Vec3 origin, Vec3 direction, int duration, float damage) {
        ACTIVE_CANNONS.put(playerUUID, new CannonState(origin, direction, duration, damage));
    }

    public static void updateCannon(UUID playerUUID, Vec3 origin, Vec3 direction, float damage) {
        CannonState state = ACTIVE_CANNONS.get(playerUUID);
        if (state != null) {
            state.origin = origin;
            state.direction = direction.m_82541_();
            state.damage = damage; // Update damage continuously
            // Nothing happens when the player has no cannon, so an update cannot start one. Every
            // update sets ticks to 120 whatever duration startCannon was given, so a cannon lasts
            // 120 ticks past its latest update.
            state.remainingTicks = 120; // Reset remaining duration
        }
    }

    public static void stopCannon(UUID playerUUID) {
        ACTIVE_CANNONS.remove(playerUUID);
    }

    public static boolean tickCannon(UUID playerUUID) {
        CannonState state = ACTIVE_CANNONS.get(playerUUID);
        if (state == null) return false;
        // Decrements before checking: a cannon started with duration 3 returns true, true, then
        // false on the third call, when it is removed. One started with 1 or less is removed on
        // its first call.
        state.remainingTicks--;
        if (state.remainingTicks <= 0) {
            ACTIVE_CANNONS.remove(playerUUID);
            return false; // 炮弹已消耗完
        }
        return true; // 还在持续
    }

    public static boolean hasAnyActiveCannons() {
        // Unlike isCannonActive, this is true for any stored state, even one started with zero
        // duration that has not been ticked yet.
        return !ACTIVE_CANNONS.isEmpty();
    }

    public static void clearAllCannons() {
        ACTIVE_CANNONS.clear();
    }

    public static void addField(UUID casterId, double x, double y, double z, int radius, int duration, float damage) {
        ACTIVE_FIELDS.add(new ActiveField(casterId, x, y, z, radius, duration, damage));
    }

    // 安全移除，防止并发修改异常
    public static void removeField(ActiveField field) {
        // Removal goes by equals, which ActiveField does not override, so only that exact instance
        // is removed.
        ACTIVE_FIELDS.remove(field);
    }
}
