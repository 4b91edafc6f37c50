/*
 * Runs at the end of every Player tick on the client. For the local player at madness level 10 or
 * above, it first has MadnessPathfindingHandler sync rotation. Then, unless f_19794_ is set, a
 * spider-race player climbs while the block at its position is Blocks.f_50033_ and the jump key is
 * held.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.MadnessPathfindingHandler;
import com.aldeto.mod.client.ModKeyBindings;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.MadnessHandler;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, priority = 1010)
public class ClientPlayerMovementMixin {

   @Inject(method = "tick", at = @At("TAIL"))
   private void onTick(CallbackInfo ci) {
      Player player = (Player) (Object) this;

      if (player instanceof LocalPlayer localPlayer) {
         int level = MadnessHandler.getMadnessLevel();
         if (level >= 10) {
            // Done before the f_19794_ check, so the sync runs even when that flag ends the method
            // early.
            MadnessPathfindingHandler.syncRotation(localPlayer);
         }
      }

      if (player.f_19794_) {
         return;
      }

      // Like the rotation sync, the climb only applies to LocalPlayer; the jump-key check
      // reads local key state.
      SpiderCapability.getSpiderData(player).ifPresent((PlayerSpiderData data) -> {
         boolean shouldSpider = data.isInitialized() && data.isSpiderRace();
         
         if (!shouldSpider) {
            return;
         }

         if (player instanceof LocalPlayer && player.m_9236_().m_8055_(player.m_20183_()).m_60713_(Blocks.f_50033_) && ModKeyBindings.isJumpKeyDown()) {
            Vec3 movement = player.m_20184_();
            // Vertical speed is set to 0.12 each tick, not added, so the climb rate stays constant
            // while the key is held; horizontal motion is kept.
            player.m_20334_(movement.f_82479_, 0.12, movement.f_82481_);
         }
      });
   }
}
