/*
 * Tells the client to turn the auditory enhancement effect on or off with a volume multiplier.
 * Both values go to AuditoryEnhancementHandler on the client's main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.AuditoryEnhancementHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AuditoryEnhancementPacket {
    private final boolean active;
    private final float volumeMultiplier;

    public AuditoryEnhancementPacket(boolean active, float volumeMultiplier) {
        this.active = active;
        this.volumeMultiplier = volumeMultiplier;
    }

    public static void encode(AuditoryEnhancementPacket msg, FriendlyByteBuf buf) {
        // Field order here must match decode: the boolean first, then the float.
        buf.writeBoolean(msg.active);
        buf.writeFloat(msg.volumeMultiplier);
    }

    public static AuditoryEnhancementPacket decode(FriendlyByteBuf buf) {
        return new AuditoryEnhancementPacket(
                buf.readBoolean(),
                buf.readFloat()
        );
    }

    public static void handle(AuditoryEnhancementPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        AuditoryEnhancementHandler.setActive(msg.active, msg.volumeMultiplier)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
