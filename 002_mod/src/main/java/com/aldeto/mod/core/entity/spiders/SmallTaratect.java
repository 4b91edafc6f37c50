/*
 * A levelled spider mob that keeps its own raw stats, MP and yellow/red SP pools, skill levels,
 * titles, skill points and experience. Its level lives in synced entity data, clamped to
 * 1..MAX_LEVEL. At spawn it draws a level, rebuilds raw stats by adding seeded random growth
 * deltas, and fills every pool. Each later level-up adds a delta from AldetoMobGrowthHelper and
 * refills again. Four nested skill goals read the mob's private pools and cooldowns, spend MP or
 * SP, and restart their cooldown on success. The server-side tick counts those cooldowns down, and
 * save/load round-trips all of this state through NBT.
 */
package com.aldeto.mod.core.entity.spiders;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.others.SpiderWebProjectile;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.logic.MagicTraceManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 타라텍트 - 스파이더 계열 몹
 */
public class SmallTaratect extends Monster implements GeoEntity, AldetoMob {

    /**
     * Level value kept in synced entity data, so getSpiderLevel, setSpiderLevel and the m_7350_
     * hook all read or write this one slot rather than a plain field.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(SmallTaratect.class, EntityDataSerializers.f_135028_);
    
    /**
     * One GeckoLib cache per entity instance; getAnimatableInstanceCache hands back this object.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Looping clips that predicate switches between, picking WALK while the mob is moving and IDLE
     * otherwise.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    
    /**
     * Raw stat defaults stay in effect only until applyLevelStats or a load replaces them; they
     * match the 36 and 18 given in createAttributes.
     */
    private int rawHP = 36;
    private int rawMP = 36;
    private int rawSPYellow = 36;
    private int rawSPRed = 36;
    private int rawAttack = 18;
    private int rawDefense = 18;
    private int rawMagic = 18;
    private int rawResistance = 18;
    private int rawSpeed = 25;
    
    /**
     * Current pools have no initializer, so they stay 0 until applyLevelStats, levelUp, setMobMP
     * or a load assigns them.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;
    private int experience = 0;
    
    // 스킬 시스템
    private final Map<String, Integer> mobSkills = new HashMap<>();
    
    // 쿨다운 (단위: 틱, 20틱 = 1초)
    private int poisonFangCooldown = 0;
    /**
     * Each skill cooldown counts ticks and is lowered by one per server tick in m_8119_, so a
     * value of 116 clears after 5.8 seconds.
     */
    private int spiderThreadCooldown = 0;
    private int bindCooldown = 0;
    private int grappleCooldown = 0;
    
    // MP 재생 누적기
    private float mpRegenAccum = 0.0f;
    
    // 마지막 행동 이후 경과 틱
    private int ticksSinceLastAction = 0;
    
    /**
     * Hard cap enforced in setSpiderLevel and checked in addMobExperience; spawning only ever
     * rolls levels 1 to 9.
     */
    private static final int MAX_LEVEL = 10;
    
    // 레벨당 지급되는 스킬포인트
    private static final int SKILL_POINTS_PER_LEVEL = 30;
    /**
     * Ceiling on rolled skill points; (level - 1) * 30 reaches it from level 8 on, since 7 * 30 =
     * 210.
     */
    private static final int MAX_SKILL_POINTS_CAP = 200;
    
    // AldetoMob 인터페이스 구현 - 스킬포인트
    private int mobSkillPoints = 0;

    @Override
    public int getMobLevel() { return getSpiderLevel(); }
    @Override
    public String getMobEvolutionId() { return com.aldeto.mod.core.evolution.spider.SpiderEvolution.SMALL_TARATECT.getId(); }
    @Override
    public String getMobRaceId() { return "spider"; }
    @Override
    public LivingEntity asEntity() { return this; }
    
    // AldetoMob 인터페이스 구현 - Raw 스탯
    @Override
    public int getRawHP() { return rawHP; }
    
    @Override
    public int getRawMP() { return rawMP; }
    
    @Override
    public int getRawSPYellow() { return rawSPYellow; }
    
    @Override
    public int getRawSPRed() { return rawSPRed; }
    
    @Override
    public int getRawAttack() { return rawAttack; }
    
    @Override
    public int getRawDefense() { return rawDefense; }
    
    @Override
    public int getRawMagic() { return rawMagic; }
    
