// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeLayoutBuilder: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.builder;

public class IRecipeLayoutBuilder {
}
