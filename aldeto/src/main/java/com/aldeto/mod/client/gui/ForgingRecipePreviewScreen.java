/*
 * Read-only preview of one forging recipe chosen by its id string. m_7856_ searches the client
 * recipe manager for that id and copies the pattern, result, first stack of the input ingredient
 * and minimum temperature into fields, then adds a Close button that calls m_7379_. m_88315_ draws
 * everything from those fields each frame: panel, title, input slot with temperature bar, output
 * slot, the 7x7 pattern, then child widgets and a tooltip for the hovered slot. When the id is
 * empty or matches no recipe, the defaults stay: an all-zero grid, empty slots and 0°C.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.block.recipe.ForgingRecipe;
import com.aldeto.mod.data.RecipeRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * 配方预览 GUI (数据包 Data-Driven)
 * 展示配方名称、金属板图案、最低温度、输入金属和产物
 */
public class ForgingRecipePreviewScreen extends Screen {

    private final String recipeId;
    /**
     * Stays all zeros unless m_7856_ finds the recipe; then it refers to the array returned by
     * getPattern.
     */
    private int[][] pattern = new int[7][7];
    private ItemStack resultItem = ItemStack.f_41583_;
    private ItemStack ingredientItem = ItemStack.f_41583_;
    private int minTemp = 0;

    // 面板尺寸与配色
    private static final int PANEL_WIDTH = 230;
    private static final int PANEL_HEIGHT = 180;
    private static final int PANEL_BG = 0xEE1E1E1E;
    private static final int BORDER_OUTER = 0xFF4A4A4A;
    private static final int BORDER_INNER = 0xFF101010;
    private static final int SLOT_BG = 0xFF8B8B8B;
    private static final int SLOT_INNER = 0xFF373737;

    public ForgingRecipePreviewScreen(String recipeId) {
        super(Component.m_237113_("Forging Recipe Preview"));
        this.recipeId = recipeId;
    }

    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client level, or with an empty id, no lookup happens and the defaults are
        // drawn.
        if (!recipeId.isEmpty() && mc.f_91073_ != null) {
            RecipeManager rm = mc.f_91073_.m_7465_();
            List<ForgingRecipe> recipes = rm.m_44013_(RecipeRegistry.FORGING_TYPE.get());
            for (ForgingRecipe recipe : recipes) {
                // Matches by full id string; the first match wins.
                if (recipe.m_6423_().toString().equals(recipeId)) {
                    this.pattern = recipe.getPattern();
                    this.resultItem = recipe.m_8043_(mc.f_91073_.m_9598_());
                    Ingredient ingredient = recipe.getInputIngot();
                    ItemStack[] stacks = ingredient.m_43908_();
                    // Only the first stack the ingredient lists is shown; an ingredient with no
                    // stacks leaves the input slot empty.
                    this.ingredientItem = stacks.length > 0 ? stacks[0] : ItemStack.f_41583_;
                    this.minTemp = recipe.getMinTemp();
                    break;
                }
            }
        }

