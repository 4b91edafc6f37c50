/*
 * Server-to-client snapshot of one mob's casting state, sent by broadcastToNearby to the clients
 * tracking that entity. Seven fields are written in a fixed order, and decode reads them back in
 * that order. On receipt, an active packet stores the state in MobCastingManager keyed by mobId,
 * while an inactive one clears that mob's entry and ignores the other fields.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.MobCastingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packet to sync mob casting state from server to clients
 * Allows clients to display visual effects for mob casting
 */
public class MobCastingStatePacket {
    /**
     * Key for MobCastingManager; the caller supplies it separately from the entity passed to
     * broadcastToNearby.
     */
    private final int mobId;
    private final String skillId;
    private final int castingTicks;
    private final int maxCastingTicks;
    private final boolean active;
    private final boolean holdToCast;
    private final int modeIndex;

    public MobCastingStatePacket(int mobId, String skillId, int castingTicks, int maxCastingTicks, boolean active, boolean holdToCast, int modeIndex) {
        this.mobId = mobId;
        this.skillId = skillId;
        this.castingTicks = castingTicks;
        this.maxCastingTicks = maxCastingTicks;
        this.active = active;
        this.holdToCast = holdToCast;
        this.modeIndex = modeIndex;
    }

    public static void encode(MobCastingStatePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mobId);
        // A null skillId is written as an empty string, so the receiving side gets "" rather than
        // null.
        buf.m_130070_(msg.skillId != null ? msg.skillId : "");
        buf.writeInt(msg.castingTicks);
        buf.writeInt(msg.maxCastingTicks);
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.holdToCast);
        buf.writeInt(msg.modeIndex);
    }

    public static MobCastingStatePacket decode(FriendlyByteBuf buf) {
        return new MobCastingStatePacket(
            buf.readInt(),
            buf.m_130277_(),
            buf.readInt(),
            buf.readInt(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readInt()
        );
    }

    /**
     * The casting ticks, hold flag and mode index matter only when active is true; a false packet
     * uses mobId alone.
     */
    public static void handle(MobCastingStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side: update mob casting visual state
            if (msg.active) {
                MobCastingManager.setMobCasting(
                    msg.mobId,
                    msg.skillId,
                    msg.castingTicks,
                    msg.maxCastingTicks,
                    msg.holdToCast,
                    msg.modeIndex
                );
            } else {
                MobCastingManager.clearMobCasting(msg.mobId);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Send this packet to players tracking the entity
     */
    public static void broadcastToNearby(ServerLevel level, Entity entity,
                                         int mobId, String skillId, int castingTicks, int maxCastingTicks, boolean active, boolean holdToCast, int modeIndex) {
        // TRACKING_ENTITY delivers the packet to the players tracking entity, and the mobId inside
        // it is whatever the caller passed.
        MobCastingStatePacket packet = new MobCastingStatePacket(mobId, skillId, castingTicks, maxCastingTicks, active, holdToCast, modeIndex);
        NetworkManager.INSTANCE.send(
            PacketDistributor.TRACKING_ENTITY.with(() -> entity),
            packet
        );
    }
}
