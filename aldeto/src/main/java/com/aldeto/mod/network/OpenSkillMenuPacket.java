/*
 * Empty signal packet that shows a new SkillListScreen on the client.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.SkillListScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the skill menu screen.
 */
public class OpenSkillMenuPacket {

    /**
     * Has nothing to write; decode builds a new packet without reading.
     */
    public static void encode(OpenSkillMenuPacket msg, FriendlyByteBuf buf) {}

    public static OpenSkillMenuPacket decode(FriendlyByteBuf buf) {
        return new OpenSkillMenuPacket();
    }

    public static void handle(OpenSkillMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Only on the client dist, and on the main thread, a new SkillListScreen is built on each
        // receipt and handed to m_91152_ of the Minecraft instance.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        Minecraft.m_91087_().m_91152_(new SkillListScreen())
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
