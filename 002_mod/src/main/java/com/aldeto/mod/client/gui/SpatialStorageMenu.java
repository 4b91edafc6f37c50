/*
 * Keeps a full storage list of totalRows*9 stacks for one player, but shows at most six rows of it
 * as real slots, followed by 27 inventory slots and 9 hotbar slots. The constructor fills the
 * backing list from the player's spider data and shows the window at offset 0. Every change to the
 * window, every quick move and every scroll writes the window back into the backing list, and
 * scrolling then refills the window from the new offset. On close, the backing list is handed back
 * to the player data.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.MenuTypeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 空间存储容器菜单
 * 特性：预分配完整数据，UI仅展示当前滚动窗口内的行
 */
public class SpatialStorageMenu extends AbstractContainerMenu {
    private final Player player;
    /**
     * Any value of zero or less is replaced by 6, so a menu always has between one and six visible
     * rows.
     */
    private final int totalRows;
    private final int storageSlotCount;
    private final int visibleRows; // 最多6行

    private final SimpleContainer storageContainer; // 当前可见窗口的物品容器
    /**
     * Holds storageSlotCount entries once loaded; stays empty when the player has no spider data,
     * in which case the window shows only empty stacks and saves write nothing.
     */
    private final List<ItemStack> backingStorageItems = new ArrayList<>(); // 全部行的后备数据
    /**
     * Counted in rows, not slots: the first shown backing index is scrollRowOffset*9.
     */
    private int scrollRowOffset = 0; // 当前滚动偏移量（0~(totalRows-visibleRows)）

