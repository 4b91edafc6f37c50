// Stand-in for JEI's mezz.jei.api.recipe.category.AbstractRecipeCategory: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.recipe.category;

public class AbstractRecipeCategory<T> {
}
