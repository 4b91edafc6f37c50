/*
 * Keeps, for each player with the auditory expansion skill active, a list of recent sound sources
 * and periodically sends it to that player's client. onEntityPlaySound writes to the list: for
 * each active player in the same level and within the skill's detection radius, it updates the
 * record for the emitting entity or appends a new one, stamped with tickCounter. onServerTick
 * advances tickCounter and drops players who cannot be found, have no data, or whose skill is
 * missing or disabled. It also prunes records not updated for over 80 ticks, and every 10 ticks
 * sends the records updated within the last 20 ticks. All state is static and shared;
 * setActive(player, true) must come first, or no sounds are recorded for that player.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.AuditoryExpansionSkill;
import com.aldeto.mod.network.AudioRadarSyncPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Audio Radar Tracker (AudioRadarTracker)
 * <p>
 * 听觉扩张技能 - 服务端侧音源追踪管理器
 * <p>
 * 核心设计:
 * - 由 onEntityPlaySound 事件驱动记录音源，不做每 Tick 的距离检测
 * - 每 10 tick 向客户端同步一次最近的音源数据包
 * <p>
 * 存储:
 * - 音源数据仅存储在内存中
 * - 过期音源自动清理（80 tick 未更新）
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class AudioRadarTracker {

    /** 音源追踪数据 */
    public static class SoundSource {
        /**
         * Records are matched by entityId, not by entityUUID; the UUID is only carried along.
         */
        public final UUID entityUUID;
        public final int entityId;
        public final String entityType;
        /**
         * position and lastSeenTime change in place when the same entity makes another sound,
         * while timestamp keeps the tick of the first record.
         */
        public Vec3 position;
        public final long timestamp;
        public final boolean isHostile;
        public long lastSeenTime;

        public SoundSource(UUID entityUUID, int entityId, String entityType, Vec3 position, long timestamp, boolean isHostile) {
            this.entityUUID = entityUUID;
            this.entityId = entityId;
            this.entityType = entityType;
            this.position = position;
            this.timestamp = timestamp;
            this.isHostile = isHostile;
            this.lastSeenTime = timestamp;
        }
    }

    // 服务端音源缓存
    private static final Map<UUID, List<SoundSource>> playerSounds = new HashMap<>();
    /**
     * Players whose nearby sounds are recorded. Entries leave through setActive(false) or through
     * the pruning in onServerTick.
     */
    private static final Set<UUID> activePlayers = new HashSet<>();

    /**
     * Incremented once per END tick and reused, widened to long, as the timestamp for every record
     * and packet.
     */
    private static int tickCounter = 0;
    private static final int SYNC_INTERVAL = 10; // 每 10 tick 同步一次
    private static final int SOUND_LIFETIME_TICKS = 80; // 音源存活 80 tick
    /**
     * With both limits, a record is sent only within 20 ticks of its last update but stays cached
     * for up to 80.
     */
    private static final int SYNC_RECENT_THRESHOLD = 20; // 只同步最近 20 tick 内的声音

    /** 当玩家激活或关闭技能时调用 */
    public static void setActive(Player player, boolean active) {
        // Adding an already active player has no effect. Deactivating also discards the cached
        // sounds, so a later activation starts empty.
        if (active) {
            activePlayers.add(player.m_20148_());
        } else {
            activePlayers.remove(player.m_20148_());
            playerSounds.remove(player.m_20148_());
        }
    }

    /** 当实体发出声音时调用 - 核心追踪逻辑 */
    public static void onEntityPlaySound(Entity entity, Vec3 position) {
        // Nothing is recorded for a null entity, or when the flag f_46443_ on the entity's level
        // is set.
        if (entity == null || entity.m_9236_().f_46443_) return;

        // 与 onServerTick 使用同一 tick 计数作为时间基准
        long timestamp = tickCounter;

        for (UUID playerUUID : activePlayers) {
            ServerPlayer serverPlayer = findPlayer(entity.m_20194_(), playerUUID);
            if (serverPlayer == null) continue;

            // A player only hears entities whose m_9236_ is the same object as the player's own.
            if (serverPlayer.m_9236_() != entity.m_9236_()) continue;
            double distSq = position.m_82531_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());

            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            if (data == null) continue;

            SkillInstance instance = data.getSkillInstance("auditory_expansion");
            if (instance == null || !instance.isEnabled()) continue;

            // The radius depends on the skill level, and a radius of 0 or below disables
            // detection. Squared values are compared, so a radius of 16 accepts a distSq up to
            // 256.
            float range = AuditoryExpansionSkill.getDetectionRadius(instance.getLevel());
            if (range <= 0) continue;
            if (distSq > range * range) continue;

            String entityType = getEntityType(entity);
            boolean isHostile = entity instanceof Monster;

            // The per-player list is created on the first accepted sound and removed again by
            // onServerTick once it empties.
            List<SoundSource> sounds = playerSounds.computeIfAbsent(playerUUID, k -> new ArrayList<>());

            // 查找同一实体的现有记录并更新（持续声源如行走）
            boolean found = false;
            // A linear search by entity id. A new record is added only when none matches, so each
            // entity has at most one record per player.
            for (SoundSource s : sounds) {
                if (s.entityId == entity.m_19879_()) {
                    s.position = position;
                    s.lastSeenTime = timestamp;
                    found = true;
                    break;
                }
            }

            if (!found) {
                sounds.add(new SoundSource(entity.m_20148_(), entity.m_19879_(), entityType, position, timestamp, isHostile));
            }
        }
    }

    /** 根据 UUID 查找玩家 */
    private static ServerPlayer findPlayer(MinecraftServer server, UUID uuid) {
        if (server == null) return null;
        PlayerList playerList = server.m_6846_();
        // Returns null when the server or its player list is null, or when no player has that
        // UUID.
        return playerList != null ? playerList.m_11259_(uuid) : null;
    }

    /** 获取实体类型字符串 */
    private static String getEntityType(Entity entity) {
        // The checks run in order, so any Player gives "player"; anything neither Monster nor
        // Animal gives "neutral".
        if (entity instanceof Player) {
            return "player";
        } else if (entity instanceof Monster) {
            return "hostile";
        } else if (entity instanceof Animal) {
            return "passive";
        } else {
            return "neutral";
        }
    }

    /**
     * 服务端 tick 事件 - 每 10 tick 同步一次（只发送最近的音源）
     * 不进行每 tick 的距离计算 - 完全由事件驱动
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // The counter advances before anything else, even when the server lookup below fails.
        tickCounter++;
        // 使用服务端 tick 计数作为时间基准
        long currentTick = (tickCounter);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // An explicit iterator is used so entries can be removed through iterator.remove while the
        // set is traversed.
        Iterator<UUID> iterator = activePlayers.iterator();
        while (iterator.hasNext()) {
            UUID playerUUID = iterator.next();
            ServerPlayer serverPlayer = findPlayer(server, playerUUID);
            if (serverPlayer == null) {
                iterator.remove();
                playerSounds.remove(playerUUID);
                continue;
            }

            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            if (data == null) {
                iterator.remove();
                playerSounds.remove(playerUUID);
                continue;
            }

            SkillInstance instance = data.getSkillInstance("auditory_expansion");
            if (instance == null || !instance.isEnabled()) {
                iterator.remove();
                playerSounds.remove(playerUUID);
                continue;
            }

            List<SoundSource> sounds = playerSounds.get(playerUUID);
            // A player who is active but has heard nothing yet has no list and is skipped.
            if (sounds == null) continue;

            // 清理过期的音源（超过 80 tick 未更新）
            sounds.removeIf(s -> (currentTick - s.lastSeenTime) > SOUND_LIFETIME_TICKS);

            // Empty lists are dropped so the map only holds players with sounds; the next accepted
            // sound recreates the list.
            if (sounds.isEmpty()) {
                playerSounds.remove(playerUUID);
                continue;
            }

            // 每 10 tick 同步一次，且只发送最近 SYNC_RECENT_THRESHOLD (20 tick) 内更新的音源
            if (tickCounter % SYNC_INTERVAL == 0) {
                List<AudioRadarSyncPacket.SoundSourceData> dataList = new ArrayList<>(sounds.size());
                for (SoundSource s : sounds) {
                    // 只发送最近 20 tick 内的声音，过滤掉不动的目标
                    if (currentTick - s.lastSeenTime <= SYNC_RECENT_THRESHOLD) {
                        dataList.add(new AudioRadarSyncPacket.SoundSourceData(s));
                    }
                }
                
                // No packet is sent when nothing was updated recently, so the client gets no
                // message on that sync tick.
                if (!dataList.isEmpty()) {
                    NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new AudioRadarSyncPacket(dataList, currentTick)
                    );
                }
            }
        }
    }
}
