/*
 * Carries one player's casting state from the server to clients. sendBroadcast builds a packet for
 * the caster and sends it to every client that tracks that player, and to the caster too. encode
 * and decode move the seven fields in one fixed order. On the client, handle runs on the main
 * thread and either records the cast in SkillCastingManager or clears that player's entry.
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

/**
 * 玩家吟唱状态同步包（服务端→客户端）
 * 将玩家的吟唱状态发送给追踪该玩家的客户端及其自身。
 */
public class OtherPlayerCastingPacket {

    /**
     * Entity id of the caster, which the client uses as the key when setting or clearing casting
     * state.
     */
    private final int playerId;
    private final String skillName;
    private final int elapsedTicks;
    private final int requiredTicks;
    private final boolean active;

    /** 是否为长按吟唱模式 */
    private final boolean holdToCast;

    /** 技能模式序号 */
    private final int modeIndex;

    public OtherPlayerCastingPacket(int playerId, String skillName,
                                   int elapsedTicks, int requiredTicks, boolean active,
                                   boolean holdToCast, int modeIndex) {
        this.playerId = playerId;
        this.skillName = skillName;
        this.elapsedTicks = elapsedTicks;
        this.requiredTicks = requiredTicks;
        this.active = active;
        this.holdToCast = holdToCast;
        this.modeIndex = modeIndex;
    }

    /**
     * The write order must match decode exactly, since moving one field shifts every field read
     * after it. A null skill name is replaced before writing, so decoded packets never carry null.
     */
    public static void encode(OtherPlayerCastingPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.playerId);
        buf.m_130070_(msg.skillName != null ? msg.skillName : "");
        buf.writeInt(msg.elapsedTicks);
        buf.writeInt(msg.requiredTicks);
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.holdToCast);
        buf.writeInt(msg.modeIndex);
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads run in the same order
     * that encode wrote the fields.
     */
    public static OtherPlayerCastingPacket decode(FriendlyByteBuf buf) {
        return new OtherPlayerCastingPacket(
                buf.readInt(),
                buf.m_130277_(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readInt()
        );
    }

    public static void handle(OtherPlayerCastingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued so manager state is only changed on the main thread. DistExecutor
        // limits it to the client side, where SkillCastingManager lives.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    // An active packet always passes true to the manager. An inactive one ignores
                    // every field except playerId and only removes that player's state.
                    if (msg.active) {
                        SkillCastingManager.setOtherPlayerCasting(
                                msg.playerId, msg.skillName,
                                msg.elapsedTicks, msg.requiredTicks, true,
                                msg.holdToCast, msg.modeIndex);
                    } else {
                        SkillCastingManager.clearOtherPlayerCasting(msg.playerId);
                    }
                }));
        // The packet is marked handled at once, even though the queued work runs later.
        ctx.get().setPacketHandled(true);
    }

    /** 服务端工具方法：发送吟唱状态到追踪该玩家的所有客户端及其自身 */
    public static void sendBroadcast(ServerPlayer caster, String skillName,
                                     int elapsedTicks, int requiredTicks, boolean active,
                                     boolean holdToCast, int modeIndex) {
        // The entity id is read from the caster when the packet is sent.
        NetworkManager.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
                new OtherPlayerCastingPacket(caster.m_19879_(), skillName,
                        elapsedTicks, requiredTicks, active, holdToCast, modeIndex)
        );
    }
}
