package com.aldeto.mod.core.logic;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks a per-entity petrification field. On the server, the in-memory map holds the value; it is
 * mirrored into Forge persistent NBT and into PetrificationData so clients can read it.
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class PetrificationFieldHandler {

    /**
     * Thread-safe map storage: EntityUUID → Accumulated field amount.
     * Persists across server ticks but must be manually cleared on chunk unload or death.
     */
    private static final ConcurrentHashMap<UUID, Float> FIELD_MAP = new ConcurrentHashMap<>();

    /**
     * Persistent NBT key; renaming it would leave previously saved values unread.
     */
    private static final String NBT_KEY = "KumoPetrification";

    // ═══════════════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Add petrification field stacks to an entity.
     *
     * Clamped to the entity's max health.
     *
     * @param amount stacks to add
     */
    public static void addField(LivingEntity entity, float amount) {
        // Non-positive amounts are ignored, so addField never lowers the field.
        if (entity == null || amount <= 0) return;
        if (entity.m_9236_().f_46443_) return; // server-side only mutations

        UUID id = entity.m_20148_();
        float maxField = getMaxField(entity);

        // An existing entry is capped at max health. For example, a field of 15 plus 10 on an
        // entity with 20 max health gives 20.
        float newValue = FIELD_MAP.merge(id, Math.min(maxField, amount), (old, add) -> {
            return Math.min(maxField, old + add);
        });

        // Keep NBT and synced data up to date
        persistToNbt(entity);
        syncedData(entity, newValue);
    }

    /**
     * Reduce field stacks (e.g. from healing).
     * If the amount exceeds current field, removes the field entirely.
     *
     * @param amount stacks to reduce
     */
    public static void reduceField(LivingEntity entity, float amount) {
        if (entity == null || amount <= 0) return;
        if (entity.m_9236_().f_46443_) return;

        UUID id = entity.m_20148_();
        Float oldVal = FIELD_MAP.get(id);
        // Entities with no entry are left alone, and no NBT or sync write happens.
        if (oldVal != null) {
            // For example, a field of 5 healed by 8 drops the entry, and 0 is synced.
            float newVal = Math.max(0, oldVal - amount);
            if (newVal <= 0) {
                FIELD_MAP.remove(id);
            } else {
                FIELD_MAP.put(id, newVal);
            }
            persistToNbt(entity);
            syncedData(entity, newVal > 0 ? newVal : 0f);
        }
    }

    /** Get the current field stacks on an entity. Returns 0 if none. */
    public static float getField(LivingEntity entity) {
        if (entity == null) return 0f;
        // Clients have no map entries and read the synced value instead.
        if (entity.m_9236_().f_46443_) {
            // Client side reads the synced value
            return PetrificationData.getField(entity);
        }
        // On the server the map holds the value; the NBT copy is only read back when the entity
        // joins a level.
        return FIELD_MAP.getOrDefault(entity.m_20148_(), 0f);
    }

    /** Clear the field without triggering petrification (e.g. death cleanup, debug). */
    public static void clearField(LivingEntity entity) {
        if (entity == null) return;
        if (entity.m_9236_().f_46443_) return;

        UUID id = entity.m_20148_();
        FIELD_MAP.remove(id);
        clearNbt(entity);
        syncedData(entity, 0f);
    }

    /** Maximum field capacity = entity's max health. */
    public static float getMaxField(LivingEntity entity) {
        if (entity == null) return 0f;
        // The cap follows current max health. A lower max only limits later additions; stored
        // values are re-clamped only on rejoin.
        return entity.m_21233_();
    }

    /** Whether an entity currently has any petrification field. */
    public static boolean hasField(LivingEntity entity) {
        return getField(entity) > 0;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Event Handlers
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Adds field equal to the amount of PETRIFICATION-type damage taken.
     * Uses LowPriority to let other damage modifiers (resistance potions, etc.)
     * modify the damage value first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        DamageElement element = DamageElement.from(event.getSource());
        if (element != DamageElement.PETRIFICATION) return;

        LivingEntity entity = event.getEntity();
        float damage = event.getAmount();

        addField(entity, damage);
    }

    /**
     * Reduces field when the entity heals (generic healing / regeneration).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHeal(LivingHealEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity entity = event.getEntity();
        float field = getField(entity);
        if (field <= 0) return;

        float amount = event.getAmount();
        reduceField(entity, amount);
    }

    /**
     * Restore field from Forge Persistent NBT when the entity rejoins a level
     * (e.g. after world reload or dimension transfer).
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living)) return;
        if (living.m_9236_().f_46443_) return;

        UUID id = living.m_20148_();
        float maxField = getMaxField(living);

        // Restore from persistent NBT
        CompoundTag nbt = living.getPersistentData();
        // Without the key, nothing is restored and getField returns 0.
        if (nbt.m_128441_(NBT_KEY)) {
            float value = nbt.m_128457_(NBT_KEY);
            // Clamp in case max HP changed between sessions
            float clamped = Math.min(value, maxField);
            // Zero or negative saved values create no map entry.
            if (clamped > 0) {
                FIELD_MAP.put(id, clamped);
            }
        }
    }

    /**
     * Clean up field data on death to prevent stale entries.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        clearField(entity);
    }

    /**
     * Clean up field data when the entity leaves the level (chunk unload,
     * despawn, dimension change).
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity living) {
            if (living.m_9236_().f_46443_) return;
            // Only remove from memory map — keep persistent NBT for restore on rejoin
            FIELD_MAP.remove(living.m_20148_());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Persistence & Sync Helpers
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Write current field value into Forge Persistent NBT.
     */
    private static void persistToNbt(LivingEntity entity) {
        CompoundTag nbt = entity.getPersistentData();
        float value = getField(entity);
        // A zero field removes the key rather than storing 0.
        if (value > 0) {
            nbt.m_128350_(NBT_KEY, value);
        } else {
            nbt.m_128473_(NBT_KEY);
        }
    }

    /** Remove field NBT (clears persistent storage). */
    private static void clearNbt(LivingEntity entity) {
        entity.getPersistentData().m_128473_(NBT_KEY);
    }

    /** Pass the value on to PetrificationData for syncing. */
    private static void syncedData(LivingEntity entity, float value) {
        PetrificationData.setField(entity, value);
    }
}
