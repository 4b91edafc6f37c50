/*
 * Builds a centered 240x240 panel where the player tunes a poison recipe and sends it to the
 * server as a PoisonSynthesisPacket. The recipe covers base damage, optional damage over time, an
 * optional paralysis attribute and a batch size. Setup reads the skill level, magic stat and MP
 * from the player's PlayerSpiderData, and the level sets each slider's upper bound through
 * PoisonSynthesisSkill. Slider and checkbox callbacks write into the screen's config fields and
 * then call updateValues or updateVisibility, so those fields are the state that rendering and
 * crafting read. Each frame recomputes the MP cost from the fields and enables the two craft
 * buttons only when the MP read at setup covers it.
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

/**
 * Client-side GUI for Poison Synthesis skill.
 * Allows player to configure poison parameters and craft items.
 */
public class PoisonSynthesisScreen extends Screen {
    
    // Player data
    private PlayerSpiderData spiderData;
    
    // Config values
    private float damagePercent = 0.2f;  // 20%
    /**
     * Mirrors the DOT checkbox through its override; it drives the visibility and layout of the
     * duration and DPS sliders and the DOT term of the rendered cost.
     */
    private boolean dotEnabled = false;
    /**
     * Seconds; the duration slider's lower bound is fixed at 3, so this starting value sits at the
     * slider's left end.
     */
    private float dotDuration = 3f;  // 3 seconds
    private float dpsPercent = 0.1f;   // 10%
    /**
     * Items per craft, 1 to 10 on its slider; the per-item MP cost is multiplied by it.
     */
    private int capacity = 1;
    
    // Player stats
    private int playerLevel = 1;
    private float playerMagic = 0;
    /**
     * Read once during setup; the affordability check in render compares against this stored
     * value.
     */
    private int currentMp = 0;
    private int maxMp = 0;
    /**
     * Decides whether the paralysis checkbox is created at all; when false, paralysisCheckbox
     * stays null and every use of it checks for that.
     */
    private boolean paralysisUnlocked = false;
    
    // Widgets
    private Slider damageSlider;
    private Slider durationSlider;
    private Slider dpsSlider;
    private Slider capacitySlider;
    private Checkbox dotCheckbox;
    private Checkbox paralysisCheckbox;
    private Button craftBallBtn;
    private Button craftFluidBtn;
    
    // Layout
    private static final int PANEL_W = 240;
    private static final int PANEL_H = 240;
    
