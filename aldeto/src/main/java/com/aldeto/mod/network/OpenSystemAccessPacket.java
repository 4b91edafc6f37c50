/*
 * Tells the client to open the System Access screen and carries no data, so encode writes nothing
 * and decode builds an empty instance. handle queues the open on the main thread, and DistExecutor
 * runs it only on the client, where NetworkHandler opens the screen.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the System Access screen.
 */
public class OpenSystemAccessPacket {

    public static void encode(OpenSystemAccessPacket msg, FriendlyByteBuf buf) {}

    public static OpenSystemAccessPacket decode(FriendlyByteBuf buf) {
        return new OpenSystemAccessPacket();
    }

    public static void handle(OpenSystemAccessPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        NetworkHandler.openSystemAccessScreen()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
