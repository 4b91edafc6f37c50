// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.dedicated;

public class DedicatedServer {
}
