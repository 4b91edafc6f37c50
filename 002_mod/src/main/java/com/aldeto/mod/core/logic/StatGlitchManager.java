/*
 * Keeps a float multiplier with an expiry for each entity, in one static HashMap keyed by the UUID
 * that m_20148_() returns. applyGlitch stores an entry; isGlitched, getModifier and tickCleanup
 * each check the same expiry and owner test and delete a stale entry on the spot, so the read
 * methods also change the map.
 */
package com.aldeto.mod.core.logic;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * 数值异常管理器 - 处理实体的数值扭曲状态
 *
 * 负责:
 * - 存储实体的数值扭曲状态
 * - 管理数值扭曲的过期时间
 * - 提供查询和应用数值扭曲的接口
 */
public class StatGlitchManager {

    // 存储活跃的数值扭曲 <目标UUID, 扭曲数据>
    private static final Map<UUID, GlitchData> ACTIVE_GLITCHES = new HashMap<>();

    /**
     * 数值扭曲数据
     */
    private static class GlitchData {
        final float modifier;          // 数值倍率
        final int expirationTick;      // 过期时间(实体tick计数)
        /**
         * Held weakly so that an entry left in the map does not keep the entity object itself
         * reachable.
         */
        final WeakReference<LivingEntity> owner; // 应用时的实体实例

        GlitchData(float modifier, int expirationTick, LivingEntity owner) {
            this.modifier = modifier;
            this.expirationTick = expirationTick;
            this.owner = new WeakReference<>(owner);
        }

        // The entity it was applied to is gone, e.g. a player who respawned as a new entity.
        boolean ownerGone(LivingEntity entity) {
            LivingEntity o = owner.get();
            // Returns false whenever the stored instance is this same entity; otherwise it reports
            // gone when the stored one was collected or m_213877_() is true, e.g. a new instance
            // sharing the old UUID.
            return o != entity && (o == null || o.m_213877_());
        }
    }

    /**
     * 对实体应用数值扭曲效果
     *
     * @param entity 目标实体
     * @param modifier 数值倍率 (1.0 = 正常, 2.0 = 两倍)
     * @param expirationTick 过期时的实体tick计数
     */
    public static void applyGlitch(LivingEntity entity, float modifier, int expirationTick) {
        if (entity == null) return;

        // Replaces any earlier entry for the same UUID, so a second call overwrites both
        // multiplier and expiry.
        ACTIVE_GLITCHES.put(entity.m_20148_(), new GlitchData(modifier, expirationTick, entity));
    }

    /**
     * 检查实体是否有活跃的数值扭曲效果
     */
    public static boolean isGlitched(LivingEntity entity) {
        if (entity == null) return false;

        GlitchData data = ACTIVE_GLITCHES.get(entity.m_20148_());
        if (data == null) return false;

        // 检查是否过期
        if (data.ownerGone(entity) || data.expirationTick <= entity.f_19797_) {
            ACTIVE_GLITCHES.remove(entity.m_20148_());
            return false;
        }

        return true;
    }

    /**
     * 获取实体的数值倍率
     *
     * @return 返回数值倍率，如果实体没有扭曲则返回1.0
     */
    public static float getModifier(LivingEntity entity) {
        if (entity == null) return 1.0f;

        GlitchData data = ACTIVE_GLITCHES.get(entity.m_20148_());
        // 1.0f is the neutral value, so callers can multiply by the result without checking
        // isGlitched first.
        if (data == null) return 1.0f;

        // 检查是否过期
        if (data.ownerGone(entity) || data.expirationTick <= entity.f_19797_) {
            ACTIVE_GLITCHES.remove(entity.m_20148_());
            return 1.0f;
        }

        return data.modifier;
    }

    /**
     * 移除实体的数值扭曲
     */
    public static void removeGlitch(LivingEntity entity) {
        if (entity == null) return;
        ACTIVE_GLITCHES.remove(entity.m_20148_());
    }

    /**
     * 清理实体已过期的扭曲数据
     */
    public static void tickCleanup(LivingEntity entity) {
        if (entity == null) return;

        GlitchData data = ACTIVE_GLITCHES.get(entity.m_20148_());
        // Same test as the readers, letting a per-tick caller purge entries that nobody reads.
        if (data != null && (data.ownerGone(entity) || data.expirationTick <= entity.f_19797_)) {
            ACTIVE_GLITCHES.remove(entity.m_20148_());
        }
    }
}
