/*
 * Holds the server-side dark-magic state as static data: AOE fields in a copy-on-write list, and
 * cannon beams in a map keyed by caster UUID, so each caster has at most one cannon. Skill code
 * adds, updates and stops entries, and DarkMagicTickHandler counts them down each tick and removes
 * expired ones. The counters are plain mutable fields changed in place, so every reader sees the
 * same objects.
 */
package com.aldeto.mod.core.logic;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 暗魔法（Darkmagic）服务端状态管理。
 * 管理 AOE 场域与魔炮射线的生命周期，由 DarkMagicTickHandler 每 tick 结算。
 */
public class DarkWorldSkillData {

    // ── AOE 场域 ──

    public static class ActiveField {
        public final UUID casterId;
        public final double centerX, centerY, centerZ;
        public final int radius;
        public final ResourceKey<Level> dimension;
        /**
         * Counted down by DarkMagicTickHandler; maxTicks keeps the starting value.
         */
        public int remainingTicks;
        public final int maxTicks;
        public final float damage;

        public ActiveField(UUID casterId, double x, double y, double z,
                           int radius, int ticks, float damage,
                           ResourceKey<Level> dimension) {
            this.casterId = casterId;
            this.centerX = x; this.centerY = y; this.centerZ = z;
            this.radius = radius; this.remainingTicks = ticks; this.maxTicks = ticks;
            this.damage = damage;
            this.dimension = dimension;
        }
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so fields added while the tick handler loops
     * don't disturb it and are picked up on the next tick.
     */
    public static final List<ActiveField> ACTIVE_FIELDS = new CopyOnWriteArrayList<>();

    public static void addField(UUID casterId, double x, double y, double z,
                                int radius, int durationTicks, float damage,
                                ResourceKey<Level> dimension) {
        ACTIVE_FIELDS.add(new ActiveField(casterId, x, y, z, radius, durationTicks, damage, dimension));
    }

    public static void removeField(ActiveField field) {
        ACTIVE_FIELDS.remove(field);
    }

    // ── 魔炮射线 ──

    public static class CannonState {
        public Vec3 origin;
        public Vec3 direction;
        public int remainingTicks;
        public float damage;

        public CannonState(Vec3 origin, Vec3 direction, int ticks, float damage) {
            this.origin = origin;
            // direction goes through m_82541_ here and in updateCannon; the tick handler's
            // 60-block reach and projection test rely on it being a unit vector.
            this.direction = direction.m_82541_();
            this.remainingTicks = ticks;
            this.damage = damage;
        }
    }

    /**
     * A second startCannon for the same caster replaces the earlier beam instead of adding a
     * second one.
     */
    private static final Map<UUID, CannonState> ACTIVE_CANNONS = new HashMap<>();

    public static boolean isCannonActive(UUID casterId) {
        CannonState s = ACTIVE_CANNONS.get(casterId);
        // An unknown caster and an entry whose counter has reached 0 both report false.
        return s != null && s.remainingTicks > 0;
    }

    public static CannonState getCannonState(UUID casterId) {
        return ACTIVE_CANNONS.get(casterId);
    }

    public static Collection<Map.Entry<UUID, CannonState>> getAllActiveCannons() {
        // The map is copied so callers can iterate while entries are removed; the CannonState
        // values inside are the same objects, not copies.
        return new HashMap<>(ACTIVE_CANNONS).entrySet();
    }

    public static void startCannon(UUID casterId, Vec3 origin, Vec3 direction, int ticks, float damage) {
        ACTIVE_CANNONS.put(casterId, new CannonState(origin, direction, ticks, damage));
    }

    /**
     * Does nothing when the caster has no cannon. Otherwise it resets the countdown to 120
     * whatever tick count startCannon used, so a beam started with 40 ticks has 120 after one
     * update.
     */
    public static void updateCannon(UUID casterId, Vec3 origin, Vec3 direction, float damage) {
        CannonState s = ACTIVE_CANNONS.get(casterId);
        if (s != null) {
            s.origin = origin;
            s.direction = direction.m_82541_();
            s.damage = damage;
            s.remainingTicks = 120; // 重置倒计时
        }
    }

    public static void stopCannon(UUID casterId) {
        ACTIVE_CANNONS.remove(casterId);
    }

    /** 返回 true 仍然活跃 */
    public static boolean tickCannon(UUID casterId) {
        CannonState s = ACTIVE_CANNONS.get(casterId);
        if (s == null) return false;
        // Decrement comes before the check: a cannon with 1 tick left reaches 0, is removed and
        // returns false, so a cannon started with N ticks returns true on N−1 calls.
        s.remainingTicks--;
        if (s.remainingTicks <= 0) {
            ACTIVE_CANNONS.remove(casterId);
            return false;
        }
        return true;
    }

    public static boolean hasAnyActiveCannons() {
        return !ACTIVE_CANNONS.isEmpty();
    }

    public static void clearAllCannons() {
        ACTIVE_CANNONS.clear();
    }
}
