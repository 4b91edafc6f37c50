/*
 * Brightens the lightmap according to the player's night_vision skill. At the head of
 * updateLightTexture a target scale is taken from the skill level, refreshed at most every 10
 * player ticks, and a smoothed scale eases toward it. The redirected setPixelRGBA then blends each
 * pixel's colour channels toward 255 by the smoothed scale. The head hook runs before the pixel
 * writes of the same update, so every pixel in one update uses the same scale. All state is
 * static.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// ★★★ ナイトビジョンスキルのレベルに応じてライトテクスチャを明るくする ★★★
@Mixin(LightTexture.class)
public class MixinLightTexture {

    /**
     * Smoothed blend factor in [0, 1]; each update closes 3% of the gap to the target.
     */
    @Unique private static float aldeto$currentNightVisionScale = 0.0F;

    // システム負荷軽減のためのキャッシュ
    @Unique private static float aldeto$cachedTargetScale = 0.0F;
    /**
     * Tick of the last refresh; starting at -1, neither refresh test passes until the player's
     * tick count reaches 9, so the cached target stays 0 until then.
     */
    @Unique private static int aldeto$nvCacheTick = -1;

    @Inject(method = "updateLightTexture(F)V", at = @At("HEAD"))
    private void onUpdateLightTextureHead(float partialTicks, CallbackInfo ci) {
        float targetScale = 0.0F;
        Minecraft mc = Minecraft.m_91087_();

        // When f_91074_ is null the target stays 0 and the smoothed scale decays toward no
        // brightening.
        if (mc.f_91074_ != null) {
            int currentTick = mc.f_91074_.f_19797_;
            boolean shouldResetCache = false;

            // Tickが巻き戻った場合
            if (aldeto$nvCacheTick > currentTick) {
                // A tick count below the cached one refreshes at once instead of waiting for a
                // 10-tick gap.
                shouldResetCache = true;
            }
            // 0.5秒(10ティック)に1回キャッシュを更新
            else if (currentTick - aldeto$nvCacheTick >= 10) {
                shouldResetCache = true;
            }

            if (shouldResetCache) {
                aldeto$nvCacheTick = currentTick;
                aldeto$cachedTargetScale = 0.0F; // 初期化

                PlayerSpiderData data =
                        SpiderCapability.getSpiderData(mc.f_91074_).orElse(null);

                if (data != null) {
                    SkillInstance skill = data.getSkillInstance("night_vision");
                    if (skill != null && skill.isEnabled()) {
                        float skillLevel = (float) skill.getLevel();
                        float maxSkillNightVision = 10.0f;
                        // Level divided by 10, capped at 1: level 4 gives 0.4, and level 10 or
                        // above gives full white blending.
                        aldeto$cachedTargetScale = Math.min(skillLevel / maxSkillNightVision, 1.0f);
                    }
                }
            }

            // レンダリング直前にキャッシュされた値を適用
            targetScale = aldeto$cachedTargetScale;
        }

        boolean hasSkillActive = targetScale > 0.0f;
        if (hasSkillActive) {
            // Both branches use the same easing formula: moving from 0 toward a target of 0.4, the
            // first update gives 0.012.
            aldeto$currentNightVisionScale += (targetScale - aldeto$currentNightVisionScale) * 0.03f;
        } else {
            aldeto$currentNightVisionScale += (0.0f - aldeto$currentNightVisionScale) * 0.03f;
        }

        aldeto$currentNightVisionScale = Math.max(0.0f, Math.min(1.0f, aldeto$currentNightVisionScale));
    }

    @Redirect(method = "updateLightTexture(F)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/NativeImage;setPixelRGBA(III)V"))
    private void redirectSetPixelRGBA(NativeImage instance, int x, int y, int color) {
        // Below 0.001 the colour passes through unchanged.
        if (aldeto$currentNightVisionScale > 0.001f) {
            // Unpacks with red in the lowest byte and alpha in the highest, and repacks in the
            // same order, so alpha is never altered.
            int a = (color >> 24) & 0xFF;
            int b = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int r = color & 0xFF;

            // Each channel moves toward 255 by the scale: r=100 at scale 0.5 gives 100 + 155·0.5 =
            // 177.5, truncated to 177.
            r = (int) (r + (255 - r) * aldeto$currentNightVisionScale);
            g = (int) (g + (255 - g) * aldeto$currentNightVisionScale);
            b = (int) (b + (255 - b) * aldeto$currentNightVisionScale);

            color = (a << 24) | (b << 16) | (g << 8) | r;
        }
        // The pixel is always written; only its colour differs.
        instance.m_84988_(x, y, color);
    }
}
