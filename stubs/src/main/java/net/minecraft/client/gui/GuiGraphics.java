// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The 2D drawing context of screens and overlays; it keeps its pose stack and draws nothing. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose;
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.pose = new PoseStack();
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() { return pose; }

    /**
     * These three bodies are empty, so clipping and colour changes have no effect here, whereas
     * Minecraft's GuiGraphics applies them to later drawing.
     */
    public void m_280588_(int minX, int minY, int maxX, int maxY) { }
    public void m_280618_() { }
    public void m_280246_(float r, float g, float b, float a) { }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) { }
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { }
    public void m_280637_(int x, int y, int width, int height, int color) { }

    public void m_280137_(Font font, String text, int x, int y, int color) { }
    public void m_280653_(Font font, Component text, int x, int y, int color) { }
    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) { return x + font.m_92895_(text); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x + font.m_92852_(text); }

    /**
     * Texture blits draw nothing in this stub, and neither do the item and tooltip calls below;
     * Minecraft's GuiGraphics renders them all.
     */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { }
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }
    public void m_280398_(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height, int textureWidth, int textureHeight) { }
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) { }

    public void m_280480_(ItemStack stack, int x, int y) { }
    public void m_280370_(Font font, ItemStack stack, int x, int y) { }
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) { }
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) { }
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) { }

    // Mapped-name forms one of the project's files (BasePanel) uses.
    public PoseStack pose() { return m_280168_(); }
    public void fill(int minX, int minY, int maxX, int maxY, int color) { m_280509_(minX, minY, maxX, maxY, color); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return m_280056_(font, text, x, y, color, dropShadow); }
}
