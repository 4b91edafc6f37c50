/*
 * Tells the client to close the trade screen. It sends one session UUID, and on the client thread
 * handle calls MerchantClientHelper.closeTradeScreen.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.client.merchant.MerchantClientHelper;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 服务端→客户端：关闭交易界面
 */
public class MerchantTradeClosePacket {

    private final UUID sessionId;

    public MerchantTradeClosePacket(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public static void encode(MerchantTradeClosePacket msg, FriendlyByteBuf buf) {
        // The session UUID is the whole payload, and decode reads exactly one UUID back.
        buf.m_130077_(msg.sessionId);
    }

    public static MerchantTradeClosePacket decode(FriendlyByteBuf buf) {
        return new MerchantTradeClosePacket(buf.m_130259_());
    }

    public static void handle(MerchantTradeClosePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the physical client. The nested supplier keeps the client helper class from
        // loading on a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        MerchantClientHelper.closeTradeScreen()));
        ctx.get().setPacketHandled(true);
    }

    public UUID getSessionId() { return sessionId; }
}
