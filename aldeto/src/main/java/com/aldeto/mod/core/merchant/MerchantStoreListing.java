/*
 * Holds one fixed shop offer: the goods stack, the price stack, the listing and owner UUIDs and a
 * creation time. It also converts the offer to and from a compound tag for MerchantStoreData. The
 * public constructor stamps the current time, while load goes through the private constructor so a
 * reloaded listing keeps its saved time.
 */
package com.aldeto.mod.core.merchant;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class MerchantStoreListing {
    private final UUID listingId;
    private final UUID ownerUuid;
    private final ItemStack item;
    private final ItemStack priceItem;
    private final long createdAt;

    /**
     * createdAt is taken from the clock here; load restores the saved value instead.
     */
    public MerchantStoreListing(UUID listingId, UUID ownerUuid, ItemStack item, ItemStack priceItem) {
        this(listingId, ownerUuid, item, priceItem, System.currentTimeMillis());
    }

    /**
     * Both stacks are stored as the result of m_41777_, and getItem and getPriceItem return
     * m_41777_ of the field rather than the field itself.
     */
    private MerchantStoreListing(UUID listingId, UUID ownerUuid, ItemStack item, ItemStack priceItem, long createdAt) {
        this.listingId = listingId;
        this.ownerUuid = ownerUuid;
        this.item = item.m_41777_();
        this.priceItem = priceItem.m_41777_();
        this.createdAt = createdAt;
    }

    public UUID getListingId() {
        return listingId;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public ItemStack getItem() {
        return item.m_41777_();
    }

    public ItemStack getPriceItem() {
        return priceItem.m_41777_();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * The keys written here (ListingId, OwnerUUID, Item, PriceItem, CreatedAt) are the ones load
     * reads; renaming a key on only one side loses that value on the next load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("ListingId", listingId);
        tag.m_128362_("OwnerUUID", ownerUuid);

        tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
        tag.m_128365_("PriceItem", this.priceItem.m_41739_(new CompoundTag()));

        tag.m_128356_("CreatedAt", createdAt);
        return tag;
    }

    /**
     * The saved CreatedAt is restored here.
     */
    public static MerchantStoreListing load(CompoundTag tag) {
        UUID listingId = tag.m_128342_("ListingId");
        UUID ownerUuid = tag.m_128342_("OwnerUUID");

        // Stacks are read from the nested compounds that save wrote and then passed through
        // m_41777_ again in the constructor.
        ItemStack item = ItemStack.m_41712_(tag.m_128469_("Item"));
        ItemStack priceItem = ItemStack.m_41712_(tag.m_128469_("PriceItem"));

        return new MerchantStoreListing(listingId, ownerUuid, item, priceItem, tag.m_128454_("CreatedAt"));
    }
}
