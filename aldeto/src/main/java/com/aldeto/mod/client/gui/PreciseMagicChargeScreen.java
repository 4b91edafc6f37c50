/*
 * Shows a centered 260x220 panel where the player picks how Precise Magic Power Operation charges
 * MP: either a percent of the magic stat or a flat MP per second, each set on its own slider.
 * Setup loads the saved mode and values, the magic stat, the skill level and ownership of
 * height_of_occultism from PlayerSpiderData. Two RadioCheckbox widgets call selectMode, which
 * matches both boxes and the visible slider to chargeMode. Slider labels and the info block
 * preview the effective rate using the same cap rules that the save button applies before sending
 * a PreciseMagicChargeConfigPacket.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.PreciseMagicChargeConfigPacket;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * GUI for configuring Precise Magic Power Operation charge settings.
 * Allows player to choose between percent-based and flat MP charge rates.
 * Level 10 skill disables the cap.
 */
public class PreciseMagicChargeScreen extends Screen {
    
    /**
     * Chooses the checked box, the visible slider and which rate the render preview uses.
     */
    private int chargeMode = 0;        // 0=percent, 1=flat
    /**
     * Fraction of the magic stat, 0.001 to 1.0 on its slider; 0.01 means 1%.
     */
    private float percentValue = 0.01f;
    /**
     * MP per second, 1 to 99999 on its slider.
     */
    private int flatValue = 10;
    /**
     * Stays 1 without a skill instance; it scales the cap, and reaching 10 lifts it.
     */
    private int preciseLevel = 1;
    private float playerMagic = 0;
    /**
     * Owning height_of_occultism lifts the cap and makes the max charge read Unlimited.
     */
    private boolean hasHeightOfOccultism = false;
    
    private RadioCheckbox percentCheckbox;
    private RadioCheckbox flatCheckbox;
    private Slider percentSlider;
    private Slider flatSlider;
    private Button saveBtn;
    
    private static final int PANEL_W = 260;
    private static final int PANEL_H = 220;
    
    public PreciseMagicChargeScreen() {
        super(Component.m_237113_("Precise Magic Power Operation"));
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_169413_();
        
        // Without a player or data the defaults stay, including magic 0, which gives a cap of 0
        // and therefore no clamping.
        if (f_96541_.f_91074_ != null) {
            PlayerSpiderData data = SpiderCapability.get(f_96541_.f_91074_);
            if (data != null) {
                chargeMode = data.getPreciseMagicChargeMode();
                percentValue = data.getPreciseMagicChargePercent();
                flatValue = data.getPreciseMagicChargeFlat();
                playerMagic = data.getMagic();
                hasHeightOfOccultism = data.hasSkill("height_of_occultism");
                
                SkillInstance instance = data.getSkillInstance("precise_magic_power_operation");
                if (instance != null) {
                    preciseLevel = instance.getLevel();
                }
            }
        }
        
        // Centers the panel; a 480x270 screen gives x = 110 and y = 25.
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        
        int elementX = x + 15;
        int elementW = PANEL_W - 30;
        
        // Percent mode
        int cy = y + 26;
        // Starts checked when the loaded mode is 0; a click acts only while the box is unchecked.
        percentCheckbox = new RadioCheckbox(
            elementX, cy, elementW, 20,
            Component.m_237113_("Percent Mode (MP/sec = % of Magic Stat)"),
            chargeMode == 0,
            () -> selectMode(0)
        );
        m_142416_(percentCheckbox);
        cy += 22;
        
        // A step of 0.001 equals 0.1%, matching the one-decimal percent in the label.
        percentSlider = new Slider(
            elementX, cy, elementW, 20,
            0.001f, 1.0f,
            0.001f,
            percentValue,
            "Rate: %.1f%% Magic Stat (%d MP/s)",
            v -> { percentValue = v; updateValues(); }
        );
        m_142416_(percentSlider);
        cy += 24;
        
        // Flat mode
        flatCheckbox = new RadioCheckbox(
            elementX, cy, elementW, 20,
            Component.m_237113_("Flat Mode (raw MP/sec value)"),
            chargeMode == 1,
            () -> selectMode(1)
        );
        m_142416_(flatCheckbox);
        cy += 22;
        
        // The setter truncates with intValue, which loses nothing because step 1 already yields
        // whole numbers.
        flatSlider = new Slider(
            elementX, cy, elementW, 20,
            1f, 99999f,
            1f,
            (float) flatValue,
            "Rate: %d MP/sec",
            v -> { flatValue = v.intValue(); updateValues(); }
        );
        m_142416_(flatSlider);
        // Extra gap before the save button.
        cy += 30;
        
        // Save button
        saveBtn = m_142416_(Button.m_253074_(
            Component.m_237113_("Save Configuration"),
            b -> {
                // Apply level/magic cap if not bypassed
                float finalPercent = percentValue;
                int finalFlat = flatValue;
                if (!levelCapBypass()) {
                    // Magic 500 at level 3 gives cap 150: a flat 300 is saved as 150, and percent
                    // is limited to 150 / 500 = 0.3. A cap of 0 sends both values unclamped.
                    int cap = calculateCap();
                    if (cap > 0) {
                        finalFlat = Math.min(flatValue, cap);
                        // Guards the division by the magic stat.
                        if (playerMagic > 0) {
                            float maxPercent = (float) cap / playerMagic;
                            finalPercent = Math.min(percentValue, maxPercent);
                        }
                    }
                }
                // Send config to server
                NetworkManager.sendToServer(
                    new PreciseMagicChargeConfigPacket(chargeMode, finalPercent, finalFlat)
                );
                // Show confirmation
                if (f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_5661_(
                        Component.m_237113_("Magic Charge configuration saved!")
                            .m_130940_(ChatFormatting.GREEN),
                        true
                    );
                }
                f_96541_.m_91152_(null);
            }
        ).m_252987_(elementX, cy, elementW, 20).m_253136_());
        
        updateSliderVisibility();
    }
    
