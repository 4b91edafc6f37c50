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
 * Packet sent from client to server when player rejects Hero title offer
 */
public class HeroRejectPacket {
    
    public static void encode(HeroRejectPacket msg, FriendlyByteBuf buf) {
        // No data needed
    }
    
    public static HeroRejectPacket decode(FriendlyByteBuf buf) {
        return new HeroRejectPacket();
    }
    
    public static void handle(HeroRejectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                // Verify player actually has a ruler title
                if (!data.hasAnyRulerTitle()) return;
                
                // True Unique rule: record the rejection in the title ownership data
                if (player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_20194_());
                    ownershipData.heroRejected(player.m_20148_(), (ServerLevel) player.m_9236_());
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
