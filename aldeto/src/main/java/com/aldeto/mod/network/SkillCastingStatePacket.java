/*
 * Carries a skill's casting progress from the server to a client, which passes it to
 * SkillCastingManager or clears it there. Fields are written and read in one fixed order: name,
 * elapsed ticks, required ticks, active flag, hold flag and mode index.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.SkillCastingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SkillCastingStatePacket {

    /**
     * A null name is sent as an empty string, so decode always returns a string.
     */
    private final String skillName;

    private final int elapsedTicks;
    private final int requiredTicks;

    /**
     * Selects the branch in handle: true passes every field to setCasting, while false passes only
     * the name to clearCasting.
     */
    private final boolean active;

    // holdToCast: whether the skill is cast by holding the key.
    // modeIndex: the active mode of the skill.
    private final boolean holdToCast;
    private final int modeIndex;

    public SkillCastingStatePacket(String skillName, int elapsedTicks, int requiredTicks,
                                   boolean active, boolean holdToCast, int modeIndex) {
        this.skillName = skillName;
        this.elapsedTicks = elapsedTicks;
        this.requiredTicks = requiredTicks;
        this.active = active;
        this.holdToCast = holdToCast;
        this.modeIndex = modeIndex;
    }

    public static void encode(SkillCastingStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.skillName != null ? msg.skillName : "");

        buf.writeInt(msg.elapsedTicks);
        buf.writeInt(msg.requiredTicks);

        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.holdToCast);
        buf.writeInt(msg.modeIndex);
    }

    public static SkillCastingStatePacket decode(FriendlyByteBuf buf) {
        return new SkillCastingStatePacket(
                buf.m_130277_(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readInt()
        );
    }

    public static void handle(SkillCastingStatePacket msg, Supplier<NetworkEvent.Context> ctx) {

        ctx.get().enqueueWork(() -> {

            // DistExecutor keeps the client-only SkillCastingManager from running outside the
            // client; on a server the packet changes nothing.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {

                if (msg.active) {
                    // The active argument is written as the literal true because this branch is
                    // reached only when msg.active is true.
                    SkillCastingManager.setCasting(
                            msg.skillName,
                            msg.elapsedTicks,
                            msg.requiredTicks,
                            true,
                            msg.holdToCast,
                            msg.modeIndex
                    );
                } else {
                    SkillCastingManager.clearCasting(
                            msg.skillName != null ? msg.skillName : ""
                    );
                }

            });

        });

        ctx.get().setPacketHandled(true);
    }
}
