// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeWidget: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;

public interface IRecipeWidget extends IPlaceable<IRecipeWidget> {
}
