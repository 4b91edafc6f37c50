/*
 * Carries no data; on the client it calls NetworkHandler.openRaceSelectionScreen.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the race selection screen.
 */
public class OpenRaceSelectionPacket {

    /**
     * Writes nothing; decode matches this by reading nothing.
     */
    public static void encode(OpenRaceSelectionPacket msg, FriendlyByteBuf buf) {}

    public static OpenRaceSelectionPacket decode(FriendlyByteBuf buf) {
        return new OpenRaceSelectionPacket();
    }

    public static void handle(OpenRaceSelectionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the main thread and executed only on the client dist, so a server never
        // opens the screen.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        NetworkHandler.openRaceSelectionScreen()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
