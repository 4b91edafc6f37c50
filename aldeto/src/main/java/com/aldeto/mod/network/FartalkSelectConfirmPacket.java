/*
 * Carries one UUID from the client that names the wanted direct talk target. The handler runs on
 * the server thread and refuses the sender's own UUID. Otherwise it stores the UUID on the
 * sender's spider data, syncs it and messages the sender.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: Player confirms selecting their Fartalk direct talk target.
 */
public class FartalkSelectConfirmPacket {

    private final UUID targetUuid;

    public FartalkSelectConfirmPacket(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    /**
     * The UUID is the whole payload, and decode reads it back from the same position.
     */
    public static void encode(FartalkSelectConfirmPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.targetUuid);
    }

    public static FartalkSelectConfirmPacket decode(FriendlyByteBuf buf) {
        return new FartalkSelectConfirmPacket(buf.m_130259_());
    }

    public static void handle(FartalkSelectConfirmPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer serverPlayer = ctx.get().getSender();
            if (serverPlayer == null) return;
            PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
            // If the spider data is missing, the work ends silently with no message to the sender.
            if (spiderData != null) {
                // Prevent selecting themselves
                UUID self = serverPlayer.m_20148_();
                // For example, if the sender's own UUID arrives here, the sender gets the red
                // error and nothing is stored or synced. Any other UUID is accepted as is, whether
                // or not it matches a known player.
                if (msg.targetUuid.equals(self)) {
                    serverPlayer.m_5661_(Component.m_237113_("§cYou cannot select yourself."), true);
                    return;
                }

                spiderData.setSelectedDirectTalkTarget(msg.targetUuid);
                SpiderCapability.sync(serverPlayer);
                serverPlayer.m_5661_(Component.m_237113_("§b[Fartalk] §fDirect talk target set."), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
