/*
 * After the hotbar overlay is drawn, stretches the vanilla vignette texture over the whole screen
 * in a grey-brown tint whose opacity follows the player's petrification field as a share of its
 * maximum.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.logic.PetrificationFieldHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 石化值较高时在快捷栏渲染后叠加灰色暗角，浓度随石化值比例增加
 */
@OnlyIn(Dist.CLIENT)
public class PetrificationOverlay {

    private static final ResourceLocation VIGNETTE_LOCATION
            = new ResourceLocation("minecraft", "textures/misc/vignette.png");

    @SubscribeEvent
    public void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Only the hotbar's post-render event is used, so the vignette is drawn once per frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        // Returns early when there is no local player or when the options flag checked here is
        // set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        float fieldValue = PetrificationFieldHandler.getField(mc.f_91074_);
        if (fieldValue <= 0f) return;

        float maxField = PetrificationFieldHandler.getMaxField(mc.f_91074_);
        // Capped at 1 so a field above its maximum never pushes opacity past 0.8.
        float ratio = Math.min(fieldValue / maxField, 1.0f);

        // Below 10% of the maximum nothing is drawn, so small field values leave the screen
        // untouched.
        if (ratio < 0.1f) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();

        // Opacity grows linearly with the ratio: half the maximum field gives 0.4, and a full
        // field gives 0.8.
        float alpha = ratio * 0.8f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour multiplies the texture, turning the vignette grey-brown at the
        // computed alpha.
        RenderSystem.setShaderColor(0.6f, 0.58f, 0.55f, alpha);

        graphics.m_280398_(
                VIGNETTE_LOCATION,
                0, 0, -90,
                0.0f, 0.0f,
                width, height,
                width, height
        );

        // Resets the colour and blending so later GUI drawing is not tinted or made translucent.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
    }
}
