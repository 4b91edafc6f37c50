/*
 * Lets the local player pick another online player as a direct-talk target from a searchable,
 * scrollable list of cards. Initialization rebuilds allPlayers from the connection's player list
 * without the local player, and keeps a saved target only if that player is still listed. It also
 * wires the search box so each edit refilters into filteredPlayers and resets the scroll.
 * Rendering and clicks recompute the same layout from the screen size and walk filteredPlayers
 * with the same scroll offset, so a click hits the card drawn under the mouse. select and deselect
 * store the choice in the player's spider capability data and send a packet to the server.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.network.FartalkDeselectPacket;
import com.aldeto.mod.network.FartalkSelectConfirmPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FartalkPlayerSelectScreen extends Screen {

    private static final int WIDTH = 240 ;
    private static final int HEIGHT = 260 ;
    private static final int PADDING = 12 ;

    // Colors
    private static final int COLOR_BG = 0xF20F0D16 ;
    private static final int COLOR_BORDER = 0xFF4C3666 ;
    private static final int COLOR_PANEL = 0xAA000000 ;
    private static final int COLOR_CARD_BG = 0x33FFFFFF ;
    private static final int COLOR_SELECTED = 0x887C3AED ;
    private static final int COLOR_HOVER = 0x22FFFFFF ;

    /**
     * Each card draws 3 px shorter than this, leaving a gap that clicks do not hit.
     */
    private static final int ENTRY_HEIGHT = 28 ;  // 卡片高度（含间距）

    /**
     * Sorted by lowercase name and never holds the local player. Both filter branches build a new
     * list, so filteredPlayers never aliases this one.
     */
    private final List<ServerPlayerEntry> allPlayers = new ArrayList<>() ;
    private List<ServerPlayerEntry> filteredPlayers = new ArrayList<>() ;
    private EditBox searchBox ;
    /**
     * How far the list is scrolled down, in pixels. It resets to 0 on each filter change and is
     * clamped every frame to between 0 and the content height minus 176.
     */
    private float scrollY = 0 ;
    /**
     * Written during rendering and read by the wheel handler, so scrolling uses the height from
     * the last drawn frame.
     */
    private int currentContentHeight = 0 ;
    /**
     * Null means no target; each card compares its uuid against this to pick the highlighted
     * style.
     */
    private UUID selectedUuid = null ;

    public FartalkPlayerSelectScreen() {
        super(Component.m_237113_("Select Direct Talk Target")) ;
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new FartalkPlayerSelectScreen()) ;
    }

    /**
     * Acts only when this screen is showing. It clears the stored target locally without sending a
     * deselect packet, then closes the screen.
     */
    public static void close() {
        Minecraft mc = Minecraft.m_91087_() ;
        if (mc.f_91080_ instanceof FartalkPlayerSelectScreen) {
            SpiderCapability.getSpiderData(mc.f_91074_).ifPresent((PlayerSpiderData data) ->
                    data.setSelectedDirectTalkTarget(null)) ;
            mc.m_91152_(null) ;
        }
    }

    @Override
    protected void m_7856_() {
        Minecraft mc = Minecraft.m_91087_() ;
        // Without a player or a connection, the screen gets no widgets at all.
        if (mc.f_91074_ == null || mc.m_91403_() == null) return ;

        // Centers the 240 by 260 panel. Rendering and both input handlers repeat this math, so
        // they stay aligned after a resize.
        int guiLeft = (this.f_96543_ - WIDTH) / 2 ;
        int guiTop = (this.f_96544_ - HEIGHT) / 2 ;
        int contentWidth = WIDTH - PADDING * 2 ;

        UUID selfUuid = mc.f_91074_.m_20148_() ;

        allPlayers.clear() ;
        for (PlayerInfo info : mc.m_91403_().m_105142_()) {
            if (!info.m_105312_().getId().equals(selfUuid)) {
                allPlayers.add(new ServerPlayerEntry(info.m_105312_().getId(), info.m_105312_().getName(), info)) ;
            }
        }
        // The sort ignores case, so a name like 'alpha' does not land after 'Zulu'.
        allPlayers.sort(Comparator.comparing(e -> e.name.toLowerCase())) ;

        SpiderCapability.getSpiderData(mc.f_91074_).ifPresent((PlayerSpiderData data) -> {
            UUID saved = data.getSelectedDirectTalkTarget() ;
            // A saved target who is no longer listed is dropped here, and the stored value is
            // cleared with it.
            if (saved != null && allPlayers.stream().anyMatch(e -> e.uuid.equals(saved))) {
                selectedUuid = saved ;
            } else {
                data.setSelectedDirectTalkTarget(null) ;
                selectedUuid = null ;
            }
        }) ;

        searchBox = new EditBox(this.f_96547_, guiLeft + PADDING, guiTop + PADDING + 12, contentWidth, 16, Component.m_237113_("Search")) ;
        searchBox.m_257771_(Component.m_237113_("§7Search player...")) ;
        // Each text change calls updateSearchFilter with the new text.
        searchBox.m_94151_(this::updateSearchFilter) ;
        this.m_142416_(searchBox) ;

        // Fills filteredPlayers before the first frame, since the responder fires only on edits.
        updateSearchFilter("") ;

        int btnW = 80 ;
        int btnH = 18 ;
        int centerX = this.f_96543_ / 2 ;
        this.m_142416_(Button.m_253074_(Component.m_237113_("§cDeselect"), b -> deselect())
                .m_252987_(centerX - btnW - 4, guiTop + HEIGHT - btnH - 8, btnW, btnH)
                .m_253136_()) ;

        // Close keeps the stored target; only Deselect clears it and tells the server.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> mc.m_91152_(null))
                .m_252987_(centerX + 4, guiTop + HEIGHT - btnH - 8, btnW, btnH)
                .m_253136_()) ;
    }

    private void updateSearchFilter(String query) {
        // Matches substrings of lowercased names. A query of only spaces counts as empty and shows
        // everyone. Example: ' AB ' becomes 'ab' and keeps 'Crab' and 'Abyss'.
        String filter = query.trim().toLowerCase() ;
        if (filter.isEmpty()) {
            filteredPlayers = new ArrayList<>(allPlayers) ;
        } else {
            filteredPlayers = allPlayers.stream()
                    .filter(p -> p.name.toLowerCase().contains(filter))
                    .collect(Collectors.toList()) ;
        }
        // The old offset could point past a shorter list, so scrolling restarts at the top.
        scrollY = 0 ;
    }

    private void select(UUID uuid) {
        Minecraft mc = Minecraft.m_91087_() ;
        if (mc.f_91074_ == null) return ;

        // The screen stays open after a pick, so the highlight moves at once and the player can
        // still change the choice.
        selectedUuid = uuid ;

        SpiderCapability.getSpiderData(mc.f_91074_).ifPresent((PlayerSpiderData data) -> {
            data.setSelectedDirectTalkTarget(uuid) ;
        }) ;

        NetworkManager.sendToServer(new FartalkSelectConfirmPacket(uuid)) ;
    }

    private void deselect() {
        Minecraft mc = Minecraft.m_91087_() ;
        if (mc.f_91074_ == null) return ;

        selectedUuid = null ;

        SpiderCapability.getSpiderData(mc.f_91074_).ifPresent((PlayerSpiderData data) -> {
            data.setSelectedDirectTalkTarget(null) ;
        }) ;

        // Unlike select, this also closes the screen.
        NetworkManager.sendToServer(new FartalkDeselectPacket()) ;

        mc.m_91152_(null) ;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float pt) {
        this.m_280273_(graphics) ;

        int guiLeft = (this.f_96543_ - WIDTH) / 2 ;
        int guiTop = (this.f_96544_ - HEIGHT) / 2 ;
        int contentWidth = WIDTH - PADDING * 2 ;

        // 1. Main Background
        graphics.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_BG) ;
        drawOutline(graphics, guiLeft, guiTop, WIDTH, HEIGHT, COLOR_BORDER) ;

        // 2. Title
        graphics.m_280653_(this.f_96547_, Component.m_237113_("§bSelect Target Player"), this.f_96543_ / 2, guiTop + 8, 0xFFFFFF) ;

        // 3. List Panel
        int listX = guiLeft + PADDING ;
        // The list band starts 46 px below the panel top, under the title and search box, and
        // stops 32 px above the bottom for the buttons: 260 - 78 = 182 px tall.
        int listY = guiTop + 46 ;
        int listW = contentWidth ;
        int listH = HEIGHT - 46 - 32 ;  // 减去按钮区域
        graphics.m_280509_(listX, listY, listX + listW, listY + listH, COLOR_PANEL) ;
        drawOutline(graphics, listX, listY, listW, listH, 0x22FFFFFF) ;

        // 4. Content
        currentContentHeight = filteredPlayers.size() * ENTRY_HEIGHT ;
        // Clamps the scroll when the list shrinks. With 10 players, content is 280 px and the
        // maximum scroll is 104.
        scrollY = Math.min(scrollY, Math.max(0, currentContentHeight - (listH - 6))) ;

        int innerMargin = 3 ;
        int scrollbarW = 4 ;
        // The card width leaves room for the inner margins, the scrollbar and a 2 px gap: 216 - 6
        // - 4 - 2 = 204.
        int cardAreaWidth = listW - innerMargin * 2 - scrollbarW - 2 ;

        graphics.m_280588_(listX + innerMargin, listY + innerMargin,
                listX + listW - innerMargin, listY + listH - innerMargin) ;

        // The first card's top is shifted up by the scroll, and each later card sits 28 px below
        // the one before it.
        int y = listY + innerMargin - (int) scrollY ;

        for (ServerPlayerEntry entry : filteredPlayers) {
            // Cards wholly above or below the panel are not drawn, but y still advances so later
            // cards keep their places.
            if (y + ENTRY_HEIGHT < listY || y > listY + listH) {
                y += ENTRY_HEIGHT ;
                continue ;
            }

            int cardX = listX + innerMargin ;
            int cardH = ENTRY_HEIGHT - 3 ;

            boolean selected = entry.uuid.equals(selectedUuid) ;
            // Hover uses the same box as clicks: the card minus its 3 px gap at the bottom.
            boolean hover = mouseX >= cardX && mouseX <= cardX + cardAreaWidth &&
                    mouseY >= y && mouseY <= y + cardH ;

            if (selected) {
                graphics.m_280509_(cardX, y, cardX + cardAreaWidth, y + cardH, COLOR_SELECTED) ;
                drawOutline(graphics, cardX, y, cardAreaWidth, cardH, 0xFFA78BFA) ;
            } else {
                graphics.m_280509_(cardX, y, cardX + cardAreaWidth, y + cardH,
                        hover ? COLOR_HOVER : COLOR_CARD_BG) ;
                drawOutline(graphics, cardX, y, cardAreaWidth, cardH,
                        hover ? 0x66FFFFFF : 0x11FFFFFF) ;
            }

            // The face is skipped when no PlayerInfo is held, but the name still shows.
            if (entry.info != null) {
                ResourceLocation skinLocation = entry.info.m_105337_() ;
                PlayerFaceRenderer.m_280029_(graphics, skinLocation, cardX + 4, y + 3, 18, true, false) ;
            }

            int textColor = selected ? 0xFFFFFF : (hover ? 0xE0E0E0 : 0xCCCCCC) ;
            graphics.m_280056_(this.f_96547_, entry.name, cardX + 28, y + 8, textColor, false) ;

            if (selected) {
                // The marker sits a fixed 52 px in from the card's right edge.
                graphics.m_280056_(this.f_96547_, "§a✓ Target", cardX + cardAreaWidth - 52, y + 8, 0x55FF55, false) ;
            }

            y += ENTRY_HEIGHT ;
        }

        graphics.m_280618_() ;

        // The track spans the inner list height of 176 px, which matches the scroll clamp, so a
        // full scroll puts the thumb at the bottom.
        drawScrollBar(graphics, listX + listW - innerMargin - scrollbarW, listY + innerMargin,
                scrollbarW, listH - innerMargin * 2, scrollY, currentContentHeight) ;

        super.m_88315_(graphics, mouseX, mouseY, pt) ;
    }

    /**
     * The thumb height is proportional to the visible share, with a minimum of 16 px. Example: 280
     * px of content on a 176 px track gives a ratio of 0.63 and a 110 px thumb; maxScroll is 104,
     * so scrollY 52 places the thumb 33 px down. The early return when everything fits keeps
     * maxScroll positive.
     */
    private void drawScrollBar(GuiGraphics graphics, int x, int y, int w, int h, float scrollY, int contentHeight) {
        if (contentHeight <= h) return ;

        float ratio = (float) h / contentHeight ;
        int thumbHeight = Math.max(16, (int)(h * ratio)) ;
        float maxScroll = contentHeight - h ;
        // 避免除以 0
        float thumbY = y + (maxScroll > 0 ? (scrollY / maxScroll) * (h - thumbHeight) : 0) ;

        graphics.m_280509_(x, y, x + w, y + h, 0x22000000) ;
        graphics.m_280509_(x, (int) thumbY, x + w, (int) thumbY + thumbHeight, 0x88A78BFA) ;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2 ;
        int guiTop = (this.f_96544_ - HEIGHT) / 2 ;
        int listY = guiTop + 46 ;
        int listH = HEIGHT - 46 - 32 ;

        // Only the list's vertical band is tested, not its x range, so the wheel scrolls the list
        // anywhere across the screen at that height.
        if (mouseY >= listY && mouseY <= listY + listH) {
            // Moves 14 px per unit of wheel delta and clamps to 0 when the content fits. Example:
            // delta 1 at scrollY 20 gives 6.
            scrollY = (float) Math.max(0, Math.min(currentContentHeight - (listH - 6), scrollY - delta * 14)) ;
            return true ;
        }
        return super.m_6050_(mouseX, mouseY, delta) ;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int guiLeft = (this.f_96543_ - WIDTH) / 2 ;
        int guiTop = (this.f_96544_ - HEIGHT) / 2 ;
        int contentWidth = WIDTH - PADDING * 2 ;
        int listX = guiLeft + PADDING ;
        int listY = guiTop + 46 ;
        int listH = HEIGHT - 46 - 32 ;
        int innerMargin = 3 ;
        int scrollbarW = 4 ;
        int cardAreaWidth = contentWidth - innerMargin * 2 - scrollbarW - 2 ;

        // Left button only, and only inside the card column, not the scrollbar.
        if (button == 0 && mouseX >= listX + innerMargin && mouseX <= listX + innerMargin + cardAreaWidth &&
                mouseY >= listY && mouseY <= listY + listH) {
            int y = listY + innerMargin - (int) scrollY ;
            for (ServerPlayerEntry entry : filteredPlayers) {
                // mouseY is already inside the list band, so only cards that are at least partly
                // visible can match, and the 3 px gap below each card matches none.
                if (mouseY >= y && mouseY <= y + ENTRY_HEIGHT - 3) {
                    select(entry.uuid) ;
                    return true ;
                }
                y += ENTRY_HEIGHT ;
            }
        }
        return super.m_6375_(mouseX, mouseY, button) ;
    }

    @Override
    public boolean m_7043_() {
        return false ;
    }

    /**
     * The side strips stop one pixel short of each end, so each corner is painted once and
     * translucent outlines like 0x22FFFFFF stay even.
     */
    private static void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color) ;
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color) ;
        graphics.m_280509_(x, y + 1, x + 1, y + h - 1, color) ;
        graphics.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color) ;
    }

    /**
     * Snapshot of one listed player taken at init; info supplies the face texture.
     */
    private static class ServerPlayerEntry {
        final UUID uuid ;
        final String name ;
        final PlayerInfo info ;

        ServerPlayerEntry(UUID uuid, String name, PlayerInfo info) {
            this.uuid = uuid ;
            this.name = name ;
            this.info = info ;
        }
    }
}
