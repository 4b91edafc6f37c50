/*
 * Steps the mode of the skill in one slot of the current skill set forward or backward, on the
 * server thread. It skips modes the skill reports as locked at the player's skill level. Modes are
 * one-based and wrap between 1 and the count from RaceSkillInstances. The new mode is stored in
 * the slot and announced to the player with the skill and mode names, and the skill data is marked
 * dirty for syncing. Skills with one mode or none get a notice and no change.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSlot;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChangeSkillModePacket {
    private final int slotIndex;
    private final boolean next; // true for next mode, false for previous

    public ChangeSkillModePacket(int slotIndex, boolean next) {
        this.slotIndex = slotIndex;
        this.next = next;
    }

    public static void encode(ChangeSkillModePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.slotIndex);
        buf.writeBoolean(msg.next);
    }

    public static ChangeSkillModePacket decode(FriendlyByteBuf buf) {
        return new ChangeSkillModePacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(ChangeSkillModePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                SkillCapability.get(player).ifPresent(data -> {
                    SkillSlot slot = data.getCurrentSkillSet().getSlot(msg.slotIndex);

                    if (!slot.isEmpty()) {
                        String skillId = slot.getSkillId();
                        int maxModes = RaceSkillInstances.getMaxModes(skillId, player);

                        if (maxModes <= 1) {
                            player.m_5661_(Component.m_237113_("This skill doesn't have another mode"), true);
                            return;
                        }

                        int currentMode = slot.getModeIndex();
                        // A stored mode of 0 or below is treated as mode 1, so stepping starts
                        // from a valid index.
                        if (currentMode < 1) currentMode = 1;

                        int nextMode = msg.next ? currentMode + 1 : currentMode - 1;

                        // Wrapping works both ways: with maxModes 3, previous from 1 gives 0,
                        // which becomes 3, and next from 3 gives 4, which becomes 1.
                        if (nextMode < 1) nextMode = maxModes;

                        if (nextMode > maxModes) nextMode = 1;

                        // Look up the skill to check which modes are unlocked
                        Skill skill = SkillManager.getSkill(slot.getSkillId()).orElse(null);
                        if (skill == null) return;

                        // Find a suitable (unlocked) mode. If not found, try the next one.
                        int level = SpiderCapability.getSpiderData(player)
                                .map(spiderData -> {
                                    SkillInstance inst = spiderData.getSkillInstance(slot.getSkillId());
                                    return inst != null ? inst.getLevel() : 1;
                                })
                                .orElse(1);

                        int attempts = 0;
                        // Each locked candidate moves one more step in the same direction with the
                        // same wrapping, for at most maxModes steps. For example, moving next from
                        // 1 with 3 modes and mode 2 locked tries 2, then settles on 3.
                        while (!skill.isModeUnlocked(nextMode, level, player) && attempts < maxModes) {
                            nextMode = msg.next ? nextMode + 1 : nextMode - 1;
                            if (nextMode < 1) nextMode = maxModes;
                            if (nextMode > maxModes) nextMode = 1;
                            attempts++;
                        }

                        slot.setModeIndex(nextMode);

                        String skillName = slot.getSkillName();
                        String modeName = RaceSkillInstances.getModeName(skillId, nextMode, player);
                        // The mode name is capitalized with the first letter upper case and the
                        // rest lower case. An empty name shows as empty brackets.
                        modeName = modeName.isEmpty() ? "" : modeName.substring(0, 1).toUpperCase() + modeName.substring(1).toLowerCase();

                        Component message = Component.m_237113_("Skill ")
                                .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                                .m_130946_(" has changed to mode ")
                                .m_7220_(Component.m_237113_("[" + modeName + "]").m_130940_(ChatFormatting.AQUA));

                        player.m_5661_(message, true);
                        SkillCapability.markDirty(player);
                    }
                });
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
