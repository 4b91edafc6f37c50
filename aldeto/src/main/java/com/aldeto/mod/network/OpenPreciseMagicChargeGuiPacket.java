/*
 * Empty packet that makes the client display a new PreciseMagicChargeScreen.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.PreciseMagicChargeScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the precise magic charge screen.
 */
public class OpenPreciseMagicChargeGuiPacket {

    /**
     * No payload is written, so decode simply constructs a new packet.
     */
    public static void encode(OpenPreciseMagicChargeGuiPacket msg, FriendlyByteBuf buf) {}

    public static OpenPreciseMagicChargeGuiPacket decode(FriendlyByteBuf buf) {
        return new OpenPreciseMagicChargeGuiPacket();
    }

    public static void handle(OpenPreciseMagicChargeGuiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // On the client dist only, and on the main thread, a new PreciseMagicChargeScreen is built
        // each time and passed to m_91152_ of the Minecraft instance.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        Minecraft.m_91087_().m_91152_(new PreciseMagicChargeScreen())
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
