/*
 * Client-side entity hooks that widen render distance and drive the perception glow. For each
 * living entity other than the local player, aldeto$getPerceptionType tests the local player's
 * perception skills and detection modes in a fixed order and returns the first matching type code
 * from 1 to 6, or 0. A static per-tick cache keyed by UUID lets isCurrentlyGlowing and
 * getTeamColor both ask for the code without recomputing it. isCurrentlyGlowing forces a glow for
 * any nonzero code and suppresses it for unperceived living entities that lack the effect and the
 * flag. getTeamColor maps each code to a fixed RGB color. The render-distance hook divides the
 * squared distance passed to shouldRenderAtSqrDistance by the square of the vision multiplier.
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

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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

/**
 * Entity Mixin
 *
 * <p>用于修改实体渲染相关行为：</p>
 * <ul>
 *   <li>视距扩展：按倍率扩展实体渲染距离（用于视觉增幅技能）</li>
 *   <li>感知发光：通过感知技能检测到的实体强制显示发光效果</li>
 *   <li>发光颜色：不同感知类型使用不同颜色</li>
 * </ul>
 *
 * <h3>修改的代码：</h3>
 * <ol>
 *   <li>{@code #shouldRenderAtSqrDistance} - 扩展渲染距离</li>
 *   <li>{@code #isCurrentlyGlowing} - 感知范围内的实体显示发光</li>
 *   <li>{@code #getTeamColor} - 按感知类型使用不同发光颜色</li>
 * </ol>
 */
@Mixin(Entity.class)
public abstract class MixinEntity {
    
    @Shadow public abstract EntityDimensions m_6972_(Pose pPose);
    
    @Shadow public Level f_19853_;
    
    @Shadow public abstract double m_20185_();
    
    @Shadow public abstract double m_20186_();
    
    @Shadow public abstract double m_20189_();
    
    @Shadow protected abstract boolean m_20291_(int flag);
    
