/*
 * A flying bee monster built on GenericAldetoMonster. Its level limits and evolution id come from
 * BeeEvolution.HIGH_FINJICOTE. Its goals, BeeAttackGoal and FlyRandomGoal, steer it through
 * FlyingMoveControl, which turns each move request into a direct velocity. On natural or
 * chunk-generation spawns it rolls a level and may add up to three Finjicote followers. The
 * attackAnimTicks counter is shared: m_7327_ sets it on a landed hit, the guarded tick block
 * counts it down, and the GeckoLib predicate plays ATTACK while it or the synced DATA_ANIMATION
 * value is positive.
 */
package com.aldeto.mod.core.entity.bees;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.data.MobRegistry;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * High Finjicote - 上位苍蜂
 *
 * 特性: 飞行、近战攻击，自然生成时带领普通苍蜂伴生
 * 在迷宫维度中生成时获得夜视
 */
public class HighFinjicote extends GenericAldetoMonster {

    // 动画定义
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    /**
     * Unlike IDLE and WALK this is queued with thenPlay rather than thenLoop, so the swing is not
     * set to repeat.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");

    /**
     * Set to ATTACK_ANIMATION_DURATION when m_7327_ lands a hit and lowered by one per call of the
     * guarded block in m_8119_; animationPredicate shows ATTACK while it is above zero.
     */
    private int attackAnimTicks = 0;
    /**
     * Compared by reference (==) against m_46472_() in onSpawned and m_6518_ to grant night_vision
     * only in the aldeto:the_great_elroe_labyrinth dimension.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    public HighFinjicote(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 25; // 上位苍蜂有更多experience
        this.m_20242_(true); // 不受重力影响
        this.f_21342_ = new FlyingMoveControl(this);
        // FlyingMoveControl is installed before this final m_6210_ call, and the same call is
        // repeated by setHighFinjicoteLevel after a level change.
        this.m_6210_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 50.0D) // 上位苍蜂有更高生命
                .m_22268_(Attributes.f_22281_, 4.0D) // 攻击伤害
                .m_22268_(Attributes.f_22279_, 0.3D) // 移动速度与飞行速度
                .m_22268_(Attributes.f_22277_, 20.0D) // 跟随范围
                .m_22268_(Attributes.f_22284_, 4.0D) // 护甲
                .m_22268_(Attributes.f_22278_, 0.2D); // 击退抗性
    }

    // ======== 基类配置 ========

    @Override
    public int getMaxLevel() {
        return BeeEvolution.HIGH_FINJICOTE.getMaxLevel();
    }

    @Override
    public int getSkillPointsPerLevel() {
        return BeeEvolution.HIGH_FINJICOTE.getSkillPointsPerLevel();
    }

    @Override
    public int getMaxSkillPointsCap() {
        // The cap is derived rather than configured, e.g. a max level of 30 with 2 points per
        // level gives 60.
        return getMaxLevel() * getSkillPointsPerLevel();
    }

    @Override
    public String getMobEvolutionId() {
        return BeeEvolution.HIGH_FINJICOTE.getId();
    }

    @Override
    public String getMobRaceId() {
        // The same "bee" string is also written as KumoRace into persistent data when the entity
        // is loaded.
        return "bee";
    }

    // ======== 等级系统 ========

    public int getHighFinjicoteLevel() {
        return getMobLevel();
    }

    public void setHighFinjicoteLevel(int level) {
        // Stores the level through the base setter, then repeats the m_6210_ call the constructor
        // ends with.
        this.setMobLevel(level);
        this.m_6210_();
    }

    @Override
    protected void onSpawned(ServerLevelAccessor level) {
        // mobSkills.put with the same key and value is repeated in m_6518_, so running both paths
        // still leaves a single night_vision entry at level 1.
        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            this.mobSkills.put("night_vision", 1);
        }
    }

    // ======== AI大脑系统：飞行与攻击 ========

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this)); // 在水中上浮
        // The skill goal sits above the melee goal, so when both want to run it wins.
        // BeeAttackGoal and FlyRandomGoal both claim the MOVE flag, and FlyRandomGoal also refuses
        // to start while a target exists.
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this)); // 主技能
        this.f_21345_.m_25352_(3, new BeeAttackGoal(this, 1.0D, true)); // 飞行近战攻击
        this.f_21345_.m_25352_(4, new FlyRandomGoal(this, 0.8D)); // 随机在空中游荡
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F)); // 观察玩家
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this)); // 随机看向四周

        // Retaliation is registered before the player scan, so an attacker is preferred over the
        // nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this)); // 还击反击
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true)); // 扫描并追踪玩家
    }

    // ======== 核心 Tick 与属性更新 ========

    @Override
    public void m_8119_() {
        // The base logic runs first; the block below only adds countdowns, healing and the height
        // limit.
        super.m_8119_();

        if (!this.m_9236_().m_5776_()) {
            // 技能冷却
            for (var entry : skillCooldowns.entrySet()) {
                // Each positive cooldown drops by one per call and stops at zero, so no entry goes
                // negative.
                if (entry.getValue() > 0) {
                    entry.setValue(entry.getValue() - 1);
                }
            }

            // 攻击动画冷却
            if (attackAnimTicks > 0) attackAnimTicks--;

            // 缓慢恢复生命值
            if (this.f_19797_ % 200 == 0) {
                // Applied only on calls where f_19797_ is a multiple of 200, so healing is one
                // point per 200 counts of that value.
                this.m_5634_(1.0F);
            }

            // 无目标时禁止飞到地表上方 20 格以上
            if (this.m_5448_() == null) {
                // The ceiling follows the MOTION_BLOCKING height of the column under the floored
                // position, e.g. ground at 64 gives a limit of 84; at Y 85 the vertical speed is
                // forced to -0.5 and the horizontal speed is kept.
                int groundY = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(m_20185_()), (int) Math.floor(m_20189_()));
                double maxFlyY = groundY + 20;
                if (this.m_20186_() > maxFlyY) {
                    this.m_20334_(this.m_20184_().f_82479_, -0.5, this.m_20184_().f_82481_);
                }
            }
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The bonus hit, the animation counter and the synced duration all depend on this base
        // call returning true, so a missed or blocked swing triggers none of them.
        boolean hurt = super.m_7327_(target);
        if (hurt) {
            // The synced flag lets clients play the swing as well.
            attackAnimTicks = ATTACK_ANIMATION_DURATION;
            setAttackAnimationDuration(ATTACK_ANIMATION_DURATION);
        }
        if (hurt && target instanceof LivingEntity livingTarget) {
            // 命中后额外造成一次伤害
            livingTarget.f_19802_ = 0;
            livingTarget.m_6469_(m_269291_().m_269333_(this), this.getStatAttack() / 5.0F);
        }
        return hurt;
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        // Always false, whatever the fall distance or source.
        return false; // 飞行无摔落伤害
    }

    // ======== 飞行专用寻路导航 ========

    @Override
    protected PathNavigation m_6037_(Level level) {
        // A FlyingPathNavigation replaces the default navigation, with three flags set before it
        // is returned.
        FlyingPathNavigation flyingPathNav = new FlyingPathNavigation(this, level);
        flyingPathNav.m_26440_(false);
        flyingPathNav.m_7008_(true);
        flyingPathNav.m_26443_(true);
        return flyingPathNav;
    }

    // ======== 生成与生成伴生蜂 ========

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                   MobSpawnType spawnType, @javax.annotation.Nullable SpawnGroupData spawnGroupData,
                                   @javax.annotation.Nullable CompoundTag tag) {
        // Base spawn setup runs first, and its returned group data is what this method passes back
        // at the end.
        spawnGroupData = super.m_6518_(level, difficulty, spawnType, spawnGroupData, tag);

        // The level is 5 plus m_188503_(getMaxLevel() - 5), and the same value later seeds every
        // follower's level.
        int randomLevel = 5 + level.m_213780_().m_188503_(this.getMaxLevel() - 5);
        this.setMobLevel(randomLevel);

        this.loadMobSkillsFromConfig();

        // Health, MP and both SP pools are filled after setMobLevel and loadMobSkillsFromConfig,
        // so a new mob starts at whatever maxima those calls leave.
        this.m_21153_(this.m_21233_());
        this.currentMP = this.getMaxMP();
        this.currentSPYellow = this.getMaxSPYellow();
        this.currentSPRed = this.getMaxSPRed();

        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            this.mobSkills.put("night_vision", 1);
        }

        // 自然生成时，在周围安全位置最多生成 3 只普通苍蜂伴生
        if ((spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION)
                && level instanceof ServerLevel serverLevel) {
            // Three attempts only; an attempt with no free spot is skipped, so zero to three
            // followers appear. This runs only for NATURAL or CHUNK_GENERATION spawns into a
            // ServerLevel.
            for (int i = 0; i < 3; i++) {
                // The random value is centred on 0.5 and scaled by 6, e.g. 0.9 gives an offset of
                // 2.4 blocks.
                double offsetX = (level.m_213780_().m_188500_() - 0.5D) * 6.0D;
                double offsetZ = (level.m_213780_().m_188500_() - 0.5D) * 6.0D;
                double spawnX = this.m_20185_() + offsetX;
                // Followers start at the leader's height; findSafeSpawnAbove only searches upward
                // from here.
                double spawnY = this.m_20186_();
                double spawnZ = this.m_20189_() + offsetZ;

                Vec3 spawnPos = findSafeSpawnAbove(serverLevel, spawnX, spawnY, spawnZ);
                if (spawnPos != null) {
                    Finjicote bee = new Finjicote(
                            (EntityType<? extends Monster>) MobRegistry.FINJICOTE.get(), serverLevel);
                    bee.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

                    // The follower level is the leader level minus 2 minus m_188503_(3), floored
                    // at 1. For example, a leader at 7 with a draw of 2 gives 3, and a leader at 5
                    // with a draw of 2 would give 1.
                    int followerLevel = Math.max(1, randomLevel - 2 - level.m_213780_().m_188503_(3));
                    bee.setMobLevel(followerLevel);
                    // Stats are applied before health, MP and yellow SP are read, so the follower
                    // is filled to the maxima of its new level.
                    bee.applyLevelStats(followerLevel);
                    bee.m_21153_(bee.m_21233_());
                    bee.setMobMP(bee.getMaxMP());
                    bee.setMobSPYellow(bee.getMaxSPYellow());

                    // A follower is added to the world only after its position, level and pools
                    // are set.
                    serverLevel.m_7967_(bee);
                }
            }
        }

        return spawnGroupData;
    }

    @Nullable
    private Vec3 findSafeSpawnAbove(Level level, double x, double y, double z) {
        int attempts = 5;
        for (int i = 0; i < attempts; i++) {
            double checkY = y + i;
            if (level.m_45772_(new EntityDimensions(0.5F, 0.5F, false).m_20384_(x, checkY, z))) {
                return new Vec3(x, checkY, z);
            }
        }
        return null;
    }

    // ======== 数据持久化 ========

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The level is saved under its own key beside whatever the superclass writes.
        tag.m_128405_("HighFinjicoteLevel", this.getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // If the key is absent, the level loaded by the superclass stays as it is.
        if (tag.m_128441_("HighFinjicoteLevel")) {
            this.setMobLevel(tag.m_128451_("HighFinjicoteLevel"));
        }

        // The Kumo* entries in persistent data are refreshed on every load from the restored
        // level, so they always follow the saved HighFinjicoteLevel.
        this.getPersistentData().m_128405_("KumoLevel", this.getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", "high_finjicote");
        this.getPersistentData().m_128359_("KumoRace", "bee");
    }

    // ======== GeckoLib 动画控制器 ========

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "controller" with a transition length of 10 drives every
        // animation through animationPredicate.
        controllers.add(new AnimationController<>(this, "controller", 10, this::animationPredicate));
    }

    private <E extends GeoEntity> PlayState animationPredicate(AnimationState<E> event) {
        // The attack check comes first, so a swing overrides walking; either the local counter or
        // the synced DATA_ANIMATION value is enough to trigger it.
        if (attackAnimTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) {
            return event.setAndContinue(ATTACK);
        }
        if (event.isMoving()) {
            return event.setAndContinue(WALK);
        }
        return event.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // ======== 音效 ========

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11691_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_11741_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11740_;
    }

    // ======== 脚步声 ========
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // 飞行生物不播放脚步声
    }

    @Override
    public int m_213860_() {
        // Returns the 25 assigned in the constructor unless f_21364_ is changed elsewhere.
        return this.f_21364_;
    }

    // ======== 内部 AI 目标 ========

    public static class BeeAttackGoal extends Goal {
        private final HighFinjicote mob;
        private final double speed;
        private int attackCooldown;

        public BeeAttackGoal(HighFinjicote mob, double speed, boolean longMemory) {
            this.mob = mob;
            this.speed = speed;
            // Claiming MOVE and LOOK keeps FlyRandomGoal, which also needs MOVE, from running at
            // the same time.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.mob.m_5448_();
            // Start and continue use the same test, so the goal ends as soon as the target is gone
            // or fails m_6084_.
            return target != null && target.m_6084_();
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = this.mob.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public void m_8056_() {
            // Resetting to 0 lets the first check in reach strike at once.
            this.attackCooldown = 0;
        }

        @Override
        public void m_8041_() {
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.mob.m_5448_();
            if (target == null) return;

            this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            double dist = this.mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());

            // Within 3.0 no new move request is made, and the mob relies on the reach check below.
            if (dist > 3.0D) {
                this.mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), this.speed);
            }

            this.checkAndPerformAttack(target, dist);
        }

        private void checkAndPerformAttack(LivingEntity target, double dist) {
            // Reach is mob width × 2 × mob width × 2 + target width, e.g. widths 0.7 and 0.6 give
            // 1.96 + 0.6 = 2.56, compared with the same m_20275_ value used for the 3.0 check.
            double attackReach = (double)(this.mob.m_20205_() * 2.0F * this.mob.m_20205_() * 2.0F + target.m_20205_());
            if (dist <= attackReach && this.attackCooldown <= 0) {
                // Set to 20 and lowered to 19 in the same call, so the next strike happens 20
                // calls later; the count only runs while this goal ticks.
                this.attackCooldown = 20;
                this.mob.m_7327_(target);
            }
            if (this.attackCooldown > 0) {
                this.attackCooldown--;
            }
        }
    }

    /**
     * 针对飞行生物优化的移动控制，允许垂直和水平自由移动
     */
    public static class FlyingMoveControl extends MoveControl {
        private final Mob mob;

