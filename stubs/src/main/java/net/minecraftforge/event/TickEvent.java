// Stand-in for Forge's net.minecraftforge.event.TickEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event;

public class TickEvent {
}
