/*
 * Turns a stack that carries a recipe id string into a usable forging recipe. Using it unlocks
 * that recipe for the player on the server side and opens a preview screen on the client side.
 * setRecipeId writes the id, and every other method reads it back under the same key. A stack
 * without the key falls back to defaults: an empty id for the screen, the inherited name, and a
 * red notice in the tooltip. The display name and the tooltip resolve the id to a result name by
 * scanning the client level's forging recipes.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.client.gui.ForgingRecipePreviewScreen;
import com.aldeto.mod.core.block.recipe.ForgingRecipe;
import com.aldeto.mod.core.skill.impl.passive.ForgemanshipSkill;
import com.aldeto.mod.data.RecipeRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Item that represents a forging recipe.
 *
 * <p>The item stores the recipe's id in its NBT. Using it unlocks the stored
 * recipe through {@link ForgemanshipSkill} on the server and opens the recipe
 * preview screen on the client.</p>
 */
public class ForgingRecipeItem extends Item {

    /**
     * Shared NBT key. Renaming it leaves the ids on existing stacks unreadable by every reader
     * here.
     */
    public static final String TAG_RECIPE_ID = "RecipeId";

    public ForgingRecipeItem(Item.Properties properties) {
        super(properties);
    }

    // ── Use ───────────────────────────────────────────────────────────────────

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Both the side check and the presence of the key must pass. A stack without an id unlocks
        // nothing but can still reach the preview branch below.
        if (!level.f_46443_ && stack.m_41782_() && stack.m_41783_().m_128441_(TAG_RECIPE_ID)) {
            String recipeId = stack.m_41783_().m_128461_(TAG_RECIPE_ID);
            // Unlock on the server.
            ForgemanshipSkill.unlockRecipe(player, recipeId);
        }

        // Runs independently of the unlock branch, so on the client the screen opens even for a
        // stack with no id.
        if (level.f_46443_) {
            openPreviewScreen(stack);
        }

        // The result depends on level.f_46443_, the same flag that chose between unlocking and
        // previewing.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @OnlyIn(Dist.CLIENT)
    private void openPreviewScreen(ItemStack stack) {
        // Stays empty when the key is absent, so the screen never receives a null id.
        String recipeId = "";
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_RECIPE_ID)) {
            recipeId = stack.m_41783_().m_128461_(TAG_RECIPE_ID);
        }
        net.minecraft.client.Minecraft.m_91087_().m_91152_(
                new ForgingRecipePreviewScreen(recipeId));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Stores a recipe id in the item's NBT. */
    public static void setRecipeId(ItemStack stack, String recipeId) {
        stack.m_41784_().m_128359_(TAG_RECIPE_ID, recipeId);
    }

    // ── Tooltip ───────────────────────────────────────────────────────────────

    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_RECIPE_ID)) {
            String recipeId = stack.m_41783_().m_128461_(TAG_RECIPE_ID);
            String resultName = lookupRecipeResultName(recipeId);
            tooltip.add(Component.m_237113_("Recipe: " + resultName)
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Right-click to preview")
                    .m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237113_("Recipe ID: " + recipeId)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.m_237113_("No recipe set")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static String lookupRecipeResultName(String recipeId) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            RecipeManager rm = mc.f_91073_.m_7465_();
            // Linear scan over every recipe of the forging type. Each tooltip or display-name
            // request repeats it.
            for (ForgingRecipe recipe : rm.m_44013_(RecipeRegistry.FORGING_TYPE.get())) {
                // The stored id must equal the string form of the recipe id exactly, such as
                // namespace:path. Otherwise no name is found.
                if (recipe.m_6423_().toString().equals(recipeId)) {
                    return recipe.m_8043_(mc.f_91073_.m_9598_()).m_41786_().getString();
                }
            }
        }
        // Reached when there is no client level or no recipe matches, so callers show the raw id
        // instead of a name.
        return recipeId;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public Component m_7626_(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_RECIPE_ID)) {
            String recipeId = stack.m_41783_().m_128461_(TAG_RECIPE_ID);
            // For example, an id that matches no loaded recipe yields the id itself followed by "
            // Forging Recipe".
            return Component.m_237113_(lookupRecipeResultName(recipeId) + " Forging Recipe");
        }
        return super.m_7626_(stack);
    }

    /** Always shows the enchantment glint. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
