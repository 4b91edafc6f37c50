/*
 * While a player has either the spatial_maneuvering or the dimensional_maneuvering skill enabled,
 * m_6853_(true) is called and f_19789_ is zeroed. This happens at the start of both aiStep and
 * travel each tick. Setting it at both points means travel sees these values even if code run in
 * between changes them. Non-players and players without spider data are untouched.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinSpatialManeuvering {

    /**
     * 拦截 aiStep（每 tick 开头执行），在方法开头强制覆盖状态。
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void aldeto$spatialManeuveringAiStep(CallbackInfo ci) {
        LivingEntity self = (LivingEntity)(Object) this;
        // The mixin targets LivingEntity, so every mob enters here; non-players leave after one
        // type test.
        if (!(self instanceof Player player)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance spatial = data.getSkillInstance("spatial_maneuvering");
            SkillInstance dimensional = data.getSkillInstance("dimensional_maneuvering");

            // Either skill alone is enough; a missing SkillInstance counts as disabled.
            boolean active = (spatial != null && spatial.isEnabled()) ||
                    (dimensional != null && dimensional.isEnabled());

            if (active) {
                // 1. 强制视为着地
                player.m_6853_(true);

                // 2. 清零摔落距离，防止摔落伤害
                player.f_19789_ = 0.0f;
            }
        });
    }

    /**
     * 拦截 travel（处理具体的移动输入逻辑）。
     */
    @Inject(method = "travel", at = @At("HEAD"))
    private void aldeto$spatialManeuveringTravel(Vec3 movementInput, CallbackInfo ci) {
        LivingEntity self = (LivingEntity)(Object) this;
        if (!(self instanceof Player player)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance spatial = data.getSkillInstance("spatial_maneuvering");
            SkillInstance dimensional = data.getSkillInstance("dimensional_maneuvering");

            boolean active = (spatial != null && spatial.isEnabled()) ||
                    (dimensional != null && dimensional.isEnabled());

            // Same activation rule as the aiStep hook, applied again before travel's movement
            // logic runs.
            if (active) {
                // 确保在物理模拟前锁定状态
                player.m_6853_(true);
                player.f_19789_ = 0.0f;
            }
        });
    }


}
