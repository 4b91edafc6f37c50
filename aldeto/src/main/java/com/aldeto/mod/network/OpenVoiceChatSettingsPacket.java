/*
 * Opens the voice chat settings screen on the client and carries no data: encode writes nothing
 * and decode reads nothing. handle queues the open on the main thread, and DistExecutor runs the
 * open only on the client, so the screen class stays unused on a dedicated server.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.VoiceChatSettingsScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the voice chat settings screen.
 */
public class OpenVoiceChatSettingsPacket {

    public static void encode(OpenVoiceChatSettingsPacket msg, FriendlyByteBuf buf) {}

    public static OpenVoiceChatSettingsPacket decode(FriendlyByteBuf buf) {
        return new OpenVoiceChatSettingsPacket();
    }

    public static void handle(OpenVoiceChatSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        VoiceChatSettingsScreen.open()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
