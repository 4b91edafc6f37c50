/*
 * Defines a frog-race monster that can leap at its target and play a shooting clip for the poison
 * synthesis skill. The class and its nested LeapGoal share state: leapCooldown is counted down
 * each tick in m_8119_, read by LeapGoal.m_8036_ and reset by LeapGoal.m_8041_. attackAnimTicks
 * and currentAttackAnimation are set by triggerAttackAnimation or by a leap start, read by
 * predicate to choose a clip, and when the countdown reaches zero DATA_ANIMATION is set back to 0.
 * A leap runs in order: m_8036_ stores the target position, m_8056_ launches toward it, m_8037_
 * steers and pulls down each tick, and m_8041_ starts the cooldown.
 */
package com.aldeto.mod.core.entity.frogs;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;

import java.util.EnumSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * 青蛙（Elroe Frog）— 蛙系：
 *   1. 跳跃 (Leap)   — 朝记忆的目标位置飞扑
 *   2. 剧毒合成 (Poison Synthesis) — 播放射击攻击动画
 */
public class ElroeFrog extends GenericAldetoMonster {

    /**
     * predicate compares currentAttackAnimation to these constants by reference, so only these
     * exact instances select an attack clip.
     */
    private static final RawAnimation ATTACK_SHOOT = RawAnimation.begin().thenPlay("attack.shoot");
    private static final RawAnimation LEAP         = RawAnimation.begin().thenPlay("move.leap");

    /**
     * Ticks before the next leap may start. It is counted down in m_8119_, saved as "LeapCD", and
     * set to 40–59 by LeapGoal.m_8041_.
     */
    private int leapCooldown = 0;

