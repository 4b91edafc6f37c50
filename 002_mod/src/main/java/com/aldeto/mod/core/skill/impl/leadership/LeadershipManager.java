package com.aldeto.mod.core.skill.impl.leadership;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles Leadership skill event-driven effects
 * Allows players to command and direct tameable entities (wolves, cats, parrots, etc.)
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class LeadershipManager {

    /**
     * The constant names are written to entity data and read back by valueOf. Renaming one makes
     * stored values fall back to FOLLOW, and reordering changes the cycleState order.
     */
    public enum SubordinateState {
        FOLLOW,      // Follow the player
        STAY,        // Stay at current position
        WANDER,      // Wander freely
        AGGRESSIVE   // Attack nearby entities
    }

    private static final String STATE_KEY = "SubordinateState";

    /**
     * mob UUID -> the target it held when set AGGRESSIVE (the attack command sets the target
     * first). The tick keeps this target beyond AGGRO_RANGE. Static and not saved.
     */
    private static final Map<UUID, UUID> COMMANDED_TARGET = new HashMap<>();

    /**
     * Gets the current behavioral state of a subordinate
     */
    public static SubordinateState getState(LivingEntity mob) {
        String stateStr = mob.getPersistentData().m_128461_(STATE_KEY);
        try {
            // Any stored text that is not exactly a constant name falls back to FOLLOW, whether
            // absent or malformed.
            return SubordinateState.valueOf(stateStr);
        } catch (Exception e) {
            return SubordinateState.FOLLOW; // Default state
        }
    }

    /**
     * Sets the behavioral state of a subordinate
     */
    public static void setState(LivingEntity mob, SubordinateState state) {
        // The state is persisted before the behaviour is applied, so getState reports the new
        // state even if applyState ignores the mob.
        mob.getPersistentData().m_128359_(STATE_KEY, state.name());
        LivingEntity commanded = state == SubordinateState.AGGRESSIVE && mob instanceof TamableAnimal tameable
                ? tameable.m_5448_() : null;
        if (commanded != null) COMMANDED_TARGET.put(mob.m_20148_(), commanded.m_20148_());
        else COMMANDED_TARGET.remove(mob.m_20148_());
        applyState(mob, state);
    }

    /**
     * Cycles to the next state
     */
    public static SubordinateState cycleState(LivingEntity mob) {
        SubordinateState current = getState(mob);
        // Wraps with modulo: AGGRESSIVE (ordinal 3) becomes (3 + 1) % 4 = 0, FOLLOW.
        SubordinateState next = SubordinateState.values()[(current.ordinal() + 1) % SubordinateState.values().length];
        setState(mob, next);
        return next;
    }

    /**
     * Finds all tamed entities owned by a player within range
     */
    public static List<LivingEntity> findSubordinates(Player player, double range, int maxCount) {
        List<LivingEntity> result = new ArrayList<>();
        AABB searchBox = player.m_20191_().m_82400_(range);

        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                searchBox,
                e -> e.m_6084_() && isSubordinate(e, player)
        );

        for (LivingEntity entity : entities) {
            // The result is capped at maxCount in the order the query returns entities; a maxCount
            // of 0 or less yields an empty list.
            if (result.size() >= maxCount) break;
            result.add(entity);
        }

        return result;
    }

    /**
     * Checks if an entity is a subordinate of the player
     */
    public static boolean isSubordinate(LivingEntity entity, Player player) {
        // Only TamableAnimal entities can be subordinates; every other entity returns false.
        if (entity instanceof TamableAnimal) {
            TamableAnimal tameable = (TamableAnimal) entity;
            return tameable.m_21830_(player);
        }
        return false;
    }

    /**
     * Applies behavioral state modifications to a subordinate
     */
    public static void applyState(LivingEntity mob, SubordinateState state) {
        // Non-tamable mobs keep their stored state but get no behaviour change.
        if (mob instanceof TamableAnimal) {
            TamableAnimal tameable = (TamableAnimal) mob;

            switch (state) {
                case FOLLOW:
                    // Follow player - clear sitting
                    tameable.m_21839_(false);
                    removeAggroRangeModifier(mob);
                    break;

                case STAY:
                    // Stay at current position
                    tameable.m_21839_(true);
                    removeAggroRangeModifier(mob);
                    break;

                // Here WANDER applies exactly the same changes as FOLLOW.
                case WANDER:
                    // Wander freely - clear sitting
                    tameable.m_21839_(false);
                    removeAggroRangeModifier(mob);
                    break;

                case AGGRESSIVE:
                    // Attack nearby entities
                    tameable.m_21839_(false);
                    addAggroRangeModifier(mob);
                    break;
            }
        }
    }

    /**
     * Periodic tick to handle aggressive behavior
     * Assigns new targets to aggressive subordinates whose current target is invalid
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.LevelTickEvent event) {
        // Runs once per tick, at the END phase, and only on server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel)) return;

        ServerLevel level = (ServerLevel) event.level;

        // Get all players in the level
        for (Player player : level.m_6907_()) {
            // Find all subordinates for this player
            List<LivingEntity> subordinates = findSubordinates(player, 50.0D, 100);

            for (LivingEntity mob : subordinates) {
                // Only manage aggressive subordinates
                if (getState(mob) != SubordinateState.AGGRESSIVE) continue;

                if (!(mob instanceof TamableAnimal)) continue;

                TamableAnimal tameable = (TamableAnimal) mob;

                LivingEntity currentTarget = tameable.m_5448_();
                boolean needsTarget = false;

                // Check if current target is invalid; the commanded target is kept at any distance
                if (currentTarget == null || !currentTarget.m_6084_() ||
                    isSubordinate(currentTarget, player) ||
                    (tameable.m_20270_(currentTarget) > AGGRO_RANGE
                        && !currentTarget.m_20148_().equals(COMMANDED_TARGET.get(mob.m_20148_())))) {
                    needsTarget = true;
                }

                // Only search for targets if needed
                if (!needsTarget) continue;

                // Search for valid targets within aggro range
                AABB searchBox = mob.m_20191_().m_82400_(AGGRO_RANGE);
                List<LivingEntity> candidates = mob.m_9236_().m_6443_(
                    LivingEntity.class,
                    searchBox,
                    e -> e.m_6084_() &&
                         e != player &&
                         !isSubordinate(e, player) &&
                         e != mob
                );

                // Assign to nearest valid target
                LivingEntity nearest = null;
                double nearestDist = Double.MAX_VALUE;
                for (LivingEntity candidate : candidates) {
                    double dist = candidate.m_20280_(mob);
                    // Strict less-than means that among equally near candidates the first in query
                    // order wins.
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = candidate;
                    }
                }

                if (nearest != null) {
                    tameable.m_6710_(nearest);
                }
            }
        }
    }

    // ========== Aggro Range Modification for Aggressive Mode ==========

    private static final UUID AGGRO_RANGE_MODIFIER_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    /**
     * The same value is used as the target search radius and as the amount added by the aggro
     * modifier.
     */
    private static final double AGGRO_RANGE = 10.0; // Target range for aggressive mode

    /**
     * Adds aggro range modifier to a mob for aggressive mode
     */
    private static void addAggroRangeModifier(LivingEntity mob) {
        AttributeInstance followRange = mob.m_21051_(Attributes.f_22277_);

        // Mobs without this attribute are skipped silently.
        if (followRange == null) return;

        // Remove existing modifier
        removeAggroRangeModifier(mob);

        // Add new modifier
        AttributeModifier modifier =
                new AttributeModifier(
                        AGGRO_RANGE_MODIFIER_UUID,
                        "Leadership Aggro Range",
                        AGGRO_RANGE,
                        AttributeModifier.Operation.ADDITION
                );

        followRange.m_22125_(modifier);
    }

    /**
     * Removes aggro range modifier from a mob
     */
    private static void removeAggroRangeModifier(LivingEntity mob) {
        AttributeInstance followRange = mob.m_21051_(Attributes.f_22277_);

        if (followRange == null) return;

        followRange.m_22120_(AGGRO_RANGE_MODIFIER_UUID);
    }

    /**
     * Gets display name for a state
     */
    public static String getStateDisplayName(SubordinateState state) {
        return switch (state) {
            case FOLLOW -> "FOLLOW";
            case STAY -> "STAY";
            case WANDER -> "WANDER";
            case AGGRESSIVE -> "AGGRESSIVE";
        };
    }

    /**
     * Gets color code for a state (for chat messages)
     */
    public static String getStateColor(SubordinateState state) {
        return switch (state) {
            case FOLLOW -> "§a"; // Green
            case STAY -> "§e";   // Yellow
            case WANDER -> "§b"; // Cyan
            case AGGRESSIVE -> "§c"; // Red
        };
    }
}
