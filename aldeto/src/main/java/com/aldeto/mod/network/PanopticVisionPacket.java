/*
 * Delivers a vision state to the client: a mode, a zoom multiplier and a skill level. On the
 * client, handle passes them to ClairvoyanceXrayHandler.setState on the main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.ClairvoyanceXrayHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PanopticVisionPacket {
    private final int mode;
    private final float zoomMultiplier;
    private final int skillLevel;

    public PanopticVisionPacket(int mode, float zoomMultiplier, int skillLevel) {
        this.mode = mode;
        this.zoomMultiplier = zoomMultiplier;
        this.skillLevel = skillLevel;
    }

    /**
     * The write order is mode, zoom, level. decode reads the two integers with the matching pair
     * of methods, so the order and methods must stay paired.
     */
    public static void encode(PanopticVisionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mode);
        buf.writeFloat(msg.zoomMultiplier);
        buf.m_130130_(msg.skillLevel);
    }

    public static PanopticVisionPacket decode(FriendlyByteBuf buf) {
        return new PanopticVisionPacket(buf.m_130242_(), buf.readFloat(), buf.m_130242_());
    }

    /**
     * setState is queued onto the main thread and runs only on the client.
     */
    public static void handle(PanopticVisionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> ClairvoyanceXrayHandler.setState(msg.mode, msg.zoomMultiplier, msg.skillLevel)));
        ctx.get().setPacketHandled(true);
    }
}
