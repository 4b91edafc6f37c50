/*
 * Carries a client-to-server request naming the player the sender wants to trade with. Only the
 * target UUID travels. On the server thread, it goes with the sending player to
 * MerchantTradeManager.handleTradeRequest.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantTradeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端→服务端：玩家选定交易目标，发起交易邀请
 */
public class MerchantTradeRequestPacket {

    private final UUID targetUuid;

    public MerchantTradeRequestPacket(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    public static void encode(MerchantTradeRequestPacket msg, FriendlyByteBuf buf) {
        // The target UUID is the whole payload, and decode reads one UUID back.
        buf.m_130077_(msg.targetUuid);
    }

    public static MerchantTradeRequestPacket decode(FriendlyByteBuf buf) {
        return new MerchantTradeRequestPacket(buf.m_130259_());
    }

    public static void handle(MerchantTradeRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // Nothing here checks the target; the UUID is passed on exactly as received.
            MerchantTradeManager.handleTradeRequest(sp, msg.targetUuid);
        });
        ctx.get().setPacketHandled(true);
    }

    public UUID getTargetUuid() { return targetUuid; }
}
