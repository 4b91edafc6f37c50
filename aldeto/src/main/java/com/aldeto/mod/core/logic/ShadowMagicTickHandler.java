/*
 * Advances the shadow-magic timers kept in ShadowMagicSkill's static collections once per server
 * tick and notifies clients when any of them expire. Affected entities count down and are removed
 * at zero; a mode 5 entry with a caster first moves its target relative to that caster. Active
 * surfaces give slowness to living entities inside their area. Surfaces, stretches and pools then
 * count down and are removed at zero. Any removal marks the state dirty, and one sync packet is
 * then sent to each online player.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.ShadowMagicSyncPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 【影之魔法】每 tick 处理：
 * - 受法影响实体计时，模式5到期时执行牵引/推开
 * - 暗域范围内的生物施加缓慢
 * - 维护暗域、伸展、渊潭的计时
 * - 有变化时同步给所有在线客户端
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class ShadowMagicTickHandler {

    /**
     * Runs at the end of each server tick. The order matters: slowness is applied before surfaces
     * are decremented, so a surface on its last tick still slows.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Only removals set this; plain countdowns never trigger a sync.
        boolean dirty = false;

        // 1. 处理受法影响实体计时
        ConcurrentHashMap<UUID, ShadowMagicSkill.AffectedEntity> entities = ShadowMagicSkill.AFFECTED_ENTITIES;
        Iterator<Map.Entry<UUID, ShadowMagicSkill.AffectedEntity>> iter = entities.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, ShadowMagicSkill.AffectedEntity> entry = iter.next();
            ShadowMagicSkill.AffectedEntity ae = entry.getValue();

            // The decrement comes first, so an entry with remainingTicks 1 expires on this tick.
            ae.remainingTicks--;

            if (ae.remainingTicks <= 0) {
                // 法术到期：按模式执行效果
                if (ae.mode == 5 && ae.casterId != null) {
                    // 到期时牵引/推开
                    executeMode5OnExpiry(server, ae);
                }
                // The mode 5 effect runs before the entry is removed, using the entity's stored
                // fields.
                iter.remove();
                dirty = true;
                continue;
            }
        }

        // 2. 暗域缓速：每 tick 施加缓慢 II（2 秒）
        for (ShadowMagicSkill.ActiveSurface surface : ShadowMagicSkill.ACTIVE_SURFACES) {
            // Surfaces already at zero are skipped here; the countdown below removes them.
            if (surface.remainingTicks <= 0) continue;
            BlockPos center = surface.center;
            int r = surface.radius;
            // Example: center (10, 64, 10) with r 3 spans x and z from 7 to 14 and y from 64 to
            // 69, covering block columns 7 to 13 and five blocks of height.
            AABB area = new AABB(
                center.m_123341_() - r, center.m_123342_(), center.m_123343_() - r,
                center.m_123341_() + r + 1, center.m_123342_() + 5, center.m_123343_() + r + 1
            );
            // The area has no level of its own. It is searched in the level of each online player,
            // so with no players online nobody is slowed.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                List<LivingEntity> nearby = p.m_9236_().m_6443_(
                    LivingEntity.class, area, LivingEntity::m_6084_);
                for (LivingEntity e : nearby) {
                    // Slowness lasts 40 ticks at amplifier 1 and is re-applied every tick, so it
                    // runs out two seconds after an entity leaves the area.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
                }
            }
        }

        // 3. 维护法域计时
        List<ShadowMagicSkill.ActiveSurface> expiredSurfaces = new ArrayList<>();
        // Expired entries are collected first and removed after the loop, so the collection is
        // never changed while it is being iterated.
        for (ShadowMagicSkill.ActiveSurface s : ShadowMagicSkill.ACTIVE_SURFACES) {
            s.remainingTicks--;
            if (s.remainingTicks <= 0) expiredSurfaces.add(s);
        }
        if (!expiredSurfaces.isEmpty()) {
            ShadowMagicSkill.ACTIVE_SURFACES.removeAll(expiredSurfaces);
            dirty = true;
        }

        // Stretches follow the same countdown-then-remove pattern.
        List<ShadowMagicSkill.ActiveStretch> expiredStretches = new ArrayList<>();
        for (ShadowMagicSkill.ActiveStretch st : ShadowMagicSkill.ACTIVE_STRETCHES) {
            st.remainingTicks--;
            if (st.remainingTicks <= 0) expiredStretches.add(st);
        }
        if (!expiredStretches.isEmpty()) {
            ShadowMagicSkill.ACTIVE_STRETCHES.removeAll(expiredStretches);
            dirty = true;
        }

        // Pools follow the same countdown-then-remove pattern.
        List<ShadowMagicSkill.ActivePool> expiredPools = new ArrayList<>();
        for (ShadowMagicSkill.ActivePool p : ShadowMagicSkill.ACTIVE_POOLS) {
            p.remainingTicks--;
            if (p.remainingTicks <= 0) expiredPools.add(p);
        }
        if (!expiredPools.isEmpty()) {
            ShadowMagicSkill.ACTIVE_POOLS.removeAll(expiredPools);
            dirty = true;
        }

        // 如果有变化，同步给所有在线客户端
        if (dirty) {
            // Built once with no arguments and reused for every recipient.
            ShadowMagicSyncPacket packet = new ShadowMagicSyncPacket();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                NetworkManager.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * 模式5 法术过期时执行逆转效果
     * subMode=0: 拉向施法者
     * 其他 subMode: 推对方远离施法者
     */
    private static void executeMode5OnExpiry(MinecraftServer server, ShadowMagicSkill.AffectedEntity ae) {
        // Both entities are resolved from their stored UUIDs; if either is missing, dead or not
        // living, nothing happens.
        Entity targetEntity = null;
        Entity casterEntity = null;

        // 查找目标 + 施法者
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_20148_().equals(ae.entityId)) { targetEntity = p; break; }
        }
        // The target is sought among online players first, then among the entities of every
        // level.
        if (targetEntity == null) {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity e : level.m_8583_()) {
                    if (e.m_20148_().equals(ae.entityId)) { targetEntity = e; break; }
                }
                if (targetEntity != null) break;
            }
        }
        // The caster is searched only among online players, so a caster who is not an online
        // player is never found.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_20148_().equals(ae.casterId)) { casterEntity = p; break; }
        }

        if (!(targetEntity instanceof LivingEntity target) ||
            !(casterEntity instanceof LivingEntity caster)) return;

        if (!target.m_6084_() || !caster.m_6084_()) return;

        // 伤害
        if (ae.damage > 0) {
            // 使用施法者作为伤害来源
            target.m_6469_(DamageTypeRegistry.dark(caster, null), ae.damage);
        }

        // 逆转效果
        if (ae.subMode == 0) {
            // 拉向施法者
            Vec3 casterPos = caster.m_20182_();
            Vec3 targetPos = target.m_20182_();
            Vec3 direction = casterPos.m_82546_(targetPos).m_82541_();
            // Example: at distance 10 the target moves min(4, 9) = 4 blocks toward the caster; at
            // distance 3 it moves 2; at 1 or less it stays put, so the target is never pulled
            // closer than one block.
            double pullDistance = Math.min(4.0, casterPos.m_82554_(targetPos) - 1.0);
            if (pullDistance > 0) {
                Vec3 newPos = targetPos.m_82549_(direction.m_82490_(pullDistance));
                // Teleports the target rather than applying velocity.
                target.m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            }
            // The pull applies amplifier 2, one level stronger than the push branch below, for
            // slowDuration ticks.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ae.slowDuration, 2, false, false));
        } else {
            // 推开施法者
            Vec3 casterPos = caster.m_20182_();
            Vec3 targetPos = target.m_20182_();
            // The push direction points from the caster to the target, and the target is moved a
            // fixed 4 blocks along it.
            Vec3 direction = targetPos.m_82546_(casterPos).m_82541_();
            Vec3 newPos = targetPos.m_82549_(direction.m_82490_(4.0));
            target.m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ae.slowDuration, 1, false, false));
        }
    }
}
