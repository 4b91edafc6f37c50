/*
 * Grants the sender the "Demon Lord" title on request, on the server thread. The request is
 * ignored when the TRUE_UNIQUE game rule check on the player's level is true. It is also ignored
 * when the player has no spider data, or when the spider data says the title cannot be offered.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ClaimDemonLordPacket {
    // No fields needed, the action is implicit.
    public static void encode(ClaimDemonLordPacket msg, FriendlyByteBuf buf) {}
    /**
     * The packet carries no data, so decode just builds a new instance.
     */
    public static ClaimDemonLordPacket decode(FriendlyByteBuf buf) { return new ClaimDemonLordPacket(); }

    public static void handle(ClaimDemonLordPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            if (player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                return;
            }

            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                if (!spiderData.canDemonLordBeOffered()) {
                    return;
                }
                spiderData.addTitle("Demon Lord");
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
