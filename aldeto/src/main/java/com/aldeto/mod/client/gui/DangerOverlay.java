package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Not annotated as a subscriber. Its instance method only runs once an instance is registered on
 * the event bus.
 */
public class DangerOverlay {

    private static final ResourceLocation VIGNETTE_LOCATION = new ResourceLocation("minecraft", "textures/misc/vignette.png");

    @SubscribeEvent
    public void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Only render once, after the hotbar is drawn (ensures vignette is on top)
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();

        // Get player spider data for pain resistance
        SpiderCapability.getSpiderData(mc.f_91074_).ifPresent(data -> {
            if (!data.isInitialized()) return;

            float painMultiplier = getPainResistanceMultiplier(data);

            // Tier 2: Spiritual exhaustion (SP_Red <= 35%)
            float hungerRatio = (float) data.getSPRed() / data.getMaxSPRed();
            if (hungerRatio <= 0.35f) {
                renderLowHungerEffect(graphics, width, height, hungerRatio, painMultiplier);
            }

            // Tier 1: Blood loss (Health <= 35%) - RED vignette on top of exhaustion
            float healthRatio = mc.f_91074_.m_21223_() / mc.f_91074_.m_21233_();
            if (healthRatio <= 0.35f) {
                renderLowHealthVignette(graphics, width, height, healthRatio, painMultiplier);
            }
        });
    }

    /**
     * Get pain resistance multiplier based on player's skill levels.
     * 0.0 = no pain (pain_nullification active), 1.0 = full pain (no resistance)
     */
    private float getPainResistanceMultiplier(PlayerSpiderData data) {
        // Check pain_nullification first (highest priority)
        SkillInstance nullif = data.getSkillInstance("pain_nullification");
        // Nullification overrides every other skill and turns both effects off.
        if (nullif != null && nullif.isEnabled()) {
            return 0.0f;
        }

        // Both resistances stack, then the result is clamped to 0..1. E.g. pain_resistance level 4
        // gives 0.8, and pain_super_resistance level 3 subtracts 0.6 more, leaving 0.2.
        float multiplier = 1.0f;

        // pain_resistance: reduces by 5% per level
        SkillInstance res = data.getSkillInstance("pain_resistance");
        if (res != null && res.isEnabled()) {
            multiplier -= res.getLevel() * 0.05f;
        }

        // pain_super_resistance: reduces by 0.5 + 5% per level above 1
        SkillInstance superRes = data.getSkillInstance("pain_super_resistance");
        if (superRes != null && superRes.isEnabled()) {
            multiplier -= 0.5f + (superRes.getLevel() - 1) * 0.05f;
        }

        return Mth.m_14036_(multiplier, 0.0f, 1.0f);
    }

    /**
     * Render low health effect with blood loss vignette (RED color).
     * Pain resistance scales the effect.
     */
    private void renderLowHealthVignette(GuiGraphics graphics, int width, int height, float ratio, float painMultiplier) {
        // Full nullification skips the draw entirely instead of drawing at zero alpha.
        if (painMultiplier <= 0.0f) return;

        // Calculate intensity
        float intensity = 1.0f - (ratio / 0.35f);
        // Intensity is 0 at the 35% threshold and 1 at zero health, e.g. ratio 0.175 gives 0.5.
        intensity = Mth.m_14036_(intensity, 0.0f, 1.0f);

        // Harsh pulsing effect (higher amplitude)
        float time = (System.currentTimeMillis() % 1500) / 1500.0f;
        // Wall-clock pulse with a 1.5 s period, between 0.5 and 1.0. At zero health with no
        // resistance, alpha runs from 0.35 to 0.7.
        float pulse = Mth.m_14031_(time * (float) Math.PI * 2f) * 0.25f + 0.75f;

        // Apply pain resistance multiplier
        float alpha = intensity * 0.7f * pulse * painMultiplier;

        // Setup render state
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        // Depth test and depth writes are off so earlier geometry cannot hide the vignette. All
        // four settings are restored after the draw.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

        // RED tint for blood loss
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 0.0f, 0.0f, alpha);

        // Draw vignette texture
        graphics.m_280398_(VIGNETTE_LOCATION, 0, 0, -90, 0.0f, 0.0f, width, height, width, height);

        // Reset render state
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    private void renderLowHungerEffect(GuiGraphics graphics, int width, int height, float ratio, float painMultiplier) {
        // Spiritual exhaustion, also scaled by pain resistance
        if (painMultiplier <= 0.0f) return;

        float intensity = 1.0f - (ratio / 0.35f);
        // Same 0..1 ramp as the health effect. The square root raises middle values, e.g. 0.25
        // becomes 0.5.
        intensity = Mth.m_14036_(intensity, 0.0f, 1.0f);

        // Square-root curve for stronger effect at low hunger
        float visualIntensity = (float) Math.sqrt(intensity) * painMultiplier;

        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

        // Very faint global dimming (exhaustion creeping in)
        int dimAlpha = (int)(visualIntensity * 0.3f * 255);
        // Dim alpha reaches at most 76 (0.3 × 255), when intensity and pain multiplier are both 1.
        int dimColor = (dimAlpha << 24) | 0x1A0F00; // Very dark brownish-black
        graphics.m_280509_(0, 0, width, height, dimColor);

        // Draw brownish vignette texture (same blit method as health vignette)
        float alpha = visualIntensity * 0.65f;

        // Brownish tint (same shader color trick as health vignette, just different RGB)
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.25f, 0.12f, 0.05f, alpha);

        // Draw vignette texture using same method as health vignette
        graphics.m_280398_(VIGNETTE_LOCATION, 0, 0, -90, 0.0f, 0.0f, width, height, width, height);

        // Reset render state
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }
}
