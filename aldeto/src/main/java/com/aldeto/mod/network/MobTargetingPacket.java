package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to sync mob targeting state from server to clients
 * Allows clients to display visual effects on mobs that targeted the player
 */
public class MobTargetingPacket {
    private final int mobEntityId;
    private final boolean isTargeting;

    public MobTargetingPacket(int mobEntityId, boolean isTargeting) {
        this.mobEntityId = mobEntityId;
        this.isTargeting = isTargeting;
    }

    public static void encode(MobTargetingPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mobEntityId);
        buf.writeBoolean(msg.isTargeting);
    }

    public static MobTargetingPacket decode(FriendlyByteBuf buf) {
        return new MobTargetingPacket(
            buf.readInt(),
            buf.readBoolean()
        );
    }

    public static void handle(MobTargetingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side: update mob targeting visual state
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                NetworkHandler.handleMobTargeting(msg.mobEntityId, msg.isTargeting);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
