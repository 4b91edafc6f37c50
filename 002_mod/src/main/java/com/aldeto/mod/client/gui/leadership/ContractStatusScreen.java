/*
 * Builds and draws a client-side panel listing the local player's contracted subordinates,
 * gathered from four nearby sources: owned GenericAldetoMobs, owned tamed animals, Mobs that
 * LeadershipManager reports as subordinates, and other players whose spider data names the viewer
 * as owner. Setup (m_7856_) centers the panel, reads the player's "appraisal" skill level and
 * fills the list once, so the shown values are a snapshot until the setup runs again. Each source
 * becomes a ContractEntry with cached display values. The list is sorted and clipped to five rows,
 * and mouse wheel, click and drag handlers share scrollOffset and isDraggingScrollbar.
 */
package com.aldeto.mod.client.gui.leadership;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * CONTRACT STATUS screen — Shows all sentient contracted creatures.
 *
 * <p>Displays a list of subordinate entities with their name, evolution type,
 * level, trust level, health, and distance. Opened without a target entity —
 * shows all contracted creatures (Tamable, AldetoMob, vanilla subordinates and Player Subordinates).
 */
public class ContractStatusScreen extends Screen {

    // ── GUI dimensions ────────────────────────────────────────────────────────

    public static final int WIDTH = 330;
    public static final int HEIGHT = 230;

    /**
     * Top-left corner of the 330x230 panel, set in m_7856_; every drawing and hit-test coordinate
     * is an offset from these two values.
     */
    private int guiLeft;
    private int guiTop;

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int COLOR_WINDOW_BG   = 0xF00D0A08;
    private static final int COLOR_CARD_BG     = 0x40201810;
    private static final int COLOR_CARD_HOVER  = 0x803E2D18;
    private static final int COLOR_ACCENT      = 0xFFE8A44E;
    private static final int COLOR_BORDER      = 0xFF4A3520;
    private static final int COLOR_DARK_BORDER = 0xFF18110A;
    private static final int COLOR_HEADER_TEXT = 0xFFF0C88C;
    private static final int COLOR_TRUST_HIGH  = 0xFF55FF55; // 60-100
    private static final int COLOR_TRUST_MID   = 0xFFFFFF55; // 30-59
    private static final int COLOR_TRUST_LOW   = 0xFFFF5555; // below 30
    private static final int COLOR_FORCED      = 0xFFFF3333;

    // ── Contract data ─────────────────────────────────────────────────────────

    /** All contracted entities found near the player (with cached display info). */
    private final List<ContractEntry> contracts = new ArrayList<>();

    /**
     * Index of the first visible row, kept within 0..contracts.size()-MAX_VISIBLE by clampScroll,
     * the wheel handler and updateScrollFromMouse.
     */
    private int scrollOffset = 0;
    /**
     * Rows drawn at once; with 5 rows of 32 px the list area is 160 px tall, and a scrollbar
     * appears only when there are more than 5 entries.
     */
    private static final int MAX_VISIBLE = 5;
    private static final int ROW_HEIGHT  = 32;

    /**
     * Level of the viewer's "appraisal" skill; it stays 0 when the skill is absent, and level 6 or
     * more unlocks the EXP bar and the EXP tooltip line.
     */
    private int appraisalLevel = 0;

    /**
     * True only between a left click on the scrollbar track and the left button's release; it
     * routes drag events to updateScrollFromMouse and brightens the thumb.
     */
    private boolean isDraggingScrollbar = false;

    // ─────────────────────────────────────────────────────────────────────────

    public ContractStatusScreen() {
        super(Component.m_237113_("Contract Status"));
    }

