/*
 * Asks the server to throw the held object for whichever channeling skill the sender has active.
 * The packet carries no data, so encode writes nothing and decode reads nothing.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.active.PsychokinesisSkill;
import com.aldeto.mod.core.skill.impl.active.TelekinesisSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server to throw the object held by a channeled
 * Telekinesis/Psychokinesis skill.
 */
public class TelekinesisThrowPacket {

    public TelekinesisThrowPacket() {}

    public static void encode(TelekinesisThrowPacket msg, FriendlyByteBuf buf) {
    }

    public static TelekinesisThrowPacket decode(FriendlyByteBuf buf) {
        return new TelekinesisThrowPacket();
    }

    public static void handle(TelekinesisThrowPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();

            if (player == null) return;

            var data = SpiderCapability.get(player);
            // The lookup gives null when the player has no spider data.
            if (data == null) return;

            // Check which skill is active
            var instance = data.getSkillInstance("psychokinesis");
            // skillId records which instance passed the check, so the throw goes to the matching
            // skill class.
            String skillId = "psychokinesis";
            if (instance == null || !instance.isChannelingActive()) {
                instance = data.getSkillInstance("telekinesis");
                skillId = "telekinesis";
                if (instance == null || !instance.isChannelingActive()) return;
            }

            // When both skills are channeling, psychokinesis wins because it is checked first.
            if (skillId.equals("psychokinesis")) {
                PsychokinesisSkill.throwFromPacket(player);
            } else {
                TelekinesisSkill.throwFromPacket(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
