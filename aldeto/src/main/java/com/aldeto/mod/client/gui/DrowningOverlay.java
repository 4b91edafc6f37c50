package com.aldeto.mod.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Render the air bubbles when it's running low.
 */
@OnlyIn(Dist.CLIENT)
public class DrowningOverlay {
    // Inner class to manage individual bubble state
    private static class Bubble {
        float x, y;
        float velocityY;
        float age;
        float maxAge;
        float alpha;

        Bubble(float x, float y, float velocityY, float maxAge) {
            this.x = x;
            this.y = y;
            this.velocityY = velocityY;
            this.age = 0;
            this.maxAge = maxAge;
            this.alpha = 1.0f;
        }

        /**
         * Called once per rendered frame, so age and maxAge count frames, not milliseconds.
         */
        void update() {
            age++;
            y -= velocityY;  // Only the vertical axis rises.
            // Fades linearly from 1 at spawn to 0 when age reaches maxAge.
            alpha = 1.0f - (age / maxAge);  // Gradually transparent over time
        }

        boolean isAlive() {
            return age < maxAge;
        }
    }

    // ========== Configuration Constants ==========

    /** Bubble size (radius in pixels) */
    private static final float BUBBLE_SIZE = 3.5f;

    /** Bubble color - light blue */
    private static final int BUBBLE_COLOR = 0xFF87CEEB;

    /** Bubble transparency (0-1) */
    private static final float BUBBLE_ALPHA_MAX = 0.6f;

    /** The threshold of occurrence (as a percentage of the total air volume) - 30% */
    private static final float AIR_WARNING_THRESHOLD = 0.3f;

    /** Critical threshold - 15% */
    private static final float AIR_CRITICAL_THRESHOLD = 0.15f;

    /** The number of bubbles generated per spawn outside the critical stage */
    private static final int BUBBLES_PER_FRAME_MAX = 3;

    /** Number of bubbles in critical state */
    private static final int BUBBLES_PER_FRAME_CRITICAL = 5;

    /** Maximum number of bubbles on screen simultaneously */
    private static final int MAX_BUBBLES_ON_SCREEN = 15;

    // ========== State Variables ==========

    /** Currently present bubbles */
    private static final List<Bubble> bubbles = new ArrayList<>();

    /** Timestamp of the last bubble generation */
    private static long lastBubbleSpawn = 0;

    // ========== Event Handling ==========

    @SubscribeEvent
    public void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Only render once, after the hotbar layer.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;

        Minecraft mc = Minecraft.m_91087_();

        // Don't render if the player doesn't exist or the GUI is hidden (F1)
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();

        // Get air information
        int currentAir = mc.f_91074_.m_20146_();
        int maxAir = mc.f_91074_.m_6062_();
        // A maxAir of zero or less counts as full air, which avoids dividing by zero and clears
        // all bubbles.
        float airRatio = maxAir > 0 ? (float) currentAir / maxAir : 1.0f;

        // Clear bubbles when not triggered
        if (airRatio > AIR_WARNING_THRESHOLD) {
            bubbles.clear();
            // Resetting to 0 makes the first bubbles appear at once the next time air drops below
            // the threshold.
            lastBubbleSpawn = 0;
            return;
        }

        // Generate new bubbles (the more critical, the faster the bubbles are generated)
        long currentTime = System.currentTimeMillis();
        // Below 15% air a new batch comes every 100 ms; between 15% and 30% it comes every 150 ms.
        if (currentTime - lastBubbleSpawn > (airRatio < AIR_CRITICAL_THRESHOLD ? 100 : 150)) {
            int bubblesPerFrame = airRatio < AIR_CRITICAL_THRESHOLD ? BUBBLES_PER_FRAME_CRITICAL : BUBBLES_PER_FRAME_MAX;

            // Stops early once 15 bubbles exist, so a batch can be smaller than bubblesPerFrame.
            for (int i = 0; i < bubblesPerFrame && bubbles.size() < MAX_BUBBLES_ON_SCREEN; i++) {
                // Spawn at the bottom of the screen, slightly below the screen edge
                float spawnX = (float) (Math.random() * width);
                // Starts 5px below the bottom edge; at 0.5 to 0.8px per frame a bubble stays
                // hidden for roughly 7 to 10 frames.
                float spawnY = height + 5;

                // Vertical velocity (slightly different to look more natural)
                float velocityY = 0.5f + (float) Math.random() * 0.3f;

                // Lifetime (before fading)
                float maxAge = 80 + (float) (Math.random() * 40);

                bubbles.add(new Bubble(spawnX, spawnY, velocityY, maxAge));
            }

            lastBubbleSpawn = currentTime;
        }

