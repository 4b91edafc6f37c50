/*
 * Lets the player set up a poison synthesis and sends the chosen values to the server in a
 * PoisonSynthesisPacket. The settings are base damage percent, optional damage over time (duration
 * and per-second percent), optional paralysis and batch size. m_7856_ reads the skill level, magic
 * and MP from the player's SpiderCapability data, sizes each slider's range from
 * PoisonSynthesisSkill limits for that level and creates the widgets. updateVisibility then stacks
 * the rows according to whether DOT is on and whether the paralysis row exists. Every render
 * recomputes the MP cost from the current fields and enables both craft buttons only when the
 * snapshot MP covers it.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.active.PoisonSynthesisSkill;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.PoisonSynthesisPacket;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PoisonSynthesisScreen extends Screen {
    /**
     * The current choices live in these fields and each slider's setter writes back into them, so
     * sliders built by a later m_7856_ call on the same instance start from the previous choices.
     */
    private float damagePercent = 0.2f;
    private boolean dotEnabled = false;
    private float dotDuration = 3.0f;
    private float dpsPercent = 0.1f;
    private int capacity = 1;
    /**
     * Filled from capability data in m_7856_; if there is no player or no data they stay at level
     * 1, zero magic and zero MP.
     */
    private int playerLevel = 1;
    private float playerMagic = 0.0f;
    private int currentMp = 0;
    private int maxMp = 0;
    private boolean paralysisUnlocked = false;
    private Slider damageSlider, durationSlider, dpsSlider, capacitySlider;
    private Checkbox dotCheckbox, paralysisCheckbox;
    private Button craftBallBtn, craftFluidBtn;

    private static final int PANEL_W = 240, PANEL_H = 240;

    public PoisonSynthesisScreen() { super(Component.m_237113_("Poison Synthesis")); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_169413_();
        if (this.f_96541_.f_91074_ != null) {
            PlayerSpiderData data = SpiderCapability.get(this.f_96541_.f_91074_);
            if (data != null) {
                // Reset before the lookup so a missing skill instance falls back to level 1 rather
                // than keeping a level from an earlier m_7856_ call.
                this.playerLevel = 1;
                SkillInstance instance = data.getSkillInstance("poison_synthesis");
                if (instance != null) this.playerLevel = instance.getLevel();
                this.playerMagic = data.getMagic();
                this.currentMp = data.getMP();
                this.maxMp = data.getMaxMP();
            }
        }

        // Uses the level read above, which is the level-1 fallback when no data or skill instance
        // was found.
        this.paralysisUnlocked = PoisonSynthesisSkill.isParalysisUnlocked(this.playerLevel);

        // Centers the 240 by 240 panel, e.g. a 480 wide screen gives x = (480 - 240) / 2 = 120,
        // and insets the rows 15 px on each side, making them 210 px wide.
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int elementX = x + 15;
        int elementW = PANEL_W - 30;
        // Rows start 26 px below the panel top, under the title drawn at y + 8; sliders advance 24
        // px and the checkbox 22 px.
        int cy = y + 26;

        // The upper bound grows with the skill level and values move in 5% steps; the
        // two-placeholder format makes Slider show both the percent and the computed damage.
        damageSlider = new Slider(elementX, cy, elementW, 20,
                PoisonSynthesisSkill.getMinDamagePercent(),
                PoisonSynthesisSkill.getMaxDamagePercent(this.playerLevel),
                0.05f, damagePercent, "Base Damage: %.0f%% (%.1f dmg)", v -> { damagePercent = v; updateValues(); });
        m_142416_(damageSlider);
        cy += 24;

        dotCheckbox = new Checkbox(elementX, cy, elementW, 20,
                Component.m_237113_("Enable Damage Over Time (DOT)"), dotEnabled) {
            // After super.m_5691_ runs, the checked state from m_93840_ is copied into dotEnabled
            // and the rows are re-laid out so the two DOT sliders appear or hide.
            @Override public void m_5691_() {
                super.m_5691_();
                dotEnabled = m_93840_();
                updateVisibility();
            }
        };
        m_142416_(dotCheckbox);
        cy += 22;

        // The lower bound is a fixed 3.0 s, matching the field's default, with half-second steps.
        durationSlider = new Slider(elementX, cy, elementW, 20, 3.0f,
                PoisonSynthesisSkill.getMaxDotDuration(this.playerLevel),
                0.5f, dotDuration, "DOT Duration: %.1fs", v -> { dotDuration = v; updateValues(); });
        m_142416_(durationSlider);
        cy += 24;

        dpsSlider = new Slider(elementX, cy, elementW, 20,
                PoisonSynthesisSkill.getMinDpsPercent(),
                PoisonSynthesisSkill.getMaxDpsPercent(this.playerLevel),
                0.05f, dpsPercent, "DOT DPS: %.0f%% (%.1f/s)", v -> { dpsPercent = v; updateValues(); });
        m_142416_(dpsSlider);
        cy += 24;

        // Created only when paralysis is unlocked; otherwise the field stays null, and craft and
        // the render both test for null. cy is not advanced here because updateVisibility sets the
        // final Y positions at the end of m_7856_.
        if (this.paralysisUnlocked) {
            paralysisCheckbox = new Checkbox(elementX, cy, elementW, 20,
                    Component.m_237113_("Paralysis Attribute"), false) {
                @Override public void m_5691_() {
                    super.m_5691_();
                    updateValues();
                }
            };
            m_142416_(paralysisCheckbox);
        }

        // Batch size runs from 1 to 10 in whole steps; the setter rounds the slider's float to an
        // int.
        capacitySlider = new Slider(elementX, cy, elementW, 20, 1, 10, 1, capacity,
                "Batch Capacity: %.0f", v -> { capacity = Math.round(v); updateValues(); });
        m_142416_(capacitySlider);

        // Two buttons share the row with an 8 px gap: (210 - 8) / 2 = 101 px each, placed 35 px
        // above the panel bottom.
        int btnW = (elementW - 8) / 2;
        int btnY = y + PANEL_H - 35;
        craftBallBtn = m_142416_(Button.m_253074_(Component.m_237113_("Poison Ball"),
                btn -> craft(PoisonSynthesisPacket.ItemType.POISON_BALL))
                .m_252987_(elementX, btnY, btnW, 20).m_253136_());
        craftFluidBtn = m_142416_(Button.m_253074_(Component.m_237113_("Poison Fluid"),
                btn -> craft(PoisonSynthesisPacket.ItemType.POISON_FLUID))
                .m_252987_(elementX + btnW + 8, btnY, btnW, 20).m_253136_());

        // Must run after every widget exists, because it repositions them; updateValues then sets
        // each slider label from its current position.
        updateVisibility();
        updateValues();
    }

    /**
     * Y positions are rebuilt from the panel top each time: the first variable row sits at 26 + 24
     * + 22 = 72. With DOT and paralysis the rows land at +72, +96, +120 and capacity at +144; with
     * neither, capacity moves up to +72.
     */
    private void updateVisibility() {
        if (durationSlider != null) durationSlider.f_93624_ = dotEnabled;
        if (dpsSlider != null) dpsSlider.f_93624_ = dotEnabled;

        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int nextY = y + 26 + 24 + 22; // damageSlider + dotCheckbox

        if (dotEnabled) {
            durationSlider.m_253211_(nextY);
            nextY += 24;
            dpsSlider.m_253211_(nextY);
            nextY += 24;
        }

        if (paralysisCheckbox != null) {
            paralysisCheckbox.m_253211_(nextY);
            nextY += 24;
        }

        if (capacitySlider != null) capacitySlider.m_253211_(nextY);
    }

    /**
     * Each slider setter calls this, so every slider label is rebuilt whenever any value changes.
     */
    private void updateValues() {
        if (damageSlider != null) damageSlider.m_5695_();
        if (durationSlider != null) durationSlider.m_5695_();
        if (dpsSlider != null) dpsSlider.m_5695_();
        if (capacitySlider != null) capacitySlider.m_5695_();
    }

    /**
     * DOT state is read from the checkbox itself, and paralysis needs both the unlock and a
     * checked box. The packet carries percentages and the batch size rather than computed damage,
     * and the screen closes through m_7379_ right after sending.
     */
    private void craft(PoisonSynthesisPacket.ItemType type) {
        boolean useParalysis = this.paralysisUnlocked && this.paralysisCheckbox != null && this.paralysisCheckbox.m_93840_();
        boolean useDot = dotCheckbox.m_93840_();

        NetworkManager.INSTANCE.sendToServer(new PoisonSynthesisPacket(type, damagePercent, useDot, dotDuration, dpsPercent, useParalysis, capacity));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int x = (this.f_96543_ - PANEL_W) / 2, y = (this.f_96544_ - PANEL_H) / 2;

        guiGraphics.m_280509_(x, y, x + PANEL_W, y + PANEL_H, 0xF0181622);
        drawBorder(guiGraphics, x, y, PANEL_W, PANEL_H, 0xFF4A3B63);

        guiGraphics.m_280137_(this.f_96547_, "Poison Synthesis (LV " + playerLevel + ")", this.f_96543_ / 2, y + 8, 0xFFFFFF);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        float actualDamage = PoisonSynthesisSkill.getActualDamage(this.damagePercent, this.playerMagic);
        float actualDps = PoisonSynthesisSkill.getActualDps(this.dpsPercent, this.playerMagic);
        boolean paralysisActive = this.paralysisUnlocked && this.paralysisCheckbox != null && this.paralysisCheckbox.m_93840_();
        // Per-item cost times batch size, e.g. 12 MP per item with capacity 5 costs 60 MP.
        // currentMp is the snapshot from m_7856_ and does not change while the screen is open.
        int mpCost = PoisonSynthesisSkill.calculateMpCost(actualDamage, this.dotEnabled, this.dotDuration, actualDps, paralysisActive) * capacity;
        boolean canAfford = currentMp >= mpCost;
        int mpColor = canAfford ? 0x55FFFF : 0xFF5555;

        String mpText = String.format("Cost: %d MP", mpCost);

        guiGraphics.m_280137_(this.f_96547_, mpText, this.f_96543_ / 2, y + PANEL_H - 52, mpColor);

        // Reset every frame, so the buttons follow slider changes without any extra callback.
        craftBallBtn.f_93623_ = canAfford;
        craftFluidBtn.f_93623_ = canAfford;
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Four 1-pixel rectangles (top, bottom, left and right) drawn inside the given bounds.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Stores its position as a 0..1 value in f_93577_. The constructor converts the initial value
     * with (initial - min) / (max - min), e.g. capacity 1 on a 1..10 range starts at 0.
     */
    private class Slider extends AbstractSliderButton {
        private final float min, max, step;
        private final String formatStr;
        private final Consumer<Float> setter;
        Slider(int x, int y, int w, int h, float min, float max, float step, float initial, String formatStr, Consumer<Float> setter) {
            super(x, y, w, h, Component.m_237119_(), (initial - min) / (max - min));
            this.min = min; this.max = max; this.step = step; this.formatStr = formatStr; this.setter = setter;
            m_5695_();
        }
        /**
         * Formats containing "%.0f%%" take two values: the percent (v * 100) and a computed
         * amount. The extra "DPS" substring check picks getActualDps over getActualDamage, and
         * every other format gets v alone.
         */
        @Override public void m_5695_() {
            float v = denormalize(this.f_93577_);
            if (formatStr.contains("%.0f%%")) {
                float displayDmg = PoisonSynthesisSkill.getActualDamage(v, PoisonSynthesisScreen.this.playerMagic);
                if (formatStr.contains("DPS")) {
                    displayDmg = PoisonSynthesisSkill.getActualDps(v, PoisonSynthesisScreen.this.playerMagic);
                }
                this.m_93666_(Component.m_237113_(String.format(formatStr, v * 100, displayDmg)));
            } else {
                this.m_93666_(Component.m_237113_(String.format(formatStr, v)));
            }
        }
        /**
         * Sends the stepped, clamped value back to the screen through the setter lambda.
         */
        @Override protected void m_5697_() { setter.accept(denormalize(this.f_93577_)); }
        /**
         * Linear map, then round to the nearest step, then clamp. E.g. min 3, max 8, step 0.5, n =
         * 0.33: 3 + 1.65 = 4.65, and 4.65 / 0.5 = 9.3 rounds to 9, giving 4.5. The clamp matters
         * when the range is not a multiple of the step: max 7.3 at n = 1 gives 14.6, which rounds
         * to 15, giving 7.5, cut back to 7.3.
         */
        private float denormalize(double n) {
            float raw = (float)(min + n * (max - min));
            raw = Math.round(raw / step) * step;
            return Math.max(min, Math.min(max, raw));
        }
    }
}
