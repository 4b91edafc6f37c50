/*
 * Opens the soul mark list screen on the client and carries no data: encode writes nothing and
 * decode reads nothing. handle queues the open on the main thread, and DistExecutor runs it only
 * on the client, so the screen class is not reached on a dedicated server.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.SoulMarkListScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the soul mark list screen.
 */
public class OpenSoulMarkListPacket {

    public static void encode(OpenSoulMarkListPacket msg, FriendlyByteBuf buf) {}

    public static OpenSoulMarkListPacket decode(FriendlyByteBuf buf) {
        return new OpenSoulMarkListPacket();
    }

    public static void handle(OpenSoulMarkListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        SoulMarkListScreen.open()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
