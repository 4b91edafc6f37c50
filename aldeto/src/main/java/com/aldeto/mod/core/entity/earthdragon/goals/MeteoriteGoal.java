/*
 * Runs a charged area attack. Once m_8036_ passes, m_8056_ pays the MP, starts a 200-tick charge
 * and caches the target. m_8037_ counts the charge down while keeping the mob's gaze on that
 * target, and at zero executeSkill damages everything within 10 blocks of the mob and drops five
 * falling blocks above the target. Nearby players are updated through MobCastingStatePacket every
 * 5 ticks, with a final message on completion or cancellation. Cooldown is kept here rather than
 * inherited, measured against the entity's f_19797_ counter.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobSkillRunner;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.MobCastingStatePacket;

import java.lang.reflect.Constructor;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 地龙高级土魔法 - 陨石术 技能Goal
 * 蓄力10秒（200 tick）后对周围造成伤害并召唤流星
 */
public class MeteoriteGoal extends Goal implements DebugForceable {
    
    private final AldetoMob mob;
    
    /**
     * Shares the seismic_magic skill with MudSwampGoal; this goal needs skill level 10 and mode 6
     * of it.
     */
    private final String skillId = "seismic_magic";
    private final int requiredLevel = 10;
    private final int cooldownTicks = 200;
    private final int mpCost = 300;
    private final double minRange = 10.0;
    private final double maxRange = 50.0;
    // 高级土魔法陨石术对应模式index（Lv10解锁）
    private static final int MODE = 6;
    
    /**
     * Caught up in m_8036_ by the f_19797_ ticks elapsed since lastCooldownTick, and also
     * decremented once per tick in m_8037_.
     */
    private int cooldownRemaining = 0;
    private int lastCooldownTick = 0;
    /**
     * Ticks left in the charge. A positive value blocks a restart in m_8036_ and keeps m_8045_
     * true.
     */
    private int castingTicks = 0;
    // 施法蓄力时长(tick)
    private static final int CASTING_TIME = 200;
    // 广播施法状态的间隔（每5 tick广播一次，而不是每tick广播）
    private static final int SYNC_INTERVAL = 5;
    /**
     * Ticks since the last broadcast; cleared at the start of each cast.
     */
    private int ticksSinceSync = 0;
    /**
     * Target captured when the cast starts; executeSkill falls back to the mob's current target if
     * this one has died.
     */
    private LivingEntity cachedTarget = null;
    /**
     * When set, m_8036_ skips the cooldown, skill, level, mode, target and range checks, but the
     * MP check still applies.
     */
    private boolean isDebugForced = false;
    
    public MeteoriteGoal(AldetoMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    
    @Override
    public void setDebugForced(boolean forced) {
        this.isDebugForced = forced;
    }
    
    @Override
    public boolean isDebugForced() {
        return this.isDebugForced;
    }
    
    @Override
    public void resetCooldown() {
        this.cooldownRemaining = 0;
    }
    
    private boolean isSkillModeUnlocked() {
        Skill skill = SkillManager.getSkill(skillId).orElse(null);
        // An unregistered skill id counts as unlocked, so the mode check cannot block casting in
        // that case.
        if (skill == null) return true;
        return skill.isModeUnlocked(MODE, mob.getMobLevel());
    }
    
    @Override
    public boolean m_8036_() {
        if (cooldownRemaining > 0) {
            int now = mob.asEntity().f_19797_;
            // Example: with 200 ticks of cooldown, lastCooldownTick at 1000 and the counter now at
            // 1150, 50 ticks remain.
            cooldownRemaining = Math.max(0, cooldownRemaining - (now - lastCooldownTick));
            lastCooldownTick = now;
        }
        if (!isDebugForced && cooldownRemaining > 0) return false;
        // Refuses to start a second cast while a charge is still counting down.
        if (castingTicks > 0) return false;
        
        if (!isDebugForced && !MobSkillRunner.hasSkill(mob, skillId)) return false;
        if (!isDebugForced && MobSkillRunner.getSkillLevel(mob, skillId) < requiredLevel) return false;
        if (!isDebugForced && !isSkillModeUnlocked()) return false;
        
        LivingEntity target = getMobEntity().m_5448_();
        if (!isDebugForced && (target == null || !target.m_6084_())) return false;
        
        // A null target reaches this line only when debug-forced; the 0.0 distance is then ignored
        // because the range check is skipped as well.
        double dist = target != null ? mob.asEntity().m_20270_(target) : 0.0;
        if (!isDebugForced && (dist > maxRange || dist < minRange)) return false;
        
        // Runs even when debug-forced, so a mob without enough MP cannot start this goal.
        return canAffordResources();
    }
    
    @Override
    public boolean m_8045_() {
        return castingTicks > 0;
    }
    
    @Override
    public boolean m_183429_() {
        return true;
    }
    
    @Override
    public void m_8056_() {
        // The return value is not checked; the cast goes ahead once m_8036_ has seen enough MP.
        consumeResources();
        castingTicks = CASTING_TIME;
        ticksSinceSync = 0;
        cachedTarget = getMobEntity().m_5448_();
        
        getMobEntity().m_21573_().m_26573_();
        
        // 立即广播施法状态给附近玩家
        broadcastCastingState(true);
    }
    
    @Override
    public void m_8041_() {
        if (castingTicks > 0) {
            // Cleared before the broadcast, so the cancel message reports 200 elapsed ticks
            // together with castingNow false.
            castingTicks = 0;
            
            // 广播施法取消
            broadcastCastingState(false);
        }
    }
    
    @Override
    public void m_8037_() {
        // Positive here only when the cast began under debug force during a cooldown. The charge
        // then waits out the remaining cooldown one tick at a time before it starts counting down.
        if (cooldownRemaining > 0) {
            cooldownRemaining--;
            return;
        }
        
        if (cachedTarget != null && cachedTarget.m_6084_()) {
            getMobEntity().m_21563_().m_24960_(cachedTarget, 30.0f, 30.0f);
        }
        
        if (castingTicks > 0) {
            castingTicks--;
            ticksSinceSync++;
            
            // 每 SYNC_INTERVAL tick 广播一次施法状态，而不是每tick都广播
            if (ticksSinceSync >= SYNC_INTERVAL) {
                ticksSinceSync = 0;
                broadcastCastingState(true);
            }
            
            // The skill fires on the tick the charge reaches zero; m_8045_ then returns false.
            if (castingTicks == 0) {
                executeSkill();
            }
        }
    }
    
    private void executeSkill() {
        if (mob.asEntity().m_9236_().f_46443_) return;
        
        // If neither the cached target nor the current target is alive, the method returns before
        // any damage, the end broadcast or the cooldown.
        if (cachedTarget == null || !cachedTarget.m_6084_()) {
            cachedTarget = getMobEntity().m_5448_();
            if (cachedTarget == null || !cachedTarget.m_6084_()) return;
        }
        
        int skillLevel = mob.getMobSkills().getOrDefault("seismic_magic", 1);
        // Computed as an int before widening to float: level 10 deals 800 + 200 = 1000 to each
        // entity hit.
        float damage = 800 + skillLevel * 20; // 陨石术高伤害
        double radius = 10.0;
        
        Level level = mob.asEntity().m_9236_();
        
        // 对自身周围造成伤害
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, mob.asEntity().m_20191_().m_82400_(radius),
                e -> e.m_6084_() && e != mob.asEntity())) {
            // Entities come from a level query around the mob's box widened by the 10-block
            // radius, excluding the mob and anything failing m_6084_. The area is centred on the
            // mob, not on cachedTarget.
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage,
                DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
        }
        
