/*
 * Carries a target player's UUID and a duration from the server to a client, where a queued task
 * passes both to the glitch overlay renderer to start its effect.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.GlitchOverlayRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: Send glitch effect to a specific player
 */
public class GlitchEffectPacket {
    private final UUID targetUUID;
    private final int duration;

    public GlitchEffectPacket(UUID targetUUID, int duration) {
        this.targetUUID = targetUUID;
        this.duration = duration;
    }

    /**
     * Unlike the contract packets, encode, decode and handle here are static and take the message
     * as a parameter. The UUID-then-int order must match decode.
     */
    public static void encode(GlitchEffectPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.targetUUID);
        buf.writeInt(msg.duration);
    }

    public static GlitchEffectPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        int duration = buf.readInt();
        return new GlitchEffectPacket(uuid, duration);
    }

    public static void handle(GlitchEffectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side handling
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                GlitchOverlayRenderer.activateGlitch(msg.targetUUID, msg.duration);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
