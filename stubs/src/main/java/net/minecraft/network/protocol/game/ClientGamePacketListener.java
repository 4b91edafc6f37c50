// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
