/*
 * Tells the client to open the long-distance teleport screen. It carries a single boolean, which
 * NetworkHandler.openLongDistanceTeleportGui receives to pick the screen variant.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the long-distance teleport screen.
 * <p>The no-argument constructor opens the normal screen; true opens the large-scale one.</p>
 */
public class OpenLongDistanceTeleportGuiPacket {

    /**
     * Sent as one boolean; the no-argument constructor sets it to false.
     */
    private final boolean isLongDistance;

    public OpenLongDistanceTeleportGuiPacket() {
        this(false);
    }

    public OpenLongDistanceTeleportGuiPacket(boolean isLongDistance) {
        this.isLongDistance = isLongDistance;
    }

    public static void encode(OpenLongDistanceTeleportGuiPacket msg, FriendlyByteBuf buf) {
        // The only field on the wire; decode reads back exactly this one boolean.
        buf.writeBoolean(msg.isLongDistance);
    }

    public static OpenLongDistanceTeleportGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenLongDistanceTeleportGuiPacket(buf.readBoolean());
    }

    public static void handle(OpenLongDistanceTeleportGuiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client dist, passing the flag through unchanged.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        NetworkHandler.openLongDistanceTeleportGui(msg.isLongDistance)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
