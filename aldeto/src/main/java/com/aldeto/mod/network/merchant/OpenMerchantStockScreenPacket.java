/*
 * The stash items travel as a count followed by each stack in list order, and decode rebuilds the
 * list in that same order before handle opens MerchantStockScreen with it on the client. The
 * constructor and getStashItems each copy the list, so the packet's list is never shared with a
 * caller.
 */
package com.aldeto.mod.network.merchant;

import com.aldeto.mod.client.gui.merchant.MerchantStockScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent to the client to open the merchant stock screen.
 * Contains the stash items to show.
 */
public class OpenMerchantStockScreenPacket {

    private final List<ItemStack> stashItems;

    public OpenMerchantStockScreenPacket(List<ItemStack> stashItems) {
        this.stashItems = new ArrayList<>(stashItems);
    }

    public List<ItemStack> getStashItems() {
        return new ArrayList<>(stashItems);
    }

    public static void encode(OpenMerchantStockScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.stashItems.size());
        for (ItemStack stack : msg.stashItems) {
            buf.m_130055_(stack);
        }
    }

    public static OpenMerchantStockScreenPacket decode(FriendlyByteBuf buf) {
        // A count of zero yields an empty list, and handle still opens the screen with nothing to
        // show.
        int size = buf.m_130242_();
        List<ItemStack> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(buf.m_130267_());
        }
        return new OpenMerchantStockScreenPacket(items);
    }

    public static void handle(OpenMerchantStockScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // MerchantStockScreen is referenced only inside the inner supplier, which runs only on
        // Dist.CLIENT, after the work is queued onto the game thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MerchantStockScreen.open(msg.getStashItems())
        ));
        ctx.get().setPacketHandled(true);
    }
}
