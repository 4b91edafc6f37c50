// Stand-in for Heracles's earth.terrarium.heracles.api.client.DisplayWidget: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client;

import com.teamresourceful.resourcefullib.client.scissor.ScissorBoxStack;

import net.minecraft.client.gui.GuiGraphics;

/** A row drawn in the quest screen. */
public interface DisplayWidget {
    void render(GuiGraphics graphics, ScissorBoxStack scissor, int x, int y, int width, int mouseX, int mouseY, boolean hovered, float partialTicks);

    int getHeight(int width);
}
