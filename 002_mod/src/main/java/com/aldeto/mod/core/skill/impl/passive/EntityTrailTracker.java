/*
 * Keeps a short history of the blocks that nearby living entities have stood in and sends it to
 * each player who has the "olfactory_enhancement" skill enabled. setActive puts a player in the
 * active set, and the server-tick handler does the rest from two static structures: the per-entity
 * trail map and that set. At the end of every server tick, points older than TRAIL_LIFETIME_TICKS
 * are dropped and emptied trails removed. Every RECORD_INTERVAL ticks, each active player has its
 * level scanned within range, new positions are appended, and one OlfactoryTrailDataPacket is sent
 * to that player. An "odorless" skill on a target lowers the effective level used against it.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OlfactoryTrailDataPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "aldeto")
public class EntityTrailTracker {

    public static final int TRAIL_LIFETIME_TICKS = 600; // 30 секунд
    private static final int RECORD_INTERVAL = 5;        // интервал записи позиций (в тиках)
    private static final double SCAN_RANGE = 20.0;        // радиус поиска сущностей
    /**
     * Trail per entity UUID; each long[] is {packed block position, server tick recorded},
     * appended in time order so the first element is the oldest. Trails are shared by all active
     * players, so one entity has one trail however many players sense it.
     */
    private static final Map<UUID, LinkedList<long[]>> entityTrails = new HashMap<>();
    private static final Set<UUID> activePlayers = new HashSet<>();
    /**
     * Counts END phases handled, not the server's own tick number; it only decides which ticks
     * record, while ages are measured with the server tick read below.
     */
    private static int tickCounter = 0;

    public static void setActive(Player player, boolean active) {
        if (active) activePlayers.add(player.m_20148_());
        else activePlayers.remove(player.m_20148_());
    }

    /**
     * Removes the player from the active set only; entity trails already recorded are left to
     * expire by age.
     */
    public static void clearTrails(Player player) {
        activePlayers.remove(player.m_20148_());
    }

    public static void clearEntityTrail(UUID entityUUID) {
        entityTrails.remove(entityUUID);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            activePlayers.remove(sp.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the counter and the cleanup run once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        tickCounter++;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long currentTick = server.m_129921_();

        // === Очистка старых позиций каждый тик (быстро) ===
        for (LinkedList<long[]> trail : entityTrails.values()) {
            // A point is dropped once its age exceeds the lifetime: recorded at tick 1000, it is
            // kept at tick 1600 (age 600) and removed at tick 1601.
            trail.removeIf(pos -> (currentTick - pos[1]) > TRAIL_LIFETIME_TICKS);
        }
        // Emptied trails are removed so entities that stopped being sensed don't stay in the map.
        entityTrails.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        // === Запись новых позиций и рассылка каждый RECORD_INTERVAL тиков ===
        if (tickCounter % RECORD_INTERVAL != 0) return;

        for (UUID playerUUID : activePlayers) {
            ServerPlayer serverPlayer = null;
            // The player is looked up in each loaded level; a player not found in any of them
            // (e.g. offline) is skipped for this round.
            for (ServerLevel level : server.m_129785_()) {
                Player p = level.m_46003_(playerUUID);
                if (p instanceof ServerPlayer sp) {
                    serverPlayer = sp;
                    break;
                }
            }
            if (serverPlayer == null) continue;

            final ServerPlayer targetPlayer = serverPlayer;

            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            if (data == null) continue;
            SkillInstance instance = data.getSkillInstance("olfactory_enhancement");
            if (instance == null || !instance.isEnabled()) continue;

            float range = OlfactoryEnhancementSkill.getTrailRange(instance.getLevel());
            if (range <= 0) continue;

            List<TrailEntry> entries = new ArrayList<>();
            double scanRangeSq = SCAN_RANGE * SCAN_RANGE;

            for (ServerLevel level : server.m_129785_()) {
                // Only the level that actually holds this player is scanned, so entities in other
                // dimensions are never matched.
                if (level.m_46003_(playerUUID) != serverPlayer) continue;
                for (Entity entity : level.m_8583_()) {
                    if (!(entity instanceof LivingEntity)) continue;
                    if (entity == serverPlayer) continue;

                    // Squared distances are compared against squared radii, avoiding a square root
                    // per entity.
                    double distSq = entity.m_20280_(serverPlayer);
                    if (distSq > scanRangeSq) continue;

                    int odorlessLevel = getOdorlessLevel(entity);
                    // Odorless subtracts from the sensing level: olfactory 5 against odorless 3
                    // gives level 2, whose smaller trail range is then applied; odorless 5 or more
                    // gives 0 and the entity is skipped.
                    int effectiveOlfactoryLevel = instance.getLevel() - odorlessLevel;
                    if (effectiveOlfactoryLevel <= 0) continue;

                    double effectiveRange = OlfactoryEnhancementSkill.getTrailRange(effectiveOlfactoryLevel);
                    double effectiveRangeSq = effectiveRange * effectiveRange;
                    if (distSq > effectiveRangeSq) continue;

                    UUID uuid = entity.m_20148_();
                    BlockPos blockPos = entity.m_20183_();
                    long packedPos = blockPos.m_121878_();
                    long tick = currentTick;

                    // The first time an entity is sensed it gets an empty trail, which the branch
                    // below fills with its first point.
                    entityTrails.computeIfAbsent(uuid, k -> new LinkedList<>());
                    LinkedList<long[]> trail = entityTrails.get(uuid);

                    // A new point is stored only when the entity changed block since its newest
                    // point.
                    if (!trail.isEmpty() && trail.getLast()[0] == packedPos) {
                        long[] last = trail.getLast();
                        // An entity still in the same block as its newest point adds nothing and
                        // is left out of this packet, unless that point was recorded this tick.
                        if (last[1] != tick) continue;
                    } else {
                        trail.add(new long[]{packedPos, tick});
                    }

                    // The packet gets its own ArrayList of the trail, so later appends and
                    // removals on the shared trail don't alter it; the long[] points themselves
                    // are shared.
                    List<long[]> positions = new ArrayList<>(trail);
                    entries.add(new TrailEntry(entity.m_19879_(), positions));
                }
            }

            // No packet is sent when nothing qualified, so players with no scented entities nearby
            // get no traffic.
            if (!entries.isEmpty()) {
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> targetPlayer),
                        new OlfactoryTrailDataPacket(currentTick, entries));
            }
        }
    }

    /**
     * For players, odorless counts only while the skill is enabled. For AldetoMob, any positive
     * stored value counts. A non-Integer value fails the cast.
     */
    private static int getOdorlessLevel(Entity entity) {
        // Entities that are neither players nor AldetoMob keep level 0 and are fully sensed.
        int level = 0;
        if (entity instanceof Player player) {
            PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            if (data != null) {
                SkillInstance instance = data.getSkillInstance("odorless");
                if (instance != null && instance.isEnabled()) {
                    level = instance.getLevel();
                }
            }
        } else if (entity instanceof AldetoMob mob) {
            Integer l = (Integer) mob.getMobSkills().get("odorless");
            if (l != null && l > 0) level = l;
        }
        return level;
    }

    /**
     * One entity's trail as sent to the client: the value of entity.m_19879_() and the positions
     * listed oldest first.
     */
    public static class TrailEntry {
        public final int entityId;
        public final List<long[]> positions;
        public TrailEntry(int entityId, List<long[]> positions) {
            this.entityId = entityId;
            this.positions = positions;
        }
    }
}
