// Stand-in for JEI's mezz.jei.api.recipe.category.AbstractRecipeCategory: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.network.chat.Component;

/**
 * Keeps the recipe type, title, icon, width and height given to the constructor and returns each
 * unchanged from its getter.
 */
public abstract class AbstractRecipeCategory<T> implements IRecipeCategory<T> {
    private final RecipeType<T> recipeType;
    private final Component title;
    private final IDrawable icon;
    private final int width;
    private final int height;

    public AbstractRecipeCategory(RecipeType<T> recipeType, Component title, IDrawable icon, int width, int height) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = icon;
        this.width = width;
        this.height = height;
    }

    @Override
    public final RecipeType<T> getRecipeType() { return recipeType; }

    @Override
    public final Component getTitle() { return title; }

    @Override
    public final IDrawable getIcon() { return icon; }

    @Override
    public int getWidth() { return width; }

    @Override
    public int getHeight() { return height; }
}
