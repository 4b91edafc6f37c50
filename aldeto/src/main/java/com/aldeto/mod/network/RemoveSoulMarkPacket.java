/*
 * Lets a client ask the server to remove one soul mark, sent by its UUID. On the server, handle
 * looks up the sender's spider data, removes the mark, syncs the data back to the client, and
 * shows a confirmation message.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RemoveSoulMarkPacket {

    private final UUID markUuid;

    public RemoveSoulMarkPacket(UUID markUuid) {
        this.markUuid = markUuid;
    }

    public static void encode(RemoveSoulMarkPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.markUuid);
    }

    public static RemoveSoulMarkPacket decode(FriendlyByteBuf buf) {
        return new RemoveSoulMarkPacket(buf.m_130259_());
    }

    public static void handle(RemoveSoulMarkPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only a packet with a sender player can act. Anything else is ignored.
            ServerPlayer serverPlayer = ctx.get().getSender();
            if (serverPlayer == null) return;

            PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
            // Without spider data nothing happens: no removal, no sync and no message.
            if (spiderData != null) {
                spiderData.removeSoulMark(msg.markUuid, serverPlayer.m_20148_());
                // The sync follows the removal, so the client's copy no longer lists the mark.
                SpiderCapability.sync(serverPlayer);
                serverPlayer.m_5661_(Component.m_237113_("§c§oSoul mark removed.").m_130940_(ChatFormatting.ITALIC), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
