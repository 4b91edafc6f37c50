/*
 * Gives villagers a melee attack goal and a retaliation target goal, both added after
 * Mob.registerGoals has run.
 */
package com.aldeto.mod.mixins;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public class MixinVillager {

    @Inject(
            method = "registerGoals",
            at = @At("TAIL")
    )
    private void aldeto$registerGoals(CallbackInfo ci) {

        // Injected into Mob, so it runs for every mob's registerGoals; only Villager instances are
        // changed.
        if (((Object)this) instanceof Villager villager) {

            // Both goals take priority 1. The melee goal uses speed modifier 1.0, and false means
            // it does not keep chasing a target it cannot see.
            villager.f_21345_.m_25352_(1, new MeleeAttackGoal(villager, 1.0D, false));

            villager.f_21346_.m_25352_(1,
                    new HurtByTargetGoal(villager));
        }
    }
}
