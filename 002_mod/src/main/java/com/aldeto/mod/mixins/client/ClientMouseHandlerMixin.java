/*
 * Rewrites the button and action arguments of MouseHandler.onPress before its body runs,
 * scrambling mouse input by madness level. Both hooks leave input alone while f_91080_ on the
 * Minecraft instance is set.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.core.logic.effect.MadnessHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(MouseHandler.class)
public class ClientMouseHandlerMixin {

   @ModifyVariable(method = "onPress", at = @At("HEAD"), argsOnly = true, ordinal = 0)
   private int modifyMouseButton(int button) {
      if (Minecraft.m_91087_().f_91080_ != null) {
         return button;
      }

      int level = MadnessHandler.getMadnessLevel();
      if (level < 8) return button;

      float consumeChance = MadnessHandler.getConsumeChance(level);
      // Level 10 or above always replaces the button; levels 8 and 9 replace it only when the roll
      // beats getConsumeChance. The new value is 0 or 1 with even odds.
      if (level >= 10 || Math.random() < consumeChance) {
         return (int) (Math.random() * 2);
      }
      
      return button;
   }

   @ModifyVariable(method = "onPress", at = @At("HEAD"), argsOnly = true, ordinal = 1)
   private int modifyMouseAction(int action) {
      if (Minecraft.m_91087_().f_91080_ != null) {
         return action;
      }

      int level = MadnessHandler.getMadnessLevel();
      // Only at level 10 or above, on 30% of events: 1 becomes 0, and 0 or any other value becomes
      // 1.
      if (level >= 10 && Math.random() < 0.3) {
         return action == 1 ? 0 : 1;
      }
      
      return action;
   }
}
