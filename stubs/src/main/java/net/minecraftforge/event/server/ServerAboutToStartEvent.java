// Stand-in for Forge's net.minecraftforge.event.server.ServerAboutToStartEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
