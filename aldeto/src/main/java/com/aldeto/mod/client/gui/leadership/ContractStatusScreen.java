/*
 * Gathers, on the client, everything within 64 blocks that answers to the local player. That
 * covers owned Aldeto mobs, tamed vanilla animals, LeadershipManager subordinates, and players
 * whose spider data names this player as owner. Each one is snapshotted into a ContractEntry. The
 * list is rebuilt and sorted whenever the screen initialises, then drawn as scrolling cards with
 * health, optional experience, trust and a status tag, plus a tooltip for the hovered card. The
 * mouse handlers recompute the same geometry as rendering: clicking a card's X sends a
 * BreakContractPacket and drops the row locally, while the scrollbar and wheel move scrollOffset,
 * which clampScroll keeps in range after any size change.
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
import com.aldeto.mod.network.BreakContractPacket;
import com.aldeto.mod.network.NetworkManager;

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
 * Contract Status screen — shows all active contracted subordinates
 * (AldetoMobs, vanilla tamed mobs, LeadershipManager subordinates, subordinate players).
 *
 * Fixed size: WIDTH=330 × HEIGHT=230.
 */
public class ContractStatusScreen extends Screen {

    /**
     * Every other coordinate in rendering and the mouse handlers is an offset from guiLeft/guiTop
     * sized by these values, for example the scrollbar track at WIDTH-12.
     */
    public static final int WIDTH = 330;
    public static final int HEIGHT = 230;

    // ── Color palette ──────────────────────────────────────────────
    private static final int COLOR_WINDOW_BG      = 0xF00D0A08;
    private static final int COLOR_CARD_BG         = 0x40201810;
    private static final int COLOR_CARD_HOVER      = 0x803E2D18;
    private static final int COLOR_ACCENT          = 0xFFE8A44E;
    private static final int COLOR_BORDER          = 0xFF4A3520;
    private static final int COLOR_DARK_BORDER     = 0xFF18110A;
    private static final int COLOR_HEADER_TEXT     = 0xFFF0C88C;
    private static final int COLOR_TRUST_HIGH      = 0xFF55FF55; // Bright green
    private static final int COLOR_TRUST_MID       = 0xFFFFFF55; // Yellow
    private static final int COLOR_TRUST_LOW       = 0xFFFF5555; // Red/danger
    private static final int COLOR_FORCED          = 0xFFFF3333; // Forced contract

    private int guiLeft, guiTop;
    /**
     * Snapshot rebuilt by refreshContracts; rendering and clicks index into it through
     * scrollOffset, and a break click removes rows from it directly without a rebuild.
     */
    private final List<ContractEntry> contracts = new ArrayList<>();
    
    // Scrolling
    private int scrollOffset = 0;
    /**
     * The list area below guiTop+44 is 5×32 = 160 px tall; each card uses ROW_HEIGHT-3 px, leaving
     * 3 px gaps, and the scrollbar track is 157 px tall for the same reason.
     */
    private static final int MAX_VISIBLE = 5;
    private static final int ROW_HEIGHT = 32;
    
    // Skills
    private int appraisalLevel = 0;
    /**
     * Set only when a left press lands on the scrollbar track and cleared on left release; while
     * set, drag events move scrollOffset and the thumb takes the header color.
     */
    private boolean isDraggingScrollbar = false;

    public ContractStatusScreen() {
        super(Component.m_237113_("Contract Status"));
    }

