/*
 * Handles a client request to stop the skill in one slot of the player's current skill set, on the
 * server thread. Nothing happens unless several things are present: the sender's spider data and
 * skill data, a non-empty skill id in the slot, a stored SkillInstance for that id, and a
 * registered skill. At most one of three branches runs, checked in order: channeling, normal
 * casting, then a pending release-cast. Each branch that runs ends the same way. It sends an empty
 * casting state to the sender, broadcasts it to other players and marks the spider data dirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSlot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class CancelSkillCastPacket {
    private final int slotIndex;

    public CancelSkillCastPacket(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public static void encode(CancelSkillCastPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.slotIndex);
    }

    public static CancelSkillCastPacket decode(FriendlyByteBuf buf) {
        return new CancelSkillCastPacket(buf.readInt());
    }

    public static void handle(CancelSkillCastPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Work is queued onto the main server thread, while the packet is marked handled right
        // away below.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                SkillCapability.get(player).ifPresent(skillData -> {
                    // The slot index comes straight from the client and is looked up in whichever
                    // skill set is current.
                    SkillSlot slot = skillData.getCurrentSkillSet().getSlot(msg.slotIndex);
                    String skillId = slot.getSkillId();
                    if (skillId == null || skillId.isEmpty()) return;

                    SkillInstance instance = spiderData.getSkillInstance(skillId);
                    if (instance == null) return;

                    SkillManager.getSkill(skillId).ifPresent(skill -> {
                        // Channeling cancel
                        if (instance.isChannelingActive()) {
                            // The hold-end callback gets the instance's level and pending mode
                            // before channeling and casting are cleared. The early return keeps
                            // the casting branch from also running.
                            skill.onHoldEnd(player, instance.getLevel(), instance.getPendingModeIndex());
                            instance.clearChanneling();
                            instance.clearCasting();

                            NetworkManager.INSTANCE.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new SkillCastingStatePacket("", 0, 0, false, false, 0));
                            OtherPlayerCastingPacket.sendBroadcast(player, "", 0, 0, false, false, 0);

                            SpiderCapability.markDirty(player);
                            return;
                        }

                        // Normal casting cancel
                        if (instance.isCasting()) {
                            instance.clearCasting();

                            NetworkManager.INSTANCE.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new SkillCastingStatePacket("", 0, 0, false, false, 0));
                            OtherPlayerCastingPacket.sendBroadcast(player, "", 0, 0, false, false, 0);

                            SpiderCapability.markDirty(player);
                            return;
                        }

                        // release-cast
                        int modeIndex = instance.getPendingModeIndex();
                        // A release-cast fires only when the instance is waiting for release and
                        // the pending mode is not hold-to-cast. Experience and cooldown are
                        // granted only when completeExecution reports success, but casting is
                        // cleared either way.
                        if (instance.isAwaitingRelease() && !skill.isHoldToCast(modeIndex)) {
                            boolean executed = skill.completeExecution(player, instance, modeIndex);
                            if (executed) {
                                instance.addExperience(skill.getExpGain(), player);
                                instance.startCooldown(skill.getCooldown(modeIndex, instance.getLevel()), modeIndex);
                            }
                            instance.clearCasting();

                            NetworkManager.INSTANCE.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new SkillCastingStatePacket("", 0, 0, false, false, 0));
                            OtherPlayerCastingPacket.sendBroadcast(player, "", 0, 0, false, false, 0);

                            SpiderCapability.markDirty(player);
                        }
                    });
                });
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
