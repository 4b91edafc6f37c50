/*
 * A level-scaled monster that fights by pouncing at its target and playing a shooting animation
 * when a skill fires, and that heads for lava once its health falls to 30% or less. Server-side
 * ticking counts down skill, leap and search cooldowns and clears the synced shooting and leaping
 * flags when their timers run out; the animation predicate reads those flags on each side to
 * choose a clip. LavaEscapeGoal and LeapGoal share the mob's fields: the chosen lava position, the
 * search cooldown, the leap cooldown and the leap animation timer. Level and leap cooldown are
 * saved to NBT, and loading also copies level, evolution id and race into persistent data.
 */
package com.aldeto.mod.core.entity.frogs;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * 利弱蛙（Elroe Geafrog）
 *
 * 技能 poison_synthesis 模式 1 触发喷射动画。
 *
 * 被动：逃生本能 — 生命<30%向岩浆跳去
 */
public class ElroeGeafrog extends GenericAldetoMonster {

    // ═══════════════════════════════════════════════════════════════
    // 动画
    // ═══════════════════════════════════════════════════════════════

    private static final RawAnimation ATTACK_SHOOT = RawAnimation.begin().thenPlay("attack.shoot");
    /**
     * Raw clip used both by the animation predicate while DATA_LEAPING is set and as the current
     * attack animation that LeapGoal assigns when a pounce starts.
     */
    private static final RawAnimation LEAP = RawAnimation.begin().thenPlay("move.leap");

    // ═══════════════════════════════════════════════════════════════
    // 同步数据
    // ═══════════════════════════════════════════════════════════════

    private static final EntityDataAccessor<Boolean> DATA_SHOOTING = SynchedEntityData.m_135353_(ElroeGeafrog.class, EntityDataSerializers.f_135035_);
    /**
     * Both flags are registered in m_8097_ with false and are written only under the same side
     * check that guards setShooting and the countdowns in m_8119_.
     */
    private static final EntityDataAccessor<Boolean> DATA_LEAPING = SynchedEntityData.m_135353_(ElroeGeafrog.class, EntityDataSerializers.f_135035_);

    /**
     * Remaining ticks before the matching synced flag is cleared: setShooting sets the shoot timer
     * to 15 and LeapGoal sets the leap timer to LEAP_DURATION.
     */
    private int shootAnimTicks = 0;
    private int leapAnimTicks = 0;

    // ═══════════════════════════════════════════════════════════════
    // 蛙族特有状态
    // ═══════════════════════════════════════════════════════════════

    private int leapCooldown = 0;

    // 岩浆搜索 CD 与目标岩浆位置
    private int lavaSearchCooldown = 0;
    /**
     * Block the escape goal is walking to; null means none is chosen, and the goal clears it on
     * arrival or when it is 50 or more blocks away.
     */
    private BlockPos targetLavaPos = null;

    /**
     * Sets the inherited field f_21364_ to 18 and calls m_6210_, which setGeafrogLevel repeats
     * after each level change.
     */
    public ElroeGeafrog(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
        this.m_6210_();
    }

    // ═══════════════════════════════════════════════════════════════
    // 属性
    // ═══════════════════════════════════════════════════════════════

