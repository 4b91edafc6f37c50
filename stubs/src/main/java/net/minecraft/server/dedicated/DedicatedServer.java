// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

/** A dedicated server with its properties. */
public class DedicatedServer extends MinecraftServer {
    private final DedicatedServerProperties properties;

    public DedicatedServer(DedicatedServerProperties properties) {
        this.properties = properties;
    }

    public DedicatedServerProperties m_7913_() {
        return properties;
    }
}
