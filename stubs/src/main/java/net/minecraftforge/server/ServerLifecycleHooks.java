// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    // Set by the host when its server starts (null when none runs).
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
