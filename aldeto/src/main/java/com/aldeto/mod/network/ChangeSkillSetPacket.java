/*
 * Switches the sender's current skill set to the index sent by the client, on the server thread,
 * and marks the skill data dirty so the change is synced.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.skill.SkillCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChangeSkillSetPacket {
    private final int skillSetIndex;

    public ChangeSkillSetPacket(int skillSetIndex) {
        this.skillSetIndex = skillSetIndex;
    }

    public static void encode(ChangeSkillSetPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.skillSetIndex);
    }

    public static ChangeSkillSetPacket decode(FriendlyByteBuf buf) {
        return new ChangeSkillSetPacket(buf.readInt());
    }

    public static void handle(ChangeSkillSetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                SkillCapability.get(player).ifPresent(data -> {
                    // The index from the client is passed to setCurrentSkillSet as sent.
                    data.setCurrentSkillSet(msg.skillSetIndex);
                    SkillCapability.markDirty(player);
                });
            }
        });
        // The packet is marked handled right away, while the queued work runs later on the main
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
