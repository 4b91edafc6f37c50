/*
 * Sends an evolution id from the client to the server, where handle resolves it with
 * Evolution.fromId and starts that evolution on the sender's spider data. Class evolutions of
 * HumanEvolution require a human race and level 10 or above, while other evolutions start at once.
 * Each started evolution plays a sound at the sender's position. Refused or unknown ids end
 * silently with no reply.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.human.HumanEvolution;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class EvolvePacket {
    private final String evolutionId;

    public EvolvePacket(Evolution evolution) {
        this.evolutionId = evolution.getId();
    }

    /**
     * Used by decode; the id string is kept as received and is only resolved in handle.
     */
    public EvolvePacket(String evolutionId) {
        this.evolutionId = evolutionId;
    }

    public static void encode(EvolvePacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.evolutionId);
    }

    public static EvolvePacket decode(FriendlyByteBuf buf) {
        return new EvolvePacket(buf.m_130277_());
    }

    public static void handle(EvolvePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // Without a sending player there is no spider data to change.
            if (sender == null) return;
            SpiderCapability.getSpiderData(sender).ifPresent(data -> {
                Evolution evolution = Evolution.fromId(pkt.evolutionId);
                if (evolution != null) {
                    // 检查是否为职业（需要等级10且为人族）
                    if (evolution instanceof HumanEvolution && ((HumanEvolution) evolution).isClass()) {
                        // Level 9 is refused and level 10 passes. The return leaves only the
                        // ifPresent lambda, so no evolution starts and no sound plays.
                        if (!data.isHumanRace() || data.getLevel() < 10) {
                            return; // 不满足条件，直接返回
                        }
                        // 开始进化（职业）
                        data.startEvolution(evolution);
                        sender.m_9236_().m_6263_(null,
                                sender.m_20185_(), sender.m_20186_(), sender.m_20189_(),
                                SoundEvents.f_11871_,
                                SoundSource.PLAYERS, 1.0F, 1.0F);
                    } else {
                        // 其他进化：立即开始
                        data.startEvolution(evolution);
                        // Same call as in the class branch, but with a different sound and a pitch
                        // of 0.5 instead of 1.0.
                        sender.m_9236_().m_6263_(null,
                                sender.m_20185_(), sender.m_20186_(), sender.m_20189_(),
                                SoundEvents.f_12275_,
                                SoundSource.PLAYERS, 1.0F, 0.5F);
                    }
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }

    public String getEvolutionId() {
        return evolutionId;
    }
}