    @Override
    public int getRawResistance() { return rawResistance; }
    
    @Override
    public int getRawSpeed() { return rawSpeed; }
    
    // AldetoMob 인터페이스 구현 - Current 자원
    @Override
    public int getCurrentMP() { return currentMP; }
    
    @Override
    public int getCurrentSPYellow() { return currentSPYellow; }
    
    @Override
    public int getCurrentSPRed() { return currentSPRed; }
    
    /**
     * Clamps into 0..getMaxMP, so setMobMP(-5) stores 0 and an amount above the maximum stores the
     * maximum.
     */
    @Override
    public void setMobMP(int amount) { this.currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    
    @Override
    public void setMobSPYellow(int amount) { this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }
    
    @Override
    public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    
    @Override
    public boolean consumeMobSP(int amount) { return consumeSP(amount); }
    
    // AldetoMob 인터페이스 구현 - 경험치
    @Override
    public int getMobExperience() { return experience; }
    
    @Override
    public int getMobRequiredExp() { return getRequiredExp(); }
    
    // AldetoMob 인터페이스 구현 - 자동 회복
    @Override
    public float getMpRegenAccumulator() { return mpRegenAccum; }
    
    /**
     * Builds up fractional regeneration; drainMpRegenAccumulator removes only whole points, so 2.7
     * drained by 2 leaves 0.7 for the next tick.
     */
    @Override
    public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }
    
    @Override
    public void drainMpRegenAccumulator(int consumed) { this.mpRegenAccum -= consumed; }
    
    @Override
    public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    
    @Override
    public void incrementTicksSinceLastAction() { this.ticksSinceLastAction++; }
    