    /**
     * Runs at the head, so vanilla's distance comparison sees the reduced value instead of the
     * real one.
     */
    @ModifyVariable(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), argsOnly = true)
    private double aldeto$extendRenderDistance(double pPerpendicularDistance) {
        if (VisionEnhancementHandler.isActive()) {
            float distanceMultiplier = VisionEnhancementHandler.getDistanceMultiplier();
            // Example: a multiplier of 1.5 divides by 2.25, turning 9000 into 4000, which renders
            // an entity 1.5 times farther away than the unmodified check would.
            if (distanceMultiplier > 1.0f) {
                // 实体渲染使用平方距离比较
                // 使用 multiplier^2 来扩展渲染距离，确保在距离加倍时实体仍能渲染
                // 例如：multiplier=2，sqrtDistance=128，平方距离=16384
                // 修改后：16384 / (2^2) = 16384/4 = 4096，sqrt(4096)=64≤128 ✓
                return pPerpendicularDistance / (distanceMultiplier * distanceMultiplier);
            }
        }
        // When the handler is inactive or the multiplier is 1 or less, the distance passes through
        // unchanged, so this hook can only extend the range and never cut it.
        return pPerpendicularDistance;
    }
    
    private int aldeto$getHeatPerceptionLevel() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) {
            return 0;
        }
        
        // 使用Optional方式正确获取capability
        return SpiderCapability.getSpiderData(mc.f_91074_).map(spiderData -> {
            SkillInstance heatSkill = spiderData.getSkillInstance("heat_perception");
            if (heatSkill == null || !heatSkill.isEnabled()) {
                return 0;
            }
            
            // 返回热感知等级
            return heatSkill.getLevel();
        }).orElse(0);
    }
    
    /**
     * 缓存每个实体在当前 tick 的感知类型结果，避免同一 tick 内重复计算
     */
    private static final Map<UUID, AbstractMap.SimpleEntry<Integer, Integer>> perceptionCache = new HashMap<>();
    /**
     * Tick stamp of the cache contents, taken from the local player's f_19797_; whenever it
     * differs, the whole map is cleared, so no entry lasts past one step of that counter.
     */
    private static int lastPerceptionCacheTick = -1;
    
    /**
     * Stores the result together with its tick and returns it, so every exit of the type lookup
     * can cache and return in one expression.
     */
    private int aldeto$cacheResult(UUID uuid, int tick, int result) {
        synchronized (perceptionCache) {
            perceptionCache.put(uuid, new AbstractMap.SimpleEntry<>(tick, result));
        }
        return result;
    }
    
    /**
     * Returns 0 for no perception, otherwise 5 for HeatPerceptionSkill, 4 for reaction, 3 for
     * technique, 2 for motion, 6 for material or 1 for presence. The checks run in that order and
     * the first match wins, even when several would apply. Every range is compared against
     * m_20270_ toward the local player.
     */
    private int aldeto$getPerceptionType() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) {
            return 0;
        }
        Entity target = (Entity) (Object) this;
        
        // 只有 LivingEntity 才能有感知
        if (!(target instanceof LivingEntity) || target == mc.f_91074_) {
            // Non-living targets and the local player itself return 0 without touching the cache.
            return 0;
        }
        
        // 检查缓存是否有效（同一 tick 内有效）
        int currentTick = mc.f_91074_.f_19797_;
        // This is the cache key; the map is static, so entries are shared across all Entity
        // instances and looked up only by UUID.
        UUID targetUuid = target.m_20148_();
        AbstractMap.SimpleEntry<Integer, Integer> cached;
        synchronized (perceptionCache) {
            // Clearing happens lazily, on the first lookup in a new tick, under the same lock that
            // guards reads and the writes in aldeto$cacheResult.
            if (lastPerceptionCacheTick != currentTick) {
                perceptionCache.clear();
                lastPerceptionCacheTick = currentTick;
            }
            cached = perceptionCache.get(targetUuid);
        }
        // A hit returns at once, so the second hook that asks about this entity in the same tick
        // reuses the first hook's answer.
        if (cached != null && cached.getKey() == currentTick) {
            return cached.getValue();
        }
        
        LivingEntity livingTarget = (LivingEntity) target;
        
        PlayerSpiderData data = SpiderCapability.getSpiderData(mc.f_91074_).orElse(null);
        // Without spider data the target is cached as 0, so no glow or color override applies to
        // it this tick.
        if (data == null) return aldeto$cacheResult(targetUuid, currentTick, 0);
        
        // Each active detection mode enables its perception even when the matching skill is
        // missing or disabled.
        boolean heatActive = data.isDetectionModeActive(6);
        boolean reactionActive = data.isDetectionModeActive(7);
        boolean techniqueActive = data.isDetectionModeActive(1);
        boolean motionActive = data.isDetectionModeActive(5);
        boolean materialActive = data.isDetectionModeActive(2);
        boolean presenceActive = data.isDetectionModeActive(3);
        
        // 获取侦测能力（各感知技能不存在时用作等级来源）
        SkillInstance detectionSkillForRange = data.getSkillInstance("detection");
        // This is the fallback level source: each perception below uses its own skill's level
        // whenever that skill exists, even if it is disabled, then this skill's level, and
        // otherwise 0.
        SkillInstance heatSkillForRange = data.getSkillInstance("heat_perception");
        
        // 1. 热感知（温度）
        // 支持两种启用方式：
        // 1. 热感知技能已启用（heat_perception技能）
        // 2. 热感知感知模式已激活（6号模式）
        boolean heatEnabled = (heatSkillForRange != null && heatSkillForRange.isEnabled()) || heatActive;
        if (heatEnabled) {
            // 优先使用热感知技能的等级，如果该技能不存在，则使用侦测能力等级
            int heatLevel = (heatSkillForRange != null) ? heatSkillForRange.getLevel() : 
                           ((detectionSkillForRange != null) ? detectionSkillForRange.getLevel() : 0);
            
            double heatRange = HeatPerceptionSkill.getRange(heatLevel, mc.f_91074_);
            
            // 应用无热的抑制（只对玩家生效）
            if (target instanceof Player player) {
                int heatlessLevel = HeatlessSkill.getHeatlessLevel(player);
                // For a player target, the range is replaced outright by HeatlessSkill's effective
                // range for both levels rather than reduced from heatRange; a result of 0 or less
                // excludes the target from this check.
                heatRange = HeatlessSkill.getEffectiveHeatRange(heatLevel, heatlessLevel, player);
            }
            
            if (heatRange > 0) {
                double distance = target.m_20270_(mc.f_91074_);
                if (distance <= heatRange) {
                    return aldeto$cacheResult(targetUuid, currentTick, 5);
                }
            }
        }
        
        // 2. 反应感知（移动中）
        SkillInstance reactionSkill = data.getSkillInstance("reaction_perception");
        boolean reactionEnabled = (reactionSkill != null && reactionSkill.isEnabled()) || reactionActive;
        if (reactionEnabled) {
            // 优先使用反应感知技能的等级，如果反应感知技能不存在，则使用侦测能力等级
            int reactionLevel = (reactionSkill != null) ? reactionSkill.getLevel() : 
                                ((detectionSkillForRange != null) ? detectionSkillForRange.getLevel() : 0);
            double reactionRange = ReactionPerceptionSkill.getRange(reactionLevel, mc.f_91074_);
            
            if (target.m_20270_(mc.f_91074_) <= reactionRange) {
                // 检查是否在移动
                boolean isMoving = false;
                // Any one of three signals counts as moving: f_20916_ above zero, a Mob whose
                // m_5912_ is true, or an m_20184_ velocity whose x component exceeds 0.15 in
                // magnitude or whose m_165925_ exceeds 0.5.
                if (livingTarget.f_20916_ > 0) {
                    isMoving = true;
                } else if (livingTarget instanceof Mob mob && mob.m_5912_()) {
                    isMoving = true;
                }
                if (!isMoving) {
                    Vec3 motion = target.m_20184_();
                    if (Math.abs(motion.f_82479_) > 0.15 || motion.m_165925_() > 0.5) {
                        isMoving = true;
                    }
                }
                
                if (isMoving) {
                    // Only moving targets inside the reaction range return 4; all others continue
                    // on to the later checks.
                    return aldeto$cacheResult(targetUuid, currentTick, 4);
                }
            }
        }
        
        // 3. 技巧感知（读条）
        SkillInstance techniqueSkill = data.getSkillInstance("technique_perception");
        boolean techniqueEnabled = (techniqueSkill != null && techniqueSkill.isEnabled()) || techniqueActive;
        if (techniqueEnabled) {
            // 优先使用技巧感知技能的等级，如果技巧感知技能不存在，则使用侦测能力等级
            int techniqueLevel = (techniqueSkill != null) ? techniqueSkill.getLevel() : 
                                 ((detectionSkillForRange != null) ? detectionSkillForRange.getLevel() : 0);
            double techniqueRange = TechniquePerceptionSkill.getRange(techniqueLevel, mc.f_91074_);
            if (target.m_20270_(mc.f_91074_) <= techniqueRange) {
                // Returns 3 only while m_6117_ is true for a target inside
                // TechniquePerceptionSkill's range.
                if (livingTarget.m_6117_()) {
                    return aldeto$cacheResult(targetUuid, currentTick, 3);
                }
            }
        }
        
        // 4. 动态感知（移动）
        SkillInstance motionSkill = data.getSkillInstance("motion_perception");
        boolean motionEnabled = (motionSkill != null && motionSkill.isEnabled()) || motionActive;
        if (motionEnabled) {
            // 优先使用动态感知技能的等级，如果动态感知技能不存在，则使用侦测能力等级
            int motionLevel = (motionSkill != null) ? motionSkill.getLevel() : 
                             ((detectionSkillForRange != null) ? detectionSkillForRange.getLevel() : 0);
            double motionRange = MotionPerceptionSkill.getRange(motionLevel, mc.f_91074_);
            if (target.m_20270_(mc.f_91074_) <= motionRange) {
                Vec3 motion = target.m_20184_();
                // Any m_82556_ value above 0.0001 counts here, which is looser than the reaction
                // test, so a target can fail that test and still match here with type 2.
                if (motion.m_82556_() > 0.0001) {
                    return aldeto$cacheResult(targetUuid, currentTick, 2);
                }
            }
        }
        
        // 5. 物品感知（材质）- 激活了 OreBody 的玩家
        SkillInstance materialSkill = data.getSkillInstance("material_perception");
        boolean materialEnabled = (materialSkill != null && materialSkill.isEnabled()) || materialActive;
        if (materialEnabled) {
            // 优先使用物品感知技能的等级，如果物品感知技能不存在，则使用侦测能力等级
            int materialLevel = (materialSkill != null) ? materialSkill.getLevel() : 
                               ((detectionSkillForRange != null) ? detectionSkillForRange.getLevel() : 0);
            double materialRange = MaterialPerceptionSkill.getRange(materialLevel, mc.f_91074_);
            
            // 只有激活了任意 OreBody 的玩家才会被材质感知显示
            if (target instanceof Player player) {
                // Material perception matches only player targets with some OreBodySkill form
                // active; other living entities go straight on to presence.
                if (OreBodySkill.isAnyOreBodyActive(player)) {
                    if (target.m_20270_(mc.f_91074_) <= materialRange) {
                        return aldeto$cacheResult(targetUuid, currentTick, 6);
                    }
                }
            }
        }
        
        // 6. 存在感知（站立）
        SkillInstance presenceSkill = data.getSkillInstance("presence_perception");
        boolean presenceEnabled = (presenceSkill != null && presenceSkill.isEnabled()) || presenceActive;
        if (presenceEnabled) {
            // 优先使用存在感知技能的等级，如果存在感知技能不存在，则使用侦测能力等级
            int presenceLevel = (presenceSkill != null) ? presenceSkill.getLevel() : 
                                ((detectionSkillForRange != null) ? detectionSkillForRange.getLevel() : 0);
            
            double presenceRange = PresencePerceptionSkill.getRange(presenceLevel, mc.f_91074_);
            
            // 如果目标是玩家，检查隐密等级并应用抑制后的范围
            if (target instanceof Player player) {
                int stealthLevel = StealthSkill.getStealthLevel(player);
                // Follows the same replacement pattern as heat: for player targets, StealthSkill's
                // effective range overrides the base presence range.
                presenceRange = StealthSkill.getEffectivePresenceRange(presenceLevel, stealthLevel, player);
            }
            
            if (presenceRange > 0) {
                double distance = target.m_20270_(mc.f_91074_);
                if (distance <= presenceRange) {
                    return aldeto$cacheResult(targetUuid, currentTick, 1);
                }
            }
        }
        
        // Nothing matched; caching 0 makes later calls this tick return immediately.
        return aldeto$cacheResult(targetUuid, currentTick, 0);
    }
    
    /**
     * 感知发光效果：被任一感知检测到的实体强制发光
     */
    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void aldeto$forceGlowForHeatPerception(CallbackInfoReturnable<Boolean> cir) {
        // Shares the cached type with getTeamColor within the same tick.
        int type = aldeto$getPerceptionType();
        // Any nonzero type forces a glow regardless of effects or teams.
        if (type > 0) {
            cir.setReturnValue(true);
        } else {
            Entity self = (Entity) (Object) this;
            // 未被感知且没有发光效果的 LivingEntity 强制不发光
            if (self instanceof LivingEntity livingSelf) {
                // A living entity that is not perceived and lacks both effect f_19619_ and the
                // synced glowing flag is forced not to glow. With either, vanilla decides.
                // Non-living entities always fall through to vanilla.
                if (!livingSelf.m_21023_(MobEffects.f_19619_) && !this.m_20291_(6)) {
                    cir.setReturnValue(false);
                }
                // 如果有发光效果，允许 Minecraft 正常处理发光状态
            }
        }
    }
    
    /**
     * 按感知类型设置发光颜色
     */
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void aldeto$perceptionGlowColor(CallbackInfoReturnable<Integer> cir) {
        int type = aldeto$getPerceptionType();
        // Type 0 sets no value, so vanilla's team color applies. For example, a target with
        // m_6117_ true inside technique range gets type 3 and glows 0xFF0000, pure red.
        if (type == 5) {
            cir.setReturnValue(0xFFE0A0);
        } else if (type == 4) {
            cir.setReturnValue(0xAA11FF);
        } else if (type == 3) {
            cir.setReturnValue(0xFF0000);
        } else if (type == 2) {
            cir.setReturnValue(0x00FF00);
        } else if (type == 6) {
            cir.setReturnValue(0xBBBBBB);
        } else if (type == 1) {
            cir.setReturnValue(0x00FFFF);
        }
    }
}
