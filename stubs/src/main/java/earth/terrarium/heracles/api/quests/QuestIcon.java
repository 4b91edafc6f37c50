// Stand-in for Heracles's earth.terrarium.heracles.api.quests.QuestIcon: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests;

import com.teamresourceful.resourcefullib.client.scissor.ScissorBoxStack;

import net.minecraft.client.gui.GuiGraphics;

/** The icon of a quest or task; T is the icon's own type. */
public interface QuestIcon<T> {
    void render(GuiGraphics graphics, ScissorBoxStack scissor, int x, int y, int width, int height);
}