    @Override
    public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }
    
    // AldetoMob 인터페이스 구현 - 스킬
    @Override
    public java.util.Map<String, Integer> getMobSkills() { return mobSkills; }
    
    /**
     * getMobSkills returns the live map rather than a copy, so callers that change it change this
     * mob's skills directly.
     */
    @Override
    public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }
    
    @Override
    public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }
    
    // AldetoMob 인터페이스 구현 - 칭호
    private java.util.Set<String> mobTitles = new java.util.HashSet<>();
    
    /**
     * Same live-reference rule as the skill map: whatever a caller adds here is what the next save
     * writes out.
     */
    @Override
    public java.util.Set<String> getMobTitles() { return mobTitles; }
    
    // AldetoMob 인터페이스 구현 - 스킬포인트
    @Override
    public int getMobSkillPoints() { return mobSkillPoints; }
    
    /**
     * Negative amounts are floored to 0, while the upper bound MAX_SKILL_POINTS_CAP is applied
     * only when points are rolled at spawn.
     */
    @Override
    public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }

    /**
     * Starting skill levels are set here; a load that finds a MobSkills list clears them and puts
     * in the saved entries instead.
     */
    public SmallTaratect(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
        
        // 초기 스킬 설정
        this.mobSkills.put("poison_fang", 4);
        this.mobSkills.put("spider_thread", 4);
        this.mobSkills.put("night_vision", 10);
        this.mobSkills.put("vision_expansion", 1);
        this.mobSkills.put("poison_resistance", 4);
        
        this.m_6210_();
    }

    /**
     * Base attribute values used before any level is applied; the 36.0 and 18.0 entries are
     * reassigned from getStatHP and getStatDefense by applyLevelStats and by load.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 18.0)
                .m_22268_(Attributes.f_22278_, 0.1);
    }
    
    /**
     * Size ignores both pose and level: the type's base dimensions are scaled by twice the
     * SMALL_TARATECT factor, so a factor of 0.5 gives the base size.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = this.m_6095_().m_20680_();
        // 진화 단계 배율의 두 배로 기본 크기를 확대
        float scale = SizeHandler.getScaleForEvolution(SpiderEvolution.SMALL_TARATECT) * 2.0f;
        return base.m_20388_(scale);
    }

    /**
     * Registers DATA_LEVEL with 1, so getSpiderLevel returns 1 until a spawn, level-up or load
     * changes it.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    public int getSpiderLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    /**
     * Clamps before storing, so setSpiderLevel(0) stores 1 and setSpiderLevel(15) stores 10;
     * m_6210_ is then called right after the new value goes in.
     */
    public void setSpiderLevel(int level) {
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    /**
     * Reacts only when the changed key is DATA_LEVEL, calling m_6210_ so the level change is
     * picked up wherever this callback fires.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_LEVEL.equals(key)) {
            m_6210_();
        }
    }

    /**
     * Each maximum passes the stat getter's value through its matching boost method; nothing is
     * cached, so every call recomputes it.
     */
    public int getMaxMP() {
        return applyMPBoost(getStatMP());
    }

    public int getMaxSPYellow() {
        return applySPYellowBoost(getStatSPYellow());
    }

    public int getMaxSPRed() {
        return applySPRedBoost(getStatSPRed());
    }

    /**
     * Zero or negative costs succeed without spending anything. A cost larger than currentMP
     * returns false and leaves the pool untouched.
     */
    private boolean consumeMP(int amount) {
        if (amount <= 0) {
            return true;
        }
        // A successful spend may also leave a magic trace of strength 20 at the mob's position.
        // That happens only when the m_5776_ check is false and the mob has no positive
        // precise_magic_power_operation level.
        if (currentMP >= amount) {
            currentMP -= amount;

            // checks if mob has the precise magic power operation skill
            boolean hasPreciseOperation = getMobSkills().getOrDefault("precise_magic_power_operation", 0) > 0;

            // puts magic trace
            if (amount > 0 && m_9236_() != null && !m_9236_().m_5776_() && !hasPreciseOperation) {
                MagicTraceManager.registerOrReinforceTrace(m_9236_(), m_20183_(), 20);
            }

            return true;
        }
        return false;
    }

    /**
     * Draws only from the yellow pool; currentSPRed is never lowered here. Failure returns false
     * without spending, so callers can bail out before applying any effect.
     */
    private boolean consumeSP(int amount) {
            if (amount <= 0) {
                return true;
            }
            if (currentSPYellow >= amount) {
                currentSPYellow -= amount;
                return true;
            }
            return false;
        }
    
    /**
     * Spawn setup runs in a fixed order: clamp and store the level, rebuild stats for that level,
     * then roll skill points from the same level.
     */
    @Override
    public SpawnGroupData m_6518_(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnData,
            @Nullable CompoundTag tag) {
        spawnData = super.m_6518_(level, difficulty, spawnType, spawnData, tag);
        
        // 1~9렙 랜덤 스폰
        int randomLevel = 1 + level.m_213780_().m_188503_(9);
        this.setSpiderLevel(randomLevel);
        this.applyLevelStats(randomLevel);
        this.randomizeSkillPoints(randomLevel, level.m_213780_());
        
        return spawnData;
    }
    
    /**
     * 랜덤 스킬포인트 지급
     * 공식: (현재 레벨 - 1) × 30을 최대값으로 하되 0부터 최대값까지 랜덤
     */
    private void randomizeSkillPoints(int currentLevel, net.minecraft.util.RandomSource random) {
        // Worked example: level 5 gives 4 * 30 = 120, under the cap, so 0..120; level 9 gives 240,
        // capped to 200; level 1 gives 0, so only 0 can be drawn.
        int maxByLevel = (currentLevel - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1); // 0부터 최대값까지 랜덤
    }
    
    /**
     * Rebuilds all raw stats from scratch rather than adding to the current ones. It sets each
     * pool to its maximum, writes the Kumo keys to persistent data, and reassigns attributes from
     * the derived stats.
     */
    private void applyLevelStats(int level) {
        com.aldeto.mod.core.evolution.spider.SpiderStats baseStats = 
            com.aldeto.mod.core.evolution.spider.SpiderStats.SMALL_TARATECT;
        
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeding with the UUID's most significant bits makes every call for the same entity draw
        // the same random sequence. A load without raw stats therefore replays the same draws the
        // spawn used.
        java.util.Random deterministicRand = new java.util.Random(this.m_20148_().getMostSignificantBits());
        // Starts at 2 because level 1 keeps the base values; a level 4 mob adds three deltas, for
        // levels 2, 3 and 4.
        for (int i = 2; i <= level; i++) {
            com.aldeto.mod.core.evolution.RaceGrowth.StatDelta delta = 
                com.aldeto.mod.core.evolution.spider.SpiderGrowth.getGrowthDeltaInternal(
                    com.aldeto.mod.core.evolution.spider.SpiderEvolution.SMALL_TARATECT, i, deterministicRand);
            
            hp += delta.hp();
            mp += delta.mp();
            spY += delta.spY();
            spR += delta.spR();
            atk += delta.atk();
            def += delta.def();
            mag += delta.mag();
            res += delta.res();
            spd += delta.spd();
        }

        this.rawHP = hp;
        this.rawMP = mp;
        this.rawSPYellow = spY;
        this.rawSPRed = spR;
        this.rawAttack = atk;
        this.rawDefense = def;
        this.rawMagic = mag;
        this.rawResistance = res;
        this.rawSpeed = spd;
        
        // 최대 자원량 계산 (버프 적용 포함)
        this.currentMP = getMaxMP();
        // The pools start full, with each maximum read right after the new raw values are stored.
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
        
        // Writes the level, evolution id and race under the Kumo keys; levelUp and load refresh
        // the same keys.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_TARATECT.getId());
        this.getPersistentData().m_128359_("KumoRace", "spider");
        
        // Attack is divided by 10, so a stat of 18 becomes 1.8.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        
        // 속도 스텟 기반 이동 속도 설정 (공식: 0.2 * (속도 / 15.0), 최대 0.6)
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        // The formula reaches the 0.6 cap at a speed stat of 45; the default 25 gives 0.2 * 25 /
        // 15 = 0.333.
        if (speedValue > 0.6) {
            speedValue = 0.6;
        }
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        
        this.m_21153_(this.m_21233_());
    }

    /**
     * No experience is banked once at MAX_LEVEL. Below it, one call can grant several levels.
     */
    @Override
    public void addMobExperience(int amount) {
        if (getSpiderLevel() >= MAX_LEVEL) {
            return;
        }
        experience += amount;
        int required = getRequiredExp();
        
        // Example at level 1 with 0 experience, gaining 200: the first 80 gives level 2 with 120
        // left, then 110 gives level 3 with 10 left, and 10 is short of 140, so it stops.
        // Experience left over on reaching 10 stays stored.
        while (experience >= required && getSpiderLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    /**
     * 50 + 30 per level: level 1 needs 80, level 9 needs 320.
     */
    private int getRequiredExp() {
        return 50 + (getSpiderLevel() * 30);
    }

    /**
     * 레벨업 시 성장치를 Raw 스탯에 더하고 자원을 모두 회복합니다.
     */
    private void levelUp() {
        // The level is raised before the growth helper runs, so any getSpiderLevel call made
        // inside the helper already returns newLevel.
        int newLevel = getSpiderLevel() + 1;
        setSpiderLevel(newLevel);
        
        // 레벨업 성장치 계산
        com.aldeto.mod.core.evolution.RaceGrowth.StatDelta delta = 
            AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        
        // A null delta leaves the raw stats unchanged, but the level still rises and the pools
        // below are still refilled.
        if (delta != null) {
            // 델타 적용
            this.rawHP += delta.hp();
            this.rawMP += delta.mp();
            this.rawSPYellow += delta.spY();
            this.rawSPRed += delta.spR();
            this.rawAttack += delta.atk();
            this.rawDefense += delta.def();
            this.rawMagic += delta.mag();
            this.rawResistance += delta.res();
            this.rawSpeed += delta.spd();
        }

        // PersistentData 업데이트
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        // Unlike applyLevelStats, attribute values here come from AldetoMobGrowthHelper instead of
        // the inline formulas.
        AldetoMobGrowthHelper.applyAttributes(this);
        
        // 레벨업 시 체력 및 자원 충전
        this.m_21153_(this.m_21233_());
        // Refills come after the raw stats and attributes are updated, so each maximum reflects
        // the new level.
        this.currentMP = this.getMaxMP();
        this.currentSPYellow = this.getMaxSPYellow();
        this.currentSPRed = this.getMaxSPRed();
    }

    /**
     * Lower numbers come first. The skill goals outrank melee except Grapple. Bind (3-12 blocks)
     * and SpiderThread (4-15 blocks) overlap from 4 to 12 blocks, and there Bind has the lower
     * number.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        
        // AI 스킬 시스템
        this.f_21345_.m_25352_(2, new BindGoal(this));
        this.f_21345_.m_25352_(3, new SpiderThreadGoal(this));
        this.f_21345_.m_25352_(4, new PoisonFangGoal(this));
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(6, new GrappleGoal(this));
        
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Ranged bind skill costing 3 MP. A run lasts up to 20 ticks and makes a single attempt on
     * tick 3.
     */
    static class BindGoal extends Goal {
        private final SmallTaratect mob;
        private int attackTick;

        public BindGoal(SmallTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Requires 3 MP ahead of time, matching the consumeMP(3) in performBind, so a goal
            // that passes this check will not fail for lack of MP unless MP was spent in between.
            if (mob.bindCooldown > 0) return false;
            if (mob.currentMP < 3) return false;
            
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            
            // The thresholds are the squares of the block distances in the comment: 9 = 3 squared
            // and 144 = 12 squared.
            double dist = mob.m_20280_(target);
            return dist > 9.0 && dist <= 144.0; // 3~12블록
        }

        /**
         * Stops when the target is lost or dies, or after 20 ticks, whichever comes first.
         */
        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() {
            attackTick = 0;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            
            // Rolls only once per run. If the 45% roll fails, no MP is spent and no cooldown
            // starts, so the goal may start again on a later check.
            if (attackTick == 3 && mob.m_217043_().m_188501_() < 0.45f) {
                performBind(target);
            }
        }

        /**
         * If MP ran short, it returns before any effect or cooldown, leaving the goal free to
         * retry.
         */
        private void performBind(LivingEntity target) {
            if (!mob.consumeMP(3)) return;
            
            int level = mob.getSpiderLevel();
            // Level 1 gives (1.8 + 0.12) * 20 = 38.4, rounded to 38 ticks; level 10 gives 60
            // ticks.
            int durationTicks = Math.round((1.8f + 0.12f * level) * 20f); // 약 1.9~3초
            
            // 출처 기록 후 속박 이펙트 적용
            com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                target, com.aldeto.mod.data.EffectRegistry.SPIDER_THREAD_BIND.get(), mob);
            com.aldeto.mod.core.logic.effect.EffectHelper.applyEffect(
                mob, target, 
                com.aldeto.mod.data.EffectRegistry.SPIDER_THREAD_BIND.get(), 
                durationTicks, 0, false, true);
            
            // 120 - 4 per level, floored at 80: level 1 waits 116 ticks, and level 10 reaches the
            // floor exactly.
            mob.bindCooldown = Math.max(80, 120 - level * 4);
            mob.m_5496_(SoundEvents.f_12087_, 1.0f, 1.0f);
        }

        @Override
        public void m_8041_() {
            attackTick = 0;
        }
    }

    /**
     * Close-range poison bite costing 2 yellow SP. It deals immediate damage and then applies a
     * poison effect that scales with level and magic.
     */
    static class PoisonFangGoal extends Goal {
        private final SmallTaratect mob;
        private int attackTick;

        public PoisonFangGoal(SmallTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.poisonFangCooldown > 0) return false;
            if (mob.currentSPYellow < 2) return false;
            
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            
            // 12.25 is 3.5 squared, so the bite is tried only within 3.5 blocks.
            return mob.m_20280_(target) <= 12.25;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() {
            attackTick = 0;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            
            // Attempts on the first tick of a run with a 60% chance; the rest of the run up to
            // tick 20 just keeps facing the target.
            if (attackTick == 1 && mob.m_217043_().m_188501_() < 0.6f) {
                performPoisonFang(target);
            }
        }

        private void performPoisonFang(LivingEntity target) {
            if (!mob.consumeSP(2)) return;
            
            // The immediate hit is 70% of the attribute value, so an attribute of 1.8 deals 1.26.
            float attackDamage = (float) mob.m_21133_(Attributes.f_22281_);
            float poisonFangDamage = attackDamage * 0.7f;
            target.m_6469_(target.m_269291_().m_269333_(mob), (float)poisonFangDamage);
            
            int level = mob.getSpiderLevel();
            float magic = mob.getStatMagic();
            
            // 기본 대미지 계산 (DPS)
            float damagePercent = 0.02f + 0.099999994f * ((level - 1) / 9.0f);
            // At level 1 the percentage is 0.02, so a magic stat of 18 gives 18 * 0.02 / 10 =
            // 0.036 per second, or 0.0018 per tick.
            float damagePerSecond = magic * damagePercent / 10.0f;
            float damagePerTick = damagePerSecond / 20.0f;
            
            // Duration grows linearly from 3 seconds at level 1 to 8 seconds at level 10, which is
            // 60 to 160 ticks.
            float durationSeconds = 3f + 5f * ((level - 1) / 9f);
            int durationTicks = Math.round(durationSeconds * 20f);
            // The amplifier carries the raw bit pattern of damagePerTick, not an effect level, so
            // it only makes sense when read back as float bits.
            int amplifier = Float.floatToIntBits(damagePerTick); // float를 int bits로 인코딩
            
            // 출처 기록 후 독 이펙트 적용
            com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                target, com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), mob);
            com.aldeto.mod.core.logic.effect.EffectHelper.applyEffectWithEncodedDamage(
                mob, target, 
                com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), 
                durationTicks, amplifier);
            
            // 100 - 5 per level, floored at 60: level 1 waits 95 ticks, and levels 8 to 10 all
            // wait 60.
            mob.poisonFangCooldown = Math.max(60, 100 - level * 5);
            mob.m_5496_(SoundEvents.f_12434_, 1.0f, 1.5f);
        }

        @Override
        public void m_8041_() {
            attackTick = 0;
        }
    }

    /**
     * Mid-range web shot costing 2 MP. It fires a SpiderWebProjectile toward the target on tick 5
     * of a run.
     */
    static class SpiderThreadGoal extends Goal {
        private final SmallTaratect mob;
        private int attackTick;

        public SpiderThreadGoal(SmallTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.spiderThreadCooldown > 0) return false;
            if (mob.currentMP < 2) return false;
            
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            
            double dist = mob.m_20280_(target);
            // 16 and 225 are 4 squared and 15 squared, so the web is used only between 4 and 15
            // blocks.
            return dist > 16.0 && dist <= 225.0; // 4~15블록
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() {
            attackTick = 0;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            
            // A single 65% roll on tick 5; missing it spends nothing and sets no cooldown.
            if (attackTick == 5 && mob.m_217043_().m_188501_() < 0.65f) {
                shootWeb(target);
            }
        }

        /**
         * The projectile is given the mob's level, and its direction runs from the mob's
         * mid-height point to the target's.
         */
        private void shootWeb(LivingEntity target) {
            if (!mob.consumeMP(2)) return;
            
            int level = mob.getSpiderLevel();
            float attackStat = mob.getStatAttack();
            
            SpiderWebProjectile projectile = new SpiderWebProjectile(mob.m_9236_(), mob, level);
            double dx = target.m_20185_() - mob.m_20185_();
            double dy = target.m_20227_(0.5) - mob.m_20227_(0.5);
            double dz = target.m_20189_() - mob.m_20189_();
            
            // Level 1 launches at 1.55 and level 10 at 2.0.
            float speed = 1.5f + 0.05f * level;
            projectile.m_6686_(dx, dy, dz, speed, 2.0f);
            
            mob.m_9236_().m_7967_(projectile);
            
            // 80 - 4 per level, floored at 40: level 1 waits 76 ticks, and level 10 reaches the
            // floor.
            mob.spiderThreadCooldown = Math.max(40, 80 - level * 4);
            mob.m_5496_(SoundEvents.f_12388_, 0.8f, 1.2f);
        }

        @Override
        public void m_8041_() {
            attackTick = 0;
        }
    }

    /**
     * Long-range pull costing 3 yellow SP. It casts a ray toward the target and launches the mob
     * toward the first block the ray hits.
     */
    static class GrappleGoal extends Goal {
        private final SmallTaratect mob;

        public GrappleGoal(SmallTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.grappleCooldown > 0) return false;
            if (mob.currentSPYellow < 3) return false;
            
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            
            double dist = mob.m_20280_(target);
            // 100 and 400 are 10 squared and 20 squared, matching the 10-20 block range in the
            // comment.
            return dist > 100.0 && dist <= 400.0; // 10~20블록
        }

        /**
         * Always false, so all the work happens in m_8056_ and each start is a single attempt.
         */
        @Override
        public boolean m_8045_() {
            return false; // 한 번만 실행
        }

        @Override
        public void m_8056_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            
            int level = mob.getSpiderLevel();
            double range = 20.0;
            
            // The ray starts at the mob's eye position. Its direction is the normalized offset to
            // the target's mid-height, and it is stretched to a fixed 20 blocks.
            net.minecraft.world.phys.Vec3 eyePos = mob.m_146892_();
            net.minecraft.world.phys.Vec3 viewVec = new net.minecraft.world.phys.Vec3(
                target.m_20185_() - mob.m_20185_(),
                target.m_20227_(0.5) - mob.m_20186_(),
                target.m_20189_() - mob.m_20189_()
            ).m_82541_();
            
            net.minecraft.world.phys.Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));
            
            net.minecraft.world.phys.BlockHitResult hitResult = mob.m_9236_().m_45547_(
                new net.minecraft.world.level.ClipContext(eyePos, endPos, 
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
            
            // SP is spent and a cooldown set only when the ray stops on a block. A clear line to
            // the target within 20 blocks costs nothing and can be retried.
            if (hitResult != null && hitResult.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                if (!mob.consumeSP(3)) return;
                
                net.minecraft.world.phys.Vec3 targetPos = hitResult.m_82450_();
                net.minecraft.world.phys.Vec3 mobPos = mob.m_20182_();
                net.minecraft.world.phys.Vec3 pullDir = targetPos.m_82546_(mobPos).m_82541_();
                
                // The pull aims from the mob's position to the hit point. Its speed is 1.3 at
                // level 1 and 2.2 at level 10.
                float pullSpeed = 1.2f + 0.10f * level;
                mob.m_20256_(pullDir.m_82490_(pullSpeed));
                mob.f_19864_ = true;
                
                // Same 80 - 4 per level curve with a floor of 40 as the web shot.
                mob.grappleCooldown = Math.max(40, 80 - level * 4);
                mob.m_5496_(SoundEvents.f_12435_, 1.0f, 0.8f);
            }
        }
    }

    /**
     * Every tick runs the base update and tickHeroCombatBoost. Climbing, fall slowing, cooldown
     * countdown and regeneration run only when f_46443_ is false.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();
        if (!m_9236_().f_46443_) {
            // Wall climbing
            if (this.f_19862_ && !this.m_20096_()) {
                net.minecraft.world.phys.Vec3 motion = this.m_20184_();
                // The upward push of 0.15 is applied only while the mob's move control reports an
                // active move, so an idle mob pressed to a wall does not rise.
                if (this.m_21566_().m_24995_()) {
                    this.m_20334_(motion.f_82479_, 0.15D, motion.f_82481_);
                }
                this.f_19789_ = 0.0F;
            }
            
            // 추락 속도 제한
            if (this.f_19862_ && this.m_20184_().f_82480_ < 0.0D) {
                // Any downward speed is replaced by a fixed -0.1 under the same f_19862_
                // condition, and the accumulated f_19789_ value is reset each time.
                net.minecraft.world.phys.Vec3 motion = this.m_20184_();
                this.m_20334_(motion.f_82479_, -0.1D, motion.f_82481_);
                this.f_19789_ = 0.0F;
            }
            
            // Cooldown reduction
            if (poisonFangCooldown > 0) poisonFangCooldown--;
            // Each cooldown stops at 0 and never goes negative, so a goal's "> 0" check flips
            // exactly when it reaches zero.
            if (spiderThreadCooldown > 0) spiderThreadCooldown--;
            if (bindCooldown > 0) bindCooldown--;
            if (grappleCooldown > 0) grappleCooldown--;
            
            // Regeneration logic
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    /**
     * Saves the level, experience, current pools, cooldowns, raw stats and skill points as ints.
     * Skills go in as a list of id/level compounds and titles as a list of strings.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SpiderLevel", getSpiderLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        
        // 쿨다운 저장 (틱 단위)
        tag.m_128405_("PoisonFangCD", poisonFangCooldown);
        tag.m_128405_("SpiderThreadCD", spiderThreadCooldown);
        tag.m_128405_("BindCD", bindCooldown);
        tag.m_128405_("GrappleCD", grappleCooldown);
        
        // Raw stats are saved so a reload keeps the rolled growth instead of recomputing it.
        tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        
        // 스킬 저장
        net.minecraft.nbt.ListTag skillsTag = new net.minecraft.nbt.ListTag();
        // Each map entry becomes its own compound with id and level keys, which the load loop
        // reads back under the same names.
        for (java.util.Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        net.minecraft.nbt.ListTag titlesTag = new net.minecraft.nbt.ListTag();
        for (String title : mobTitles) titlesTag.add(net.minecraft.nbt.StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    /**
     * Load order matters. The level is restored first so applyLevelStats can use it. Raw stats
     * come before attributes and pools, so the maximums used for capping reflect the loaded
     * values.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A stored level goes through setSpiderLevel, so an out-of-range value such as 12 is
        // clamped to 10.
        if (tag.m_128441_("SpiderLevel")) {
            this.setSpiderLevel(tag.m_128451_("SpiderLevel"));
        }
        this.experience = tag.m_128451_("Experience");
        
        // RawHP is the only key checked; when present, all nine raw keys are read together.
        if (tag.m_128441_("RawHP")) {
            this.rawHP = tag.m_128451_("RawHP");
            this.rawMP = tag.m_128451_("RawMP");
            this.rawSPYellow = tag.m_128451_("RawSPYellow");
            this.rawSPRed = tag.m_128451_("RawSPRed");
            this.rawAttack = tag.m_128451_("RawAttack");
            this.rawDefense = tag.m_128451_("RawDefense");
            this.rawMagic = tag.m_128451_("RawMagic");
            this.rawResistance = tag.m_128451_("RawResistance");
            this.rawSpeed = tag.m_128451_("RawSpeed");
        } else {
            // Raw 스탯이 없으면 레벨 기준으로 재계산
            applyLevelStats(this.getSpiderLevel());
        }
        
        // Saved points are read back as stored, without the MAX_SKILL_POINTS_CAP clamp applied at
        // spawn.
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // 스킬 로드
        if (tag.m_128441_("MobSkills")) {
            mobSkills.clear();
            // Type ids 10 and 8 select the compound entries and the string entries that save
            // writes for skills and titles.
            net.minecraft.nbt.ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            net.minecraft.nbt.ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        // 어트리뷰트 업데이트 (로드된 스탯/레벨 기반)
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attributes are reassigned with the same formulas as applyLevelStats, including the /10
        // on attack and the 0.6 speed cap.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        
        // 속도 스텟 기반 이동 속도 설정 (공식: 0.2 * (속도 / 15.0), 최대 0.6)
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) {
            speedValue = 0.6;
        }
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        
        // A saved value is capped only from above by the freshly computed maximum; when the key is
        // absent, the pool starts full.
        if (tag.m_128441_("CurrentMP")) {
            this.currentMP = Math.min(tag.m_128451_("CurrentMP"), getMaxMP());
        } else {
            this.currentMP = getMaxMP();
        }
        
        if (tag.m_128441_("CurrentSPYellow")) {
            this.currentSPYellow = Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow());
        } else {
            this.currentSPYellow = getMaxSPYellow();
        }
        
        if (tag.m_128441_("CurrentSPRed")) {
            this.currentSPRed = Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed());
        } else {
            this.currentSPRed = getMaxSPRed();
        }
        
        // 쿨다운 로드
        this.poisonFangCooldown = tag.m_128451_("PoisonFangCD");
        // Cooldowns resume from the saved tick counts, so a skill that was waiting before the save
        // keeps waiting after it.
        this.spiderThreadCooldown = tag.m_128451_("SpiderThreadCD");
        this.bindCooldown = tag.m_128451_("BindCD");
        this.grappleCooldown = tag.m_128451_("GrappleCD");
        
        // 스킬 검증
        AldetoMobGrowthHelper.validateMobSkills(this);
        
        // PersistentData 갱신
        this.getPersistentData().m_128405_("KumoLevel", getSpiderLevel());
        this.getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_TARATECT.getId());
        this.getPersistentData().m_128359_("KumoRace", "spider");
    }

    /**
     * One controller named "controller" with a value of 3 drives all animation through predicate.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<SmallTaratect> state) {
        // A limb swing above 0.01 counts as walking even when the moving check is false.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Ambient, hurt and death sounds each return one fixed event; the hurt sound ignores its
     * damage source.
     */
    @Override
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return net.minecraft.sounds.SoundEvents.f_12432_;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource damageSource) {
        return net.minecraft.sounds.SoundEvents.f_12434_;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return net.minecraft.sounds.SoundEvents.f_12433_;
    }

    /**
     * Step sounds play one fixed event at volume 0.15, whatever the position or block state.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        this.m_5496_(net.minecraft.sounds.SoundEvents.f_12435_, 0.15f, 1.0f);

    }
}