        // Centres an 80x18 button 26px above the panel's bottom: from x + 75 to x + 155.
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("Close"), b -> this.m_7379_())
                .m_252987_(x + PANEL_WIDTH / 2 - 40, y + PANEL_HEIGHT - 26, 80, 18)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;

        // --- 1. 面板背景 ---
        guiGraphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, PANEL_BG);
        // Top and left edges take the outer colour, right and bottom the inner one, each 1px
        // thick.
        guiGraphics.m_280509_(x, y, x + PANEL_WIDTH, y + 1, BORDER_OUTER);
        guiGraphics.m_280509_(x, y, x + 1, y + PANEL_HEIGHT, BORDER_OUTER);
        guiGraphics.m_280509_(x + PANEL_WIDTH - 1, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, BORDER_INNER);
        guiGraphics.m_280509_(x, y + PANEL_HEIGHT - 1, x + PANEL_WIDTH, y + PANEL_HEIGHT, BORDER_INNER);

        // --- 2. 标题 ---
        Component titleComponent = resultItem.m_41619_()
                ? Component.m_237113_("Forging Recipe")
                : resultItem.m_41786_();
        // Falls back to a fixed title when no result was found; otherwise uses the result item's
        // name, centred on the panel.
        guiGraphics.m_280653_(this.f_96547_, titleComponent, x + PANEL_WIDTH / 2, y + 8, 0xFFFFAA00);

        // --- 3. 左右区域文字标签、槽位和温度条 ---
        int leftSectionX = x + 12;
        int inputSlotY = y + 36;

        guiGraphics.m_280056_(this.f_96547_, "Input Metal", leftSectionX, inputSlotY - 10, 0xFFAAAAAA, false);

        // 绘制输入槽位背景和输入金属
        renderSlotBackground(guiGraphics, leftSectionX + 14, inputSlotY);
        if (!ingredientItem.m_41619_()) {
            guiGraphics.m_280480_(ingredientItem, leftSectionX + 15, inputSlotY + 1);
            guiGraphics.m_280370_(this.f_96547_, ingredientItem, leftSectionX + 15, inputSlotY + 1);
        }

        // 温度信息和温度条
        int tempY = inputSlotY + 28;
        guiGraphics.m_280056_(this.f_96547_, "Min Temp", leftSectionX + 7, tempY, 0xFFAAAAAA, false);
        guiGraphics.m_280509_(leftSectionX + 7, tempY + 10, leftSectionX + 45, tempY + 18, 0xFF000000);
        // 1500° fills the 36px bar; for example 750 gives 750 * 36 / 1500 = 18px, and higher
        // temperatures cap at 36. The fill sits 1px inside the 38px black frame.
        int tempFill = Math.min(36, minTemp * 36 / 1500);
        guiGraphics.m_280509_(leftSectionX + 8, tempY + 11, leftSectionX + 8 + tempFill, tempY + 17, 0xFFFF4500);
        guiGraphics.m_280056_(this.f_96547_, minTemp + "°C", leftSectionX + 7, tempY + 20, 0xFFFFD700, false);

        // The output slot sits 50px in from the right edge (x + 180), clear of the grid that ends
        // at x + 160.
        int rightSectionX = x + PANEL_WIDTH - 50;
        int outputSlotY = y + 36;

        guiGraphics.m_280056_(this.f_96547_, "Output", rightSectionX - 4, outputSlotY - 10, 0xFFAAAAAA, false);
        renderSlotBackground(guiGraphics, rightSectionX, outputSlotY);
        if (!resultItem.m_41619_()) {
            guiGraphics.m_280480_(resultItem, rightSectionX + 1, outputSlotY + 1);
            guiGraphics.m_280370_(this.f_96547_, resultItem, rightSectionX + 1, outputSlotY + 1);
        }

        // --- 4. 7x7 金属板网格 (水平居中) ---
        int cellSize = 13;
        // 7 cells of 13px make 91px, so the grid starts at x + (230 - 91) / 2 = x + 69.
        int gridStartX = x + (PANEL_WIDTH - 7 * cellSize) / 2;
        int gridStartY = y + 30;

        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                int cellX = gridStartX + c * cellSize;
                int cellY = gridStartY + r * cellSize;
                int thickness = pattern[r][c];

                // Each cell is layered: a dark 13x13 base, an 11x11 fill inset 1px, then 1px top
                // and left lines; the base shows only along the right and bottom edges.
                guiGraphics.m_280509_(cellX, cellY, cellX + cellSize, cellY + cellSize, 0xFF151515);

                if (thickness > 0) {
                    // Same thickness colours as the anvil screen's grid, so the preview matches
                    // what the anvil shows.
                    int color = switch (thickness) {
                        case 1 -> 0xFF8B0000;
                        case 2 -> 0xFFFF4500;
                        case 3 -> 0xFFFFA500;
                        case 4 -> 0xFFFFD700;
                        case 5 -> 0xFFFFFFE0;
                        default -> 0xFFFFFFFF;
                    };
                    guiGraphics.m_280509_(cellX + 1, cellY + 1, cellX + cellSize - 1, cellY + cellSize - 1, color);
                } else {
                    guiGraphics.m_280509_(cellX + 1, cellY + 1, cellX + cellSize - 1, cellY + cellSize - 1, 0xFF282828);
                }

                guiGraphics.m_280509_(cellX, cellY, cellX + cellSize, cellY + 1, 0xFF0D0D0D);
                guiGraphics.m_280509_(cellX, cellY, cellX + 1, cellY + cellSize, 0xFF0D0D0D);
            }
        }

        // --- 5. 渲染按钮等子组件 ---
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // --- 6. 槽位物品 Tooltip ---
        if (isHovering(leftSectionX + 14, inputSlotY, 18, 18, mouseX, mouseY) && !ingredientItem.m_41619_()) {
            guiGraphics.m_280153_(this.f_96547_, ingredientItem, mouseX, mouseY);
        } else if (isHovering(rightSectionX, outputSlotY, 18, 18, mouseX, mouseY) && !resultItem.m_41619_()) {
            guiGraphics.m_280153_(this.f_96547_, resultItem, mouseX, mouseY);
        }
    }

    private void renderSlotBackground(GuiGraphics guiGraphics, int slotX, int slotY) {
        // Three fills leave a 1px SLOT_BG top and left edge, a white bottom and right edge, and a
        // 16x16 inner area where items at +1 fit exactly.
        guiGraphics.m_280509_(slotX, slotY, slotX + 18, slotY + 18, SLOT_BG);
        guiGraphics.m_280509_(slotX + 1, slotY + 1, slotX + 18, slotY + 18, 0xFFFFFFFF);
        guiGraphics.m_280509_(slotX + 1, slotY + 1, slotX + 17, slotY + 17, SLOT_INNER);
    }

    private boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Half-open bounds: a point on the right or bottom edge is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
