/*
 * Sends an int from client to server and stores it, for the sending player, as the spatial magic
 * mode 1 maximum range in their spider data.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetSpatialMagicMode1RangePacket
{
    private final int rangeBlocks;

    public SetSpatialMagicMode1RangePacket(int rangeBlocks)
    {
        this.rangeBlocks = rangeBlocks;
    }

    public static void encode(SetSpatialMagicMode1RangePacket msg, FriendlyByteBuf buf)
    {
        buf.writeInt(msg.rangeBlocks);
    }

    public static SetSpatialMagicMode1RangePacket decode(FriendlyByteBuf buf)
    {
        return new SetSpatialMagicMode1RangePacket(buf.readInt());
    }

    public static void handle(SetSpatialMagicMode1RangePacket msg, Supplier<NetworkEvent.Context> ctx)
    {
        ctx.get().enqueueWork(() ->
        {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            SpiderCapability.getSpiderData(player).ifPresent((PlayerSpiderData data) ->
            {
                // The client's value is stored as sent, with no bounds applied in this handler; a
                // player without spider data is skipped by ifPresent.
                data.setSpatialMagicMode1MaxRangeBlocks(msg.rangeBlocks);
                // Marks the data dirty rather than calling SpiderCapability.sync directly as
                // RemoveWisdomMarkPacket does.
                SpiderCapability.markDirty(player);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
