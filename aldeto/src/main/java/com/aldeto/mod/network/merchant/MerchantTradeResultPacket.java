/*
 * Reports to the client how a trade ended, with a trade UUID, a ResultType outcome and a message
 * text. On the client, the result and message go to MerchantClientHelper.handleTradeResult. The
 * wire order is UUID, enum, string, and decode reads them in that order.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.client.merchant.MerchantClientHelper;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class MerchantTradeResultPacket {

    /**
     * SUCCESS plus the failure reasons a trade can end with. The enum is written by one call and
     * read back with ResultType.class, so both sides need the same constants in the same order.
     * Inserting or reordering constants means updating client and server together.
     */
    public enum ResultType {
        SUCCESS,
        FAIL_CANCELLED,
        FAIL_NOT_VISIBLE,
        FAIL_BANNED,
        FAIL_UNIQUE_OWNED,
        FAIL_NO_SKILL,
        FAIL_SAME_SKILL,
        FAIL_INVENTORY_FULL,
        FAIL_ERROR
    }

    private final UUID       tradeId;
    private final ResultType result;
    private final String     message;

    public MerchantTradeResultPacket(UUID tradeId, ResultType result, String message) {
        this.tradeId = tradeId;
        this.result  = result;
        this.message = message;
    }

    public static void encode(MerchantTradeResultPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.tradeId);
        buf.m_130068_(msg.result);
        // A null message is sent as an empty string, so the client never receives a null message.
        buf.m_130072_(msg.message == null ? "" : msg.message, 32767);
    }

    public static MerchantTradeResultPacket decode(FriendlyByteBuf buf) {
        return new MerchantTradeResultPacket(
                buf.m_130259_(),
                buf.m_130066_(ResultType.class),
                buf.m_130136_(32767));
    }

    public static void handle(MerchantTradeResultPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The result is handled only on the physical client. The nested supplier keeps the client
        // helper from loading on a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        MerchantClientHelper.handleTradeResult(msg.result, msg.message)));
        ctx.get().setPacketHandled(true);
    }

    public UUID       getTradeId() { return tradeId; }
    public ResultType getResult()  { return result; }
    public String     getMessage() { return message; }
}
