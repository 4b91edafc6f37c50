/*
 * Server-to-client packet carrying two flags for the Hero selection screen, written and read in
 * the same order. On receipt the work is queued and passed to
 * HeroSelectionHandler.onSelectionReceived, but only when running on the client dist.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.HeroSelectionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from server to client to drive the Hero selection screen
 */
public class HeroSelectionPacket {
    
    private final boolean isSelected; // Was Hero previously selected
    private final boolean hasPendingSelection; // Whether there's a pending Hero selection
    
    public HeroSelectionPacket(boolean isSelected, boolean hasPendingSelection) {
        this.isSelected = isSelected;
        this.hasPendingSelection = hasPendingSelection;
    }
    
    /**
     * isSelected is written first and hasPendingSelection second, and decode's constructor
     * arguments rely on that order.
     */
    public static void encode(HeroSelectionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isSelected);
        buf.writeBoolean(msg.hasPendingSelection);
    }
    
    public static HeroSelectionPacket decode(FriendlyByteBuf buf) {
        return new HeroSelectionPacket(buf.readBoolean(), buf.readBoolean());
    }
    
    /**
     * DistExecutor runs the callback only on the client dist, so HeroSelectionHandler is reached
     * only there.
     */
    public static void handle(HeroSelectionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                HeroSelectionHandler.onSelectionReceived(msg.isSelected, msg.hasPendingSelection);
            })
        );
        ctx.get().setPacketHandled(true);
    }
}