    /**
     * Reached only from a RadioCheckbox that just switched itself on; setSelected then syncs both
     * boxes through the base toggle, so onSelect does not fire again.
     */
    private void selectMode(int mode) {
        this.chargeMode = mode;
        if (percentCheckbox != null) percentCheckbox.setSelected(chargeMode == 0);
        if (flatCheckbox != null) flatCheckbox.setSelected(chargeMode == 1);
        updateSliderVisibility();
    }
    
    /**
     * Only visibility changes; both sliders keep fixed rows, so the hidden one leaves an empty
     * row.
     */
    private void updateSliderVisibility() {
        if (percentSlider != null) percentSlider.f_93624_ = (chargeMode == 0);
        if (flatSlider != null) flatSlider.f_93624_ = (chargeMode == 1);
    }
    
    /**
     * Called by the slider setters; both labels depend on the cap inputs, so both are rebuilt.
     */
    private void updateValues() {
        if (percentSlider != null) percentSlider.m_5695_();
        if (flatSlider != null) flatSlider.m_5695_();
    }
    
    /**
     * Calculate the MP per second cap based on player magic stat and skill level.
     * Formula: cap = magic_stat * 0.1 * skill_level
     */
    private int calculateCap() {
        // Truncates toward zero: magic 500 at level 3 gives 150, while magic 9 at level 1 gives
        // 0.9, truncated to 0, which every caller treats as no cap.
        return (int)(playerMagic * 0.1f * preciseLevel);
    }
    
    /**
     * Check if the player bypasses the cap.
     * Level 10+ or Height of Occultism bypasses the cap entirely.
     */
    private boolean levelCapBypass() {
        // Either condition alone lifts the cap.
        return preciseLevel >= 10 || hasHeightOfOccultism;
    }
    
    /**
     * Calculate the effective MP/sec given the raw value, applying cap if needed.
     */
    private int calculateEffectiveMp(int rawMpPerSec) {
        // With cap 150 and no bypass, 300 becomes 150; with bypass or a cap of 0, 300 passes
        // through. The final max raises a raw 0 to 1.
        int cap = calculateCap();
        if (!levelCapBypass() && cap > 0) {
            rawMpPerSec = Math.min(rawMpPerSec, cap);
        }
        return Math.max(1, rawMpPerSec);
    }
    
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        
        // Title
        guiGraphics.m_280653_(f_96547_,
            Component.m_237113_("Precise Magic Power Operation")
                .m_130944_(ChatFormatting.BOLD, ChatFormatting.GOLD),
            f_96543_ / 2, y + 8, 0xFFFFFF);
        
        int infoX = x + 15;
        // The info block uses five 12-pixel rows starting 60 pixels above the panel bottom.
        int infoY = y + PANEL_H - 60;
        
        // Show current player magic and level
        int magicStat = (int)playerMagic;
        guiGraphics.m_280430_(f_96547_,
            Component.m_237113_("Magic Stat: ").m_7220_(Component.m_237113_(String.valueOf(magicStat)).m_130940_(ChatFormatting.AQUA)),
            infoX, infoY, 0xFFFFFF);
        
        guiGraphics.m_280430_(f_96547_,
            Component.m_237113_("Skill Level: ").m_7220_(Component.m_237113_(String.valueOf(preciseLevel)).m_130940_(ChatFormatting.AQUA)),
            infoX, infoY + 12, 0xFFFFFF);
        
        // Check if cap is applied
        int rawMpPerSec = chargeMode == 0
            ? (int)(percentValue * magicStat)
            : flatValue;
        int cap = calculateCap();
        // Same conditions calculateEffectiveMp uses to clamp, so the CAPPED note appears exactly
        // when the shown rate was lowered.
        boolean isCapped = !levelCapBypass() && rawMpPerSec > cap && cap > 0;
        int effectiveMpPerSec = calculateEffectiveMp(rawMpPerSec);
        
