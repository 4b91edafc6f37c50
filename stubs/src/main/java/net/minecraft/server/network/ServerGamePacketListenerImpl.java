// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    // Teleports the player.
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_6021_(x, y, z);
        player.m_146922_(yRot);
        player.m_146926_(xRot);
    }

    // Sends a packet to the client: nothing is drawn here, so it is dropped.
    public void m_9829_(Packet<?> packet) {
    }
}
