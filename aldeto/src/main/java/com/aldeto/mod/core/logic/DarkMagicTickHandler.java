/*
 * Applies the dark-magic effects held in DarkWorldSkillData once per server tick. AOE fields count
 * down each tick and pulse every 20 ticks, while cannon beams count down and hit targets on every
 * tick. Fields and cannons share the static state in DarkWorldSkillData, so the same lists other
 * code fills are both read and pruned here. When any field or cannon ends during the tick, a
 * DarkMagicSyncPacket goes to every player on the server. Multipart bodies are resolved to their
 * head's UUID, so one monster takes at most one hit per pulse or beam tick.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.DarkMagicSyncPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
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
 * 暗魔法服务端 tick 处理。
 * 每 tick 结算：AOE 伤害/效果（每秒一次）、魔炮射线伤害。
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class DarkMagicTickHandler {

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so this filter makes the handler run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Set only when a field expires or a cannon stops; fields or cannons added elsewhere do
        // not trigger a sync from here.
        boolean dirty = false;

        // ── 1. AOE 场域 tick ──
        List<DarkWorldSkillData.ActiveField> fields = DarkWorldSkillData.ACTIVE_FIELDS;
        // Expired fields are gathered here and removed in one removeAll call after the loop ends.
        List<DarkWorldSkillData.ActiveField> toRemove = new ArrayList<>();

        for (DarkWorldSkillData.ActiveField field : fields) {
            field.remainingTicks--;

            // Expiry is checked before the pulse. A field created with 100 ticks pulses at 80, 60,
            // 40 and 20 remaining and is removed at 0: four pulses in all, none on the first tick.
            if (field.remainingTicks <= 0) {
                toRemove.add(field);
                dirty = true;
                continue;
            }

            // 每 20 tick (1 秒) 执行一次伤害 + 效果
            if (field.remainingTicks % 20 == 0) {
                ServerLevel fieldLevel = server.m_129880_(field.dimension);
                // If the dimension's level comes back null the pulse is skipped, but the field
                // keeps counting down and still expires.
                if (fieldLevel == null) continue;

                // 直接从场域所在维度查找施放者实体，不跨维度
                LivingEntity caster = findEntityInLevel(fieldLevel, field.casterId);

                // The hit area is a cube with sides of 2 × radius around the center, not a sphere;
                // radius 8 gives a 16-block cube.
                AABB fieldBox = new AABB(
                        field.centerX - field.radius, field.centerY - field.radius, field.centerZ - field.radius,
                        field.centerX + field.radius, field.centerY + field.radius, field.centerZ + field.radius
                );

                // Keyed by resolveHitUuid, so several parts of one multipart monster in the box
                // count as a single target per pulse.
                Set<UUID> damaged = new HashSet<>();
                List<LivingEntity> entities = fieldLevel.m_6443_(LivingEntity.class,
                        fieldBox, e -> e.m_6084_() && !e.m_21224_() && !e.m_20148_().equals(field.casterId));

                for (LivingEntity entity : entities) {
                    UUID hitUuid = resolveHitUuid(entity);
                    // add returns false for a UUID already hit in this pulse, so later parts of
                    // the same monster are skipped.
                    if (!damaged.add(hitUuid)) continue;

                    // If the caster isn't found in the field's own dimension, the pulse still
                    // applies the status effects but deals no damage.
                    if (caster != null) {
                        entity.m_6469_(DamageTypeRegistry.dark(caster, null), field.damage);
                    }

                    // Each effect lasts 40 ticks, twice the 20-tick pulse interval, so it stays on
                    // without gaps while the target remains in the field.
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false));
                    // 距中心超过 5 格 → 追加失明
                    if (entity.m_20275_(field.centerX, field.centerY, field.centerZ) > 25.0) {
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
                    }
                    // 缓慢 II
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
                }

                // 每秒发送一次粒子（向场域所在维度的所有玩家）
                if (fieldBox.f_82288_ < 30000000 && fieldBox.f_82291_ > -30000000) {
                    // Ten particles per pulse, with offsets from the center scaled by the radius.
                    for (int i = 0; i < 10; i++) {
                        double px = field.centerX + (fieldLevel.f_46441_.m_188500_() - 0.5) * field.radius * 2;
                        double py = field.centerY + fieldLevel.f_46441_.m_188500_() * field.radius;
                        double pz = field.centerZ + (fieldLevel.f_46441_.m_188500_() - 0.5) * field.radius * 2;
                        fieldLevel.m_8767_(ParticleTypes.f_123755_, px, py, pz, 1, 0.1, 0.1, 0.1, 0.02);
                    }
                }
            }
        }
        // ActiveField doesn't override equals, so removeAll takes out exactly the instances
        // gathered in toRemove.
        fields.removeAll(toRemove);

        // ── 2. 魔炮 tick ──
        for (Map.Entry<UUID, DarkWorldSkillData.CannonState> entry : DarkWorldSkillData.getAllActiveCannons()) {
            // getAllActiveCannons returns a copy of the map's entries, so tickCannon can remove
            // entries during this loop without breaking it.
            UUID casterId = entry.getKey();
            DarkWorldSkillData.CannonState state = entry.getValue();

            // tickCannon has already decremented the counter; false means the cannon just ended
            // and was removed, so it deals no damage this tick.
            if (!DarkWorldSkillData.tickCannon(casterId)) {
                dirty = true;
                continue;
            }

            // The caster is searched for across all levels; if it isn't found the beam skips this
            // tick, though its countdown has still advanced.
            LivingEntity caster = findEntity(server, casterId);
            if (caster == null) continue;

            // The beam hits in the caster's current level; CannonState stores no dimension.
            ServerLevel casterLevel = (ServerLevel) caster.m_9236_();
            Vec3 origin = state.origin;
            Vec3 direction = state.direction;
            float damage = state.damage;

            // 射线长度 60 格，判定半径 6 格
            Vec3 beamEnd = origin.m_82549_(direction.m_82490_(60.0));

            // The box is the 60-block beam segment padded by 12 on each axis, a loose pre-filter
            // wider than the 6-block hit radius; the exact test comes below.
            double minX = Math.min(origin.f_82479_, beamEnd.f_82479_) - 12.0;
            double minY = Math.min(origin.f_82480_, beamEnd.f_82480_) - 12.0;
            double minZ = Math.min(origin.f_82481_, beamEnd.f_82481_) - 12.0;
            double maxX = Math.max(origin.f_82479_, beamEnd.f_82479_) + 12.0;
            double maxY = Math.max(origin.f_82480_, beamEnd.f_82480_) + 12.0;
            double maxZ = Math.max(origin.f_82481_, beamEnd.f_82481_) + 12.0;

            AABB beamBox = new AABB(minX, minY, minZ, maxX, maxY, maxZ);

            Set<UUID> damaged = new HashSet<>();
            List<LivingEntity> entities = casterLevel.m_6443_(LivingEntity.class, beamBox,
                    e -> e.m_6084_() && !e.m_21224_() && !e.m_20148_().equals(casterId));

            for (LivingEntity entity : entities) {
                UUID hitUuid = resolveHitUuid(entity);
                if (damaged.contains(hitUuid)) continue;

                // 判定实体是否真的在射线的垂直半径内
                Vec3 toEntity = entity.m_20182_().m_82546_(origin);
                // proj is the distance along the beam from origin; this works because CannonState
                // stores direction as a unit vector. Targets behind the origin or past 60 blocks
                // are skipped.
                double proj = toEntity.m_82526_(direction);
                if (proj < 0 || proj > 60.0) continue;

                Vec3 closest = origin.m_82549_(direction.m_82490_(proj));
                double perpDist = entity.m_20182_().m_82554_(closest);
                // Example: at proj 30, a target 3 blocks off the axis is hit and one 7 blocks off
                // is skipped. Adding to damaged only on a hit lets a later part of the same
                // multipart monster still count if an earlier part was out of range.
                if (perpDist < 6.0 && damaged.add(hitUuid)) {
                    entity.m_6469_(DamageTypeRegistry.dark(caster, null), damage);
                    // This 20-tick effect is reapplied on every tick the target stays in the beam.
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 20, 0, false, false));
                }
            }
        }

        // ── 3. 状态同步 ──
        if (dirty) {
            // One packet instance is built and sent to every player in the server's player list.
            DarkMagicSyncPacket packet = new DarkMagicSyncPacket();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                NetworkManager.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * Looks only in the given level; an entity that exists but isn't living yields null.
     */
    private static LivingEntity findEntityInLevel(ServerLevel level, UUID uuid) {
        if (uuid == null) return null;
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity le ? le : null;
    }

    /**
     * The first level that knows the UUID decides the result; if that entity isn't living, null is
     * returned without checking the other levels.
     */
    private static LivingEntity findEntity(MinecraftServer server, UUID uuid) {
        if (uuid == null) return null;
        for (ServerLevel sl : server.m_129785_()) {
            Entity entity = sl.m_8791_(uuid);
            if (entity != null) return entity instanceof LivingEntity le ? le : null;
        }
        return null;
    }

    /**
     * Body parts whose head is null fall back to their own UUID and are counted as separate
     * targets.
     */
    private static UUID resolveHitUuid(LivingEntity entity) {
        if (entity instanceof MultipartMonsterBody body) {
            Entity head = body.getHeadEntity();
            if (head != null) return head.m_20148_();
        }
        return entity.m_20148_();
    }
}
