/*
 * Cancels the cobweb's entityInside at HEAD for players whose spider data is initialized and marks
 * them as spider race. This skips the whole vanilla body for them, while all other entities fall
 * through to normal web behaviour.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 使蜘蛛种族玩家不受蜘蛛网减速
 */
@Mixin(WebBlock.class)
public class MixinCobWebBlock {
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void aldeto$skipSlowdownForSpiders(BlockState state, Level level, BlockPos pos, Entity entity, CallbackInfo ci) {
        if ( isSpiderPlayer(entity) ){
            ci.cancel();
        }
    }

    private boolean isSpiderPlayer(Entity entity) {
        if (entity instanceof Player player) {
            // If the player has no spider data, the empty Optional becomes false, so the web acts
            // normally.
            return SpiderCapability.getSpiderData(player)
                    .map(data -> data.isInitialized() && data.isSpiderRace())
                    .orElse(false);
        }
        return false;
    }
}
