// Stand-in for JEI's mezz.jei.api.recipe.RecipeIngredientRole: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
