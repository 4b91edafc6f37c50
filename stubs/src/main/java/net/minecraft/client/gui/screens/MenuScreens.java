// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
