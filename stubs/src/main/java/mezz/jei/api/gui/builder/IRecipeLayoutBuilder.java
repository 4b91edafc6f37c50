// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeLayoutBuilder: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    default IRecipeSlotBuilder addInputSlot(int x, int y) { return addSlot(RecipeIngredientRole.INPUT, x, y); }

    default IRecipeSlotBuilder addOutputSlot(int x, int y) { return addSlot(RecipeIngredientRole.OUTPUT, x, y); }
}
