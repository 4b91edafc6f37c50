/*
 * Plays an 8-frame fang animation at screen center for 400 ms after startAnimation records the
 * time; startTime of -1 means idle. The handler is an instance method with @SubscribeEvent, so it
 * runs only when an instance is registered on the event bus.
 */
package com.aldeto.mod.client.gui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PoisonFangAnimationOverlay {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aldeto", "textures/gui/spider_fang_animation.png");

    private static long startTime = -1;
    private static final long DURATION_MS = 400; // 动画持续时间

    public static void startAnimation() {
        startTime = Util.m_137550_();
    }

    @SubscribeEvent
    public void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (startTime == -1 || event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;

        long elapsed = Util.m_137550_() - startTime;
        if (elapsed >= DURATION_MS) {
            // Resetting to -1 stops the animation, so the next frame returns at the first check.
            startTime = -1;
            return;
        }

        // 计算当前帧 (共8帧)
        int frame = (int) ((elapsed * 8) / DURATION_MS);

        renderFrame(event.getGuiGraphics(), frame);
    }

    private void renderFrame(GuiGraphics graphics, int frame) {
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();

        // 4x2 帧布局，每帧283x289
        int frameX = frame % 4;
        int frameY = frame / 4;

        // 估算缩放后尺寸 (保持比例的合理缩放)
        int displayW = 53;
        int displayH = 54;

        // 居中
        int x = (screenWidth - displayW) / 2;
        int y = (screenHeight - displayH) / 2;

        // 使用 blit(texture, x, y, width, height, uOffset, vOffset, uWidth, vHeight, textureWidth, textureHeight)
        int texFrameW = 283;
        int texFrameH = 289;
        graphics.m_280411_(TEXTURE, x, y, displayW, displayH,
                frameX * texFrameW, frameY * texFrameH,
                texFrameW, texFrameH,
                1132, 577); // 总纹理尺寸
    }
}
