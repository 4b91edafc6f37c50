/*
 * Tells the client to switch enhanced smell on or off. The packet holds an on/off flag and a trail
 * range, and encode and decode write and read them in the same order. On the client main thread,
 * handle passes only the flag to OlfactoryTrailManager.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.OlfactoryTrailManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 嗅觉强化开关包
 *
 * <p>通知客户端开启或关闭嗅觉强化。
 */
public class OlfactoryEnhancementPacket {

    private final boolean active;

    private final float trailRange;

    public OlfactoryEnhancementPacket(boolean active, float trailRange) {
        this.active     = active;
        this.trailRange = trailRange;
    }

    public static void encode(OlfactoryEnhancementPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.trailRange);
    }

    public static OlfactoryEnhancementPacket decode(FriendlyByteBuf buf) {
        return new OlfactoryEnhancementPacket(buf.readBoolean(), buf.readFloat());
    }

    /**
     * The work is queued onto the main thread, and DistExecutor keeps OlfactoryTrailManager from
     * being touched outside the client.
     */
    public static void handle(OlfactoryEnhancementPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        OlfactoryTrailManager.setActive(msg.active)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
