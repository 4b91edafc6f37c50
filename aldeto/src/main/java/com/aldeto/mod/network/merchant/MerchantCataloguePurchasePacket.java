/*
 * Carries a client-to-server request to buy one catalogue listing. The store owner and the listing
 * are each named by UUID. On the server thread, both UUIDs and the buyer go to
 * MerchantStoreManager.purchaseItem. The two UUIDs travel in a fixed order, owner first, and
 * decode relies on that order.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantStoreManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MerchantCataloguePurchasePacket {
    private final UUID ownerUuid;
    private final UUID listingId;

    public MerchantCataloguePurchasePacket(UUID ownerUuid, UUID listingId) {
        this.ownerUuid = ownerUuid;
        this.listingId = listingId;
    }

    public static void encode(MerchantCataloguePurchasePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.ownerUuid);
        buf.m_130077_(msg.listingId);
    }

    public static MerchantCataloguePurchasePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first UUID read becomes
        // ownerUuid and the second becomes listingId, matching encode.
        return new MerchantCataloguePurchasePacket(buf.m_130259_(), buf.m_130259_());
    }

    public static void handle(MerchantCataloguePurchasePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            MerchantStoreManager.purchaseItem(sp, msg.ownerUuid, msg.listingId);
        });
        // The packet is marked handled at once, while the enqueued purchase runs later on the main
        // server thread.
        ctx.get().setPacketHandled(true);
    }

    public UUID getOwnerUuid()  { return ownerUuid; }
    public UUID getListingId()  { return listingId; }
}
