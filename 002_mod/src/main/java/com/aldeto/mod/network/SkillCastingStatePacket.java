/*
 * Carries one player's skill casting state from the server to that client's SkillCastingManager.
 * The sender fills in the skill name, elapsed ticks, required ticks, the active flag, hold-to-cast
 * and mode. Encode writes these in a fixed order, and decode reads them back in the same order
 * because Java evaluates the constructor arguments left to right. On the client, an active packet
 * starts or updates casting and an inactive one clears it.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.SkillCastingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C 技能读条状态同步包。
 * <p>
 * 客户端收到后通过 {@link SkillCastingManager} 设置或清除当前读条状态。
 * </p>
 */
public class SkillCastingStatePacket {

    private final String skillName;
    private final int elapsedTicks;
    private final int requiredTicks;
    private final boolean active;
    /** 是否为长按技能 */
    private final boolean holdToCast;
    /** 当前模式索引 */
    private final int modeIndex;

    public SkillCastingStatePacket(String skillName, int elapsedTicks, int requiredTicks, boolean active,
                                    boolean holdToCast, int modeIndex) {
        this.skillName = skillName;
        this.elapsedTicks = elapsedTicks;
        this.requiredTicks = requiredTicks;
        this.active = active;
        this.holdToCast = holdToCast;
        this.modeIndex = modeIndex;
    }

    public static void encode(SkillCastingStatePacket msg, FriendlyByteBuf buf) {
        // A null skill name is written as an empty string, so encoding never passes null to the
        // buffer.
        buf.m_130070_(msg.skillName != null ? msg.skillName : "");
        buf.writeInt(msg.elapsedTicks);
        buf.writeInt(msg.requiredTicks);
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.holdToCast);
        buf.writeInt(msg.modeIndex);
    }

    public static SkillCastingStatePacket decode(FriendlyByteBuf buf) {
        return new SkillCastingStatePacket(
                buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readInt()
        );
    }

    public static void handle(SkillCastingStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // When the packet is inactive, every other field is ignored and only the clear call
            // runs.
            if (msg.active) {
                SkillCastingManager.setCasting(
                        msg.skillName, msg.elapsedTicks, msg.requiredTicks, true,
                        msg.holdToCast, msg.modeIndex);
            } else {
                SkillCastingManager.clearCasting();
            }
        });
        // The packet is marked handled at once, while the queued work runs later on the main
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
