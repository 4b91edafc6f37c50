/*
 * Passes a scroll amount from the client to TelekinesisSkill.handleScroll on the server, but only
 * while the sender is channeling psychokinesis or telekinesis.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.active.TelekinesisSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server when scrolling distance during Telekinesis/Psychokinesis channel.
 */
public class TelekinesisScrollPacket {

    /**
     * Signed scroll amount, sent as one float.
     */
    private final float scrollDelta;

    public TelekinesisScrollPacket(float scrollDelta) {
        this.scrollDelta = scrollDelta;
    }

    public static void encode(TelekinesisScrollPacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.scrollDelta);
    }

    public static TelekinesisScrollPacket decode(FriendlyByteBuf buf) {
        return new TelekinesisScrollPacket(buf.readFloat());
    }

    public static void handle(TelekinesisScrollPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            var data = SpiderCapability.get(player);
            // The lookup gives null when the player has no spider data.
            if (data == null) return;

            // Psychokinesis is checked first and telekinesis is the fallback; if neither is
            // channeling, the scroll is dropped. Both cases call the same TelekinesisSkill
            // handler.
            var instance = data.getSkillInstance("psychokinesis");
            if (instance == null || !instance.isChannelingActive()) {
                instance = data.getSkillInstance("telekinesis");
                if (instance == null || !instance.isChannelingActive()) return;
            }

            TelekinesisSkill.handleScroll(player, msg.scrollDelta);
        });
        ctx.get().setPacketHandled(true);
    }
}
