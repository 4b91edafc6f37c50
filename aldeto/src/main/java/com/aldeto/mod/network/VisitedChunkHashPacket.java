/*
 * Carries a dimension key and a reset flag from the server to the client, where it drives the
 * client's visited-chunk tracker. encode and decode handle the two fields in the same order, and
 * handle runs the work on the game thread and only on the client, either clearing the tracker's
 * data for the dimension or loading it and asking the server to verify it.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.map.VisitedChunkTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class VisitedChunkHashPacket {
    private final String dimensionKey;
    private final boolean reset;

    public VisitedChunkHashPacket(String dimensionKey) {
        this(dimensionKey, false);
    }

    public VisitedChunkHashPacket(String dimensionKey, boolean reset) {
        this.dimensionKey = dimensionKey;
        this.reset = reset;
    }

    public static void encode(VisitedChunkHashPacket msg, FriendlyByteBuf buffer) {
        // A null key is written as an empty string, and decode turns an empty string back into
        // null.
        buffer.m_130070_(msg.dimensionKey != null ? msg.dimensionKey : "");
        buffer.writeBoolean(msg.reset);
    }

    public static VisitedChunkHashPacket decode(FriendlyByteBuf buffer) {
        String dim = buffer.m_130277_();
        boolean reset = buffer.readBoolean();
        return new VisitedChunkHashPacket(dim.isEmpty() ? null : dim, reset);
    }

    public static void handle(VisitedChunkHashPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                VisitedChunkTracker tracker = VisitedChunkTracker.getInstance();
                // The reset branch sends no verification request, so the reset that
                // VisitedChunkVerifyPacket sends on a mismatch does not start another verify
                // round.
                if (msg.reset) {
                    tracker.clearVisitedChunks(msg.dimensionKey);
                    tracker.setCurrentDimensionKey(msg.dimensionKey);
                } else {
                    // The load comes first so that the verification request reflects the
                    // dimension's loaded data.
                    tracker.loadVisitedChunks(msg.dimensionKey);
                    tracker.setCurrentDimensionKey(msg.dimensionKey);
                    tracker.sendVerificationRequest(msg.dimensionKey);
                }
            });
        });
        // This is set right away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
