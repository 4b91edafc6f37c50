// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<AbstractCookingRecipe> f_44108_ = simple(new ResourceLocation("smelting"));

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation name) {
        String id = name.toString();
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}
