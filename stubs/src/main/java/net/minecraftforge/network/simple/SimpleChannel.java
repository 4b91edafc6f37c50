// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
