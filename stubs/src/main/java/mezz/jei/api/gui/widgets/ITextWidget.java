// Stand-in for JEI's mezz.jei.api.gui.widgets.ITextWidget: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.widgets;

public class ITextWidget {
}
