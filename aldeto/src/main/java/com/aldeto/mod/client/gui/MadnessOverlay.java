/*
 * Draws drifting warning phrases over the HUD while MadnessHandler.getMadnessLevel() is 4 or
 * higher. The phrases appear at random screen points, rise, wobble sideways, sink back under a
 * small gravity and fade. onRenderGui spawns batches on a timed interval, then calls
 * renderTextsAsScreenOverlay, which both advances every text's motion and draws it, so motion
 * speed follows the frame rate. All state is static and shared: the flyingTexts list and the last
 * spawn time. Dropping below level 4 or calling clearTexts empties the list.
 */
package com.aldeto.mod.client.gui;

import com.aldeto.mod.core.logic.effect.MadnessHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MadnessOverlay {

    private static final Random random = new Random();

    private static final List<FlyingText> flyingTexts = new ArrayList<>();
    private static long lastTextSpawnTime = 0;

    private static final boolean DEBUG = false;
    private static void debug(String msg) { if (DEBUG) System.out.println("[MadnessOverlay] " + msg); }

    private static final String[] MADNESS_TEXTS = {
            "...", "?????", "RUN...", "HIDE...", "BEHIND YOU", "IT SEES YOU",
            "DANGER", "TRUST NO ONE", "CHECK THE CORNERS", "WATCH THE SHADOWS",
            "THEY ARE COMING", "DON'T LOOK BACK", "QUICKLY", "HURRY",
            "TOO LATE", "NOT SAFE", "BEWARE", "STAY CALM", "FOCUS", "BREATHE"
    };

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // Filtering on the hotbar overlay's post event limits spawning and motion to one pass per
        // frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;

        int level = MadnessHandler.getMadnessLevel();
        if (level >= 4) {
            long currentTime = System.currentTimeMillis();
            int screenWidth = event.getWindow().m_85445_();
            int screenHeight = event.getWindow().m_85446_();

            // The interval shrinks 150 ms per level with a 500 ms floor (level 4 gives 1400 ms,
            // level 10 gives 500 ms), plus fresh 0-499 ms jitter on each check.
            long spawnInterval = Math.max(500, 2000 - level * 150);

            if (currentTime - lastTextSpawnTime > spawnInterval + random.nextInt(500)) {
                lastTextSpawnTime = currentTime;
                debug("Spawning flying text at level " + level);
                spawnFlyingText(screenWidth, screenHeight, level);
            }

            renderTextsAsScreenOverlay(screenWidth, screenHeight, level, event.getGuiGraphics());
        } else if (!flyingTexts.isEmpty()) {
            flyingTexts.clear();
        }
    }

    private static void spawnFlyingText(int screenWidth, int screenHeight, int level) {
        // Level 4 spawns one text and each further level adds one, capped at five from level 8.
        int spawnCount = Math.min(5, 1 + (level - 4));

        for (int i = 0; i < spawnCount; i++) {
            String text = MADNESS_TEXTS[random.nextInt(MADNESS_TEXTS.length)];

            FlyingText flyingText = new FlyingText();
            flyingText.text = text;

            flyingText.x = random.nextInt(screenWidth);
            flyingText.y = random.nextInt(screenHeight);


            // Horizontal speed is -2 to 2 px per frame; vertical speed is -1 to -4, so every text
            // starts by rising.
            flyingText.vx = (random.nextFloat() - 0.5F) * 4.0F;
            flyingText.vy = -random.nextFloat() * 3.0F - 1.0F;

            // Lifetime is 80-159 frames; maxLife is kept for the fade ratio.
            flyingText.life = 80 + random.nextInt(80);
            flyingText.maxLife = flyingText.life;

            flyingText.color = getMadnessColor(level);

            flyingTexts.add(flyingText);
            debug("Added flying text: " + text);
        }
    }

    private static int getMadnessColor(int level) {
        int[][] colorPalette = {
                {255, 68, 68}, {255, 100, 100}, {200, 68, 68},
                {170, 100, 200}, {136, 68, 255}, {150, 100, 255},
                {200, 68, 200}
        };

        // The palette index is level - 4, held at the last entry from level 10 up. Each channel is
        // jittered by -15..14 and clamped to 0..255, with full alpha.
        int[] baseColor = colorPalette[Math.min(level - 4, colorPalette.length - 1)];

        int r = baseColor[0] + random.nextInt(30) - 15;
        int g = baseColor[1] + random.nextInt(30) - 15;
        int b = baseColor[2] + random.nextInt(30) - 15;

        r = Math.max(0, Math.min(255, r));
        g = Math.max(0, Math.min(255, g));
        b = Math.max(0, Math.min(255, b));

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static void renderTextsAsScreenOverlay(int screenWidth, int screenHeight, int level, GuiGraphics graphics) {
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Expired texts are collected here and removed after the loop, because removing from
        // flyingTexts while iterating it would throw ConcurrentModificationException.
        List<FlyingText> toRemove = new ArrayList<>();

        Minecraft mc = Minecraft.m_91087_();

        // Without a font nothing moves, draws or expires this frame.
        if (mc.f_91062_ != null) {
            for (FlyingText text : flyingTexts) {
                text.x += text.vx;
                text.y += text.vy;
                text.life--;

                // The sine wobble shifts x by up to 1 px per frame, while vy gains 0.02 each
                // frame, so rising texts slow and then fall.
                text.wobble += 0.15F;
                text.x += Math.sin(text.wobble) * 1.0;
                text.vy += 0.02F;

                // Texts that go above the top edge are not removed here; only their life running
                // out ends them.
                if (text.life <= 0 || text.y > screenHeight + 50 ||
                        text.x < -100 || text.x > screenWidth + 100) {
                    toRemove.add(text);
                    continue;
                }

                // Fades in over the first 15% of life and out over the last 15%, e.g. maxLife 100:
                // life 95 gives 0.05 / 0.15 ≈ 0.33, and life 10 gives 0.1 / 0.15 ≈ 0.67. The 0.3
                // floor keeps texts from ever becoming fully transparent.
                float lifeRatio = (float) text.life / text.maxLife;
                float alpha = lifeRatio > 0.85F ? (1.0F - lifeRatio) / 0.15F :
                        lifeRatio < 0.15F ? lifeRatio / 0.15F : 1.0F;

                alpha = Math.min(1.0F, Math.max(0.3F, alpha));

                int color = text.color;
                int alphaInt = (int) (alpha * 255);
                color = (alphaInt << 24) | (color & 0x00FFFFFF);

                // Black shadow at half the text's alpha, drawn 1 px down-right before the text.
                int shadowColor = ((int) (alpha * 128)) << 24;

                graphics.m_280056_(mc.f_91062_, text.text, (int)text.x + 1, (int)text.y + 1, shadowColor, false);
                graphics.m_280056_(mc.f_91062_, text.text, (int)text.x, (int)text.y, color, false);
            }
        }
        flyingTexts.removeAll(toRemove);

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    public static void clearTexts() {
        flyingTexts.clear();
        debug("Cleared all flying texts");
    }

    private static class FlyingText {
        String text;
        float x, y;
        float vx, vy;
        float wobble = 0.0F;
        int life;
        int maxLife;
        int color;
    }
}
