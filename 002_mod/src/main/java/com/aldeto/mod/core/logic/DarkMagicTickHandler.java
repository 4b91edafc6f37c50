/*
 * Runs dark-magic area effects on the END phase of each server tick. Fields in
 * DarkWorldSkillData.ACTIVE_FIELDS count down every tick, are dropped at zero, and every 20 ticks
 * damage and apply effects to living entities in a cube around their center. Each cannon is
 * advanced through DarkWorldSkillData.tickCannon; while it stays active, it hits entities whose
 * projection onto its direction lies in 0..60 and whose perpendicular distance is under 6.
 * Multipart bodies resolve to their head, so one creature is hit at most once per pulse. If any
 * field or cannon ends in a tick, a DarkMagicSyncPacket built with no arguments goes to each
 * player in the server's player list.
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
 * Dark Magic Tick Handler — server tick logic for dark magic skills.
 *
 * Handles:
 * - Dark fields: AoE damage + debuffs
 * - Cannons: active beam damage
 * - Syncs state to clients when a field or cannon ends
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class DarkMagicTickHandler {

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires for both phases, so filtering to END makes the logic run once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Set when any field expires or any cannon stops this tick, so at most one sync round is
        // sent per tick however many ended.
        boolean dirty = false;

        // ===== Process Dark Fields =====
        List<DarkWorldSkillData.ActiveField> fields = DarkWorldSkillData.ACTIVE_FIELDS;
        // Expired fields are collected and removed after the loop, so the list is not changed
        // while it is being iterated.
        List<DarkWorldSkillData.ActiveField> toRemove = new ArrayList<>();

        for (DarkWorldSkillData.ActiveField field : fields) {
            // The counter is decremented before both checks. A field starting at 100 pulses at 80,
            // 60, 40 and 20, then is removed when it reaches 0 without a final pulse.
            field.remainingTicks--;
            if (field.remainingTicks <= 0) {
                toRemove.add(field);
                dirty = true;
                continue;
            }

            // Apply AoE damage every 20 ticks (1 second)
            if (field.remainingTicks % 20 == 0) {
                // The caster is looked up again on every pulse and may be null if it left or died;
                // the pulse still runs without it.
                LivingEntity caster = findEntity(server, field.casterId);
                // A cube of side 2 × radius centered on the field. Only the box is tested, so
                // entities in its corners, farther than radius from the center, are included too.
                AABB fieldBox = new AABB(
                    field.centerX - field.radius, field.centerY - field.radius, field.centerZ - field.radius,
                    field.centerX + field.radius, field.centerY + field.radius, field.centerZ + field.radius
                );

                // One set is shared across all levels, so each UUID is hit at most once per pulse.
                // Only the caster's level is queried. The field keeps no level of its own, so with
                // no caster found the same box is queried in every level.
                Set<UUID> damaged = new HashSet<>();
                for (ServerLevel sl : server.m_129785_()) {
                    if (caster != null && caster.m_9236_() != sl) continue;
                    List<LivingEntity> entities = sl.m_6443_(
                        LivingEntity.class,
                        fieldBox,
                        e -> e.m_6084_() && !e.m_21224_() && !e.m_20148_().equals(field.casterId)
                    );

                    for (LivingEntity entity : entities) {
                        UUID hitUuid = resolveHitUuid(entity);
                        // add returns false for a UUID already hit this pulse, so a second part of
                        // the same creature, or a repeat from another level, is skipped.
                        if (damaged.add(hitUuid)) {
                            // Damage needs a caster because the damage source is built from it.
                            // The effects below still apply when no caster is found.
                            if (caster != null) {
                                entity.m_6469_(DamageTypeRegistry.dark(caster, null), field.damage);
                            }
                            // Each effect lasts 40 ticks, twice the pulse interval, so it is
                            // renewed before it runs out while the entity stays in the field.
                            entity.m_7292_(new MobEffectInstance(
                                MobEffects.f_216964_, 40, 0, false, false));
                            // The second effect is added only when m_20275_ against the field
                            // center exceeds 25.0. The third effect uses amplifier 1, where the
                            // others use 0.
                            if (entity.m_20275_(field.centerX, field.centerY, field.centerZ) > 25.0) {
                                entity.m_7292_(new MobEffectInstance(
                                    MobEffects.f_19610_, 40, 0, false, false));
                            }
                            entity.m_7292_(new MobEffectInstance(
                                MobEffects.f_19597_, 40, 1, false, false));
                        }
                    }

                    // Particles inside the field
                    if (fieldBox.f_82288_ < 30000000 && fieldBox.f_82291_ > -30000000) {
                        for (int i = 0; i < 10; i++) {
                            // x and z are spread symmetrically around the center across the
                            // field's width. y is offset only upward, by up to the radius.
                            double px = field.centerX + (sl.f_46441_.m_188500_() - 0.5) * field.radius * 2;
                            double py = field.centerY + sl.f_46441_.m_188500_() * field.radius;
                            double pz = field.centerZ + (sl.f_46441_.m_188500_() - 0.5) * field.radius * 2;
                            sl.m_8767_(ParticleTypes.f_123755_, px, py, pz, 1, 0.1, 0.1, 0.1, 0.02);
                        }
                    }
                }
            }
        }

        // Runs after the loop, so fields that expired this tick do not pulse.
        fields.removeAll(toRemove);

        // ===== Process Cannons =====
        for (Map.Entry<UUID, DarkWorldSkillData.CannonState> entry :
            DarkWorldSkillData.getAllActiveCannons()) {

            UUID casterId = entry.getKey();
            DarkWorldSkillData.CannonState state = entry.getValue();

            // A false result means the cannon has ended. It marks the tick dirty and deals no
            // damage this tick.
            if (!DarkWorldSkillData.tickCannon(casterId)) {
                dirty = true;
                continue;
            }

            // Apply beam damage each tick for active beams
            LivingEntity caster = findEntity(server, casterId);
            Vec3 origin = state.origin;
            Vec3 direction = state.direction;
            float damage = state.damage;

            // The far end of the beam is 60 along direction, matching the 0..60 projection limit
            // used in the hit test below.
            Vec3 beamEnd = origin.m_82549_(direction.m_82490_(60.0));
            // The coarse box spans origin to beamEnd on each axis, padded by 12. The exact proj
            // and perpDist test below narrows the hits.
            double bMinX = Math.min(origin.f_82479_, beamEnd.f_82479_) - 12;
            double bMinY = Math.min(origin.f_82480_, beamEnd.f_82480_) - 12;
            double bMinZ = Math.min(origin.f_82481_, beamEnd.f_82481_) - 12;
            double bMaxX = Math.max(origin.f_82479_, beamEnd.f_82479_) + 12;
            double bMaxY = Math.max(origin.f_82480_, beamEnd.f_82480_) + 12;
            double bMaxZ = Math.max(origin.f_82481_, beamEnd.f_82481_) + 12;
            AABB beamBox = new AABB(bMinX, bMinY, bMinZ, bMaxX, bMaxY, bMaxZ);

            // As for fields: only the caster's level, or every level when no caster is found.
            Set<UUID> damaged = new HashSet<>();
            for (ServerLevel sl : server.m_129785_()) {
                if (caster != null && caster.m_9236_() != sl) continue;
                List<LivingEntity> entities = sl.m_6443_(
                    LivingEntity.class,
                    beamBox,
                    e -> e.m_6084_() && !e.m_21224_() && !e.m_20148_().equals(casterId)
                );

                for (LivingEntity entity : entities) {
                    UUID hitUuid = resolveHitUuid(entity);
                    // Unlike fields, the UUID is only checked here and recorded after the geometry
                    // test. A multipart creature whose first part misses the beam can therefore
                    // still be hit through another part.
                    if (!damaged.contains(hitUuid)) {
                        Vec3 toEntity = entity.m_20182_().m_82546_(origin);
                        double proj = toEntity.m_82526_(direction);
                        // Entities behind the origin (proj < 0) or past the beam's end (proj > 60)
                        // are skipped.
                        if (proj < 0 || proj > 60) continue;
                        Vec3 closest = origin.m_82549_(direction.m_82490_(proj));
                        double perpDist = entity.m_20182_().m_82554_(closest);
                        // closest is the point on the beam at distance proj. The entity counts as
                        // hit only when its distance to that point is below 6.0.
                        if (perpDist < 6.0 && damaged.add(hitUuid)) {
                            if (caster != null) {
                                entity.m_6469_(DamageTypeRegistry.dark(caster, null), damage);
                            }
                            // This 20-tick effect is renewed on every tick the entity stays in the
                            // beam.
                            entity.m_7292_(new MobEffectInstance(
                                MobEffects.f_216964_, 20, 0, false, false));
                        }
                    }
                }
            }
        }

        // ===== Sync state to clients if something changed =====
        if (dirty) {
            DarkMagicSyncPacket packet = new DarkMagicSyncPacket();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                NetworkManager.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * Returns null for a null uuid, for an entity found nowhere, or for a match that is not a
     * LivingEntity. During the level scan, the first level that yields an entity wins.
     */
    private static LivingEntity findEntity(MinecraftServer server, UUID uuid) {
        if (uuid == null) return null;
        // Check online players first, then all levels
        Entity entity = server.m_6846_().m_11259_(uuid);
        if (entity == null) {
            for (ServerLevel sl : server.m_129785_()) {
                entity = sl.m_8791_(uuid);
                if (entity != null) break;
            }
        }
        return entity instanceof LivingEntity le ? le : null;
    }

    /**
     * Parts of a MultipartMonsterBody report their head's UUID, so every part shares one key in
     * the damaged sets. If the head is null, the body's own UUID is used.
     */
    private static UUID resolveHitUuid(LivingEntity entity) {
        if (entity instanceof MultipartMonsterBody body) {
            Entity head = body.getHeadEntity();
            if (head != null) {
                return head.m_20148_();
            }
        }
        return entity.m_20148_();
    }
}
