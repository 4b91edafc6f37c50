/*
 * Sends the telescopic sight's on/off state and zoom multiplier from the server to the client. The
 * two fields are written as a boolean and then a float, and read back in that order. On a physical
 * client the handler calls TelescopicSightHandler.setZoom on the main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.TelescopicSightHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C 望远镜视野同步包。
 */
public class TelescopicSightPacket {

    private final boolean active;
    /**
     * Sent along with the flag even when active is false.
     */
    private final float zoomMultiplier;

    public TelescopicSightPacket(boolean active, float zoomMultiplier) {
        this.active = active;
        this.zoomMultiplier = zoomMultiplier;
    }

    public static void encode(TelescopicSightPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.zoomMultiplier);
    }

    public static TelescopicSightPacket decode(FriendlyByteBuf buf) {
        return new TelescopicSightPacket(buf.readBoolean(), buf.readFloat());
    }

    public static void handle(TelescopicSightPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Runs only on a physical client, which keeps the client handler out of server class
            // loading.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                TelescopicSightHandler.setZoom(msg.active, msg.zoomMultiplier);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
