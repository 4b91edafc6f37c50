/*
 * Client-to-server signal, with no payload, that the sender accepts the Hero title offer. On the
 * main thread the handler checks canHeroBeOffered on the sender's spider data and adds the "Hero"
 * title. When the TRUE_UNIQUE game rule is on, it also records the acceptance under the player's
 * m_20148_ value in UniqueTitleOwnershipData.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server when player accepts Hero title offer
 */
public class HeroAcceptPacket {
    
    /**
     * Nothing is written and decode reads nothing, so the packet's arrival is its whole meaning.
     */
    public static void encode(HeroAcceptPacket msg, FriendlyByteBuf buf) {
        // No data needed
    }
    
    public static HeroAcceptPacket decode(FriendlyByteBuf buf) {
        return new HeroAcceptPacket();
    }
    
    public static void handle(HeroAcceptPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                // If no offer is currently valid the title is not added, and senders without
                // spider data are skipped by ifPresent.
                if (!data.canHeroBeOffered()) return;
                
                // Grant Hero title
                data.addTitle("Hero");
                
                // True Unique rule: record the acceptance in the title ownership data
                if (player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_20194_());
                    ownershipData.heroAccepted(player.m_20148_(), (ServerLevel) player.m_9236_());
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
