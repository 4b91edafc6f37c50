// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.eventbus.api;

// Listeners run in this order, HIGHEST first.
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
