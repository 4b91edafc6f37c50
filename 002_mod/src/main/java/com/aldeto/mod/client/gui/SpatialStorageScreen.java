/*
 * Draws the scrolling storage menu from the vanilla large chest texture, sized to its visible
 * rows, and turns mouse wheel movement into row offsets for the menu. It takes the visible row
 * count from the menu's total rows the same way the menu does, so slots and background line up.
 * Wheel steps change the offset one row at a time, apply it locally and send it on with the menu's
 * id. The label pass shows a position indicator only when the storage has more rows than fit.
 */
package com.aldeto.mod.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * 空间存储容器界面
 */
public class SpatialStorageScreen extends AbstractContainerScreen<SpatialStorageMenu> {
    // 使用原版大箱子纹理
    private static final ResourceLocation CHEST_TEXTURE = new ResourceLocation("textures/gui/container/generic_54.png");
    private final int visibleRows;

    public SpatialStorageScreen(SpatialStorageMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.f_97726_ = 176; // 宽度固定
        // Must match the menu's visibleRows rule, or the slot positions and the drawn grid would
        // disagree.
        this.visibleRows = Math.min(menu.getTotalRows(), 6); // 最大显示6行
        // 高度：顶部标签17px + 容器高度 + 玩家背包区96px
        this.f_97727_ = 17 + visibleRows * 18 + 96;
        // 玩家标签紧贴背包上方，间隙2px
        this.f_97731_ = 17 + visibleRows * 18 + 2;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // 标题居中
        this.f_97728_ = (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (f_97732_.getMaxScrollRows() > 0) {
            int currentOffset = f_97732_.getScrollRowOffset();
            // Each wheel event moves at most one row whatever its size, and a positive delta moves
            // toward row 0.
            int newOffset = currentOffset - (int) Math.signum(delta);

            // When the menu clamps at an end, newOffset is still sent; the menu clamps the id
            // again on the receiving side.
            if (newOffset != currentOffset) {
                this.f_97732_.setScrollRowOffset(newOffset);

                // 通知服务端同步滚动偏移
                if (this.f_96541_.f_91072_ != null) {
                    // newOffset is passed as the id, which the menu's button override reads as a
                    // row offset.
                    this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, newOffset);
                }
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        // 1. 顶部标签渲染 (0-17px)
        guiGraphics.m_280218_(CHEST_TEXTURE, x, y, 0, 0, this.f_97726_, 17);
        // 2. 容器中间渲染
        int totalGridHeight = visibleRows * 18;
        // The grid is taken from the texture starting at v = 17 and cut after visibleRows*18 px,
        // while the inventory part is always taken from v = 125, the end of a six-row grid, so
        // fewer rows just shorten the middle.
        guiGraphics.m_280218_(CHEST_TEXTURE, x, y + 17, 0, 17, this.f_97726_, totalGridHeight);
        // 3. 底部玩家背包渲染 (原版固定96px)
        guiGraphics.m_280218_(CHEST_TEXTURE, x, y + 17 + totalGridHeight, 0, 125, this.f_97726_, 96);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * 每个客户端tick调用菜单的同步钩子
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (this.f_97732_ != null) {
            this.f_97732_.syncFromPlayerData();
        }
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 1. 顶部标题（居中，深灰色）
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, 6, 0x404040, false);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);
        // 2. 滚动指示器（右上角显示）
        if (f_97732_.getMaxScrollRows() > 0) {
            int current = f_97732_.getScrollRowOffset() + 1;
            // Counts window positions, not rows: 10 total rows with 6 visible gives 5 positions,
            // and offset 2 shows as 3/5.
            int total = f_97732_.getTotalRows() - visibleRows + 1;
            String scrollIndicator = current + "/" + total;
            // Right-aligned with an 8 px margin, on the same line as the title.
            guiGraphics.m_280056_(this.f_96547_, scrollIndicator, this.f_97726_ - this.f_96547_.m_92895_(scrollIndicator) - 8, 6, 0x00AAAA, false);
        }
    }
}