    public static AttributeSupplier.Builder createAttributes() {
        // Builds on the Monster attribute base and overrides six values; the first sets the
        // 80-point figure that isLowHealth divides by, so 24 health or less counts as low.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22281_, 6.4)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 11.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    // ═══════════════════════════════════════════════════════════════
    // 基础抽象实现
    // ═══════════════════════════════════════════════════════════════

    @Override public int getMaxLevel() { return 20; }
    /**
     * Points gained per level; with a cap of 400 the gain stops mattering after 20 levels, which
     * matches getMaxLevel.
     */
    @Override public int getSkillPointsPerLevel() { return 20; }
    @Override public int getMaxSkillPointsCap() { return 400; }

    /**
     * The evolution id and race returned here are the same values m_7378_ copies into persistent
     * data after loading.
     */
    @Override public String getMobEvolutionId() { return FrogEvolution.ELROE_GEAFROG.getId(); }
    @Override public String getMobRaceId() { return "frog"; }

    // ═══════════════════════════════════════════════════════════════
    // 等级
    // ═══════════════════════════════════════════════════════════════

    public int getGeafrogLevel() { return this.getMobLevel(); }

    /**
     * Changes the level through the base class, then calls m_6210_ again as the constructor does.
     */
    public void setGeafrogLevel(int level) {
        this.setMobLevel(level);
        this.m_6210_();
    }

    // ═══════════════════════════════════════════════════════════════
    // 岩浆游泳白名单
    // ═══════════════════════════════════════════════════════════════

    @Override
    public boolean canSwimInFluidType(FluidType type) {
        // Adds the lava fluid type to whatever the parent class already allows, so the escape goal
        // can lead the mob into lava without it being barred.
        return type == ForgeMod.LAVA_TYPE.get() || super.canSwimInFluidType(type);
    }

    // ═══════════════════════════════════════════════════════════════
    // 同步数据定义
    // ═══════════════════════════════════════════════════════════════

    @Override
    protected void m_8097_() {
        // The parent's synced entries must be defined first; the two flags then start false so the
        // predicate begins on walk or idle.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SHOOTING, false);
        this.f_19804_.m_135372_(DATA_LEAPING, false);
    }

    // ═══════════════════════════════════════════════════════════════
    // 生成钩子
    // ═══════════════════════════════════════════════════════════════

    @Override protected void onSpawned(ServerLevelAccessor level) {}

    // ═══════════════════════════════════════════════════════════════
    // AI 目标
    // ═══════════════════════════════════════════════════════════════

    @Override
    protected void m_8099_() {
        // 优先级 0：浮水
        this.f_21345_.m_25352_(0, new FloatGoal(this));

        // 优先级 1：生命<30% 向岩浆跳跃（存活本能）
        this.f_21345_.m_25352_(1, new LavaEscapeGoal(this));

        // 优先级 2：通用技能分发
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));

        // 优先级 3：跳跃扑向目标
        this.f_21345_.m_25352_(3, new LeapGoal(this));

