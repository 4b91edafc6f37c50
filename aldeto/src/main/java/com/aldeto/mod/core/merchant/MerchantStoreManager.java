/*
 * Runs the player-facing shop flows on top of MerchantStoreData: listing goods out of a player's
 * merchant stash, buying with items from the buyer's inventory, and revoking listings back to the
 * owner. Each flow reads or changes the saved store, moves stacks between item lists with the
 * private helpers and reports the outcome in chat. When an owner must receive something but is not
 * found among online players, the stack is queued as a pending payment. The login handler delivers
 * that queue when the owner next joins.
 */
package com.aldeto.mod.core.merchant;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MerchantStoreManager {

    public static MerchantStoreData getData(MinecraftServer server) {
        return MerchantStoreData.get(server);
    }

    /**
     * Registered through the class-level subscriber on the FORGE bus; only ServerPlayer entities
     * are handled, since delivery needs their server.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            claimPendingPayments(player);
        }
    }

    /**
     * The queue is removed from the store before any stack is given, and the chat line is sent
     * only when at least one stack was owed.
     */
    public static void claimPendingPayments(ServerPlayer player) {
        MerchantStoreData storeData = getData(player.m_20194_());
        List<ItemStack> payments = storeData.claimPendingPayments(player.m_20148_());
        if (!payments.isEmpty()) {
            for (ItemStack payment : payments) {
                giveItemToPlayer(player, payment);
            }
            player.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.GOLD) + "[Shop] You have offline sales earnings! Delivered to your inventory."), false);
        }
    }

    /**
     * itemToList serves only as a template: the listed stack takes its count from countToList, not
     * from itemToList's own count. Example: stash stacks of 40 and 30 with countToList 50 pass the
     * check (70 available). The first stack is emptied, the second is cut to 20, and a listing
     * with a count of 50 is stored.
     */
    public static boolean listItem(ServerPlayer owner, ItemStack itemToList, int countToList, ItemStack priceItem) {
        PlayerSpiderData data = SpiderCapability.get(owner);
        if (data == null || itemToList.m_41619_() || countToList <= 0 || priceItem.m_41619_()) {
            return false;
        }

        List<ItemStack> stash = data.getMerchantStashItems();
        int totalAvailable = countMatchingInList(stash, itemToList);
        if (totalAvailable < countToList) {
            owner.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.RED) + "Not enough items in stash! Needed: " + countToList), true);
            return false;
        }

        // The stash is changed and the capability marked dirty before the listing is stored, and
        // the listing gets a fresh random id under the owner's UUID.
        consumeMatchingFromList(stash, itemToList, countToList);
        data.validateMerchantStashSize();
        SpiderCapability.markDirty(owner);

        ItemStack listingStack = itemToList.m_41777_();
        listingStack.m_41764_(countToList);

        UUID listingId = UUID.randomUUID();
        MerchantStoreListing listing = new MerchantStoreListing(listingId, owner.m_20148_(), listingStack, priceItem.m_41777_());
        getData(owner.m_20194_()).addListing(owner.m_20148_(), listing);

        owner.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.GREEN) + "Listed " + countToList + "x " + itemToList.m_41786_().getString() + " successfully!"), false);
        return true;
    }

    /**
     * Order matters: currency is taken and goods given before the listing is removed and the owner
     * paid, all within one server call. The price goes straight to the owner's inventory when the
     * player list finds them, and otherwise into pending payments for the login handler.
     */
    public static boolean purchaseItem(ServerPlayer buyer, UUID ownerUuid, UUID listingId) {
        MinecraftServer server = buyer.m_20194_();
        MerchantStoreData storeData = getData(server);

        MerchantStoreListing listing = storeData.getListing(ownerUuid, listingId).orElse(null);
        if (listing == null) {
            buyer.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.RED) + "Listing no longer available."), true);
            return false;
        }

        ItemStack priceItem = listing.getPriceItem();
        // Currency is counted across f_35974_ of the buyer's inventory only, summing every stack
        // that passes the m_150942_ comparison with the price stack.
        int availableCurrency = countMatchingInList(buyer.m_150109_().f_35974_, priceItem);
        if (availableCurrency < priceItem.m_41613_()) {
            buyer.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.RED) + "Not enough currency! Required: " + priceItem.m_41613_() + "x " + priceItem.m_41786_().getString()), true);
            return false;
        }

        consumeMatchingFromList(buyer.m_150109_().f_35974_, priceItem, priceItem.m_41613_());
        giveItemToPlayer(buyer, listing.getItem());
        storeData.removeListing(ownerUuid, listingId);

        ServerPlayer owner = server.m_6846_().m_11259_(ownerUuid);
        if (owner != null) {
            giveItemToPlayer(owner, priceItem);
            owner.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.GOLD) + "[Shop] Item sold! You earned " + priceItem.m_41613_() + "x " + priceItem.m_41786_().getString()), false);
        } else {
            storeData.addPendingPayment(ownerUuid, priceItem);
        }

        buyer.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.GREEN) + "Purchased successfully!"), false);
        return true;
    }

    /**
     * Removes the listing before returning the goods, so a second call with the same ids reports
     * not found. An online owner with spider data gets the goods back into the merchant stash,
     * with any overflow sent to the inventory. An online owner without that data gets them in the
     * inventory, and an offline owner has them queued as a pending payment.
     */
    public static boolean revokeListing(ServerPlayer requester, UUID ownerUuid, UUID listingId) {
        MinecraftServer server = requester.m_20194_();
        MerchantStoreData storeData = getData(server);

        MerchantStoreListing listing = storeData.getListing(ownerUuid, listingId).orElse(null);
        if (listing == null) {
            requester.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.RED) + "Listing not found."), true);
            return false;
        }

        storeData.removeListing(ownerUuid, listingId);
        ItemStack itemToReturn = listing.getItem();

        ServerPlayer owner = server.m_6846_().m_11259_(ownerUuid);
        if (owner != null) {
            PlayerSpiderData data = SpiderCapability.get(owner);
            if (data != null) {
                List<ItemStack> stash = data.getMerchantStashItems();
                int before = countMatchingInList(stash, itemToReturn);
                addItemToList(stash, itemToReturn);
                // Overflow is worked out from the count difference because addItemToList reports
                // nothing. Example: 10 items with a max of 64, and a stash holding one matching
                // stack of 60 and no empty slot: before is 60, after is 64, so the leftover is 10
                // - 4 = 6, handed to the inventory.
                int leftover = itemToReturn.m_41613_() - (countMatchingInList(stash, itemToReturn) - before);
                if (leftover > 0) {
                    ItemStack rest = itemToReturn.m_41777_();
                    rest.m_41764_(leftover);
                    giveItemToPlayer(owner, rest);
                }
                data.validateMerchantStashSize();
                SpiderCapability.markDirty(owner);
            } else {
                giveItemToPlayer(owner, itemToReturn);
            }
        } else {
            storeData.addPendingPayment(ownerUuid, itemToReturn);
        }

        requester.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.GREEN) + "Listing revoked. Items returned."), false);
        return true;
    }

    /**
     * Looks only under the requester's own UUID, so the owner passed on is always the requester;
     * revokeListing then fetches the listing again.
     */
    public static boolean revokeListingByListingId(ServerPlayer requester, UUID listingId) {
        MinecraftServer server = requester.m_20194_();
        MerchantStoreData storeData = getData(server);

        Optional<Map.Entry<UUID, MerchantStoreListing>> found = storeData.findListingById(requester.m_20148_(), listingId);
        if (found.isEmpty()) {
            requester.m_5661_(Component.m_237113_(String.valueOf(ChatFormatting.RED) + "Listing not found."), true);
            return false;
        }

        UUID ownerUuid = found.get().getKey();
        return revokeListing(requester, ownerUuid, listingId);
    }

    /**
     * Sums the counts of stacks passing the m_150942_ comparison; returns 0 for an empty list or
     * when nothing matches.
     */
    private static int countMatchingInList(List<ItemStack> list, ItemStack target) {
        int total = 0;
        for (ItemStack stack : list) {
            if (ItemStack.m_150942_(stack, target)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Takes from matching stacks in list order, replacing each fully used stack with
     * ItemStack.f_41583_ and shrinking the last one in place. Example: stacks of 4 and 8 with an
     * amount of 10: the first is replaced (6 left) and the second drops to 2. Callers check the
     * count first; with too few matches the loop ends with part of the amount unconsumed.
     */
    private static void consumeMatchingFromList(List<ItemStack> list, ItemStack target, int amountToConsume) {
        int left = amountToConsume;
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = list.get(i);
            if (ItemStack.m_150942_(stack, target)) {
                int count = stack.m_41613_();
                if (count <= left) {
                    left -= count;
                    list.set(i, ItemStack.f_41583_);
                } else {
                    stack.m_41774_(left);
                    left = 0;
                }

                if (left <= 0) break;
            }
        }
    }

    /**
     * Works on m_41777_ of the input and walks slots in order. The first empty slot takes
     * everything still remaining, while matching stacks are only topped up to m_41741_. Whatever
     * is left after the last slot is placed nowhere, and revokeListing measures it from counts.
     */
    private static void addItemToList(List<ItemStack> list, ItemStack stackToAdd) {
        ItemStack remaining = stackToAdd.m_41777_();
        for (int i = 0; i < list.size(); i++) {
            ItemStack current = list.get(i);
            if (current.m_41619_()) {
                list.set(i, remaining.m_41777_());
                return;
            } else if (ItemStack.m_150942_(current, remaining)) {
                int maxAdd = current.m_41741_() - current.m_41613_();
                int toAdd = Math.min(maxAdd, remaining.m_41613_());
                current.m_41769_(toAdd);
                remaining.m_41774_(toAdd);

                if (remaining.m_41619_()) {
                    return;
                }
            }
        }
    }

    /**
     * Delivers in chunks no larger than m_41741_, which m_41620_ takes off the copy until it is
     * empty, so a count of 150 with a max of 64 goes as 64, 64 and 22. Each chunk that m_36054_
     * rejects goes to m_36176_ instead.
     */
    private static void giveItemToPlayer(ServerPlayer player, ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        while (!copy.m_41619_()) {
            int splitCount = Math.min(copy.m_41613_(), copy.m_41741_());
            ItemStack splitStack = copy.m_41620_(splitCount);

            if (!player.m_150109_().m_36054_(splitStack)) {
                player.m_36176_(splitStack, false);
            }
        }
    }
}
