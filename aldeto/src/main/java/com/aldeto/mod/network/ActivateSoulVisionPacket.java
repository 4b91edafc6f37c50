/*
 * Carries an optional target UUID from client to server. The server handler runs on the main
 * thread and needs initialised spider data plus an Industriousness or Diligence skill instance. It
 * then resolves a target, checks it is marked, and checks and spends both costs. Only after that
 * does it record the target and reply with SoulVisionPacket to the sender alone. Each failure path
 * returns early, with or without an action-bar message, before anything is spent.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.IndustriousnessSkill;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Activates Soul's Vision on a soul-marked target.  Costs 50 MP + 20 SP Yellow, sets the
 * player's active vision target, and notifies the client.
 */
public class ActivateSoulVisionPacket {

    /**
     * Null means no explicit choice; the server then falls back to a soul mark of its own.
     */
    private final UUID targetUuid;

    public ActivateSoulVisionPacket(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    /**
     * Yields a null target, which encodes as a single false flag.
     */
    public ActivateSoulVisionPacket() {
        this.targetUuid = null;
    }

    public static void encode(ActivateSoulVisionPacket msg, FriendlyByteBuf buf) {
        // The presence flag comes first so decode reads a UUID only when one was written; encode
        // and decode must keep this order.
        if (msg.targetUuid == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.m_130077_(msg.targetUuid);
        }
    }

    public static ActivateSoulVisionPacket decode(FriendlyByteBuf buf) {
        UUID id = null;
        if (buf.readBoolean()) id = buf.m_130259_();
        return new ActivateSoulVisionPacket(id);
    }

    public static void handle(ActivateSoulVisionPacket msg,
                              Supplier<NetworkEvent.Context> ctx) {
        // The work is queued; setPacketHandled below runs right away, before this lambda executes.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null || !data.isInitialized()) return;

            // Accept either Industriousness or Diligence.
            SkillInstance instance =
                data.getSkillInstance("industriousness");
            // Industriousness wins when both exist; the instance is only checked for presence and
            // nothing below reads it.
            if (instance == null) {
                instance = data.getSkillInstance("diligence");
            }
            if (instance == null) return;

            // Resolve target — explicit, else first soul-marked.
            UUID target = msg.targetUuid;
            if (target == null) {
                if (data.getSoulMarks().isEmpty()) {
                    player.m_5661_(
                        Component.m_237113_("§c§oNo soul marks. Mark a target first.")
                            .m_130940_(ChatFormatting.ITALIC), true);
                    return;
                }
                // Takes the first value the soul-mark map iterates, so which mark is chosen
                // follows that map's ordering.
                target = data.getSoulMarks().values().iterator().next().uuid();
            }
            // Also covers UUIDs supplied by the client, which may name anything.
            if (!data.hasSoulMark(target)) {
                player.m_5661_(
                    Component.m_237113_("§c§oTarget is not soul-marked.")
                        .m_130940_(ChatFormatting.ITALIC), true);
                return;
            }

            int mpCost     = 50;
            int spYellow   = 20;
            // Both costs are checked before either is deducted: MP 60 with 15 SP Yellow is refused
            // and nothing is spent, while MP 60 with 25 SP Yellow leaves 10 and 5.
            if (data.getMP() < mpCost || data.getSPYellow() < spYellow) {
                player.m_5661_(
                    Component.m_237113_("§c§oNot enough resources. Need 50 MP and 20 SP Yellow.")
                        .m_130940_(ChatFormatting.ITALIC), true);
                return;
            }

            data.setMP(data.getMP() - mpCost);
            data.setSPYellow(data.getSPYellow() - spYellow);
            // Flags the changed MP and SP for syncing once both deductions are done.
            SpiderCapability.markDirty(player);

            IndustriousnessSkill.setActiveVisionTarget(player.m_20148_(), target);

            // Sent only to the activating player, not to nearby players.
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SoulVisionPacket(target, true)
            );

            player.m_5661_(
                Component.m_237113_("§d§oSoul's Vision activated.")
                    .m_130940_(ChatFormatting.ITALIC), true);
        });
        ctx.get().setPacketHandled(true);
    }
}
