/*
 * Carries a teleport outcome, a success flag and a display message, from server to client. On the
 * client dist it is handed to LongDistanceTeleportGui.onTeleportResult.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.magic.LongDistanceTeleportGui;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class LongDistanceTeleportResultPacket {
    private final boolean success;
    private final String message;

    public LongDistanceTeleportResultPacket(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * The boolean comes before the string, which is written with m_130070_ and read back with
     * m_130277_, so decode must mirror this order.
     */
    public static void encode(LongDistanceTeleportResultPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.success);
        buf.m_130070_(msg.message);
    }

    public static LongDistanceTeleportResultPacket decode(FriendlyByteBuf buf) {
        return new LongDistanceTeleportResultPacket(buf.readBoolean(), buf.m_130277_());
    }

    public static void handle(LongDistanceTeleportResultPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                LongDistanceTeleportGui.onTeleportResult(msg.success, msg.message)
            )
        );
        ctx.get().setPacketHandled(true);
    }
}
