// Stand-in for Minecraft's net.minecraft.client.gui.Gui: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    public Gui(Minecraft minecraft) {
    }
}
