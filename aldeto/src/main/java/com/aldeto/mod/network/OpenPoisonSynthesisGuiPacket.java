/*
 * Data-free packet whose arrival on the client calls NetworkHandler.openPoisonSynthesisGui.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the poison synthesis screen.
 */
public class OpenPoisonSynthesisGuiPacket {

    /**
     * Nothing to serialise; decode returns a fresh instance without reading.
     */
    public static void encode(OpenPoisonSynthesisGuiPacket msg, FriendlyByteBuf buf) {}

    public static OpenPoisonSynthesisGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenPoisonSynthesisGuiPacket();
    }

    public static void handle(OpenPoisonSynthesisGuiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued for the main thread and run only when on the client dist, so servers skip the
        // call.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        NetworkHandler.openPoisonSynthesisGui()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
