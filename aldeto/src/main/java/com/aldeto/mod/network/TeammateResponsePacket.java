/*
 * Server-side final step of the teammate handshake: the responder's client sends the requester's
 * id and an accepted flag. The handler first removes the matching [requester, responder] pair from
 * TeammateRequestPacket.PENDING and stops if there was none, then looks up the requester among the
 * online players. On acceptance, both players add each other as teammates, are synced and
 * messaged, and hear a sound at their own positions. On refusal, only the requester is told.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class TeammateResponsePacket {
    private final UUID requesterUUID;
    private final boolean accepted;

    public TeammateResponsePacket(UUID requesterUUID, boolean accepted) {
        this.requesterUUID = requesterUUID;
        this.accepted = accepted;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(requesterUUID);
        buf.writeBoolean(accepted);
    }

    public static TeammateResponsePacket decode(FriendlyByteBuf buf) {
        return new TeammateResponsePacket(buf.m_130259_(), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer responder = ctx.getSender();
            if (responder == null) return;
            // Only a request the requester sent to this responder can be answered, and only once
            if (!TeammateRequestPacket.PENDING.remove(List.of(requesterUUID, responder.m_20148_()))) return;

            // Find the original requester using current server reference
            ServerPlayer requester = responder.m_20194_().m_6846_().m_11259_(requesterUUID);
            if (requester == null) {
                responder.m_5661_(Component.m_237113_("The requester is no longer online."), true);
                return;
            }

            if (accepted) {
                // ── PlayerSpiderData-based teammate addition + sync ──
                PlayerSpiderData requesterData = SpiderCapability.getSpiderData(requester).orElse(null);
                PlayerSpiderData responderData = SpiderCapability.getSpiderData(responder).orElse(null);

                // If either player's data is missing, the acceptance ends silently: no teammate is
                // added and neither player gets a message.
                if (requesterData == null || responderData == null) return;

                requesterData.addConsideredTeammate(responder.m_20148_());
                responderData.addConsideredTeammate(requester.m_20148_());

                // Sync both players so clients immediately see the update
                SpiderCapability.sync(requester);
                SpiderCapability.sync(responder);

                requester.m_5661_(Component.m_237113_(responder.m_7755_().getString() + " is now your teammate!"), true);
                responder.m_5661_(Component.m_237113_(requester.m_7755_().getString() + " is now your teammate!"), true);

                // Plays the teammate sound
                requester.m_9236_().m_6263_(null, requester.m_20185_(), requester.m_20186_(), requester.m_20189_(),
                        SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.5F);
                responder.m_9236_().m_6263_(null, responder.m_20185_(), responder.m_20186_(), responder.m_20189_(),
                        SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.5F);
            } else {
                requester.m_5661_(Component.m_237113_(responder.m_7755_().getString() + " declined your teammate request."), true);
            }
        });
        ctx.setPacketHandled(true);
    }
}
