/*
 * Client-side screen for the forging anvil. Each frame m_7286_ draws a 160x200 panel centred on
 * the screen and paints the block entity's 7x7 metal grid, one colour per thickness; when the
 * forgemanship data was read it also adds control hints and wrapped recipe slots. refreshCache
 * reads the skill level and unlocked recipe ids once, in m_7856_, and drawing and tooltips follow
 * that snapshot. renderRecipeSlots stores each drawn slot's bounds and recipe in two maps that
 * m_6375_ and m_280072_ read, so clicks and tooltips match the last frame. Grid clicks call the
 * anvil's spread, push and trim methods; slot clicks fill the grid and notify the server.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * 锻造台 GUI
 *
 * 等级功能 (锻造天赋):
 * - Lv1+: 显示网格操作提示
 * - Lv2-9: 显示 (等级-1) 个匹配配方槽位
 * - Lv10+: 显示全部匹配配方
 *
 * 绘制逻辑:
 * - m_7286_(): 绘制背景面板、标题、金属板网格、操作提示与配方槽位
 * - m_88315_(): 编排顺序: renderBackground -> super.m_88315_ -> renderTooltip
 * - m_280003_(): 空实现，不绘制默认标签
 * - 金属板网格在面板内水平居中
 */
public class ForgingAnvilScreen extends AbstractContainerScreen<ForgingAnvilMenu> {

    /**
     * Used only for the 18x18 slot frame in renderRecipeSlots.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/gui/container/furnace.png");

    private static final int PANEL_WIDTH = 160;
    private static final int PANEL_HEIGHT = 200;
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_GAP = 2;
    /**
     * Each cell's fill is 10x10, one pixel short of the 11px step, so a one-pixel line of panel
     * colour separates neighbouring cells.
     */
    private static final int GRID_CELL_SIZE = 11; // 每格 11px (7*11 = 77)

    /**
     * Snapshot written only by refreshCache; cacheValid gates the hints, the recipe slots and the
     * slot tooltips.
     */
    private int cachedSkillLevel = 0;
    private java.util.Set<String> cachedUnlockedRecipes = java.util.Collections.emptySet();
    private boolean cacheValid = false;

