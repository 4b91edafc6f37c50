/*
 * Serializes trail snapshots under one server tick. Each snapshot is an entity id with a list of
 * (packed position, tick) pairs. encode writes a count in front of each list so decode knows how
 * many items follow, and decode caps those counts as it reads.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.skill.impl.passive.EntityTrailTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * 嗅觉强化 — 轨迹数据同步包
 *
 * <p>同步各实体的轨迹快照。
 */
public class OlfactoryTrailDataPacket {

    private final long serverTick;
    private final List<EntityTrailTracker.TrailEntry> entries;

    public OlfactoryTrailDataPacket(long serverTick,
                                    List<EntityTrailTracker.TrailEntry> entries) {
        this.serverTick = serverTick;
        this.entries    = entries;
    }

    // ==================== 序列化 ====================

    public static void encode(OlfactoryTrailDataPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.serverTick);
        // Each entity costs an int id, an int count and 16 bytes per position. For example, 10
        // positions take 8 + 160 = 168 bytes.
        buf.writeInt(msg.entries.size());

        for (EntityTrailTracker.TrailEntry entry : msg.entries) {
            buf.writeInt(entry.entityId);
            buf.writeInt(entry.positions.size());
            for (long[] pos : entry.positions) {
                buf.writeLong(pos[0]); // packedPos
                buf.writeLong(pos[1]); // tick
            }
        }
    }

    // ==================== 反序列化 ====================

    public static OlfactoryTrailDataPacket decode(FriendlyByteBuf buf) {
        long serverTick   = buf.readLong();
        // The entity count is capped at 256, so a written count of 300 gives only 256 iterations
        // of the outer loop.
        int  entityCount  = Math.min(buf.readInt(), 256); // 安全上限
        List<EntityTrailTracker.TrailEntry> entries = new ArrayList<>();

        for (int i = 0; i < entityCount; i++) {
            int entityId = buf.readInt();
            // The position count is capped at 128 per entity, so a written count of 200 reads 128
            // pairs.
            int posCount = Math.min(buf.readInt(), 128);
            List<long[]> positions = new ArrayList<>();
            for (int j = 0; j < posCount; j++) {
                long packedPos  = buf.readLong();
                long appearTime = buf.readLong();
                // Each pair is stored in the order encode wrote it, packed position at index 0 and
                // tick at index 1.
                positions.add(new long[]{packedPos, appearTime});
            }
            entries.add(new EntityTrailTracker.TrailEntry(entityId, positions));
        }

        return new OlfactoryTrailDataPacket(serverTick, entries);
    }

    // ==================== 处理 ====================

    public static void handle(OlfactoryTrailDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // 不处理包内数据，仅标记为已处理
        ctx.get().setPacketHandled(true);
    }
}
