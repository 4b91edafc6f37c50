/*
 * Shows a centered panel that lists players from a packet's entry list, each as a card with a
 * face, a name, a health bar with a status, and spawn and current positions. The constructor
 * copies the packet entries, and the setup method sorts them by name, adds a search box and a
 * close button, and rebuilds the filter. Each edit to the search box calls updateSearchFilter,
 * which replaces filteredEntries and resets scrollY. Rendering draws filteredEntries shifted by
 * scrollY and clamps it. The mouse-wheel handler changes scrollY and recomputes the list geometry
 * from the same constants, so the layout numbers must stay the same in both places.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.network.OpenStudentRosterPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Scoreboard-style student roster overlay.
 * Displays all tracked players with their spawn point, current location, and health/status.
 * Supports searching by name and scrolling through the list.
 */
public class StudentRosterScreen extends Screen {

    private static final int WIDTH = 420;
    private static final int HEIGHT = 270;
    private static final int PADDING = 12;
    /**
     * Each card takes 50 px of vertical space, but only 46 px of it is drawn, which leaves a 4 px
     * gap between cards.
     */
    private static final int ENTRY_HEIGHT = 50;

    private static final int COLOR_BG = 0xF013111C;
    private static final int COLOR_BORDER = 0xFF5B3E84;
    private static final int COLOR_PANEL = 0xAA08070D;
    private static final int COLOR_CARD_BG = 0x22FFFFFF;
    private static final int COLOR_CARD_HOVER = 0x44FFFFFF;

    private final List<PlayerEntry> allEntries;
    /**
     * Holds the entries in the order they are drawn. The constructor copies them unsorted, and the
     * setup method replaces them with the sorted list.
     */
    private List<PlayerEntry> filteredEntries;
    private EditBox searchBox;
    private Button closeButton;

    private float scrollY = 0;
    private int currentContentHeight = 0;

    public StudentRosterScreen(List<OpenStudentRosterPacket.PlayerEntry> entries) {
        super(Component.m_237113_("Student Roster"));

        this.allEntries = new ArrayList<>();
        for (OpenStudentRosterPacket.PlayerEntry e : entries) {
            allEntries.add(new PlayerEntry(e));
        }

        this.filteredEntries = new ArrayList<>(allEntries);
    }

    public static void open(List<OpenStudentRosterPacket.PlayerEntry> entries) {
        Minecraft.m_91087_().m_91152_(new StudentRosterScreen(entries));
    }

    @Override
    protected void m_7856_() {
        // Without a client or a player, no widgets are created, so searchBox and closeButton stay
        // null.
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }

        final int guiLeft = (this.f_96543_ - WIDTH) / 2;
        final int guiTop = (this.f_96544_ - HEIGHT) / 2;
        final int contentWidth = WIDTH - PADDING * 2;

        // Sorting happens here rather than in the constructor, so a repeated setup sorts again.
        // The updateSearchFilter("") call below then rebuilds filteredEntries in that sorted
        // order.
        allEntries.sort((a, b) -> a.name.compareToIgnoreCase(b.name));

        searchBox = new EditBox(this.f_96547_, guiLeft + PADDING, guiTop + 24, contentWidth, 16,
                Component.m_237113_("Search"));
        searchBox.m_257771_(Component.m_237113_("§7Search players by name..."));
        searchBox.m_94151_(this::updateSearchFilter);
        searchBox.m_94182_(true);
        this.m_142416_(searchBox);

        int btnW = 90;
        int btnH = 18;
        closeButton = Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_((this.f_96543_ - btnW) / 2, guiTop + HEIGHT - btnH - 6, btnW, btnH)
                .m_253136_();
        this.m_142416_(closeButton);

