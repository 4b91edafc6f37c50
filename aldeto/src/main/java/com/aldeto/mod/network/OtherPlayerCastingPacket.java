/*
 * Tells clients about a player's skill-casting progress. sendBroadcast builds the packet from the
 * caster's entity id and sends it to every client tracking the caster, plus the caster. On the
 * client, handle records or clears that casting state in SkillCastingManager.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.SkillCastingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class OtherPlayerCastingPacket {
    private final int playerId;
    private final String skillName;
    private final int elapsedTicks;
    private final int requiredTicks;
    private final boolean active;
    private final boolean holdToCast;
    private final int modeIndex;

    public OtherPlayerCastingPacket(int playerId, String skillName, int elapsedTicks, int requiredTicks, boolean active, boolean holdToCast, int modeIndex) {
        this.playerId = playerId;
        this.skillName = skillName;
        this.elapsedTicks = elapsedTicks;
        this.requiredTicks = requiredTicks;
        this.active = active;
        this.holdToCast = holdToCast;
        this.modeIndex = modeIndex;
    }

    public static void encode(OtherPlayerCastingPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.playerId);
        // A null skill name is sent as an empty string, so a decoded packet never holds null.
        buf.m_130070_(msg.skillName != null ? msg.skillName : "");
        buf.writeInt(msg.elapsedTicks);
        buf.writeInt(msg.requiredTicks);
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.holdToCast);
        buf.writeInt(msg.modeIndex);
    }

    public static OtherPlayerCastingPacket decode(FriendlyByteBuf buf) {
        return new OtherPlayerCastingPacket(
                buf.readInt(), buf.m_130277_(), buf.readInt(), buf.readInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readInt()
        );
    }

    /**
     * When active, the full progress is stored with true. Otherwise only the player id and skill
     * name are passed on to clear the entry.
     */
    public static void handle(OtherPlayerCastingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.active) {
                SkillCastingManager.setOtherPlayerCasting(
                        msg.playerId, msg.skillName, msg.elapsedTicks, msg.requiredTicks, true, msg.holdToCast, msg.modeIndex
                );
            } else {
                SkillCastingManager.clearOtherPlayerCasting(msg.playerId, msg.skillName != null ? msg.skillName : "");
            }
        }));
        ctx.get().setPacketHandled(true);
    }

    /**
     * TRACKING_ENTITY_AND_SELF reaches the caster's own client as well as those nearby, so the
     * caster sees the same state others see.
     */
    public static void sendBroadcast(ServerPlayer caster, String skillName, int elapsedTicks, int requiredTicks, boolean active, boolean holdToCast, int modeIndex) {
        NetworkManager.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new OtherPlayerCastingPacket(caster.m_19879_(), skillName, elapsedTicks, requiredTicks, active, holdToCast, modeIndex)
        );
    }
}
