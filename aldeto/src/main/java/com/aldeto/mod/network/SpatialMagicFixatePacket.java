/*
 * Sends a player's request to set or clear the fixed box of spatial magic, which the server keeps
 * in the spider data. The box center is packed into one long holding two coordinates, plus
 * separate ints for Y and box size. A packed value of zero means clear. The server unpacks the
 * center, updates the spider data and marks it dirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S：设置或清除空间魔法的固定区域。
 * <ul>
 *   <li>packedXZ == 0 → 清除固定区域</li>
 *   <li>否则 → 设固定中心 + boxSize</li>
 * </ul>
 */
public class SpatialMagicFixatePacket {

    /** X/Z 打包：低 32 位编码 X，高 32 位编码 Z */
    private final long packedXZ;
    /**
     * Y of the center; the handler ignores it when clearing.
     */
    private final int y;
    private final int size;

    public SpatialMagicFixatePacket(long packedXZ, int y, int size) {
        this.packedXZ = packedXZ;
        this.y = y;
        this.size = size;
    }

    /** 清除固定区域 */
    public static SpatialMagicFixatePacket clear() {
        // The zero packed value marks the clear case, and the handler then ignores Y and size.
        return new SpatialMagicFixatePacket(0L, 0, 3);
    }

    /** 设固定中心 */
    public static SpatialMagicFixatePacket setBox(BlockPos center, int size) {
        // A null center falls back to a clear packet instead of failing.
        if (center == null) return clear();
        // The low-half coordinate is masked to 32 bits so that a negative value does not
        // sign-extend into the high half. For example, a low value of -1 and a high value of 2
        // pack to 0x00000002FFFFFFFF.
        long packed = ((long) center.m_123341_() & 0xFFFFFFFFL)
                | ((long) center.m_123343_() << 32);
        return new SpatialMagicFixatePacket(packed, center.m_123342_(), size);
    }

    public static void encode(SpatialMagicFixatePacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.packedXZ);
        buf.writeInt(msg.y);
        buf.writeInt(msg.size);
    }

    public static SpatialMagicFixatePacket decode(FriendlyByteBuf buf) {
        long packed = buf.readLong();
        int y = buf.readInt();
        int size = buf.readInt();
        return new SpatialMagicFixatePacket(packed, y, size);
    }

    public static void handle(SpatialMagicFixatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            SpiderCapability.getSpiderData(sender).ifPresent(data -> {
                if (msg.packedXZ == 0L) {
                    data.clearFixateBox();
                } else {
                    // Casting to int keeps the low 32 bits as x, and the arithmetic shift brings
                    // the signed high half down as z. So 0x00000002FFFFFFFF unpacks to x = -1, z =
                    // 2.
                    BlockPos center = new BlockPos(
                            (int) msg.packedXZ,
                            msg.y,
                            (int) (msg.packedXZ >> 32)
                    );
                    data.setFixateBox(center, msg.size);
                }
                SpiderCapability.markDirty(sender);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
