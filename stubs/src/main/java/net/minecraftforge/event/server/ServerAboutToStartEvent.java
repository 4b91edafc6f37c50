// Stand-in for Forge's net.minecraftforge.event.server.ServerAboutToStartEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