        public FlyingMoveControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void m_8126_() {
            // Only the MOVE_TO state is handled, and it is switched to WAIT at once, so each move
            // request gives one velocity update; the goals re-issue m_6849_ every tick to keep the
            // mob moving.
            if (this.f_24981_ != MoveControl.Operation.MOVE_TO) return;
            this.f_24981_ = MoveControl.Operation.WAIT;
            double dx = this.f_24975_ - this.mob.m_20185_();
            double dy = this.f_24976_ - this.mob.m_20186_();
            double dz = this.f_24977_ - this.mob.m_20189_();
            double distSqr = dx * dx + dy * dy + dz * dz;
            // A squared distance below 0.01 (0.1 blocks) is ignored, which also avoids dividing by
            // a near-zero length.
            if (distSqr < 0.01D) return;

            double dist = Math.sqrt(distSqr);
            // Speed is f_24978_ × the Attributes.f_22279_ value × 0.3, e.g. 1.0 × 0.3 × 0.3 = 0.09
            // per update.
            float speed = (float)(this.f_24978_ * this.mob.m_21133_(Attributes.f_22279_)) * 0.3F;
            // The velocity is replaced along the unit direction, including the vertical part,
            // instead of being added to.
            this.mob.m_20334_((dx / dist) * speed, (dy / dist) * speed, (dz / dist) * speed);
            // The heading is taken from atan2 of the horizontal offset minus 90 degrees and passed
            // to m_24991_ with a limit of 90.
            this.mob.m_146922_(this.m_24991_(this.mob.m_146908_(),
                    (float)(Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F, 90.0F));
        }
    }

