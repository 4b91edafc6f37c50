package com.aldeto.mod.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: A player's flight state has changed.
 * <p>
 * The client stores the state per player UUID so it can be queried later.
 */
public class PlayerFlyingSyncPacket {

    private final int entityId;
    private final boolean flying;

    public PlayerFlyingSyncPacket(int entityId, boolean flying) {
        this.entityId = entityId;
        this.flying = flying;
    }

    /**
     * Wire order is the int entity id, then the boolean. decode must read them in the same order.
     */
    public static void encode(PlayerFlyingSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.flying);
    }

    public static PlayerFlyingSyncPacket decode(FriendlyByteBuf buf) {
        return new PlayerFlyingSyncPacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(PlayerFlyingSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the main thread. DistExecutor keeps handleClient, which touches
        // client-only classes, from running on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> handleClient(msg)
        ));
        ctx.get().setPacketHandled(true);
    }

    // ------------------------------------------------
    // Client-side state
    // ------------------------------------------------

    private static final Map<UUID, Boolean> SYNCED_FLYING = new HashMap<>();

    private static void handleClient(PlayerFlyingSyncPacket msg) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A packet that arrives while no level is loaded is dropped, not stored for later.
        if (level == null) return;
        Entity entity = level.m_6815_(msg.entityId);
        // An id that resolves to no entity, or to a non-player, is ignored, so the map holds only
        // player UUIDs.
        if (entity instanceof Player player) {
            SYNCED_FLYING.put(player.m_20148_(), msg.flying);
        }
    }

    /**
     * Returns the last synced flight state for the given player, or false if none is known.
     */
    public static boolean isSyncedFlying(Player player) {
        // A player with no stored entry reads as not flying.
        return SYNCED_FLYING.getOrDefault(player.m_20148_(), false);
    }

    /** Removes the stored state for a player who has left. */
    public static void onPlayerLeave(UUID playerId) {
        SYNCED_FLYING.remove(playerId);
    }
}
