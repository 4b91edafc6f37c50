/*
 * Carries the client's answer to a trade invite to the server: a session UUID plus an accept flag.
 * On the server thread, these and the responding player go to
 * MerchantTradeManager.handleInviteResponse.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantTradeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端→服务端：对交易邀请的响应（接受或拒绝）
 */
public class MerchantInviteResponsePacket {

    private final UUID    sessionId;
    private final boolean accept;

    public MerchantInviteResponsePacket(UUID sessionId, boolean accept) {
        this.sessionId = sessionId;
        this.accept    = accept;
    }

    public static void encode(MerchantInviteResponsePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeBoolean(msg.accept);
    }

    public static MerchantInviteResponsePacket decode(FriendlyByteBuf buf) {
        // Reads the UUID first and then the boolean, the same order encode writes them.
        // Constructor arguments are evaluated left to right.
        return new MerchantInviteResponsePacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(MerchantInviteResponsePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // With no sender there is no player to respond for, so the response is dropped.
            if (sp == null) return;
            MerchantTradeManager.handleInviteResponse(sp, msg.sessionId, msg.accept);
        });
        ctx.get().setPacketHandled(true);
    }

    public UUID    getSessionId() { return sessionId; }
    public boolean isAccept()     { return accept; }
}
