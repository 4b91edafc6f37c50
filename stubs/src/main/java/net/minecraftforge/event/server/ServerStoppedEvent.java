// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
