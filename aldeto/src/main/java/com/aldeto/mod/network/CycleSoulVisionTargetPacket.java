/*
 * Server handler for an empty request that moves the sender's soul vision to the next soul mark.
 * It acts only when the spider data is initialized and IndustriousnessSkill reports an active
 * vision target for the player. It then picks the mark after the current one in the soul-mark key
 * order and stores it as the new target. It also sends a SoulVisionPacket to that player alone and
 * shows the mark's display name.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.other.IndustriousnessSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class CycleSoulVisionTargetPacket {

    public CycleSoulVisionTargetPacket() {}

    /**
     * Nothing is written: the arrival of the packet is the whole request.
     */
    public static void encode(CycleSoulVisionTargetPacket msg, FriendlyByteBuf buf) {}

    public static CycleSoulVisionTargetPacket decode(FriendlyByteBuf buf) {
        return new CycleSoulVisionTargetPacket();
    }

    public static void handle(CycleSoulVisionTargetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer serverPlayer = ctx.get().getSender();
            if (serverPlayer == null) return;

            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            if (data == null || !data.isInitialized()) return;

            UUID currentTarget = IndustriousnessSkill.getActiveVisionTarget(serverPlayer.m_20148_());
            if (currentTarget == null) return;

            List<UUID> soulMarkUuids = new ArrayList<>(data.getSoulMarks().keySet());

            if (soulMarkUuids.isEmpty()) return;

            // If the current target is no longer among the marks, indexOf gives -1 and the cycle
            // restarts at index 0; with 3 marks and the target at index 2, the next is index 0.
            int currentIndex = soulMarkUuids.indexOf(currentTarget);
            int nextIndex = (currentIndex + 1) % soulMarkUuids.size();
            UUID nextTarget = soulMarkUuids.get(nextIndex);

            // Switch the vision target
            IndustriousnessSkill.setActiveVisionTarget(serverPlayer.m_20148_(), nextTarget);

            // Tell the client about the new vision target
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new SoulVisionPacket(
                            nextTarget,
                            true
                    )
            );

            // Send notification to hotbar
            String targetName = data.getSoulMarks().get(nextTarget).displayName();
            serverPlayer.m_5661_(Component.m_237113_("\u00a7d\u00a7oSoul's Vision: \u00a7f" + targetName)
                    .m_130940_(ChatFormatting.ITALIC), true);
        });
        ctx.get().setPacketHandled(true);
    }
}
