// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawable createDrawableItemLike(ItemLike itemLike);
}
