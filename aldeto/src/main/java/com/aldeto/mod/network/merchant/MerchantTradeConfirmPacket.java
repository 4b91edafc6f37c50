/*
 * Carries the client's decision on an open trade session to the server. On the server thread, it
 * is forwarded with the sending player to MerchantTradeManager.handleTradeConfirm.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantTradeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端→服务端：玩家点击「确认交易」或「取消交易」
 */
public class MerchantTradeConfirmPacket {

    private final UUID    sessionId;
    private final boolean confirm; // true=确认  false=取消

    public MerchantTradeConfirmPacket(UUID sessionId, boolean confirm) {
        this.sessionId = sessionId;
        this.confirm   = confirm;
    }

    public static void encode(MerchantTradeConfirmPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeBoolean(msg.confirm);
    }

    public static MerchantTradeConfirmPacket decode(FriendlyByteBuf buf) {
        // Reads the UUID and then the boolean, mirroring encode. The left-to-right argument order
        // in the constructor call fixes the read order.
        return new MerchantTradeConfirmPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(MerchantTradeConfirmPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A null sender means no server player is attached, so the decision is discarded.
            if (sp == null) return;
            MerchantTradeManager.handleTradeConfirm(sp, msg.sessionId, msg.confirm);
        });
        ctx.get().setPacketHandled(true);
    }

    public UUID    getSessionId() { return sessionId; }
    public boolean isConfirm()    { return confirm; }
}
