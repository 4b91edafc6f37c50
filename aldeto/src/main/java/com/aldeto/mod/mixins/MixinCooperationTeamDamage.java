/*
 * Cancels LivingEntity.hurt at HEAD when both the attacker taken from the damage source and the
 * entity being hurt are players, they are different players, and CooperationSkill.areInSameTeam
 * reports them as teammates.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 合作技能的一部分：阻止同队玩家互相伤害
 */
@Mixin(LivingEntity.class)
public class MixinCooperationTeamDamage {
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void aldeto$preventTeamDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // A null or non-player attacker fails the instanceof test, so such damage continues
        // unchanged.
        Entity attacker = source.m_7639_();
        if (!(attacker instanceof Player player)) return;
        // The cast goes through Object because the mixin class is not a Player at compile time; at
        // runtime this is the hurt entity.
        if (!((Object) this instanceof Player target)) return;

        // Self-inflicted damage returns before the team check, so it is never blocked.
        if (player == target) return; // 自己

        // 检查是否同队
        if (CooperationSkill.areInSameTeam(player, target)) {
            // 取消伤害
            cir.cancel();
        }
    }
}
