/*
 * Sends a skill-data tag to the client without any entity id, and NetworkHandler.syncSkillData
 * applies it on the receiving side. The tag is the whole payload. Handling is queued to the main
 * thread and runs only on a physical client.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncSkillDataPacket {
    private final CompoundTag nbt;

    public SyncSkillDataPacket(CompoundTag nbt) {
        this.nbt = nbt;
    }

    public static void encode(SyncSkillDataPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.nbt);
    }

    public static SyncSkillDataPacket decode(FriendlyByteBuf buf) {
        return new SyncSkillDataPacket(buf.m_130260_());
    }

    public static void handle(SyncSkillDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Uses the same client-only guard as the other sync packets, which keeps client
            // classes off the server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                NetworkHandler.syncSkillData(msg.nbt);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
