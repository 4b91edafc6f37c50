// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeExtrasBuilder: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.network.chat.Component;

public interface IRecipeExtrasBuilder {
    IRecipeWidget addDrawable(IDrawable drawable, int xPos, int yPos);

    IRecipeWidget addAnimatedRecipeArrow(int ticksPerCycle);

    IRecipeWidget addAnimatedRecipeFlame(int cookTime);

    ITextWidget addText(Component text, int maxWidth, int maxHeight);
}
