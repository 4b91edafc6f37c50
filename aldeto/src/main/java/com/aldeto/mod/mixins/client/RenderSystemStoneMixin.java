package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.StatueRenderContext;
import com.aldeto.mod.client.StoneTextureCache;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts texture bind calls during statue rendering and substitutes the
 * stone-filtered texture.
 *
 * <p>Interception only fires when {@link StatueRenderContext} is active so
 * normal rendering is unaffected.  Atlas, GUI and already stoneified
 * textures are skipped.
 */
@Mixin(RenderSystem.class)
public class RenderSystemStoneMixin {

    /**
     * Only the ResourceLocation overload is intercepted; other setShaderTexture overloads bind
     * unchanged.
     */
    @Inject(
            method = "setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void aldeto$stoneify(int slot, ResourceLocation texture, CallbackInfo ci) {
        if (!StatueRenderContext.isActive()) return;
        if (texture == null) return;

        String path = texture.m_135815_();
        // Never intercept atlas, GUI or pre-stoneified textures.
        if (path.startsWith("stoneified/") || path.contains("textures/atlas/")
                || path.contains("textures/gui/")) {
            return;
        }

        // The re-call below passes through this injection again. It ends only when a path check or
        // the cache returns the location unchanged.
        ResourceLocation stone = StoneTextureCache.getStoneTexture(texture);
        // When the cache returns the same location, the original bind proceeds.
        if (!stone.equals(texture)) {
            ci.cancel();
            RenderSystem.setShaderTexture(slot, stone);
        }
    }
}
