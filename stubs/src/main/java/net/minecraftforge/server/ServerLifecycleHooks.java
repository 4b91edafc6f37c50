// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
