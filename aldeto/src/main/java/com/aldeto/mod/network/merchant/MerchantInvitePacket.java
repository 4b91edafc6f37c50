/*
 * Delivers a trade invite from the server to the client. It carries the session UUID plus the
 * initiator's UUID and display name. On the client, the whole packet goes to
 * MerchantClientHelper.openInviteScreen, which reads it through the getters.
 * MerchantInviteResponsePacket carries a session UUID back the other way.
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
 * 服务端→目标客户端：收到交易邀请
 *
 * 携带 sessionId，客户端打开邀请界面。
 */
public class MerchantInvitePacket {

    private final UUID sessionId;
    private final UUID initiatorUuid;
    private final String initiatorName;

    public MerchantInvitePacket(UUID sessionId, UUID initiatorUuid, String initiatorName) {
        this.sessionId     = sessionId;
        this.initiatorUuid = initiatorUuid;
        this.initiatorName = initiatorName;
    }

    public static void encode(MerchantInvitePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.m_130077_(msg.initiatorUuid);
        // The name is written with a 32767 limit, and decode reads it back with the same limit, so
        // the two values must stay in step.
        buf.m_130072_(msg.initiatorName, 32767);
    }

    public static MerchantInvitePacket decode(FriendlyByteBuf buf) {
        return new MerchantInvitePacket(
                buf.m_130259_(),
                buf.m_130259_(),
                buf.m_130136_(32767));
    }

    public static void handle(MerchantInvitePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the screen call only on the physical client. The nested supplier keeps
        // MerchantClientHelper from being loaded on a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        MerchantClientHelper.openInviteScreen(msg)));
        ctx.get().setPacketHandled(true);
    }

    public UUID   getSessionId()     { return sessionId; }
    public UUID   getInitiatorUuid() { return initiatorUuid; }
    public String getInitiatorName() { return initiatorName; }
}