    public ElroeFrog(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
        m_6210_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 65.0D)
                .m_22268_(Attributes.f_22281_, 3.5D)
                .m_22268_(Attributes.f_22279_, 0.18D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    /**
     * 10 levels at 20 skill points each gives 10 × 20 = 200, matching the cap.
     */
    @Override public int getMaxLevel() { return 10; }
    @Override public int getSkillPointsPerLevel() { return 20; }
    @Override public int getMaxSkillPointsCap() { return 200; }
    @Override public String getMobEvolutionId() { return FrogEvolution.ELROE_FROG.getId(); }
    @Override public String getMobRaceId() { return "frog"; }

    public int getFrogLevel() { return getMobLevel(); }
    public void setFrogLevel(int level) {
        setMobLevel(level);
        m_6210_();
    }

    @Override protected void onSpawned(ServerLevelAccessor level) {}

    /**
     * LeapGoal sits at 3, ahead of MeleeAttackGoal at 4. While a leap holds the MOVE, JUMP and
     * LOOK flags, the melee goal waits, and once the cooldown is set it takes over.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new LeapGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        String key = skillId + ":" + modeIndex;
        if ("poison_synthesis:1".equals(key)) {
            f_19804_.m_135381_(DATA_ANIMATION, 1);
            attackAnimTicks = 15;
            currentAttackAnimation = ATTACK_SHOOT;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only when m_9236_().f_46443_ is false.
        if (!m_9236_().f_46443_) {
            // Every skill cooldown above zero drops by one per tick, so a cooldown of 20 reaches 0
            // after 20 ticks; entries already at 0 are left alone.
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }
            if (leapCooldown > 0) leapCooldown--;
            // When the clip countdown reaches 0, DATA_ANIMATION is set back to 0. After a shot (15
            // ticks) this happens on the fifteenth tick.
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
                if (attackAnimTicks <= 0) f_19804_.m_135381_(DATA_ANIMATION, 0);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("FrogLevel", getMobLevel());
        tag.m_128405_("LeapCD", leapCooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // As in the save method, the level is restored only when "FrogLevel" is present, while
        // "LeapCD" is read without such a check.
        if (tag.m_128441_("FrogLevel")) setMobLevel(tag.m_128451_("FrogLevel"));
        leapCooldown = tag.m_128451_("LeapCD");
        // The persistent-data mirror is rewritten after every load, with the frog evolution id and
        // the "frog" race string.
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", FrogEvolution.ELROE_FROG.getId());
        getPersistentData().m_128359_("KumoRace", "frog");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single GeckoLib controller with a 3-tick transition; predicate decides the clip each
        // time it is asked.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeFrog> state) {
        // A leap sets attackAnimTicks and currentAttackAnimation to LEAP, so the leap clip plays
        // for its duration just as the shoot clip does after a shot.
        if (attackAnimTicks > 0) {
            if (currentAttackAnimation == ATTACK_SHOOT || currentAttackAnimation == LEAP) {
                return state.setAndContinue(currentAttackAnimation);
            }
        }
        // Without an active attack clip, a limb swing above 0.01 counts as walking even when
        // isMoving() is false, so the walk clip starts on small motion.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f)
            return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215690_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_215693_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215691_; }
    @Override protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(SoundEvents.f_215696_, 0.15F, 1.0F);
    }

    /** 跳跃技能 — 朝记忆的目标位置飞扑，持续 15 tick */
    static class LeapGoal extends Goal {
        /**
         * The frog this goal drives; the goal reads and writes its leapCooldown, attackAnimTicks
         * and currentAttackAnimation directly.
         */
        private final ElroeFrog mob;
        /**
         * 0 means no leap in progress. m_8056_ sets it to 1, each m_8037_ adds one, and m_8045_
         * stops the goal at 15.
         */
        private int leapTick = 0;
        private static final int LEAP_DURATION = 15;
        /**
         * Filled in by m_8036_. A value equal to Vec3.f_82478_ is treated as no target by m_8056_
         * and m_8037_.
         */
        private Vec3 leapTargetPos = Vec3.f_82478_;
        /**
         * Reset at each start check, so a leap aims only at the position of a living target.
         */
        private boolean hasStoredTarget = false;

        public LeapGoal(ElroeFrog mob) {
            this.mob = mob;
            // Claiming MOVE, JUMP and LOOK keeps goals that use those flags from running during
            // the 15-tick leap.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // A leap can start only when the cooldown is over, at least one yellow SP is available
            // and m_20096_() holds.
            if (mob.leapCooldown > 0) return false;
            if (mob.currentSPYellow < 1) return false;
            if (!mob.m_20096_()) return false;
            hasStoredTarget = false;
            LivingEntity target = mob.m_5448_();
            // The target position is captured once here. The leap then aims at that fixed point
            // rather than following the target's later movement.
            if (target != null && target.m_6084_()) {
                leapTargetPos = target.m_20182_();
                hasStoredTarget = true;
            }
            if (!hasStoredTarget) return false;
            double dist = mob.m_20182_().m_82554_(leapTargetPos);
            // The range is exclusive at 2.5 and inclusive at 8.0: a target 2.5 away is too close,
            // one 8.0 away still qualifies.
            return dist > 2.5 && dist <= 8.0;
        }

        @Override
        public boolean m_8045_() {
            // Starting from 1, leapTick takes 14 increments to reach 15, so the leap lasts at most
            // 14 m_8037_ calls. It ends sooner if m_6084_() turns false.
            return leapTick > 0 && leapTick < LEAP_DURATION && mob.m_6084_();
        }

        @Override
        public void m_8056_() {
            leapTick = 1;
            // If the SP cost cannot be paid, m_8041_ sets leapTick to 0, so m_8045_ fails at once;
            // the cooldown is still applied.
            if (!mob.consumeMobSP(1)) { this.m_8041_(); return; }

            if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
                Vec3 mobPos = mob.m_20182_();
                double dx = leapTargetPos.f_82479_ - mobPos.f_82479_;
                double dy = leapTargetPos.f_82480_ - mobPos.f_82480_;
                double dz = leapTargetPos.f_82481_ - mobPos.f_82481_;
                double horizontalDist = Math.sqrt(dx * dx + dz * dz);

                // Power rises 0.02 per level. At level 10, power is 0.7 and vertical speed is 0.7
                // × 0.8 + 0.2 = 0.76. A target 3 blocks away horizontally gives horizontal speed
                // 0.7 × min(3 / 4, 1) = 0.525, and any target 4 or more blocks away gets the full
                // 0.7.
                double leapPower = 0.5 + mob.getMobLevel() * 0.02;
                float horizontalSpeed = (float)(leapPower * Math.min(horizontalDist / 4.0, 1.0));
                float verticalSpeed = (float)(leapPower * 0.8 + 0.2);

                // With the target almost straight above or below, no direction can be formed, so
                // velocity is left unchanged; the clip and sound below still play.
                if (horizontalDist > 0.001) {
                    double normX = dx / horizontalDist;
                    double normZ = dz / horizontalDist;
                    mob.m_20334_(normX * horizontalSpeed, verticalSpeed, normZ * horizontalSpeed);
                }
                // The leap reuses the attack-clip channel: the clip timer equals LEAP_DURATION, so
                // m_8119_ resets the flag about when the goal ends.
                mob.f_19804_.m_135381_(ElroeFrog.DATA_ANIMATION, 1);
                mob.attackAnimTicks = LEAP_DURATION;
                mob.currentAttackAnimation = ElroeFrog.LEAP;
                mob.m_5496_(SoundEvents.f_215696_, 0.5F, 1.2F);
            } else {
                this.m_8041_();
            }
        }

        @Override
        public void m_8037_() {
            leapTick++;
            // Each tick the frog turns toward the stored point at up to 30 per tick on both look
            // axes.
            if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
                mob.m_21563_().m_24950_(leapTargetPos.f_82479_, leapTargetPos.f_82480_, leapTargetPos.f_82481_, 30.0F, 30.0F);
            }
            // Adds 0.04 downward per tick while vertical speed is above -0.5. From 0.76 up, 14
            // ticks add 0.56 of extra pull on top of whatever other vertical change occurs.
            if (mob.m_20184_().f_82480_ > -0.5) {
                mob.m_20256_(mob.m_20184_().m_82520_(0.0, -0.04, 0.0));
            }
        }

        @Override
        public void m_8041_() {
            leapTick = 0;
            // The cooldown is 40 plus m_188503_(20), giving 40–59 ticks. It is also set when a
            // start is cancelled, so a failed leap still waits before the next try.
            mob.leapCooldown = 40 + mob.m_217043_().m_188503_(20);
        }
    }
}
