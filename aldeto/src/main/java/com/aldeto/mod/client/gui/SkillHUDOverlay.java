/*
 * Draws the player's skill and status HUD on the client. The Pre handler hides five vanilla bar
 * overlays once the player's spider data reports itself initialized. The Post handler runs only
 * after the hotbar overlay. It reads the skill and spider capabilities, draws the status card and
 * EXP bar when the appraisal or wisdom level allows, updates the action-bar casting text, and lays
 * out five skill slots as one movable, scalable group. The slot text helpers receive the group's
 * screen offset and scale so their clip boxes line up. Two static maps carry state across frames:
 * an icon location cache and the casting state each skill had on the previous frame.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.client.InputHandler;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.client.SkillCastingManager;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SkillHUDOverlay {

    /**
     * Keyed by the raw icon path and only ever added to, so each distinct path builds its
     * ResourceLocation once instead of once per slot per frame.
     */
    private static final Map<String, ResourceLocation> ICON_CACHE = new HashMap<>();

    /**
     * The path goes unchanged to the ResourceLocation constructor, so it may carry its own
     * namespace prefix, as the icons sheet path in renderAirIndicator does.
     */
    private static ResourceLocation getCachedIcon(String path) {
        return ICON_CACHE.computeIfAbsent(path, ResourceLocation::new);
    }

    private static final int SLOT_SIZE  = 22;
    private static final int SLOT_SPACING = 2;
    /**
     * Five slots and the four gaps between them, with no trailing gap: (22 + 2) * 5 - 2 = 118. It
     * is the base width for the group scale and for centring the set tag.
     */
    private static final int TOTAL_WIDTH = (SLOT_SIZE + SLOT_SPACING) * 5 - SLOT_SPACING;

    private static final int COLOR_BG         = 0xCC1A1625;
    private static final int COLOR_BORDER      = 0xFF4A3461;
    private static final int COLOR_ACCENT      = 0xFFBB66FF;
    private static final int COLOR_TEXT_DIM    = 0xFFD1C4E9;

    /**
     * Snapshot of one skill's casting state from the previous frame. It keeps the mode index
     * available after the skill has left the active set, when renderCastingText decides whether to
     * clear the action bar.
     */
    private static final class LastSeen {
        final boolean wasActive;
        final int modeIndex;
        LastSeen(boolean wasActive, int modeIndex) {
            this.wasActive = wasActive;
            this.modeIndex = modeIndex;
        }
    }

    /**
     * Keyed by skill id and changed only in renderCastingText, so when that method starts it still
     * holds the previous frame's active skills.
     */
    private static final Map<String, LastSeen> lastSeenBySkill = new HashMap<>();

    /**
     * Cancels the health, food, armor, experience bar and air overlays only when a player exists
     * and its spider data is present and initialized. Otherwise vanilla draws them as usual, even
     * though the custom status card and EXP bar appear only at their own appraisal thresholds.
     */
    @SubscribeEvent
    public void onPreRenderGui(RenderGuiOverlayEvent.Pre event) {
        ResourceLocation overlayId = event.getOverlay().id();
        
        if (overlayId.equals(VanillaGuiOverlay.PLAYER_HEALTH.id()) ||
            overlayId.equals(VanillaGuiOverlay.FOOD_LEVEL.id()) ||
            overlayId.equals(VanillaGuiOverlay.ARMOR_LEVEL.id()) ||
            overlayId.equals(VanillaGuiOverlay.EXPERIENCE_BAR.id()) ||
            overlayId.equals(VanillaGuiOverlay.AIR_LEVEL.id())) {
            
            Minecraft mc = Minecraft.m_91087_();
            // Without f_91074_ nothing is cancelled and the vanilla overlay draws.
            if (mc.f_91074_ == null) return;
            
            SpiderCapability.getSpiderData(mc.f_91074_).ifPresent(data -> {
                if (data.isInitialized()) {
                    event.setCanceled(true);
                }
            });
        }
    }

    @SubscribeEvent
    public void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Filtering on a single overlay id makes the body run once per GUI pass, after the hotbar
        // has been drawn.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        // Both capabilities must be present. If either is missing, no part of this HUD draws,
        // including the casting text.
        SkillCapability.get(mc.f_91074_).ifPresent(skillCap -> {
            SpiderCapability.getSpiderData(mc.f_91074_).ifPresent(playerData -> {
                GuiGraphics graphics = event.getGuiGraphics();
                int screenWidth = mc.m_91268_().m_85445_();
                int screenHeight = mc.m_91268_().m_85446_();

                // Determine appraisal/wisdom levels once per frame
                SkillInstance appraisalInst = playerData.getSkillInstance("appraisal");
                // A missing appraisal instance counts as level 0, so without wisdom no stats or
                // EXP bar appear.
                int appraisalLv = appraisalInst != null ? appraisalInst.getLevel() : 0;
                SkillInstance wisdomInst = playerData.getSkillInstance("wisdom");
                boolean hasWisdom = wisdomInst != null && wisdomInst.getLevel() > 0;
                // Wisdom forces 10, which passes the stats (>=4), EXP bar (>=10) and slot level
                // badge (>=7) checks.
                int effectiveAppraisalLv = hasWisdom ? 10 : appraisalLv;

                // Render Appraisal Stats (HP/MP/SP) if level appraisal >= 4 (or Wisdom active)
                if (appraisalLv >= 4 || hasWisdom) {
                    // The effective level is passed on, so wisdom also unlocks the numeric text
                    // inside the bars, which needs level 6 or more.
                    renderAppraisalStats(graphics, mc, playerData, effectiveAppraisalLv);
                }

                // Render EXP bar if level appraisal >= 10 (or Wisdom active)
                if (effectiveAppraisalLv >= 10) {
                    renderExpBar(graphics, mc, playerData);
                }

                // Render casting text above hotbar
                renderCastingText(graphics, mc, playerData);

                // Movable Skill HUD logic
                float hSkillScale = ModSettings.hudSkillW >= 0 ? ModSettings.hudSkillW / (float)TOTAL_WIDTH : 1.0f;
                // hSkillScale is hudSkillW / 118 when hudSkillW is set (for example 59 gives 0.5)
                // and 1.0 when it is negative. A NaN position means it has not been set, so x
                // defaults to 10. Otherwise a value from -1 to 1 maps across the screen: with
                // screenWidth 480, 0.5 gives (1.5 * 480) / 2 = 360.
                int hSkillX = Float.isNaN(ModSettings.hudSkillX) ? 10 : (int)((ModSettings.hudSkillX + 1.0f) * screenWidth / 2.0f);
                // The same mapping applies vertically. An unset value puts the group 30 units
                // above the bottom edge.
                int hSkillY = Float.isNaN(ModSettings.hudSkillY) ? screenHeight - 30 : (int)((ModSettings.hudSkillY + 1.0f) * screenHeight / 2.0f);

                // hSkillX, hSkillY and hSkillScale are applied here to the whole slot group. The
                // m_85836_ here pairs with the m_85849_ at the end of this lambda, so all later
                // coordinates are group-local, starting at 0.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(hSkillX, hSkillY, 0);
                graphics.m_280168_().m_85841_(hSkillScale, hSkillScale, 1.0f);

                // startY 8 leaves room above the slots for the set tag, which sits at titleY 0.
                int startX = 0;
                int startY = 8;

                // The set index is zero-based but shown one-based: index 0 reads "SET 1".
                String setText = "SET " + (skillCap.getCurrentSkillSetIndex() + 1);
                float tagScale = 0.6f;
                // The text is measured at full size and then multiplied by tagScale, so the
                // centring is done in group units. For example, a 30-wide tag becomes 18, and
                // titleX = (118 - 18) / 2 = 50.
                int tagWidth = (int)(mc.f_91062_.m_92895_(setText) * tagScale);
                int titleX = startX + (TOTAL_WIDTH - tagWidth) / 2;
                int titleY = startY - 8; 
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(titleX, titleY, 0);
                graphics.m_280168_().m_85841_(tagScale, tagScale, 1.0f);
                graphics.m_280056_(mc.f_91062_, setText, 0, 0, COLOR_ACCENT, false);
                graphics.m_280168_().m_85849_();

                // A one-unit divider between the tag and the slots, inset by SLOT_SPACING at each
                // end.
                graphics.m_280509_(startX + SLOT_SPACING, titleY + 6, startX + TOTAL_WIDTH - SLOT_SPACING, titleY + 7, 0x44BB66FF);

                SkillSet currentSet = skillCap.getCurrentSkillSet();
                // The slot count of 5 appears here and in TOTAL_WIDTH, and getSlot receives only
                // the indices 0 to 4. Changing the count means changing both.
                for (int i = 0; i < 5; i++) {
                    int x = startX + i * (SLOT_SIZE + SLOT_SPACING);
                    // x steps by 24, so slot 4 starts at 96 and ends at 118, the full group width.
                    // The group offset and scale are passed so the clip boxes of the name and mode
                    // text can be placed in screen units.
                    renderSkillSlot(graphics, mc, x, startY, currentSet.getSlot(i), playerData, effectiveAppraisalLv, hSkillX, hSkillY, hSkillScale);
                }
                // Closes the group frame opened before the title. Removing it would leave every
                // later overlay this frame offset and scaled.
                graphics.m_280168_().m_85849_();
            });
        });
    }

    /**
     * Small HUD hint for skill casting. Displays on action bar once casting completes (100%)
     * prompting the player to release. Shows progress before completion as well.
     */
    private void renderCastingText(GuiGraphics graphics, Minecraft mc, PlayerSpiderData playerData) {
        // Snapshot active skills
        Set<String> activeIds = SkillCastingManager.getActiveSkillIds();

        // Clear action bar for skills that were active but are no longer
        if (mc.f_91074_ != null) {
            // Runs before lastSeenBySkill is updated, so it compares the previous frame's skills
            // against this frame's set. A skill that dropped out is handled exactly once, because
            // the update below removes it.
            for (Map.Entry<String, LastSeen> e : lastSeenBySkill.entrySet()) {
                String sid = e.getKey();
                LastSeen ls = e.getValue();
                if (ls.wasActive && !activeIds.contains(sid)) {
                    // If skill should clear on cast-complete, clear the action bar
                    // Look up the skill definition (if present); unknown skills clear by default
                    Optional<Skill> skillOpt = SkillManager.getSkill(sid);
                    // The mode index recorded on the previous frame is passed to the skill
                    // definition. An id SkillManager does not know falls back to true and clears.
                    boolean shouldClear = skillOpt.map(s -> s.shouldClearActionBarOnCastComplete(ls.modeIndex)).orElse(true);
                    if (shouldClear) {
                        // Overwrites the action bar with empty text, using the same m_5661_ call
                        // that shows the casting text at the end of this method.
                        mc.f_91074_.m_5661_(Component.m_237113_(""), true);
                    }
                }
            }
        }

        // Update lastSeen map with current active states
        lastSeenBySkill.entrySet().removeIf(e -> !activeIds.contains(e.getKey()));
        // Only ids with a non-null casting state are recorded. An active id whose state is null is
        // never stored, so nothing is cleared for it when it ends.
        for (String id : activeIds) {
            SkillCastingManager.LocalCastingState st = SkillCastingManager.getCastingState(id);
            if (st != null) lastSeenBySkill.put(id, new LastSeen(true, st.getModeIndex()));
        }

        // With no active skill nothing more is sent, and the action bar keeps whatever was written
        // last unless the loop above cleared it.
        if (activeIds.isEmpty()) return;

        // Pick the "most prominent" active skill for display: prefer any that are >= 100% (awaiting release),
        // otherwise keep the first one found. This ensures action bar shows release prompt
        // even if multiple skills are active concurrently.
        String pickedId = null;
        SkillCastingManager.LocalCastingState chosen = null;
        // The first id with a non-null state is taken. A later one replaces it only if the later
        // one is done and the current choice is not, so among several done skills the first done
        // one wins. "First" follows the iteration order of the set from getActiveSkillIds.
        for (String id : activeIds) {
            SkillCastingManager.LocalCastingState st = SkillCastingManager.getCastingState(id);
            if (st == null) continue;
            if (chosen == null) {
                pickedId = id; chosen = st; continue;
            }
            // prefer the one that is awaiting release (>=100%)
            boolean chosenDone = chosen.getElapsedTicks() >= chosen.getRequiredTicks() && chosen.getRequiredTicks() > 0;
            boolean curDone = st.getElapsedTicks() >= st.getRequiredTicks() && st.getRequiredTicks() > 0;
            if (curDone && !chosenDone) { pickedId = id; chosen = st; }
        }

        if (chosen == null || pickedId == null) return;

        // Clamping req to at least 1 keeps the done check and the seconds bounded, and capping
        // elapsed keeps progress from passing the total. For example, req 40 and elapsed 30 shows
        // "1.5s / 2.0s".
        int req = Math.max(1, chosen.getRequiredTicks());
        int elapsed = Math.min(chosen.getElapsedTicks(), req);
        String text;
        if (elapsed >= req) {
            // If this skill reports it has a custom action bar message, skip the generic release prompt
            // The skill itself should call player.displayClientMessage(...) when it's ready to cast.
            Optional<Skill> sd = SkillManager.getSkill(pickedId);
            // Returning here skips the final m_5661_ write, so the action bar keeps whatever the
            // skill itself sent.
            if (sd.isPresent() && sd.get().hasCustomActionBar()) return;

            // If this skill is actively being charged, hide generic text
            if (mc.f_91074_ != null && InputHandler.isChargingRightClick()) {
                // Only apply this logic if the player has this specific skill active
                final String activeSkillId = pickedId;
                // The prompt is suppressed only when right-click charging is on and the picked
                // skill's own instance supports charging and has an active charge. Any other done
                // skill still shows its release prompt while charging.
                boolean isActiveSkillBeingCharged = SpiderCapability.getSpiderData(mc.f_91074_)
                    .map(data -> {
                        SkillInstance inst = data.getSkillInstance(activeSkillId);
                        if (inst != null && inst.getCachedSkillDef().supportsCharging()) {
                            // If this skill is currently being actively charged
                            return inst.isChargeActive();
                        }
                        return false;
                    })
                    .orElse(false);
                
                if (isActiveSkillBeingCharged) return;
            }

            // Hold-to-cast skills: generic continuous message
            text = chosen.isHoldToCast() ? "§aChanneling... release to stop" : "§aCasting complete, release to fire";
        } else {
            // Ticks become seconds at 20 ticks per second.
            float secs = elapsed / 20.0f;
            float secsReq = req / 20.0f;
            text = String.format(Locale.ROOT, "§eCasting: §f%.1fs §7/ §f%.1fs", secs, secsReq);
        }

        // Render as action-bar overlay so it sits just above the hotbar like vanilla
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(text), true);
    }

    /**
     * Draws a status card laid out at 142 by 76 units and scaled as a whole. It shows the title, a
     * pulsing marker, HP with two rot segments, MP, yellow SP, a thin red SP bar, and an air
     * readout just below the card. The card's position comes from the normalized HUD settings.
     */
    private void renderAppraisalStats(GuiGraphics graphics, Minecraft mc, PlayerSpiderData data, int appraisalLv) {
        final int PADDING = 8;
        final int LABEL_W = 18;
        final int BAR_W = 100;
        final int SHORT_W = 75;
        final int BAR_H = 10;
        final int THIN_H = 6;
        final int GAP = 4;
        final int HEADER_H = 20;
        
        int contentH = 76;
        int W = 142;
        int H = contentH;

        // Movable Status HUD logic
        float hStatusScale = ModSettings.hudStatusW >= 0 ? (float)ModSettings.hudStatusW / W : 0.65f;
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        // hStatusScale is hudStatusW / 142 when hudStatusW is set (71 gives 0.5) and 0.65 when it
        // is negative. An unset NaN position falls back to the top-left corner, 0. A set value
        // maps -1 to 1 across the screen, as for the skill group.
        int x = Float.isNaN(ModSettings.hudStatusX) ? 0 : (int)((ModSettings.hudStatusX + 1.0f) * screenW / 2.0f);
        int y = Float.isNaN(ModSettings.hudStatusY) ? 0 : (int)((ModSettings.hudStatusY + 1.0f) * screenH / 2.0f);

        // Pairs with the m_85849_ after renderAirIndicator, so the air readout is also offset and
        // scaled with the card.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(hStatusScale, hStatusScale, 1.0f);

        // ID Card Background (at 0,0)
        x = 0;
        // x and y are reset because the card offset now lives in the frame set up above. Every
        // coordinate below is card-local.
        y = 0;
        graphics.m_280509_(x, y, x + W, y + H, 0xD80F0C19);
        drawRectBorder(graphics, x, y, W, H, 0xFF7A4BB5);

        // Capsule accent
        int accentLen = 8;
        // Two corner marks, each 8 units long. One is an L at the top-left. The other mirrors it
        // at the bottom-right: with H 76, accentY is 74, so the horizontal piece fills row 75 (the
        // last row) and the vertical piece spans rows 68 to 75.
        int accentY = y + H - 2;
        int accentColor = 0xFFD188FF;
        graphics.m_280509_(x, y, x + accentLen, y + 1, accentColor);
        graphics.m_280509_(x, y + 1, x + 1, y + accentLen, accentColor);
        graphics.m_280509_(x + W - accentLen, accentY + 1, x + W, accentY + 2, accentColor);
        graphics.m_280509_(x + W - 1, accentY + 2 - accentLen, x + W, accentY + 1, accentColor);

        int currentY = y + 6;
        graphics.m_280056_(mc.f_91062_, "STATUS", x + PADDING, currentY, 0xFFD188FF, false);
        // Steps past the title by f_92710_ plus 2, then past the one-unit divider and GAP, so the
        // bars start below the header whatever that value is.
        currentY += mc.f_91062_.f_92710_ + 2;
        graphics.m_280509_(x + PADDING, currentY, x + W - PADDING, currentY + 1, 0x4DD188FF);
        currentY += 1 + GAP;

        // Minimalist Health Pulse
        long time = System.currentTimeMillis();
        // Uses wall-clock time so the pulse keeps moving smoothly between ticks. sin(time / 500)
        // repeats about every 3.14 seconds and is mapped to 0..1, then to an alpha of 0..255
        // placed in the top byte over a fixed colour.
        float pulse = (float)(Math.sin(time / 500.0) * 0.5 + 0.5);
        int alpha = (int)(pulse * 255);
        int pulseColor = (alpha << 24) | 0xD188FF;
        // A small 5-by-5 rounded blob drawn as three rows at the card's right edge, level with the
        // title.
        int cx = x + W - PADDING - 5;
        int cy = y + 6 + mc.f_91062_.f_92710_ / 2 - 2;
        graphics.m_280509_(cx + 1, cy, cx + 4, cy + 1, pulseColor);
        graphics.m_280509_(cx, cy + 1, cx + 5, cy + 4, pulseColor);
        graphics.m_280509_(cx + 1, cy + 4, cx + 4, cy + 5, pulseColor);

        // HP
        float curHP = mc.f_91074_.m_21223_();
        float maxHP = mc.f_91074_.m_21233_();
        // All HP fractions are divided by max HP, so renderStatBar can stack the rot segments
        // after the live fill on the same scale. A max of 0 or less gives an empty bar.
        float hpPercent = maxHP > 0 ? curHP / maxHP : 0;
        float rottedHP = maxHP > 0 ? data.getRottedHP() / maxHP : 0;
        float spaceRottedHP = maxHP > 0 ? data.getSpaceRottedHP() / maxHP : 0;
        renderStatBar(graphics, mc, appraisalLv, "HP", x + PADDING, currentY, LABEL_W, BAR_W, BAR_H, hpPercent, rottedHP, spaceRottedHP, 0xFF119933, 0xFF44EE66, curHP, maxHP, data.getExcessHP());
        currentY += BAR_H + GAP;

        // MP
        float curMP = data.getMP();
        float maxMP = data.getMaxMP();
        float mpPercent = data.getMPPercent();
        renderStatBar(graphics, mc, appraisalLv, "MP", x + PADDING, currentY, LABEL_W, BAR_W, BAR_H, mpPercent, 0, 0, 0xFF1155CC, 0xFF55AAFF, curMP, maxMP, data.getExcessMP());
        currentY += BAR_H + GAP;

        // SP (yellow)
        float curSPYellow = data.getSPYellow();
        float maxSPYellow = data.getMaxSPYellow();
        renderStatBar(graphics, mc, appraisalLv, "SP", x + PADDING, currentY, LABEL_W, SHORT_W, BAR_H, data.getYellowSPPercent(), 0, 0, 0xFFCC9900, 0xFFFFDD33, curSPYellow, maxSPYellow, data.getExcessSPYellow());
        // The yellow SP row advances 2 units less than the others, so the thinner red bar sits
        // closer beneath it.
        currentY += BAR_H + GAP - 2;

        // SP (red)
        float curSPRed = data.getSPRed();
        float maxSPRed = data.getMaxSPRed();
        // The "Red" label is special-cased in renderStatBar: its label text is not drawn and its
        // value text is drawn 0.1 smaller.
        renderStatBar(graphics, mc, appraisalLv, "Red", x + PADDING, currentY, LABEL_W, SHORT_W, THIN_H, data.getRedSPPercent(), 0, 0, 0xFFCC1111, 0xFFFF5555, curSPRed, maxSPRed, data.getExcessSPRed());
        
        // Lines the air readout up with where the bars begin: 8 + 18 + 4 = 30, the same as barX in
        // renderStatBar. It is drawn 4 units below the card's bottom edge, at 80.
        int airX = x + PADDING + LABEL_W + GAP;
        renderAirIndicator(graphics, mc, airX, y + H + 4);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The bar starts labelW + 4 to the right of x. It stacks up to three segments from left to
     * right (live fill, rot, space rot), each clamped to the room the earlier ones leave. A
     * highlight and right-aligned value text go on top.
     */
    private void renderStatBar(GuiGraphics graphics, Minecraft mc, int appraisalLv,
                                String label, int x, int y, int labelW, int barW, int barH,
                                float percent, float rotPercent, float spaceRotPercent,
                                int colorStart, int colorEnd,
                                float cur, float max, float excess) {
        
        // Empty and "Red" labels draw nothing here, so the red SP bar shows without a label of its
        // own.
        if (!label.isEmpty() && !label.equals("Red")) {
            graphics.m_280056_(mc.f_91062_, label, x, y + (barH - mc.f_91062_.f_92710_) / 2, 0xFF9B72CF, false);
        }
        int barX = x + labelW + 4;
        graphics.m_280509_(barX, y, barX + barW, y + barH, 0x99000000);
        drawRectBorder(graphics, barX, y, barW, barH, 0x40FFFFFF);
        
        int fillW = (int)(barW * Math.max(0, Math.min(1.0f, percent)));
        if (fillW > 0) graphics.m_280024_(barX, y, barX + fillW, y + barH, colorStart, colorEnd);
        // Rot can only fill the part of the bar the live fill left free. With percent 0.6 and rot
        // 0.3 on a 100-wide bar, the fill is 60 and the rot is 30.
        int rottedW = (int)(barW * Math.max(0, Math.min(1.0f - percent, rotPercent)));
        if (rottedW > 0) graphics.m_280024_(barX + fillW, y, barX + fillW + rottedW, y + barH, 0xFF3A3D40, 0xFF60666C);
        // Space rot gets whatever is left after both. Continuing the example with spaceRot 0.2,
        // only about 0.1 is free, so about 10 units are drawn, which float truncation can reduce
        // by one.
        int spaceRottedW = (int)(barW * Math.max(0, Math.min(1.0f - percent - rotPercent, spaceRotPercent)));
        if (spaceRottedW > 0) graphics.m_280024_(barX + fillW + rottedW, y, barX + fillW + rottedW + spaceRottedW, y + barH, 0xFF1A0A2E, 0xFF4B0082);
        
        int totalFillW = fillW + rottedW + spaceRottedW;
        // The gloss covers the whole stacked length but only the top 40% of the height: 4 rows of
        // a 10-high bar.
        if (totalFillW > 0) graphics.m_280024_(barX, y, barX + totalFillW, y + (int)(barH * 0.4), 0x66FFFFFF, 0);

        String bText;
        // Numbers show only from appraisal level 6 and when max is positive. Otherwise a truncated
        // percent shows, so 0.456 reads "45%". Positive excess is appended, as in "18 / 20 + 4".
        if (appraisalLv >= 6 && max > 0) {
            bText = "" + (int)cur + " / " + (int)max;
            if (excess > 0) bText += " + " + (int)excess;
        } else {
            bText = (int)(percent * 100) + "%";
        }
        int tw = mc.f_91062_.m_92895_(bText);
        graphics.m_280168_().m_85836_();
        
        // Numeric text is drawn smaller than percent text because it is longer.
        float textScale = appraisalLv >= 6 ? 0.65f : 0.75f;
        if (label.equals("Red")) textScale -= 0.1f;
        
        graphics.m_280168_().m_85841_(textScale, textScale, 1.0f);
        // The right edge is worked out in unscaled units and then divided by textScale, because
        // the text is drawn inside the scaled frame. For example, barX 30, barW 100, tw 40 and
        // scale 0.65 give (130 - 26 - 2) / 0.65 = 156.
        int textX = (int)((barX + barW - tw * textScale - 2) / textScale);
        int textY = (int)((y + (barH - mc.f_91062_.f_92710_ * textScale) / 2.0f + 1) / textScale);
        graphics.m_280056_(mc.f_91062_, bText, textX, textY, 0xFFF2F2F2, true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws a 182-wide, 4-high EXP bar centred horizontally. Above it sit the level text at the
     * left edge and the current and required EXP at the right edge, both at 0.55 scale.
     */
    private void renderExpBar(GuiGraphics graphics, Minecraft mc, PlayerSpiderData data) {
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();
        int barW = 182;
        int barH = 4;
        int bx = (screenW - barW) / 2;
        // For example, a screen 480 wide gives bx = 149. The bar sits 28 units above the bottom
        // edge.
        int by = screenH - 28;

        int currentExp = data.getExperience();
        int requiredExp = ExpManager.getRequiredExp(data, data.getLevel());
        // At or above the current evolution's max level, the bar is full and the EXP numbers are
        // hidden.
        boolean isMaxLevel = data.getLevel() >= data.getCurrentEvolution().getMaxLevel();

        float fill;
        if (isMaxLevel) {
            fill = 1.0f;
        } else {
            // The ratio is capped at 1. For example, 50 of 200 gives 0.25, and fillW = (int)(182 *
            // 0.25) = 45.
            fill = Math.min(1.0f, (float) currentExp / (float) requiredExp);
        }

        graphics.m_280509_(bx - 1, by - 1, bx + barW + 1, by + barH + 1, 0xAA000000);
        graphics.m_280509_(bx, by, bx + barW, by + barH, COLOR_BG);
        drawRectBorder(graphics, bx, by, barW, barH, 0x44FFFFFF);

        int fillW = (int)(barW * fill);
        if (fillW > 0) {
            graphics.m_280024_(bx, by, bx + fillW, by + barH,
                0xFF00AA44, 0xFF00E688);
            graphics.m_280509_(bx, by, bx + fillW, by + 1, 0x44FFFFFF);
        }

        // LV text + EXP numbers above the bar (at 0.55 scale)
        String lvText = "LV " + data.getLevel();
        String expText = isMaxLevel ? "" : currentExp + " / " + requiredExp;
        float scale = 0.55f;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        // Screen positions are divided by scale because the text is drawn inside the 0.55 frame.
        int textY = (int)((by - 7) / scale);
        int textX = (int)(bx / scale);
        graphics.m_280056_(mc.f_91062_, "§l" + lvText, textX, textY, 0xFF00FF88, true);

        if (!expText.isEmpty()) {
            int expW = mc.f_91062_.m_92895_(expText);
            // Right-aligns the EXP text to the bar's end: the scaled width is subtracted in screen
            // units before dividing back into frame units.
            int expX = (int)((bx + barW - expW * scale) / scale);
            graphics.m_280056_(mc.f_91062_, expText, expX, textY, 0xFFF2F2F2, true);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws one 22-unit slot in group-local coordinates. It always draws the frame. An active
     * effect adds a gold pulse. An empty slot gets a faint X. A filled slot gets its icon, the
     * cooldown shade and sweep, the scrolling name, a level badge and the mode text. The last
     * three arguments exist only for the clip boxes in the text helpers.
     */
    private void renderSkillSlot(GuiGraphics graphics, Minecraft mc, int x, int y, SkillSlot slot, 
                                  PlayerSpiderData data, int appraisalLv, int hSkillX, int hSkillY, float hSkillScale) {
        
        // Slot Background - use global COLOR_BG
        graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, COLOR_BG);
        drawRectBorder(graphics, x, y, SLOT_SIZE, SLOT_SIZE, COLOR_BORDER);

        // Active Effect Glow (feature skills only)
        if (!slot.isEmpty() && isActiveEffectSkill(slot.getSkillId(), data)) {
            // Subtle 'Radiant Orange-Gold' and 'Soft Daylight Gold' pulsating glow
            float t = (System.currentTimeMillis() % 100000L) / 1000f;
            
            // Smoothed out pulse wave to avoid 'flashing' effect
            // Convert the -1,1 sine to a 0-1 range with easing
            float pulse = (float)Math.pow(0.5 + 0.5 * Math.sin(t * 3.5f), 1.8f); 
            
            // Professional Gold Palette
            // Mid: Deep Honey (R:180, G:140, B:40)
            // High: Soft Daylight Gold (R:255, G:215, B:120)
            int r1 = 180, g1 = 140, b1 = 40;
            int r2 = 255, g2 = 215, b2 = 120;
            
            // pulse = (0.5 + 0.5 * sin(3.5 t))^1.8 stays in 0..1 and repeats about every 1.8
            // seconds. Each channel moves linearly between the two golds: at pulse 0.5, red is
            // (int)(180 + 75 * 0.5) = 217.
            int r = (int)(r1 + (r2 - r1) * pulse);
            int g = (int)(g1 + (g2 - g1) * pulse);
            int b = (int)(b1 + (b2 - b1) * pulse);
            
            // Alpha range: 140 (Resting) to 240 (Peak Highlight)
            int alpha = (int)(140 + 100 * pulse);
            // Alpha goes in the top byte and red, green and blue below it. Alpha runs from 140 at
            // pulse 0 to 240 at pulse 1.
            int glowColor = (alpha << 24) | (r << 16) | (g << 8) | b;
            
            // Draw thin symmetrical border (1px)
            graphics.m_280509_(x, y, x + SLOT_SIZE, y + 1, glowColor); // Top
            graphics.m_280509_(x, y + SLOT_SIZE - 1, x + SLOT_SIZE, y + SLOT_SIZE, glowColor); // Bottom
            graphics.m_280509_(x, y + 1, x + 1, y + SLOT_SIZE - 1, glowColor); // Left
            graphics.m_280509_(x + SLOT_SIZE - 1, y + 1, x + SLOT_SIZE, y + SLOT_SIZE - 1, glowColor); // Right
            
            // Inner Sheen - Now also Daylight Gold to match
            int sheenR = 255, sheenG = 240, sheenB = 180;
            // The sheen is a second one-unit ring just inside the glow border, with alpha from 50
            // to 140.
            int sheenAlpha = (int)(50 + 90 * pulse);
            int sheenColor = (sheenAlpha << 24) | (sheenR << 16) | (sheenG << 8) | sheenB;
            graphics.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + 2, sheenColor);
            graphics.m_280509_(x + 1, y + SLOT_SIZE - 2, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, sheenColor);
            graphics.m_280509_(x + 1, y + 2, x + 2, y + SLOT_SIZE - 2, sheenColor);
            graphics.m_280509_(x + SLOT_SIZE - 2, y + 2, x + SLOT_SIZE - 1, y + SLOT_SIZE - 2, sheenColor);
        }

        // The cross is two 12-by-1 bars spanning -6 to 6 around the slot centre, one under an
        // angle of 45 and one under -45. Each sits in its own nested m_85836_ / m_85849_ pair so
        // one angle does not carry into the other.
        if (slot.isEmpty()) {
            // Professional X cross
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + SLOT_SIZE / 2.0f, y + SLOT_SIZE / 2.0f, 0);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45));
            graphics.m_280509_(-6, 0, 6, 1, 0x1AFFFFFF);
            graphics.m_280168_().m_85849_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-45));
            graphics.m_280509_(-6, 0, 6, 1, 0x1AFFFFFF);
            graphics.m_280168_().m_85849_();
            graphics.m_280168_().m_85849_();
        } else {
            SkillInstance inst = data.getSkillInstance(slot.getSkillId());
            // The player's own instance level is preferred. The level stored in the slot is used
            // only when the player has no such instance.
            int displayLv = inst != null ? inst.getLevel() : slot.getLevel();

            // Skill Icon - Consistent size
            if (!slot.getIconPath().isEmpty()) {
                // The cooldown shade and sweep sit inside this branch, so a slot with an empty
                // icon path shows no cooldown.
                ResourceLocation icon = getCachedIcon(slot.getIconPath());
                int iconSize = 18;
                // An 18-unit icon in a 22-unit slot leaves (22 - 18) / 2 = 2 on each side.
                int ix = x + (SLOT_SIZE - iconSize) / 2;
                int iy = y + (SLOT_SIZE - iconSize) / 2;
                graphics.m_280163_(icon, ix, iy, 0, 0, iconSize, iconSize, iconSize, iconSize);
                
                // Cooldown (ModeIndex aware)
                int targetMode = Math.max(1, slot.getModeIndex());
                // Mode indexes below 1 are raised to 1, so modes 0 and 1 read the same cooldown.
                if (inst != null && inst.isOnCooldown(targetMode)) {
                    float pct = inst.getCooldownPercent(targetMode);
                    // Ticks are rounded up to whole seconds, with at least 1: 21 ticks give 2, 20
                    // give 1, and 1 gives 1.
                    int seconds = Math.max(1, (inst.getCooldownTicks(targetMode) + 19) / 20); // ceil
                    
                    graphics.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0x88111111);
                    drawCenteredString(graphics, mc, Integer.toString(seconds), x + SLOT_SIZE / 2, y + SLOT_SIZE / 2 - 4, 0xFFFF0000, 0.8f);

                    // Border progress sweep: Draw side segments to avoid corner overlap issues
                    int color = COLOR_ACCENT;
                    // The sweep runs around a 20-unit box one unit inside the slot: down the left
                    // side, along the bottom, up the right side, then back along the top. p is how
                    // far along the 80-unit perimeter it has reached.
                    int b = 20; // box inner size
                    // For example, pct 0.6 gives p = 48: the left and bottom sides are full, and
                    // the right side shows 8 units rising from the bottom.
                    float p = (b * 4) * pct;
                    int bx = x + 1; int by = y + 1;
                    
                    // Left side
                    if (p > 0) graphics.m_280509_(bx, by, bx + 1, by + (int)Math.min(b, p), color);
                    // Bottom side
                    if (p > b) graphics.m_280509_(bx, by + b - 1, bx + (int)Math.min(b, p - b), by + b, color);
                    // Right side
                    if (p > b * 2) graphics.m_280509_(bx + b - 1, by + b - (int)Math.min(b, p - b * 2), bx + b, by + b, color);
                    // Top side
                    if (p > b * 3) graphics.m_280509_(bx + b - (int)Math.min(b, p - b * 3), by, bx + b, by + 1, color);
                }
            }

            // Skill Name
            String name = slot.getSkillName();
            // The name sits near the top of the slot, 2 units down, with the slot width as its
            // box.
            renderBounceAndPauseText(graphics, mc, name, x, y + 2, SLOT_SIZE, COLOR_TEXT_DIM, hSkillX, hSkillY, hSkillScale);

            // Level Badge (Top-Right Corner: Overlapped style)
            if (appraisalLv >= 7) {
                // The badge is hidden only when the definition's max level is 1 or less. With no
                // instance, def is null and the badge still shows.
                SkillInstance slotInst = data.getSkillInstance(slot.getSkillId());
                Skill def = slotInst != null ? slotInst.getCachedSkillDef() : null;
                boolean isMaxLv1 = (def != null && def.getMaxLevel() <= 1);
                if (!isMaxLv1) {
                    String lvText = "lv" + displayLv;
                    float lvScale = 0.5f;
                    int lvW = (int)(mc.f_91062_.m_92895_(lvText) * lvScale);
                    // lvW is the measured text width halved and truncated, and the badge adds 3 to
                    // it. The badge hangs 2 units outside the slot's top-right corner.
                    int badgeW = lvW + 3;
                    int badgeH = 6;
                    graphics.m_280509_(x + SLOT_SIZE - badgeW + 2, y - 2, x + SLOT_SIZE + 2, y - 2 + badgeH, 0xFF1A1625);
                    drawRectBorder(graphics, x + SLOT_SIZE - badgeW + 2, y - 2, badgeW, badgeH, COLOR_BORDER);
                    
                    graphics.m_280168_().m_85836_();
                    // The text's local origin is the badge centre at half scale, and the text is
                    // shifted left by half its unscaled width, which centres it.
                    graphics.m_280168_().m_252880_(x + SLOT_SIZE - badgeW / 2.0f + 2, y - 1, 0);
                    graphics.m_280168_().m_85841_(lvScale, lvScale, 1.0f);
                    graphics.m_280056_(mc.f_91062_, lvText, -mc.f_91062_.m_92895_(lvText) / 2, 0, 0xFFFFFFFF, false);
                    graphics.m_280168_().m_85849_();
                }
            }

            // Mode Name (Looping train text)
            if (slot.getModeIndex() > 0) {
                String rawMode = RaceSkillInstances.getModeName(slot.getSkillId(), slot.getModeIndex(), mc.f_91074_);
                // Capitalizes the first letter and lowercases the rest, so "fire" and "FIRE" both
                // read "Fire". An empty name stays empty without calling substring.
                String modeName = rawMode.isEmpty() ? "" : rawMode.substring(0, 1).toUpperCase() + rawMode.substring(1).toLowerCase();
                // Mode text uses the bottom band of the slot, starting 14 units down with a width
                // of 20.
                renderLoopingTrainText(graphics, mc, modeName, x + 1, y + SLOT_SIZE - 8, SLOT_SIZE - 2, 0xFFFFDD33, hSkillX, hSkillY, hSkillScale);
            }
        }
    }

    /**
     * centerX is used as the box's left edge, not its middle. Text that fits is centred with a
     * four-way black outline. Wider text pauses, scrolls to its end, holds there, and then jumps
     * back.
     */
    private void renderBounceAndPauseText(GuiGraphics graphics, Minecraft mc, String text, int centerX, int y, int maxWidth, int color, int hSkillX, int hSkillY, float hSkillScale) {
        float scale = 0.5f;
        int width = mc.f_91062_.m_92895_(text);
        int scaledWidth = (int)(width * scale);
        int availContent = maxWidth - 2; 
        
        // These values rebuild the box in screen units by hand from the group offset and scale.
        // For example, hSkillX 10, scale 1 and centerX 24 give sx 35, sw 20 and sh 8.
        int sx = (int)(hSkillX + (centerX + 1) * hSkillScale);
        int sy = (int)(hSkillY + y * hSkillScale);
        int sw = (int)((maxWidth - 2) * hSkillScale);
        int sh = (int)(8 * hSkillScale);
        
        // Pairs with the m_280618_ at the end of this method. Every return path must reach both
        // the m_85849_ and that call.
        graphics.m_280588_(sx, sy, sx + sw, sy + sh);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX + 1, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        
        // The text fits when its half-scale width is at most 20, meaning a raw width of about 41
        // or less.
        if (scaledWidth <= availContent) {
            // Centring works in half-scale units across the full maxWidth: 22 / 0.5 = 44, so text
            // 30 wide starts at 7.
            float centeredX = (maxWidth / scale - width) / 2.0f;
            // Thicker outline (4 points)
            graphics.m_280056_(mc.f_91062_, text, (int)centeredX - 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)centeredX + 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)centeredX, -1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)centeredX, 1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)centeredX, 0, color, false);
        } else {
            // One step is 50 ms. For text 60 wide, maxBounceOffset is 60 - 40 = 20 and a cycle is
            // 120 steps. Steps 0 to 60 hold at the start, steps 61 to 80 scroll one unit each, and
            // the remaining steps hold at the end before the cycle restarts.
            long timeMs = System.currentTimeMillis() / 50;
            int maxBounceOffset = width - (int)(availContent / scale);
            int pauseTime = 60; 
            int startMoveTime = 40; 
            int totalPause = maxBounceOffset + pauseTime + startMoveTime;
            int currentProgress = (int)(timeMs % totalPause);
            int scrollX = 0;
            if (currentProgress > pauseTime) scrollX = Math.min(maxBounceOffset, currentProgress - pauseTime);
            
            // Draw with enough outline for scrolling text
            graphics.m_280056_(mc.f_91062_, text, -scrollX - 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -scrollX + 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -scrollX, -1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -scrollX, 1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -scrollX, 0, color, false);
        }
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    /**
     * Uses the same clip box and fit test as renderBounceAndPauseText. Wider text instead scrolls
     * without stopping, as two copies spaced width + 30 apart, so one copy enters as the other
     * leaves.
     */
    private void renderLoopingTrainText(GuiGraphics graphics, Minecraft mc, String text, int centerX, int y, int maxWidth, int color, int hSkillX, int hSkillY, float hSkillScale) {
        float scale = 0.5f;
        int width = mc.f_91062_.m_92895_(text);
        int scaledWidth = (int)(width * scale);
        int availContent = maxWidth - 2; 
        
        int sx = (int)(hSkillX + (centerX + 1) * hSkillScale);
        int sy = (int)(hSkillY + y * hSkillScale);
        int sw = (int)((maxWidth - 2) * hSkillScale);
        int sh = (int)(8 * hSkillScale);
        
        graphics.m_280588_(sx, sy, sx + sw, sy + sh);
        
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX + 1, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);

        if (scaledWidth <= availContent) {
             // Thicker outline
            float cx = (maxWidth / scale - width) / 2.0f;
            graphics.m_280056_(mc.f_91062_, text, (int)cx - 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)cx + 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)cx, -1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)cx, 1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, (int)cx, 0, color, false);
        } else {
            // One unit every 40 ms. For text 50 wide the run is 80, the offset cycles from 0 to
            // 79, and the second copy starts 80 to the right of the first.
            long timeMs = System.currentTimeMillis() / 40;
            int gap = 30;
            int totalRun = width + gap;
            int offset = (int)(timeMs % totalRun);
            
            // Loop 1 with thicker outline
            graphics.m_280056_(mc.f_91062_, text, -offset - 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -offset + 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -offset, -1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -offset, 1, 0x000000, false);
            
            // Loop 2 with thicker outline
            graphics.m_280056_(mc.f_91062_, text, -offset + totalRun - 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -offset + totalRun + 1, 0, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -offset + totalRun, -1, 0x000000, false);
            graphics.m_280056_(mc.f_91062_, text, -offset + totalRun, 1, 0x000000, false);

            // Main Text
            graphics.m_280056_(mc.f_91062_, text, -offset, 0, color, false);
            graphics.m_280056_(mc.f_91062_, text, -offset + totalRun, 0, color, false);
        }
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    /**
     * x is the centre and y the top. The text is shifted left by half its unscaled width inside
     * the scaled frame, so it stays centred at any scale.
     */
    private void drawCenteredString(GuiGraphics graphics, Minecraft mc, String text, int x, int y, int color, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        graphics.m_280056_(mc.f_91062_, text, -mc.f_91062_.m_92895_(text) / 2, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws a one-unit frame inside the w-by-h box, not around it. The corners are drawn twice.
     */
    private void drawRectBorder(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * A slot glows if it is magic_power_attack while magic power is active, or if its id is the
     * active element's lowercased name plus "_attack". Any other id returns false.
     */
    private boolean isActiveEffectSkill(String skillId, PlayerSpiderData data) {
        if (skillId.equals("magic_power_attack")) {
            return data.isMagicPowerActive();
        }
        if (data.isAnyElementalAttackActive()) {
            // Context-aware check: ensure the ID actually belongs to the active element
            DamageElement active = data.getActiveElementalAttack();
            // A null active element returns false even when some elemental attack is reported
            // active.
            if (active != null) {
                // The skillId must exactly match the active element's pattern (e.g. "fire_attack")
                String expectedId = active.name().toLowerCase() + "_attack";
                if (skillId.equals(expectedId)) return true;
            }
        }
        return false;
    }

    /**
     * Draws nothing while air is at or above max. Otherwise it draws one 9-by-9 region of the
     * vanilla icons sheet and, 12 units to its right, the remaining air as a count from 0 to 20.
     */
    private void renderAirIndicator(GuiGraphics graphics, Minecraft mc, int hx, int hy) {
        int air = mc.f_91074_.m_20146_();
        int maxAir = mc.f_91074_.m_6062_();
        if (air >= maxAir) return;

        // Each of the 20 units covers maxAir / 20 of air, rounded up. For example, with maxAir
        // 300, air 100 gives ceil(6.67) = 7. Negative air is clamped to 0.
        int bubblesToDraw = (int) Math.ceil((double) air / ((double) maxAir / 20.0));
        bubblesToDraw = Math.max(0, Math.min(20, bubblesToDraw));
        
        ResourceLocation iconsTexture = getCachedIcon("minecraft:textures/gui/icons.png");
        // The 256 by 256 sheet size turns the fixed offsets into texture coordinates. The region
        // is drawn 2 units above hy.
        graphics.m_280163_(iconsTexture, hx, hy - 2, 16, 18, 9, 9, 256, 256);
        
        String airText = String.valueOf(bubblesToDraw);
        graphics.m_280056_(mc.f_91062_, airText, hx + 12, hy - 1, 0xFFF2F2F2, false);
    }
}
