/*
 * Overrides the movement fields at the end of each KeyboardInput.tick according to madness level,
 * replacing what vanilla just read from the keyboard. From level 6, held keys may be swapped for a
 * random action, and levels 8 and 9 also inject actions while idle. At level 10 and above,
 * MadnessPathfindingHandler steers toward its target, attacking when in range, or toward a random
 * target; otherwise input is always randomised. Timing lives in static fields shared by every
 * KeyboardInput.
 */
package com.aldeto.mod.mixins.client;

import com.aldeto.mod.client.MadnessPathfindingHandler;
import com.aldeto.mod.core.logic.effect.MadnessHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public class ClientMadnessMixin {

   /**
    * Millisecond timestamps; starting at zero lets the first attack and the first random
    * navigation pass their cooldown checks at once.
    */
   private static long lastAttackTime = 0;
   /**
    * The check is strictly greater, so after an attack at 1000 ms the next may fire at 1501 ms,
    * not 1500.
    */
   private static final long ATTACK_COOLDOWN = 500;
   private static long lastRandomNavTime = 0;
   private static final long RANDOM_NAV_COOLDOWN = 5000;

   @Inject(method = "tick", at = @At("RETURN"))
   private void onMadnessTick(boolean pCheckMovement, float pSneakingSpeedMultiplier, CallbackInfo ci) {
      if (Minecraft.m_91087_().f_91080_ != null) {
         return;
      }

      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      if (player == null) return;

      int level = MadnessHandler.getMadnessLevel();
      if (level < 6) return;

      KeyboardInput input = (KeyboardInput) (Object) this;
      
      float inputX = input.f_108566_;
      float inputY = input.f_108567_;
      boolean isJumping = input.f_108572_;
      boolean isShiftDown = input.f_108573_;
      
      // Captured before any override, so later steps know whether the player pressed anything this
      // tick; the pathfinding branches ignore it.
      boolean anyInput = (inputX != 0.0f || inputY != 0.0f || isJumping || isShiftDown);

      if (level >= 10) {
         long currentTime = System.currentTimeMillis();
         
         // Returns true when a target is set, and then its steering replaces all keyboard input
         // for this tick.
         boolean hasTarget = MadnessPathfindingHandler.updateTargeting(player);
         
         if (hasTarget) {
            float[] movement = MadnessPathfindingHandler.getMovementInputs();
            boolean inAttackRange = MadnessPathfindingHandler.isInAttackRange();
            
            // Cleared first so nothing the player pressed mixes with the steering.
            input.f_108566_ = 0.0f;
            input.f_108567_ = 0.0f;
            input.f_108572_ = false;
            input.f_108573_ = false;
            input.f_108568_ = false;
            input.f_108569_ = false;
            input.f_108570_ = false;
            input.f_108571_ = false;
            
            // movement[0] becomes f_108567_ and, when positive, also sets f_108568_; a positive
            // movement[1] sets jump, while the sideways fields and sneak stay cleared.
            input.f_108567_ = movement[0];
            input.f_108568_ = movement[0] > 0;
            input.f_108572_ = movement[1] > 0;
            
            // Attacks at most once per ATTACK_COOLDOWN while in range; the early return then skips
            // all random replacement.
            if (inAttackRange && (currentTime - lastAttackTime) > ATTACK_COOLDOWN) {
               lastAttackTime = currentTime;
               MadnessPathfindingHandler.triggerAttack();
            }
            return;
         }
         
         // Rolled on each call once 5 s have passed, so after the cooldown a random target follows
         // about 3.3 calls later on average (1 / 0.3).
         boolean useRandomNav = (currentTime - lastRandomNavTime) > RANDOM_NAV_COOLDOWN && Math.random() < 0.3;
         if (useRandomNav) {
            lastRandomNavTime = currentTime;
            // Steering is applied as in the target case, but with no attack.
            MadnessPathfindingHandler.setRandomTarget(player);
            float[] movement = MadnessPathfindingHandler.getMovementInputs();
            
            input.f_108566_ = 0.0f;
            input.f_108567_ = 0.0f;
            input.f_108572_ = false;
            input.f_108573_ = false;
            input.f_108568_ = false;
            input.f_108569_ = false;
            input.f_108570_ = false;
            input.f_108571_ = false;
            
            input.f_108567_ = movement[0];
            input.f_108568_ = movement[0] > 0;
            input.f_108572_ = movement[1] > 0;
            return;
         }
         
         // Reached only at level 10+ with no target and no random navigation; control then falls
         // through to the replacement below, which level 10+ always applies.
         MadnessPathfindingHandler.discardPathfindingEntity();
      }

      float consumeChance = MadnessHandler.getConsumeChance(level);
      // Below level 10, replacement needs a held key and a roll under getConsumeChance; for
      // example, a chance of 0.25 swaps about one tick in four of held input.
      boolean shouldReplace = (level >= 10) || (anyInput && Math.random() < consumeChance);

      if (shouldReplace) {
         input.f_108566_ = 0.0f;
         input.f_108567_ = 0.0f;
         input.f_108572_ = false;
         input.f_108573_ = false;
         input.f_108568_ = false;
         input.f_108569_ = false;
         input.f_108570_ = false;
         input.f_108571_ = false;

         int chosenAction;
         if (level >= 10) {
            // Each W, S, D and A case appears twice out of eleven, so with 11 choices each direction
            // has a 2/11 chance and jump, sneak and W + jump 1/11 each.
            chosenAction = (int) (Math.random() * 11);
         } else {
            // With ten choices, case 10 (W + Jump) is never picked below level 10; W, S, D and A
            // each get 2/10, and jump and sneak 1/10.
            chosenAction = (int) (Math.random() * 10);
         }

         switch (chosenAction) {
            case 0: // W (Forward)
               input.f_108567_ = 1.0f;
               input.f_108568_ = true;
               break;
            case 1: // S (Backward)
               input.f_108567_ = -1.0f;
               input.f_108569_ = true;
               break;
            case 2: // D (Right)
               input.f_108566_ = 1.0f;
               input.f_108570_ = true;
               break;
            case 3: // A (Left)
               input.f_108566_ = -1.0f;
               input.f_108571_ = true;
               break;
            case 4: // Space (Jump)
               input.f_108572_ = true;
               break;
            case 5: // Shift (Sneak)
               input.f_108573_ = true;
               break;
            case 6: // W
               input.f_108567_ = 1.0f;
               input.f_108568_ = true;
               break;
            case 7: // D
               input.f_108566_ = 1.0f;
               input.f_108570_ = true;
               break;
            case 8: // S
               input.f_108567_ = -1.0f;
               input.f_108569_ = true;
               break;
            case 9: // A
               input.f_108566_ = -1.0f;
               input.f_108571_ = true;
               break;
            case 10: // W + Jump
               input.f_108567_ = 1.0f;
               input.f_108568_ = true;
               input.f_108572_ = true;
               break;
         }
      }
      
      // Held and replaced input both stop here, so the idle injection below runs only when nothing
      // was pressed and nothing was replaced.
      if (anyInput || shouldReplace) return;

      // While idle, level 9 injects an action on 20% of ticks and level 8 on 10%; levels 6 and 7
      // never do.
      boolean addRandom = false;
      if (level >= 10) {
         addRandom = Math.random() < 0.5;
      } else if (level == 9) {
         addRandom = Math.random() < 0.2;
      } else if (level == 8) {
         addRandom = Math.random() < 0.1;
      }

      if (addRandom) {
         input.f_108566_ = 0.0f;
         input.f_108567_ = 0.0f;
         input.f_108572_ = false;
         input.f_108573_ = false;
         input.f_108568_ = false;
         input.f_108569_ = false;
         input.f_108570_ = false;
         input.f_108571_ = false;
         
         int chosen = (int) (Math.random() * 10); 
         switch (chosen) {
            case 0: // W
               input.f_108567_ = 1.0f;
               input.f_108568_ = true;
               break;
            case 1: // S
               input.f_108567_ = -1.0f;
               input.f_108569_ = true;
               break;
            case 2: // D
               input.f_108566_ = 1.0f;
               input.f_108570_ = true;
               break;
            case 3: // A
               input.f_108566_ = -1.0f;
               input.f_108571_ = true;
               break;
            case 4: // Space
               input.f_108572_ = true;
               break;
            case 5: // Shift
               input.f_108573_ = true;
               break;
            case 6: // W
               input.f_108567_ = 1.0f;
               input.f_108568_ = true;
               break;
            case 7: // D
               input.f_108566_ = 1.0f;
               input.f_108570_ = true;
               break;
            case 8: // S
               input.f_108567_ = -1.0f;
               input.f_108569_ = true;
               break;
            case 9: // A
               input.f_108566_ = -1.0f;
               input.f_108571_ = true;
               break;
         }
      }
   }
}
