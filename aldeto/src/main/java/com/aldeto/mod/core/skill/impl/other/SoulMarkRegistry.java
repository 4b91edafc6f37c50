/*
 * Keeps a static map from each marked target to the set of players who marked it. Both the map and
 * the per-target sets are concurrent collections, so owners can be added and removed from
 * different threads. A set is dropped as soon as it becomes empty, so a target with no owners has
 * no entry.
 */
package com.aldeto.mod.core.skill.impl.other;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for tracking soul mark ownership.
 *
 * Key: target entity UUID
 * Value: Set of player UUIDs who have marked this target
 */
public class SoulMarkRegistry {

    // targetUuid -> Set<ownerUuid>
    private static final Map<UUID, Set<UUID>> TARGET_TO_OWNERS = new ConcurrentHashMap<>();

    private SoulMarkRegistry() {}

    /**
     * computeIfAbsent creates the owner set on the first mark; adding the same player twice still
     * leaves one entry.
     */
    public static void registerOwner(UUID targetUuid, UUID playerUuid) {
        TARGET_TO_OWNERS.computeIfAbsent(targetUuid, k -> ConcurrentHashMap.newKeySet()).add(playerUuid);
    }

    /**
     * A null target removes the player from every target's set, deleting each set that ends up
     * empty.
     */
    public static void unregisterOwner(UUID targetUuid, UUID playerUuid) {
        if (targetUuid != null) {
            Set<UUID> owners = TARGET_TO_OWNERS.get(targetUuid);
            if (owners != null) {
                owners.remove(playerUuid);
                if (owners.isEmpty()) {
                    TARGET_TO_OWNERS.remove(targetUuid);
                }
            }
        } else {
            // Remove from all targets (cleanup)
            TARGET_TO_OWNERS.forEach((target, owners) -> {
                owners.remove(playerUuid);
                if (owners.isEmpty()) {
                    TARGET_TO_OWNERS.remove(target);
                }
            });
        }
    }

    /**
     * The result is a read-only view that reflects later changes, and an unknown target gives an
     * empty set rather than null.
     */
    public static Set<UUID> getOwners(UUID targetUuid) {
        Set<UUID> owners = TARGET_TO_OWNERS.get(targetUuid);
        return owners != null ? Collections.unmodifiableSet(owners) : Collections.emptySet();
    }

    public static void clear() {
        TARGET_TO_OWNERS.clear();
    }
}
