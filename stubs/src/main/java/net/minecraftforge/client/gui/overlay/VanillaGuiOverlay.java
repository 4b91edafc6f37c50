// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
