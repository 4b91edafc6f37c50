// Stand-in for Minecraft's net.minecraft.network.Connection: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network;

/** A network connection (plain: nothing travels). */
public class Connection {
}
