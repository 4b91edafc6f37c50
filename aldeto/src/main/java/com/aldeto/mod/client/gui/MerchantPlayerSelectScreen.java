/*
 * Lets the player pick one entry from a caller-supplied list of online players. The list can be
 * filtered by a case-insensitive name substring and scrolled with the wheel. Invite sends a
 * MerchantTradeRequestPacket with the chosen entry's UUID. allPlayers holds the full list, and
 * filteredPlayers is rebuilt on each search edit. scrollY and currentContentHeight are shared by
 * the wheel, click and draw handlers. Invite does nothing until a row has been clicked, and Cancel
 * closes without sending.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.skill.impl.other.MerchantSkill;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.merchant.MerchantTradeRequestPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MerchantPlayerSelectScreen extends Screen {

    // 尺寸
    private static final int WIDTH  = 220;
    private static final int HEIGHT = 230;
    private static final int PADDING = 10;

    // 颜色 (ARGB)
    private static final int COLOR_BG          = 0xF0120D1C;
    private static final int COLOR_PANEL       = 0xFF0B0812;
    private static final int COLOR_HEADER      = 0xFF2A1B3D;
    private static final int COLOR_BORDER      = 0xFF6D4CA0;

    /**
     * addAll copies the entries into this list, so later changes to the caller's list do not alter
     * the search base.
     */
    private final List<MerchantSkill.OnlinePlayerEntry> allPlayers =
            new ArrayList<>();
    /**
     * The search lambda reassigns this list rather than mutating it. Clicks index into it and the
     * draw loop walks it.
     */
    private List<MerchantSkill.OnlinePlayerEntry> filteredPlayers =
            new ArrayList<>();

    // 子控件
    private EditBox searchBox;
    /**
     * Pixels the list is shifted up. The wheel handler clamps it to 0..currentContentHeight -
     * viewHeight, and each search resets it to 0.
     */
    private float scrollY = 0;
    /**
     * Holds the filtered count × ENTRY_HEIGHT and switches scrolling and the scrollbar on. It must
     * be updated whenever filteredPlayers changes.
     */
    private int   currentContentHeight = 0;
    private static final int ENTRY_HEIGHT = 22;

    /**
     * Filtering does not clear this, so Invite can still target an entry the current search hides.
     */
    private MerchantSkill.OnlinePlayerEntry selected = null;

    public MerchantPlayerSelectScreen(List<MerchantSkill.OnlinePlayerEntry> players) {
        super(Component.m_237113_("Select Trade Partner"));
        allPlayers.addAll(players);
        filteredPlayers = new ArrayList<>(players);
    }

    public static void open(List<MerchantSkill.OnlinePlayerEntry> players) {
        Minecraft.m_91087_().m_91152_(new MerchantPlayerSelectScreen(players));
    }

    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_();
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop  = (this.f_96544_ - HEIGHT) / 2;
        int contentWidth = WIDTH - PADDING * 2;

        searchBox = new EditBox(
                this.f_96547_,
                guiLeft + PADDING,
                guiTop + 22,
                contentWidth,
                16,
                Component.m_237113_("Search...")
        );
        searchBox.m_257771_(Component.m_237113_("Search player name..."));
        // The query is lowercased and trimmed. For example, typing " Al " gives "al", which
        // matches "Alex" and "Sal". An empty query keeps every player.
        searchBox.m_94151_(text -> {
            String query = text.toLowerCase().trim();
            filteredPlayers = allPlayers.stream()
                    .filter(p -> p.getName().toLowerCase().contains(query))
                    .collect(Collectors.toList());
            // The old offset may exceed the range of a shorter list, so scrolling restarts at the
            // top.
            scrollY = 0;
            currentContentHeight = filteredPlayers.size() * ENTRY_HEIGHT;
        });
        m_142416_(searchBox);

        // Invite 按钮（底部）
        Button inviteBtn = Button.m_253074_(
                Component.m_237113_("Invite"),
                btn -> {
                    if (selected != null) {
                        NetworkManager.sendToServer(
                                new MerchantTradeRequestPacket(selected.getUuid()));
                        mc.m_91152_(null); // 关闭屏幕
                    }
                }
        ).m_252987_(guiLeft + PADDING, guiTop + HEIGHT - 26, 92, 18).m_253136_();
        m_142416_(inviteBtn);

        // Cancel 按钮
        Button cancelBtn = Button.m_253074_(
                Component.m_237113_("Cancel"),
                btn -> mc.m_91152_(null)
        ).m_252987_(guiLeft + WIDTH - PADDING - 70, guiTop + HEIGHT - 26, 70, 18).m_253136_();
        m_142416_(cancelBtn);

        // Sets the height for the unfiltered list. Without this, scrolling would stay off until
        // the first search.
        currentContentHeight = filteredPlayers.size() * ENTRY_HEIGHT;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The view is 230 - 74 = 156 px, the same as listBottom - listTop elsewhere. With 10
        // players the content is 220, so scrollY stays within 0..64. Each delta of 1 moves 12 px,
        // and positive delta moves toward the top.
        int viewHeight = HEIGHT - 32 - 42;
        if (currentContentHeight > viewHeight) {
            scrollY = (float) Math.max(0, Math.min(
                    currentContentHeight - viewHeight,
                    scrollY - delta * 12));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (searchBox != null) {
            // The bounds test runs on every click and its result goes to m_93692_, so a click
            // anywhere else takes that state away from the box.
            boolean isOverSearch = mouseX >= searchBox.m_252754_()
                    && mouseX < searchBox.m_252754_() + searchBox.m_5711_()
                    && mouseY >= searchBox.m_252907_()
                    && mouseY < searchBox.m_252907_() + searchBox.m_93694_();
            searchBox.m_93692_(isOverSearch);
        }

        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop  = (this.f_96544_ - HEIGHT) / 2;
        int listTop  = guiTop + 42;
        int listBottom = guiTop + HEIGHT - 32;

        if (mouseX >= guiLeft + PADDING && mouseX <= guiLeft + WIDTH - PADDING
                && mouseY >= listTop && mouseY <= listBottom) {
            // Adding scrollY undoes the draw shift. With scrollY 30, a click 10 px below listTop
            // gives (10 + 30) / 22 = 1, the second entry. The 2 px gap under a row still counts as
            // that row.
            int index = (int) ((mouseY - listTop + scrollY) / ENTRY_HEIGHT);
            // Clicks below the last row fall through to the parent handler.
            if (index >= 0 && index < filteredPlayers.size()) {
                selected = filteredPlayers.get(index);
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2;
        int guiTop  = (this.f_96544_ - HEIGHT) / 2;

        // Background
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG);

        // Header bar
        g.m_280509_(guiLeft + 1, guiTop + 1, guiLeft + WIDTH - 1, guiTop + 18, COLOR_HEADER);

        // Border
        g.m_280509_(guiLeft,              guiTop,               guiLeft + WIDTH,  guiTop + 1,         COLOR_BORDER);
        g.m_280509_(guiLeft,              guiTop + HEIGHT - 1,  guiLeft + WIDTH,  guiTop + HEIGHT,    COLOR_BORDER);
        g.m_280509_(guiLeft,              guiTop,               guiLeft + 1,      guiTop + HEIGHT,    COLOR_BORDER);
        g.m_280509_(guiLeft + WIDTH - 1,  guiTop,               guiLeft + WIDTH,  guiTop + HEIGHT,    COLOR_BORDER);

        // Title
        g.m_280653_(this.f_96547_, this.f_96539_,
                guiLeft + WIDTH / 2, guiTop + 5, 0xFFE0D0FF);

        // ── Player list background ────────────────────────────────
        int listTop    = guiTop + 42;
        int listBottom = guiTop + HEIGHT - 32;
        int viewHeight = listBottom - listTop;
        int listWidth  = WIDTH - PADDING * 2;

        // The backing panel extends one pixel past the list on every side.
        g.m_280509_(guiLeft + PADDING - 1, listTop - 1,
                guiLeft + PADDING + listWidth + 1, listBottom + 1, COLOR_PANEL);

        // Widgets (search box, buttons)
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Rows are drawn between m_280588_ with the list rectangle and m_280618_. Scrolled rows
        // can have y values outside listTop..listBottom, which is why the hover test also checks
        // those bounds.
        g.m_280588_(guiLeft + PADDING, listTop,
                guiLeft + PADDING + listWidth, listBottom);

        // Each row fills ENTRY_HEIGHT - 2 = 20 px, leaving a 2 px gap before the next one.
        int y = listTop - (int) scrollY;
        for (MerchantSkill.OnlinePlayerEntry player : filteredPlayers) {
            // Matching by UUID keeps the highlight after a search rebuilds the list with new
            // positions.
            boolean isSelected = selected != null
                    && selected.getUuid().equals(player.getUuid());
            // The right limit always excludes the 6 px scrollbar strip, even when no scrollbar is
            // shown.
            boolean isHovered  = mouseX >= guiLeft + PADDING
                    && mouseX <= guiLeft + PADDING + listWidth - 6
                    && mouseY >= y && mouseY < y + ENTRY_HEIGHT - 2
                    && mouseY >= listTop && mouseY <= listBottom;

            // The selected colour takes precedence over the hover colour.
            int bgCol = isSelected ? 0x887C3AED : (isHovered ? 0x339333EA : 0x15FFFFFF);
            // Rows narrow by 6 px only while the scrollbar is drawn, so they do not cover it.
            g.m_280509_(guiLeft + PADDING, y,
                    guiLeft + PADDING + listWidth - (currentContentHeight > viewHeight ? 6 : 0),
                    y + ENTRY_HEIGHT - 2, bgCol);

            // Player name
            int textCol = isSelected ? 0xFFFFFF : (isHovered ? 0xFFE080 : 0xBBBBBB);
            g.m_280488_(this.f_96547_,
                    "\u2022 " + player.getName(),
                    guiLeft + PADDING + 6, y + 5, textCol);

            y += ENTRY_HEIGHT;
        }
        g.m_280618_();

        // Scrollbar
        if (currentContentHeight > viewHeight) {
            int scrollX = guiLeft + WIDTH - PADDING - 4;
            g.m_280509_(scrollX, listTop, scrollX + 3, listBottom, 0xFF1B132B);
            // With content 220 and view 156, the ratio is about 0.709 and the thumb is about 110.6
            // px tall. At scrollY 64 its top sits about 45 px below listTop. The minimum of 10
            // keeps a thumb visible for very long lists.
            float thumbRatio = (float) viewHeight / currentContentHeight;
            float thumbH = Math.max(10, viewHeight * thumbRatio);
            float thumbY = listTop + (scrollY / (currentContentHeight - viewHeight))
                    * (viewHeight - thumbH);
            g.m_280509_(scrollX, (int) thumbY, scrollX + 3, (int)(thumbY + thumbH), COLOR_BORDER);
        }

        // Shown both when the supplied list was empty and when no name matches the search.
        if (filteredPlayers.isEmpty()) {
            g.m_280137_(this.f_96547_, "No online players found",
                    guiLeft + WIDTH / 2, listTop + viewHeight / 2 - 4, 0x66FFFFFF);
        }
    }
}
