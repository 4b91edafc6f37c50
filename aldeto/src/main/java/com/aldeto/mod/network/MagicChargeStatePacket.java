/*
 * Reports from the client whether right-click is held and whether the hands are empty. The server
 * keeps only the two ANDed together, as the charging flag on the sender's spider data. Nothing is
 * synced or answered here.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: notifies the server of the passive magic charge state.
 *
 * <p>The server stores whether the player holds right-click with empty hands on
 * {@link PlayerSpiderData#setChargingRightClick(boolean) PlayerSpiderData}.</p>
 */
public class MagicChargeStatePacket {

    private final boolean isHolding;
    private final boolean hasEmptyHands;

    public MagicChargeStatePacket(boolean isHolding, boolean hasEmptyHands) {
        this.isHolding = isHolding;
        this.hasEmptyHands = hasEmptyHands;
    }

    public static void encode(MagicChargeStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.isHolding);
        buf.writeBoolean(msg.hasEmptyHands);
    }

    /**
     * Java evaluates arguments left to right, so the first boolean read becomes isHolding, which
     * matches the order encode writes them in.
     */
    public static MagicChargeStatePacket decode(FriendlyByteBuf buf) {
        return new MagicChargeStatePacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(MagicChargeStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) {
                PlayerSpiderData data = SpiderCapability.get(sender);
                // Both must be true: holding right-click with an item in hand (true, false) stores
                // false. Without a sender or spider data the packet is ignored.
                if (data != null) data.setChargingRightClick(msg.isHolding && msg.hasEmptyHands);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
