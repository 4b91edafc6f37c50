// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}
