/*
 * Handles a client's request, on the server, to end a mutual teammate link with another player.
 * The work is queued to the server thread. It rejects a self-target, a target not found in the
 * sender's level, missing sender data, or a target not in the sender's teammate list, and each
 * rejection sends the sender a message. Otherwise it removes each player's id from the other's
 * data, syncs both players and tells both.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class StopTeammatePacket {
    private final UUID targetUUID;

    public StopTeammatePacket(UUID targetUUID) {
        this.targetUUID = targetUUID;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(targetUUID);
    }

    public static StopTeammatePacket decode(FriendlyByteBuf buf) {
        return new StopTeammatePacket(buf.m_130259_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // ctx.getSender() gives null when no server player sent the packet, and in that case
            // nothing is done.
            if (sender == null) return;

            // Prevent self-removal
            if (sender.m_20148_().equals(targetUUID)) {
                sender.m_5661_(Component.m_237113_("You cannot remove yourself."), true);
                return;
            }

            // Target must be in the sender's level
            Player target = sender.m_9236_().m_46003_(targetUUID);
            if (target == null) {
                sender.m_5661_(Component.m_237113_("Target player not found."), true);
                return;
            }

            // Update both data objects
            PlayerSpiderData senderData = SpiderCapability.getSpiderData(sender).orElse(null);
            // The target's data may be missing. Unlike missing sender data, that does not stop the
            // removal; it only skips removing the sender from the target's list.
            PlayerSpiderData targetData = SpiderCapability.getSpiderData(target).orElse(null);

            if (senderData == null) {
                sender.m_5661_(Component.m_237113_("Could not access your data."), true);
                return;
            }

            if (!senderData.isConsideredTeammate(targetUUID)) {
                sender.m_5661_(Component.m_237113_(target.m_7755_().getString() + " is not your teammate."), true);
                return;
            }

            senderData.removeConsideredTeammate(targetUUID);
            if (targetData != null) {
                targetData.removeConsideredTeammate(sender.m_20148_());
            }

            // Sync
            SpiderCapability.sync(sender);
            // Only a ServerPlayer is synced, so a target of another Player type is not synced but
            // still gets the message below.
            if (target instanceof ServerPlayer serverTarget) {
                SpiderCapability.sync(serverTarget);
            }

            // Notify both
            sender.m_5661_(Component.m_237113_("Removed " + target.m_7755_().getString() + " from your teammates."), true);
            target.m_5661_(Component.m_237113_(sender.m_7755_().getString() + " removed you from their teammates."), true);
        });
        ctx.setPacketHandled(true);
    }
}
