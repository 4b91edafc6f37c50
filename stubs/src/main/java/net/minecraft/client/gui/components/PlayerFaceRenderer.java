// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceRenderer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void m_280029_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size, boolean drawHat, boolean upsideDown) { }
}
