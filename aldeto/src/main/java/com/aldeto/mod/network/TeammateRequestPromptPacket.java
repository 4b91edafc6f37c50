/*
 * Server-to-client prompt in the teammate handshake, carrying the requester's id and display name
 * so that TeammateRequestScreen.open can show them. The id is written before the name, and decode
 * reads them back in that order. Opening the screen is queued and runs only on the client dist.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.gui.teammate.TeammateRequestScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class TeammateRequestPromptPacket {
    private final UUID requesterUUID;
    private final String requesterName;

    public TeammateRequestPromptPacket(UUID requesterUUID, String requesterName) {
        this.requesterUUID = requesterUUID;
        this.requesterName = requesterName;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(requesterUUID);
        buf.m_130070_(requesterName);
    }

    public static TeammateRequestPromptPacket decode(FriendlyByteBuf buf) {
        return new TeammateRequestPromptPacket(buf.m_130259_(), buf.m_130277_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Open consent GUI (client side only)
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> TeammateRequestScreen.open(requesterUUID, requesterName)
            );
        });
        // The packet is marked handled at once, and the queued screen opening runs later.
        ctx.setPacketHandled(true);
    }
}
