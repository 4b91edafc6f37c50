/*
 * Lets a client set its power and speed scale on the server. Unlike the other packets here, encode
 * and handle are instance methods, while decode is static. The server handler stores both floats
 * in the sender's spider data and then resyncs attributes.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class UpdateScalePacket {
    private final float powerScale;
    private final float speedScale;

    public UpdateScalePacket(float powerScale, float speedScale) {
        this.powerScale = powerScale;
        this.speedScale = speedScale;
    }

    /**
     * Reads power first and speed second, matching encode.
     */
    public static UpdateScalePacket decode(FriendlyByteBuf buf) {
        return new UpdateScalePacket(buf.readFloat(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(powerScale);
        buf.writeFloat(speedScale);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            // Nothing is done when there is no sending player.
            if (player != null) {
                SpiderCapability.getSpiderData(player).ifPresent(data -> {
                    data.setPowerScale(powerScale);
                    // Both scales are stored as received and set before the attribute sync runs,
                    // so that sync sees the new pair.
                    data.setSpeedScale(speedScale);

                    // 同步属性
                    SpiderCapability.syncAttributes(player);
                });
            }
        });
        context.get().setPacketHandled(true);
    }
}
