/*
 * Lists the local player's soul marks in a scrollable panel and lets the player remove them. The
 * constructor copies the marks once from the player's SpiderCapability data into a local list.
 * That list, together with scrollOffset, drives the draw override m_88315_, the click override
 * m_6375_ and the wheel override m_6050_, which each recompute the same panel geometry from the
 * screen size. Removing a mark sends a RemoveSoulMarkPacket and drops it from the local list at
 * once, then clamps the scroll. The list is never reloaded afterwards, so changes made elsewhere
 * only show in a newly built screen.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.RemoveSoulMarkPacket;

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

public class SoulMarkListScreen extends Screen {

    /**
     * A snapshot whose order follows the iteration order of the map's values; rows are indexed
     * into it directly.
     */
    private final List<SoulMarkData> marks = new ArrayList<>();
    /**
     * Index of the first visible row, kept within [0, max(0, size - 7)] by the wheel, the
     * scrollbar click and removal.
     */
    private int scrollOffset = 0;

    private static final int ENTRIES_PER_PAGE = 7;
    /**
     * Seven rows of 22 px fill y + 43 to y + 197, just above the footer separator at y + 198.
     */
    private static final int ENTRY_HEIGHT = 22;
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 230;

    // Panel colors
    private static final int BG_BORDER_COLOR = 0xFF7A5CFF;
    /**
     * ARGB values; the high alpha byte keeps the gradient nearly opaque.
     */
    private static final int BG_TOP_COLOR = 0xF012101F;
    private static final int BG_BOTTOM_COLOR = 0xF008070E;
    private static final int HEADER_BORDER = 0x447A5CFF;

    public SoulMarkListScreen() {
        super(Component.m_237113_("Soul Marks"));
        // Marks are read here, once per instance, and not in the setup method.
        loadMarks();
    }

    /**
     * Leaves the list empty when there is no player or no capability data, which makes the draw
     * method show the empty-state message.
     */
    private void loadMarks() {
        this.marks.clear();
        if (Minecraft.m_91087_().f_91074_ != null) {
            PlayerSpiderData data = SpiderCapability.get(Minecraft.m_91087_().f_91074_);
            if (data != null) {
                Map<UUID, SoulMarkData> soulMarks = data.getSoulMarks();
                marks.addAll(soulMarks.values());
            }
        }
    }

    public static void open() {
        // Builds a fresh screen each time, so opening it always reads the current marks.
        Minecraft.m_91087_().m_91152_(new SoulMarkListScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.m_169413_(); // Remove widgets from any previous init

        // Centres the panel; for example, a height of 480 gives y = (480 - 230) / 2 = 125.
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;

        // Add a footer Close button centered at the bottom
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> {
                    // The button is placed at x + 130, 80 px wide, so it is centred on x + 170;
                    // vertically it sits at y + 204.
                    this.m_7379_();
                })
                .m_252987_(x + (PANEL_W / 2) - 40, y + PANEL_H - 26, 80, 18)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;

        // 1. Draw Background Panel with Gradient Fill
        graphics.m_280024_(x, y, x + PANEL_W, y + PANEL_H, BG_TOP_COLOR, BG_BOTTOM_COLOR);
        // The border is drawn after the gradient so it stays on top.
        graphics.m_280637_(x, y, PANEL_W, PANEL_H, BG_BORDER_COLOR); // Panel border

        // 2. Draw Header Title and Counter
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Soul Marks")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), x + 14, y + 10, 0xFFFFFF, true);

        // The "/ 10" part is fixed text and does not depend on any value here.
        String subtitle = marks.size() + " / 10";
        // The counter is right-aligned by subtracting its rendered width from x + 326.
        graphics.m_280614_(this.f_96547_, Component.m_237113_(subtitle).m_130940_(ChatFormatting.GRAY),
                x + PANEL_W - 14 - this.f_96547_.m_92895_(subtitle), y + 11, 0xFFFFFF, true);

        // 3. Draw Column Headings
        int headerY = y + 28;
        int nameColX = x + 14;
        int dimColX = x + 125;
        int distColX = x + 220;
        // The delete icon sits at x + 312; its hover and click box spans x + 310 to x + 322.
        int deleteColX = x + PANEL_W - 28;

        graphics.m_280430_(this.f_96547_, Component.m_237113_("Name").m_130940_(ChatFormatting.GOLD), nameColX, headerY, 0xFFFFFF);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Dimension").m_130940_(ChatFormatting.GOLD), dimColX, headerY, 0xFFFFFF);
        graphics.m_280430_(this.f_96547_, Component.m_237113_("Distance").m_130940_(ChatFormatting.GOLD), distColX, headerY, 0xFFFFFF);

        // Draw underline separator below column names
        graphics.m_280509_(x + 10, headerY + 11, x + PANEL_W - 10, headerY + 12, HEADER_BORDER);

        int entryStartY = y + 43;
        int hoveredEntryIndex = -1;
        boolean hoveringDeleteButton = false;

        if (!marks.isEmpty()) {
            // Rows left after the offset, capped at seven; for example, 10 marks with offset 3
            // give 7 rows.
            int maxVisible = Math.min(ENTRIES_PER_PAGE, marks.size() - scrollOffset);
            // With no player, distances are measured from the constant BlockPos.f_121853_.
            BlockPos playerPos = this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.m_20183_() : BlockPos.f_121853_;

            for (int i = 0; i < maxVisible; i++) {
                int index = scrollOffset + i;
                // Guards the list access in case the offset ever points past the end.
                if (index < 0 || index >= marks.size()) break;

                SoulMarkData mark = marks.get(index);
                int entryY = entryStartY + i * ENTRY_HEIGHT;

                // Draw cell hover background highlight
                boolean isRowHovered = mouseX >= x + 8 && mouseX <= x + PANEL_W - 18 &&
                        mouseY >= entryY && mouseY < entryY + ENTRY_HEIGHT;

                // Counted only inside the row-hover branch below, so the delete hint appears only
                // while the row itself is hovered.
                boolean isDeleteHovered = mouseX >= deleteColX - 2 && mouseX <= deleteColX + 10 &&
                        mouseY >= entryY + 2 && mouseY <= entryY + 14;

                if (isRowHovered) {
                    graphics.m_280509_(x + 8, entryY, x + PANEL_W - 18, entryY + ENTRY_HEIGHT - 1, 0x1AFFFFFF); // Subtle highlight
                    // Remembered so the tooltip can be drawn after super, on top of the buttons.
                    hoveredEntryIndex = index;

                    if (isDeleteHovered) {
                        hoveringDeleteButton = true;
                    }
                }

                // Column 1: Mark Name
                String name = this.f_96547_.m_92834_(mark.displayName(), 100);
                // m_92834_ limits the name to 100 px of width; an ellipsis is added only when that
                // shortened it.
                if (name.length() < mark.displayName().length()) {
                    name = name + "…";
                }
                graphics.m_280430_(this.f_96547_, Component.m_237113_(name).m_130940_(ChatFormatting.WHITE), nameColX, entryY + 4, 0xFFFFFF);

                // Column 2: Target Dimension
                String dimension = getDimensionName(mark.dimension());
                // The colour is chosen from the display name, not from the key.
                graphics.m_280430_(this.f_96547_, Component.m_237113_(dimension).m_130940_(getDimensionFormat(dimension)), dimColX, entryY + 4, 0xFFFFFF);

                // Column 3: Dynamic Range
                double distance = mark.distanceTo(playerPos);
                String distText = String.format("%.1fm", distance);
                // Up to 64 is green, up to 256 is yellow, and anything beyond is red; for example,
                // 100.0 gives yellow.
                ChatFormatting distColor = distance <= 64.0 ? ChatFormatting.GREEN :
                        distance <= 256.0 ? ChatFormatting.YELLOW : ChatFormatting.RED;
                graphics.m_280430_(this.f_96547_, Component.m_237113_(distText).m_130940_(distColor), distColX, entryY + 4, 0xFFFFFF);

                // Column 4: Delete 'X' Button
                ChatFormatting deleteStyle = isDeleteHovered ? ChatFormatting.RED : ChatFormatting.DARK_GRAY;
                graphics.m_280430_(this.f_96547_, Component.m_237113_("✖").m_130940_(deleteStyle), deleteColX, entryY + 4, 0xFFFFFF);
            }
        } else {
            graphics.m_280653_(this.f_96547_, Component.m_237113_("No active Soul Marks found.")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                    x + PANEL_W / 2, entryStartY + 40, 0xFFFFFF);
        }

        // 4. Minimalist Scrollbar Bar Track
        if (marks.size() > ENTRIES_PER_PAGE) {
            int scrollBarX = x + PANEL_W - 12;
            int scrollBarY = entryStartY;
            // Only reached when there are more than seven marks, so maxScroll is at least 1 and
            // the division below cannot be by zero.
            int scrollBarH = 152;
            int maxScroll = marks.size() - ENTRIES_PER_PAGE;

            // Scale thumb size and position
            int thumbH = Math.max(12, scrollBarH * ENTRIES_PER_PAGE / marks.size());
            // Example with 14 marks: thumbH = max(12, 152 * 7 / 14) = 76 and maxScroll = 7, so
            // offset 7 puts the thumb at +76, ending at the track bottom.
            int thumbY = scrollBarY + scrollOffset * (scrollBarH - thumbH) / maxScroll;

            // Draw track line
            graphics.m_280509_(scrollBarX, scrollBarY, scrollBarX + 3, scrollBarY + scrollBarH, 0x22FFFFFF);
            // Draw thumb line
            graphics.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, BG_BORDER_COLOR);
        }

        // 5. Instruction Text at Bottom
        graphics.m_280509_(x + 10, y + PANEL_H - 32, x + PANEL_W - 10, y + PANEL_H - 31, HEADER_BORDER);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Right-click or press ✖ to unmark.")
                .m_130940_(ChatFormatting.DARK_GRAY), x + 14, y + PANEL_H - 22, 0xFFFFFF, false);

        // Drawn after the panel so the Close button covers it, and before the tooltip so the
        // tooltip covers everything.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // 6. Tooltip Decorations
        if (hoveredEntryIndex != -1) {
            List<Component> tooltip = new ArrayList<>();
            // The delete hint replaces the generic right-click hint only while the X is hovered.
            if (hoveringDeleteButton) {
                tooltip.add(Component.m_237113_("Remove Soul Mark").m_130940_(ChatFormatting.RED));
            } else {
                tooltip.add(Component.m_237113_("Right-click").m_130940_(ChatFormatting.RED)
                        .m_7220_(Component.m_237113_(" to remove this mark.").m_130940_(ChatFormatting.GRAY)));
            }
            graphics.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
        }
    }

    /**
     * A right-click anywhere on a row removes it, and so does a left-click on its X. Failing that,
     * a click on the scrollbar jumps the scroll; everything else goes to super.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int entryStartY = y + 43;
        int deleteColX = x + PANEL_W - 28;

        if (mouseX >= x + 8 && mouseX <= x + PANEL_W - 18 &&
                mouseY >= entryStartY && mouseY < entryStartY + ENTRIES_PER_PAGE * ENTRY_HEIGHT) {

            // Truncating division picks the row; a click 50 px below entryStartY is on row 2 of
            // the page.
            int indexOnPage = (int) ((mouseY - entryStartY) / ENTRY_HEIGHT);
            int entryIndex = indexOnPage + scrollOffset;

            // Clicks on empty rows of a short page fall through to the checks below.
            if (entryIndex >= 0 && entryIndex < marks.size()) {
                boolean isDeleteClick = mouseX >= deleteColX - 2 && mouseX <= deleteColX + 10;

                // Removal Action: right-click the entry line, or left-click the delete 'X' icon
                if (button == 1 || (button == 0 && isDeleteClick)) {
                    SoulMarkData mark = marks.get(entryIndex);
                    removeMark(mark.uuid());
                    return true;
                }
            }
        }

        // Jump scrollbar to the clicked position
        if (marks.size() > ENTRIES_PER_PAGE) {
            int scrollBarX = x + PANEL_W - 12;
            int scrollBarY = entryStartY;
            // This click track is 154 px, while the drawn track is 152 px.
            int scrollBarH = ENTRIES_PER_PAGE * ENTRY_HEIGHT;

            if (mouseX >= scrollBarX - 2 && mouseX <= scrollBarX + 6 &&
                    mouseY >= scrollBarY && mouseY <= scrollBarY + scrollBarH) {
                int maxScroll = Math.max(0, marks.size() - ENTRIES_PER_PAGE);
                // The click position maps linearly to the offset; a click at 77 of 154 px with 14
                // marks gives 0.5 * 7 = 3.5, which rounds to 4.
                float ratio = (float)(mouseY - scrollBarY) / scrollBarH;
                this.scrollOffset = Math.max(0, Math.min(maxScroll, Math.round(ratio * maxScroll)));
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per event whatever the size of delta, and always reports the event as
        // handled.
        int maxScroll = Math.max(0, marks.size() - ENTRIES_PER_PAGE);
        if (delta > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (delta < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        return true;
    }

    private void removeMark(UUID uuid) {
        // Without a player neither the packet nor the local removal happens.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;

        // The local list is changed right away, without waiting for any reply from the server.
        NetworkManager.INSTANCE.sendToServer(new RemoveSoulMarkPacket(uuid));

        // Optimistically clean after clicking
        marks.removeIf(m -> m.uuid().equals(uuid));

        // Keeps the page full after a removal; for example, 8 marks at offset 1 become 7, so
        // maxScroll drops to 0 and the offset follows.
        int maxScroll = Math.max(0, marks.size() - ENTRIES_PER_PAGE);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    /**
     * The three built-in keys are matched by identity. Any other key is matched by substrings of
     * its path, and both labyrinth and elroe map to one label. A null key gives "Unknown".
     */
    private String getDimensionName(ResourceKey<Level> dimension) {
        if (dimension == Level.f_46428_) return "Overworld";
        if (dimension == Level.f_46429_) return "Nether";
        if (dimension == Level.f_46430_) return "End";
        if (dimension != null) {
            // Unmatched dimensions show their raw path, without the namespace.
            String id = dimension.m_135782_().m_135815_();
            if (id.contains("labyrinth") || id.contains("elroe")) return "Elroe Labyrinth";
            if (id.contains("ruins")) return "Ruins";
            return id;
        }
        return "Unknown";
    }

    /**
     * Matching is a case-sensitive substring test on the display text, so a raw path shown as-is
     * stays GRAY unless it contains one of these words.
     */
    private ChatFormatting getDimensionFormat(String dimension) {
        if (dimension.contains("Overworld")) return ChatFormatting.GREEN;
        if (dimension.contains("Nether")) return ChatFormatting.RED;
        if (dimension.contains("End")) return ChatFormatting.DARK_PURPLE;
        if (dimension.contains("Labyrinth") || dimension.contains("Elroe")) return ChatFormatting.LIGHT_PURPLE;
        if (dimension.contains("Ruins")) return ChatFormatting.YELLOW;
        return ChatFormatting.GRAY;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
