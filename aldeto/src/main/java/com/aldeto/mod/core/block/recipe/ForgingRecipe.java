/*
 * Defines a forging recipe that holds one ingredient, a 7x7 grid of integers, a minimum
 * temperature and a result stack, and converts it between JSON, a network buffer and objects.
 * Matching tests only the ingredient against the stack that container.m_8020_(0) returns. The grid
 * and temperature are exposed through getters for other code. The nested serializer reads JSON
 * into a fixed 7x7 grid, and it writes and reads the buffer in one fixed field order.
 */
package com.aldeto.mod.core.block.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 锻造合成配方
 * <p>
 * 描述：输入一个金属锭、7x7的图案、最低锻造温度，输出结果物品
 */
public class ForgingRecipe implements Recipe<Container> {

    /**
     * Minimum forging temperature, which JSON recipes without min_temp set to the reader's
     * fallback of 600.
     */
    private final int minTemp;
    /**
     * Grid of 7 rows by 7 columns as the serializer builds it; the buffer writer indexes all 49
     * cells, so an array smaller than 7x7 throws ArrayIndexOutOfBoundsException when sent.
     */
    private final int[][] pattern;
    private final ResourceLocation id;
    private final ItemStack result;
    private final Ingredient inputIngot;

    public ForgingRecipe(ResourceLocation id, Ingredient inputIngot, int[][] pattern, int minTemp, ItemStack result) {
        this.id = id;
        this.inputIngot = inputIngot;
        this.pattern = pattern;
        this.minTemp = minTemp;
        this.result = result;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public Ingredient getInputIngot() {
        return inputIngot;
    }

    /**
     * Returns the stored array itself, so changing its cells changes this recipe for every later
     * match and write.
     */
    public int[][] getPattern() {
        return pattern;
    }

    @Override
    public boolean m_5818_(Container container, Level level) { // matches
        // The grid and minimum temperature take no part in this test, so two recipes with the same
        // ingredient both match the same container.
        return this.inputIngot.test(container.m_8020_(0));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return this.result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // True for every width and height, including zero.
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return Serializer.INSTANCE;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return Type.INSTANCE;
    }

    public static class Type implements RecipeType<ForgingRecipe> {
        public static final Type INSTANCE = new ForgingRecipe.Type();
        public static final String ID = "forging";
    }

    public static class Serializer implements RecipeSerializer<ForgingRecipe> {

        public static final Serializer INSTANCE = new ForgingRecipe.Serializer();

        /**
         * Writes ingredient, min_temp, pattern and result, in this layout.
         */
        public JsonObject toJson(ForgingRecipe recipe) {
            // Keys are the same ones m_6729_ reads, so the object can be parsed back; the grid is
            // written with whatever row and column lengths the array has.
            JsonObject json = new JsonObject();
            json.add("ingredient", recipe.inputIngot.m_43942_());
            json.addProperty("min_temp", recipe.minTemp);

            JsonArray patternArr = new JsonArray();
            for (int[] patternRow : recipe.pattern) {
                JsonArray rowArr = new JsonArray();
                for (int cell : patternRow) {
                    rowArr.add(cell);
                }
                patternArr.add(rowArr);
            }
            json.add("pattern", patternArr);

            JsonObject resultObj = new JsonObject();
            // The result is reduced to its registry name and count only.
            resultObj.addProperty("item", ForgeRegistries.ITEMS.getKey(recipe.result.m_41720_()).toString());
            resultObj.addProperty("count", recipe.result.m_41613_());
            json.add("result", resultObj);

            return json;
        }

        @Override
        public ForgingRecipe m_6729_(ResourceLocation recipeId, JsonObject serializedJson) {
            Ingredient ingredient = Ingredient.m_43917_(serializedJson.get("ingredient"));
            ItemStack output = ShapedRecipe.m_151274_(GsonHelper.m_13930_(serializedJson, "result"));
            int minTemp = GsonHelper.m_13824_(serializedJson, "min_temp", 600);

            JsonArray jsonGrid = GsonHelper.m_13933_(serializedJson, "pattern");
            // Only the first 7 rows and the first 7 entries of each row are read; extra entries
            // are ignored, and a shorter row or grid makes JsonArray.get throw
            // IndexOutOfBoundsException.
            int[][] grid = new int[7][7];

            for (int r = 0; r < 7; r++) {
                JsonArray row = jsonGrid.get(r).getAsJsonArray();
                for (int c = 0; c < 7; c++) {
                    grid[r][c] = row.get(c).getAsInt();
                }
            }
            return new ForgingRecipe(recipeId, ingredient, grid, minTemp, output);
        }

        @Nullable
        @Override
        public ForgingRecipe m_8005_(ResourceLocation recipeId, FriendlyByteBuf buffer) {
            // Reads in the order m_6178_ writes: ingredient, minimum temperature, 49 grid ints,
            // then result; changing one side without the other misreads every later field.
            Ingredient ingredient = Ingredient.m_43940_(buffer);
            int minTemp = buffer.readInt();

            int[][] grid = new int[7][7];
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 7; c++) {
                    grid[r][c] = buffer.readInt();
                }
            }
            ItemStack output = buffer.m_130267_();
            return new ForgingRecipe(recipeId, ingredient, grid, minTemp, output);

        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, ForgingRecipe recipe) {
            recipe.inputIngot.m_43923_(buffer);
            buffer.writeInt(recipe.minTemp);
            // Row-major: cell (r, c) is int number r*7 + c, for example row 1 column 2 is int 9,
            // as in the read loop.
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 7; c++) {
                    buffer.writeInt(recipe.pattern[r][c]);
                }
            }
            buffer.m_130055_(recipe.result);
        }
    }
}
