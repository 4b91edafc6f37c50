package com.aldeto.mod.core.logic;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;

/**
 * The petrification field as synched entity data on every LivingEntity, so clients can read the
 * value the server keeps in PetrificationFieldHandler. MixinLivingEntity registers the entry when
 * LivingEntity loads and defines it for each entity in defineSynchedData.
 */
public class PetrificationData {

    private static EntityDataAccessor<Float> PETRIFICATION_FIELD;

    /** Creates the synched data entry on LivingEntity; later calls do nothing. */
    public static void register() {
        if (PETRIFICATION_FIELD == null) {
            PETRIFICATION_FIELD = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);
        }
    }

    /** Defines the entry, starting at 0, for one entity. */
    public static void define(LivingEntity entity) {
        register();
        entity.m_20088_().m_135372_(PETRIFICATION_FIELD, 0.0f);
    }

    public static float getField(LivingEntity entity) {
        if (entity == null || PETRIFICATION_FIELD == null) return 0.0f;
        return entity.m_20088_().m_135370_(PETRIFICATION_FIELD);
    }

    public static void setField(LivingEntity entity, float value) {
        if (entity == null || PETRIFICATION_FIELD == null) return;
        entity.m_20088_().m_135381_(PETRIFICATION_FIELD, value);
    }
}
