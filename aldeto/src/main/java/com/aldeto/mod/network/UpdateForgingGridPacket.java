/*
 * Applies a client's change to one cell of a forging anvil grid on the server, then runs the
 * anvil's recipe check for that player. The packet carries a block position and three ints. handle
 * looks up the block entity at that position and acts only when it is a forging anvil.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: one cell of a forging anvil's metal grid changed on the client. The server
 * sets the cell and checks the grid against the forging recipes.
 */
public class UpdateForgingGridPacket {
    private final BlockPos pos;
    private final int row;
    private final int col;
    private final int value;

    public UpdateForgingGridPacket(BlockPos pos, int row, int col, int value) {
        this.pos = pos;
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public static void encode(UpdateForgingGridPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.row);
        buf.m_130130_(msg.col);
        buf.m_130130_(msg.value);
    }

    public static UpdateForgingGridPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so after the position the three reads fill row,
        // col and value in the order encode wrote them.
        return new UpdateForgingGridPacket(buf.m_130135_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(UpdateForgingGridPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // A sender whose distance to the block's centre (each coordinate plus 0.5) exceeds
            // 64.0 by this measure is ignored before the world is touched.
            if (player.m_20275_(msg.pos.m_123341_() + 0.5D, msg.pos.m_123342_() + 0.5D, msg.pos.m_123343_() + 0.5D) > 64.0D) return;
            if (player.m_9236_().m_7702_(msg.pos) instanceof ForgingAnvilBlockEntity anvil) {
                // The cell is set before the recipe check so that the check sees the new value.
                anvil.setGridCell(msg.row, msg.col, msg.value);
                anvil.checkRecipeAndCraft(player.m_9236_(), player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