        // 尝试生成下落方块实体
        Constructor<FallingBlockEntity> fallingCtor = null;
        try {
            // The constructor taking a level, three coordinates and a block state is looked up by
            // reflection and made accessible. Any failure leaves fallingCtor null, which skips the
            // falling blocks while the damage and sound still happen.
            fallingCtor = FallingBlockEntity.class.getDeclaredConstructor(Level.class, double.class,
                double.class, double.class, BlockState.class);
            fallingCtor.setAccessible(true);
        } catch (Exception e) {}
        
        if (fallingCtor != null) {
            try {
                for (int i = 0; i < 5; i++) {
                    // For a random value r, the x and z offsets are (r - 0.5) * 20, so r = 0.25
                    // gives -5. The height is 30 + r * 10 above the target.
                    double ox = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    double oy = 30 + level.f_46441_.m_188500_() * 10;
                    double oz = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    FallingBlockEntity meteorite = fallingCtor.newInstance(
                        level, cachedTarget.m_20185_() + ox,
                        cachedTarget.m_20186_() + oy,
                        cachedTarget.m_20189_() + oz,
                        Blocks.f_50450_.m_49966_()
                    );
                    meteorite.f_31943_ = false;
                    meteorite.f_31942_ = 1;
                    // Each of the five blocks is added to the level separately; an exception on
                    // one abandons the rest.
                    level.m_7967_(meteorite);
                }
            } catch (Exception e) {}
        }
        
        level.m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0f, 0.3f);
        
        // 广播施法结束
        broadcastCastingState(false);
        
        // The cooldown starts now and is counted from the current f_19797_ value by the next
        // m_8036_ call.
        cooldownRemaining = cooldownTicks;
        lastCooldownTick = mob.asEntity().f_19797_;
    }
    
    
    /**
     * 广播施法状态到附近玩家
     * @param castingNow 当前是否正在施法
     */
    private void broadcastCastingState(boolean castingNow) {
        if (mob.asEntity().m_9236_().f_46443_) return;
        
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Zero when the charge starts, and 200 once it has finished or been cancelled.
            int elapsedTicks = CASTING_TIME - castingTicks;
            MobCastingStatePacket.broadcastToNearby(
                    serverLevel,
                    mob.asEntity(),
                    mob.asEntity().m_19879_(),
                    skillId,
                    elapsedTicks,
                    CASTING_TIME,
                    castingNow,
                    true,
                    MODE
            );
        }
    }
    
    private Mob getMobEntity() {
        return (Mob) mob.asEntity();
    }
    
    private boolean canAffordResources() {
        int effectiveMp = mpCost;
        
        // 应用 MP 节约技能减免
        int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
        if (mpLevel > 0) {
            float reduction = switch (mpLevel) {
                case 1 -> 0.40f; case 2 -> 0.44f; case 3 -> 0.48f;
                case 4 -> 0.52f; case 5 -> 0.56f; case 6 -> 0.60f;
                case 7 -> 0.64f; case 8 -> 0.68f; case 9 -> 0.72f;
                default -> 0.75f;
            };
            // Example: at mp_minimized_consumption level 10 or above the reduction is 0.75, so the
            // 300 MP cost requires 75 MP in hand. The floor of 1 keeps the cost from reaching
            // zero.
            effectiveMp = Math.max(1, (int)Math.ceil(effectiveMp * (1.0f - reduction)));
        }
        
        return mob.getCurrentMP() >= effectiveMp;
    }
    
    private boolean consumeResources() {
        // Passes the full mpCost and no SP.
        return MobSkillRunner.tryConsumeResources(mob, mpCost, 0);
    }
}
