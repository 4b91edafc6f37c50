/*
 * Keeps one static set of player UUIDs marked for revenge, shared by every Anogratch in every
 * level, and finds the nearest marked player for a given mob. Callers add and remove UUIDs
 * explicitly, and cleanup prunes entries that a level can no longer resolve.
 */
package com.aldeto.mod.core.entity.anogratch;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class AnogratchRevengeTracker {

    private static final Set<UUID> revengeTargets = new HashSet<>();
    private static final double REVENGE_SENSE_RANGE = 64.0;

    public static void registerRevenge(UUID playerUUID) {
        revengeTargets.add(playerUUID);
    }

    public static void clearRevenge(UUID playerUUID) {
        revengeTargets.remove(playerUUID);
    }

    public static Entity getNearestRevengeTarget(Anogratch anogratch) {
        if (revengeTargets.isEmpty()) {
            return null;
        }

        // The cast assumes a server-side mob; a client level here throws ClassCastException.
        ServerLevel level = (ServerLevel) anogratch.m_9236_();
        double closestDist = Double.MAX_VALUE;
        Entity closestTarget = null;

        for (UUID targetUUID : revengeTargets) {
            Entity entity = level.m_8791_(targetUUID);
            if (entity != null && entity.m_6084_() && entity instanceof Player) {
                double dist = anogratch.m_20280_(entity);
                // Compares squared distance with 64 squared (4096), so only living players within
                // 64 blocks count; strict less-than keeps the first one found on a tie, and set
                // iteration order is unspecified.
                if (dist <= REVENGE_SENSE_RANGE * REVENGE_SENSE_RANGE && dist < closestDist) {
                    closestDist = dist;
                    closestTarget = entity;
                }
            }
        }

        return closestTarget;
    }

    public static boolean isRevengeTarget(UUID playerUUID) {
        return revengeTargets.contains(playerUUID);
    }

    public static void cleanup(ServerLevel level) {
        // Drops UUIDs that this level cannot resolve or whose entity is dead, so a player who is
        // in a different level is removed as well.
        revengeTargets.removeIf(uuid -> {
            Entity entity = level.m_8791_(uuid);
            return entity == null || !entity.m_6084_();
        });
    }
}
