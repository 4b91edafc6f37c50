/*
 * Carries a target player id, a float modifier and an int duration to the client, where the
 * handler passes all three to StatGlitchOverlay.activateGlitch. The overlay call is queued onto
 * the receiving side's work queue and runs only when that side is the client dist.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.StatGlitchOverlay;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class StatGlitchPacket {
    private final UUID targetUUID;
    private final float modifier;
    private final int duration;

    public StatGlitchPacket(UUID targetUUID, float modifier, int duration) {
        this.targetUUID = targetUUID;
        this.modifier = modifier;
        this.duration = duration;
    }

    /**
     * The id is written first, then the modifier, then the duration, and decode reads them back in
     * exactly this order, because the buffer carries no field tags.
     */
    public static void encode(StatGlitchPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.targetUUID);
        buf.writeFloat(msg.modifier);
        buf.writeInt(msg.duration);
    }

    public static StatGlitchPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        float modifier = buf.readFloat();
        int duration = buf.readInt();
        return new StatGlitchPacket(uuid, modifier, duration);
    }

    public static void handle(StatGlitchPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> StatGlitchOverlay.activateGlitch(msg.targetUUID, msg.modifier, msg.duration)
        ));
        // The packet is marked handled at once, even though the queued overlay call runs later.
        ctx.get().setPacketHandled(true);
    }
}
