// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.protocol;

/** A packet handled by a listener of type T. */
public interface Packet<T> {
}
