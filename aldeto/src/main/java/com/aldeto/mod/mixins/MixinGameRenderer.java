/*
 * Adjusts the client camera through three GameRenderer hooks. The returned field of view is first
 * widened by the vision expansion skill and then multiplied by the telescope zoom factor. The hurt
 * tilt is recomputed, and pain-related skills scale it down or drop it. While the madness level is
 * at least one, a jitter is added after view bobbing. The hurt hook takes its scale from
 * getHurtShakeMultiplier and getSkillLevel. The jitter offsets live in static fields, so they are
 * shared and re-rolled at most once every 50 ms.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.TelescopicSightHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.MadnessHandler;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.VisionExpansionSkill;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 相机相关效果:
 * 1. 在 getFov 返回时叠加视觉扩张技能与望远镜缩放.
 * 2. 根据痛觉相关技能减弱或取消受伤镜头晃动.
 * 3. 疯化状态下的相机震动.
 */

@Mixin(GameRenderer.class)
public class MixinGameRenderer {
   /**
    * Shadowed client instance; each hook tests the value of m_91288_ on it as a Player or
    * LivingEntity before doing anything.
    */
   @Shadow @Final Minecraft f_109059_;
   // 疯化震动的缓存变量
   private static long lastMadnessShakeTime = 0;
   /**
    * Last rolled jitter per axis, each in [-intensity, intensity) because Math.random() * 2 - 1
    * lies in [-1, 1); frames between rerolls reuse these values, so the shake changes about twenty
    * times a second whatever the frame rate.
    */
   private static float madnessShakeX = 0.0f, madnessShakeY = 0.0f, madnessShakeZ = 0.0f;

   /**
    * 在 getFov 的返回值上依次应用视觉扩张和望远镜缩放.
    */
   @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
   private void aldeto$onGetFov(CallbackInfoReturnable<Double> cir) {
      // 检查实体是否是我们能处理的玩家
      if (this.f_109059_.m_91288_() instanceof Player player) {

         // 1. 首先, 处理来自技能/效果的FOV扩张
         SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance visionSkill = data.getSkillInstance("vision_expansion");
            // Only an enabled skill instance counts; a missing or disabled one leaves the vanilla
            // FOV untouched.
            if (visionSkill != null && visionSkill.isEnabled()) {
               int level = visionSkill.getLevel();
               float fovExpansion = VisionExpansionSkill.getFovExpansion(level);

               // Non-positive expansion is ignored, so this step can only widen the view, never
               // narrow it.
               if (fovExpansion > 0) {
                  double baseFov = cir.getReturnValue();
                  double newFov = baseFov + fovExpansion;
                  cir.setReturnValue(newFov);
               }
            }
         });

