/*
 * Tells the client to open the wisdom mark list screen and carries no data, so encode writes
 * nothing and decode reads nothing. handle queues the open on the main thread, and DistExecutor
 * runs it only on the client, through the client-side NetworkHandler.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the wisdom mark list screen.
 */
public class OpenWisdomMarkListPacket {

    public static void encode(OpenWisdomMarkListPacket msg, FriendlyByteBuf buf) {}

    public static OpenWisdomMarkListPacket decode(FriendlyByteBuf buf) {
        return new OpenWisdomMarkListPacket();
    }

    public static void handle(OpenWisdomMarkListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        NetworkHandler.openWisdomMarkListScreen()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
