/*
 * Records which entity applied an effect to a target, keyed by UUIDs, and lets server code look
 * the attacker up again. setSource writes entries and getSource resolves them to a living entity.
 * Forge effect events keep the map in step: any removed or expired effect drops its entry. For the
 * spider thread bind effect, the server also sends a sync packet to trackers and the entity on
 * add, remove and expiry. On remove or expiry it also queues a 30-tick f_19597_ effect.
 */
package com.aldeto.mod.core.logic.effect;

import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SyncEntityEffectPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "aldeto")
public class EffectSourceManager {
    /**
     * Outer key is the target's UUID, inner maps effect to attacker UUID. There is one attacker
     * per target and effect, and a later setSource overwrites it.
     */
    private static final Map<UUID, Map<MobEffect, UUID>> SOURCE_MAP = new ConcurrentHashMap<>();

    /**
     * If any argument is null, nothing is recorded.
     */
    public static void setSource(LivingEntity target, MobEffect effect, LivingEntity attacker) {
        if (target == null || effect == null || attacker == null) return;

        SOURCE_MAP.computeIfAbsent(target.m_20148_(), k -> new ConcurrentHashMap<>())
                .put(effect, attacker.m_20148_());
    }

    public static LivingEntity getSource(LivingEntity target, MobEffect effect) {
        // 客戶端不處理此邏輯
        if (target == null || effect == null || target.m_9236_().f_46443_) return null;

        Map<MobEffect, UUID> targetEffects = SOURCE_MAP.get(target.m_20148_());
        if (targetEffects == null) return null;

        UUID attackerUuid = targetEffects.get(effect);
        if (attackerUuid == null) return null;

        // 这里的 target.level() 在 server 端是 ServerLevel
        // 必须显式类型转换或用 instanceof
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            // The attacker is looked up only in the target's own ServerLevel. A UUID that resolves
            // to nothing or to a non-living entity yields null, and the entry stays in the map.
            Entity attacker = serverLevel.m_8791_(attackerUuid);
            if (attacker instanceof LivingEntity livingAttacker) {
                return livingAttacker;
            }
        }

        return null;
    }

    public static void removeSource(LivingEntity target, MobEffect effect) {
        if (target == null) return;

        Map<MobEffect, UUID> targetEffects = SOURCE_MAP.get(target.m_20148_());
        if (targetEffects != null) {
            targetEffects.remove(effect);
            // 如果该实体身上没有特殊效果了，清理掉 map 的 key 防止内存泄漏
            if (targetEffects.isEmpty()) {
                SOURCE_MAP.remove(target.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (event.getEffectInstance() == null) return;
        // Compared by identity against the registered effect object.
        if (event.getEffectInstance().m_19544_() == EffectRegistry.SPIDER_THREAD_BIND.get()) {
            LivingEntity entity = event.getEntity();
            // Packets go out only when f_46443_ is false, the same guard getSource uses.
            if (!entity.m_9236_().f_46443_) {
                // 向追踪该实体的所有人发包（包括自己）
                NetworkManager.INSTANCE.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                        new SyncEntityEffectPacket(entity.m_19879_(), true)
                );
            }
        }
    }


    @SubscribeEvent
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        if (event.getEffect() == null) return;
        if (event.getEffect() == EffectRegistry.SPIDER_THREAD_BIND.get()) {
            if (!event.getEntity().m_9236_().f_46443_) {
                LivingEntity entity = event.getEntity();
                NetworkManager.INSTANCE.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                        new SyncEntityEffectPacket(entity.m_19879_(), false)
                );
                // The follow-up effect is queued as a TickTask on m_20194_() instead of being
                // added inside the event. It is skipped if m_6084_() is false by then.
                if (entity.m_20194_() != null) {
                    entity.m_20194_().m_6937_(new TickTask(entity.m_20194_().m_129921_(), () -> {
                        if (entity.m_6084_()) {
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
                        }
                    }));
                }
            }
        }
        // Runs for every removed effect, not just thread bind.
        removeSource(event.getEntity(), event.getEffect());
    }
    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() == null) return;
        if (event.getEffectInstance().m_19544_() == EffectRegistry.SPIDER_THREAD_BIND.get()) {
            if (!event.getEntity().m_9236_().f_46443_) {
                LivingEntity entity = event.getEntity();
                NetworkManager.INSTANCE.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                        new SyncEntityEffectPacket(entity.m_19879_(), false)
                );
                if (entity.m_20194_() != null) {
                    entity.m_20194_().m_6937_(new TickTask(entity.m_20194_().m_129921_(), () -> {
                        if (entity.m_6084_()) {
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
                        }
                    }));
                }
            }
        }

        // Expiry clears the source the same way as removal, again for any effect.
        removeSource(event.getEntity(), event.getEffectInstance().m_19544_());
    }
}
