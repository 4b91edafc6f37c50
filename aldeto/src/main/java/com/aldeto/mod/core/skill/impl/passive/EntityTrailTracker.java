/*
 * Keeps server-side footprint trails of living entities near players who have a smell sense
 * switched on, and sends each such player the trails it can detect. setActive adds or removes a
 * player's UUID in activePlayers. The Forge server tick handler ages out old points on every END
 * phase. Every RECORD_INTERVAL ticks it works out each active player's smell skill from
 * olfactory_enhancement or one of the two five-senses skills, scans nearby living entities,
 * appends their current block position to the shared entityTrails map and sends an
 * OlfactoryTrailDataPacket. entityTrails is keyed only by entity, so one entity's trail grows
 * whenever any active player detects it.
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

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 实体足迹追踪器
 * 每 5 刻扫描玩家周围 20 格内的生物，记录其足迹位置。
 * 足迹保留 30 秒（600 刻）后自然消失。
 * 每 5 刻通过网络发送给开启嗅觉感知的玩家客户端。
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class EntityTrailTracker {
    /**
     * A point stamped at tick t is kept while the current tick is at most t + 600 and removed
     * after that.
     */
    public static final int TRAIL_LIFETIME_TICKS = 600; // 30秒
    /**
     * Compared against tickCounter, which this class counts itself, not against the server's own
     * tick number.
     */
    private static final int RECORD_INTERVAL = 5; // 每5刻记录一次足迹
    /**
     * Used twice: to grow the player's box for the entity query, and squared (400.0) as the cap on
     * each entity's distSq.
     */
    private static final double SCAN_RANGE = 20.0; // 扫描范围（格）

    // 实体UUID -> LinkedList of [blockPosPacked, tickTimestamp]
    private static final Map<UUID, LinkedList<long[]>> entityTrails = new HashMap<>();
    /**
     * Only setActive adds to this set; setActive(false), clearTrails and logout remove from it.
     */
    private static final Set<UUID> activePlayers = new HashSet<>();
    /**
     * Incremented once per END phase and never reset; only its value modulo RECORD_INTERVAL is
     * used.
     */
    private static int tickCounter = 0;

    public static void setActive(Player player, boolean active) {
        if (active) {
            activePlayers.add(player.m_20148_());
        } else {
            activePlayers.remove(player.m_20148_());
        }
    }

    /**
     * Only removes the player from activePlayers; points already in entityTrails stay until they
     * age out.
     */
    public static void clearTrails(Player player) {
        activePlayers.remove(player.m_20148_());
    }

    /**
     * Drops all recorded points for one entity at once instead of waiting for them to expire.
     */
    public static void clearEntityTrail(UUID entityUUID) {
        entityTrails.remove(entityUUID);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Any server player logging out empties the whole entityTrails map, which clears the
        // trails of every entity for every remaining player as well.
        if (event.getEntity() instanceof ServerPlayer player) {
            activePlayers.remove(player.m_20148_());
            // 清理足迹追踪器（下线时释放内存）
            entityTrails.entrySet().removeIf(e -> {
                e.getValue().removeIf(pos -> true);
                return true;
            });
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires this event in both START and END phases; keeping only END makes tickCounter
        // advance once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long currentTick = server.m_129921_();

        // 清理过期足迹（每 tick 都清理，轻量操作）
        for (LinkedList<long[]> trail : entityTrails.values()) {
            // Example: a point stamped at tick 1000 is kept through tick 1600 and removed at tick
            // 1601.
            trail.removeIf(pos -> currentTick - pos[1] > TRAIL_LIFETIME_TICKS);
        }
        // Entities whose lists became empty lose their key, so the map holds only entities with
        // live points.
        entityTrails.entrySet().removeIf(e -> e.getValue().isEmpty());

        // 每 5 刻记录一次足迹并广播
        if (tickCounter % RECORD_INTERVAL != 0) return;

        for (UUID playerUUID : activePlayers) {
            // A player who cannot be found is skipped for this pass but stays in activePlayers.
            ServerPlayer serverPlayer = server.m_6846_().m_11259_(playerUUID);
            if (serverPlayer == null) continue;

            // 检查玩家是否还有 olfactory_enhancement 技能
            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            if (data == null) continue;

            // trailRange only decides whether the player is scanned at all (it must be above 0);
            // the per-entity range below is computed again from the chosen instance's level.
            float trailRange = 0; // 嗅觉足迹范围
            SkillInstance instance = data.getSkillInstance("olfactory_enhancement");

            // An enabled olfactory_enhancement takes priority. Next comes the super five-senses
            // skill with sense 2 on, then the basic one with sense 2 on. With none of these the
            // player is skipped.
            if (instance != null && instance.isEnabled()) {
                trailRange = OlfactoryEnhancementSkill.getTrailRange(instance.getLevel());
            } else {
                // 检查是否有 five_senses_super_enhancement 激活且开启了嗅觉
                if (data.hasSkill("five_senses_super_enhancement")
                        && FiveSensesSuperEnhancementSkill.isSenseActive(data, 2)) {
                    instance = data.getSkillInstance("five_senses_super_enhancement");
                    if (instance == null) continue;
                    trailRange = FiveSensesSuperEnhancementSkill.getOlfactoryRange(instance.getLevel());
                } else if (data.hasSkill("five_senses_enhancement")
                        && FiveSensesEnhancementSkill.isSenseActive(data, 2)) {
                    // 原版五感增强：嗅觉模式激活
                    instance = data.getSkillInstance("five_senses_enhancement");
                    if (instance == null) continue;
                    // The basic five-senses range is three blocks per level, e.g. level 4 gives
                    // 12.0.
                    trailRange = instance.getLevel() * 3.0f;
                } else {
                    continue; // 未开启嗅觉增强
                }
            }

            if (trailRange <= 0) continue;

            List<TrailEntry> entries = new ArrayList<>();

            // 扫描范围内的所有生物
            double scanRangeSq = SCAN_RANGE * SCAN_RANGE;
            AABB scanBox = serverPlayer.m_20191_().m_82400_(SCAN_RANGE);
            ServerLevel playerLevel = serverPlayer.m_284548_();

            for (Entity entity : playerLevel.m_6443_(LivingEntity.class, scanBox,
                    e -> e != serverPlayer)) {

                // A second filter after the box query: entities whose distSq is greater than 400.0
                // are dropped.
                double distSq = entity.m_20280_(serverPlayer);
                if (distSq > scanRangeSq) continue; // 超出扫描范围

                // 检查无臭技能等级
                int odorlessLevel = getOdorlessLevel(entity);

                // 检查嗅觉可侦测范围
                int effectiveOlfactoryLevel = instance.getLevel() - odorlessLevel;
                // Each odorless level cancels one level of the observer's chosen skill, and the
                // range always comes from OlfactoryEnhancementSkill.getTrailRange. Example:
                // observer level 5 against odorless 2 uses getTrailRange(3), while odorless 5 or
                // more hides the entity.
                if (effectiveOlfactoryLevel <= 0) continue;
                double effectiveRange = OlfactoryEnhancementSkill.getTrailRange(effectiveOlfactoryLevel);
                double effectiveRangeSq = effectiveRange * effectiveRange;

                // An entity inside the scan radius but outside its effective range is neither
                // recorded nor sent.
                if (distSq > effectiveRangeSq) continue; // 超出嗅觉范围

                UUID entityUUID = entity.m_20148_();
                // Points are whole-block positions packed into one long and paired with the
                // current server tick.
                long packedPos = entity.m_20183_().m_121878_();
                long tick = currentTick;

                // 记录足迹
                entityTrails.computeIfAbsent(entityUUID, k -> new LinkedList<>());
                LinkedList<long[]> trail = entityTrails.get(entityUUID);

                // 避免重复记录同一位置
                if (!trail.isEmpty() && trail.getLast()[0] == packedPos) {
                    // lastPos[1] equals tick only when a player handled earlier in this same loop
                    // has already recorded the point. That way every player scanning on that tick
                    // still receives the entity.
                    long[] lastPos = trail.getLast();
                    // An entity that has not moved gets no new point and is left out of this
                    // packet, unless that point was recorded this tick.
                    if (lastPos[1] != tick) continue;
                } else {
                    // New points go at the tail, so each list stays in tick order.
                    trail.add(new long[]{packedPos, tick});
                }

                // 构建广播条目 - 返回该实体的所有足迹
                List<long[]> positions = new ArrayList<>(trail);
                // positions is a new ArrayList holding the trail's current arrays, so points
                // appended later do not show up in this entry. The long[] arrays are the same
                // objects. The entry carries the whole unexpired trail and is keyed by the int
                // returned by m_19879_().
                entries.add(new TrailEntry(entity.m_19879_(), positions));
            }

            // A player for whom no entity qualified receives no packet at all, rather than an
            // empty update.
            if (!entries.isEmpty()) {
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new OlfactoryTrailDataPacket(currentTick, entries)
                );
            }
        }
    }

    /**
     * Players count only an enabled odorless skill, AldetoMob uses its mob skill map, and every
     * other entity counts as 0.
     */
    private static int getOdorlessLevel(Entity entity) {
        int level = 0;
        if (entity instanceof Player p) {
            PlayerSpiderData data = SpiderCapability.get(p);
            if (data != null) {
                SkillInstance inst = data.getSkillInstance("odorless");
                if (inst != null && inst.isEnabled()) {
                    level = inst.getLevel();
                }
            }
        } else if (entity instanceof AldetoMob mob) {
            Integer odorless = mob.getMobSkills().get("odorless");
            // A missing entry or a value of 0 or less leaves the level at 0.
            if (odorless != null && odorless > 0) {
                level = odorless;
            }
        }
        return level;
    }

    /**
     * 单个实体的足迹条目
     */
    public static class TrailEntry {
        /**
         * The int id supplied by the caller, not the UUID used as the key in entityTrails.
         */
        public final int entityId;
        public final List<long[]> positions; // 每个 long[] = [packedBlockPos, timestamp]

        public TrailEntry(int entityId, List<long[]> positions) {
            this.entityId = entityId;
            this.positions = positions;
        }
    }
}
