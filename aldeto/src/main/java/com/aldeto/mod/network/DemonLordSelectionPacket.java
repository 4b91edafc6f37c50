/*
 * Server-to-client notice of the Demon Lord selection state: two booleans are written and read in
 * the same order, then handed to DemonLordSelectionHandler.onSelectionReceived on the client's
 * main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.DemonLordSelectionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DemonLordSelectionPacket {
    private final boolean isSelected;
    private final boolean hasPendingSelection;

    public DemonLordSelectionPacket(boolean isSelected, boolean hasPendingSelection) {
        this.isSelected = isSelected;
        this.hasPendingSelection = hasPendingSelection;
    }

    public static void encode(DemonLordSelectionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isSelected);
        buf.writeBoolean(msg.hasPendingSelection);
    }

    public static DemonLordSelectionPacket decode(FriendlyByteBuf buf) {
        return new DemonLordSelectionPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(DemonLordSelectionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // DistExecutor runs the nested supplier only on the client distribution, so the
            // client-side handler class is not referenced on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                DemonLordSelectionHandler.onSelectionReceived(msg.isSelected, msg.hasPendingSelection);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