    public ForgingAnvilScreen(ForgingAnvilMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    public void m_7856_() {
        super.m_7856_();
        // The cache is refreshed here and nowhere else, so a level gained or a recipe unlocked
        // while the screen is open shows only after m_7856_ runs again.
        refreshCache();
    }

    /**
     * Reads the local player's spider data capability; on success stores the "forgemanship" level
     * (0 when that skill has no instance) and the unlocked recipe id set, then returns early.
     */
    private void refreshCache() {
        net.minecraft.client.player.LocalPlayer mcPlayer =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (mcPlayer != null) {
            net.minecraftforge.common.util.LazyOptional<com.aldeto.mod.core.evolution.PlayerSpiderData> dataOpt =
                    com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(mcPlayer);
            if (dataOpt.isPresent()) {
                com.aldeto.mod.core.evolution.PlayerSpiderData data = dataOpt.orElse(null);
                if (data != null) {
                    com.aldeto.mod.core.skill.SkillInstance inst = data.getSkillInstance("forgemanship");
                    cachedSkillLevel = (inst != null) ? inst.getLevel() : 0;
                    cachedUnlockedRecipes = data.getForgemanshipRecipes();
                    cacheValid = true;
                    return;
                }
            }
        }
        // Reached when there is no local player or no capability data: the screen then shows only
        // the grid, with no hints or slots.
        cacheValid = false;
        cachedSkillLevel = 0;
        cachedUnlockedRecipes = java.util.Collections.emptySet();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // m_280072_ runs after super so any tooltip is drawn after the rest of the frame.
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * 不绘制默认的标题和物品栏标签，标题已在 m_7286_ 中绘制
     */
    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 完全空实现：不绘制任何 labels
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int panelWidth = PANEL_WIDTH;
        int panelHeight = PANEL_HEIGHT;
        // Centres the fixed-size panel; for example a 400px-wide screen gives x = (400 - 160) / 2
        // = 120.
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;

        // 背景面板
        guiGraphics.m_280509_(x, y, x + panelWidth, y + panelHeight, 0xFFC6C6C6);
        guiGraphics.m_280509_(x + 2, y + 2, x + panelWidth - 2, y + panelHeight - 2, 0xFF222222);

        // The title is centred by subtracting its measured width from the panel width.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_,
                x + (panelWidth - this.f_96547_.m_92852_(this.f_96539_)) / 2, y + 8, 0xFFFFFFFF, false);

        // 7x7 金属板网格 — 在面板内水平居中
        int gridWidth = GRID_CELL_SIZE * 7;
        // (160 - 77) / 2 truncates to 41, so the grid runs from x + 41 to x + 118.
        int startX = x + (panelWidth - gridWidth) / 2;
        int startY = y + 24;

        if (this.f_97732_.getBlockEntity() instanceof ForgingAnvilBlockEntity anvil) {
            int[][] grid = anvil.getMetalGrid();

            // 绘制网格格子
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 7; c++) {
                    int cellX = startX + c * GRID_CELL_SIZE;
                    int cellY = startY + r * GRID_CELL_SIZE;
                    // Assumes getMetalGrid returns at least 7 rows of 7 entries.
                    int thickness = grid[r][c];

                    if (thickness > 0) {
                        // Thickness 1 to 5 each have their own colour; anything above 5 shares the
                        // default.
                        int color = switch (thickness) {
                            case 1 -> 0xFF8B0000;
                            case 2 -> 0xFFFF4500;
                            case 3 -> 0xFFFFA500;
                            case 4 -> 0xFFFFD700;
                            case 5 -> 0xFFFFFFE0;
                            default -> 0xFFFFFFFF;
                        };
                        guiGraphics.m_280509_(cellX, cellY, cellX + GRID_CELL_SIZE - 1, cellY + GRID_CELL_SIZE - 1, color);
                    } else {
                        guiGraphics.m_280509_(cellX, cellY, cellX + GRID_CELL_SIZE - 1, cellY + GRID_CELL_SIZE - 1, 0xFF333333);
                    }
                }
            }