        // Display effective MP/sec
        MutableComponent mpPerSecText = Component.m_237113_("Effective MP/sec: ")
            .m_7220_(Component.m_237113_(String.valueOf(effectiveMpPerSec)).m_130940_(ChatFormatting.GREEN));
        if (isCapped) {
            mpPerSecText.m_7220_(Component.m_237113_(" (CAPPED at " + cap + ")").m_130940_(ChatFormatting.RED));
        }
        guiGraphics.m_280430_(f_96547_, mpPerSecText, infoX, infoY + 24, 0xFFFFFF);
        
        // Display Max Charge MP
        int maxChargeMp = hasHeightOfOccultism
            ? Integer.MAX_VALUE
            : calculateCap();
        // Only Height of Occultism shows Unlimited; level 10 or more without it still shows the
        // computed cap number, while the line below reports no MP cap.
        String maxMpStr = (maxChargeMp == Integer.MAX_VALUE)
            ? "Unlimited"
            : String.valueOf(maxChargeMp);
        guiGraphics.m_280430_(f_96547_,
            Component.m_237113_("Max Charge MP: ").m_7220_(Component.m_237113_(maxMpStr).m_130940_(ChatFormatting.YELLOW)),
            infoX, infoY + 36, 0xFFFFFF);
        
        // Special effect status
        if (hasHeightOfOccultism) {
            guiGraphics.m_280430_(f_96547_,
                Component.m_237113_("Height of Occultism: Active (No cap, no fall-off)")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE),
                infoX, infoY + 48, 0xFFFFFF);
        } else if (preciseLevel >= 10) {
            guiGraphics.m_280430_(f_96547_,
                Component.m_237113_("Level 10: No MP cap").m_130940_(ChatFormatting.LIGHT_PURPLE),
                infoX, infoY + 48, 0xFFFFFF);
        }
        
        // Widgets
        for (var widget : this.f_169369_) {
            // Widgets are drawn after the text, so they cover it where they overlap.
            widget.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
    
    @Override
    public boolean m_6913_() {
        return true;
    }
    
    /**
     * Internal radio checkbox widget.
     */
    private static class RadioCheckbox extends Checkbox {
        /**
         * Runs only when a click turns the box on.
         */
        private final Runnable onSelect;
        
        public RadioCheckbox(int x, int y, int width, int height, Component message, boolean selected, Runnable onSelect) {
            super(x, y, width, height, message, selected);
            this.onSelect = onSelect;
        }
        
        /**
         * Uses the base toggle so syncing from code never runs onSelect, which would call back
         * into selectMode.
         */
        public void setSelected(boolean selected) {
            // Only change if different
            if (this.m_93840_() != selected) {
                super.m_5691_();
            }
        }
        
        @Override
        public void m_5691_() {
            // Clicking an already checked box does nothing, so the player cannot uncheck both
            // modes.
            if (!this.m_93840_()) {
                super.m_5691_();
                onSelect.run();
            }
        }
    }
    
    /**
     * Slider widget with snapping.
     */
    private class Slider extends AbstractSliderButton {
        /**
         * Non-static so labels can call the screen's calculateEffectiveMp with its magic stat and
         * level.
         */
        private final float min, max, step;
        private final String formatStr;
        private final Consumer<Float> setter;
        
        Slider(int x, int y, int w, int h, float min, float max, float step,
               float initial, String formatStr, Consumer<Float> setter) {
            // Maps the initial value into 0..1; the flat slider starting at 10 sits at (10 - 1) /
            // 99998, near the left end.
            super(x, y, w, h, Component.m_237119_(), (initial - min) / (max - min));
            this.min = min;
            this.max = max;
            this.step = step;
            this.formatStr = formatStr;
            this.setter = setter;
            m_5695_();
        }
        
        @Override
        public void m_5695_() {
            float v = denormalize(this.f_93577_);
            // Percent mode shows the rate and the resulting MP/s
            if (formatStr.contains("%.1f%%")) {
                // v = 0.05 with magic 500 gives raw 25; under a cap of 150 the label shows 5.0%
                // and 25 MP/s.
                int raw = (int)(v * playerMagic);
                int effectiveMp = calculateEffectiveMp(raw);
                m_93666_(Component.m_237113_(String.format(formatStr, v * 100f, effectiveMp)));
            } else {
                // The flat format has a single %d, so only the effective MP is shown; it equals
                // the slider value only while under the cap.
                int raw = (int)v;
                int effectiveMp = calculateEffectiveMp(raw);
                m_93666_(Component.m_237113_(String.format(formatStr, effectiveMp)));
            }
        }
        
        @Override
        protected void m_5697_() {
            // Stores the snapped and clamped value, not the raw position.
            setter.accept(denormalize(this.f_93577_));
        }
        
        private float denormalize(double n) {
            float raw = (float)(min + n * (max - min));
            // Percent slider at position 0.3333: 0.001 + 0.3333 * 0.999 ≈ 0.33397; divided by
            // 0.001 that is 333.97, rounding to 334, giving 0.334.
            raw = Math.round(raw / step) * step;
            return Math.max(min, Math.min(max, raw));
        }
    }
}
