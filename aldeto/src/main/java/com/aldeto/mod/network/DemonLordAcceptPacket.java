/*
 * Handles a client's acceptance of the Demon Lord title on the server. The request carries no
 * payload. On the main thread the handler looks up the sender's spider data and gives up if
 * canDemonLordBeOffered is false. Otherwise it adds the title and, when ModGameRules.TRUE_UNIQUE
 * is enabled, records the acceptance in UniqueTitleOwnershipData.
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

public class DemonLordAcceptPacket {

    public DemonLordAcceptPacket() {}

    public static void encode(DemonLordAcceptPacket msg, FriendlyByteBuf buf) {}

    public static DemonLordAcceptPacket decode(FriendlyByteBuf buf) {
        return new DemonLordAcceptPacket();
    }

    public static void handle(DemonLordAcceptPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Without spider data the optional is empty and nothing changes, yet the packet is
            // still marked handled below.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {

                // 检查是否可以获得魔王称号
                if (!data.canDemonLordBeOffered()) return;

                // 授予魔王称号
                data.addTitle("Demon Lord");

                // 如果启用唯一模式，注册所有权
                if (player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
                    UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_20194_());
                    ownershipData.demonLordAccepted(player.m_20148_(), (ServerLevel) player.m_9236_());
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