    /**
     * Random roaming in the air while the mob has no target.
     */
    static class FlyRandomGoal extends Goal {
        private final HighFinjicote mob;
        private final double speed;
        /**
         * Counts down only inside m_8036_ and is set to between 60 and 119 calls each time the
         * goal stops.
         */
        private int cooldown;
        double wantedX;
        double wantedY;
        double wantedZ;

        public FlyRandomGoal(HighFinjicote mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (this.mob.m_5448_() != null) return false;
            if (this.cooldown > 0) {
                this.cooldown--;
                return false;
            }
            // This probe only tests whether a spot exists; m_8056_ draws a fresh position, and if
            // that draw fails it targets the current position, so the goal ends on its next
            // continue check.
            Vec3 pos = this.findRandomAirPos();
            return pos != null;
        }

        @Override
        public boolean m_8045_() {
            // Roaming stops once a target appears or the m_20275_ value to the wanted point drops
            // to 2.0 or below.
            return this.mob.m_5448_() == null && this.mob.m_20275_(this.wantedX, this.wantedY, this.wantedZ) > 2.0D;
        }

        @Override
        public void m_8056_() {
            Vec3 pos = this.findRandomAirPos();
            if (pos != null) {
                this.wantedX = pos.f_82479_;
                this.wantedY = pos.f_82480_;
                this.wantedZ = pos.f_82481_;
                this.mob.m_21566_().m_6849_(pos.f_82479_, pos.f_82480_, pos.f_82481_, this.speed);
            } else {
                this.wantedX = this.mob.m_20185_();
                this.wantedY = this.mob.m_20186_();
                this.wantedZ = this.mob.m_20189_();
            }
        }

