// Stand-in for Forge's net.minecraftforge.event.AttachCapabilitiesEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event;

public class AttachCapabilitiesEvent<T> {
}