        updateSearchFilter("");
    }

    private void updateSearchFilter(String query) {
        // The match is a case-insensitive substring test, so "ali" matches "Alice" and "Kalina". A
        // blank or whitespace-only query restores the full list.
        String filter = query.trim().toLowerCase();

        if (filter.isEmpty()) {
            filteredEntries = new ArrayList<>(allEntries);
        } else {
            filteredEntries = new ArrayList<>();
            for (PlayerEntry entry : allEntries) {
                if (entry.name.toLowerCase().contains(filter)) {
                    filteredEntries.add(entry);
                }
            }
        }

        // Resetting the scroll keeps a short filtered list from starting off-screen after
        // scrolling through a longer one.
        scrollY = 0;
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        m_280273_(gfx);

        final int guiLeft = (this.f_96543_ - WIDTH) / 2;
        final int guiTop = (this.f_96544_ - HEIGHT) / 2;
        final int contentWidth = WIDTH - PADDING * 2;

        gfx.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG);
        drawOutline(gfx, guiLeft, guiTop, WIDTH, HEIGHT, COLOR_BORDER);

        gfx.m_280653_(this.f_96547_,
                Component.m_237113_("§lStudent Roster §7(" + filteredEntries.size() + ")"),
                this.f_96543_ / 2,
                guiTop + 8,
                0xFFFFFF);

        final int listX = guiLeft + PADDING;
        final int listY = guiTop + 44;
        final int listW = contentWidth;
        // With HEIGHT 270, the list is 194 px tall. The 76 px left over cover the title, the
        // search box and the close button.
        final int listH = HEIGHT - 76;

        gfx.m_280509_(listX, listY, listX + listW, listY + listH, COLOR_PANEL);
        drawOutline(gfx, listX, listY, listW, listH, 0x33FFFFFF);

        currentContentHeight = filteredEntries.size() * ENTRY_HEIGHT;
        // Clamps a scroll position that is now too large, for example after filtering shrinks the
        // content. Ten entries give 500 px, so the most scrollY can be is 500 - 194 = 306. When
        // the content is shorter than the list, the limit is 0.
        scrollY = Math.min(scrollY, Math.max(0, currentContentHeight - listH));

        int innerMargin = 3;
        int scrollbarW = 4;
        // From the 396 px content width, this takes 3 px of margin on each side, 4 px for the
        // scrollbar and a 2 px gap, leaving 384 px for the cards.
        int cardAreaWidth = listW - innerMargin * 2 - scrollbarW - 2;

        // Limits drawing to the inner list area until it is switched off after the loop, so cards
        // that are partly scrolled out are cut off at the panel's edge.
        gfx.m_280588_(listX + innerMargin, listY + innerMargin,
                listX + listW - innerMargin, listY + listH - innerMargin);

        // The first card starts scrollY pixels above the top margin. Each card then moves down by
        // ENTRY_HEIGHT, even when it is skipped, so later cards keep their positions.
        int y = listY + innerMargin - (int) scrollY;

        for (PlayerEntry entry : filteredEntries) {
            // Skip cards entirely outside the visible list area
            if (y + ENTRY_HEIGHT < listY || y > listY + listH) {
                y += ENTRY_HEIGHT;
                continue;
            }

            int cardX = listX + innerMargin;
            int cardH = ENTRY_HEIGHT - 4;

            // The extra bounds on mouseY stop a card that is partly hidden from highlighting when
            // the pointer is outside the visible panel.
            boolean isHovered = mouseX >= cardX && mouseX <= cardX + cardAreaWidth
                    && mouseY >= y && mouseY <= y + cardH
                    && mouseY >= listY && mouseY <= listY + listH;

            int currentCardBg = isHovered ? COLOR_CARD_HOVER : COLOR_CARD_BG;
            int currentCardBorder = isHovered ? 0x44A78BFA : 0x11FFFFFF;

            gfx.m_280509_(cardX, y, cardX + cardAreaWidth, y + cardH, currentCardBg);
            drawOutline(gfx, cardX, y, cardAreaWidth, cardH, currentCardBorder);

            PlayerInfo info = getPlayerInfo(entry.uuid);
            // The face is drawn only when the player appears in the connection's player list.
            // Otherwise a dark 24×24 square keeps the text lined up.
            if (info != null) {
                PlayerFaceRenderer.m_280029_(gfx, info.m_105337_(), cardX + 6, y + 11, 24, true, false);
            } else {
                gfx.m_280509_(cardX + 6, y + 11, cardX + 30, y + 35, 0xFF222222);
            }

            int textX = cardX + 36;

            gfx.m_280614_(this.f_96547_, Component.m_237113_("§f§l" + entry.name), textX, y + 6, 0xFFFFFF, false);

            renderHealthBar(gfx, entry, textX + 110, y + 6);

            String spawnStr = "§7Spawn: §b" +
                    shortenDimension(entry.spawnDimension) +
                    " §8[" + entry.spawnX + ", " + entry.spawnY + ", " + entry.spawnZ + "]";

            gfx.m_280056_(this.f_96547_, spawnStr, textX, y + 20, 0xAAAAAA, false);

            String currentStr = "§7Pos: §e" +
                    shortenDimension(entry.currentDimension) +
                    " §8[" + String.format("%.1f", entry.currentX) +
                    ", " + String.format("%.1f", entry.currentY) +
                    ", " + String.format("%.1f", entry.currentZ) + "]";

            gfx.m_280056_(this.f_96547_, currentStr, textX, y + 31, 0xAAAAAA, false);

            y += ENTRY_HEIGHT;
        }

        gfx.m_280618_();

        drawScrollBar(gfx, listX + listW - innerMargin - scrollbarW, listY + innerMargin,
                scrollbarW, listH - innerMargin * 2, scrollY, currentContentHeight);

        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    private void renderHealthBar(GuiGraphics gfx, PlayerEntry entry, int x, int y) {
        int barWidth = 60;
        int barHeight = 6;

        // A maxHealth of zero or below falls back to 20. For health 9 out of 20, the ratio is
        // 0.45, so the bar is yellow and 27 of its 60 px are filled.
        float maxHp = entry.maxHealth > 0 ? entry.maxHealth : 20f;
        float hpRatio = Mth.m_14036_(entry.health / maxHp, 0f, 1f);

        int hpColor;
        if (hpRatio > 0.6f) {
            hpColor = 0xFF55FF55;
        } else if (hpRatio > 0.25f) {
            hpColor = 0xFFFFFF55;
        } else {
            hpColor = 0xFFFF5555;
        }

        gfx.m_280509_(x, y, x + barWidth, y + barHeight, 0xFF222222);

        gfx.m_280509_(x, y, x + (int) (barWidth * hpRatio), y + barHeight, hpColor);

        drawOutline(gfx, x, y, barWidth, barHeight, 0x44FFFFFF);

        // getStatus is given the raw maxHealth, not the fallback. With a maxHealth of 0, a living
        // player reads "Healthy" rather than "Injured".
        String statusText = getStatus(entry.health, entry.maxHealth, entry.effects);

        gfx.m_280056_(this.f_96547_, statusText, x + barWidth + 6, y - 1, 0xDDDDDD, false);
    }

    private String getStatus(float health, float maxHealth, List<String> effects) {
        // The first effect takes priority over every health state, even for a dead player. An
        // effect id such as "effect.minecraft.poison" is cut after its last dot and capitalized to
        // "Poison". An id with no dot, or one ending in a dot, is shown as it is.
        if (!effects.isEmpty()) {
            String effect = effects.get(0);
            int dot = effect.lastIndexOf('.');
            if (dot >= 0 && dot < effect.length() - 1) {
                String name = effect.substring(dot + 1);
                return "§d" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
            return "§d" + effects.get(0);
        }

        if (health <= 0) {
            return "§cDead";
        }

        if (maxHealth > 0 && health < maxHealth) {
            return "§eInjured";
        }

        return "§aHealthy";
    }

    private String shortenDimension(String dimension) {
        if (dimension == null) {
            return "Unknown";
        }

        // Removes the namespace before the first colon, so "minecraft:the_nether" becomes
        // "the_nether". A string with no colon, or one ending in a colon, is returned unchanged.
        int colon = dimension.indexOf(':');
        if (colon >= 0 && colon < dimension.length() - 1) {
            return dimension.substring(colon + 1);
        }

        return dimension;
    }

    private PlayerInfo getPlayerInfo(UUID uuid) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) {
            return null;
        }

        // This is a linear search through the connection's player list. It runs once per visible
        // card on every frame.
        for (PlayerInfo info : mc.m_91403_().m_105142_()) {
            if (info.m_105312_().getId().equals(uuid)) {
                return info;
            }
        }

        return null;
    }

    private void drawScrollBar(GuiGraphics gfx, int x, int y, int w, int h, float scrollY, int contentHeight) {
        // When all the content fits, no scrollbar is drawn at all.
        if (contentHeight <= h) {
            return;
        }

        float ratio = (float) h / contentHeight;
        // The thumb's size matches the visible fraction but is never smaller than 16 px. For h =
        // 188 and 500 px of content, the thumb is 70 px. With maxScroll 312 and scrollY 156, the
        // thumb sits 59 px down its 118 px track.
        int thumbHeight = Math.max(16, (int) (h * ratio));
        float maxScroll = contentHeight - h;
        float thumbY = y + (maxScroll > 0 ? (scrollY / maxScroll) * (h - thumbHeight) : 0);

        gfx.m_280509_(x, y, x + w, y + h, 0x22000000);
        gfx.m_280509_(x, (int) thumbY, x + w, (int) thumbY + thumbHeight, 0xFFA78BFA);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop = (this.f_96544_ - HEIGHT) / 2;
        int listY = guiTop + 44;
        int listH = HEIGHT - 76;

        // Only the vertical band of the list is checked, so the wheel also scrolls when the
        // pointer is to the left or right of the panel.
        if (mouseY >= listY && mouseY <= listY + listH) {
            // Each wheel notch moves 16 px. The min is taken first and the max second, so content
            // shorter than the list gives 0 rather than a negative value.
            scrollY = (float) Math.max(0, Math.min(currentContentHeight - listH, scrollY - delta * 16));
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static void drawOutline(GuiGraphics gfx, int x, int y, int w, int h, int color) {
        // The top and bottom edges span the full width, while the side edges skip their first and
        // last pixel. This way translucent colors are not drawn twice at the corners.
        gfx.m_280509_(x, y, x + w, y + 1, color);
        gfx.m_280509_(x, y + h - 1, x + w, y + h, color);
        gfx.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        gfx.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Holds a snapshot of one packet entry in a form the screen can read. The effects list is the
     * packet's own list, not a copy.
     */
    private static class PlayerEntry {
        final UUID uuid;
        final String name;
        final float health;
        final float maxHealth;
        final List<String> effects;
        final String spawnDimension;
        final int spawnX;
        final int spawnY;
        final int spawnZ;
        final String currentDimension;
        final double currentX;
        final double currentY;
        final double currentZ;

        PlayerEntry(OpenStudentRosterPacket.PlayerEntry e) {
            this.uuid = e.uuid;
            this.name = e.name;
            this.health = e.health;
            this.maxHealth = e.maxHealth;
            this.effects = e.effects;
            this.spawnDimension = e.spawnDimension;
            this.spawnX = e.spawnX;
            this.spawnY = e.spawnY;
            this.spawnZ = e.spawnZ;
            this.currentDimension = e.currentDimension;
            this.currentX = e.currentX;
            this.currentY = e.currentY;
            this.currentZ = e.currentZ;
        }
    }
}
