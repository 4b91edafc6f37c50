/*
 * Tells the client to open the wondrous weapon trait selection screen. The packet carries no data,
 * so encode writes nothing and decode just builds a fresh instance. handle queues the work on the
 * main thread and runs it only on the client, where a new screen instance is made and shown each
 * time.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.WondrousWeaponTraitScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: opens the Wondrous Weapon Creation trait selection screen.
 */
public class WondrousWeaponTraitGuiOpenPacket {

    public static void encode(WondrousWeaponTraitGuiOpenPacket msg, FriendlyByteBuf buf) {}

    public static WondrousWeaponTraitGuiOpenPacket decode(FriendlyByteBuf buf) {
        return new WondrousWeaponTraitGuiOpenPacket();
    }

    public static void handle(WondrousWeaponTraitGuiOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        Minecraft.m_91087_().m_91152_(new WondrousWeaponTraitScreen())
                )
        );
        ctx.get().setPacketHandled(true);
    }
}
