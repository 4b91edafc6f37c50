/*
 * Tells the client to turn soul vision on or off, optionally for one target entity, and passes
 * both values to SoulVisionHandler on the client only.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.SoulVisionHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SoulVisionPacket {
    private final UUID targetEntityUuid;
    private final boolean active;

    public SoulVisionPacket(UUID targetEntityUuid, boolean active) {
        this.targetEntityUuid = targetEntityUuid;
        this.active = active;
    }

    /**
     * A presence flag comes before the UUID, so a null target arrives as null. decode reads the
     * flag first and reads the UUID only when the flag is true.
     */
    public static void encode(SoulVisionPacket msg, FriendlyByteBuf buf) {
        if (msg.targetEntityUuid == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.m_130077_(msg.targetEntityUuid);
        }
        buf.writeBoolean(msg.active);
    }

    public static SoulVisionPacket decode(FriendlyByteBuf buf) {
        UUID targetUuid = null;
        boolean hasTarget = buf.readBoolean();
        if (hasTarget) {
            targetUuid = buf.m_130259_();
        }
        boolean active = buf.readBoolean();
        return new SoulVisionPacket(targetUuid, active);
    }

    public static void handle(SoulVisionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The handler runs only on the client dist; on a server the packet does nothing.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT, () ->
                        () -> SoulVisionHandler.setActive(msg.targetEntityUuid, msg.active)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
