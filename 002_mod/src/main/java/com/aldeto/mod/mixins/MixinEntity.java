/*
 * Client-side hooks on every entity that make living entities glow when the local player senses
 * them through spider perception skills, and that stretch render distance.
 * aldeto$getPerceptionType reads the local player's spider data and returns a type code. The
 * isCurrentlyGlowing hook turns that code into a glow decision, and the getTeamColor hook turns it
 * into a colour. Each hook calls it separately, so the full chain of checks runs once per hook
 * call. Render distance scaling depends only on VisionEnhancementHandler.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.VisionEnhancementHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.HeatlessSkill;
import com.aldeto.mod.core.skill.impl.passive.OreBodySkill;
import com.aldeto.mod.core.skill.impl.passive.StealthSkill;
import com.aldeto.mod.core.skill.impl.perception.HeatPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.MaterialPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.MotionPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.PresencePerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.ReactionPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.TechniquePerceptionSkill;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntity {

    /**
     * The incoming squared distance is divided by the square of the multiplier, so the vanilla
     * threshold treats the entity as closer than it is. With a multiplier of 2.0, a squared
     * distance of 400 becomes 100, which is the value for an entity at half the real distance. A
     * multiplier of 1.0 or less, or an inactive handler, leaves the distance unchanged.
     */
    @ModifyVariable(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), argsOnly = true)
    private double aldeto$extendRenderDistance(double distance) {
        if (VisionEnhancementHandler.isActive()) {
            float multiplier = VisionEnhancementHandler.getDistanceMultiplier();
            if (multiplier > 1.0f) {
                return distance / (multiplier * multiplier);
            }
        }
        return distance;
    }
    @Shadow public Level f_19853_;
    @Shadow public abstract EntityDimensions m_6972_(Pose pose);
    @Shadow public abstract double m_20185_();
    @Shadow public abstract double m_20186_();
    @Shadow public abstract double m_20189_();
    @Shadow protected abstract boolean m_20291_(int flag);

    private int aldeto$getHeatPerceptionLevel() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return 0;

        return SpiderCapability.getSpiderData(mc.f_91074_).map(s -> {
            PlayerSpiderData data = (PlayerSpiderData) s;
            var instance = data.getSkillInstance("heat_perception");
            if (instance != null && instance.isEnabled()) {
                return instance.getLevel();
            }
            return 0;
        }).orElse(0);
    }

    // 0 = none, 1 = presence, 2 = motion, 3 = technique, 4 = reaction, 5 = heat, 6 = material
    private int aldeto$getPerceptionType() {
        Entity self = (Entity) (Object) this;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return 0;
        // Only living entities other than the local player can be perceived, so the player never
        // glows in their own view.
        if (!(self instanceof LivingEntity) || self == mc.f_91074_) return 0;

        LivingEntity otherLiving = (LivingEntity) self;
        PlayerSpiderData data = SpiderCapability.getSpiderData(mc.f_91074_).orElse(null);
        // A player without spider data perceives nothing, and every entity falls back to the
        // no-perception path in the glow hook.
        if (data == null) return 0;

        // Each perception is treated as enabled by either its own skill toggle or the matching
        // detection mode number. This lets an active detection mode turn on a perception the
        // player has no skill instance for.
        boolean heatModeActive = data.isDetectionModeActive(6);
        boolean reactionModeActive = data.isDetectionModeActive(7);
        boolean techModeActive = data.isDetectionModeActive(1);
        boolean motionModeActive = data.isDetectionModeActive(5);
        boolean materialModeActive = data.isDetectionModeActive(2);
        boolean presenceModeActive = data.isDetectionModeActive(3);

        // When a perception's own skill instance is absent, its level falls back to this skill's
        // level, or to 0 if this is absent too.
        SkillInstance detection = data.getSkillInstance("detection");

        SkillInstance heatSkill = data.getSkillInstance("heat_perception");
        // The checks run in a fixed priority order: heat, reaction, technique, motion, material,
        // presence. The first one that matches returns, so an entity that qualifies for several
        // gets only the earliest type.
        boolean heatModeEnabled = (heatSkill != null && heatSkill.isEnabled()) || heatModeActive;
        if (heatModeEnabled) {
            int useLv = heatSkill != null ? heatSkill.getLevel() : (detection != null ? detection.getLevel() : 0);
            double radius = HeatPerceptionSkill.getRange(useLv, mc.f_91074_);
            if (self instanceof Player) {
                Player targetPlayer = (Player) self;
                int heatlessLevel = HeatlessSkill.getHeatlessLevel(targetPlayer);
                // For player targets, the heat range from HeatPerceptionSkill is replaced by
                // HeatlessSkill's effective range, which takes the target's own heatless level
                // into account.
                radius = HeatlessSkill.getEffectiveHeatRange(useLv, heatlessLevel, targetPlayer);
            }
            // The radius > 0 guard means a zero effective range hides the target from heat
            // perception entirely, even at zero distance.
            if (radius > 0 && self.m_20270_(mc.f_91074_) <= radius) return 5;
        }

        SkillInstance reactionSkill = data.getSkillInstance("reaction_perception");
        boolean reactionModeEnabled = (reactionSkill != null && reactionSkill.isEnabled()) || reactionModeActive;
        if (reactionModeEnabled) {
            int useLv = reactionSkill != null ? reactionSkill.getLevel() : (detection != null ? detection.getLevel() : 0);
            double radius = ReactionPerceptionSkill.getRange(useLv, mc.f_91074_);
            if (self.m_20270_(mc.f_91074_) <= radius) {
                boolean isMoving = false;
                // The target counts as moving in any of three cases: f_20916_ is positive, a Mob
                // target reports m_5912_, or its motion vector passes the thresholds below.
                if (otherLiving.f_20916_ > 0) {
                    isMoving = true;
                } else if (otherLiving instanceof Mob) {
                    Mob mob = (Mob) otherLiving;
                    if (mob.m_5912_()) {
                        isMoving = true;
                    }
                }

                if (!isMoving) {
                    Vec3 motion = self.m_20184_();
                    // Either test is enough. For example, an x component of 0.2 passes the first
                    // test even when m_165925_ is small.
                    if (Math.abs(motion.f_82479_) > 0.15D || motion.m_165925_() > 0.5D) {
                        isMoving = true;
                    }
                }

                if (isMoving) return 4;
            }
        }

        SkillInstance techSkill = data.getSkillInstance("technique_perception");
        boolean techModeEnabled = (techSkill != null && techSkill.isEnabled()) || techModeActive;
        if (techModeEnabled) {
            int useLv = techSkill != null ? techSkill.getLevel() : (detection != null ? detection.getLevel() : 0);
            double radius = TechniquePerceptionSkill.getRange(useLv, mc.f_91074_);
            if (self.m_20270_(mc.f_91074_) <= radius) {
                // Technique perception returns only for targets within range whose m_6117_ is
                // true. Other targets fall through to motion perception.
                if (otherLiving.m_6117_()) return 3;
            }
        }

        SkillInstance motionSkill = data.getSkillInstance("motion_perception");
        boolean motionModeEnabled = (motionSkill != null && motionSkill.isEnabled()) || motionModeActive;
        if (motionModeEnabled) {
            int useLv = motionSkill != null ? motionSkill.getLevel() : (detection != null ? detection.getLevel() : 0);
            double radius = MotionPerceptionSkill.getRange(useLv, mc.f_91074_);
            if (self.m_20270_(mc.f_91074_) <= radius) {
                Vec3 motion = self.m_20184_();
                // Any target whose motion vector gives m_82556_ above 0.0001 counts as moving,
                // which is a far lower bar than the reaction checks.
                if (motion.m_82556_() > 0.0001D) return 2;
            }
        }

        SkillInstance materialSkill = data.getSkillInstance("material_perception");
        boolean materialModeEnabled = (materialSkill != null && materialSkill.isEnabled()) || materialModeActive;
        if (materialModeEnabled) {
            int useLv = materialSkill != null ? materialSkill.getLevel() : (detection != null ? detection.getLevel() : 0);
            double radius = MaterialPerceptionSkill.getRange(useLv, mc.f_91074_);
            if (self instanceof Player) {
                // Material perception applies only to player targets with an ore body active.
                // Non-player entities can never get type 6.
                if (OreBodySkill.isAnyOreBodyActive((Player) self)) {
                    if (self.m_20270_(mc.f_91074_) <= radius) return 6;
                }
            }
        }

        SkillInstance presenceSkill = data.getSkillInstance("presence_perception");
        boolean presenceModeEnabled = (presenceSkill != null && presenceSkill.isEnabled()) || presenceModeActive;
        if (presenceModeEnabled) {
            int useLv = presenceSkill != null ? presenceSkill.getLevel() : (detection != null ? detection.getLevel() : 0);
            double radius = PresencePerceptionSkill.getRange(useLv, mc.f_91074_);
            if (self instanceof Player) {
                Player targetPlayer = (Player) self;
                int stealthLevel = StealthSkill.getStealthLevel(targetPlayer);
                // As with heat, a player target's stealth level replaces the presence range. The
                // radius > 0 check below then hides a target whose effective range drops to zero.
                radius = StealthSkill.getEffectivePresenceRange(useLv, stealthLevel, targetPlayer);
            }
            if (radius > 0 && self.m_20270_(mc.f_91074_) <= radius) return 1;
        }

        // A result of 0 makes the glow hook fall back to the effect and flag checks, and leaves
        // the team colour to vanilla.
        return 0;
    }

    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void aldeto$forceGlowForHeatPerception(CallbackInfoReturnable<Boolean> cir) {
        // A perceived entity always glows. Otherwise a living entity is forced not to glow unless
        // it has the checked effect or the synced glowing flag. Non-living entities keep the vanilla result.
        int type = aldeto$getPerceptionType();
        if (type > 0) {
            cir.setReturnValue(true);
        } else {
            Entity self = (Entity) (Object) this;
            if (self instanceof LivingEntity) {
                if (!((LivingEntity) self).m_21023_(MobEffects.f_19619_) && !this.m_20291_(6)) {
                    cir.setReturnValue(false);
                }
            }
        }
    }

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void aldeto$perceptionGlowColor(CallbackInfoReturnable<Integer> cir) {
        // Type 0 leaves the vanilla team colour. Each type maps to one fixed RGB colour, which
        // must match the order used in aldeto$getPerceptionType.
        int type = aldeto$getPerceptionType();
        if (type == 5) cir.setReturnValue(0xFFE0A0);
        else if (type == 4) cir.setReturnValue(0xAA11FF);
        else if (type == 3) cir.setReturnValue(0xFF0000);
        else if (type == 2) cir.setReturnValue(0x00FF00);
        else if (type == 6) cir.setReturnValue(0xBBBBBB);
        else if (type == 1) cir.setReturnValue(0x00FFFF);
    }
}
