/*
 * Keeps the server's shop state in one saved-data object: listings grouped by owner UUID, and item
 * stacks owed to owners who were offline when a sale or revocation had to reach them. get looks
 * the object up through the server's storage, using load as the reader and the no-argument
 * constructor as the fallback. m_7176_ writes the same layout back. Each mutator calls m_77762_
 * only after it has actually changed a map, so edits made directly to a list returned by
 * getListings do not trigger that call.
 */
package com.aldeto.mod.core.merchant;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class MerchantStoreData extends SavedData {
    /**
     * Key passed to the storage lookup in get; renaming it separates this data from anything saved
     * under the old key.
     */
    private static final String DATA_NAME = "aldeto_merchant_store";

    /**
     * Listings per owner. Lists are created on demand by getListings, so an owner can hold an
     * empty list that is still saved as an entry with no listings.
     */
    private final Map<UUID, List<MerchantStoreListing>> listingsByOwner = new HashMap<>();

    /**
     * Stacks owed per owner, in the order they arrived; an entry lasts only until
     * claimPendingPayments removes it.
     */
    private final Map<UUID, List<ItemStack>> pendingPayments = new HashMap<>();

    public static MerchantStoreData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MerchantStoreData::load, MerchantStoreData::new, DATA_NAME);
    }

    /**
     * Rebuilds both maps from the two top-level lists written by m_7176_. Each owner compound
     * becomes one map entry, so a UUID that appears twice in the tag keeps only its last list.
     */
    private static MerchantStoreData load(CompoundTag tag) {
        MerchantStoreData data = new MerchantStoreData();

        // 10 = compound tag type
        ListTag ownersTag = tag.m_128437_("Owners", 10);
        for (int i = 0; i < ownersTag.size(); i++) {
            CompoundTag ownerTag = ownersTag.m_128728_(i);
            UUID ownerUuid = ownerTag.m_128342_("OwnerUUID");

            List<MerchantStoreListing> listings = new ArrayList<>();
            ListTag listingsTag = ownerTag.m_128437_("Listings", 10);
            for (int j = 0; j < listingsTag.size(); j++) {
                listings.add(MerchantStoreListing.load(listingsTag.m_128728_(j)));
            }
            data.listingsByOwner.put(ownerUuid, listings);
        }

        // Same shape as Owners, except that Items holds raw stack compounds read back through
        // ItemStack.m_41712_.
        ListTag paymentsTag = tag.m_128437_("PendingPayments", 10);
        for (int i = 0; i < paymentsTag.size(); i++) {
            CompoundTag paymentTag = paymentsTag.m_128728_(i);
            UUID ownerUuid = paymentTag.m_128342_("OwnerUUID");
            List<ItemStack> items = new ArrayList<>();
            ListTag itemsTag = paymentTag.m_128437_("Items", 10);
            for (int j = 0; j < itemsTag.size(); j++) {
                items.add(ItemStack.m_41712_(itemsTag.m_128728_(j)));
            }
            data.pendingPayments.put(ownerUuid, items);
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag ownersTag = new ListTag();
        listingsByOwner.forEach((ownerUuid, listings) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("OwnerUUID", ownerUuid);

            ListTag listingsTag = new ListTag();
            for (MerchantStoreListing listing : listings) {
                listingsTag.add(listing.save());
            }
            ownerTag.m_128365_("Listings", listingsTag);
            ownersTag.add(ownerTag);
        });
        tag.m_128365_("Owners", ownersTag);

        ListTag paymentsTag = new ListTag();
        pendingPayments.forEach((ownerUuid, items) -> {
            CompoundTag paymentTag = new CompoundTag();
            paymentTag.m_128362_("OwnerUUID", ownerUuid);

            ListTag itemsTag = new ListTag();
            for (ItemStack item : items) {
                itemsTag.add(item.m_41739_(new CompoundTag()));
            }
            paymentTag.m_128365_("Items", itemsTag);
            paymentsTag.add(paymentTag);
        });
        tag.m_128365_("PendingPayments", paymentsTag);

        return tag;
    }

    /**
     * Never returns null. An unknown owner gets a new empty list stored in the map without
     * m_77762_ being called, and the live list is returned, so a caller's changes land in the map
     * directly.
     */
    public List<MerchantStoreListing> getListings(UUID ownerUuid) {
        return listingsByOwner.computeIfAbsent(ownerUuid, k -> new ArrayList<>());
    }

    public void addListing(UUID ownerUuid, MerchantStoreListing listing) {
        getListings(ownerUuid).add(listing);
        this.m_77762_();
    }

    /**
     * An unknown owner or listing id removes nothing and leaves the data unmarked; every entry
     * carrying the id is dropped.
     */
    public void removeListing(UUID ownerUuid, UUID listingId) {
        List<MerchantStoreListing> listings = getListings(ownerUuid);
        if (listings.removeIf(l -> l.getListingId().equals(listingId))) {
            this.m_77762_();
        }
    }

    /**
     * Returns the first listing with a matching id from this owner only; other owners' lists are
     * not searched.
     */
    public Optional<MerchantStoreListing> getListing(UUID ownerUuid, UUID listingId) {
        return getListings(ownerUuid).stream().filter(l -> l.getListingId().equals(listingId)).findFirst();
    }

    /**
     * The stored stack is the result of m_41777_, not the given reference, and it is appended
     * after any earlier entries for the same owner.
     */
    public void addPendingPayment(UUID ownerUuid, ItemStack payment) {
        pendingPayments.computeIfAbsent(ownerUuid, k -> new ArrayList<>()).add(payment.m_41777_());
        this.m_77762_();
    }

    /**
     * Removes and hands over the whole owed list, so a second call for the same owner returns an
     * immutable empty list until new payments arrive.
     */
    public List<ItemStack> claimPendingPayments(UUID ownerUuid) {
        List<ItemStack> payments = pendingPayments.remove(ownerUuid);
        if (payments != null) {
            this.m_77762_();
            return payments;
        }
        return Collections.emptyList();
    }

    /**
     * Runs the same search as getListing, limited to ownerUuid, so the entry's key is always the
     * ownerUuid argument; it pairs the owner with the listing for callers that need both.
     */
    public Optional<Map.Entry<UUID, MerchantStoreListing>> findListingById(UUID ownerUuid, UUID listingId) {
        List<MerchantStoreListing> listings = getListings(ownerUuid);
        for (MerchantStoreListing listing : listings) {
            if (listing.getListingId().equals(listingId)) {
                return Optional.of(new AbstractMap.SimpleEntry<>(ownerUuid, listing));
            }
        }
        return Optional.empty();
    }
}
