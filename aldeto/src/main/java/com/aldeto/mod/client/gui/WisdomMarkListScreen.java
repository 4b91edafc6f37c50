/*
 * Shows the local player's marked entities as a table of name and type, dimension, and last known
 * coordinates. Seven rows are visible at a time, a scroll bar appears when there are more, and a
 * right-click on a row removes that mark. The list is a snapshot copied from the player's spider
 * data when the shared instance is built or reopened through open(). Removing a row sends a packet
 * to the server and drops the entry locally without reloading. Drawing, clicking and wheel
 * scrolling each work out the same centred panel origin from the screen size and share
 * scrollOffset, so the row layout in drawing and in click handling must stay in step.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.RemoveWisdomMarkPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Mark List screen with a table layout.
 */
public class WisdomMarkListScreen extends Screen {

    /**
     * A single cached screen is reused across openings, so the scroll position survives; open()
     * reloads its marks instead of building a new screen.
     */
    private static WisdomMarkListScreen INSTANCE;
    /**
     * Holds the marks in the map's iteration order; the list index of a visible row is
     * scrollOffset plus that row's position on screen.
     */
    private final List<MarkedEntity> marks = new ArrayList<>();
    /**
     * Index of the first visible mark, kept between 0 and marks.size() - 7, or at 0 when there are
     * seven marks or fewer.
     */
    private int scrollOffset = 0;
    private static final int ENTRIES_PER_PAGE = 7;
    private static final int ENTRY_HEIGHT = 24;
    
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 240;
    
    private Button closeButton;

    public WisdomMarkListScreen() {
        super(Component.m_237113_("Mark List"));
        loadMarks();
    }

