/*
 * Pushes a player-data tag for one entity id to the client, where NetworkHandler.syncPlayerData
 * applies it. Encode writes the id and then the tag, and decode reads them in that order. Handling
 * is deferred to the main thread and runs only on a physical client.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncPlayerDataPacket {
    private final int entityId;
    private final CompoundTag nbt;

    public SyncPlayerDataPacket(int entityId, CompoundTag nbt) {
        this.entityId = entityId;
        this.nbt = nbt;
    }

    public static void encode(SyncPlayerDataPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        // The tag follows the entity id in the buffer, so decode must read the int first.
        buf.m_130079_(msg.nbt);
    }

    public static SyncPlayerDataPacket decode(FriendlyByteBuf buf) {
        return new SyncPlayerDataPacket(buf.readInt(), buf.m_130260_());
    }

    public static void handle(SyncPlayerDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Skipped on a dedicated server, so the client handler class is never loaded there.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                NetworkHandler.syncPlayerData(msg.entityId, msg.nbt);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
