/*
 * Carries one row count from server to client and, on the client, passes it to
 * NetworkHandler.openSpatialStorageScreen. The count travels as a single int, and decode reads it
 * back in the same form so the value arrives unchanged.
 */
package com.aldeto.mod.network.spatialstorage;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 打开空间储物包（S→C）
 * <p>客户端根据行数打开空间储物 GUI。</p>
 */
public class OpenSpatialStoragePacket {

    /**
     * Passed straight to the client screen with no range check here, so whatever the server writes
     * is what the screen receives.
     */
    private final int rows;

    public OpenSpatialStoragePacket(int rows) {
        this.rows = rows;
    }

    public static void encode(OpenSpatialStoragePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.rows);
    }

    public static OpenSpatialStoragePacket decode(FriendlyByteBuf buf) {
        return new OpenSpatialStoragePacket(buf.readInt());
    }

    public static void handle(OpenSpatialStoragePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The call is queued onto the main thread, and DistExecutor keeps the client-only
        // NetworkHandler call from running on a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> NetworkHandler.openSpatialStorageScreen(msg.rows)));
        ctx.get().setPacketHandled(true);
    }
}
