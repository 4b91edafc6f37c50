// Stand-in for Forge's net.minecraftforge.network.NetworkHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.network;

public class NetworkHooks {
}
