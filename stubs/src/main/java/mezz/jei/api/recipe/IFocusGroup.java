// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
