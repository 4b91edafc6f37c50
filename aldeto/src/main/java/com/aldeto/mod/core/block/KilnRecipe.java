/*
 * Recipe class whose instances all carry TYPE and are encoded by the serializer held in
 * RecipeRegistry. The constructor forwards every field unchanged to AbstractCookingRecipe, which
 * keeps the ingredient, result, experience and cooking time that the kiln reads.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.data.RecipeRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

/**
 * Cooking recipe under its own type, "aldeto:kiln", which the kiln checks before its fallback
 * type.
 */
public class KilnRecipe extends AbstractCookingRecipe {
    /**
     * Created once when the class loads, named from the resource location given here.
     */
    public static final RecipeType<KilnRecipe> TYPE = RecipeType.simple(new ResourceLocation("aldeto", "kiln"));

    public KilnRecipe(ResourceLocation id, String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(TYPE, id, group, category, ingredient, result, experience, cookingTime);
    }

    /**
     * Builds a new stack on each call instead of sharing one.
     */
    @Override
    public ItemStack m_8042_() {
        return new ItemStack(Blocks.f_50094_);
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeRegistry.KILN_SERIALIZER.get();
    }
}
