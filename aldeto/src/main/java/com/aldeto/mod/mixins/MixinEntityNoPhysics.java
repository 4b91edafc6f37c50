/*
 * Gives players with the dimensional_maneuvering skill enabled the f_19794_ flag, which lets them
 * pass through blocks, and cancels suffocation damage for any entity that has that flag set.
 * MixinEntitySize reads the same flag to let a pose be entered without a collision check.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityNoPhysics {

    /**
     * 在原版 tick 之前执行，根据次元机动技能设置无物理碰撞状态。
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void aldeto$setNoPhysicsBeforeCheckInside(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player)) return;

        Player player = (Player) self;
        
        // 观察者模式有自己的物理逻辑，不应该覆盖
        if (player.m_5833_()) return;
        
        // The flag is written before every vanilla tick, true or false. Disabling the skill clears
        // it on the next tick, and any other change to f_19794_ on a non-spectator player with
        // spider data is overwritten. Players without spider data keep whatever value they have.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance dimMan = data.getSkillInstance("dimensional_maneuvering");
            if (dimMan != null && dimMan.isEnabled()) {
                player.f_19794_ = true;
            } else {
                player.f_19794_ = false;
            }
        });
    }

    /**
     * 处理窒息伤害：如果实体处于无物理碰撞模式且伤害源是窒息，则取消该伤害。
     */
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void aldeto$cancelSuffocation(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // The check uses only f_19794_, so it also covers non-player entities that have the flag
        // set by other code.
        if (self.f_19794_ && source.m_276093_(DamageTypes.f_268612_)) {
            cir.setReturnValue(false);
        }
    }
}