    /**
     * 客户端构造（从网络缓冲读取总行数）
     */
    public SpatialStorageMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        // A missing buffer falls back to 6 rows, so both sides agree on the default.
        this(containerId, playerInv, buf != null ? buf.readInt() : 6);
    }

    /**
     * 服务端构造
     */
    public SpatialStorageMenu(int containerId, Inventory playerInv, int totalRows) {
        super(MenuTypeRegistry.SPATIAL_STORAGE_MENU.get(), containerId);
        this.totalRows = totalRows > 0 ? totalRows : 6;
        // For example, totalRows 10 gives 6 visible rows, 90 backing slots and a maximum offset of
        // 4.
        this.visibleRows = Math.min(this.totalRows, 6); // 最多6行可见
        this.storageSlotCount = this.totalRows * 9;
        this.player = playerInv.f_35978_;

        // 仅创建可见行槽位的Container（UI显示用）
        this.storageContainer = new SimpleContainer(this.visibleRows * 9);

        // 绑定容器槽位
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < 9; col++) {
                // Window slot indices run 0 to visibleRows*9-1 in row order, and they are the
                // first slots in the menu list, which the quick-move range split relies on.
                this.m_38897_(new Slot(storageContainer, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }

        // 绑定玩家背包槽位
        int playerInventoryTop = 17 + visibleRows * 18 + 15;
        // The player grid starts 15 px below the storage grid; with 6 rows that is 17+108+15 =
        // 140, and the hotbar row sits 58 px lower at 198.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, playerInventoryTop + row * 18));
            }
        }

        // 绑定玩家快捷栏
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, playerInventoryTop + 58));
        }

        // 初始化加载数据
        initialLoadData();
    }

    // 公开查询方法（Screen用）
    public int getTotalRows() { return totalRows; }
    public int getScrollRowOffset() { return scrollRowOffset; }
    public int getMaxScrollRows() { return Math.max(0, totalRows - visibleRows); }
    public int getVisibleRowCount() { return visibleRows; }

    /**
     * 初始化加载：将Capability数据加载到全量后备列表，并显示当前窗口
     */
    private void initialLoadData() {
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderData;
            List<ItemStack> savedItems = data.getSpatialStorageItems();
            // Missing saved entries are padded with empty stacks, and saved entries beyond
            // storageSlotCount are dropped, so the list length always equals storageSlotCount.
            this.backingStorageItems.clear();

            // 为全部行预分配数据，确保覆盖所有滚动窗口
            for (int i = 0; i < storageSlotCount; i++) {
                ItemStack stack = i < savedItems.size()
                        ? savedItems.get(i).m_41777_()
                        : ItemStack.f_41583_;
                backingStorageItems.add(stack);
            }

            updateVisibleSlots(); // 初始显示首个窗口
        });
    }

    /**
     * 核心：将当前窗口的后备数据复制到可见槽位
     */
    public void updateVisibleSlots() {
        int startIdx = scrollRowOffset * 9;
        int visibleSlots = visibleRows * 9;

        for (int i = 0; i < visibleSlots; i++) {
            int backingIdx = startIdx + i;
            // Indices past the backing list show as empty instead of failing.
            ItemStack stack = backingIdx < backingStorageItems.size()
                    ? backingStorageItems.get(backingIdx)
                    : ItemStack.f_41583_;

            // 复制到容器用于显示
            storageContainer.m_6836_(i, stack.m_41777_());
        }
    }

    /**
     * 保存当前显示行到后备数组
     */
    public void saveVisibleSlotsToBacking() {
        int startIdx = scrollRowOffset * 9;
        int visibleSlots = visibleRows * 9;

        for (int i = 0; i < visibleSlots; i++) {
            int backingIdx = startIdx + i;
            // The bound check keeps a short or empty backing list from growing or throwing.
            if (backingIdx < backingStorageItems.size()) {
                backingStorageItems.set(backingIdx, storageContainer.m_8020_(i).m_41777_());
            }
        }
    }

    /**
     * 滚动逻辑：保存当前窗口后切换行号并重新填充可见槽位
     */
    public void setScrollRowOffset(int offset) {
        int maxScroll = getMaxScrollRows();
        // Out-of-range offsets are clamped; at either end the request becomes the current offset
        // and nothing happens.
        if (offset < 0) offset = 0;
        if (offset > maxScroll) offset = maxScroll;

        if (this.scrollRowOffset != offset) {
            // Saving must happen before the offset changes, otherwise the current window would be
            // written over the rows of the new offset.
            saveVisibleSlotsToBacking(); // 切换前保存当前行
            this.scrollRowOffset = offset;
            updateVisibleSlots();        // 更新显示行

            if (player != null) {
                this.m_150429_();
            }

            this.m_38946_();
        }
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // Only changes to the window container are written back; changes to the player inventory
        // are not copied into storage.
        if (container == this.storageContainer) {
            saveVisibleSlotsToBacking(); // 实时保存用户修改
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.player == player && player.m_6084_();
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(slotIndex);

        if (slot != null && slot.m_6657_()) {
            ItemStack slotItem = slot.m_7993_();
            itemstack = slotItem.m_41777_();

            int visibleSlots = visibleRows * 9;
            // Storage slots occupy indices below visibleSlots and player slots follow, so a stack
            // from one range is passed with the other range as its target.
            if (slotIndex < visibleSlots) {
                if (!this.m_38903_(slotItem, visibleSlots, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else {
                if (!this.m_38903_(slotItem, 0, visibleSlots, false)) {
                    return ItemStack.f_41583_;
                }
            }

            if (slotItem.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // Writes the result back at once so the moved stack is not restored on the next
            // scroll.
            saveVisibleSlotsToBacking();
        }
        return itemstack;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (player != null && !player.m_9236_().m_5776_()) {
            saveVisibleSlotsToBacking();

            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                PlayerSpiderData data = (PlayerSpiderData) spiderData;
                // A new list is passed, so later changes to this menu's backing list do not reach
                // the stored data.
                data.setSpatialStorageItems(new ArrayList<>(backingStorageItems));
                SpiderCapability.markDirty(player);
            });
        }
    }

    @Override
    public boolean m_6366_(Player player, int buttonId) {
        // The button id is read directly as a row offset and clamped, so any id is accepted and
        // the call always reports success.
        this.setScrollRowOffset(buttonId);
        return true;
    }

    // 同步钩子，当前不做任何处理
    public void syncFromPlayerData() {
    }
}
