package com.aldeto.mod.core.item;

import com.aldeto.mod.core.merchant.MerchantStoreData;
import com.aldeto.mod.core.merchant.MerchantStoreListing;
import com.aldeto.mod.core.merchant.MerchantStoreManager;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.OpenMerchantCatalogueScreenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Merchant Store Catalogue Item
 * 
 * A catalogue for viewing a merchant's store listings.
 * Right-clicking opens a catalogue view showing all listings associated with the merchant.
 * The item stores the owner's UUID in its NBT data, allowing multiple merchants to have their own catalogues.
 */
public class MerchantStoreCatalogueItem extends Item {

    public MerchantStoreCatalogueItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only process on server side
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(player.m_21120_(hand));
        }

        ItemStack heldItem = player.m_21120_(hand);
        UUID ownerUuid = getOwnerUuid(heldItem);

        // A catalogue without an owner opens nothing and returns before any store lookup.
        if (ownerUuid == null) {
            // No owner set yet - show message
            player.m_5661_(Component.m_237113_("This catalogue is blank."), true);
            return InteractionResultHolder.m_19100_(heldItem);
        }

        // Get merchant store data
        MerchantStoreData storeData = MerchantStoreManager.getData(player.m_20194_());
        // An owner with no listings still gets a screen packet, carrying an empty list.
        List<MerchantStoreListing> listings = storeData.getListings(ownerUuid);

        // Convert to packet format
        List<OpenMerchantCatalogueScreenPacket.ListingEntry> packetListings =
                new ArrayList<>();
        for (MerchantStoreListing listing : listings) {
            // Each entry carries only the listing id, the item and the price item, so any other
            // listing field never reaches the client.
            packetListings.add(new OpenMerchantCatalogueScreenPacket.ListingEntry(
                    listing.getListingId(),
                    listing.getItem(),
                    listing.getPriceItem()
            ));
        }

        // Open catalogue screen
        NetworkManager.sendToPlayer((ServerPlayer) player,
                new OpenMerchantCatalogueScreenPacket(ownerUuid, packetListings));

        return InteractionResultHolder.m_19090_(heldItem);
    }

    /**
     * Gets the owner UUID from this catalogue item's NBT data.
     *
     * @param stack The item stack
     * @return The owner UUID, or null if not set
     */
    public static UUID getOwnerUuid(ItemStack stack) {
        // Both checks must pass; otherwise null is returned, which use treats as a blank
        // catalogue.
        if (stack.m_41782_() && stack.m_41783_().m_128403_("OwnerUUID")) {
            return stack.m_41783_().m_128342_("OwnerUUID");
        }
        return null;
    }

    /**
     * Sets the owner UUID for this catalogue item's NBT data.
     *
     * @param stack The item stack
     * @param uuid  The owner UUID to set
     */
    public static void setOwnerUuid(ItemStack stack, UUID uuid) {
        // A tag is created first so the write has a target; an existing tag keeps its other
        // entries.
        if (!stack.m_41782_()) {
            stack.m_41751_(new CompoundTag());
        }
        // The key must match the one read in getOwnerUuid.
        stack.m_41783_().m_128362_("OwnerUUID", uuid);
    }
}