         // 2. 然后, 如果正在使用望远镜, 在已扩展的FOV基础上再应用缩放
         if (TelescopicSightHandler.isZooming()) {
            // Zoom runs after the expansion so the multiplier scales the widened value: base 70
            // plus 10 expansion at multiplier 0.25 gives 20, not the 27.5 the reverse order would
            // give.
            double baseFov = cir.getReturnValue(); // 获取当前的(可能已被扩张过的)FOV
            double zoomFov = baseFov * TelescopicSightHandler.getZoomMultiplier(); // 应用缩放
            cir.setReturnValue(zoomFov); // 设置最终结果
         }
      }
   }

   /**
    * Replaces the vanilla hurt tilt: every path through the LivingEntity branch cancels, so only
    * the rotations applied here take effect; for other entities vanilla runs unchanged.
    */
   @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
   private void onHurtCameraEffect(PoseStack pPoseStack, float pPartialTicks, CallbackInfo ci) {
      if (this.f_109059_.m_91288_() instanceof LivingEntity) {
         LivingEntity livingentity = (LivingEntity) this.f_109059_.m_91288_();
         // f is f_20916_ minus the partial tick; a negative value ends the hook with at most the
         // death roll applied.
         float f = (float) livingentity.f_20916_ - pPartialTicks;
         float f1;

         if (livingentity.m_21224_()) {
            // f1 is capped at 20, so the angle 40 - 8000/(f1+20) runs from -360 at f1=0 to -160 at
            // f1=20.
            f1 = Math.min((float) livingentity.f_20919_ + pPartialTicks, 20.0F);
            pPoseStack.m_252781_(Axis.f_252403_.m_252977_(40.0F - 8000.0F / (f1 + 20.0F)));
         }

         if (f < 0.0F) {
            ci.cancel();
            return;
         }

         // ★★★ 痛み系スキルによる被弾カメラエフェクトの軽減/無効化 ★★★
         float hurtMultiplier = 1.0F;
         if (livingentity instanceof Player player) {
            hurtMultiplier = getHurtShakeMultiplier(player);
         }
         // Zero means full nullification: both the tilt and the surrounding yaw rotations are
         // skipped, leaving only any death roll.
         if (hurtMultiplier <= 0) {
            ci.cancel();
            return;
         }

         f /= 10.0F;
         // After dividing by 10, the tilt follows sin(f^4·π): f=10 gives sin(π)=0 and f=5 gives
         // sin(0.0625π)≈0.195, so the tilt rises and falls back to zero as f counts down.
         float f2 = Mth.m_14031_(f * f * f * f * (float) Math.PI);
         f1 = livingentity.m_264297_();
         // The roll is sandwiched between rotations by -f1 and +f1 about the same axis, so it
         // happens in the frame turned by the value from m_264297_.
         pPoseStack.m_252781_(Axis.f_252436_.m_252977_(-f1));
         // hurtMultiplier scales only the 14-unit roll amplitude; a multiplier of 0.35 caps it at
         // 4.9.
         float f3 = -f2 * 14.0F * hurtMultiplier;
         pPoseStack.m_252781_(Axis.f_252403_.m_252977_(f3));
         pPoseStack.m_252781_(Axis.f_252436_.m_252977_(f1));

         ci.cancel();
      }
   }

   // ★★★ 痛み緩和スキルによる被弾カメラシェイクの軽減/無効化 ★★★
   private float getHurtShakeMultiplier(Player player) {
      // Skills are checked in priority order: nullification, then super mitigation, then plain
      // mitigation. The first match decides and they never stack. Missing spider data yields 1,
      // the full shake.
      return SpiderCapability.getSpiderData(player).map(data -> {

         // 苦痛無効化 → カメラシェイク完全無効
         SkillInstance sufferingSkill = data.getSkillInstance("suffering_nullification");
         // Falls back to the space-separated id, the same lookup getSkillLevel uses.
         if (sufferingSkill == null) sufferingSkill = data.getSkillInstance("suffering nullification");
         if (sufferingSkill != null && sufferingSkill.isEnabled()) {
            return 0.0F;
         }

         // 痛み緩和(極) → 大幅軽減
         int superMitLevel = getSkillLevel(data, "pain_super_mitigation");
         if (superMitLevel > 0) {
            // Removes 50% plus 3% per level: level 5 leaves 1 - 0.65 = 0.35, and from level 17 the
            // reduction reaches 1.01 and the clamp returns 0.
            float reduction = 0.50F + superMitLevel * 0.03F;
            return Math.max(0.0F, 1.0F - reduction);
         }

         // 痛み緩和 → 段階的軽減
         int mitLevel = getSkillLevel(data, "pain_mitigation");
         if (mitLevel > 0) {
            // 3% per level: level 10 leaves 0.70, and level 34 or above clamps to 0.
            float reduction = mitLevel * 0.03F;
            return Math.max(0.0F, 1.0F - reduction);
         }

         return 1.0F;
      }).orElse(1.0F);
   }

   private int getSkillLevel(PlayerSpiderData data, String skillId) {
      SkillInstance s = data.getSkillInstance(skillId);
      // Retries with underscores turned into spaces; an absent or disabled skill counts as level
      // 0, which callers treat as not owned.
      if (s == null) s = data.getSkillInstance(skillId.replace('_', ' '));
      return (s != null && s.isEnabled()) ? s.getLevel() : 0;
   }

   /**
    * ★★★ 疯化角色专用: 相机震动 ★★★
    */
   @Inject(method = "renderLevel", at = @At(value = "INVOKE",
           target = "Lnet/minecraft/client/renderer/GameRenderer;bobView(Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
           shift = At.Shift.AFTER))
   private void onRenderLevelMadnessShake(float partialTicks, long finishTimeNano, PoseStack pPoseStack, CallbackInfo ci) {
      // In the non-mad branch the stored offsets are zeroed, so a renewed madness tilts nothing
      // until the next roll instead of reusing stale angles.
      int madLevel = MadnessHandler.getMadnessLevel();
      if (madLevel >= 1) {
         long now = System.currentTimeMillis();
         // Wall-clock gate: rerolls only when more than 50 ms have passed since the last roll,
         // shared by every caller through the static fields.
         if (now - lastMadnessShakeTime > 50) {
            lastMadnessShakeTime = now;
            float intensity = MadnessHandler.getShakeIntensity();
            madnessShakeX = (float)(Math.random() * 2 - 1) * intensity;
            madnessShakeY = (float)(Math.random() * 2 - 1) * intensity;
            madnessShakeZ = (float)(Math.random() * 2 - 1) * intensity;
         }
         // Yaw and pitch take 15% of the rolled value and roll 8%; intensity 10 gives at most 1.5,
         // 1.5 and 0.8, stacked on top of the view bob that has just been applied.
         float sx = madnessShakeX * 0.15f;
         float sy = madnessShakeY * 0.15f;
         float sz = madnessShakeZ * 0.08f;
         pPoseStack.m_252781_(Axis.f_252436_.m_252977_(sy));
         pPoseStack.m_252781_(Axis.f_252529_.m_252977_(sx));
         pPoseStack.m_252781_(Axis.f_252403_.m_252977_(sz));
      } else {
         // cleanup
         madnessShakeX = 0; madnessShakeY = 0; madnessShakeZ = 0;
      }
   }
}
