/*
 * Backs a per-player storage grid plus a water tank and a lava tank, all sized from the row count
 * passed in. The constructor picks the grid shape and adds slots in a fixed order: four fluid
 * slots, then storage, then 27 main and 9 hotbar player slots. It then loads saved items and tank
 * levels from SpiderCapability data. Any change to a fluid slot reaches m_6199_, which turns an
 * item in an input slot into tank volume, or the reverse, and puts the result in the matching
 * output slot. On close, the items and both levels are written back to the capability.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.passive.tactile.SortableContainerMenu;
import com.aldeto.mod.data.MenuTypeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

public class SpatialStorageMenu extends AbstractContainerMenu implements SortableContainerMenu {
    /**
     * Storage columns for every row count except 3; a raw count of 3 switches the constructor to a
     * 4-row, 9-column layout.
     */
    public static final int SLOTS_PER_ROW = 12;
    /**
     * Indices into fluidContainer that are also menu slot indices 0-3, because the fluid slots are
     * added first; m_7648_ and isSortableSlot depend on that order.
     */
    public static final int SLOT_WATER_IN  = 0;
    public static final int SLOT_WATER_OUT = 1;
    public static final int SLOT_LAVA_IN   = 2;
    public static final int SLOT_LAVA_OUT  = 3;
    public static final int SPECIAL_SLOTS_COUNT = 4;

    /**
     * Volumes in mB moved per converted item, so five bottles equal one bucket.
     */
    public static final int BUCKET_VOLUME = 1000;
    public static final int BOTTLE_VOLUME = 200;

    private final Player player;
    private final int totalRows;
    private final int storageSlotCount;
    /**
     * Equals the raw row count (at least 1) and sets tank capacity, even when the shown row count
     * is changed from 3 to 4.
     */
    private final int spatialMagicLevel;

    /**
     * Tank levels live only in the menu while it is open; initialLoadData fills them and m_6877_
     * saves them.
     */
    private int waterAmount = 0;
    private int lavaAmount = 0;

    /**
     * Example: a raw row count of 6 gives 6 * 1000 = 6000 mB, and each tank gets that full amount.
     */
    public int getMaxFluidCapacity() {
        return spatialMagicLevel * BUCKET_VOLUME;
    }

    public int getWaterAmount() { return waterAmount; }

    public int getLavaAmount() { return lavaAmount; }

    /**
     * Clamps into 0..capacity, so a stored value above the current capacity is cut down, e.g. 7000
     * with capacity 6000 becomes 6000.
     */
    public void setWaterAmount(int amount) { this.waterAmount = Math.max(0, Math.min(getMaxFluidCapacity(), amount)); }

    public void setLavaAmount(int amount) { this.lavaAmount = Math.max(0, Math.min(getMaxFluidCapacity(), amount)); }

    /**
     * Holds the four fluid input and output slots; its override forwards each change to m_6199_ so
     * the conversion logic runs.
     */
    private final SimpleContainer fluidContainer = new SimpleContainer(SPECIAL_SLOTS_COUNT) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            SpatialStorageMenu.this.m_6199_(this);
        }
    };

    private final SimpleContainer storageContainer;

    /**
     * Index 0 reads water and index 1 reads lava; other indices read 0, and writes to them are
     * ignored. Writes go through the clamping setters.
     */
    private final ContainerData fluidTankData = new ContainerData() {
        @Override public int m_6413_(int index) {
            if (index == 0) return waterAmount;
            if (index == 1) return lavaAmount;
            return 0;
        }
        @Override public void m_8050_(int index, int value) {
            if (index == 0) setWaterAmount(value);
            else if (index == 1) setLavaAmount(value);
        }
        @Override public int m_6499_() { return 2; }
    };

    /**
     * A null buffer falls back to 6 rows.
     */
    public SpatialStorageMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        this(containerId, playerInv, buf != null ? buf.readInt() : 6);
    }

    public SpatialStorageMenu(int containerId, Inventory playerInv, int totalRows) {
        super(MenuTypeRegistry.SPATIAL_STORAGE_MENU.get(), containerId);

        // Values below 1 become 1, so capacity is at least 1000 mB and the grid has at least one
        // row.
        int rawRows = Math.max(1, totalRows);
        this.spatialMagicLevel = rawRows;

        // Example: raw 3 gives 4 rows of 9 = 36 slots, and raw 6 gives 6 rows of 12 = 72. The
        // screen detects the 9-wide layout by that 36-slot, 4-row pair.
        this.totalRows = rawRows == 3 ? 4 : rawRows;
        int slotsPerRow = rawRows == 3 ? 9 : SLOTS_PER_ROW;
        this.storageSlotCount = this.totalRows * slotsPerRow;

        this.player = playerInv.f_35978_;
        this.storageContainer = new SimpleContainer(storageSlotCount);

        int gridHeight = this.totalRows * 18;
        int topSlotY = 18 + 1;                      // y=19
        // Example with 6 rows: gridHeight is 108, so the bottom fluid slot sits at y = 109, level
        // with the last storage row.
        int bottomSlotY = 18 + gridHeight - 18 + 1; // 物理底部斜槽

        // 动态生成物理储罐槽位，完美对齐
        int rightTankX = slotsPerRow == 9 ? 204 : 258;

        // Must stay first and in index order so menu slots 0-3 line up with SLOT_WATER_IN through
        // SLOT_LAVA_OUT.
        this.m_38897_(createFluidSlot(fluidContainer, SLOT_WATER_IN,  9,            topSlotY));
        this.m_38897_(createFluidSlot(fluidContainer, SLOT_WATER_OUT, 9,            bottomSlotY));
        this.m_38897_(createFluidSlot(fluidContainer, SLOT_LAVA_IN,   rightTankX + 1, topSlotY));
        this.m_38897_(createFluidSlot(fluidContainer, SLOT_LAVA_OUT,  rightTankX + 1, bottomSlotY));

        int startX = 18 + 17;
        int startY = 18 + 1;
        // Storage slots take menu indices 4 through 3 + storageSlotCount, row by row.
        for (int row = 0; row < this.totalRows; row++)
            for (int col = 0; col < slotsPerRow; col++)
                this.m_38897_(new Slot(storageContainer, col + row * slotsPerRow,
                        startX + col * 18, startY + row * 18));

        int storageAreaHeight = 18 + gridHeight + 8;
        int playerInvPanelX = slotsPerRow == 9 ? 27 : 55; // 对齐居中偏移

        int playerSlotStartX = playerInvPanelX + 8 + 1;
        // Example with 6 rows: 18 + 108 + 8 + 15 = 149.
        int playerSlotStartY = storageAreaHeight + 15;
        // Inventory indices 9-35 fill three rows here, then 0-8 form the hotbar 58 px lower,
        // giving 36 player slots after storage.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9,
                        playerSlotStartX + col * 18, playerSlotStartY + row * 18));
        for (int col = 0; col < 9; col++)
            this.m_38897_(new Slot(playerInv, col,
                    playerSlotStartX + col * 18, playerSlotStartY + 58));

        this.m_38884_(fluidTankData);
        initialLoadData();
    }

    /**
     * The slot's m_6654_ override also passes its container to m_6199_, so changes made through
     * the slot itself trigger the conversion check too.
     */
    private Slot createFluidSlot(Container container, int index, int x, int y) {
        return new Slot(container, index, x, y) {
            @Override public void m_6654_() {
                super.m_6654_();
                SpatialStorageMenu.this.m_6199_(this.f_40218_);
            }
        };
    }

    public int getTotalRows() { return totalRows; }
    public int getStorageSlotCount() { return storageSlotCount; }

    /**
     * Positions past the end of the saved list get f_41583_, and saved entries beyond
     * storageSlotCount are not loaded. Levels are clamped to the current capacity. Nothing is
     * loaded if the player has no spider data.
     */
    private void initialLoadData() {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            List<ItemStack> savedItems = data.getSpatialStorageItems();
            for (int i = 0; i < storageSlotCount; i++) {
                ItemStack stack = i < savedItems.size() ? savedItems.get(i).m_41777_() : ItemStack.f_41583_;
                storageContainer.m_6836_(i, stack);
            }
            setWaterAmount(data.getSpatialStorageWaterAmount());
            setLavaAmount(data.getSpatialStorageLavaAmount());
        });
    }

    /**
     * Runs the conversion and m_38946_ only when m_5776_ is false for the player's level.
     */
    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (!player.m_9236_().m_5776_()) {
            handleFluidContainerLogic();
            m_38946_();
        }
    }

    /**
     * At most one conversion per tank per call: the first matching branch uses one input item,
     * changes the level and adds one result to the output. Example: with capacity 6000 and 5500
     * water, an f_42447_ input fails (6500 > 6000) and nothing happens, while a water bottle
     * passes (5700).
     */
    private void handleFluidContainerLogic() {
        int maxCap = getMaxFluidCapacity();

        // 探判水输入
        ItemStack waterIn  = fluidContainer.m_8020_(SLOT_WATER_IN);
        ItemStack waterOut = fluidContainer.m_8020_(SLOT_WATER_OUT);
        if (!waterIn.m_41619_()) {
            if (waterIn.m_150930_(Items.f_42447_) && waterAmount + BUCKET_VOLUME <= maxCap
                    && canOutput(waterOut, Items.f_42446_)) {
                waterIn.m_41774_(1); setWaterAmount(waterAmount + BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, new ItemStack(Items.f_42446_));
            } else if (isWaterBottle(waterIn) && waterAmount + BOTTLE_VOLUME <= maxCap
                    && canOutput(waterOut, Items.f_42590_)) {
                waterIn.m_41774_(1); setWaterAmount(waterAmount + BOTTLE_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, new ItemStack(Items.f_42590_));
            } else if (waterIn.m_150930_(Items.f_42446_) && waterAmount >= BUCKET_VOLUME
                    && canOutput(waterOut, Items.f_42447_)) {
                // Draining: an f_42446_ input with at least 1000 stored gives f_42447_.
                waterIn.m_41774_(1); setWaterAmount(waterAmount - BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, new ItemStack(Items.f_42447_));
            } else if (waterIn.m_150930_(Items.f_42590_) && waterAmount >= BOTTLE_VOLUME
                    && canOutput(waterOut, Items.f_42589_)) {
                // The result is f_42589_ with Potions.f_43599_, the same kind isWaterBottle
                // accepts, so bottles can be filled and emptied in turn.
                waterIn.m_41774_(1); setWaterAmount(waterAmount - BOTTLE_VOLUME);
                addOrMergeFluidOutput(SLOT_WATER_OUT, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_));
            }
        }

        // 熔岩输入
        ItemStack lavaIn  = fluidContainer.m_8020_(SLOT_LAVA_IN);
        ItemStack lavaOut = fluidContainer.m_8020_(SLOT_LAVA_OUT);
        // Lava has only the two bucket cases and no bottle path.
        if (!lavaIn.m_41619_()) {
            if (lavaIn.m_150930_(Items.f_42448_) && lavaAmount + BUCKET_VOLUME <= maxCap
                    && canOutput(lavaOut, Items.f_42446_)) {
                lavaIn.m_41774_(1); setLavaAmount(lavaAmount + BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_LAVA_OUT, new ItemStack(Items.f_42446_));
            } else if (lavaIn.m_150930_(Items.f_42446_) && lavaAmount >= BUCKET_VOLUME
                    && canOutput(lavaOut, Items.f_42448_)) {
                lavaIn.m_41774_(1); setLavaAmount(lavaAmount - BUCKET_VOLUME);
                addOrMergeFluidOutput(SLOT_LAVA_OUT, new ItemStack(Items.f_42448_));
            }
        }
    }

    /**
     * One unit fits if the slot is empty, or if it holds the expected item below its max stack
     * size.
     */
    private boolean canOutput(ItemStack currentOut, Item expectedItem) {
        if (currentOut.m_41619_()) return true;
        return currentOut.m_150930_(expectedItem) && currentOut.m_41613_() < currentOut.m_41741_();
    }

    private boolean isWaterBottle(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_) && PotionUtils.m_43579_(stack) == Potions.f_43599_;
    }

    /**
     * An empty slot takes the result. Otherwise one is added only when m_150942_ matches the two
     * stacks.
     */
    private void addOrMergeFluidOutput(int slotIdx, ItemStack result) {
        ItemStack currentOut = fluidContainer.m_8020_(slotIdx);
        if (currentOut.m_41619_()) fluidContainer.m_6836_(slotIdx, result);
        else if (ItemStack.m_150942_(currentOut, result))
            currentOut.m_41769_(1);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid only for the player it was opened for, and only while m_6084_ holds for them.
        return this.player == player && player.m_6084_();
    }

    /**
     * Fluid and storage slots move to the player range, filling from its end. Player slots move
     * only into storage, never into fluid slots. Example with 72 storage slots: storage ends at
     * 76, and player slots run 76-111.
     */
    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(slotIndex);

        if (slot != null && slot.m_6657_()) {
            ItemStack slotItem = slot.m_7993_();
            itemstack = slotItem.m_41777_();

            int storageEnd = SPECIAL_SLOTS_COUNT + storageSlotCount;
            int playerInvEnd = storageEnd + 36;

            if (slotIndex < SPECIAL_SLOTS_COUNT) {
                if (!this.m_38903_(slotItem, storageEnd, playerInvEnd, true)) return ItemStack.f_41583_;
            } else if (slotIndex < storageEnd) {
                if (!this.m_38903_(slotItem, storageEnd, playerInvEnd, true)) return ItemStack.f_41583_;
            } else {
                if (!this.m_38903_(slotItem, SPECIAL_SLOTS_COUNT, storageEnd, false)) return ItemStack.f_41583_;
            }

            // For a fluid slot, m_6654_ also reruns the conversion.
            if (slotItem.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return itemstack;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Saves storage stacks in slot order plus both levels, then marks the data dirty.
        if (player != null && !player.m_9236_().m_5776_()) {
            List<ItemStack> saved = new ArrayList<>();
            for (int i = 0; i < storageSlotCount; i++) saved.add(storageContainer.m_8020_(i));

            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                data.setSpatialStorageItems(saved);
                data.setSpatialStorageWaterAmount(waterAmount);
                data.setSpatialStorageLavaAmount(lavaAmount);
                SpiderCapability.markDirty(player);
            });

            // 关闭 GUI 时，弹出还没加工完成的空桶或药水，防止它们卡在虚拟容器里永远消失
            this.m_150411_(player, fluidContainer);
        }
    }

    /**
     * Only the four fluid slots are left out of sorting.
     */
    @Override public boolean isSortableSlot(int slotIndex) { return slotIndex >= SPECIAL_SLOTS_COUNT; }

    public void syncFromPlayerData() { }
}
