// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.drawable;

public class IDrawable {
}
