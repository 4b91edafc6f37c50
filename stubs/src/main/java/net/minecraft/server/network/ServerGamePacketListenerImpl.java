// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
