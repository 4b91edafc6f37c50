/*
 * Handles a client's refusal of the Demon Lord offer on the server. Like the accept packet it
 * carries nothing, and it requires spider data holding at least one ruler title. The refusal
 * changes no titles itself; it is passed to UniqueTitleOwnershipData.demonLordRejected only when
 * ModGameRules.TRUE_UNIQUE is on.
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

public class DemonLordRejectPacket {

    public DemonLordRejectPacket() {}

    public static void encode(DemonLordRejectPacket msg, FriendlyByteBuf buf) {}

    public static DemonLordRejectPacket decode(FriendlyByteBuf buf) {
        return new DemonLordRejectPacket();
    }

    public static void handle(DemonLordRejectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            SpiderCapability.getSpiderData(player).ifPresent(data -> {

                // The gate here is hasAnyRulerTitle rather than the offer check used on
                // acceptance, so the two packets are accepted under different conditions.
                if (!data.hasAnyRulerTitle()) return;

                // 如果启用唯一模式，记录拒绝
                if (player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_20194_());
                    ownershipData.demonLordRejected(player.m_20148_(), (ServerLevel) player.m_9236_());
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
