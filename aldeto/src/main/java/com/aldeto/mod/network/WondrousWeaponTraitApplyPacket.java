/*
 * Sends a trait index from the client to the server. On the server thread, handle passes that
 * index and the sending player to WondrousWeaponCreationSkill.applyTraitFromGui. encode and decode
 * must write and read the one int the same way.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.skill.impl.other.WondrousWeaponCreationSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class WondrousWeaponTraitApplyPacket {
    private final int traitIdx;

    public WondrousWeaponTraitApplyPacket(int traitIdx) { this.traitIdx = traitIdx; }

    public static void encode(WondrousWeaponTraitApplyPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.traitIdx);
    }

    public static WondrousWeaponTraitApplyPacket decode(FriendlyByteBuf buf) {
        return new WondrousWeaponTraitApplyPacket(buf.m_130242_());
    }

    public static void handle(WondrousWeaponTraitApplyPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // getSender is null when no server player is attached to the packet, so there is
            // nobody to apply a trait to. Otherwise the index is passed on exactly as received.
            if (player == null) return;
            WondrousWeaponCreationSkill.applyTraitFromGui(player, msg.traitIdx);
        });
        ctx.setPacketHandled(true);
    }
}