        // Update and render bubbles
        bubbles.removeIf(b -> !b.isAlive());

        // Dead bubbles are removed before updating, so a bubble that reaches maxAge here is drawn
        // once more with alpha 0.
        for (Bubble bubble : bubbles) {
            bubble.update();
            renderBubble(graphics, bubble, width, height, airRatio);
        }
    }

    private void renderBubble(GuiGraphics graphics, Bubble bubble, int width, int height, float airRatio) {
        // Check if it is on screen
        if (bubble.x < 0 || bubble.x > width || bubble.y < 0 || bubble.y > height) return;

        // Calculate transparency (based on air level and bubble lifetime)
        float danger = 1.0f - (airRatio / AIR_WARNING_THRESHOLD);  // 0 at the warning threshold, 1 when out of air.
        // The clamp keeps danger within 0..1 even if the ratio drops below zero; at 15% air danger
        // is 0.5.
        danger = Mth.m_14036_(danger, 0.0f, 1.0f);

        // Apply a flashing effect at critical capacity.
        float pulse = 1.0f;
        // Pulsing starts when danger exceeds 0.7, that is when air is below 9%.
        if (danger > 0.7f) {
            // The time value repeats every 1000 ms and is scaled to one full 2π turn, so the pulse
            // period is one second.
            float time = (System.currentTimeMillis() % 1000) / 1000.0f;
            pulse = 0.75f + 0.25f * Mth.m_14031_(time * (float) Math.PI * 2.0f);
        }

        // The maximum is 0.6 * 255 = 153 (0x99) for a new bubble at zero air with pulse 1.
        float alpha = BUBBLE_ALPHA_MAX * bubble.alpha * danger * pulse;
        int alphaInt = ((int) (alpha * 255) << 24) & 0xFF000000;
        int bubbleColor = (BUBBLE_COLOR & 0x00FFFFFF) | alphaInt;

        // Enable blending for transparent effect
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Draw a filled circle (approximated with rectangles)
        drawFilledCircle(graphics, bubble.x, bubble.y, BUBBLE_SIZE, bubbleColor);

        // Draw highlights on bubbles (brighter inner circle)
        int highlightColor = ((int) (alpha * 0.5f * 255) << 24) & 0xFF000000 | 0x00FFFFFF;
        drawFilledCircle(graphics, bubble.x - BUBBLE_SIZE * 0.3f, bubble.y - BUBBLE_SIZE * 0.4f,
                        BUBBLE_SIZE * 0.4f, highlightColor);

        // Blending is switched off again so it does not carry over into later rendering.
        RenderSystem.disableBlend();
    }

    /**
     * Rough circle drawing by horizontal scanlines.
     * Approximating circles with rectangles in Minecraft's 2D rendering
     */
    private void drawFilledCircle(GuiGraphics graphics, float cx, float cy, float radius, int color) {
        // Rounds the radius, so 3.5 becomes 4 and the 1.4 highlight becomes 1.
        int r = (int) (radius + 0.5f);

        // Draw filled circle by line scanning
        for (int y = -r; y <= r; y++) {
            // At y = ±r the half-width is 0, so those rows have zero width and draw nothing.
            float x1 = (float) Math.sqrt(Math.max(0, r * r - y * y));
            int xLeft = (int) (cx - x1);
            int xRight = (int) (cx + x1);
            int yPos = (int) cy + y;

            // Draw a single-pixel-high horizontal line.
            graphics.m_280509_(xLeft, yPos, xRight, yPos + 1, color);
        }
    }
}
