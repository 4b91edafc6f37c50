/*
 * Connects the mod's kiln and forging recipes to JEI. JEI finds the class through its annotation
 * and calls it in phases. Categories are registered first. Each recipe list is then read from the
 * RecipeManager and filed under its RecipeType. Last, the kiln and forging anvil blocks are bound
 * as catalysts. The two RecipeType constants link a category, its recipe list and its catalyst, so
 * all three must use the same one.
 */
package com.aldeto.mod.client.jei;

import com.aldeto.mod.core.block.KilnRecipe;
import com.aldeto.mod.core.block.recipe.ForgingRecipe;
import com.aldeto.mod.data.BlockRegistry;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

@JeiPlugin
public class AldetoJeiPlugin implements IModPlugin {

    /**
     * The ids "aldeto:kiln" and "aldeto:forging" tie each category to the recipe lists added
     * in registerRecipes.
     */
    public static final RecipeType<KilnRecipe> KILN =
            RecipeType.create("aldeto", "kiln", KilnRecipe.class);

    public static final RecipeType<ForgingRecipe> FORGING =
            RecipeType.create("aldeto", "forging", ForgingRecipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        // The uid must differ from every other JEI plugin's uid, because JEI tells plugins apart
        // by it.
        return new ResourceLocation("aldeto", "jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new KilnRecipeCategory(guiHelper));
        registration.addRecipeCategories(new ForgingRecipeCategory(guiHelper));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Recipes are taken from the RecipeManager the client holds when JEI makes this call, so
        // each list has only what that manager has loaded at that moment.
        RecipeManager recipeManager = Minecraft.m_91087_().f_91073_.m_7465_();
        
        // Kiln
        List<KilnRecipe> kilnRecipes = recipeManager.m_44013_(KilnRecipe.TYPE);
        // The list is filtered by KilnRecipe.TYPE, so only recipes of exactly that recipe type
        // reach the kiln category.
        registration.addRecipes(KILN, kilnRecipes);

        // Forging
        List<ForgingRecipe> forgingRecipes = recipeManager.m_44013_(ForgingRecipe.Type.INSTANCE);
        registration.addRecipes(FORGING, forgingRecipes);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Each catalyst stack makes JEI show that block as the station for its category, and lets
        // a lookup on the block list the category's recipes.
        registration.addRecipeCatalyst(new ItemStack(BlockRegistry.KILN.get()), KILN);
        registration.addRecipeCatalyst(new ItemStack(BlockRegistry.FORGING_ANVIL.get()), FORGING);
    }
}
