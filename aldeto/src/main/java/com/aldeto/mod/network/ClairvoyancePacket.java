/*
 * Client-side receiver that hands a mode, a zoom multiplier and a skill level to
 * ClairvoyanceXrayHandler.setState; DistExecutor limits the call to the client, and enqueueWork
 * runs it after the packet is handled.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.ClairvoyanceXrayHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClairvoyancePacket {
    private final int  mode;
    private final float zoomMultiplier;
    private final int   skillLevel;

    public ClairvoyancePacket(int mode, float zoomMultiplier, int skillLevel) {
        this.mode           = mode;
        this.zoomMultiplier = zoomMultiplier;
        this.skillLevel     = skillLevel;
    }

    /**
     * decode reads these back in the same order (mode, zoom, level), using m_130242_ for the two
     * ints, so changing one side means changing the other.
     */
    public static void encode(ClairvoyancePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mode);
        buf.writeFloat(msg.zoomMultiplier);
        buf.m_130130_(msg.skillLevel);
    }

    public static ClairvoyancePacket decode(FriendlyByteBuf buf) {
        return new ClairvoyancePacket(buf.m_130242_(), buf.readFloat(), buf.m_130242_());
    }

    public static void handle(ClairvoyancePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClairvoyanceXrayHandler.setState(msg.mode, msg.zoomMultiplier, msg.skillLevel)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
