/*
 * Carries a trainer's UUID, name and success chance from the server to a targeted player, whose
 * client opens a contract screen with those values. The screen's choice goes back through the
 * static send helpers as a nested client-to-server response packet holding only the trainer UUID
 * and an ACCEPT, REJECT or FORCE value. On the server, the response handler treats the sending
 * player as the target and looks up the trainer by UUID. It then hands off to the creature
 * training skill or notifies the trainer.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.leadership.CreatureTrainingSkill;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: 通知被 Creature Training 技能选中的目标玩家。
 */
public class ContractAcceptPacket {
    private final UUID trainerUUID;
    private final String trainerName;
    private final float successChance;

    public ContractAcceptPacket(UUID trainerUUID, String trainerName, float successChance) {
        this.trainerUUID = trainerUUID;
        this.trainerName = trainerName;
        this.successChance = successChance;
    }

    /**
     * The write order is UUID, name, float. Java evaluates decode's constructor arguments left to
     * right, so decode reads them back in the same sequence, and reordering either side breaks the
     * other.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(trainerUUID);
        buf.m_130070_(trainerName);
        buf.writeFloat(successChance);
    }

    public static ContractAcceptPacket decode(FriendlyByteBuf buf) {
        return new ContractAcceptPacket(buf.m_130259_(), buf.m_130277_(), buf.readFloat());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The work is queued onto the main thread, and DistExecutor only runs it on the client.
        // This keeps the client-side NetworkHandler from being loaded on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                NetworkHandler.openContractAcceptScreen(trainerUUID, trainerName, successChance)
        ));
        // The packet is marked handled right away, before the queued work has run.
        ctx.setPacketHandled(true);
    }

    /**
     * Only the trainer UUID is sent, because the server takes the target's identity from the
     * packet's sender.
     */
    public static void sendAccept(UUID trainerUUID) {
        NetworkManager.INSTANCE.sendToServer(
                new ContractResponsePacket(trainerUUID, Response.ACCEPT));
    }

    public static void sendReject(UUID trainerUUID) {
        NetworkManager.INSTANCE.sendToServer(
                new ContractResponsePacket(trainerUUID, Response.REJECT));
    }

    public static void sendForce(UUID trainerUUID) {
        NetworkManager.INSTANCE.sendToServer(
                new ContractResponsePacket(trainerUUID, Response.FORCE));
    }

    // ===== 内嵌响应包 C2S =====

    public enum Response { ACCEPT, REJECT, FORCE }

    public static class ContractResponsePacket {
        private final UUID trainerUUID;
        private final Response response;

        public ContractResponsePacket(UUID trainerUUID, Response response) {
            this.trainerUUID = trainerUUID;
            this.response = response;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130077_(trainerUUID);
            // The response travels as its enum ordinal, so reordering or inserting Response
            // constants changes what existing values mean on the wire.
            buf.writeInt(response.ordinal());
        }

        public static ContractResponsePacket decode(FriendlyByteBuf buf) {
            UUID uuid = buf.m_130259_();
            int ord = buf.readInt();
            Response[] vals = Response.values();
            // Any out-of-range ordinal, such as -1 or 3, falls back to index 0, which decodes as
            // ACCEPT.
            if (ord < 0 || ord >= vals.length) ord = 0;
            return new ContractResponsePacket(uuid, vals[ord]);
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                // The sender is the player answering the contract, which is the target. It is null
                // when the packet did not come from a player, and then nothing happens.
                ServerPlayer target = ctx.getSender();
                if (target == null) return;

                // If the trainer is no longer among the server's players, the response is silently
                // dropped.
                ServerPlayer trainer = target.m_20194_().m_6846_().m_11259_(trainerUUID);
                if (trainer == null) return;

                switch (response) {
                    case ACCEPT -> CreatureTrainingSkill.onPlayerAccepted(trainer, target);
                    case REJECT -> {
                        trainer.m_5661_(Component.m_237113_(
                                target.m_7755_().getString() + " rejected the contract."), true);
                    }
                    case FORCE -> {
                        // 从 trainer 的 creature_training 技能获取等级，没有则为 0
                        SkillInstance skillInstance = SpiderCapability.getSpiderData(trainer)
                                .map(d -> d.getSkillInstance("creature_training"))
                                .orElse(null);
                        // The level defaults to 0 when the trainer has no spider data or no
                        // creature_training instance, and onPlayerForced still runs.
                        int skillLevel = skillInstance != null ? skillInstance.getLevel() : 0;
                        CreatureTrainingSkill.onPlayerForced(trainer, target, skillLevel);
                    }
                }
            });
            ctx.setPacketHandled(true);
        }
    }
}
