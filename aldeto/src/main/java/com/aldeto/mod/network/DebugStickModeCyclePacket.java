/*
 * Server handler for the debug commander stick. Given a mob's entity id and a direction, it makes
 * that mob's GenericMasterSkillGoal cycle the mode of the stick's selected skill and reports the
 * new mode's name to the sender. The mob must be an AldetoMob with a goal found for its id. When
 * the stick has no skill selected, the goal's first skill entry is chosen and stored on the stick
 * before cycling. Each failure is reported as a red message and stops the handler.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.item.DebugCommanderStickItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the client to cycle the mode of the skill selected with the debug
 * commander stick on the given mob.
 */
public class DebugStickModeCyclePacket {
    private final int entityId;
    private final boolean next; // true = cycle forward, false = cycle backward

    public DebugStickModeCyclePacket(int entityId, boolean next) {
        this.entityId = entityId;
        this.next = next;
    }

    public static void encode(DebugStickModeCyclePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.next);
    }

    public static DebugStickModeCyclePacket decode(FriendlyByteBuf buf) {
        return new DebugStickModeCyclePacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(DebugStickModeCyclePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // The id is looked up through the sender's level with m_6815_; anything that is not an
            // AldetoMob mob, including no entity at all, ends with "Mob not found!".
            Entity entity = player.m_9236_().m_6815_(msg.entityId);
            if (!(entity instanceof Mob mobEntity) || !(mobEntity instanceof AldetoMob)) {
                player.m_5661_(
                        Component.m_237113_("[aldeto] ").m_7220_(
                                Component.m_237113_("Mob not found!").m_130940_(ChatFormatting.RED)
                        ), true);
                return;
            }

            // Обязательно получаем goal
            GenericMasterSkillGoal masterGoal = GenericMasterSkillGoal.getGoal(msg.entityId);
            if (masterGoal == null) {
                player.m_5661_(
                        Component.m_237113_("[aldeto] ").m_7220_(
                                Component.m_237113_("No GenericMasterSkillGoal found on this mob!")
                                        .m_130940_(ChatFormatting.RED)
                        ), true);
                return;
            }

            String skillId = DebugCommanderStickItem.getSelectedSkillId(player);

            // Fallback selection: the first entry of buildAllMobSkillEntries supplies both the
            // skill id and the mode index, and both are saved to the stick so later requests reuse
            // them.
            if (skillId == null || skillId.isEmpty()) {
                GenericMasterSkillGoal.SkillEntry firstEntry =
                        masterGoal.buildAllMobSkillEntries().stream().findFirst().orElse(null);

                if (firstEntry == null) {
                    player.m_5661_(
                            Component.m_237113_("[aldeto] ").m_7220_(
                                    Component.m_237113_("Mob has no skills!").m_130940_(ChatFormatting.RED)
                            ), true);
                    return;
                }

                skillId = firstEntry.getSkillId();
                DebugCommanderStickItem.setSelectedSkillId(player, skillId);
                DebugCommanderStickItem.setSelectedModeIndex(player, firstEntry.getModeIndex());
            }

            // The direction flag is passed through unchanged; the returned index drives both the
            // stick update and the name lookup.
            int newModeIndex = masterGoal.cycleModeForSkill(skillId, msg.next);

            // Only a positive index is stored on the stick; a result of 0 or less leaves the
            // stored mode as it was, though the name lookup below still uses the returned value.
            if (newModeIndex > 0) {
                DebugCommanderStickItem.setSelectedSkillId(player, skillId);
                DebugCommanderStickItem.setSelectedModeIndex(player, newModeIndex);
            }

            // Finds the entry that matches both the skill id and the new mode index to get a
            // display name; with no match the message shows "Unknown".
            int entryIndex = -1;
            List<GenericMasterSkillGoal.SkillEntry> all = masterGoal.buildAllMobSkillEntries();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getSkillId().equals(skillId) && all.get(i).getModeIndex() == newModeIndex) {
                    entryIndex = i;
                    break;
                }
            }

            String skillName = entryIndex >= 0 ? masterGoal.getSkillEntryName(entryIndex) : "Unknown";

            player.m_5661_(
                    Component.m_237113_("[aldeto] ").m_7220_(
                            Component.m_237113_("Mode changed: ").m_130940_(ChatFormatting.YELLOW)
                    ).m_7220_(
                            Component.m_237113_(skillName).m_130940_(ChatFormatting.AQUA)
                    ), true
            );
        });
        ctx.get().setPacketHandled(true);
    }
}
