/*
 * Makes a player behave as a Forge multipart entity, using parts supplied by BoundBoxRegistry for
 * the current evolution. This applies only when the player's spider data is initialized, non-human
 * and set to render its race model. Both hooks test those same four conditions; outside them, or
 * for non-players, the vanilla Entity results stand. Keep the two gates identical so the parts
 * list and the multipart flag describe the same state.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 使用Mixin注入玩家部件实体（Parts）的逻辑。
 */
@Mixin(Entity.class)
public class MixinPlayerDimensions {

    /**
     * 注入到 Entity.getParts() (Forge中用于获取部件实体) 的开头。
     * 只在是玩家且需要渲染种族模型时返回部件实体。
     */
    @Inject(method = "getParts", at = @At("HEAD"), cancellable = true, remap = false)
    private void aldeto$getSpiderParts(CallbackInfoReturnable<PartEntity<?>[]> ci) {
        // The mixin targets Entity, so every entity enters this hook; for non-players the
        // instanceof test is the only work done.
        if ((Object) this instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);

            if (data != null && data.isInitialized() && !data.isHumanRace() && data.isRenderRaceModel()) {
                Evolution evolution = data.getCurrentEvolution();
                // Parts are requested from BoundBoxRegistry on every call rather than stored on
                // the player.
                PartEntity<?>[] spiderParts = BoundBoxRegistry.getMultipartPartsForEvolution(evolution, player);

                // An empty array leaves the vanilla getParts result in place instead of returning
                // no parts.
                if (spiderParts.length > 0) {
                    ci.setReturnValue(spiderParts);
                }
            }
        }
    }

    /**
     * 注入到 Entity.isMultipartEntity()。
     */
    @Inject(method = "isMultipartEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private void aldeto$isMultipart(CallbackInfoReturnable<Boolean> ci) {
        if ((Object) this instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);

            // Unlike getParts, once this gate passes the flag is always set, even to false, which
            // overrides vanilla.
            if (data != null && data.isInitialized() && !data.isHumanRace() && data.isRenderRaceModel()) {
                Evolution evolution = data.getCurrentEvolution();
                // Also true where getParts above supplies parts (the Arachne's chassis and torso).
                boolean isMultipart = BoundBoxRegistry.isMultipartForEvolution(evolution)
                        || BoundBoxRegistry.getMultipartPartsForEvolution(evolution, player).length > 0;
                // An evolution that BoundBoxRegistry marks as multipart but that yields no parts
                // still reports true here, while getParts keeps vanilla's result.
                ci.setReturnValue(isMultipart);
            }
        }
    }
}
