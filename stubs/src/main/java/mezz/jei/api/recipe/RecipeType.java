// Stand-in for JEI's mezz.jei.api.recipe.RecipeType: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** A recipe type: its id and the class of its recipes. */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String nameSpace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(new ResourceLocation(nameSpace, path), recipeClass);
    }

    @Override
    public boolean equals(Object o) { return o instanceof RecipeType<?> other && other.uid.equals(uid); }

    @Override
    public int hashCode() { return uid.hashCode(); }

    @Override
    public String toString() { return "RecipeType[" + uid + "]"; }
}
