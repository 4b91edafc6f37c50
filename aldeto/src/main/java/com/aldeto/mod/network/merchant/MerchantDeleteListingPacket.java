/*
 * Carries a client-to-server request to revoke a listing. Only the listing UUID travels on the
 * wire. The server passes it with the sending player to
 * MerchantStoreManager.revokeListingByListingId.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantStoreManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端→服务端：撤销一个物品列表
 * 服务端收到后根据 listingId 撤销列表
 */
public class MerchantDeleteListingPacket {

    private final UUID listingId;

    public MerchantDeleteListingPacket(UUID listingId) {
        this.listingId = listingId;
    }

    public static void encode(MerchantDeleteListingPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.listingId);
    }

    public static MerchantDeleteListingPacket decode(FriendlyByteBuf buf) {
        return new MerchantDeleteListingPacket(buf.m_130259_());
    }

    public static void handle(MerchantDeleteListingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the revoke onto the main server thread, because game state must not be
        // touched from the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A null sender means no server player is attached, so nothing is revoked.
            if (sp == null) return;
            MerchantStoreManager.revokeListingByListingId(sp, msg.listingId);
        });
        ctx.get().setPacketHandled(true);
    }

    public UUID getListingId() { return listingId; }
}
