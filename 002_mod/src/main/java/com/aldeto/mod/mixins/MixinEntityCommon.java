package com.aldeto.mod.mixins;

import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin for shared entity data (Common logic)
 */
@Mixin(Entity.class)
public abstract class MixinEntityCommon {

    /**
     * Decides whether a player is invisible to an observer based on Concealment and Camouflage.
     * Concealment hides the player from everyone else; Camouflage hides them beyond its effective range.
     */
    @Inject(method = "isInvisibleTo", at = @At("HEAD"), cancellable = true)
    private void aldeto$camouflageVisibility(Player observer, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Only players are affected; all other entities keep the vanilla visibility rule.
        if (!(self instanceof Player)) return;

        Player player = (Player) self;

        int concealmentLevel = ConcealmentSkill.getConcealmentLevel(player);
        // Concealment takes precedence, so Camouflage is never consulted while it is active.
        if (concealmentLevel > 0) {
            if (observer != player) { // The concealed player still sees themselves
                cir.setReturnValue(true);
            }
            return;
        }

        int camouflageLevel = CamouflageSkill.getCamouflageLevel(player);
        if (camouflageLevel <= 0) return;

        double range = CamouflageSkill.getEffectiveRange(camouflageLevel);

        // A range of 0 or less hides the player at any distance.
        if (range <= 0) {
            cir.setReturnValue(true);
            return;
        }

        // Observers within range see the player; anyone farther away does not, overriding vanilla
        // either way.
        double dist = player.m_20270_(observer);
        boolean tooClose = dist <= range;

        if (tooClose) {
            cir.setReturnValue(false);
        } else {
            cir.setReturnValue(true);
        }
    }
}
