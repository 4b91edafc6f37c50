/*
 * Forces fire immunity on the server-side Entity check for AldetoMob instances that report
 * isFireImmuneMob, and for initialised players with an enabled heat_nullification skill above
 * level 0. All other entities get the vanilla result.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityServer {

    @Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
    private void aldeto$checkFireImmunity(CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof LivingEntity self)) return;

        // The mob check comes first and returns straight away. Non-player living entities that are
        // not fire-immune mobs stop at the next check.
        if (self instanceof AldetoMob km && km.isFireImmuneMob()) {
            cir.setReturnValue(true);
            return;
        }

        if (!(self instanceof Player player)) return;

        // SpiderCapability.get can return null here, so players without spider data keep the
        // vanilla result.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null && data.isInitialized()) {
            SkillInstance heatNull = data.getSkillInstance("heat_nullification");
            // All three conditions must hold: the skill exists, is enabled and has a level above
            // 0. An enabled level-0 skill grants no immunity.
            if (heatNull != null && heatNull.isEnabled() && heatNull.getLevel() > 0) {
                cir.setReturnValue(true);
            }
        }
    }
}
