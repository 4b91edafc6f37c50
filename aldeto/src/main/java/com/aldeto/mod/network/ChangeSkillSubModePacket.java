/*
 * Handles a client request, carrying only a slot index, to advance the sub-mode of the skill in
 * that slot of the sender's current skill set. The work runs inside enqueueWork: it reads the
 * skill capability, asks the Skill how many sub-modes its current mode has and which are unlocked,
 * and stores the chosen index on the slot. It then reports the result to the player through
 * m_5661_ and calls SkillCapability.markDirty.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSlot;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChangeSkillSubModePacket {
    private final int slotIndex;

    public ChangeSkillSubModePacket(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public static void encode(ChangeSkillSubModePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.slotIndex);
    }

    public static ChangeSkillSubModePacket decode(FriendlyByteBuf buf) {
        return new ChangeSkillSubModePacket(buf.readInt());
    }

    public static void handle(ChangeSkillSubModePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            SkillCapability.get(player).ifPresent(data -> {
                SkillSlot slot = data.getCurrentSkillSet().getSlot(msg.slotIndex);

                if (slot.isEmpty()) return;

                Skill skill = SkillManager.getSkill(slot.getSkillId()).orElse(null);
                if (skill == null) return;

                int maxSubModes = skill.getMaxSubModes(slot.getModeIndex(), player);
                if (maxSubModes <= 0) {
                    player.m_5661_(Component.m_237113_("This skill doesn't have sub-modes"), true);
                    return;
                }

                // Find next unlocked sub-mode
                int currentSubMode = slot.getSubModeIndex();
                // The search starts one past the current sub-mode and wraps around; with 3
                // sub-modes and current 2 it begins at 0.
                int nextSubMode = (currentSubMode + 1) % maxSubModes;
                int attempts = 0;

                // The loop can come back to the current sub-mode: with 3 sub-modes, current 0 and
                // only 0 unlocked, 1 and 2 are skipped (attempts reaches 2) and 0 is kept.
                while (!skill.isSubModeUnlocked(slot.getModeIndex(), nextSubMode, player) && attempts < maxSubModes) {
                    nextSubMode = (nextSubMode + 1) % maxSubModes;
                    attempts++;
                }

                // If no unlocked sub-mode found, don't change anything
                if (attempts >= maxSubModes) {
                    return;
                }

                slot.setSubModeIndex(nextSubMode);

                String skillName = slot.getSkillName();
                String modeName = RaceSkillInstances.getModeName(slot.getSkillId(), slot.getModeIndex());

                // Title-cases the mode name, e.g. "FIRE" becomes "Fire"; an empty name stays
                // empty, and the arrow prefix is then left out of the display below.
                modeName = modeName.isEmpty() ? "" : modeName.substring(0, 1).toUpperCase() + modeName.substring(1).toLowerCase();

                String subModeName = skill.getSubModeName(slot.getModeIndex(), nextSubMode, player);

                String display = modeName.isEmpty() ? subModeName : modeName + " \u2192 " + subModeName;

                Component message = Component.m_237113_("Skill ")
                        .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                        .m_130946_(" sub-mode: ")
                        .m_7220_(Component.m_237113_("[" + display + "]").m_130940_(ChatFormatting.AQUA));

                player.m_5661_(message, true);

                SkillCapability.markDirty(player);
            });
        });
        // Marked handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
