/*
 * Asks the server to clear the sender's direct talk target, and the packet itself carries no
 * payload. The queued handler sets the target to null on the sender's spider data and then syncs.
 * It skips both steps when that data is absent.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: clears the player's selected direct talk target.
 *
 * <p>On the server this calls
 * {@link PlayerSpiderData#setSelectedDirectTalkTarget setSelectedDirectTalkTarget(null)}
 * and syncs the player's spider data.</p>
 */
public class FartalkDeselectPacket {

    /**
     * There is no payload: encode writes nothing and decode reads nothing, and the two must stay
     * matched.
     */
    public static void encode(FartalkDeselectPacket msg, FriendlyByteBuf buf) {}

    public static FartalkDeselectPacket decode(FriendlyByteBuf buf) {
        return new FartalkDeselectPacket();
    }

    public static void handle(FartalkDeselectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer serverPlayer = ctx.get().getSender();
            // A null sender means no player sent the packet, so it is dropped.
            if (serverPlayer == null) return;

            SpiderCapability.getSpiderData(serverPlayer).ifPresent(spiderData -> {
                spiderData.setSelectedDirectTalkTarget(null);
                SpiderCapability.sync(serverPlayer);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
