/*
 * Carries the client's hash of its visited chunks for one dimension to the server, which compares
 * it with the hash stored for that player and dimension. On a mismatch the server drops its record
 * and replies with a reset VisitedChunkHashPacket, and on a match nothing is sent back.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.data.VisitedChunkHashData;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class VisitedChunkVerifyPacket {
    private final String dimensionKey;
    private final String clientHash;

    public VisitedChunkVerifyPacket(String dimensionKey, String clientHash) {
        this.dimensionKey = dimensionKey;
        this.clientHash = clientHash;
    }

    public static void encode(VisitedChunkVerifyPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130070_(msg.dimensionKey != null ? msg.dimensionKey : "");
        // Null fields are written as empty strings and decoded back to null, so a client with no
        // hash still matches a server that returns null.
        buffer.m_130070_(msg.clientHash != null ? msg.clientHash : "");
    }

    public static VisitedChunkVerifyPacket decode(FriendlyByteBuf buffer) {
        String dim = buffer.m_130277_();
        String hash = buffer.m_130277_();
        return new VisitedChunkVerifyPacket(dim.isEmpty() ? null : dim, hash.isEmpty() ? null : hash);
    }

    public static void handle(VisitedChunkVerifyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A context with no sending player is ignored.
            if (player == null) return;
            VisitedChunkHashData hashData = VisitedChunkHashData.get(player.m_20194_());
            String serverHash = hashData.getHash(player.m_20148_(), msg.dimensionKey);
            
            // On mismatch, drop the server-side record and tell the client to reset
            if (!Objects.equals(msg.clientHash, serverHash)) {
                hashData.clearPlayerDimension(player.m_20148_(), msg.dimensionKey);
                NetworkManager.sendToPlayer(player, new VisitedChunkHashPacket(msg.dimensionKey, true));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