    /** Open the screen. Refreshes contract list each time. */
    public static void open() {
        // A new instance each time, so scrollOffset and drag state start at zero and the list is
        // rebuilt when the screen initialises.
        Minecraft.m_91087_().m_91152_(new ContractStatusScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the window by halving the leftover space; a value of 430 in f_96543_ gives
        // guiLeft (430-330)/2 = 50.
        guiLeft = (this.f_96543_ - WIDTH) / 2;
        guiTop = (this.f_96544_ - HEIGHT) / 2;
        
        // Pull latest appraisal level
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // appraisalLevel keeps its previous value (0 on a new screen) if there is no player,
            // no spider data or no "appraisal" skill; level 6 or more unlocks the EXP bar and
            // tooltip line.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance appraisal = data.getSkillInstance("appraisal");
                if (appraisal != null) {
                    appraisalLevel = appraisal.getLevel();
                }
            });
        }
        
        // Runs after guiLeft/guiTop and appraisalLevel are set, and ends in clampScroll so a
        // shrunk list cannot leave scrollOffset past the end.
        refreshContracts();
    }

    /**
     * Collects all subordinate entities within 64 blocks of the local player.
     * Runs purely client-side to read trust/team data.
     */
    private void refreshContracts() {
        // Cleared before the null-player return, so with no player the screen shows its empty
        // state.
        contracts.clear();
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        UUID myId = player.m_20148_();

        // 1. AldetoMob contracts (GenericAldetoMob with owner)
        List<GenericAldetoMob> mobs = player.m_9236_().m_6443_(
                GenericAldetoMob.class,
                player.m_20191_().m_82400_(64.0),
                mob -> mob.m_21830_(player)
        );
        for (GenericAldetoMob mob : mobs) {
            contracts.add(ContractEntry.fromAldetoMob(mob, player));
        }

        // 2. Vanilla tamed mobs (TamableAnimal but NOT GenericAldetoMob)
        List<TamableAnimal> tamed = player.m_9236_().m_6443_(
                TamableAnimal.class,
                player.m_20191_().m_82400_(64.0),
                t -> t.m_21824_() && t.m_21830_(player) && !(t instanceof GenericAldetoMob)
        );
        // The filter excludes GenericAldetoMob, so an owned Aldeto mob that is also a
        // TamableAnimal is not listed a second time here.
        for (TamableAnimal tame : tamed) {
            contracts.add(ContractEntry.fromTamable(tame, player));
        }

        // 3. Vanilla mobs contracted via LeadershipManager (NOT GenericAldetoMob)
        List<Mob> vanillaSubs = player.m_9236_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(64.0),
                m -> LeadershipManager.isSubordinate(m, player) && !(m instanceof GenericAldetoMob)
        );
        // The same exclusion leaves Aldeto mobs to the fromAldetoMob snapshot, which carries their
        // real level, trust and experience.
        for (Mob mob : vanillaSubs) {
            contracts.add(ContractEntry.fromVanillaSubordinate(mob, player));
        }

        // 4. Player-to-Player Co-op contracts
        for (Player p : player.m_9236_().m_6907_()) {
            // Skips the viewer and any player failing m_6084_; a player whose data has no owner
            // UUID is skipped because equals(null) is false.
            if (p == player || !p.m_6084_()) continue;
            PlayerSpiderData pdata = SpiderCapability.get(p);
            if (pdata != null && myId.equals(pdata.getOwnerUUID())) {
                contracts.add(ContractEntry.fromPlayerSubordinate(p, player));
            }
        }

        // Sort: trust descending, then level descending
        contracts.sort(Comparator.comparingInt((ContractEntry e) -> e.trust)
                .thenComparingInt(e -> e.level).reversed());
                
        // The sort above applies reversed() to the whole trust-then-level comparator, so both keys
        // descend: trust 80 at Lv.3 comes before trust 80 at Lv.1, which comes before trust 40 at
        // Lv.9. Ties keep collection order because List.sort is stable.
        clampScroll();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        this.m_280273_(g);

        // ── Window background ──
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, COLOR_WINDOW_BG);

        // Outer border
        g.m_280637_(guiLeft, guiTop, WIDTH, HEIGHT, COLOR_ACCENT);
        // Three nested one-pixel outlines, each inset 1 px further, form the frame; the accent bar
        // starts at inset 3 to sit inside them.
        g.m_280637_(guiLeft + 1, guiTop + 1, WIDTH - 2, HEIGHT - 2, COLOR_BORDER);
        g.m_280637_(guiLeft + 2, guiTop + 2, WIDTH - 4, HEIGHT - 4, COLOR_DARK_BORDER);

        // Top accent bar
        g.m_280024_(guiLeft + 3, guiTop + 3, guiLeft + WIDTH - 3, guiTop + 24,
                0x50E8A44E, 0x102B1D0E);
        g.m_280509_(guiLeft + 3, guiTop + 24, guiLeft + WIDTH - 3, guiTop + 25, COLOR_BORDER);

        // Title
        g.m_280056_(this.f_96547_, "CONTRACT STATUS", 
                guiLeft + 10, guiTop + 8, COLOR_HEADER_TEXT, true);

        // Contract count
        String countText = contracts.size() + " Active";
        // Right-aligns the count: x is the window's right edge minus 12 px minus the text width.
        g.m_280056_(this.f_96547_, countText,
                guiLeft + WIDTH - 12 - this.f_96547_.m_92895_(countText), guiTop + 8, 0xAAAAAA, false);

        // Column headers
        int headerY = guiTop + 29;
        g.m_280056_(this.f_96547_, "Unit / Stats", guiLeft + 14, headerY, 0x80BBAED4, false);
        // These x offsets (14, 132, 175, 242) are reused for each row's name, level, trust bar and
        // type tag, so headers and rows must change together.
        g.m_280056_(this.f_96547_, "Lvl", guiLeft + 132, headerY, 0x80BBAED4, false);
        g.m_280056_(this.f_96547_, "Trust", guiLeft + 175, headerY, 0x80BBAED4, false);
        g.m_280056_(this.f_96547_, "Type", guiLeft + 242, headerY, 0x80BBAED4, false);
        g.m_280509_(guiLeft + 8, headerY + 11, guiLeft + WIDTH - 8, headerY + 12, 0x30E8A44E);

        // Recorded during the row loop and drawn after all rows, so the tooltip lies over the
        // list.
        ContractEntry hoveredEntry = null;

        if (contracts.isEmpty()) {
            // Empty state
            g.m_280137_(this.f_96547_, "No contracted subordinates nearby.",
                    guiLeft + WIDTH / 2, guiTop + HEIGHT / 2 - 6, 0x70BBAED4);
            g.m_280137_(this.f_96547_, "Use Creature Training skills to form contracts.",
                    guiLeft + WIDTH / 2, guiTop + HEIGHT / 2 + 6, 0x40BBAED4);
        } else {
            // Render rows
            int startY = guiTop + 44;
            // With more than MAX_VISIBLE contracts the cards narrow from 314 to 306 px to free
            // room for the scrollbar at guiLeft+318; m_6375_ repeats this formula.
            int listWidth = contracts.size() > MAX_VISIBLE ? (WIDTH - 24) : WIDTH - 16;
            
            // Enable scissor for scrolling
            g.m_280588_(guiLeft + 8, startY, guiLeft + 8 + listWidth, startY + (MAX_VISIBLE * ROW_HEIGHT));
            
            // Because clampScroll keeps scrollOffset at most size-MAX_VISIBLE, this is 5 whenever
            // there are more than 5 contracts and the full size otherwise.
            int visibleCount = Math.min(contracts.size() - scrollOffset, MAX_VISIBLE);
            
            for (int i = 0; i < visibleCount; i++) {
                int idx = i + scrollOffset;
                ContractEntry entry = contracts.get(idx);
                int rowY = startY + (i * ROW_HEIGHT);

                // Hover covers the 29 px card body but not the 3 px gap, and includes the right
                // edge.
                boolean hovered = mouseX >= guiLeft + 8 && mouseX <= guiLeft + 8 + listWidth
                        && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 3;

                if (hovered) hoveredEntry = entry;

                // Row Card background
                g.m_280509_(guiLeft + 8, rowY, guiLeft + 8 + listWidth, rowY + ROW_HEIGHT - 3,
                        hovered ? COLOR_CARD_HOVER : COLOR_CARD_BG);
                g.m_280637_(guiLeft + 8, rowY, listWidth, ROW_HEIGHT - 3,
                        hovered ? COLOR_ACCENT : COLOR_DARK_BORDER);

                // 1. Name (top line, white/green)
                String evoName = getDisplayName(entry);
                // Names wider than 105 px are cut to 98 px and given "...", keeping them clear of
                // the level column at x 132.
                if (this.f_96547_.m_92895_(evoName) > 105) {
                    evoName = this.f_96547_.m_92834_(evoName, 98) + "...";
                }
                int nameColor = entry.isPlayer ? COLOR_TRUST_HIGH : 0xFFFFFFFF; // Bright green for players
                g.m_280056_(this.f_96547_, evoName, guiLeft + 14, rowY + 3, nameColor, false);

                // 2. Hitpoints bar (bottom left, under name)
                int hpBarX = guiLeft + 14;
                int hpBarY = rowY + 15;
                int hpBarW = 60;
                int hpBarH = 4;
                // Float division clamped to 0..1; 7 of 20 HP gives 0.35, a 21 px fill of the 60 px
                // bar, amber because 0.35 is at most 0.5 but above 0.2.
                float hpRatio = Mth.m_14036_(entry.hp / entry.maxHp, 0f, 1f);
                int hpFillW = (int)(hpBarW * hpRatio);
                int hpColor = hpRatio > 0.5f ? 0xFF4CAF50 : (hpRatio > 0.2f ? 0xFFFFC107 : 0xFFF44336);
                
                g.m_280509_(hpBarX, hpBarY, hpBarX + hpBarW, hpBarY + hpBarH, 0xFF100A05);
                if (hpFillW > 0) {
                    g.m_280509_(hpBarX, hpBarY, hpBarX + hpFillW, hpBarY + hpBarH, hpColor);
                }

                // 3. EXP bar + Level number
                // EXP bar needs Appraisal level 6+ and is hidden at max level
                boolean showExp = appraisalLevel >= 6 && entry.level < entry.maxLevel;
                // Tamed and vanilla subordinate entries have maxLevel 0, so level<maxLevel fails
                // and they never show the bar; entries with an unknown cap use Integer.MAX_VALUE
                // and show it whenever appraisal is 6+.
                if (showExp) {
                    int expBarX = guiLeft + 78;
                    int expBarY = rowY + 15;
                    int expBarW = 42;
                    int expBarH = 4;
                    // A requiredExp of zero or less gives an empty bar instead of dividing; 30 of
                    // 120 EXP gives 0.25 and a 10 px fill of 42 px.
                    float expRatio = entry.requiredExp > 0 ? Mth.m_14036_((float)entry.experience / entry.requiredExp, 0f, 1f) : 0f;
                    int expFillW = (int)(expBarW * expRatio);
                    
                    g.m_280509_(expBarX, expBarY, expBarX + expBarW, expBarY + expBarH, 0xFF100A05);
                    if (expFillW > 0) {
                        g.m_280509_(expBarX, expBarY, expBarX + expFillW, expBarY + expBarH, 0xFF4172B8); // Blue EXP fill
                    }
                }
                
                g.m_280056_(this.f_96547_, "Lv." + entry.level, guiLeft + 132, rowY + 4, 0xFFE0E0E0, false);

                // 4. Trust bar (Right middle)
                int trustBarX = guiLeft + 175;
                int trustBarW = 45;
                int trustBarH = 6;
                int trustBarY = rowY + 5;
                
                g.m_280509_(trustBarX, trustBarY, trustBarX + trustBarW, trustBarY + trustBarH, 0xFF100A05);
                // Trust is clamped to 0..100 and scaled to 45 px; trust 75 gives 33.75, truncated
                // to 33.
                int fillW = (int) ((trustBarW * Mth.m_14045_(entry.trust, 0, 100)) / 100.0);
                
                // Forced overrides the trust bands: 60 and up green, 30 to 59 yellow, below 30
                // red.
                int trustColor = entry.forced ? COLOR_FORCED
                        : (entry.trust >= 60 ? COLOR_TRUST_HIGH
                        : (entry.trust >= 30 ? COLOR_TRUST_MID : COLOR_TRUST_LOW));
                        
                if (fillW > 0) {
                    // The fill is inset 1 px at top, bottom and left, and its right end is fillW-1
                    // but at least 1, so trust 75 fills from x+1 to x+32.
                    g.m_280509_(trustBarX + 1, trustBarY + 1, trustBarX + Math.max(1, fillW - 1), trustBarY + trustBarH - 1, trustColor);
                }
                
                // Distance metric (Right bottom, small text)
                String distText = String.format("%.0fm away", entry.distance);
                // %.0f rounds, so 12.6 blocks reads "13m away"; the tooltip shows one decimal.
                g.m_280056_(this.f_96547_, distText, trustBarX, rowY + 14, 0x80BBAED4, false);

                // 5. Status Tag (Right)
                String typeText = entry.forced ? "Forced" : (entry.canRebel ? "Willing" : "Stable");
                // Forced takes precedence over canRebel; entries with neither, including every
                // tamed, vanilla and player entry, read "Stable".
                int typeColor = entry.forced ? COLOR_FORCED : (entry.canRebel ? COLOR_TRUST_HIGH : COLOR_TRUST_MID);
                g.m_280056_(this.f_96547_, typeText, guiLeft + 242, rowY + 4, typeColor, false);
                
                // 6. Break Contract 'X' button
                int breakBtnX = guiLeft + 8 + listWidth - 14;
                int breakBtnY = rowY + 9;
                boolean breakHovered = mouseX >= breakBtnX - 1 && mouseX <= breakBtnX + 11
                        && mouseY >= breakBtnY - 1 && mouseY <= breakBtnY + 9;
                        
                g.m_280509_(breakBtnX - 1, breakBtnY - 1, breakBtnX + 11, breakBtnY + 9, 
                        breakHovered ? 0xFFFF4444 : 0x80CC2222);
                g.m_280056_(this.f_96547_, "X", breakBtnX + 2, breakBtnY, 0xFFFFFFFF, false);
            }
            
            g.m_280618_();
            
            // Scrollbar if needed
            if (contracts.size() > MAX_VISIBLE) {
                // The 4 px track sits at guiLeft+318, inside the 8 px the narrower cards leave
                // free.
                int trackX = guiLeft + WIDTH - 12;
                int trackY = startY;
                int trackHeight = MAX_VISIBLE * ROW_HEIGHT - 3;
                
                // Track bg
                g.m_280509_(trackX, trackY, trackX + 4, trackY + trackHeight, 0x60000000);
                
                // Thumb
                int maxScroll = contracts.size() - MAX_VISIBLE;
                // Thumb height follows the visible share with a 16 px minimum; with 8 contracts,
                // 5×157/8 gives 98 px.
                int thumbHeight = Math.max(16, (MAX_VISIBLE * trackHeight) / contracts.size());
                // maxScroll is at least 1 here, since this branch needs more than 5 contracts;
                // with 8 contracts and scrollOffset 2, thumbY = trackY + (59×2)/3 = trackY+39.
                int thumbY = trackY + ((trackHeight - thumbHeight) * scrollOffset) / maxScroll;
                int thumbColor = isDraggingScrollbar ? COLOR_HEADER_TEXT : COLOR_ACCENT;
                
                g.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbHeight, thumbColor);
            }
        }

        // ── Render Tooltip ──
        if (hoveredEntry != null) {
            List<Component> tooltip = new ArrayList<>();
            String tooltipName = getDisplayName(hoveredEntry);
            tooltip.add(Component.m_237113_(tooltipName).m_130940_(ChatFormatting.GOLD));
            
            if (hoveredEntry.evolutionId != null) {
                tooltip.add(Component.m_237113_("Race ID: " + hoveredEntry.evolutionId).m_130940_(ChatFormatting.DARK_GRAY));
            }
            
            // Integer.MAX_VALUE marks an unknown cap, so the "/max" suffix is dropped; tamed and
            // vanilla entries read "Level: 0/0".
            tooltip.add(Component.m_237113_("Level: " + hoveredEntry.level + (hoveredEntry.maxLevel < Integer.MAX_VALUE ? "/" + hoveredEntry.maxLevel : "")).m_130940_(ChatFormatting.GRAY));
            
            if (appraisalLevel >= 6 && hoveredEntry.level < hoveredEntry.maxLevel) {
                tooltip.add(Component.m_237113_("EXP: " + hoveredEntry.experience + " / " + hoveredEntry.requiredExp).m_130940_(ChatFormatting.BLUE));
            }
            
            tooltip.add(Component.m_237113_("Health: " + (int)hoveredEntry.hp + "/" + (int)hoveredEntry.maxHp).m_130940_(ChatFormatting.GREEN));
            
            // Forced contracts show text instead of a percentage, matching the red bar and tag.
            tooltip.add(Component.m_237113_("Trust: " + (hoveredEntry.forced ? "Forced Contract" : hoveredEntry.trust + "%")).m_130940_(hoveredEntry.forced ? ChatFormatting.RED : ChatFormatting.YELLOW));
            tooltip.add(Component.m_237113_("Distance: " + String.format("%.1fm", hoveredEntry.distance)).m_130940_(ChatFormatting.GRAY));
            
            g.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
        }

        // Base rendering runs last, after the custom window and tooltip.
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled; break buttons are tested before the scrollbar, and a
        // hit on either consumes the click.
        if (button == 0) {
            if (!contracts.isEmpty()) {
                int startY = guiTop + 44;
                int listWidth = contracts.size() > MAX_VISIBLE ? (WIDTH - 24) : WIDTH - 16;
                // Recomputes the render geometry from the same fields, so each click maps to the
                // row currently drawn there.
                int visibleCount = Math.min(contracts.size() - scrollOffset, MAX_VISIBLE);
                
                // Check break buttons
                for (int i = 0; i < visibleCount; i++) {
                    int idx = i + scrollOffset;
                    int rowY = startY + (i * ROW_HEIGHT);
                    int breakBtnX = guiLeft + 8 + listWidth - 14;
                    int breakBtnY = rowY + 9;
                    
                    if (mouseX >= breakBtnX - 1 && mouseX <= breakBtnX + 11
                            && mouseY >= breakBtnY - 1 && mouseY <= breakBtnY + 9) {
                        
                        ContractEntry entry = contracts.get(idx);
                        // Send removal to server
                        NetworkManager.sendToServer(new BreakContractPacket(entry.entityId));
                        contracts.remove(idx);
                        clampScroll();
                        return true;
                    }
                }
            }
            
            // Check scrollbar drag
            if (contracts.size() > MAX_VISIBLE) {
                int trackX = guiLeft + WIDTH - 12;
                int startY = guiTop + 44;
                int trackHeight = MAX_VISIBLE * ROW_HEIGHT - 3;
                
                // The hit area reaches 2 px beyond the 4 px track on both sides; a press jumps the
                // scroll position to the pointer and starts a drag.
                if (mouseX >= trackX - 2 && mouseX <= trackX + 6 
                    && mouseY >= startY && mouseY <= startY + trackHeight) {
                    isDraggingScrollbar = true;
                    updateScrollFromMouse(mouseY);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a drag wherever the pointer is.
        if (button == 0) isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While dragging, the offset follows the absolute pointer height; dragX and dragY are
        // ignored.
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
        
        // Maps pointer height on the 157 px track to an offset; with 8 contracts, a pointer 100 px
        // down gives 100/157×3 ≈ 1.91, rounded to 2, and the clamp pins positions above or below
        // the track to the ends.
        double ratio = (mouseY - startY) / (double)trackHeight;
        scrollOffset = Mth.m_14045_((int)Math.round(ratio * maxScroll), 0, maxScroll);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (contracts.size() > MAX_VISIBLE) {
            // Each wheel event moves one row whatever the delta's size; a positive delta lowers
            // the offset toward the top, clamped to 0..size-5.
            scrollOffset = Mth.m_14045_(scrollOffset - (int)Math.signum(delta), 0, contracts.size() - MAX_VISIBLE);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void clampScroll() {
        // Called after each change to the list's size, so render and click code can index from
        // scrollOffset without running past the end.
        if (contracts.size() <= MAX_VISIBLE) scrollOffset = 0;
        else scrollOffset = Mth.m_14045_(scrollOffset, 0, contracts.size() - MAX_VISIBLE);
    }

    @Override
    public boolean m_7043_() {
        // Returns false on every call.
        return false;
    }

    /** Helper to get real display name mapped from evo or name variables */
    private String getDisplayName(ContractEntry entry) {
        // Lookup order is a non-blank custom name, then the evolution's name, then the stored
        // name, then "Unknown"; player entries store their name as customName, so their race name
        // never replaces it.
        if (entry.customName != null && !entry.customName.isBlank()) {
            return entry.customName;
        }
        if (entry.evolutionId != null) {
            Evolution evo = Evolution.fromId(entry.evolutionId);
            if (evo != null) {
                return evo.getName();
            }
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name;
        }
        return "Unknown";
    }

    /**
     * Data holder for rendering. Contains info snapshot of a single contract.
     */
    private static class ContractEntry {
        /**
         * Values are captured once at refresh and not updated while the screen is open; entityId
         * is what BreakContractPacket carries.
         */
        final int entityId;
        final String customName;
        final String name;
        final String evolutionId;      // mob evolution or null for vanilla mobs
        final int level;
        final int trust;
        final boolean forced;
        final boolean canRebel;
        final float hp;
        final float maxHp;
        final double distance;
        final int experience;
        final int requiredExp;
        /**
         * Integer.MAX_VALUE means no known cap; 0 means no levelling, which hides all EXP display.
         */
        final int maxLevel;
        final boolean isPlayer;

        private ContractEntry(int entityId, String customName, String name, String evolutionId,
                              int level, int trust, boolean forced, boolean canRebel, float hp, float maxHp, double distance,
                              int experience, int requiredExp, int maxLevel, boolean isPlayer) {
            this.entityId = entityId;
            this.customName = customName;
            this.name = name;
            this.evolutionId = evolutionId;
            this.level = level;
            this.trust = trust;
            this.forced = forced;
            this.canRebel = canRebel;
            this.hp = hp;
            this.maxHp = maxHp;
            this.distance = distance;
            this.experience = experience;
            this.requiredExp = requiredExp;
            this.maxLevel = maxLevel;
            this.isPlayer = isPlayer;
        }

        static ContractEntry fromAldetoMob(GenericAldetoMob mob, Player viewer) {
            Evolution evo = Evolution.fromId(mob.getMobEvolutionId());
            // Falls back to the entity type's m_147048_ string when the evolution id resolves to
            // nothing.
            String evoFallback = evo != null ? evo.getName() : mob.m_6095_().m_147048_();
            
             return new ContractEntry(
                mob.asEntity().m_19879_(),
                mob.m_7770_() != null ? mob.m_7770_().getString() : null,
                evoFallback,
                mob.getMobEvolutionId(),
                mob.getMobLevel(),
                mob.getTrustedValue(),
                mob.isForcedContract(),
                mob.canRebel(),
                mob.asEntity().m_21223_(),
                mob.asEntity().m_21233_(),
                mob.asEntity().m_20270_(viewer),
                mob.getMobExperience(),
                AldetoMobGrowthHelper.getRequiredExp(mob),
                evo != null ? evo.getMaxLevel() : Integer.MAX_VALUE,
                false
            );
        }

        /**
         * Placeholder stats: level, trust and maxLevel 0, requiredExp 1, so the trust bar is empty
         * and red, the EXP bar hidden and the tag "Stable".
         */
        static ContractEntry fromTamable(TamableAnimal tame, Player viewer) {
            return new ContractEntry(
                tame.m_19879_(),
                tame.m_7770_() != null ? tame.m_7770_().getString() : null,
                tame.m_6095_().m_147048_(),
                null,
                0,
                0,
                false,
                false,
                tame.m_21223_(),
                tame.m_21233_(),
                tame.m_20270_(viewer),
                0, 1, 0, false
            );
        }

        /**
         * Builds the same placeholder stats as fromTamable, with only name, health and distance
         * taken from the mob.
         */
        static ContractEntry fromVanillaSubordinate(Mob mob, Player viewer) {
            LeadershipManager.getState(mob);
            return new ContractEntry(
                mob.m_19879_(),
                mob.m_7770_() != null ? mob.m_7770_().getString() : null,
                mob.m_6095_().m_147048_(),
                null,
                0,
                0,
                false,
                false,
                mob.m_21223_(),
                mob.m_21233_(),
                mob.m_20270_(viewer),
                0, 1, 0, false
            );
        }
        
        static ContractEntry fromPlayerSubordinate(Player target, Player viewer) {
            PlayerSpiderData data = SpiderCapability.get(target);
            // Without spider data the player is listed as race "human" at level 0, with
            // requiredExp 1 and no level cap.
            String raceId = data != null ? data.getRaceId() : "human";
            int lvl = data != null ? data.getLevel() : 0;
            int exp = data != null ? data.getExperience() : 0;
            Evolution evo = data != null ? data.getCurrentEvolution() : null;
            int requiredExp = data != null ? ExpManager.getRequiredExp(data, lvl) : 1;
            
            String playerName = target.m_36316_().getName();
            
            // Trust is fixed at 100, giving a full green bar; the name fills both name fields so
            // getDisplayName returns it while it is non-blank.
            return new ContractEntry(
                target.m_19879_(),
                playerName,
                playerName,
                raceId,
                lvl,
                100, // Player trust is always 100
                false,
                false,
                target.m_21223_(),
                target.m_21233_(),
                target.m_20270_(viewer),
                exp, requiredExp, evo != null ? evo.getMaxLevel() : Integer.MAX_VALUE, true
            );
        }
    }
}
