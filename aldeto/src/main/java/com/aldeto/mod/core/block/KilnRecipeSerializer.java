/*
 * Converts kiln recipes between JSON, network buffers and KilnRecipe objects. The JSON reader
 * supplies defaults for group, category, experience and cooking time, taking the last from the
 * value given to the constructor. The buffer reader and writer must keep the same field order
 * (group, category, ingredient, result, experience, cooking time), or decoding on the other side
 * reads the wrong fields.
 */
package com.aldeto.mod.core.block;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;

public class KilnRecipeSerializer implements RecipeSerializer<KilnRecipe> {
    private final int defaultCookingTime;

    public KilnRecipeSerializer(int defaultCookingTime) {
        this.defaultCookingTime = defaultCookingTime;
    }

    @Override
    public KilnRecipe m_6729_(ResourceLocation id, JsonObject json) {
        String group = GsonHelper.m_13851_(json, "group", "");
        // An absent or unresolvable category string ends up as MISC.
        CookingBookCategory category = CookingBookCategory.f_244271_.m_262792_(GsonHelper.m_13851_(json, "category", (String) null), CookingBookCategory.MISC);

        // 재료는 배열 또는 단일 객체로 지정할 수 있음
        Ingredient ingredient;
        if (GsonHelper.m_13885_(json, "ingredient")) {
            ingredient = Ingredient.m_288218_(GsonHelper.m_13933_(json, "ingredient"), false);
        } else {
            ingredient = Ingredient.m_288218_(GsonHelper.m_13930_(json, "ingredient"), false);
        }

        ItemStack result;
        // A missing result throws. An object result is parsed as a full stack, while a string is
        // looked up as an item id and gives a count of one; for example, "result":
        // "minecraft:brick" gives one brick. An unknown id fails with IllegalStateException.
        if (!json.has("result")) throw new JsonSyntaxException("Missing result");
        if (json.get("result").isJsonObject()) {
            result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result"));
        } else {
            String resultStr = GsonHelper.m_13906_(json, "result");
            ResourceLocation resultId = new ResourceLocation(resultStr);
            result = new ItemStack(BuiltInRegistries.f_257033_.m_6612_(resultId).orElseThrow(() -> new IllegalStateException("Item: " + resultStr + " does not exist")));
        }

        float experience = GsonHelper.m_13820_(json, "experience", 0.0F);
        // A missing cookingtime takes the constructor's defaultCookingTime; a missing experience
        // becomes 0.
        int cookingTime = GsonHelper.m_13824_(json, "cookingtime", defaultCookingTime);

        return new KilnRecipe(id, group, category, ingredient, result, experience, cookingTime);
    }

    @Override
    public KilnRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
        String group = buffer.m_130277_();
        CookingBookCategory category = buffer.m_130066_(CookingBookCategory.class);
        Ingredient ingredient = Ingredient.m_43940_(buffer);
        ItemStack result = buffer.m_130267_();
        float experience = buffer.readFloat();
        int cookingTime = buffer.m_130242_();

        return new KilnRecipe(id, group, category, ingredient, result, experience, cookingTime);
    }

    @Override
    public void m_6178_(FriendlyByteBuf buffer, KilnRecipe recipe) {
        buffer.m_130070_(recipe.m_6076_());
        buffer.m_130068_(recipe.m_245534_());
        // Only the first ingredient is written, matching the single ingredient that the reader
        // decodes.
        recipe.m_7527_().get(0).m_43923_(buffer);
        buffer.m_130055_(recipe.m_8043_(RegistryAccess.f_243945_));
        buffer.writeFloat(recipe.m_43750_());
        buffer.m_130130_(recipe.m_43753_());
    }
}
