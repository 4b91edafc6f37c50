/*
 * Signals the client to open FartalkPlayerSelectScreen; the packet carries no data, so its type
 * alone is the message.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.FartalkPlayerSelectScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the Fartalk player selection screen.
 */
public class FartalkPlayerSelectPacket {

    /**
     * Nothing is written, so decode reads nothing and returns a fresh instance.
     */
    public static void encode(FartalkPlayerSelectPacket msg, FriendlyByteBuf buf) {}

    public static FartalkPlayerSelectPacket decode(FriendlyByteBuf buf) {
        return new FartalkPlayerSelectPacket();
    }

    public static void handle(FartalkPlayerSelectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued on the main thread and run only on the client dist, so the screen call is never
        // made on a server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        FartalkPlayerSelectScreen.open()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
