/*
 * Base class for mob spells that fire at once. m_8036_ runs a fixed chain of checks: cooldown,
 * skill ownership and level, mode unlock, target range, MP and SP, and finally the subclass hook
 * canUseSkill. m_8056_ then pays, calls the subclass executeSkill and starts the cooldown, while
 * m_8037_ keeps the mob looking at its target and advances the cooldown. The cooldown is counted
 * in elapsed level time, so it keeps falling between checks. The debug flag bypasses every check
 * except canUseSkill and also skips payment.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobSkillRunner;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 怪物魔法技能AI的基类
 * 每个魔法技能都是独立的AI Goal，管理独立的冷却时间和施法逻辑
 */
public abstract class MobMagicGoal extends Goal implements DebugForceable {
    
    protected final AldetoMob mob;
    protected final String skillId;          // 技能ID (如 "seismic_magic")
    protected final int requiredLevel;       // 最低解锁等级
    protected final int cooldownTicks;       // 技能冷却时间(tick)，1秒=20tick
    protected final int mpCost;              // MP消耗
    protected final int spCost;              // SP消耗
    protected final double minRange;         // 最小施法距离
    protected final double maxRange;         // 最大施法距离
    protected final int modeIndex;           // 对应的 SkillMode 索引（<=1 时视为已解锁）
    
    /**
     * Counted down by the game ticks elapsed since the last check or tick.
     */
    private int cooldownRemaining = 0;       // 剩余冷却时间
    /**
     * Refreshed on every updateCooldown call, so the first decrement after a cast is measured from
     * the latest check rather than an old timestamp.
     */
    private long lastCooldownTick = 0L;      // 上次更新冷却的游戏时间
    /** 指令强制使用标志（仅供指令使用，绕过冷却、等级、距离和资源检查） */
    protected boolean isDebugForced = false;
    
    /**
     * 构造对魔法Goal（默认使用模式1）
     */
    protected MobMagicGoal(AldetoMob mob, String skillId, int requiredLevel, int cooldownTicks, 
                          int mpCost, int spCost, double minRange, double maxRange) {
        // Delegates with mode 1, which isSkillModeUnlocked always accepts.
        this(mob, skillId, requiredLevel, cooldownTicks, mpCost, spCost, minRange, maxRange, 1);
    }
    
