/*
 * Hides players and AldetoMob entities that have concealment or camouflage active, through head
 * injections on two Entity visibility checks. Concealment takes priority over camouflage. A
 * positive concealment level hides the entity outright, while camouflage hides it only beyond
 * CamouflageSkill's effective range, or always when that range is not positive. isInvisibleTo
 * measures against the asking player, and isInvisible, on the client only, against the local
 * player. When neither level is positive, the hooks set nothing and vanilla decides.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 实体通用逻辑 Mixin
 * 负责处理隐身（Concealment）与伪装（Camouflage）带来的不可见效果：
 * 1. 玩家实体
 * 2. AldetoMob 接口实体
 */
@Mixin(Entity.class)
public abstract class MixinEntityCommon {

    /**
     * 拦截对指定玩家的可见性检查
     */
    @Inject(method = "isInvisibleTo", at = @At("HEAD"), cancellable = true)
    private void aldeto$camouflageVisibility(Player pPlayer, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity)(Object)this;
        
        // 情况1：玩家实体
        if (self instanceof Player player) {
            // 隐身优先级：隐身 > 伪装
            int concealmentLevel = ConcealmentSkill.getConcealmentLevel(player);
            if (concealmentLevel > 0) {
                // The concealed player's check against itself is left to vanilla; every other
                // viewer gets true.
                if (pPlayer != player) {
                    cir.setReturnValue(true);
                }
                // Returning here keeps camouflage from being tested once concealment is active.
                return;
            }

            // 检查伪装（隐身等级 <= 0 时）
            int camouflageLevel = CamouflageSkill.getCamouflageLevel(player);
            if (camouflageLevel > 0) {
                double effectiveRadius = CamouflageSkill.getEffectiveRange(camouflageLevel);
                if (effectiveRadius > 0) {
                    double distance = player.m_20270_(pPlayer);
                    // Example: with a radius of 8, a player at m_20270_ 5 from the viewer stays
                    // visible, and one at 10 is hidden.
                    cir.setReturnValue(distance > effectiveRadius);
                } else {
                    // 有效范围为 0 时始终隐身
                    cir.setReturnValue(true);
                }

                return;
            }
        } 
        // 情况2：AldetoMob 实体
        else if (self instanceof AldetoMob aldetoMob) {
            // Unlike the player branch, mob concealment hides the mob from every viewer, with no
            // exception for the viewer itself.
            int concealmentLevel = aldetoMob.getConcealmentLevel();
            int camouflageLevel = aldetoMob.getCamouflageLevel();
            
            // 隐身优先级：隐身 > 伪装
            if (concealmentLevel > 0) {
                // 隐身激活时，始终隐身（肉眼不可见）
                cir.setReturnValue(true);
                return;
            }
            
            // 检查伪装
            if (camouflageLevel > 0) {
                double effectiveRadius = CamouflageSkill.getEffectiveRange(camouflageLevel);
                if (effectiveRadius > 0) {
                    // Uses the same radius rule as for players, measured from asEntity() to the
                    // asking player.
                    double distance = aldetoMob.asEntity().m_20270_(pPlayer);
                    // 在半径内可见，半径外不可见
                    cir.setReturnValue(distance > effectiveRadius);
                } else {
                    // 有效范围为 0 时始终隐身
                    cir.setReturnValue(true);
                }
            }
        }
    }
    
    /**
     * 修复渲染效果
     * 确保隐身或伪装生效时的正确渲染逻辑
     */
    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void aldeto$camouflageRenderInvisibility(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity)(Object)this;
        // Only client-side entities are measured against the local player; server logic keeps vanilla.
        if (!self.m_9236_().f_46443_) return;
        // The local player is the reference viewer here, so if the client, player or level is
        // missing, vanilla stays in charge.
        Minecraft mc = Minecraft.m_91087_();
        
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // The local player never becomes invisible to itself through these rules.
        if (mc.f_91074_ == self) return;

        // 情况1：玩家实体
        if (self instanceof Player player) {
            // 隐身优先级：隐身 > 伪装
            int concealmentLevel = ConcealmentSkill.getConcealmentLevel(player);
            if (concealmentLevel > 0) {
                // Concealment applies without any distance check, so the entity is drawn as
                // invisible at every range.
                cir.setReturnValue(true);
                return;
            }

            // 检查伪装
            int camouflageLevel = CamouflageSkill.getCamouflageLevel(player);
            if (camouflageLevel > 0) {
                double effectiveRadius = CamouflageSkill.getEffectiveRange(camouflageLevel);
                if (effectiveRadius > 0) {
                    // Uses the same radius test as isInvisibleTo, but always against the local
                    // player rather than a given viewer.
                    double distance = player.m_20270_(mc.f_91074_);
                    boolean shouldBeInvisible = distance > effectiveRadius;
                    cir.setReturnValue(shouldBeInvisible);
                } else {
                    cir.setReturnValue(true);
                }
                return;
            }
        } 
        // 情况2：AldetoMob 实体
        else if (self instanceof AldetoMob aldetoMob) {
            int concealmentLevel = aldetoMob.getConcealmentLevel();
            int camouflageLevel = aldetoMob.getCamouflageLevel();
            
            // 隐身优先级：隐身 > 伪装
            if (concealmentLevel > 0) {
                cir.setReturnValue(true);
                return;
            }
            
            // 检查伪装
            if (camouflageLevel > 0) {
                double effectiveRadius = CamouflageSkill.getEffectiveRange(camouflageLevel);
                if (effectiveRadius > 0) {
                    double distance = aldetoMob.asEntity().m_20270_(mc.f_91074_);
                    boolean shouldBeInvisible = distance > effectiveRadius;
                    cir.setReturnValue(shouldBeInvisible);
                } else {
                    cir.setReturnValue(true);
                }
                return;
            }
        }
    }


}
