/*
 * Holds a forging anvil's state: one inventory slot that accepts only items whose lowercased item
 * text contains "ingot", and a 7x7 grid of metal counts that players reshape before crafting.
 * Changing the slot rebuilds the grid: a centred 3x3 block of 5s when an ingot is present, all
 * zeros when it is empty. The grid edit methods (radialSpread, pushMetal, trimMetal) change cells
 * locally and, on a client level, send each changed cell to the server as an
 * UpdateForgingGridPacket. On the server, checkRecipeAndCraft compares the grid with the forging
 * recipes and crafts the first match. Inventory and grid are saved under "Inventory" and
 * "MetalGrid", and the same tag is sent to clients.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.core.block.recipe.ForgingRecipe;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.item.HammerItem;
import com.aldeto.mod.core.skill.impl.passive.ForgemanshipSkill;
import com.aldeto.mod.data.BlockEntityRegistry;
import com.aldeto.mod.data.RecipeRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.UpdateForgingGridPacket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class ForgingAnvilBlockEntity extends BlockEntity {
    // 7x7 金属分布网格
    private int[][] metalGrid = new int[7][7];

    private final ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isIngotItem(stack);
        }

        // Every slot change rebuilds the grid, including the extraction done while crafting, so
        // any shaping progress is discarded. On the server a block update with flag 3 then pushes
        // the new state to clients.
        @Override
        protected void onContentsChanged(int slot) {
            if (!getStackInSlot(0).m_41619_()) {
                resetGridToDefault();
            } else {
                clearGrid();
            }
            m_6596_();
            if (f_58857_ != null && !f_58857_.f_46443_) {
                f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            }
        }
    };

    /**
     * Returned for ITEM_HANDLER requests, and invalidated in invalidateCaps so holders drop the
     * inventory once the block entity goes away.
     */
    private final LazyOptional<IItemHandler> handlerOptional = LazyOptional.of(() -> inventory);

    public ForgingAnvilBlockEntity(BlockPos pPos, BlockState pBlockState) {
        super(BlockEntityRegistry.FORGING_ANVIL.get(), pPos, pBlockState);
    }

    public int[][] getMetalGrid() {
        return metalGrid;
    }

    /**
     * Coordinates outside 0..6 are ignored without error, and negative values are stored as 0.
     * There is no upper cap here, unlike the limit of 5 that pushMetal enforces.
     */
    public void setGridCell(int r, int c, int val) {
        if (r >= 0 && r < 7 && c >= 0 && c < 7) {
            metalGrid[r][c] = Math.max(0, val);
            m_6596_();
            if (f_58857_ != null && !f_58857_.f_46443_) {
                f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            }
        }
    }

    /**
     * Runs only on the server and returns early when the slot is empty. Temperature comes from the
     * ingot's "Temperature" NBT int, or 0 if the stack has no tag. For example, a recipe whose
     * minimum is 800 rejects an ingot at 799. Only the first recipe in the manager's list that
     * matches ingot, temperature and the exact grid is crafted.
     */
    public void checkRecipeAndCraft(Level level, ServerPlayer player) {
        if (level == null || level.f_46443_) return;

        // 1. 检查输入锭并获取温度
        ItemStack currentIngot = inventory.getStackInSlot(0);
        if (currentIngot.m_41619_()) return;

        int ingotTemp = currentIngot.m_41782_() ? currentIngot.m_41783_().m_128451_("Temperature") : 0;

        // 2. 扫描配方
        List<ForgingRecipe> recipes = level.m_7465_().m_44013_(RecipeRegistry.FORGING_TYPE.get());

        for (ForgingRecipe recipe : recipes) {
            // 检查锭和温度门槛
            if (recipe.getInputIngot().test(currentIngot) && ingotTemp >= recipe.getMinTemp()) {
                // 检查网格匹配
                if (matchesGrid(recipe.getPattern())) {
                    // 消耗锭
                    inventory.extractItem(0, 1, false);

                    // 消耗锤子耐久
                    ItemStack hammer = player.m_21205_();
                    // Durability is taken only when the main-hand item is a HammerItem. The
                    // callback reports the break for the main-hand slot.
                    if (hammer.m_41720_() instanceof HammerItem) {
                        hammer.m_41622_(1, player, (p) -> p.m_21166_(EquipmentSlot.MAINHAND));
                    }

                    // 生成产物
                    ItemStack output = recipe.m_8043_(level.m_9598_()).m_41777_();
                    // Drops the output centred on the block and one block above its base.
                    ItemEntity itemEntity = new ItemEntity(level, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.0, f_58858_.m_123343_() + 0.5, output);
                    level.m_7967_(itemEntity);

                    // 重置网格
                    if (inventory.getStackInSlot(0).m_41619_()) {
                        clearGrid();
                    } else {
                        resetGridToDefault();
                    }
                    m_6596_();
                    level.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);

                    // 发放经验
                    ForgemanshipSkill.awardCraftExp(player, SpiderCapability.getSpiderData(player).orElse(null));
                    // Stopping here means one call consumes at most one ingot and crafts at most
                    // one output.
                    break;
                }
            }
        }
    }

    /**
     * Requires exact equality in all 49 cells. A target smaller than 7x7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean matchesGrid(int[][] target) {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                if (metalGrid[r][c] != target[r][c]) return false;
            }
        }
        return true;
    }

    /**
     * Rows and columns 2 to 4 each get 5, so a fresh grid holds 45 units in total and nothing
     * anywhere else.
     */
    private void resetGridToDefault() {
        clearGrid();
        // 中心 3x3 填入 5 份金属
        for (int r = 2; r <= 4; r++) {
            for (int c = 2; c <= 4; c++) {
                metalGrid[r][c] = 5;
            }
        }
    }

    private void clearGrid() {
        metalGrid = new int[7][7];
    }

    /**
     * Copies positive pattern values as they are and leaves cells of 0 or less at 0. The pattern
     * must be at least 7x7.
     */
    public void fillGridFromPattern(int[][] pattern) {
        clearGrid();
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                if (pattern[r][c] > 0) {
                    metalGrid[r][c] = pattern[r][c];
                }
            }
        }
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Decides from the item's toString text, lowercased, so any item whose text contains "ingot"
     * in any case passes. An empty stack never passes.
     */
    public static boolean isIngotItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        String registryName = stack.m_41720_().toString().toLowerCase();
        return registryName.contains("ingot");
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return handlerOptional.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        handlerOptional.invalidate();
    }

    /**
     * Writes the grid as 49 int entries keyed cell_r_c; for example, row 3, column 4 is stored as
     * cell_3_4.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Inventory", inventory.serializeNBT());

        CompoundTag gridTag = new CompoundTag();
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                gridTag.m_128405_("cell_" + r + "_" + c, metalGrid[r][c]);
            }
        }
        tag.m_128365_("MetalGrid", gridTag);
    }

    /**
     * Cells whose key is missing from the grid tag read as 0, so a partial tag zeroes those cells.
     * The grid array is overwritten in place.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("Inventory")) {
            inventory.deserializeNBT(tag.m_128469_("Inventory"));
        }
        if (tag.m_128441_("MetalGrid")) {
            CompoundTag gridTag = tag.m_128469_("MetalGrid");
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 7; c++) {
                    metalGrid[r][c] = gridTag.m_128451_("cell_" + r + "_" + c);
                }
            }
        }
    }

    /**
     * The update tag is the full save data, so clients receive both the inventory and the grid.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    // 中心外向散布逻辑 (每个未满的相邻格分1份, 四方向)
    public void radialSpread(int r, int c) {
        if (metalGrid[r][c] <= 0) return;

        int[][] dirs = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        List<int[]> validNeighbors = new ArrayList<>();

        for (int[] d : dirs) {
            int nr = r + d[0];
            int nc = c + d[1];
            if (nr >= 0 && nr < 7 && nc >= 0 && nc < 7) {
                if (metalGrid[nr][nc] < 5) {
                    validNeighbors.add(new int[]{nr, nc});
                }
            }
        }

        if (!validNeighbors.isEmpty()) {
            int transferAmount = Math.min(metalGrid[r][c], validNeighbors.size());
            metalGrid[r][c] -= transferAmount;
            for (int i = 0; i < transferAmount; i++) {
                int[] neighbor = validNeighbors.get(i);
                metalGrid[neighbor[0]][neighbor[1]]++;
                syncAndCheckRecipe(neighbor[0], neighbor[1], metalGrid[neighbor[0]][neighbor[1]]);
            }
            syncAndCheckRecipe(r, c, metalGrid[r][c]);
        }
    }

    // 从源格向目标格推送1份金属
    public void pushMetal(int srcR, int srcC, int destR, int destC) {
        if (metalGrid[srcR][srcC] <= 0 || metalGrid[destR][destC] >= 5) return;

        metalGrid[srcR][srcC]--;
        metalGrid[destR][destC]++;

        syncAndCheckRecipe(srcR, srcC, metalGrid[srcR][srcC]);
        syncAndCheckRecipe(destR, destC, metalGrid[destR][destC]);
    }

    // 削减该格1份金属
    public void trimMetal(int r, int c) {
        if (metalGrid[r][c] <= 0) return;
        metalGrid[r][c]--;
        syncAndCheckRecipe(r, c, metalGrid[r][c]);
    }

    /**
     * No recipe check happens here. It marks the entity changed and, only on a client level, sends
     * the cell's new value to the server. On the server these edits send no block update, and
     * crafting still has to go through checkRecipeAndCraft.
     */
    private void syncAndCheckRecipe(int r, int c, int val) {
        m_6596_();
        if (f_58857_ != null && f_58857_.m_5776_()) {
            NetworkManager.INSTANCE.sendToServer(new UpdateForgingGridPacket(f_58858_, r, c, val));
        }
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        m_142466_(pkt.m_131708_());
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        m_142466_(tag);
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
