/*
 * Defines how JEI shows one forging recipe. An input ingot slot and an output slot sit on one row
 * with a fixed-length arrow between them, the minimum temperature is centred text at the top, and
 * a 7 by 7 grid drawn from the recipe's pattern sits below. JEI calls setRecipe and
 * createRecipeExtras with the same recipe to build the layout. The grid is an anonymous drawable
 * that captures the pattern array and paints it each time JEI draws it.
 */
package com.aldeto.mod.client.jei;

import com.aldeto.mod.core.block.recipe.ForgingRecipe;
import com.aldeto.mod.data.BlockRegistry;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.VerticalAlignment;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

public class ForgingRecipeCategory extends AbstractRecipeCategory<ForgingRecipe> {

    /**
     * The 116 by 150 area holds the grid at (13, 55): 13 + 91 = 104 across and 55 + 91 = 146 down,
     * so both fit.
     */
    private static final int WIDTH = 116;
    private static final int HEIGHT = 150;

    public ForgingRecipeCategory(IGuiHelper guiHelper) {
        // Must be the same RecipeType that AldetoJeiPlugin uses in registerRecipes, or the
        // forging recipes get no category.
        super(AldetoJeiPlugin.FORGING,
                Component.m_237115_("gui.jei.category.aldeto.forging"),
                guiHelper.createDrawableItemLike(BlockRegistry.FORGING_ANVIL.get().m_5456_()),
                WIDTH, HEIGHT);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ForgingRecipe recipe, IFocusGroup focusGroup) {
        builder.addInputSlot(1, 19)
                .addIngredients(recipe.getInputIngot())
                .setStandardSlotBackground();

        builder.addOutputSlot(95, 19)
                .addItemStack(recipe.m_8043_(RegistryAccess.f_243945_))
                .setOutputSlotBackground();
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, ForgingRecipe recipe, IFocusGroup focuses) {
        // Arrow
        builder.addAnimatedRecipeArrow(200).setPosition(45, 19);

        // Temperature requirement (text)
        ITextWidget tempText = builder.addText(Component.m_237113_("Min: " + recipe.getMinTemp() + "°C"), 80, 10)
                .setPosition(0, 0, WIDTH, HEIGHT, HorizontalAlignment.CENTER, VerticalAlignment.TOP);
        
        tempText.setTextAlignment(HorizontalAlignment.CENTER);
        tempText.setColor(0xFF404040);

        // Draw Pattern Visualization
        int[][] pattern = recipe.getPattern();
        IDrawable patternDrawable = new IDrawable() {
            @Override
            public int getWidth() { return 91; } // 7 * 13

            @Override
            public int getHeight() { return 91; } // 7 * 13

            @Override
            public void draw(GuiGraphics guiGraphics, int x, int y) {
                // draw reads pattern[0..6][0..6], so the recipe's pattern needs at least 7 rows of
                // at least 7 values. A smaller array throws while drawing.
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        int value = pattern[row][col];
                        int startX = x + col * 13;
                        int startY = y + row * 13;
                        int endX = startX + 13;
                        int endY = startY + 13;
                        
                        int borderColor = 0xFF151515;
                        // Each 13-pixel cell is first filled with the border colour, then filled
                        // again inset by one pixel on every side. For row 2, column 3 the cell
                        // spans x+39 to x+52 and its face spans x+40 to x+51, which leaves an
                        // 11-pixel face inside a 1-pixel border.
                        guiGraphics.m_280509_(startX, startY, endX, endY, borderColor);
                        
                        if (value > 0) {
                            int color;
                            // Values 1 to 5 step from dark red to pale yellow as the number grows.
                            // Any value above 5 is drawn white, and zero or negative values go to
                            // the else branch.
                            switch (value) {
                                case 1: color = 0xFF8B0000; break; // DarkRed
                                case 2: color = 0xFFFF4500; break; // OrangeRed
                                case 3: color = 0xFFFFA500; break; // Orange
                                case 4: color = 0xFFFFD700; break; // Gold
                                case 5: color = 0xFFFFFFE0; break; // LightYellow
                                default: color = 0xFFFFFFFF; break;
                            }
                            guiGraphics.m_280509_(startX + 1, startY + 1, endX - 1, endY - 1, color);
                        } else {
                            // Slightly lighter gray for empty cells to distinguish from backdrop
                            guiGraphics.m_280509_(startX + 1, startY + 1, endX - 1, endY - 1, 0xFF282828);
                        }
                    }
                }
            }
        };
        
        // Position the pattern drawable
        builder.addDrawable(patternDrawable, 13, 55);
    }
}
