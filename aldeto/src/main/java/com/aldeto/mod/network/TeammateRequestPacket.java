/*
 * Server-side first step of the teammate handshake: a client names a target player. Once the
 * checks pass, the pair is recorded in PENDING and the target is sent a
 * TeammateRequestPromptPacket holding the sender's id and name. TeammateResponsePacket later
 * removes that pair and acts on the answer, so it only counts a response to a request recorded
 * here. Each failed check sends the sender a message and records nothing.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class TeammateRequestPacket {
    private final UUID targetUUID;

    /** Requests sent and not yet answered, each as the requester's UUID then the target's. */
    static final Set<List<UUID>> PENDING = new HashSet<>();

    public TeammateRequestPacket(UUID targetUUID) {
        this.targetUUID = targetUUID;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(targetUUID);
    }

    public static TeammateRequestPacket decode(FriendlyByteBuf buf) {
        return new TeammateRequestPacket(buf.m_130259_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;

            if (sender.m_20148_().equals(targetUUID)) {
                sender.m_5661_(Component.m_237113_("You cannot consider yourself as a teammate."), true);
                return;
            }

            Player target = sender.m_9236_().m_46003_(targetUUID);
            if (target == null) {
                sender.m_5661_(Component.m_237113_("Target player not found."), true);
                return;
            }

            // Check if target is within 8 blocks
            if (sender.m_20270_(target) > 8.0) {
                sender.m_5661_(Component.m_237113_("Target is too far away."), true);
                return;
            }

            // Check if already the sender's teammate – use PlayerSpiderData
            PlayerSpiderData senderData = SpiderCapability.getSpiderData(sender).orElse(null);
            // When the sender's data is missing, this check is skipped and the request still goes
            // out.
            if (senderData != null && senderData.isConsideredTeammate(targetUUID)) {
                sender.m_5661_(Component.m_237113_(target.m_7755_().getString() + " is already your teammate."), true);
                return;
            }

            // Send consent prompt to target
            PENDING.add(List.of(sender.m_20148_(), targetUUID));
            NetworkManager.sendToPlayer((ServerPlayer) target,
                    new TeammateRequestPromptPacket(sender.m_20148_(), sender.m_7755_().getString()));
        });
        ctx.setPacketHandled(true);
    }
}
