// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
    int m_142103_();

    int m_142069_(Font font);

    default void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) { }

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) { }
}