    public PoisonSynthesisScreen() {
        super(Component.m_237113_("Poison Synthesis"));
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_169413_();
        
        // Get player data
        if (f_96541_.f_91074_ != null) {
            spiderData = SpiderCapability.get(f_96541_.f_91074_);
            if (spiderData != null) {
                // Level falls back to 1 when the player has no poison_synthesis skill instance, so
                // the slider maxima and the title still get a level.
                playerLevel = 1;  // Default level
                // Get skill level from skill instance
                SkillInstance instance = spiderData.getSkillInstance("poison_synthesis");
                if (instance != null) {
                    playerLevel = instance.getLevel();
                }
                
                playerMagic = spiderData.getMagic();
                currentMp = spiderData.getMP();
                maxMp = spiderData.getMaxMP();
            }
        }
        
        // Also runs when no player data was found, and then reflects level 1.
        paralysisUnlocked = PoisonSynthesisSkill.isParalysisUnlocked(playerLevel);
        
        // Centers the panel; for a 480x270 screen this gives x = 120 and y = 15.
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        
        // Use uniform x and width for all elements to align vertically
        int elementX = x + 15;
        // A 15-pixel margin on each side gives widgets 210 pixels wide.
        int elementW = PANEL_W - 30;
        
        // Damage slider
        int cy = y + 26;
        // Bounds come from the skill at the current level and values snap to 0.05; the label shows
        // both the percent and the real damage computed from playerMagic.
        damageSlider = new Slider(
            elementX, cy, elementW, 20,
            PoisonSynthesisSkill.getMinDamagePercent(),
            PoisonSynthesisSkill.getMaxDamagePercent(playerLevel),
            0.05f,
            damagePercent,
            "Base Damage: %.0f%% (%.1f dmg)",
            v -> { damagePercent = v; updateValues(); }
        );
        m_142416_(damageSlider);
        // The Y positions set during this sequence are provisional; updateVisibility at the end of
        // setup re-places every widget below the DOT checkbox.
        cy += 24;
        
        // DOT checkbox
        dotCheckbox = new Checkbox(
            elementX, cy, elementW, 20,
            Component.m_237113_("Enable Damage Over Time (DOT)"),
            dotEnabled
        ) {
            @Override
            public void m_5691_() {
                super.m_5691_();
                // Copies the state after super has toggled it, then re-lays out, so dotEnabled,
                // the slider visibility and the cost all agree with the box.
                dotEnabled = m_93840_();
                updateVisibility();
            }
        };
        m_142416_(dotCheckbox);
        cy += 22;
        
        // Duration slider
        durationSlider = new Slider(
            elementX, cy, elementW, 20,
            3f,
            PoisonSynthesisSkill.getMaxDotDuration(playerLevel),
            0.5f,
            dotDuration,
            "DOT Duration: %.1fs",
            v -> { dotDuration = v; updateValues(); }
        );
        // The 3-second floor is fixed here rather than taken from the skill, while the ceiling
        // rises with the level.
        m_142416_(durationSlider);
        cy += 24;
        
        // DPS slider
        dpsSlider = new Slider(
            elementX, cy, elementW, 20,
            PoisonSynthesisSkill.getMinDpsPercent(),
            PoisonSynthesisSkill.getMaxDpsPercent(playerLevel),
            0.05f,
            dpsPercent,
            "DOT DPS: %.0f%% (%.1f/s)",
            v -> { dpsPercent = v; updateValues(); }
        );
        m_142416_(dpsSlider);
        cy += 24;
        
        // Paralysis checkbox (only if unlocked)
        if (paralysisUnlocked) {
            // Its override only refreshes labels; render and craft read its checked state directly
            // instead of a copied field.
            paralysisCheckbox = new Checkbox(
                elementX, cy, elementW, 20,
                Component.m_237113_("Paralysis Attribute"),
                false
            ) {
                @Override
                public void m_5691_() {
                    super.m_5691_();
                    updateValues();
                }
            };
            m_142416_(paralysisCheckbox);
        }
        
        // Capacity slider (repositioned below the DOT and paralysis options)
        capacitySlider = new Slider(
            elementX, cy, elementW, 20,
            1f, 10f,
            1f,
            capacity,
            "Batch Capacity: %.0f",
            v -> { capacity = Math.round(v); updateValues(); }
        );
        // min 1, max 10, step 1: position 0.47 maps to 1 + 0.47 * 9 = 5.23, snapped to 5; the
        // setter rounds again to store an int.
        m_142416_(capacitySlider);
        
        // Craft buttons at bottom
        int btnW = (elementW - 8) / 2;
        int btnY = y + PANEL_H - 35;
        
        craftBallBtn = m_142416_(Button.m_253074_(
            Component.m_237113_("Poison Ball"),
            btn -> craft(PoisonSynthesisPacket.ItemType.POISON_BALL)
        )
        .m_252987_(elementX, btnY, btnW, 20)
        .m_253136_());
        
        craftFluidBtn = m_142416_(Button.m_253074_(
            Component.m_237113_("Poison Fluid"),
            btn -> craft(PoisonSynthesisPacket.ItemType.POISON_FLUID)
        )
        .m_252987_(elementX + btnW + 8, btnY, btnW, 20)
        .m_253136_());
        
        // Must run after every widget exists so the layout can place all of them according to the
        // initial dotEnabled.
        updateVisibility();
        updateValues();
    }
    
    /**
     * Update visibility of DOT-related widgets based on checkbox state.
     */
    private void updateVisibility() {
        // Called from setup and from the DOT checkbox; these null checks cover calls made before
        // the sliders are built.
        if (durationSlider != null) {
            durationSlider.f_93624_ = dotEnabled;
        }
        if (dpsSlider != null) {
            dpsSlider.f_93624_ = dotEnabled;
        }
        
        // Reposition widgets based on visibility
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        // Rows start at y + 72, under the DOT checkbox. With DOT on and paralysis unlocked:
        // duration y+72, DPS y+96, paralysis y+120, capacity y+144. With DOT off and no paralysis,
        // capacity moves up to y+72.
        int nextY = y + 26 + 24 + 22;  // After damage slider, DOT checkbox
        
        // This branch dereferences the sliders without checks, relying on setup having already
        // created them.
        if (dotEnabled) {
            // Show duration and DPS below checkbox
            durationSlider.m_253211_(nextY);
            nextY += 24;
            dpsSlider.m_253211_(nextY);
            nextY += 24;
        }
        
        if (paralysisCheckbox != null) {
            paralysisCheckbox.m_253211_(nextY);
            nextY += 24;
        }
        
        if (capacitySlider != null) {
            capacitySlider.m_253211_(nextY);
        }
    }
    
    /**
     * Update slider values display.
     */
    private void updateValues() {
        // Rebuilding each label after any change keeps the damage and DPS text, which also depends
        // on playerMagic, in step with the fields.
        if (damageSlider != null) damageSlider.m_5695_();
        if (durationSlider != null) durationSlider.m_5695_();
        if (dpsSlider != null) dpsSlider.m_5695_();
        if (capacitySlider != null) capacitySlider.m_5695_();
    }
    
