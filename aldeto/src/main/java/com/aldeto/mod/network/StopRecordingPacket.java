/*
 * Tells a client to stop transmitting voice from the local player, optionally toward one target.
 * On the wire the target is a boolean flag followed by the UUID when present; a missing target
 * decodes through the no-argument constructor.
 */
package com.aldeto.mod.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class StopRecordingPacket {

    private final java.util.UUID targetUuid;

    /**
     * No target: stopTransmitting receives null as the target.
     */
    public StopRecordingPacket() {
        this(null);
    }

    public StopRecordingPacket(java.util.UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    public static void encode(StopRecordingPacket msg, FriendlyByteBuf buf) {
        if (msg.targetUuid == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.m_130077_(msg.targetUuid);
        }
    }

    public static StopRecordingPacket decode(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return new StopRecordingPacket(buf.m_130259_());
        }
        return new StopRecordingPacket();
    }

    @SuppressWarnings("Convert2MethodRef")
    public static void handle(StopRecordingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // safeRunWhenOn needs a serializable SafeRunnable, hence the intersection cast.
            // handleClient, which uses the client-side Minecraft class, runs only on the client.
            DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> (DistExecutor.SafeRunnable & java.io.Serializable) () -> handleClient(msg));
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(StopRecordingPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns when there is no client instance or no local player, because the local player's
        // UUID is needed.
        if (mc == null || mc.f_91074_ == null) return;
        com.aldeto.mod.voicechat.api.VoicechatClientState.get().stopTransmitting(mc.f_91074_.m_20148_(), msg.targetUuid);
    }
}
