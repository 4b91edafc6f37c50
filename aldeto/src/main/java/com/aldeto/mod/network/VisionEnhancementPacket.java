/*
 * Tells the client to switch vision enhancement on or off, together with a distance multiplier.
 * Encode writes the flag and then the float, and decode reads them in that order. Handling is
 * queued on the main thread and, on a physical client only, forwarded to
 * VisionEnhancementHandler.setActive.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.VisionEnhancementHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C 视觉增强同步包。
 * <p>
 * 当服务端激活/关闭视觉增强时发送到客户端。
 * </p>
 */
public class VisionEnhancementPacket {

    private final boolean active;
    /**
     * Sent with the flag in both states, and the client handler receives it either way.
     */
    private final float distanceMultiplier;

    public VisionEnhancementPacket(boolean active, float distanceMultiplier) {
        this.active = active;
        this.distanceMultiplier = distanceMultiplier;
    }

    public static void encode(VisionEnhancementPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.distanceMultiplier);
    }

    public static VisionEnhancementPacket decode(FriendlyByteBuf buf) {
        return new VisionEnhancementPacket(buf.readBoolean(), buf.readFloat());
    }

    public static void handle(VisionEnhancementPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // The client-only guard keeps this class loadable on a dedicated server.
                VisionEnhancementHandler.setActive(msg.active, msg.distanceMultiplier);
            });
        });
        // Marked handled at once; the work itself runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