    /**
     * Send craft request to server.
     */
    private void craft(PoisonSynthesisPacket.ItemType type) {
        // The unlock flag and null check cover the case where the paralysis box was never created.
        boolean useParalysis = paralysisUnlocked && paralysisCheckbox != null && paralysisCheckbox.m_93840_();
        // Reads the box itself; its override keeps dotEnabled equal, so the packet matches the
        // cost that render showed.
        boolean useDot = dotCheckbox.m_93840_();
        
        // Duration and DPS are sent even when DOT is off, carrying whatever the sliders last held.
        NetworkManager.INSTANCE.sendToServer(new PoisonSynthesisPacket(
            type,
            damagePercent,
            useDot,
            dotDuration,
            dpsPercent,
            useParalysis,
            capacity
        ));
        
        // Close screen after crafting
        m_7379_();
    }
    
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background
        m_280273_(guiGraphics);
        
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        
        // Panel background
        guiGraphics.m_280509_(x, y, x + PANEL_W, y + PANEL_H, 0xF0181622);
        drawBorder(guiGraphics, x, y, PANEL_W, PANEL_H, 0xFF4A3B63);
        
        // Title
        guiGraphics.m_280137_(f_96547_, "Poison Synthesis (LV " + playerLevel + ")", f_96543_ / 2, y + 8, 0xFFFFFF);
        
        // Widgets
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        
        // Calculate actual MP cost
        float actualDamage = PoisonSynthesisSkill.getActualDamage(damagePercent, playerMagic);
        float actualDps = PoisonSynthesisSkill.getActualDps(dpsPercent, playerMagic);
        boolean paralysisActive = paralysisUnlocked && paralysisCheckbox != null && paralysisCheckbox.m_93840_();
        // Per-item cost times batch size; a per-item cost of 12 with capacity 5 gives 60 before
        // any reduction.
        int baseMpCost = PoisonSynthesisSkill.calculateMpCost(
            actualDamage, dotEnabled, dotDuration, actualDps, paralysisActive
        ) * capacity;
        
        // Apply MP consumption reduction if player has it
        int mpCost = spiderData != null ? spiderData.applyMpConsumptionReduction(baseMpCost) : baseMpCost;
        
        // Show MP cost
        boolean canAfford = currentMp >= mpCost;
        // Cyan when affordable, red otherwise.
        int mpColor = canAfford ? 0x55FFFF : 0xFF5555;
        String mpText = String.format("Cost: %d MP", mpCost);
        guiGraphics.m_280137_(f_96547_, mpText, f_96543_ / 2, y + PANEL_H - 52, mpColor);
        
        // Enable/disable craft buttons based on MP
        craftBallBtn.f_93623_ = canAfford;
        // Both buttons follow the same canAfford each frame, so lowering the cost re-enables them
        // on the next frame.
        craftFluidBtn.f_93623_ = canAfford;
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
    
    /**
     * Fills four 1-pixel strips inside the rectangle: top, bottom, left and right edges.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }
    
    /**
     * Custom slider widget.
     */
    private class Slider extends AbstractSliderButton {
        /**
         * Non-static so labels can read the screen's playerMagic; min, max and step define the
         * real range the 0..1 position maps into.
         */
        private final float min, max, step;
        private final String formatStr;
        private final Consumer<Float> setter;
        
        Slider(int x, int y, int w, int h, float min, float max, float step, 
               float initial, String formatStr, Consumer<Float> setter) {
            // Converts the initial real value into a 0..1 position; max must differ from min or
            // this divides by zero.
            super(x, y, w, h, Component.m_237119_(), (initial - min) / (max - min));
            this.min = min;
            this.max = max;
            this.step = step;
            this.formatStr = formatStr;
            this.setter = setter;
            // Builds the first label only after the fields are assigned, since m_5695_ reads
            // formatStr and the bounds.
            m_5695_();
        }
        
        @Override
        public void m_5695_() {
            float v = denormalize(f_93577_);
            // Only the damage and DPS formats contain this token; duration and capacity take the
            // else branch with a single value.
            if (formatStr.contains("%.0f%%")) {
                // Damage showing both percent and actual value
                float displayDmg = PoisonSynthesisSkill.getActualDamage(v, playerMagic);
                if (formatStr.contains("DPS")) {
                    // DPS slider - show only actual DPS value
                    displayDmg = PoisonSynthesisSkill.getActualDps(v, playerMagic);
                }
                // v = 0.25 shows the percent as 25, followed by the computed amount.
                m_93666_(Component.m_237113_(String.format(formatStr, v * 100, displayDmg)));
            } else {
                m_93666_(Component.m_237113_(String.format(formatStr, v)));
            }
        }
        
        @Override
        protected void m_5697_() {
            // Stores the snapped and clamped value, not the raw position.
            setter.accept(denormalize(f_93577_));
        }
        
        private float denormalize(double n) {
            // min 3, max 10, step 0.5 at position 0.37: 3 + 2.59 = 5.59; 5.59 / 0.5 = 11.18 rounds
            // to 11, giving 5.5.
            float raw = (float) (min + n * (max - min));
            // Snap to step
            raw = Math.round(raw / step) * step;
            // The clamp keeps rounding from leaving the range when the bounds are not multiples of
            // step.
            return Math.max(min, Math.min(max, raw));
        }
    }
}
