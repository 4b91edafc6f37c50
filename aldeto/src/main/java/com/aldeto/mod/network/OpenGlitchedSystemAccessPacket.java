/*
 * Field-less signal packet; when it arrives on the client, GlitchedSystemAccessScreen.open is
 * called.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.glitched.GlitchedSystemAccessScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the glitched System Access screen.
 */
public class OpenGlitchedSystemAccessPacket {

    /**
     * The body stays empty because there is nothing to send; decode only creates a new instance.
     */
    public static void encode(OpenGlitchedSystemAccessPacket msg, FriendlyByteBuf buf) {}

    public static OpenGlitchedSystemAccessPacket decode(FriendlyByteBuf buf) {
        return new OpenGlitchedSystemAccessPacket();
    }

    public static void handle(OpenGlitchedSystemAccessPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the main thread and limited to the client dist, so a server never touches
        // the screen class.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        GlitchedSystemAccessScreen.open()
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
