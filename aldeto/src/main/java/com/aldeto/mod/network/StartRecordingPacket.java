/*
 * Carries a telepathy level and an optional target UUID to the client; decode must read fields in
 * the order encode writes them, and handle defers the work to the client's main thread.
 */
package com.aldeto.mod.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: starts capturing and sending voice at the given telepathy level, to one
 * target player when a target is given.
 */
public class StartRecordingPacket {

    private final int telepathyLevel;

    /**
     * May be null; the one-argument constructor sends no target.
     */
    private final java.util.UUID targetUuid;

    public StartRecordingPacket(int telepathyLevel) {
        this(telepathyLevel, null);
    }

    public StartRecordingPacket(int telepathyLevel, java.util.UUID targetUuid) {
        this.telepathyLevel = telepathyLevel;
        this.targetUuid = targetUuid;
    }

    public static void encode(StartRecordingPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.telepathyLevel);
        // A presence flag precedes the UUID so decode knows whether one follows; a null target
        // writes only false.
        if (msg.targetUuid == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.m_130077_(msg.targetUuid);
        }
    }

    public static StartRecordingPacket decode(FriendlyByteBuf buf) {
        int level = buf.m_130242_();
        // Mirrors encode: level, then flag; a false flag leaves the target null.
        if (buf.readBoolean()) {
            return new StartRecordingPacket(level, buf.m_130259_());
        }
        return new StartRecordingPacket(level);
    }

    public static void handle(StartRecordingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs handleClient only on the client, so a dedicated server never touches
        // client classes.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg))
        );
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(StartRecordingPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client or local player there is no sender UUID, so the packet is dropped.
        if (mc == null || mc.f_91074_ == null) return;
        com.aldeto.mod.voicechat.api.VoicechatClientState.get().startTransmitting(mc.f_91074_.m_20148_(), msg.telepathyLevel, msg.targetUuid);
    }
}
