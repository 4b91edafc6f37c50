/*
 * Draws a timed glitch effect over the client HUD. activateGlitch starts it only when the given
 * UUID matches the local player, and stores an end time in GlitchEffectData. Each render of the
 * hotbar overlay checks that window. While it is open, the handler spawns drifting text particles
 * and full-width bars at random intervals, then advances, fades and draws them. Both lists are
 * static state shared between frames. Movement and lifetimes step once per render call, not per
 * tick, so their pace follows the frame rate. Once the window closes, both lists are emptied.
 */
package com.aldeto.mod.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GlitchOverlayRenderer
{
    private static final Random RANDOM = new Random();
    /**
     * Live particles and bars, added by the spawn methods and pruned in renderGlitchOverlay after
     * each pass.
     */
    private static final List<GlitchText> glitchTexts = new ArrayList<>();
    private static final List<GlitchBar> glitchBars = new ArrayList<>();
    /**
     * Wall-clock time of the last spawn; it throttles spawning across frames.
     */
    private static long lastSpawnTime = 0;

    private static final ResourceLocation WINGDINGS_TEXTURE =
            new ResourceLocation("aldeto", "textures/font/wingdings.png");

    private static final int WINGDINGS_COLUMNS = 14;
    private static final int WINGDINGS_ROWS = 15;
    /**
     * Integer division of the sheet size gives 137 by 94 pixels per cell (1920 / 14 and 1413 /
     * 15), with 210 cells in total.
     */
    private static final int WINGDINGS_SPRITE_WIDTH = 1920 / WINGDINGS_COLUMNS;
    private static final int WINGDINGS_SPRITE_HEIGHT = 1413 / WINGDINGS_ROWS;
    private static final int WINGDINGS_TOTAL_SPRITES = WINGDINGS_COLUMNS * WINGDINGS_ROWS;

    private static final String[] ERROR_MESSAGES = {
            "NULL_PTR", "STACK_OVERFLOW", "0xDEADBEEF", "EXCEPTION",
            "FATAL_ERROR", "BUFFER_OVERFLOW", "ACCESS_DENIED",
            "TIMEOUT", "OUT_OF_MEMORY", "HEAP_CORRUPTION",
            "SEGFAULT", "UNDEFINED_BEHAVIOR", "RENDER_FAIL", "SYNC_ERROR"
    };

    private static final String[] SYMBOLS = {
            "▓", "▒", "░", "╔", "╗", "╚", "╝", "║", "═",
            "◆", "◇", "■", "□", "●", "○", "◊", "◦", "⁂", "※",
            "§", "¶", "†", "‡", "•", "¬", "\u00ad", "®", "™", "∞", "≠"
    };

    private static final int GLITCH_COLOR_BASE = 0xFF00FF00;
    private static final int GLITCH_COLOR_ERROR = 0xFFFF0000;
    private static final int GLITCH_COLOR_WINGDINGS = 0xFF00FFFF;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event)
    {
        // Reacting only after the hotbar overlay makes the work run once per frame instead of once
        // per overlay layer.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;

        long currentTime = System.currentTimeMillis();
        int screenWidth = event.getWindow().m_85445_();
        int screenHeight = event.getWindow().m_85446_();

        if (isGlitchActive())
        {
            // A fresh interval of 100 to 299 ms is drawn on every frame, so spawns come at
            // irregular gaps.
            long spawnInterval = 100 + RANDOM.nextInt(200);
            if (currentTime - lastSpawnTime > spawnInterval)
            {
                lastSpawnTime = currentTime;
                spawnGlitchText(screenWidth, screenHeight);

                // About one spawn in three also adds a bar.
                if (RANDOM.nextInt(3) == 0)
                {
                    spawnGlitchBar(screenWidth, screenHeight);
                }
            }

            renderGlitchOverlay(screenWidth, screenHeight, event.getGuiGraphics());
        }
        else
        {
            // Clearing here stops stale particles from reappearing when the next glitch starts.
            if (!glitchTexts.isEmpty())
            {
                glitchTexts.clear();
            }
            if (!glitchBars.isEmpty())
            {
                glitchBars.clear();
            }
        }
    }

    /**
     * Other players' UUIDs are ignored, and a new call replaces any earlier end time. For example,
     * 100 ticks gives 5000 ms.
     */
    public static void activateGlitch(UUID targetUUID, int duration)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(targetUUID))
        {
            GlitchEffectData.setActive(true);
            // duration is in ticks, 50 ms each
            GlitchEffectData.setEndTime(System.currentTimeMillis() + duration * 50L);
        }
    }

    private static boolean isGlitchActive()
    {
        // Both conditions are needed: active is never reset, so only the end time ends the effect.
        return GlitchEffectData.isActive() && System.currentTimeMillis() < GlitchEffectData.getEndTime();
    }

    private static void spawnGlitchText(int screenWidth, int screenHeight)
    {
        GlitchText glitchText = new GlitchText();

        // Odds per spawn are 10% for an error word, 18% for a sprite (the other 90% times one in
        // five) and 72% for random characters.
        if (RANDOM.nextInt(10) == 0)
        {
            glitchText.text = ERROR_MESSAGES[RANDOM.nextInt(ERROR_MESSAGES.length)];
            glitchText.color = GLITCH_COLOR_ERROR;
            glitchText.isWingdings = false;
        }
        else if (RANDOM.nextInt(5) == 0)
        {
            glitchText.wingdingsSpriteIndex = RANDOM.nextInt(WINGDINGS_TOTAL_SPRITES);
            glitchText.color = GLITCH_COLOR_WINGDINGS;
            glitchText.isWingdings = true;
        }
        else
        {
            // Three to ten printable ASCII characters, codes 33 to 126.
            int length = 3 + RANDOM.nextInt(8);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++)
            {
                sb.append((char)(33 + RANDOM.nextInt(94)));
            }
            glitchText.text = sb.toString();
            // Adding a shifted 0 to 254 sets the red byte on green. For example, 128 gives
            // 0xFF80FF00, a yellow-green.
            glitchText.color = GLITCH_COLOR_BASE + (RANDOM.nextInt(255) << 16);
            glitchText.isWingdings = false;
        }

        glitchText.x = RANDOM.nextInt(screenWidth);
        glitchText.y = RANDOM.nextInt(screenHeight);
        // Horizontal speed lies in [-3, 3); vertical speed lies in (-5, -1], so particles start
        // moving upward.
        glitchText.vx = (RANDOM.nextFloat() - 0.5f) * 6;
        glitchText.vy = -RANDOM.nextFloat() * 4 - 1;
        // The life of 40 to 79 counts render frames; maxLife keeps the start value for the fade
        // ratio.
        glitchText.life = 40 + RANDOM.nextInt(40);
        glitchText.maxLife = glitchText.life;
        glitchText.wobble = 0;

        glitchTexts.add(glitchText);
    }

    private static void spawnGlitchBar(int screenWidth, int screenHeight)
    {
        GlitchBar bar = new GlitchBar();
        bar.x = 0;
        bar.y = RANDOM.nextInt(screenHeight);
        bar.width = screenWidth;
        // Bars are 1 to 3 pixels tall and last 10 to 19 frames.
        bar.height = 1 + RANDOM.nextInt(3);
        bar.life = 10 + RANDOM.nextInt(10);
        bar.maxLife = bar.life;

        bar.color = 0xFF000000 | (RANDOM.nextInt(0xFFFFFF));

        glitchBars.add(bar);
    }

    private static void renderGlitchOverlay(int screenWidth, int screenHeight, GuiGraphics graphics)
    {
        // Blending lets the per-colour alpha fade take effect; depth testing is off so the overlay
        // is not hidden by earlier GUI layers.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Removals are gathered and applied after the loop, because removing while iterating the
        // list would throw ConcurrentModificationException.
        List<GlitchBar> barsToRemove = new ArrayList<>();
        for (GlitchBar bar : glitchBars)
        {
            bar.life--;
            if (bar.life <= 0)
            {
                barsToRemove.add(bar);
                continue;
            }

            // The bar fades linearly. For example, maxLife 15 and life 12 give 0.8, so alpha 204,
            // or 0xCC.
            float alpha = (float)bar.life / bar.maxLife;
            int alphaInt = (int)(alpha * 255);
            int color = (alphaInt << 24) | (bar.color & 0x00FFFFFF);
            graphics.m_280509_(bar.x, bar.y, bar.x + bar.width, bar.y + bar.height, color);
        }
        glitchBars.removeAll(barsToRemove);

        List<GlitchText> textsToRemove = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();

        // While the font field is null, particles neither move nor age.
        if (mc.f_91062_ != null)
        {
            for (GlitchText text : glitchTexts)
            {
                text.x += text.vx;
                text.y += text.vy;
                text.life--;
                text.wobble += 0.2f;
                // The wobble phase moves 0.2 per frame, giving a sideways sway of up to 2 pixels.
                // The vy increase below acts as gravity that slowly turns the rise into a fall.
                text.x += Math.sin(text.wobble) * 2;
                text.vy += 0.03f;

                if (RANDOM.nextInt(10) == 0)
                {
                    text.x += RANDOM.nextFloat() * 4 - 2;
                }

                // The check runs after moving and ageing, so a particle whose life hits zero is
                // dropped without a final draw. Particles above the top edge are removed only by
                // life.
                if (text.life <= 0 || text.y > screenHeight + 50 || text.x < -100 || text.x > screenWidth + 100)
                {
                    textsToRemove.add(text);
                    continue;
                }

                // Fade in over the first 15% of life and out over the last 15%, never below 40%
                float lifeRatio = (float)text.life / text.maxLife;
                // Example: maxLife 60 and life 57 give ratio 0.95, so the raw alpha is 0.33 and
                // the clamp lifts it to 0.4.
                float alpha = lifeRatio > 0.85f ? (1.0f - lifeRatio) / 0.15f :
                        lifeRatio < 0.15f ? lifeRatio / 0.15f : 1.0f;
                alpha = Math.min(1.0f, Math.max(0.4f, alpha));

                int color = text.color;
                int alphaInt = (int)(alpha * 255);
                color = (alphaInt << 24) | (color & 0x00FFFFFF);

                // The RGB part is zero, so the shadow is black at half the text's alpha. At full
                // alpha that is 0x80000000.
                int shadowColor = ((int)(alpha * 128) << 24);

                if (text.isWingdings)
                {
                    // Sprites get an extra jitter of up to one pixel on each axis per frame, and
                    // it builds up in their position.
                    text.x += RANDOM.nextFloat() * 2 - 1;
                    text.y += RANDOM.nextFloat() * 2 - 1;
                    renderWingdingsSprite(graphics, text, alpha);
                }
                else
                {
                    // The shadow pass is drawn one pixel down and right first, so the coloured
                    // pass sits on top.
                    graphics.m_280056_(mc.f_91062_, text.text,
                            (int)text.x + 1, (int)text.y + 1, shadowColor, false);
                    graphics.m_280056_(mc.f_91062_, text.text,
                            (int)text.x, (int)text.y, color, false);
                }
            }
        }

        glitchTexts.removeAll(textsToRemove);

        // Puts depth testing back on and blending off for whatever draws after this overlay.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void renderWingdingsSprite(GuiGraphics graphics, GlitchText text, float alpha)
    {
        int spriteIndex = text.wingdingsSpriteIndex;
        // Row-major lookup. For example, index 30 gives column 2 and row 2, so the offset is (274,
        // 188).
        int col = spriteIndex % WINGDINGS_COLUMNS;
        int row = spriteIndex / WINGDINGS_COLUMNS;

        float uOffset = col * WINGDINGS_SPRITE_WIDTH;
        float vOffset = row * WINGDINGS_SPRITE_HEIGHT;

        int alphaInt = (int)(alpha * 255);
        // The shader colour carries the fade for the sprite. It is reset at the end so later draws
        // are not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        TextureManager manager = Minecraft.m_91087_().m_91097_();
        manager.m_174784_(WINGDINGS_TEXTURE);

        int displaySize = 15;

        // The call gets the screen position, a 15-pixel square display size, the cell's offset and
        // size on the sheet, and the full sheet size, so each cell is scaled down to 15 pixels.
        graphics.m_280411_(WINGDINGS_TEXTURE,
                (int)text.x, (int)text.y,
                displaySize, displaySize,
                uOffset, vOffset,
                WINGDINGS_SPRITE_WIDTH, WINGDINGS_SPRITE_HEIGHT,
                1920, 1413);

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * One floating particle: either a string drawn with the font, or a sheet cell when isWingdings
     * is set. Colour and fade values are packed ARGB ints.
     */
    private static class GlitchText
    {
        String text;
        float x;
        float y;
        float vx;
        float vy;
        float wobble;
        int life;
        int maxLife;
        int color;

        boolean isWingdings;
        int wingdingsSpriteIndex;
    }

    /**
     * A full-width horizontal strip that fades out over its life.
     */
    private static class GlitchBar
    {
        int x;
        int y;
        int width;
        int height;
        int life;
        int maxLife;
        int color;
    }

    /**
     * Process-wide effect state. Nothing here ever sets active back to false, so the end time
     * alone decides when the effect stops.
     */
    private static class GlitchEffectData
    {
        private static boolean active = false;
        private static long endTime = 0;

        static void setActive(boolean value)
        {
            active = value;
        }

        static boolean isActive()
        {
            return active;
        }

        static long getEndTime()
        {
            return endTime;
        }

        static void setEndTime(long time)
        {
            endTime = time;
        }
    }
}
