/*
 * Carries a list of listings from server to client with no owner id, and handle opens
 * MerchantListingsScreen with them on the client. encode writes the entry count, then each entry's
 * listing id, item and price item, and decode reads them back in that order.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.client.gui.merchant.MerchantListingsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenMerchantListingsScreenPacket {

    private final List<ListingEntry> listings;

    /**
     * This record is its own type, distinct from the catalogue packet's record with the same
     * components, so entries have to be rebuilt to move between the two packets.
     */
    public record ListingEntry(UUID listingId, ItemStack item, ItemStack priceItem) {}

    public OpenMerchantListingsScreenPacket(List<ListingEntry> listings) {
        // Copied here and in getListings so callers never share the packet's list.
        this.listings = new ArrayList<>(listings);
    }

    public List<ListingEntry> getListings() {
        return new ArrayList<>(listings);
    }

    public static void encode(OpenMerchantListingsScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.listings.size());
        for (ListingEntry entry : msg.listings) {
            buf.m_130077_(entry.listingId());
            buf.m_130055_(entry.item());
            buf.m_130055_(entry.priceItem());
        }
    }

    public static OpenMerchantListingsScreenPacket decode(FriendlyByteBuf buf) {
        // A count of zero yields an empty list, and the screen is still opened, with no entries.
        int size = buf.m_130242_();
        List<ListingEntry> listings = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            UUID listingId = buf.m_130259_();
            ItemStack item = buf.m_130267_();
            ItemStack priceItem = buf.m_130267_();
            listings.add(new ListingEntry(listingId, item, priceItem));
        }
        return new OpenMerchantListingsScreenPacket(listings);
    }

    public static void handle(OpenMerchantListingsScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The screen class is referenced only inside the inner supplier, which runs only on
        // Dist.CLIENT.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MerchantListingsScreen.open(msg.getListings())
        ));
        ctx.get().setPacketHandled(true);
    }
}
