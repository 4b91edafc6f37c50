package com.aldeto.mod.network;

import com.aldeto.mod.core.PlayerEventHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to sync Magic Storage state from client to server
 * Tells server when player activates/deactivates Magic Storage
 */
public class MagicStorageStatePacket {
    private final boolean active;

    public MagicStorageStatePacket(boolean active) {
        this.active = active;
    }

    public static void encode(MagicStorageStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
    }

    public static MagicStorageStatePacket decode(FriendlyByteBuf buf) {
        return new MagicStorageStatePacket(buf.readBoolean());
    }

    public static void handle(MagicStorageStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Server-side: inform PlayerEventHandler that player magic storage state changed
            if (ctx.get().getSender() != null) {
                if (msg.active) {
                    PlayerEventHandler.startMagicStorage(ctx.get().getSender());
                } else {
                    PlayerEventHandler.stopMagicStorage(ctx.get().getSender());
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

}
