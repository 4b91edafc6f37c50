/*
 * Registers the kiln and forging recipe types and their serializers in two deferred registers,
 * both under the aldeto namespace. Each type and its serializer share one registry path. Nothing
 * is registered until both registers are attached to the mod event bus.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.core.block.KilnRecipe;
import com.aldeto.mod.core.block.KilnRecipeSerializer;
import com.aldeto.mod.core.block.recipe.ForgingRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Recipe types and serializers of the kiln ("aldeto:kiln") and the forging anvil
 * ("aldeto:forging").
 */
public class RecipeRegistry {

    /**
     * Entries are registered by KILN_TYPE and FORGING_TYPE.
     */
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "aldeto");

    /**
     * Entries are registered by KILN_SERIALIZER and FORGING_SERIALIZER.
     */
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "aldeto");

    /**
     * The supplier hands over the existing KilnRecipe.TYPE object, so the registry entry and that
     * static field are one instance.
     */
    public static final RegistryObject<RecipeType<KilnRecipe>> KILN_TYPE =
            RECIPE_TYPES.register("kiln", () -> KilnRecipe.TYPE);

    /**
     * A kiln recipe without "cookingtime" cooks for 200 ticks, the kiln's own default.
     */
    public static final RegistryObject<RecipeSerializer<KilnRecipe>> KILN_SERIALIZER =
            RECIPE_SERIALIZERS.register("kiln", () -> new KilnRecipeSerializer(200));

    /**
     * The path comes from ForgingRecipe.Type.ID, which FORGING_SERIALIZER uses as well.
     */
    public static final RegistryObject<RecipeType<ForgingRecipe>> FORGING_TYPE =
            RECIPE_TYPES.register(ForgingRecipe.Type.ID, () -> ForgingRecipe.Type.INSTANCE);

    /**
     * The shared ForgingRecipe.Serializer.INSTANCE is registered, not a new serializer.
     */
    public static final RegistryObject<RecipeSerializer<ForgingRecipe>> FORGING_SERIALIZER =
            RECIPE_SERIALIZERS.register(ForgingRecipe.Type.ID, () -> ForgingRecipe.Serializer.INSTANCE);
}
