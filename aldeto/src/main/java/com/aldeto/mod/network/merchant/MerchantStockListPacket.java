/*
 * Carries a client-to-server request to put items up for sale: the stack to list, how many of it,
 * and the stack wanted in exchange. On the server thread, these go unchanged, with the sending
 * player, to MerchantStoreManager.listItem. The wire order is item, count, price item, and decode
 * reads them into locals in that same order.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.core.merchant.MerchantStoreManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端→服务端：上架物品
 */
public class MerchantStockListPacket {

    private final ItemStack itemToList;
    private final int countToList; // 上架数量
    private final ItemStack priceItem; // 玩家希望交换的物品

    public MerchantStockListPacket(ItemStack itemToList, int countToList, ItemStack priceItem) {
        this.itemToList = itemToList;
        this.countToList = countToList;
        this.priceItem = priceItem;
    }

    public static void encode(MerchantStockListPacket msg, FriendlyByteBuf buf) {
        buf.m_130055_(msg.itemToList);
        // The count sits between the two stacks. Moving it in encode without moving it in decode
        // would make the price stack be read from the count's bytes.
        buf.m_130130_(msg.countToList);
        buf.m_130055_(msg.priceItem);
    }

    public static MerchantStockListPacket decode(FriendlyByteBuf buf) {
        // Reading into locals first keeps the read order explicit and identical to encode.
        ItemStack itemToList = buf.m_130267_();
        int countToList = buf.m_130242_();
        ItemStack priceItem = buf.m_130267_();
        return new MerchantStockListPacket(itemToList, countToList, priceItem);
    }

    public static void handle(MerchantStockListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // countToList is sent apart from the count inside itemToList, and both reach listItem
            // as they arrived.
            MerchantStoreManager.listItem(sp, msg.itemToList, msg.countToList, msg.priceItem);
        });
        ctx.get().setPacketHandled(true);
    }

    public ItemStack getItemToList() { return itemToList; }
    public int getCountToList() { return countToList; }
    public ItemStack getPriceItem() { return priceItem; }
}
