/*
 * Holds an optional owner UUID and an integer state for a Mob behind two static accessor fields,
 * with helpers to read and write them. register creates the accessors, define seeds a mob's
 * defaults, and the other methods read or write through the same accessors.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Mob;

/**
 * SynchedEntityData accessors for Mob-to-subordinate relationship.
 * Stores the owner UUID and current command state on the mob entity itself.
 */
public class SubordinateData {

    /**
     * Both fields stay null until register runs, so register must come before define or any getter
     * or setter.
     */
    private static EntityDataAccessor<Optional<UUID>> OWNER_ACCESSOR;
    private static EntityDataAccessor<Integer> STATE_ACCESSOR;

    public static EntityDataAccessor<Optional<UUID>> getOwnerAccessor() {
        return OWNER_ACCESSOR;
    }

    public static EntityDataAccessor<Integer> getStateAccessor() {
        return STATE_ACCESSOR;
    }

    public static void register() {
        OWNER_ACCESSOR = SynchedEntityData
                .m_135353_(Mob.class, EntityDataSerializers.f_135041_);
        STATE_ACCESSOR = SynchedEntityData
                .m_135353_(Mob.class, EntityDataSerializers.f_135028_);
    }

    public static void define(Mob mob) {
        mob.m_20088_().m_135372_(OWNER_ACCESSOR, Optional.empty());
        mob.m_20088_().m_135372_(STATE_ACCESSOR, 0); // 0 = FOLLOW
    }

    @Nullable
    public static UUID getOwner(Mob mob) {
        // An empty Optional becomes null here, so an unowned mob yields null.
        return mob.m_20088_().m_135370_(OWNER_ACCESSOR).orElse(null);
    }

    public static void setOwner(Mob mob, @Nullable UUID uuid) {
        // Passing null stores an empty Optional, which clears the owner so hasOwner then returns
        // false.
        mob.m_20088_().m_135381_(OWNER_ACCESSOR, Optional.ofNullable(uuid));
    }

    public static boolean hasOwner(Mob mob) {
        return mob.m_20088_().m_135370_(OWNER_ACCESSOR).isPresent();
    }

    public static int getStateOrdinal(Mob mob) {
        return mob.m_20088_().m_135370_(STATE_ACCESSOR);
    }

    /**
     * No range check is made: any int is stored as given, and define seeds 0.
     */
    public static void setStateOrdinal(Mob mob, int ordinal) {
        mob.m_20088_().m_135381_(STATE_ACCESSOR, ordinal);
    }
}
