/*
 * Handles a client request to use the skill in one slot of the sender's current skill set. The
 * server checks the slot bounds and sub-mode, looks up the slot and its learned instance, then
 * checks cooldown and the single-magic-cast limit before calling the skill's execute. A successful
 * execute either starts a cast, which is announced with casting-state packets, or finishes at
 * once, in which case experience and cooldown or channeling are applied. Both outcomes flag the
 * spider data as changed.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class UseSkillPacket {

    /**
     * Position within the current set; only 0..4 is accepted.
     */
    private final int slotIndex;

    /**
     * Sub-mode chosen on the client; each accepted use stores it on both the instance and the
     * slot.
     */
    private final int subModeIndex;

    public UseSkillPacket(int slotIndex, int subModeIndex) {
        this.slotIndex = slotIndex;
        this.subModeIndex = subModeIndex;
    }

    public static void encode(UseSkillPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.slotIndex);
        buf.writeInt(msg.subModeIndex);
    }

    public static UseSkillPacket decode(FriendlyByteBuf buf) {
        return new UseSkillPacket(
                buf.readInt(), // Read slot index
                buf.readInt()  // Read selected sub-mode index.
        );
    }

    public static void handle(UseSkillPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();

            if (player == null)
                return;

            if (msg.slotIndex < 0 || msg.slotIndex > 4)
                return; // Invalid index; reject.

            if (msg.subModeIndex < 0)
                return;

            // Both capabilities must be present, otherwise the request is dropped silently.
            SpiderCapability.getSpiderData(player).ifPresent(spiderData ->

                SkillCapability.get(player).ifPresent(skillData -> {

                    SkillSet set = skillData.getCurrentSkillSet();

                    SkillSlot slot = set.getSlot(msg.slotIndex);

                    // An empty slot has no skill to use.
                    if (slot.isEmpty())
                        return;

                    String skillName = slot.getSkillId();

                    SkillInstance instance = spiderData.getSkillInstance(skillName);

                    // A skill that is already casting is not started again until its cast ends.
                    if (instance != null && !instance.isCasting()) {
                        SkillManager.getSkill(skillName).ifPresent(skill -> {

                            // Stored modes below 1 are raised to 1, so the cooldown, hold and cast
                            // checks use mode 1 or higher; for example, a slot saved with mode 0
                            // fires mode 1.
                            int modeIndex = slot.getModeIndex();
                            if (modeIndex < 1)
                                modeIndex = 1;

                            // A non-negative sub-mode from the packet is stored on the
                            // instance and the slot; otherwise the slot's saved sub-mode is used.
                            int subModeIndex = msg.subModeIndex;

                            if (subModeIndex >= 0) {
                                instance.setSubModeIndex(subModeIndex);
                                slot.setSubModeIndex(subModeIndex);
                            } else {
                                subModeIndex = slot.getSubModeIndex();
                            }

                            // Cooldown is checked after the sub-mode is saved, so a use that is
                            // blocked by cooldown still records the chosen sub-mode.
                            if (instance.isOnCooldown(modeIndex)) {
                                return;
                            }

                            // Only one magic cast may run at a time; the player gets a message and
                            // this use ends.
                            if (spiderData.isMagicSkillFor(skillName)
                                    && spiderData.hasActiveMagicCastingSkill()) {
                                player.m_5661_(
                                        Component.m_237113_("§cCannot cast another magic skill while one is already active."),
                                        true
                                );
                                return;
                            }

                            // When execute returns false, no packets, experience, cooldown or
                            // dirty flag follow.
                            if (skill.execute(player, instance, modeIndex)) {

                                if (instance.isCasting()) {
                                    // The skill entered a casting state: send it to the
                                    // caster's client and broadcast it to other players.
                                    NetworkManager.INSTANCE.send(
                                            PacketDistributor.PLAYER.with(() -> player),
                                            new SkillCastingStatePacket(
                                                    skill.getId(), 0, instance.getCastingTicks(), true,
                                                    skill.isHoldToCast(modeIndex), modeIndex)
                                    );

                                    // Other players get the same starting values as the caster: 0
                                    // elapsed ticks and the instance's casting ticks.
                                    OtherPlayerCastingPacket.sendBroadcast(
                                            player, skill.getId(),
                                            0, instance.getCastingTicks(), true,
                                            skill.isHoldToCast(modeIndex), modeIndex);

                                } else {

                                    // An instant skill gains experience and starts this mode's
                                    // cooldown now, at a length based on the instance level;
                                    // hold-to-cast skills skip both and start channeling instead.
                                    if (!skill.isHoldToCast(modeIndex)) {
                                        instance.addExperience(skill.getExpGain(), player);
                                        instance.startCooldown(skill.getCooldown(modeIndex, instance.getLevel()), modeIndex);
                                    }

                                    if (skill.isHoldToCast(modeIndex)) {
                                        instance.startChanneling(modeIndex);
                                    }

                                }

                                // Reached after any successful execute, whichever branch ran.
                                SpiderCapability.markDirty(player);

                            }

                        });
                    }

                }));

        });

        ctx.get().setPacketHandled(true);
    }

}