            // 仅在缓存有效时渲染对应内容
            if (cacheValid) {
                // Text starts 6px below the grid: y + 24 + 77 + 6 = y + 107.
                int statusY = startY + gridWidth + 6;

                // Three centred hint lines, 10px apart, each centred with its own measured width.
                if (cachedSkillLevel >= 1) {
                    String line1 = "L-Click: Spread to 4 dirs";
                    String line2 = "R-Click: Push 1 value";
                    String line3 = "Shift+R: Trim 1 value";
                    guiGraphics.m_280056_(this.f_96547_, line1, x + (panelWidth - this.f_96547_.m_92895_(line1)) / 2, statusY, 0xFFAAAAAA, false);
                    guiGraphics.m_280056_(this.f_96547_, line2, x + (panelWidth - this.f_96547_.m_92895_(line2)) / 2, statusY + 10, 0xFFAAAAAA, false);
                    guiGraphics.m_280056_(this.f_96547_, line3, x + (panelWidth - this.f_96547_.m_92895_(line3)) / 2, statusY + 20, 0xFFAAAAAA, false);
                    // Skips the three 10px lines plus a 4px gap, so recipe slots sit below the
                    // hints.
                    statusY += 34;
                }

                // Level 2 or more guarantees renderRecipeSlots computes at least one slot when
                // recipes match.
                if (cachedSkillLevel >= 2) {
                    renderRecipeSlots(guiGraphics, anvil, x, statusY, mouseX, mouseY);
                }
            }
        }
    }

    /**
     * 渲染配方槽位 (Lv2+)
     * 每个槽位对应一个匹配当前金属的配方，点击槽位可将其图案填入锻造台
     * 当配方数量超过每行4个时，放置在下一行
     */
    private void renderRecipeSlots(GuiGraphics guiGraphics, ForgingAnvilBlockEntity anvil,
                                    int panelX, int topY, int mouseX, int mouseY) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Without a client level this returns before clearing, so the slot maps keep their
        // previous entries.
        if (mc.f_91073_ == null) return;

        // 获取当前输入金属的温度
        net.minecraft.world.item.ItemStack currentIngot = anvil.getInventory().getStackInSlot(0);
        // An ingot with no tag counts as temperature 0, so it matches only recipes whose minimum
        // temperature is 0 or below.
        int ingotTemp = currentIngot.m_41782_() ? currentIngot.m_41783_().m_128451_("Temperature") : 0;

        net.minecraft.world.item.crafting.RecipeManager rm = mc.f_91073_.m_7465_();
        java.util.List<com.aldeto.mod.core.block.recipe.ForgingRecipe> allRecipes =
                rm.m_44013_(com.aldeto.mod.data.RecipeRegistry.FORGING_TYPE.get());

        // 过滤匹配的配方
        java.util.List<com.aldeto.mod.core.block.recipe.ForgingRecipe> matchingRecipes =
                new java.util.ArrayList<>();
        // A recipe is kept only when its input ingredient accepts the stack in slot 0 and the
        // ingot is hot enough; order follows the recipe manager's list.
        for (com.aldeto.mod.core.block.recipe.ForgingRecipe recipe : allRecipes) {
            if (recipe.getInputIngot().test(currentIngot)) {
                if (ingotTemp >= recipe.getMinTemp()) {
                    matchingRecipes.add(recipe);
                }
            }
        }

        // 计算显示数量: Lv2-9 显示 (等级-1)个, Lv>=10 全显示
        int maxSlots = (cachedSkillLevel >= 10) ? Integer.MAX_VALUE : (cachedSkillLevel - 1);
        // Level 4 allows 3 slots, so 5 matches show 3; level 10 or more shows every match.
        int displayCount = Math.min(matchingRecipes.size(),
                maxSlots == Integer.MAX_VALUE ? matchingRecipes.size() : maxSlots);

        // 存储可点击的槽位信息 (供 mouseClicked 使用)
        recipeSlotBounds.clear();
        recipeSlotRecipes.clear();

        // Because the maps were cleared just above, zero matches also removes last frame's
        // clickable slots.
        if (displayCount <= 0) return;

        // 每行最多4个槽位
        int slotsPerRow = 4;

        for (int i = 0; i < displayCount; i++) {
            int row = i / slotsPerRow;
            int col = i % slotsPerRow;
            // 当前行的槽位数量 (最后一行可能不满)
            int itemsInThisRow = Math.min(slotsPerRow, displayCount - row * slotsPerRow);
            // 当前行的总宽度 (基于实际槽位数量居中)
            int currentRowWidth = itemsInThisRow * SLOT_SIZE + (itemsInThisRow - 1) * SLOT_GAP;
            // Each row is centred on its own width: with 6 slots, row 0 holds 4 (78px wide,
            // starting at panelX + 41) and row 1 holds 2 (38px wide, starting at panelX + 61).
            int rowStartX = panelX + (PANEL_WIDTH - currentRowWidth) / 2;

            int slotX = rowStartX + col * (SLOT_SIZE + SLOT_GAP);
            int slotY = topY + row * (SLOT_SIZE + SLOT_GAP);
            com.aldeto.mod.core.block.recipe.ForgingRecipe recipe = matchingRecipes.get(i);
            String recipeId = recipe.m_6423_().toString();
            // Unlock state only adds the dark overlay below; it does not affect which slots are
            // drawn or recorded.
            boolean unlocked = cachedUnlockedRecipes.contains(recipeId);

            // 绘制槽位背景 (原版 furnace.png: UV 55,16, 大小 18x18)
            guiGraphics.m_280218_(TEXTURE, slotX, slotY, 55, 16, 18, 18);

            // 渲染产物物品 (内缩1px)
            net.minecraft.world.item.ItemStack result = recipe.m_8043_(mc.f_91073_.m_9598_());
            // Item and decoration are drawn 1px inside the frame so a 16px item fits the 18px
            // slot.
            if (!result.m_41619_()) {
                guiGraphics.m_280480_(result, slotX + 1, slotY + 1);
                guiGraphics.m_280370_(this.f_96547_, result, slotX + 1, slotY + 1);
            }

            // 未解锁: 在槽位内部覆盖半透明暗色遮罩
            if (!unlocked) {
                guiGraphics.m_280509_(slotX + 1, slotY + 1, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1, 0x88000000);
            }

            // 记录槽位边界供点击检测 (18x18 完整槽位区域)
            recipeSlotBounds.put(i, new int[]{slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE});
            // Keys are display indices 0..displayCount-1, shared by both maps so a bounds hit
            // finds its recipe.
            recipeSlotRecipes.put(i, recipe);
        }
    }

    // 配方槽位点击检测数据
    private final java.util.Map<Integer, int[]> recipeSlotBounds = new java.util.HashMap<>();
    /**
     * Both maps are rebuilt by each renderRecipeSlots call; bounds hold {left, top, right,
     * bottom}, right and bottom exclusive.
     */
    private final java.util.Map<Integer, com.aldeto.mod.core.block.recipe.ForgingRecipe> recipeSlotRecipes
            = new java.util.HashMap<>();

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int panelWidth = PANEL_WIDTH;
        int panelHeight = PANEL_HEIGHT;
        // This layout must match m_7286_ exactly, or clicks would land on a different cell than
        // the one drawn.
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;
        int gridWidth = GRID_CELL_SIZE * 7;
        int startX = x + (panelWidth - gridWidth) / 2;
        int startY = y + 24;

        // 检查是否点击了配方槽位
        for (java.util.Map.Entry<Integer, int[]> entry : recipeSlotBounds.entrySet()) {
            int[] bounds = entry.getValue();
            // Recipe slots are checked before the grid, and the first hit consumes the click.
            if (mouseX >= bounds[0] && mouseX < bounds[2] && mouseY >= bounds[1] && mouseY < bounds[3]) {
                com.aldeto.mod.core.block.recipe.ForgingRecipe recipe =
                        recipeSlotRecipes.get(entry.getKey());
                // The grid is filled locally for immediate feedback, and the packet carries the
                // anvil position and the same pattern to the server.
                if (recipe != null && this.f_97732_.getBlockEntity() instanceof ForgingAnvilBlockEntity anvil) {
                    // 填充配方板件网格
                    anvil.fillGridFromPattern(recipe.getPattern());

                    // 发送填充包到服务端
                    com.aldeto.mod.network.NetworkManager.INSTANCE.sendToServer(
                            new com.aldeto.mod.network.ForgemanshipRecipeFillPacket(
                                    anvil.m_58899_(), recipe.getPattern()));
                    return true;
                }
            }
        }

        // 检查是否在金属板网格区域内
        if (mouseX >= startX && mouseX < startX + gridWidth &&
                mouseY >= startY && mouseY < startY + gridWidth) {

            // Truncating division picks the cell: 25.5px right of startX gives column 25.5 / 11 =
            // 2.
            int c = (int)((mouseX - startX) / GRID_CELL_SIZE);
            int r = (int)((mouseY - startY) / GRID_CELL_SIZE);

            if (this.f_97732_.getBlockEntity() instanceof ForgingAnvilBlockEntity anvil) {
                if (button == 0) {
                    // 左键: 向上下左右四个方向同时辐射金属值
                    anvil.radialSpread(r, c);
                    return true;
                } else if (button == 1) {
                    // Shift plus right button trims instead of pushing.
                    if (this.m_96638_()) {
                        // Shift+右键: 点击的金属值减1
                        anvil.trimMetal(r, c);
                        return true;
                    } else {
                        // 右键: 向鼠标相对格子中心偏移的反方向推送1单位
                        double cellCenterX = startX + c * GRID_CELL_SIZE + GRID_CELL_SIZE / 2.0;
                        // The cell centre is 5.5px inside its corner, so dirX and dirY are the
                        // mouse offsets from it.
                        double cellCenterY = startY + r * GRID_CELL_SIZE + GRID_CELL_SIZE / 2.0;
                        double dirX = mouseX - cellCenterX;
                        double dirY = mouseY - cellCenterY;

                        int targetR = r, targetC = c;
                        // Horizontal wins only when strictly larger; a tie goes to the vertical
                        // branch. A click right of centre targets c - 1, left of centre c + 1,
                        // clamped to 0..6.
                        if (Math.abs(dirX) > Math.abs(dirY)) {
                            // 水平方向
                            targetC = (dirX > 0) ? Math.max(0, c - 1) : Math.min(6, c + 1);
                        } else {
                            // 垂直方向
                            targetR = (dirY > 0) ? Math.max(0, r - 1) : Math.min(6, r + 1);
                        }

                        // At an edge the clamp leaves the target equal to the clicked cell, so
                        // nothing is pushed, yet the click is still consumed below.
                        if (targetR != r || targetC != c) {
                            anvil.pushMetal(r, c, targetR, targetC);
                        }
                        return true;
                    }
                }
            }
        }

        // Any other button, or a click outside slots and grid, goes to the normal container
        // handling.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * 获取鼠标所在的网格格子位置
     * @return int[] {row, col} 或 null (不在网格内)
     */
    private int[] getCellAtMouse(double mouseX, double mouseY) {
        // Uses the same geometry as m_6375_; returns {row, col} only for points inside the 77x77
        // grid.
        int panelWidth = PANEL_WIDTH;
        int panelHeight = PANEL_HEIGHT;
        int x = (this.f_96543_ - panelWidth) / 2;
        int y = (this.f_96544_ - panelHeight) / 2;
        int gridWidth = GRID_CELL_SIZE * 7;
        int startX = x + (panelWidth - gridWidth) / 2;
        int startY = y + 24;

        if (mouseX >= startX && mouseX < startX + gridWidth &&
                mouseY >= startY && mouseY < startY + gridWidth) {
            int c = (int)((mouseX - startX) / GRID_CELL_SIZE);
            int r = (int)((mouseY - startY) / GRID_CELL_SIZE);
            return new int[]{r, c};
        }
        return null;
    }

    /**
     * Tooltip 渲染增强: 悬停时额外检查配方槽位 tooltip
     */
    @Override
    public void m_280072_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 配方槽位 tooltip
        if (cacheValid && cachedSkillLevel >= 2) {
            // 优先检查鼠标是否在已记录的配方槽位内
            for (java.util.Map.Entry<Integer, int[]> entry : recipeSlotBounds.entrySet()) {
                // Recipe slot tooltips take priority; the first matching slot ends the method.
                int[] bounds = entry.getValue();
                if (mouseX >= bounds[0] && mouseX < bounds[2] && mouseY >= bounds[1] && mouseY < bounds[3]) {
                    com.aldeto.mod.core.block.recipe.ForgingRecipe recipe = recipeSlotRecipes.get(entry.getKey());
                    if (recipe != null) {
                        net.minecraft.world.item.ItemStack result = recipe.m_8043_(
                                net.minecraft.client.Minecraft.m_91087_().f_91073_.m_9598_());
                        // A recipe whose result is empty falls back to showing its id as plain
                        // text.
                        if (!result.m_41619_()) {
                            guiGraphics.m_280153_(this.f_96547_, result, mouseX, mouseY);
                        } else {
                            net.minecraft.network.chat.Component name =
                                    net.minecraft.network.chat.Component.m_237113_(recipe.m_6423_().toString());
                            guiGraphics.m_280557_(this.f_96547_, name, mouseX, mouseY);
                        }
                        return;
                    }
                }
            }
        }
        // 其余情况交给原版 tooltip
        super.m_280072_(guiGraphics, mouseX, mouseY);
    }
}
