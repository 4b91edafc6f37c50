package com.aldeto.mod.client.gui.tactile;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TactileScreenHandler {

    /**
     * If a lookup fails, these getters fall back to the usual 176×166 panel centred on the
     * screen. For example, a value of 480 in (480 - 176) / 2 gives a left position of 152.
     */
    private static int getImageWidth(AbstractContainerScreen<?> screen) {
        try {
            return screen.getXSize();
        } catch (Exception e) {
            return 176;
        }
    }

    private static int getImageHeight(AbstractContainerScreen<?> screen) {
        try {
            return screen.getYSize();
        } catch (Exception e) {
            return 166;
        }
    }

    private static int getLeftPos(AbstractContainerScreen<?> screen) {
        try {
            return screen.getGuiLeft();
        } catch (Exception e) {
            return (screen.f_96543_ - 176) / 2;
        }
    }

    private static int getTopPos(AbstractContainerScreen<?> screen) {
        try {
            return screen.getGuiTop();
        } catch (Exception e) {
            return (screen.f_96544_ - 166) / 2;
        }
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        // If neither feature is unlocked, the screen gets no buttons and the lookups are skipped.
        if (!TactileClientState.hasSort() && !TactileClientState.hasQuickTransfer()) return;

        int imageWidth = getImageWidth(screen);
        int imageHeight = getImageHeight(screen);
        int leftPos = getLeftPos(screen);
        int topPos = getTopPos(screen);

        boolean isContainer = hasContainerSlots(screen);
        // The buttons sit in a column 2 px right of the panel edge.
        int rightX = leftPos + imageWidth + 2;
        int gap = 2;

        if (isContainer) {
            // Container section: buttons to the right of the panel, near the top
            int containerBtnY = topPos + 8;
            if (TactileClientState.hasSort()) {
                event.addListener(SortButton.create(rightX, containerBtnY, 1));
            }
            if (TactileClientState.hasQuickTransfer()) {
                // Each button takes 17 px plus a 2 px gap, a 19 px step, so they land at top+8,
                // top+27 and top+46.
                int slotY = containerBtnY + SortButton.BUTTON_SIZE + gap;
                event.addListener(QuickTransferButtons.createWithdrawAll(rightX, slotY));
                slotY += SortButton.BUTTON_SIZE + gap;
                event.addListener(QuickTransferButtons.createWithdrawMatch(rightX, slotY));
            }

            // Player inventory section inside container screens: right side, next to the main inventory slots
            int invBtnY = topPos + imageHeight - 82 - 18 + 27;
            if (TactileClientState.hasSort()) {
                event.addListener(SortButton.create(rightX, invBtnY, 0));
            }
            if (TactileClientState.hasQuickTransfer()) {
                int transferY = invBtnY + SortButton.BUTTON_SIZE + gap;
                event.addListener(QuickTransferButtons.createDepositAll(rightX, transferY));
                transferY += SortButton.BUTTON_SIZE + gap;
                event.addListener(QuickTransferButtons.createDepositMatch(rightX, transferY));
            }
        } else {
            // Player inventory only: a single sort button on the right side
            int invBtnY = topPos + 2 + 72; // fixed relative to top for inventory screen
            if (TactileClientState.hasSort()) {
                event.addListener(SortButton.create(rightX, invBtnY, 0));
            }
        }
    }

    private static boolean hasContainerSlots(AbstractContainerScreen<?> screen) {
        // InventoryScreen is excluded before the count is checked; otherwise only a count above
        // 36, the player's own 27 + 9 slots, counts as a container.
        if (screen instanceof InventoryScreen) return false;
        return screen.m_6262_().f_38839_.size() > 36;
    }
}
