/*
 * Keeps, for each player UUID and dimension name, a set of packed chunk keys, persisted as saved
 * data on the overworld so one instance serves the whole server. Mutators call m_77760_(true) only
 * when a set or map entry actually changed. Queries use plain lookups and never create entries.
 * Saving and loading mirror one NBT layout of players, dimensions and long arrays, and hashChunks
 * condenses a key set into an order-independent SHA-256 hex string.
 */
package com.aldeto.mod.core.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class VisitedChunkHashData extends SavedData {
    /**
     * Storage name; a different name starts from a fresh instance instead of reading data saved
     * under this one.
     */
    private static final String DATA_NAME = "aldeto_visited_chunks";

    // 内部存储结构：玩家UUID -> (维度ID -> 区块哈希集合)
    private final Map<UUID, PlayerChunkData> playerData = new HashMap<>();

    // 玩家数据内部类
    private static class PlayerChunkData {
        final UUID playerId;
        // 使用Map的子Map来存储不同维度的区块集合
        final Map<String, HashSet<Long>> visitedByDimension = new HashMap<>();

        PlayerChunkData(UUID playerId) {
            this.playerId = playerId;
        }

        // 获取指定维度的区块集合，如果不存在则创建
        HashSet<Long> getOrCreate(String dimension) {
            return visitedByDimension.computeIfAbsent(dimension, k -> new HashSet<>());
        }
    }

    // 获取实例（存储在主世界的数据中，全局共享）
    public static VisitedChunkHashData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                VisitedChunkHashData::load,
                VisitedChunkHashData::new,
                DATA_NAME
        );
    }

    // 添加已访问区块
    public void addVisitedChunk(UUID playerId, String dimension, long chunkKey) {
        PlayerChunkData data = playerData.computeIfAbsent(playerId, PlayerChunkData::new);
        HashSet<Long> chunks = data.getOrCreate(dimension);
        // A new player or dimension always yields an empty set, so its first key always marks the
        // data; a duplicate key never does.
        if (chunks.add(chunkKey)) {
            this.m_77760_(true);
        }
    }

    // 检查区块是否已访问
    public boolean isVisited(UUID playerId, String dimension, long chunkKey) {
        // Uses get rather than computeIfAbsent so that querying an unknown player or dimension
        // returns false without adding empty entries.
        PlayerChunkData data = playerData.get(playerId);
        if (data == null) return false;
        HashSet<Long> chunks = data.visitedByDimension.get(dimension);
        return chunks != null && chunks.contains(chunkKey);
    }

    // 辅助方法：通过世界坐标检查（自动换算为区块键）
    public boolean isVisited(UUID playerId, String dimension, int worldX, int worldZ) {
        // Arithmetic shift floors toward negative infinity: x = 17 gives chunk 1, x = -1 and x =
        // -16 give chunk -1, x = -17 gives chunk -2.
        int cx = worldX >> 4;
        int cz = worldZ >> 4;
        // The mask stops a negative cz from sign-extending over cx: cx = 1, cz = -1 gives
        // 0x00000001FFFFFFFF, while without it the result would be -1. Only keys stored with this
        // same packing will match.
        long key = ((long)cx << 32) | (cz & 0xFFFFFFFFL);
        return isVisited(playerId, dimension, key);
    }

    /** The hash of the chunks held for the player in the dimension, as the client computes it; null when none. */
    public String getHash(UUID playerId, String dimension) {
        PlayerChunkData data = playerData.get(playerId);
        return hashChunks(data == null ? null : data.visitedByDimension.get(dimension));
    }

    /**
     * Keys in ascending order, each as 8 big-endian bytes, through SHA-256, as lowercase hex; null
     * when there are none.
     */
    public static String hashChunks(java.util.Collection<Long> keys) {
        if (keys == null || keys.isEmpty()) return null;
        // Sorting makes the digest independent of HashSet iteration order, so equal sets give
        // equal hashes.
        long[] sorted = keys.stream().mapToLong(Long::longValue).sorted().toArray();
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(8);
            for (long key : sorted) {
                // clear resets the position so each putLong overwrites the same 8 bytes instead of
                // overflowing; key 1 feeds 00 00 00 00 00 00 00 01.
                buffer.clear();
                buffer.putLong(key);
                digest.update(buffer.array());
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints a byte's unsigned value padded to two digits, so -1 gives ff and 5
                // gives 05, and the 32-byte digest yields 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }
    
    // 移除玩家所有数据
    public void removePlayer(UUID playerId) {
        if (playerData.remove(playerId) != null) {
            this.m_77760_(true);
        }
    }

    // 移除指定玩家在指定维度的所有数据
    public void clearPlayerDimension(UUID playerId, String dimension) {
        PlayerChunkData data = playerData.get(playerId);
        if (data == null) return;
        // The player record stays even when this leaves it empty, and it is still saved with an
        // empty Dimensions list.
        if (data.visitedByDimension.remove(dimension) != null) {
            this.m_77760_(true);
        }
    }

    // 移除指定维度所有玩家的数据
    public void clearDimension(String dimension) {
        boolean changed = false;
        for (PlayerChunkData pcd : playerData.values()) {
            if (pcd.visitedByDimension.remove(dimension) != null) {
                changed = true;
            }
        }
        if (changed) {
            this.m_77760_(true);
        }
    }

    // 从NBT读取
    private static VisitedChunkHashData load(CompoundTag tag) {
        VisitedChunkHashData data = new VisitedChunkHashData();
        ListTag playersTag = tag.m_128437_("Players", 10); // 10 = CompoundTag
        for (int i = 0; i < playersTag.size(); i++) {
            CompoundTag playerTag = playersTag.m_128728_(i);
            UUID playerId = playerTag.m_128342_("UUID");
            PlayerChunkData pcd = new PlayerChunkData(playerId);

            // 读取维度列表
            ListTag dimsTag = playerTag.m_128437_("Dimensions", 10);
            for (int j = 0; j < dimsTag.size(); j++) {
                CompoundTag dimTag = dimsTag.m_128728_(j);
                String dimension = dimTag.m_128461_("Dim");
                long[] keys = dimTag.m_128467_("Chunks");
                HashSet<Long> chunks = new HashSet<>();
                for (long key : keys) {
                    chunks.add(key);
                }
                pcd.visitedByDimension.put(dimension, chunks);
            }
            // A UUID repeated in the list replaces the earlier record, just as a repeated Dim
            // within one player replaces the earlier set.
            data.playerData.put(playerId, pcd);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag playersTag = new ListTag();
        for (PlayerChunkData pcd : playerData.values()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("UUID", pcd.playerId);

            ListTag dimsTag = new ListTag();
            for (Map.Entry<String, HashSet<Long>> entry : pcd.visitedByDimension.entrySet()) {
                CompoundTag dimTag = new CompoundTag();
                dimTag.m_128359_("Dim", entry.getKey());
                // Keys are written unsorted, in set iteration order; load puts them back into a
                // set, so the order has no effect.
                long[] keys = entry.getValue().stream().mapToLong(Long::longValue).toArray();
                dimTag.m_128388_("Chunks", keys);
                dimsTag.add(dimTag);
            }
            playerTag.m_128365_("Dimensions", dimsTag);
            playersTag.add(playerTag);
        }
        tag.m_128365_("Players", playersTag);
        return tag;
    }
}
