/*
 * Tells the client that an effect on the entity with the given id was added or removed. The packet
 * carries only the entity id and that flag. On receipt, the work is queued to the main thread and,
 * on a physical client only, handed to NetworkHandler.syncEntityEffect.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncEntityEffectPacket {
    private final int entityId;
    private final boolean isAdded;

    public SyncEntityEffectPacket(int entityId, boolean isAdded) {
        this.entityId = entityId;
        this.isAdded = isAdded;
    }

    public static void encode(SyncEntityEffectPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.isAdded);
    }

    public static SyncEntityEffectPacket decode(FriendlyByteBuf buf) {
        // Reads the id and then the flag, matching encode's order.
        return new SyncEntityEffectPacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(SyncEntityEffectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The nested supplier keeps the client-only handler from being loaded when this runs
            // on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                NetworkHandler.syncEntityEffect(msg.entityId, msg.isAdded);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
