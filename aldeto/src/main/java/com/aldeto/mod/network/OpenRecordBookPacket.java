/*
 * Field-less packet; receiving it on the client calls NetworkHandler.openRecordBookScreen.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the record book screen.
 */
public class OpenRecordBookPacket {

    /**
     * Empty on the wire; decode returns a new instance.
     */
    public static void encode(OpenRecordBookPacket msg, FriendlyByteBuf buf) {}

    public static OpenRecordBookPacket decode(FriendlyByteBuf buf) {
        return new OpenRecordBookPacket();
    }

    public static void handle(OpenRecordBookPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs later on the main thread, and only when on the client dist, where the record book
        // screen is opened.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        NetworkHandler.openRecordBookScreen()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
