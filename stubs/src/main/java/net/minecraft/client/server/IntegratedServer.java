// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