    /** Open the contract status screen. */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new ContractStatusScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centers the panel in the f_96543_ by f_96544_ area; for a width of 480, guiLeft is
        // (480-330)/2 = 75.
        guiLeft = (this.f_96543_ - WIDTH) / 2;
        guiTop  = (this.f_96544_ - HEIGHT) / 2;
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // Reads the appraisal level once per setup, so a skill change shows only after the
            // screen is set up again.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance appraisal = data.getSkillInstance("appraisal");
                if (appraisal != null) {
                    appraisalLevel = appraisal.getLevel();
                }
            });
        }
        // The list is rebuilt only here, so the health and distance values drawn each frame are
        // those cached at setup time.
        refreshContracts();
    }

    /**
     * Scans nearby entities for all types of subordinates belonging to the local player.
     * Handles GenericAldetoMob, Tamable animals, vanilla mob subordinates, and Player Subordinates.
     */
    private void refreshContracts() {
        // Clearing first keeps a repeated setup from adding the same creatures twice.
        contracts.clear();

        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        UUID myId = player.m_20148_();

        // 1. AldetoMob subordinates owned by the player
        List<GenericAldetoMob> mobs = player.m_9236_().m_6443_(
                GenericAldetoMob.class,
                player.m_20191_().m_82400_(64.0),
                candidate -> candidate.m_21830_(player));
        // Each of the three entity queries searches the same 64.0 area around the player.
        for (GenericAldetoMob mob : mobs) {
            contracts.add(ContractEntry.fromAldetoMob(mob, player));
        }

        // 2. Vanilla Tamable animals belonging to player (excluding AldetoMobs already handled)
        List<TamableAnimal> tamed = player.m_9236_().m_6443_(
                TamableAnimal.class,
                player.m_20191_().m_82400_(64.0),
                t -> t.m_21824_() && t.m_21830_(player)
                        && !(t instanceof GenericAldetoMob));
        // The filter excludes GenericAldetoMob, because owned ones were already added by the first
        // query.
        for (TamableAnimal tame : tamed) {
            contracts.add(ContractEntry.fromTamable(tame, player));
        }

        // 3. Vanilla Mobs that are subordinates of this player
        List<Mob> vanillaSubs = player.m_9236_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(64.0),
                m -> LeadershipManager.isSubordinate(m, player)
                        && !(m instanceof GenericAldetoMob));
        for (Mob mob : vanillaSubs) {
            contracts.add(ContractEntry.fromVanillaSubordinate(mob, player));
        }

        // 4. Player Subordinates
        for (Player p : player.m_9236_().m_6907_()) {
            // Skips the viewer and any player that fails the m_6084_ check.
            if (p == player || !p.m_6084_()) continue;
            PlayerSpiderData pdata = SpiderCapability.get(p);
            // A player counts as a subordinate only when the owner UUID in its spider data equals
            // the viewer's UUID; players without data are skipped.
            if (pdata != null && myId.equals(pdata.getOwnerUUID())) {
                contracts.add(ContractEntry.fromPlayerSubordinate(p, player));
            }
        }

        // Sort by trust descending, then level descending
        contracts.sort(Comparator.<ContractEntry>comparingInt(e -> e.trust).reversed()
                .thenComparing(Comparator.<ContractEntry>comparingInt(e -> e.level).reversed()));

        // The list size may have shrunk since the last scan, so the offset is pulled back into
        // range before the next frame indexes rows with it.
        clampScroll();
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // Fills the panel, then draws three one-pixel outlines, each inset by one more pixel:
        // accent on the outside, then border, then dark border.
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_WINDOW_BG);
        g.m_280637_(guiLeft,     guiTop,     WIDTH,     HEIGHT,     COLOR_ACCENT);
        g.m_280637_(guiLeft + 1, guiTop + 1, WIDTH - 2, HEIGHT - 2, COLOR_BORDER);
        g.m_280637_(guiLeft + 2, guiTop + 2, WIDTH - 4, HEIGHT - 4, COLOR_DARK_BORDER);

        // ── Header ────────────────────────────────────────────────────────────
        int headerBottom = guiTop + 24;
        // Header band runs from inside the outlines down to headerBottom (guiTop+24), with a
        // one-pixel border rule drawn under it.
        g.m_280024_(guiLeft + 3, guiTop + 3, guiLeft + WIDTH - 3, headerBottom,
                0x50E8A44E, 0x102B1D0E);
        g.m_280509_(guiLeft + 3, headerBottom, guiLeft + WIDTH - 3, headerBottom + 1, COLOR_BORDER);

        g.m_280056_(this.f_96547_, "CONTRACT STATUS",
                guiLeft + 10, guiTop + 8, COLOR_HEADER_TEXT, true);

        // Count label
        String countText = contracts.size() + " Active";
        // Right-aligns the count: x is the right edge minus 12 px minus the text's pixel width.
        g.m_280056_(this.f_96547_, countText,
                guiLeft + WIDTH - 12 - this.f_96547_.m_92895_(countText), guiTop + 8, 0xAAAAAA, false);

        // ── Column headers ────────────────────────────────────────────────────
        int headerY = guiTop + 29;
        // These column x offsets (14, 132, 175, 242) are repeated in the row drawing below, so
        // moving a column means changing both places.
        g.m_280056_(this.f_96547_, "Unit / Stats",  guiLeft + 14,  headerY, 0x80BBAED4, false);
        g.m_280056_(this.f_96547_, "Lvl",           guiLeft + 132, headerY, 0x80BBAED4, false);
        g.m_280056_(this.f_96547_, "Trust",         guiLeft + 175, headerY, 0x80BBAED4, false);
        g.m_280056_(this.f_96547_, "Type",          guiLeft + 242, headerY, 0x80BBAED4, false);

        g.m_280509_(guiLeft + 8, headerY + 11, guiLeft + WIDTH - 8, headerY + 12, 0x30E8A44E);

        // ── Contract list / Empty state ───────────────────────────────────────
        ContractEntry hoveredEntry = null;

        // With no entries, two centered hint lines replace the list and no rows, scrollbar or
        // tooltip are drawn.
        if (contracts.isEmpty()) {
            g.m_280137_(this.f_96547_,
                    "No contracted subordinates nearby.",
                    guiLeft + WIDTH / 2, guiTop + HEIGHT / 2 - 6, 0x70BBAED4);
            g.m_280137_(this.f_96547_,
                    "Use Creature Training skills to form contracts.",
                    guiLeft + WIDTH / 2, guiTop + HEIGHT / 2 + 6, 0x40BBAED4);
        } else {
            // Rows start 44 px below the top; when more than 5 entries exist the row width drops
            // from 314 to 306 px to make room for the 4 px scrollbar at WIDTH-12.
            int startY = guiTop + 44;
            
            // Scrollbar check
            int listWidth = contracts.size() > MAX_VISIBLE ? WIDTH - 24 : WIDTH - 16; // leave space for scrollbar
            
            // Scissor the list area
            g.m_280588_(guiLeft + 8, startY, guiLeft + 8 + listWidth, startY + MAX_VISIBLE * ROW_HEIGHT);

            // Fewer than 5 rows are drawn on the last page; with 7 entries and offset 2,
            // visibleCount is min(5, 5) = 5, and indices 2..6 are shown.
            int visibleCount = Math.min(contracts.size() - scrollOffset, MAX_VISIBLE);
            for (int i = 0; i < visibleCount; i++) {
                int idx = i + scrollOffset;
                ContractEntry entry = contracts.get(idx);
                int rowY = startY + i * ROW_HEIGHT;

                // The hover test covers only the 29 px card and not the 3 px gap below it, so the
                // mouse over a gap selects no row.
                boolean hovered = mouseX >= guiLeft + 8 && mouseX <= guiLeft + 8 + listWidth
                        && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 3;
                if (hovered) hoveredEntry = entry;

                // Cards are ROW_HEIGHT-3 = 29 px tall, which leaves the 3 px gap between rows.
                g.m_280509_(guiLeft + 8, rowY, guiLeft + 8 + listWidth, rowY + ROW_HEIGHT - 3,
                        hovered ? COLOR_CARD_HOVER : COLOR_CARD_BG);
                g.m_280637_(guiLeft + 8, rowY, listWidth, ROW_HEIGHT - 3,
                        hovered ? COLOR_ACCENT : COLOR_DARK_BORDER);

                // Name
                String evoName = getDisplayName(entry);
                // Names wider than 105 px are cut to 98 px before the ellipsis is added, so the
                // result stays close to the 105 px limit and clear of the level column at x 132.
                if (this.f_96547_.m_92895_(evoName) > 105)
                    evoName = this.f_96547_.m_92834_(evoName, 98) + "...";
                // Player subordinates are drawn with green names; every other entry is white.
                int nameColor = entry.isPlayer ? 0xFF55FF55 : 0xFFFFFFFF;
                g.m_280056_(this.f_96547_, evoName, guiLeft + 14, rowY + 3, nameColor, false);

                // HP Bar
                int hpBarX = guiLeft + 14;
                int hpBarY = rowY + 15;
                int hpBarW = 60;
                int hpBarH = 4;
                // Health fraction clamped to 0..1; 6 of 20 gives 0.3, an amber bar 18 px wide.
                // Above 0.5 is green and 0.2 or less is red.
                float hpRatio = Mth.m_14036_(entry.hp / entry.maxHp, 0f, 1f);
                int hpFillW = (int)(hpBarW * hpRatio);
                int hpColor = hpRatio > 0.5f ? 0xFF4CAF50 : (hpRatio > 0.2f ? 0xFFFFC107 : 0xFFF44336);
                g.m_280509_(hpBarX, hpBarY, hpBarX + hpBarW, hpBarY + hpBarH, 0xFF100A05);
                if (hpFillW > 0) g.m_280509_(hpBarX, hpBarY, hpBarX + hpFillW, hpBarY + hpBarH, hpColor);

                // EXP Bar (Appraisal 6)
                boolean showExp = appraisalLevel >= 6 && entry.level < entry.maxLevel;
                // Hidden for entries at or above their max level; tamed and vanilla entries have
                // level 0 and maxLevel 0, so they never show it.
                if (showExp) {
                    int expBarX = guiLeft + 78;
                    int expBarY = rowY + 15;
                    int expBarW = 42;
                    int expBarH = 4;
                    // The requiredExp > 0 check keeps a zero requirement from dividing; 30 of 120
                    // fills 42*0.25 = 10 px.
                    float expRatio = entry.requiredExp > 0 ? Mth.m_14036_((float)entry.experience / entry.requiredExp, 0f, 1f) : 0f;
                    int expFillW = (int)(expBarW * expRatio);
                    g.m_280509_(expBarX, expBarY, expBarX + expBarW, expBarY + expBarH, 0xFF100A05);
                    if (expFillW > 0) g.m_280509_(expBarX, expBarY, expBarX + expFillW, expBarY + expBarH, 0xFF4172B8);
                }

                // Level
                g.m_280056_(this.f_96547_, "Lv." + entry.level, guiLeft + 132, rowY + 4, 0xFFE0E0E0, false);

                // Trust bar
                int trustBarX = guiLeft + 175;
                int trustBarW = 45;
                int trustBarH = 6;
                int trustBarY = rowY + 5;
                g.m_280509_(trustBarX, trustBarY, trustBarX + trustBarW, trustBarY + trustBarH, 0xFF100A05);
                // Trust is clamped to 0..100 before scaling to 45 px; trust 73 gives
                // (int)(45*73/100.0) = 32 px.
                int fillW = (int)(trustBarW * Mth.m_14045_(entry.trust, 0, 100) / 100.0);
                // A forced contract is always red whatever its trust; otherwise 60+ is green,
                // 30-59 yellow and below 30 red.
                int trustColor = entry.forced ? COLOR_FORCED :
                        (entry.trust >= 60 ? COLOR_TRUST_HIGH :
                         (entry.trust >= 30 ? COLOR_TRUST_MID : COLOR_TRUST_LOW));
                // The fill is inset one pixel inside the dark track on each side, and its right
                // edge is at least one pixel past the track's left edge.
                if (fillW > 0) g.m_280509_(trustBarX + 1, trustBarY + 1, trustBarX + Math.max(1, fillW - 1), trustBarY + trustBarH - 1, trustColor);

                // Distance (below trust right)
                String distText = String.format("%.0fm away", entry.distance);
                // "%.0f" rounds the distance, so 12.6 blocks prints as "13m away".
                g.m_280056_(this.f_96547_, distText, trustBarX, rowY + 14, 0x80BBAED4, false);

                // Type column
                String typeText = entry.forced ? "Forced" : (entry.canRebel ? "Willing" : "Stable");
                // Forced takes priority over canRebel; entries built with both flags false, as
                // tamed, vanilla and player entries are, show "Stable" in yellow.
                int typeColor = entry.forced ? COLOR_FORCED : (entry.canRebel ? 0xFF55FF55 : 0xFFFFFF55);
                g.m_280056_(this.f_96547_, typeText, guiLeft + 242, rowY + 4, typeColor, false);
            }

            // Ends the clipping region opened before the row loop; the scrollbar and tooltip are
            // drawn after this call.
            g.m_280618_();

            // Scrollbar
            if (contracts.size() > MAX_VISIBLE) {
                // The track is 157 px tall (5*32-3) and its geometry must match the hit test in
                // m_6375_ and updateScrollFromMouse.
                int trackX = guiLeft + WIDTH - 12;
                int trackY = startY;
                int trackHeight = MAX_VISIBLE * ROW_HEIGHT - 3;
                
                // Track
                g.m_280509_(trackX, trackY, trackX + 4, trackY + trackHeight, 0x60000000);
                
                int maxScroll = contracts.size() - MAX_VISIBLE;
                // The thumb is sized to the visible share of the list but never under 16 px; with
                // 8 entries it is 157*5/8 = 98 px.
                int thumbHeight = Math.max(16, trackHeight * MAX_VISIBLE / contracts.size());
                // The thumb moves across the free track in proportion to the offset; with 8
                // entries (maxScroll 3) and offset 1 it sits (157-98)*1/3 = 19 px below the top.
                // maxScroll is at least 1 here because this branch needs more than 5 entries.
                int thumbY = trackY + ((trackHeight - thumbHeight) * scrollOffset / maxScroll);
                
                int thumbColor = isDraggingScrollbar ? COLOR_HEADER_TEXT : COLOR_ACCENT;
                g.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbHeight, thumbColor);
            }
        }

        // ── Tooltip ───────────────────────────────────────────────────────────
        if (hoveredEntry != null) {
            // The tooltip is built from the same cached entry as the row, starting with the same
            // name that getDisplayName gives.
            List<Component> tooltip = new ArrayList<>();
            String tooltipName = getDisplayName(hoveredEntry);
            tooltip.add(Component.m_237113_(tooltipName).m_130940_(ChatFormatting.GOLD));
            
            // Only Aldeto mob and player entries carry an evolution id; tamed and vanilla entries
            // pass null, so they skip this line.
            if (hoveredEntry.evolutionId != null) {
                tooltip.add(Component.m_237113_("Race ID: " + hoveredEntry.evolutionId).m_130940_(ChatFormatting.DARK_GRAY));
            }
            
            // The "/max" suffix is omitted when maxLevel is Integer.MAX_VALUE, which marks an
            // entry whose evolution could not be resolved.
            tooltip.add(Component.m_237113_("Level: " + hoveredEntry.level + (hoveredEntry.maxLevel < Integer.MAX_VALUE ? "/" + hoveredEntry.maxLevel : ""))
                    .m_130940_(ChatFormatting.GRAY));
            
            // Uses the same appraisal and level check as the EXP bar, so the bar and this line
            // appear together.
            if (appraisalLevel >= 6 && hoveredEntry.level < hoveredEntry.maxLevel) {
                tooltip.add(Component.m_237113_("EXP: " + hoveredEntry.experience + " / " + hoveredEntry.requiredExp)
                        .m_130940_(ChatFormatting.BLUE));
            }

            tooltip.add(Component.m_237113_("Health: " + (int)hoveredEntry.hp + "/" + (int)hoveredEntry.maxHp)
                    .m_130940_(ChatFormatting.GREEN));

            // Forced contracts show "Forced Contract" in red instead of a percentage.
            tooltip.add(Component.m_237113_("Trust: " + (hoveredEntry.forced ? "Forced Contract" : hoveredEntry.trust + "%"))
                    .m_130940_(hoveredEntry.forced ? ChatFormatting.RED : ChatFormatting.YELLOW));
            tooltip.add(Component.m_237113_("Distance: " + String.format("%.1fm", hoveredEntry.distance))
                    .m_130940_(ChatFormatting.GRAY));
            // The tooltip is drawn after the list so it layers on top of the rows.
            g.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
        }

        // The superclass render call comes last, after all of the panel's own drawing.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left click counts, and only when a scrollbar exists; other clicks go to the
        // superclass.
        if (button == 0 && contracts.size() > MAX_VISIBLE) {
            int trackX = guiLeft + WIDTH - 12;
            int startY = guiTop + 44;
            int trackHeight = MAX_VISIBLE * ROW_HEIGHT - 3;
            // The hit area is 2 px wider than the 4 px track on each side, so the drag target is 8
            // px wide.
            if (mouseX >= trackX - 2 && mouseX <= trackX + 6 && mouseY >= startY && mouseY <= startY + trackHeight) {
                isDraggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                // Jumping straight to the clicked point means a click on the track moves the list
                // without a drag.
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any left-button release ends dragging, even one outside the track.
        if (button == 0) isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While dragging, every mouse move maps the pointer position back to an offset, even
        // outside the track.
        if (isDraggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    private void updateScrollFromMouse(double mouseY) {
        int startY = guiTop + 44;
        int trackHeight = MAX_VISIBLE * ROW_HEIGHT - 3;
        int maxScroll = contracts.size() - MAX_VISIBLE;
        // Maps the pointer's position on the track to an offset; halfway down with maxScroll 3
        // gives round(0.5*3) = 2. The clamp keeps a pointer above or below the track at 0 or
        // maxScroll. Callers reach this only with more than MAX_VISIBLE entries, which keeps
        // maxScroll positive.
        double progress = (mouseY - startY) / (double) trackHeight;
        scrollOffset = Mth.m_14045_((int) Math.round(progress * maxScroll), 0, maxScroll);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (contracts.size() > MAX_VISIBLE) {
            // Moves one row per wheel event whatever the delta's size; a positive delta lowers the
            // offset and scrolls toward the top.
            scrollOffset = Mth.m_14045_(scrollOffset - (int) Math.signum(delta), 0, contracts.size() - MAX_VISIBLE);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void clampScroll() {
        // With 5 or fewer entries there is nothing to scroll, so the offset resets to 0.
        if (contracts.size() <= MAX_VISIBLE) scrollOffset = 0;
        else scrollOffset = Mth.m_14045_(scrollOffset, 0, contracts.size() - MAX_VISIBLE);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Picks the shown name: a non-blank custom name first, then the name of the resolved
     * evolution, then the stored entity or player name, and "Unknown" if all of these fail.
     */
    private String getDisplayName(ContractEntry entry) {
        // 1. Prefer customName if set
        if (entry.customName != null && !entry.customName.isBlank()) {
            return entry.customName;
        }
        
        // 2. Fallback to Evolution name
        if (entry.evolutionId != null) {
            // An id that Evolution.fromId cannot resolve falls through to the stored name instead
            // of failing.
            Evolution evo = Evolution.fromId(entry.evolutionId);
            if (evo != null) {
                return evo.getName();
            }
        }
        
        // 3. Last resort: Entity/Player internal name
        if (entry.name != null && !entry.name.isBlank()) return entry.name;
        
        return "Unknown";
    }

    // ── Inner data class ──────────────────────────────────────────────────────

    private static class ContractEntry {
        /**
         * Immutable snapshot of one subordinate, taken during refreshContracts; rendering reads
         * only these values and never the live entity.
         */
        final String customName;  // Prioritized display name (can be null/blank)
        final String name;      // Original entity name
        final String evolutionId; // Evolution ID (for Race/Name)
        /**
         * Level and trust are 0 for tamed and vanilla entries; trust is read as a 0..100
         * percentage by the bar and the tooltip.
         */
        final int level;
        final int trust;
        final boolean forced;
        final boolean canRebel;
        final float hp;
        final float maxHp;
        final double distance;
        /**
         * requiredExp is 1 in the non-Aldeto entries, so the EXP ratio never divides by zero;
         * maxLevel Integer.MAX_VALUE means the evolution was not found and no cap is shown.
         */
        final int experience;
        final int requiredExp;
        final int maxLevel;

        /**
         * Set only by fromPlayerSubordinate; it selects the green name color.
         */
        final boolean isPlayer;

        private ContractEntry(String customName, String name, String evolutionId, int level, int trust, boolean forced,
                               boolean canRebel, float hp, float maxHp, double distance,
                               int experience, int requiredExp, int maxLevel, boolean isPlayer) {
            this.customName    = customName;
            this.name          = name;
            this.evolutionId    = evolutionId;
            this.level         = level;
            this.trust         = trust;
            this.forced        = forced;
            this.canRebel      = canRebel;
            this.hp            = hp;
            this.maxHp         = maxHp;
            this.distance      = distance;
            this.experience    = experience;
            this.requiredExp   = requiredExp;
            this.maxLevel      = maxLevel;
            this.isPlayer      = isPlayer;
        }

        /**
         * Looks up the evolution once and uses it both for the name and for the level cap.
         */
        static ContractEntry fromAldetoMob(GenericAldetoMob mob, Player viewer) {
            Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
            // When the evolution id does not resolve, the entity type's m_147048_ value is stored
            // as the name instead.
            String evoFallback = evo != null ? evo.getName() : mob.m_6095_().m_147048_();
            return new ContractEntry(
                    mob.m_7770_() != null ? mob.m_7770_().getString() : null,
                    evoFallback,
                    mob.getMobEvolutionId(),
                    mob.getMobLevel(), mob.getTrustedValue(), mob.isForcedContract(),
                    mob.canRebel(), mob.asEntity().m_21223_(), mob.asEntity().m_21233_(),
                    mob.asEntity().m_20270_(viewer),
                    mob.getMobExperience(), AldetoMobGrowthHelper.getRequiredExp(mob),
                    evo != null ? evo.getMaxLevel() : Integer.MAX_VALUE,
                    false
            );
        }

        /**
         * Tamed animals carry no evolution, level or trust data, so fixed defaults fill those
         * fields; they sort after any entry with positive trust.
         */
        static ContractEntry fromTamable(TamableAnimal tame, Player viewer) {
            return new ContractEntry(
                    tame.m_7770_() != null ? tame.m_7770_().getString() : null,
                    tame.m_6095_().m_147048_(),
                    null, 0, 0, false, false,
                    tame.m_21223_(), tame.m_21233_(),
                    tame.m_20270_(viewer),
                    0, 1, 0, false
            );
        }

        /**
         * Vanilla subordinates get the same defaults as tamed animals, so the two kinds look the
         * same in the list.
         */
        static ContractEntry fromVanillaSubordinate(Mob mob, Player viewer) {
            LeadershipManager.getState(mob);
            return new ContractEntry(
                    mob.m_7770_() != null ? mob.m_7770_().getString() : null,
                    mob.m_6095_().m_147048_(),
                    null, 0, 0, false, false,
                    mob.m_21223_(), mob.m_21233_(),
                    mob.m_20270_(viewer),
                    0, 1, 0, false
            );
        }

        /**
         * Each player subordinate is given a fixed trust of 100, so it sorts ahead of every entry
         * with lower trust.
         */
        static ContractEntry fromPlayerSubordinate(Player target, Player viewer) {
            PlayerSpiderData data = SpiderCapability.get(target);
            // If the target has no spider data, it falls back to race "human", level 0, experience
            // 0 and requiredExp 1.
            String raceId = data != null ? data.getRaceId() : "human";
            int lvl = data != null ? data.getLevel() : 0;
            int exp = data != null ? data.getExperience() : 0;
            Evolution evo = data != null ? data.getCurrentEvolution() : null;
            int requiredExp = data != null ? ExpManager.getRequiredExp(data, lvl) : 1;

            // The profile name fills both customName and name, so getDisplayName shows the player
            // name unless it is blank.
            String playerName = target.m_36316_().getName();
            return new ContractEntry(
                    playerName,
                    playerName, // Displayed in name/evoName column too
                    raceId, lvl, 100, false, false,
                    target.m_21223_(), target.m_21233_(),
                    target.m_20270_(viewer),
                    exp, requiredExp, evo != null ? evo.getMaxLevel() : Integer.MAX_VALUE,
                    true
            );
        }
    }
}