    /**
     * Replaces the snapshot with every value of the player's marked-entity map; the list stays
     * empty when there is no client player or no spider data.
     */
    private void loadMarks() {
        marks.clear();
        // The screen's own minecraft field is only set once the screen is initialised
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null) {
            PlayerSpiderData data = SpiderCapability.get(mc.f_91074_);
            if (data != null) {
                Map<UUID, MarkedEntity> markedEntities = data.getMarkedEntities();
                marks.addAll(markedEntities.values());
            }
        }
    }

    /**
     * On reuse, the scroll offset is clamped to the reloaded list. With an offset of 5 and 9
     * marks, min(5, 2) gives 2. With 3 marks, min(5, -4) gives -4, and max(0, ...) raises that to
     * 0.
     */
    public static void open() {
        if (INSTANCE != null) {
            INSTANCE.loadMarks();
            INSTANCE.scrollOffset = Math.max(0, Math.min(INSTANCE.scrollOffset, INSTANCE.marks.size() - ENTRIES_PER_PAGE));
        } else {
            INSTANCE = new WisdomMarkListScreen();
        }
        
        // Switches screens only when no mark list screen is showing, so calling open() while it is
        // displayed just refreshes its data and offset.
        if (Minecraft.m_91087_().f_91080_ == null || !(Minecraft.m_91087_().f_91080_ instanceof WisdomMarkListScreen)) {
            Minecraft.m_91087_().m_91152_(INSTANCE);
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.m_169413_();

        // Centres the panel with integer division: a width of 427 gives (427 - 340) / 2 = 43.
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;

        // Close Button
        this.closeButton = Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(x + PANEL_W / 2 - 40, y + PANEL_H - 28, 80, 20)
                .m_253136_();
        this.m_142416_(this.closeButton);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;

        // Background Overlay
        graphics.m_280509_(x, y, x + PANEL_W, y + PANEL_H, 0xDD11111E);
        
        // Inner Frame
        graphics.m_280509_(x + 2, y + 2, x + PANEL_W - 2, y + PANEL_H - 2, 0xEE080812);
        
        // Outer Border Accent
        int borderCol = 0xFF7A5CFF;
        graphics.m_280509_(x, y, x + PANEL_W, y + 1, borderCol);
        graphics.m_280509_(x, y + PANEL_H - 1, x + PANEL_W, y + PANEL_H, borderCol);
        graphics.m_280509_(x, y, x + 1, y + PANEL_H, borderCol);
        graphics.m_280509_(x + PANEL_W - 1, y, x + PANEL_W, y + PANEL_H, borderCol);

        // --- Header Section ---
        graphics.m_280614_(f_96547_, 
            Component.m_237113_("Marked Entities")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), 
            x + 14, y + 12, 0xFFFFFF, true);

        // The "/10" is fixed text and is not computed from the marks.
        String subtitle = "(" + marks.size() + "/10 marks)";
        graphics.m_280614_(f_96547_, Component.m_237113_(subtitle).m_130940_(ChatFormatting.GRAY),
                x + 135, y + 13, 0xFFFFFF, true);

        // --- Column Headers ---
        int nameColX = x + 14;
        int dimColX  = x + 125;
        int posColX  = x + 220;
        int maxTextWidth = 100;

        int headerY = y + 34;
        graphics.m_280430_(f_96547_, Component.m_237113_("Name").m_130940_(ChatFormatting.YELLOW), nameColX, headerY, 0xFFFFFF);
        graphics.m_280430_(f_96547_, Component.m_237113_("Dimension").m_130940_(ChatFormatting.YELLOW), dimColX, headerY, 0xFFFFFF);
        graphics.m_280430_(f_96547_, Component.m_237113_("Coordinates").m_130940_(ChatFormatting.YELLOW), posColX, headerY, 0xFFFFFF);
        
        // Header Underline
        graphics.m_280509_(x + 8, headerY + 11, x + PANEL_W - 8, headerY + 12, 0xFF7A5CFF);

        // --- Mark Entry List ---
        int entryStartY = y + 50;
        // Number of rows drawn this frame: at most seven, fewer on the last page. For example, 9
        // marks at offset 2 gives min(7, 7) = 7, and 3 marks at offset 0 gives 3. With no marks
        // the result is zero or less, so the loop does not run.
        int maxVisible = Math.min(ENTRIES_PER_PAGE, marks.size() - scrollOffset);
        int hoveredEntryIndex = -1;

        for (int i = 0; i < maxVisible; i++) {
            int index = scrollOffset + i;
            if (index < 0 || index >= marks.size()) continue;

            MarkedEntity mark = marks.get(index);
            int entryY = entryStartY + (i * ENTRY_HEIGHT);
            
            // Hover row detection
            boolean isHovered = mouseX >= x + 8 && mouseX <= x + PANEL_W - 16 && mouseY >= entryY && mouseY <= entryY + ENTRY_HEIGHT;
            // The hover test includes the bottom edge, so a pixel on the line between two rows
            // matches both; the later row sets hoveredEntryIndex last and wins.
            if (isHovered) {
                graphics.m_280509_(x + 8, entryY, x + PANEL_W - 16, entryY + ENTRY_HEIGHT, 0x25FFFFFF);
                hoveredEntryIndex = index;
            }

            // Name & Type
            String name = f_96547_.m_92834_(mark.displayName(), maxTextWidth);
            // The trimmed text is shorter only when the full name is wider than 100 px. The
            // ellipsis is added after trimming, so a shortened name can extend past that width.
            if (name.length() < mark.displayName().length()) name += "...";
            graphics.m_280430_(f_96547_, Component.m_237113_(name).m_130940_(ChatFormatting.WHITE), nameColX, entryY + 3, 0xFFFFFF);
            
            String type = f_96547_.m_92834_(mark.type().name(), maxTextWidth);
            if (type.length() < mark.type().name().length()) type += "...";
            graphics.m_280430_(f_96547_, Component.m_237113_(type).m_130940_(ChatFormatting.DARK_GRAY), nameColX, entryY + 13, 0xFFFFFF);

            // Dimension
            String dimension = getDimensionName(mark.dimension());
            // The colour is picked from the display label produced above, not from the dimension
            // key.
            graphics.m_280430_(f_96547_, Component.m_237113_(dimension).m_130940_(getDimensionFormat(dimension)), dimColX, entryY + 8, 0xFFFFFF);

            // Coordinates
            BlockPos lastPos = mark.getLastKnownPosition();
            String coordText = String.format("%d, %d, %d", lastPos.m_123341_(), lastPos.m_123342_(), lastPos.m_123343_());
            graphics.m_280430_(f_96547_, Component.m_237113_(coordText).m_130940_(ChatFormatting.GRAY), posColX, entryY + 8, 0xFFFFFF);
        }

        // --- Integrated Scroll Bar ---
        if (marks.size() > ENTRIES_PER_PAGE) {
            int scrollBarX = x + PANEL_W - 12;
            int scrollBarY = entryStartY;
            int scrollBarH = ENTRIES_PER_PAGE * ENTRY_HEIGHT;
            
            // Track
            graphics.m_280509_(scrollBarX, scrollBarY, scrollBarX + 4, scrollBarY + scrollBarH, 0x22FFFFFF);
            
            // The thumb height is the 168 px track (7 × 24) scaled by the visible fraction, with a
            // floor of 15 px. With 14 marks: 168 × 7 / 14 = 84. With 100 marks: 11 by integer
            // division, raised to 15.
            int thumbH = Math.max(15, (scrollBarH * ENTRIES_PER_PAGE) / marks.size());
            int maxOffset = marks.size() - ENTRIES_PER_PAGE;
            // maxOffset is at least 1 here because there are more than seven marks, so the
            // division is defined. With 14 marks, offset 3 and thumb 84: 3 × (168 - 84) / 7 = 36
            // px below the track top.
            int thumbY = scrollBarY + (scrollOffset * (scrollBarH - thumbH)) / maxOffset;
            
            // Accent Thumb
            graphics.m_280509_(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbH, 0xFF7A5CFF);
        }

        // --- Footer Information ---
        String instructions = "Right-click an entry to unmark it.";
        graphics.m_280614_(f_96547_, Component.m_237113_(instructions).m_130940_(ChatFormatting.DARK_GRAY), x + 14, y + PANEL_H - 22, 0xFFFFFF, false);

        // --- Render Widgets ---
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        // --- Tooltip ---
        if (hoveredEntryIndex != -1) {
            // The tooltip is built after the widgets are drawn, so it appears on top of them, and
            // it is shown only while a row is hovered.
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.m_237113_("Right-Click")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(" to remove this mark.").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
            graphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        }
    }

    /**
     * A right-click on a filled row removes that mark. A click with any button on the scroll bar
     * column jumps the offset. Every other click goes to the default handling.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int entryStartY = y + 50;

        // Right-click removal
        if (button == 1 && mouseX >= x + 8 && mouseX <= x + PANEL_W - 16) {
            // The top edge is inclusive and the bottom edge exclusive, covering exactly seven
            // rows. The index is floor((mouseY - entryStartY) / 24) + scrollOffset: a click 30 px
            // below the first row at offset 2 gives 1 + 2 = 3.
            if (mouseY >= entryStartY && mouseY < entryStartY + (ENTRIES_PER_PAGE * ENTRY_HEIGHT)) {
                int entryIndex = (int) ((mouseY - entryStartY) / (double) ENTRY_HEIGHT) + scrollOffset;
                // A click on an empty row of the last page falls through to the scroll bar check
                // and the default handler.
                if (entryIndex >= 0 && entryIndex < marks.size()) {
                    MarkedEntity mark = marks.get(entryIndex);
                    removeMark(mark.uuid());
                    return true;
                }
            }
        }
        
        // Clicking the scroll bar jumps to that position
        if (marks.size() > ENTRIES_PER_PAGE) {
            int scrollBarX = x + PANEL_W - 12;
            int scrollBarY = entryStartY;
            int scrollBarH = ENTRIES_PER_PAGE * ENTRY_HEIGHT;
            // The hit area is 6 px wide, while the track is drawn 4 px wide.
            if (mouseX >= scrollBarX && mouseX <= scrollBarX + 6 &&
                mouseY >= scrollBarY && mouseY <= scrollBarY + scrollBarH) {
                int maxOffset = marks.size() - ENTRIES_PER_PAGE;
                // The offset is the click's fraction of the track times maxOffset, truncated.
                // Clicking 84 px down a 168 px track with maxOffset 7 gives 0.5 × 7 = 3.5, which
                // becomes 3.
                float ratio = (float)(mouseY - scrollBarY) / (float)scrollBarH;
                scrollOffset = Math.max(0, Math.min(maxOffset, (int)(ratio * maxOffset)));
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Each wheel event moves exactly one row, whatever the size of delta, and the event is always
     * reported as handled.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxOffset = Math.max(0, marks.size() - ENTRIES_PER_PAGE);
        if (delta > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (delta < 0) {
            scrollOffset = Math.min(maxOffset, scrollOffset + 1);
        }
        return true;
    }

    /**
     * Runs only while a client player exists. The packet is sent and the entry is dropped locally
     * at once, without waiting for the server. The offset is then clamped: 8 marks at offset 1
     * become 7 marks, and min(1, 0) gives 0.
     */
    private void removeMark(UUID uuid) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            NetworkManager.INSTANCE.sendToServer(
                new RemoveWisdomMarkPacket(uuid));
            marks.removeIf(m -> m.uuid().equals(uuid));
            scrollOffset = Math.max(0, Math.min(scrollOffset, marks.size() - ENTRIES_PER_PAGE));
        }
    }

    /**
     * The three built-in dimension keys are compared by reference. For any other key, the path of
     * its location is tested by substring, and the path itself is returned if nothing matches.
     */
    private String getDimensionName(ResourceKey<Level> dimension) {
        if (dimension == Level.f_46428_) return "Overworld";
        else if (dimension == Level.f_46429_) return "Nether";
        else if (dimension == Level.f_46430_) return "End";
        else if (dimension != null) {
            String id = dimension.m_135782_().m_135815_();
            if (id.contains("labyrinth") || id.contains("elroe")) return "Great Elroe Labyrinth";
            if (id.contains("ruins")) return "Ruins";
            return id;
        }
        return "Unknown";
    }

    /**
     * The checks run in order on the label from getDimensionName and are case-sensitive, so a
     * lowercase raw path returned for an unknown dimension gets GRAY unless it contains one of
     * these capitalised words.
     */
    private ChatFormatting getDimensionFormat(String dimension) {
        if (dimension.contains("Overworld")) return ChatFormatting.GREEN;
        if (dimension.contains("Nether")) return ChatFormatting.RED;
        if (dimension.contains("End")) return ChatFormatting.DARK_PURPLE;
        if (dimension.contains("Labyrinth")) return ChatFormatting.LIGHT_PURPLE;
        if (dimension.contains("Ruins")) return ChatFormatting.YELLOW;
        return ChatFormatting.GRAY;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