        // 优先级 4：近战攻击
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0, true));

        // 优先级 5-7：游荡、凝视、环顾
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        // Look and wander goals sit at the lowest priorities, so any of the combat or escape goals
        // above can take over from them.
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        // Target selection: retaliate against whatever hurt the mob first, otherwise pick the
        // nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ═══════════════════════════════════════════════════════════════
    // 技能触发钩子
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Skill id and mode are joined as "id:mode"; only poison_synthesis in mode 1 starts the
        // shooting clip, and every other key is ignored.
        String key = skillId + ":" + modeIndex;
        if ("poison_synthesis:1".equals(key)) {
            setShooting(true);
        }
    }

    public void setShooting(boolean shooting) {
        // Only the side that passes this check writes the flag, so the value reaches the other
        // side through entity data sync; a false argument clears the flag without touching the
        // timer.
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_SHOOTING, shooting);
            if (shooting) this.shootAnimTicks = 15;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Tick
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void m_8119_() {
        // Runs the parent tick first, then does the countdowns below only behind the same side
        // check used in setShooting.
        super.m_8119_();

        if (!m_9236_().f_46443_) {
            // 技能冷却递减
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                // Each skill cooldown drops by one per tick and stops at zero; entries are changed
                // in place through setValue while the map is iterated.
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }

            if (leapCooldown > 0) leapCooldown--;
            // The search cooldown only gates new lava searches in LavaEscapeGoal; a target chosen
            // earlier is still followed while it counts down.
            if (lavaSearchCooldown > 0) lavaSearchCooldown--;

            // 动画时间递减
            if (shootAnimTicks > 0) {
                // Example: setShooting gives 15 ticks, so the flag is cleared on the 15th tick
                // after it was set, ending the shoot clip.
                shootAnimTicks--;
                if (shootAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_SHOOTING, false);
                }
            }
            if (leapAnimTicks > 0) {
                leapAnimTicks--;
                if (leapAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_LEAPING, false);
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 辅助方法
    // ═══════════════════════════════════════════════════════════════

    private boolean isLowHealth() {
        // Current health divided by max health; with 80 max health the mob counts as low at 24
        // health or less.
        return this.m_21223_() / this.m_21233_() <= 0.3f;
    }

    /**
     * Scans a box reaching 32 blocks out on each horizontal axis and 8 blocks up and down, clipped
     * to the level's height range, for lava-like target blocks.
     */
    private Optional<BlockPos> findNearestLava() {
        BlockPos current = this.m_20183_();
        int searchRadius = 32;
        int minY = m_9236_().m_141937_();
        int maxY = m_9236_().m_151558_();

        // Keeps positions whose block passes the m_60713_ check and whose block below passes the
        // m_280296_ check, copies each position before it is kept because the stream may reuse one
        // mutable position, and sorts by squared distance so the nearest one is returned.
        List<BlockPos> lavaPositions = BlockPos.m_121990_(
                        current.m_7918_(-searchRadius, -8, -searchRadius),
                        current.m_7918_(searchRadius, 8, searchRadius))
                .filter(pos -> pos.m_123342_() >= minY && pos.m_123342_() < maxY)
                .filter(pos -> m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_))
                .map(BlockPos::new)
                .filter(pos -> m_9236_().m_8055_(pos.m_7495_()).m_280296_())
                .sorted(Comparator.comparingDouble(pos -> pos.m_123331_(current)))
                .limit(5)
                .toList();

        // An empty Optional means no match was found within the box, and LavaEscapeGoal then
        // returns false.
        return lavaPositions.isEmpty() ? Optional.empty() : Optional.of(lavaPositions.get(0));
    }

    // ═══════════════════════════════════════════════════════════════
    // 存档
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only level and leap cooldown are written; the shoot and leap animation timers and the
        // lava target start over after a reload.
        super.m_7380_(tag);
        tag.m_128405_("GeafrogLevel", getMobLevel());
        tag.m_128405_("LeapCD", leapCooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Level is restored only when the key exists, while a missing LeapCD key reads as 0, so
        // older saves start with the leap ready.
        if (tag.m_128441_("GeafrogLevel")) setMobLevel(tag.m_128451_("GeafrogLevel"));
        leapCooldown = tag.m_128451_("LeapCD");
        // After every load the current level, evolution id and race are copied into persistent
        // data under the Kumo keys, overwriting older values.
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", FrogEvolution.ELROE_GEAFROG.getId());
        getPersistentData().m_128359_("KumoRace", "frog");
    }

    // ═══════════════════════════════════════════════════════════════
    // 动画控制器
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 3-tick transition, driven each frame by the predicate below.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    /**
     * Picks a clip in strict priority: shooting, then leaping, then walking when moving or with
     * limb swing above 0.01, else idle; WALK and IDLE come from the parent class.
     */
    private PlayState predicate(AnimationState<ElroeGeafrog> state) {
        if (this.f_19804_.m_135370_(DATA_SHOOTING)) {
            return state.setAndContinue(ATTACK_SHOOT);
        }
        // Boolean.TRUE.equals treats a missing or null flag value as false rather than failing on
        // unboxing.
        if (Boolean.TRUE.equals(this.f_19804_.m_135370_(DATA_LEAPING))) {
            return state.setAndContinue(LEAP);
        }
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    /**
     * Returns the cache held by the parent class, which GeckoLib uses for this instance's
     * animation state.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // ═══════════════════════════════════════════════════════════════
    // 音效
    // ═══════════════════════════════════════════════════════════════

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_215690_; }
    /**
     * Hurt, death and step sounds use fixed SoundEvents; the step sound is played at volume 0.15
     * and pitch 1.0.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_215693_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_215691_; }
    @Override
    protected void m_7355_(BlockPos pos, BlockState block) { this.m_5496_(SoundEvents.f_215696_, 0.15f, 1.0f); }

    // ═══════════════════════════════════════════════════════════════
    // 内部 Goal 类
    // ═══════════════════════════════════════════════════════════════

    /**
     * 生命<30% 向岩浆跳跃 Goal
     */
    static class LavaEscapeGoal extends Goal {
        /**
         * Priority-1 goal holding MOVE, JUMP and LOOK, so while it runs it blocks LeapGoal, which
         * needs the same flags.
         */
        private final ElroeGeafrog mob;
        private static final double LAVA_APPROACH_DISTANCE = 2.0;
        private static final int LAVA_SEARCH_COOLDOWN = 100;

        public LavaEscapeGoal(ElroeGeafrog mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        /**
         * Example: a target 1.5 blocks from the mob's position to the block centre does not start
         * the goal, 10 blocks does, and 60 blocks drops the target so a new search can run.
         */
        @Override
        public boolean m_8036_() {
            if (!mob.isLowHealth()) return false;
            // A chosen lava target is kept while it is under 50 blocks away, and the goal then
            // starts only beyond 2 blocks. A target 50 or more blocks away is dropped.
            if (mob.targetLavaPos != null) {
                double dist = mob.m_20182_().m_82554_(Vec3.m_82512_(mob.targetLavaPos));
                if (dist < 50.0) return dist > LAVA_APPROACH_DISTANCE;
                mob.targetLavaPos = null;
            }
            // The 100-tick search cooldown is set only when a search finds a position.
            if (mob.lavaSearchCooldown > 0) return false;
            Optional<BlockPos> lava = mob.findNearestLava();
            if (lava.isPresent()) {
                mob.targetLavaPos = lava.get();
                mob.lavaSearchCooldown = LAVA_SEARCH_COOLDOWN;
                return true;
            }
            return false;
        }

        @Override
        public boolean m_8045_() {
            // Stops once the target is cleared, once the mob is within 2 blocks of it, or once
            // health rises above 30%.
            if (mob.targetLavaPos == null) return false;
            double dist = mob.m_20182_().m_82554_(Vec3.m_82512_(mob.targetLavaPos));
            return dist > LAVA_APPROACH_DISTANCE && mob.isLowHealth();
        }

        @Override
        public void m_8056_() {
            if (mob.targetLavaPos != null) {
                // Moves toward the target block's corner coordinates at speed 1.2, while distance
                // checks use the block centre.
                mob.f_21344_.m_26519_(mob.targetLavaPos.m_123341_(), mob.targetLavaPos.m_123342_(), mob.targetLavaPos.m_123343_(), 1.2);
            }
        }

        @Override
        public void m_8037_() {
            if (mob.targetLavaPos == null) { m_8041_(); return; }
            // Reissues the path every tick so a blocked or finished path is retried toward the
            // same block.
            mob.f_21344_.m_26519_(mob.targetLavaPos.m_123341_(), mob.targetLavaPos.m_123342_(), mob.targetLavaPos.m_123343_(), 1.2);
            double dist = mob.m_20182_().m_82554_(Vec3.m_82512_(mob.targetLavaPos));
            if (dist <= LAVA_APPROACH_DISTANCE) {
                // On arrival, a grounded mob keeps its horizontal velocity and gets an upward
                // velocity of 0.6 to hop in; an airborne mob just drops the target.
                if (mob.m_20096_()) {
                    mob.m_20334_(mob.m_20184_().f_82479_, 0.6, mob.m_20184_().f_82481_);
                    mob.m_5496_(SoundEvents.f_215696_, 0.5f, 1.2f);
                }
                mob.targetLavaPos = null;
                m_8041_();
            }
        }

        /**
         * Stops navigation; it is called here and from the goal's own tick when the target is
         * reached or missing.
         */
        @Override
        public void m_8041_() {
            mob.f_21344_.m_26573_();
        }
    }

    /**
     * 跳跃扑向目标
     * 条件：非低血量 + 有目标 + 有SP + 不在冷却
     * 消耗SP，向锁定的目标位置跳跃
     */
    static class LeapGoal extends Goal {
        /**
         * Priority-3 pounce: locks the target's position at start, launches the mob toward it and
         * runs until leapTick reaches LEAP_DURATION.
         */
        private final ElroeGeafrog mob;
        private int leapTick = 0;
        private static final int LEAP_DURATION = 15;

        // 锁定目标位置（跳跃开始时固定，不随目标移动）
        private Vec3 leapTargetPos = Vec3.f_82478_;
        private boolean hasStoredTarget = false;

        public LeapGoal(ElroeGeafrog mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        /**
         * Requires a zero leap cooldown, at least one yellow SP, standing on the ground and health
         * above 30%, so it never runs alongside the lava escape.
         */
        @Override
        public boolean m_8036_() {
            if (mob.leapCooldown > 0) return false;
            if (mob.currentSPYellow < 1) return false;
            if (!mob.m_20096_()) return false;  // 必须在地面
            if (mob.isLowHealth()) return false;  // 低血量时不跳（优先岩浆逃生）

            // Only a living target stores a position; a stale one from an earlier check is cleared.
            hasStoredTarget = false;
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_6084_()) {
                leapTargetPos = target.m_20182_();
                hasStoredTarget = true;
            }

            if (!hasStoredTarget) return false;

            // Only targets more than 2.5 and at most 10 blocks away are pounced at; closer ones
            // are left to the melee goal.
            double dist = mob.m_20182_().m_82554_(leapTargetPos);
            return dist > 2.5 && dist <= 10.0;
        }

        @Override
        public boolean m_8045_() {
            // leapTick is set to 1 at start and increased each tick, so the goal runs until it
            // reaches 15; an aborted start resets it to 0 and ends the goal at once.
            return leapTick > 0 && leapTick < LEAP_DURATION && mob.m_6084_();
        }

        @Override
        public void m_8056_() {
            leapTick = 1;  // 直接从1开始（immediate跳跃，不需要蓄力）
            // Spends one SP; on failure, or with no stored target, m_8041_ is called directly,
            // which also sets the leap cooldown.
            if (!mob.consumeMobSP(1)) { m_8041_(); return; }
            if (!hasStoredTarget || leapTargetPos.equals(Vec3.f_82478_)) { m_8041_(); return; }

            Vec3 mobPos = mob.m_20182_();
            double dx = leapTargetPos.f_82479_ - mobPos.f_82479_;
            double dy = leapTargetPos.f_82480_ - mobPos.f_82480_;
            double dz = leapTargetPos.f_82481_ - mobPos.f_82481_;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            // Example at level 0 and 2 blocks away horizontally: power 0.6, horizontal 0.6 × 0.5 =
            // 0.3, vertical 0.73; at level 20 and 8 blocks: power 1.1, horizontal 1.1, vertical
            // 1.13.
            double leapPower = 0.6 + mob.getMobLevel() * 0.025;
            float horizontalSpeed = (float) (leapPower * Math.min(horizontalDist / 4.0, 1.0));
            float verticalSpeed = (float) (leapPower * 0.8 + 0.25);

            // When the target is directly above or below, no velocity is applied, but the flags,
            // timers and sound below still run.
            if (horizontalDist > 0.001) {
                double normX = dx / horizontalDist;
                double normZ = dz / horizontalDist;
                mob.m_20334_(normX * horizontalSpeed, verticalSpeed, normZ * horizontalSpeed);
            }

            // Sets the parent's animation index and attack timers along with DATA_LEAPING; m_8119_
            // clears the leaping flag when leapAnimTicks runs out.
            mob.f_19804_.m_135381_(DATA_ANIMATION, 1);
            mob.f_19804_.m_135381_(DATA_LEAPING, true);
            mob.leapAnimTicks = LEAP_DURATION;
            mob.attackAnimTicks = LEAP_DURATION;
            mob.currentAttackAnimation = LEAP;
            mob.m_5496_(SoundEvents.f_215696_, 0.5f, 1.2f);
        }

        @Override
        public void m_8037_() {
            leapTick++;
            if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
                // Keeps the head turned toward the locked position rather than the live target,
                // which may have moved since the jump.
                mob.m_21563_().m_24950_(leapTargetPos.f_82479_, leapTargetPos.f_82480_, leapTargetPos.f_82481_, 30.0f, 30.0f);
            }
            // Adds 0.04 of extra downward velocity per tick until the fall speed reaches 0.5,
            // shortening the arc.
            if (mob.m_20184_().f_82480_ > -0.5) {
                mob.m_20256_(mob.m_20184_().m_82520_(0, -0.04, 0));
            }
        }

        @Override
        public void m_8041_() {
            leapTick = 0;
            // Every stop, including an aborted start, rolls a new cooldown of 35 to 49 ticks and
            // clears the locked target so the next start must find a living target again.
            mob.leapCooldown = 35 + mob.m_217043_().m_188503_(15);
            mob.f_19804_.m_135381_(DATA_LEAPING, false);
            hasStoredTarget = false;
            leapTargetPos = Vec3.f_82478_;
        }
    }
}
