// Stand-in for JEI's mezz.jei.api.gui.widgets.ITextWidget: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.IPlaceable;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setTextAlignment(HorizontalAlignment horizontalAlignment);

    ITextWidget setColor(int color);
}