        @Override
        public void m_8037_() {
            if (this.mob.m_5448_() == null && this.mob.m_20275_(this.wantedX, this.wantedY, this.wantedZ) > 2.0D) {
                // The move is re-issued every tick because FlyingMoveControl drops back to WAIT
                // after each update.
                this.mob.m_21566_().m_6849_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
            }
        }

        @Override
        public void m_8041_() {
            this.cooldown = 60 + this.mob.m_217043_().m_188503_(60);
        }

        @Nullable
        private Vec3 findRandomAirPos() {
            BlockPos current = this.mob.m_20183_();
            for (int i = 0; i < 5; i++) {
                // Column offsets are m_188503_(21) - 10 from the current block on both x and z,
                // tried up to five times.
                int x = current.m_123341_() + this.mob.m_217043_().m_188503_(21) - 10;
                int z = current.m_123343_() + this.mob.m_217043_().m_188503_(21) - 10;
                int groundY = this.mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Height is the current Y plus m_188503_(7) - 2, at least 1, then capped at ground
                // + 20. For example, at Y 70 over ground at 64 the cap is 84, so 72 passes
                // unchanged.
                int y = Math.max(1, current.m_123342_() + this.mob.m_217043_().m_188503_(7) - 2);
                
                // 限制最高飞行高度在地表上方 20 格以内
                y = Math.min(y, groundY + 20);
                
                BlockPos target = new BlockPos(x, y, z);
                // A candidate is accepted only if m_46859_ holds for that block; its centre is
                // returned, and null after five misses.
                if (this.mob.m_9236_().m_46859_(target)) {
                    return new Vec3(x + 0.5D, y + 0.5D, z + 0.5D);
                }
            }
            return null;
        }
    }
}
