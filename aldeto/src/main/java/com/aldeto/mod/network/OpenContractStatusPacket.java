/*
 * Empty signal packet with no fields; receiving it on the client opens ContractStatusScreen.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.leadership.ContractStatusScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the contract status screen.
 */
public class OpenContractStatusPacket {

    /**
     * Writes no bytes; decode builds a new instance without reading anything.
     */
    public static void encode(OpenContractStatusPacket msg, FriendlyByteBuf buf) {}

    public static OpenContractStatusPacket decode(FriendlyByteBuf buf) {
        return new OpenContractStatusPacket();
    }

    public static void handle(OpenContractStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The open call waits for the main thread and is skipped unless the code runs on the
        // client dist.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ContractStatusScreen.open()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
