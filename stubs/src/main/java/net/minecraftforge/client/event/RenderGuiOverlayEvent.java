// Stand-in for Forge's net.minecraftforge.client.event.RenderGuiOverlayEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
}
