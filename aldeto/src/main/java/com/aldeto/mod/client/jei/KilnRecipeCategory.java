/*
 * Defines how JEI shows one kiln recipe. The recipe's first ingredient sits above a fuel slot that
 * cycles through four fixed item stacks. An arrow and a flame are animated next to them, with the
 * arrow timed from the recipe. The time in whole seconds appears under the arrow.
 */
package com.aldeto.mod.client.jei;

import com.aldeto.mod.core.block.KilnRecipe;
import com.aldeto.mod.data.BlockRegistry;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class KilnRecipeCategory extends AbstractRecipeCategory<KilnRecipe> {

    private static final int WIDTH = 116;
    private static final int HEIGHT = 54;

    /**
     * These fuels are the same for every recipe and are not taken from the recipe.
     */
    private static final List<ItemStack> FUELS = List.of(
            new ItemStack(Items.f_42413_),
            new ItemStack(Items.f_42414_),
            new ItemStack(Items.f_42585_),
            new ItemStack(Items.f_42448_)
    );

    public KilnRecipeCategory(IGuiHelper guiHelper) {
        super(AldetoJeiPlugin.KILN,
                Component.m_237115_("gui.jei.category.aldeto.kiln"),
                guiHelper.createDrawableItemLike(BlockRegistry.KILN.get().m_5456_()),
                WIDTH, HEIGHT);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, KilnRecipe recipe, IFocusGroup focusGroup) {
        // Only the first ingredient is shown, so the recipe's ingredient list must not be empty.
        builder.addInputSlot(1, 1)
                .addIngredients(recipe.m_7527_().get(0))
                .setStandardSlotBackground();

        // RENDER_ONLY keeps the fuel stacks out of the recipe's inputs and outputs, so they are
        // only displayed.
        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 1, 37)
                .setStandardSlotBackground()
                .addItemStacks(FUELS);

        builder.addOutputSlot(95, 19)
                .addItemStack(recipe.m_8043_(RegistryAccess.f_243945_))
                .setOutputSlotBackground();
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, KilnRecipe recipe, IFocusGroup focuses) {
        // Get cooking time from recipe
        int time = recipe.m_43753_();
        // A zero or negative time falls back to 200 ticks, and both the arrow and the label then
        // use that value.
        if (time <= 0) time = 200; // Default if not set

        builder.addAnimatedRecipeArrow(time).setPosition(46, 17);

        // The flame always runs over 300 ticks, whatever the recipe's time.
        builder.addAnimatedRecipeFlame(300).setPosition(1, 20);

        // Show cooking time in seconds
        int seconds = time / 20;
        // The seconds come from integer division, which truncates. 200 ticks gives 10s, 30 ticks
        // gives 1s, and anything under 20 ticks shows 0s.
        ITextWidget timeText = builder.addText(Component.m_237113_(seconds + "s"), 30, 10)
                .setPosition(46, 40);
        timeText.setColor(0xFF808080);
    }
}
