/*
 * Sends the client the on/off state, level and radius for auditory expansion. These are applied
 * through AuditoryExpansionHandler on the client's main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.AuditoryExpansionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AuditoryExpansionPacket {
    private final boolean active;
    private final int level;
    private final float radius;

    public AuditoryExpansionPacket(boolean active, int level, float radius) {
        this.active = active;
        this.level = level;
        this.radius = radius;
    }

    public static void encode(AuditoryExpansionPacket msg, FriendlyByteBuf buf) {
        // Written as boolean, int, float; decode reads them in the same order, so any change must
        // touch both.
        buf.writeBoolean(msg.active);
        buf.writeInt(msg.level);
        buf.writeFloat(msg.radius);
    }

    public static AuditoryExpansionPacket decode(FriendlyByteBuf buf) {
        return new AuditoryExpansionPacket(
                buf.readBoolean(),
                buf.readInt(),
                buf.readFloat()
        );
    }

    public static void handle(AuditoryExpansionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        AuditoryExpansionHandler.setActive(msg.active, msg.level, msg.radius)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
