/*
 * Keeps a buff going on the mob for as long as it can pay for it. The inherited m_8056_ calls
 * executeSkill, which raises isActive and plays particles and a sound. From then on m_8037_
 * charges MP every 20 ticks and reapplies four 40-tick effects. m_8045_ reports true only while
 * isActive holds and the mob passes m_6084_. Losing the target, or failing to pay, clears isActive
 * and strips the same four effects.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * 地龙魔法战争技能Goal（激活后每秒消耗MP维持增益）
 */
public class MagicWarfareGoal extends MobMagicGoal {
    
    /**
     * Flag shared by executeSkill, m_8037_ and m_8045_. Only executeSkill sets it true, and both
     * shutdown paths in m_8037_ set it false before removing the effects.
     */
    private boolean isActive = false;
    /**
     * Reset on each activation, so the first MP charge falls on the 20th tick after it.
     */
    private int ticksActive = 0;
    
    public MagicWarfareGoal(AldetoMob mob) {
        // Required level 1, no cooldown, no MP or SP cost on activation, range 0 to 50, and the
        // default mode 1, which the base class always treats as unlocked. All ongoing cost comes
        // from m_8037_.
        super(mob, "magic_warfare", 1, 0, 0, 0, 0.0, 50.0);
    }
    
    @Override
    public boolean m_8045_() {
        return isActive && mob.asEntity().m_6084_();
    }
    
    @Override
    protected boolean canUseSkill(LivingEntity target) {
        return true;
    }
    
    @Override
    protected void executeSkill(LivingEntity target) {
        // With f_46443_ set, isActive stays false, so m_8045_ reports false and no upkeep runs.
        if (mob.asEntity().m_9236_().f_46443_) return;
        
        isActive = true;
        ticksActive = 0;
        
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123809_,
                    mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1, mob.asEntity().m_20189_(),
                    30, 0.5, 0.5, 0.5, 0.05);
        }
        
        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11887_, SoundSource.HOSTILE, 0.5f, 1.5f);
    }
    
    @Override
    public void m_8037_() {
        // The base tick turns the mob toward a live target and advances the inherited cooldown
        // before the upkeep below.
        super.m_8037_();
        LivingEntity target = ((Mob) mob.asEntity()).m_5448_();
        // Level 1 costs 3 MP per second and level 5 costs 7.
        if (target == null || !target.m_6084_() || !isActive) {
            if (isActive) {
                isActive = false;
                mob.asEntity().m_21195_(MobEffects.f_19600_);
                mob.asEntity().m_21195_(MobEffects.f_19606_);
                mob.asEntity().m_21195_(MobEffects.f_19596_);
                mob.asEntity().m_21195_(MobEffects.f_19605_);
            }
            return;
        }
        
        ticksActive++;
        int skillLevel = mob.getMobSkills().getOrDefault("magic_warfare", 1);
        int mpCostPerSecond = 2 + skillLevel;
        
        if (ticksActive % 20 == 0) {
            if (!mob.consumeMobMP(mpCostPerSecond)) {
                isActive = false;
                mob.asEntity().m_21195_(MobEffects.f_19600_);
                mob.asEntity().m_21195_(MobEffects.f_19606_);
                mob.asEntity().m_21195_(MobEffects.f_19596_);
                mob.asEntity().m_21195_(MobEffects.f_19605_);
                return;
            }
            
            // Integer division raises the amplifier every three levels: levels 1 to 3 give 0,
            // level 4 gives 1, level 10 gives 3, and higher levels stay capped at 3.
            int amplifier = Math.min(3, (skillLevel - 1) / 3);
            // Forty ticks outlasts the 20-tick refresh interval, so the effects do not lapse
            // between charges.
            int duration = 40;
            
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, amplifier, false, false));
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amplifier, false, false));
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, amplifier, false, false));
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, amplifier, false, false));
        }
    }
}