    /**
     * 构造对魔法Goal（指定模式索引）
     */
    protected MobMagicGoal(AldetoMob mob, String skillId, int requiredLevel, int cooldownTicks, 
                          int mpCost, int spCost, double minRange, double maxRange, int modeIndex) {
        this.mob = mob;
        this.skillId = skillId;
        this.requiredLevel = requiredLevel;
        this.cooldownTicks = cooldownTicks;
        this.mpCost = mpCost;
        this.spCost = spCost;
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.modeIndex = modeIndex;
        
        // Claims the MOVE and LOOK flags for every subclass.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    
    // ==================== 指令调试支持 ====================
    
    @Override
    public void setDebugForced(boolean forced) {
        this.isDebugForced = forced;
    }
    
    @Override
    public boolean isDebugForced() {
        return this.isDebugForced;
    }
    
    private Mob getMobEntity() {
        return (Mob) mob.asEntity();
    }
    
    @Override
    public boolean m_8036_() {
        // Catches the cooldown up before testing it, because the counter is only advanced here and
        // in m_8037_.
        updateCooldown();
        // 冷却检查（指令强制跳过）
        if (!isDebugForced && cooldownRemaining > 0) {
            return false;
        }
        
        if (!isDebugForced) {
            // 检查是否拥有该技能
            if (!MobSkillRunner.hasSkill(mob, skillId)) {
                return false;
            }
            
            // 检查技能等级是否达到解锁要求
            if (MobSkillRunner.getSkillLevel(mob, skillId) < requiredLevel) {
                return false;
            }
        }
        
        // 检查技能模式是否已解锁（基于怪物等级对比）
        if (!isDebugForced && !isSkillModeUnlocked()) {
            return false;
        }
        
        // 检查目标距离
        LivingEntity target = getMobEntity().m_5448_();
        // When debug-forced, neither liveness nor distance is checked, so canUseSkill may receive
        // a null or dead target. Otherwise a distance exactly at minRange or maxRange still
        // passes.
        if (!isDebugForced) {
            if (target == null || !target.m_6084_()) {
                return false;
            }
            double dist = mob.asEntity().m_20270_(target);
            if (dist > maxRange || dist < minRange) {
                return false;
            }
        }
        
        // 检查资源是否足够
        if (!isDebugForced && !canAffordResources()) {
            return false;
        }
        
        // 子类自定义条件
        return canUseSkill(target);
    }
    
    /** 重置冷却（指令使用） */
    @Override
    public void resetCooldown() { this.cooldownRemaining = 0; }
    
    /**
     * 检查技能模式是否已解锁
     * 通过对比模式索引与怪物等级
     */
    private boolean isSkillModeUnlocked() {
        // Any index of 1 or lower skips the skill lookup entirely.
        if (modeIndex <= 1) return true;
        
        Skill skill = SkillManager.getSkill(skillId).orElse(null);
        // An unregistered skill id counts as unlocked.
        if (skill == null) return true;
        
        return skill.isModeUnlocked(modeIndex, mob.getMobLevel());
    }
    
    @Override
    public void m_8056_() {
        LivingEntity target = getMobEntity().m_5448_();
        
        // 非指令强制时需要目标
        if (target == null) {
            // Only a debug-forced cast searches for any nearby target. Otherwise a missing target
            // aborts the cast with no cost and no cooldown.
            if (isDebugForced) {
                // 即使无目标也要强制施法——在周围寻找任意目标
                target = findAnyTarget();
            }
            if (target == null) {
                return;
            }
        }
        
        // 消耗资源（指令强制时不消耗）
        if (!isDebugForced) {
            // The return value is ignored, so once m_8036_ has seen enough resources the skill
            // runs regardless. The cooldown below is set even if executeSkill returns early.
            consumeResources();
        }
        // 执行技能
        executeSkill(target);
        // 设置冷却
        cooldownRemaining = cooldownTicks;
        // 停止移动
        getMobEntity().m_21573_().m_26573_();
    }
    
    /**
     * 查找周围任意目标（指令强制时使用）
     */
    private LivingEntity findAnyTarget() {
        // A maxRange of zero or less falls back to a 30-block search.
        double searchRange = maxRange > 0 ? maxRange : 30.0;
        AABB searchBox = new AABB(
            mob.asEntity().m_20185_() - searchRange, mob.asEntity().m_20186_() - searchRange,
            mob.asEntity().m_20189_() - searchRange, mob.asEntity().m_20185_() + searchRange,
            mob.asEntity().m_20186_() + searchRange, mob.asEntity().m_20189_() + searchRange
        );
        List<LivingEntity> nearby = mob.asEntity().m_9236_().m_6443_(
            LivingEntity.class, searchBox,
            e -> e.m_6084_() && e != mob.asEntity()
        );
        // Picks the first entity the level query returns, with no sorting by distance. An empty
        // area yields null and the cast is abandoned.
        return nearby.isEmpty() ? null : nearby.get(0);
    }
    
    @Override
    public void m_8037_() {
        // 持续朝向目标
        LivingEntity target = getMobEntity().m_5448_();
        if (target != null && target.m_6084_()) {
            getMobEntity().m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        
        // 更新冷却
        updateCooldown();
    }
    
    private void updateCooldown() {
        long now = mob.asEntity().m_9236_().m_46467_();
        // Example: with 50 ticks remaining, the last check at game time 990 and the time now 1000,
        // 40 remain. If time has not advanced nothing is subtracted, and the result is clamped at
        // zero before narrowing to int.
        if (cooldownRemaining > 0 && now > lastCooldownTick) {
            cooldownRemaining = (int) Math.max(0L, cooldownRemaining - (now - lastCooldownTick));
        }
        // Resynchronised even when no cooldown is pending, so idle time is never charged against a
        // fresh cooldown.
        lastCooldownTick = now;
    }
    
    /**
     * 是否在冷却中
     */
    public boolean isOnCooldown() {
        return cooldownRemaining > 0;
    }
    
    /**
     * 子类检查是否可以使用该技能（冷却和资源已在基类检查）
     */
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }
    
    /**
     * 子类执行技能
     */
    protected abstract void executeSkill(LivingEntity target);
    
    /**
     * 检查资源是否足够
     */
    protected boolean canAffordResources() {
        // A cost of zero or less skips its check entirely, so skills with spCost 0 never consult
        // SP.
        int effectiveMp = mpCost;
        int effectiveSp = spCost;
        
        if (effectiveMp > 0) {
            // 应用 MP 节约技能减免
            int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
            if (mpLevel > 0) {
                float reduction = getMpReductionPercent(mpLevel);
                // Example: 300 MP at mp_minimized_consumption level 10 or above becomes ceil(300 *
                // 0.25) = 75. The floor of 1 stops any positive cost from vanishing.
                effectiveMp = Math.max(1, (int) Math.ceil(effectiveMp * (1.0f - reduction)));
            }
            if (mob.getCurrentMP() < effectiveMp) {
                return false;
            }
        }
        
        if (effectiveSp > 0) {
            // 应用 SP 节约技能减免
            int spLevel = mob.getMobSkills().getOrDefault("sp_minimized_consumption", 0);
            if (spLevel > 0) {
                float reduction = getSpReductionPercent(spLevel);
                effectiveSp = Math.max(1, (int) Math.ceil(effectiveSp * (1.0f - reduction)));
            }
            // SP is compared against the getCurrentSPYellow pool.
            if (mob.getCurrentSPYellow() < effectiveSp) {
                return false;
            }
        }
        return true;
    }
    
    private float getMpReductionPercent(int level) {
        // Rises four points per level, from 0.40 at level 1 to 0.72 at level 9. Level 10 and any
        // other value fall to the 0.75 default, and callers only pass levels above zero.
        return switch (level) {
            case 1 -> 0.40f;
            case 2 -> 0.44f;
            case 3 -> 0.48f;
            case 4 -> 0.52f;
            case 5 -> 0.56f;
            case 6 -> 0.60f;
            case 7 -> 0.64f;
            case 8 -> 0.68f;
            case 9 -> 0.72f;
            default -> 0.75f;
        };
    }
    
    /**
     * Same scale as getMpReductionPercent, applied to the SP skill level.
     */
    private float getSpReductionPercent(int level) {
        return switch (level) {
            case 1 -> 0.40f;
            case 2 -> 0.44f;
            case 3 -> 0.48f;
            case 4 -> 0.52f;
            case 5 -> 0.56f;
            case 6 -> 0.60f;
            case 7 -> 0.64f;
            case 8 -> 0.68f;
            case 9 -> 0.72f;
            default -> 0.75f;
        };
    }
    
    /**
     * 消耗资源
     */
    protected boolean consumeResources() {
        // Passes the unreduced mpCost and spCost.
        return MobSkillRunner.tryConsumeResources(mob, mpCost, spCost);
    }
    
    /**
     * 获取朝向目标的方向
     */
    protected Vec3 getTargetDirection(LivingEntity target) {
        Vec3 mobPos = mob.asEntity().m_20182_();
        Vec3 targetPos = target.m_20182_();
        return targetPos.m_82546_(mobPos).m_82541_();
    }
    
    /**
     * 获取与目标的距离
     */
    protected double distanceTo(LivingEntity target) {
        return mob.asEntity().m_20270_(target);
    }
}
