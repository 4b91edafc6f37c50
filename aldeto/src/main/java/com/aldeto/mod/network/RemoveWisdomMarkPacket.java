/*
 * Carries a mark UUID from client to server and, on the server thread, removes that mark from the
 * sender's spider data, pushes the updated data back with SpiderCapability.sync and shows the
 * sender a short message.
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

/**
 * C -> S: マークの削除をリクエスト.
 */
public class RemoveWisdomMarkPacket
{
    private final UUID markUuid;

    public RemoveWisdomMarkPacket(UUID markUuid)
    {
        this.markUuid = markUuid;
    }

    public static void encode(RemoveWisdomMarkPacket msg, FriendlyByteBuf buf)
    {
        buf.m_130077_(msg.markUuid);
    }

    public static RemoveWisdomMarkPacket decode(FriendlyByteBuf buf)
    {
        return new RemoveWisdomMarkPacket(buf.m_130259_());
    }

    public static void handle(RemoveWisdomMarkPacket msg, Supplier<NetworkEvent.Context> ctx)
    {
        // The work is queued rather than run on the network thread, and the packet is marked
        // handled right after queuing, before the lambda runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer serverPlayer = ctx.get().getSender();
            if (serverPlayer == null) return;
            PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
            // With no spider data the request is dropped silently: nothing is removed, synced or
            // shown.
            if (spiderData != null) {
                spiderData.removeMark(msg.markUuid);
                SpiderCapability.sync(serverPlayer);
                serverPlayer.m_5661_(Component.m_237113_("§c§oMark removed.").m_130940_(ChatFormatting.ITALIC), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
