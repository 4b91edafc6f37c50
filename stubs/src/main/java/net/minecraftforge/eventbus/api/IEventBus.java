// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
