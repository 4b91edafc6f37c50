/*
 * Carries a skill-slot index from client to server and cancels or resolves whatever that slot's
 * skill is doing. The handler needs spider data, skill data, a non-empty slot, a skill instance
 * and a registered skill. It then picks exactly one of three branches: channeling, pre-release
 * casting, or awaiting release. Any branch that acts clears the casting state and sends a zeroed
 * SkillCastingStatePacket to the caster. It also broadcasts the same zeroed state to other players
 * and marks the data dirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.MagicChargeManager;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class CancelSkillCastPacket {

    /**
     * Accepted range is 0 to 4 inclusive; anything else is dropped.
     */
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

    public static void handle(CancelSkillCastPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            // Range check runs before getSlot, so an out-of-range index from the client never
            // reaches the slot lookup.
            if (msg.slotIndex < 0 || msg.slotIndex > 4) return;

            SpiderCapability.getSpiderData(sp).ifPresent(spiderData -> {
                SkillCapability.get(sp).ifPresent(skillData -> {
                    String skillId = skillData.getCurrentSkillSet().getSlot(msg.slotIndex).getSkillId();
                    // An empty or unset slot means there is nothing to cancel.
                    if (skillId == null || skillId.isEmpty()) return;

                    SkillInstance instance = spiderData.getSkillInstance(skillId);
                    if (instance == null) return;

                    SkillManager.getSkill(skillId).ifPresent(skill -> {
                        // Channeling is tested first, so an instance that is both channeling and
                        // casting takes this branch, which clears both flags.
                        if (instance.isChannelingActive()) {
                            // Channeling: handle charge release
                            if (instance.isChargeActive()
                                    && skill.supportsCharging()
                                    && skill.isChargeRelease(instance)) {
                                // The charge is finalised only when it is active, the skill
                                // charges, and the skill treats this as a charge release; the
                                // resulting damage is stored before the charge state is cleared.
                                float finalDamage = MagicChargeManager.finalizeCharge(sp);
                                instance.setChargedTotalDamage(finalDamage);
                                instance.clearCharge();
                                sp.m_5661_(Component.m_237119_(), true);
                            }
                            // Called while the level and pending mode are still on the instance,
                            // before the channeling and casting flags are cleared.
                            skill.onHoldEnd(sp, instance.getLevel(), instance.getPendingModeIndex());
                            instance.clearChanneling();
                            instance.clearCasting();
                            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                                new SkillCastingStatePacket(skillId, 0, 0, false, false, 0));
                            OtherPlayerCastingPacket.sendBroadcast(sp, skillId, 0, 0, false, false, 0);
                            SpiderCapability.markDirty(sp);
                        } else if (instance.isCasting()) {
                            // Casting (pre-release): cancel without executing
                            if (instance.isChargeActive() && skill.supportsCharging()) {
                                // A pre-release cast discards its charge rather than finalising
                                // it; no execution, experience or cooldown follows.
                                MagicChargeManager.cancelCharge(sp);
                                instance.clearCharge();
                            }
                            instance.clearCasting();
                            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                                new SkillCastingStatePacket(skillId, 0, 0, false, false, 0));
                            OtherPlayerCastingPacket.sendBroadcast(sp, skillId, 0, 0, false, false, 0);
                            SpiderCapability.markDirty(sp);
                        } else {
                            // The third branch acts only when awaiting release and the pending
                            // mode is not hold-to-cast; otherwise nothing changes and no state
                            // packet is sent.
                            int pendingMode = instance.getPendingModeIndex();
                            // Awaiting release: finalize any charge, then complete the cast
                            if (instance.isAwaitingRelease() && !skill.isHoldToCast(pendingMode)) {
                                if (instance.isChargeActive()
                                        && skill.supportsCharging()) {
                                    // Same finalise-then-store order as the channeling branch, but
                                    // without the charge-release check.
                                    float finalDamage = MagicChargeManager.finalizeCharge(sp);
                                    instance.setChargedTotalDamage(finalDamage);
                                    instance.clearCharge();
                                    sp.m_5661_(Component.m_237119_(), true);
                                }
                                // Experience and cooldown apply only when execution reports
                                // success; casting is cleared and state packets go out either way.
                                boolean executed = skill.completeExecution(sp, instance, pendingMode);
                                if (executed) {
                                    instance.addExperience(skill.getExpGain(), sp);
                                    // Cooldown length depends on both the pending mode and the
                                    // instance level, and it is recorded against that mode.
                                    int cooldown = skill.getCooldown(pendingMode, instance.getLevel());
                                    instance.startCooldown(cooldown, pendingMode);
                                }
                                instance.clearCasting();
                                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                                    new SkillCastingStatePacket(skillId, 0, 0, false, false, 0));
                                OtherPlayerCastingPacket.sendBroadcast(sp, skillId, 0, 0, false, false, 0);
                                SpiderCapability.markDirty(sp);
                            }
                        }
                    });
                });
            });
        });
        // Marked handled at once; the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }
}
