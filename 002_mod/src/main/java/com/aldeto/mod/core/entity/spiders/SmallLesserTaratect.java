/*
 * Defines a hostile spider mob with GeckoLib animations and an RPG-style progression: a synced
 * level from 1 to 10, nine raw stats, MP and yellow and red SP pools, a skill map, titles and
 * skill points. These are exposed through the AldetoMob methods so AldetoMobGrowthHelper can drive
 * regeneration, level-up bonuses, attributes and skill checks. On spawn a random level is rolled,
 * then applyLevelStats builds the raw stats from SpiderStats plus per-level growth deltas and
 * fills the pools. Experience feeds levelUp. Four nested goals read the mob's private fields
 * directly, spend MP or SP, and set cooldowns that the per-tick method counts down. Every piece of
 * this state is written to and restored from the entity tag.
 */
package com.aldeto.mod.core.entity.spiders;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.others.SpiderWebProjectile;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderGrowth;
import com.aldeto.mod.core.evolution.spider.SpiderStats;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.EffectRegistry;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Nested goal classes share this instance's private fields (cooldowns, pools,
 * consumeMP/consumeSP), so any change to those fields affects both the goals and the save code.
 */
public class SmallLesserTaratect extends Monster implements GeoEntity, AldetoMob {

    // 同步的蜘蛛等级
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(SmallLesserTaratect.class, EntityDataSerializers.f_135028_);

    // =========================
    //  GeckoLib
    // =========================
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The animation predicate picks exactly one of these two looping clips each time it is
     * evaluated.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");

    // =========================
    // 基础属性系统
    // =========================
    private int rawHP      = 26;
    /**
     * Like rawHP, these literals only hold until applyLevelStats or the tag loader overwrites
     * every raw stat; levelUp adds its deltas on top of whatever values are present.
     */
    private int rawMP      = 26;
    private int rawSPYellow= 26;
    private int rawSPRed   = 26;
    private int rawAttack  = 8;
    private int rawDefense = 8;
    private int rawMagic   = 8;
    private int rawResistance = 8;
    private int rawSpeed   = 8;

    /**
     * The pools start at 0 and are first filled by applyLevelStats, levelUp or loading. setMobMP
     * and setMobSPYellow clamp into [0, max], and consumeMP/consumeSP only subtract when enough
     * remains, so those paths never leave a pool negative.
     */
    private int currentMP;        // 当前法力值
    private int currentSPYellow;  // 当前黄色体力
    private int currentSPRed;     // 当前红色体力

    /**
     * Holds only the progress toward the next level; addMobExperience subtracts each level's
     * requirement and keeps the remainder here.
     */
    private int experience = 0;               // 经验值（用于升级）

    // 技能等级
    private final Map<String, Integer> mobSkills = new HashMap<>();

    // 冷却
    private int poisonFangCooldown  = 0;
    /**
     * Cooldowns are in ticks. A goal sets one after a successful cast, and the per-tick method
     * lowers each by 1 until it reaches 0. A goal can only start again once its cooldown is 0.
     */
    private int spiderThreadCooldown = 0;
    private int bindCooldown        = 0;
    private int grappleCooldown     = 0;

    // ========= Regen ticking ==========
    private float mpRegenAccum = 0;
    /**
     * The counter and the MP accumulator are driven by AldetoMobGrowthHelper.tickRegen through
     * the interface methods below.
     */
    private int ticksSinceLastAction = 0;

    /**
     * MAX_LEVEL matches the literal 10 in setSpiderLevel's clamp. The two skill-point constants
     * cap random spawn points, e.g. level 4 allows up to 60 and level 9 would allow 160 but is
     * held to 100.
     */
    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 100;

    // =========================
    // ========= Level System =========
    // =========================

    @Override
    public int getMobLevel() {
        // Reads the synced entity-data value, so the client and the server agree on the level
        // without extra packets.
        return getSpiderLevel();
    }

    @Override
    public String getMobEvolutionId() {
        return SpiderEvolution.SMALL_LESSER_TARATECT.getId();
    }

    @Override
    public String getMobRaceId() {
        return "spider";
    }

    /* ---------- 服务接口：数据 ---------- */
    @Override public LivingEntity asEntity() { return this; }

    /**
     * These return the stored raw values unchanged; any boosts are applied elsewhere, such as in
     * getMaxMP.
     */
    @Override public int getRawHP()        { return rawHP; }
    @Override public int getRawMP()        { return rawMP; }
    @Override public int getRawSPYellow()  { return rawSPYellow; }
    @Override public int getRawSPRed()     { return rawSPRed; }
    @Override public int getRawAttack()    { return rawAttack; }
    @Override public int getRawDefense()   { return rawDefense; }
    @Override public int getRawMagic()     { return rawMagic; }
    @Override public int getRawResistance(){ return rawResistance; }
    @Override public int getRawSpeed()     { return rawSpeed; }

    @Override public int getCurrentMP()        { return currentMP; }
    @Override public int getCurrentSPYellow()  { return currentSPYellow; }
    @Override public int getCurrentSPRed()     { return currentSPRed; }

    @Override
    public void setMobMP(int amount) {
        // Clamps into [0, getMaxMP()], e.g. with max 30 a request of 45 stores 30 and a request of
        // -5 stores 0.
        this.currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }

    @Override
    public boolean consumeMobMP(int amount) {
        // Delegates to the private consumer, so an amount of 0 or less returns true without
        // touching MP, and a failed spend returns false with MP unchanged.
        return consumeMP(amount);
    }

    @Override
    public boolean consumeMobSP(int amount) {
        return consumeSP(amount);
    }

    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return getRequiredExp(); }

    /**
     * The float accumulator collects fractional regeneration; the helper adds fractions and drains
     * whole units, e.g. 2.7 drained by 2 leaves 0.7 for the next ticks.
     */
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }

    @Override
    public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }

    @Override
    public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }

    /**
     * The helper increments and resets this counter through the two methods below; nothing else in
     * this class reads it.
     */
    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }

    @Override
    public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }

    @Override
    public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }

    /**
     * Returns the field itself rather than a copy, so callers that edit the map change this mob's
     * skills and what gets saved.
     */
    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }

    @Override
    public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }

    @Override
    public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }

    /**
     * Like the skills getter, hands out the live set that the save and load code iterate.
     */
    @Override public Set<String> getMobTitles() { return mobTitles; }

    private Set<String> mobTitles = new HashSet<>();
    // =========================
    // ========= Skill Points =========
    // =========================
    private int mobSkillPoints = 0;

    @Override
    public int getMobSkillPoints() {
        return mobSkillPoints;
    }

    @Override
    public void setMobSkillPoints(int amount) {
        // Negative amounts are stored as 0; there is no upper cap here, unlike the spawn roll,
        // which is capped at MAX_SKILL_POINTS_CAP.
        this.mobSkillPoints = Math.max(0, amount);
    }

    // =========================
    // ========= 构造 ==========
    // =========================
    public SmallLesserTaratect(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The four default skills below are wiped and replaced whenever a loaded tag contains a
        // MobSkills list.
        this.f_21364_ = 10;

        // 默认技能范例
        mobSkills.put("poison_fang", 1);
        mobSkills.put("spider_thread", 3);
        mobSkills.put("night_vision", 9);
        mobSkills.put("poison_resistance", 1);

        this.m_6210_(); // 初始化体型/碰撞
        // 注意：MP/SP 在 applyLevelStats 中设置
    }

    /**
     * Base attribute values registered for the entity type. Four of these six are overwritten per
     * mob by applyLevelStats and by the tag loader, using formulas based on the stats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.16)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    // =========================
    // ========= 体型系统 =========
    // =========================
    public EntityDimensions m_6972_(net.minecraft.world.entity.Pose pPose) {
        // Takes the entity type's base dimensions and scales them by twice the evolution scale,
        // e.g. a scale of 0.5 keeps the base size and 1.0 doubles it. The level does not enter
        // this computation.
        EntityDimensions base = this.m_6095_().m_20680_();
        float scale = SizeHandler.getScaleForEvolution(SpiderEvolution.SMALL_LESSER_TARATECT);
        return base.m_20388_(scale * 2.0f);
    }

    @Override
    protected void m_8097_() {
        // Registers the synced level with a starting value of 1, which stays in effect for a
        // loaded mob whose tag has no SpiderLevel key.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    // =========================
    // ========= 等级系统（Level 1~10） =========
    // =========================
    public int getSpiderLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    /** 设置等级 + 同步体型/尺寸 */
    public void setSpiderLevel(int level) {
        // Clamps to 1–10 before storing, e.g. 0 becomes 1 and 15 becomes 10. The following call
        // recomputes dimensions after the size-relevant value changes.
        int clamped = Math.max(1, Math.min(10, level));
        this.f_19804_.m_135381_(DATA_LEVEL, clamped);
        this.m_6210_(); // size 变了，所以刷新包围盒尺寸
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Called with the key of a changed data entry; when that is DATA_LEVEL it reruns the same
        // dimension refresh, so the side that only receives the synced level resizes too.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    // =========================
    // ========= 最终属性访问（适配 Evolution） =========
    // =========================
    public int getMaxMP() {
        // Each maximum is the stat getter's value passed through its boost method. These are
        // recomputed on every call, not cached.
        return applyMPBoost(getStatMP());
    }

    public int getMaxSPYellow() {
        return applySPYellowBoost(getStatSPYellow());
    }

    public int getMaxSPRed() {
        return applySPRedBoost(getStatSPRed());
    }

    // =========================================================
    // ================== MP / SP 消耗系统 ==================
    // =========================================================

    private boolean consumeMP(int amount) {
        // Zero or negative costs succeed without spending anything or leaving a magic trace.
        if (amount <= 0) return true;

        if (currentMP >= amount) {
            currentMP -= amount;

            // A mob with any level of precise_magic_power_operation skips the trace; otherwise a
            // spend that passes the level checks registers or reinforces one at its block position
            // with the value 20.
            boolean hasPrecise = getMobSkills().getOrDefault("precise_magic_power_operation", 0) > 0;
            if (amount > 0 && m_9236_() != null && !m_9236_().m_5776_() && !hasPrecise) {
                MagicTraceManager.registerOrReinforceTrace(m_9236_(), this.m_20183_(), 20);
            }

            return true;
        }
        return false;
    }

    private boolean consumeSP(int amount) {
        // Only the yellow pool is spent; no code here ever subtracts from red SP.
        if (amount <= 0) return true;

        if (currentSPYellow >= amount) {
            currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    // =========================================================
    // ================== 属性计算 ==================
    // =========================================================

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        // Runs the parent spawn setup first, then rolls the level, stats and skill points, and
        // hands back the parent's group data.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // The bound 9 excludes level 10 from natural spawns, so level 10 is reached only through
        // experience or a saved tag.
        int randomLevel = 1 + level.m_213780_().m_188503_(9); // 1 ~ 9
        setSpiderLevel(randomLevel);
        applyLevelStats(randomLevel);

        // random spawn skill points (0 .. ((level-1)*20 capped))
        randomizeSkillPoints(randomLevel, level.m_213780_());

        return groupData;
    }

    private void randomizeSkillPoints(int level, RandomSource random) {
        // Level 1 gives 0 and therefore always 0 points; level 3 gives 40, so a value from 0 to
        // 40.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL; // lvl1 -> 0
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1); // inclusive
    }

    private void applyLevelStats(int level) {
        SpiderStats base = SpiderStats.SMALL_LESSER_TARATECT;

        int hp = base.getBaseHP();
        int mp = base.getBaseMP();
        int spY = base.getBaseSPYellow();
        int spR = base.getBaseSPRed();
        int atk = base.getBaseAttack();
        int def = base.getBaseDefense();
        int mag = base.getBaseMagic();
        int res = base.getBaseResistance();
        int spd = base.getBaseSpeed();

        // Seeding with the UUID's high 64 bits makes the growth rolls repeat for the same entity,
        // so the fallback in the loader regenerates identical stats for a given mob and level.
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());

        // Starts at 2 because level 1 is the base stats. Reaching level 5 applies four deltas, for
        // levels 2, 3, 4 and 5, in order, drawing from one random stream.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta =
                    SpiderGrowth.getGrowthDeltaInternal(SpiderEvolution.SMALL_LESSER_TARATECT, i, deterministicRand);

            hp  += delta.hp();
            mp  += delta.mp();
            spY += delta.spY();
            spR += delta.spR();
            atk += delta.atk();
            def += delta.def();
            mag += delta.mag();
            res += delta.res();
            spd += delta.spd();
        }

        // 写回 Raw
        this.rawHP = hp;
        this.rawMP = mp;
        this.rawSPYellow = spY;
        this.rawSPRed = spR;
        this.rawAttack = atk;
        this.rawDefense = def;
        this.rawMagic = mag;
        this.rawResistance = res;
        this.rawSpeed = spd;

        // Current values init (must come AFTER Raw set)
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        // Persistent data
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_LESSER_TARATECT.getId());
        this.getPersistentData().m_128359_("KumoRace", "spider");

        // take Attr latest results
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        this.m_21153_(this.m_21233_());
    }

    // =========================================================
    // ============== 经验值与升级系统 ==============
    // =========================================================

    @Override
    public void addMobExperience(int amount) {
        // At max level the experience is discarded, not stored.
        if (getSpiderLevel() >= MAX_LEVEL) return;
        this.experience += amount;
        int required = getRequiredExp();
        // At level 1, adding 200 gives 200 ≥ 80, leaving 120 at level 2; then 120 ≥ 110 leaves 10
        // at level 3, where 140 is needed, so the loop stops.
        while (experience >= required && getSpiderLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    private int getRequiredExp() {
        // Requirement grows 30 per level: level 1 needs 80 and level 9 needs 320.
        return 50 + getSpiderLevel() * 30;
    }

    private void levelUp() {
        int next = getSpiderLevel() + 1;
        // The level is stored before the bonus is asked for, so the helper sees the new level. A
        // null delta leaves the raw stats unchanged while the level still rises.
        setSpiderLevel(next);

        var delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, next);
        if (delta != null) {
            this.rawHP              += delta.hp();
            this.rawMP              += delta.mp();
            this.rawSPYellow        += delta.spY();
            this.rawSPRed           += delta.spR();
            this.rawAttack          += delta.atk();
            this.rawDefense         += delta.def();
            this.rawMagic           += delta.mag();
            this.rawResistance      += delta.res();
            this.rawSpeed           += delta.spd();
        }

        this.getPersistentData().m_128405_("KumoLevel", next);
        // Attributes are recomputed by the helper after the raw bonus, then the MP and SP pools
        // are refilled from the new maxima.
        AldetoMobGrowthHelper.applyAttributes(this);

        this.m_21153_(this.m_21233_());
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
    }

    // =========================================================
    // ================== 攻击 AI ==================
    // =========================================================

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete for the same flags. The ranged skills come before
        // melee, and grapple only runs when nothing earlier claims movement.
        this.f_21345_.m_25352_(1, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        this.f_21345_.m_25352_(2, new BindGoal(this));
        this.f_21345_.m_25352_(3, new SpiderThreadGoal(this));
        this.f_21345_.m_25352_(4, new PoisonFangGoal(this));
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(6, new GrappleGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));

        // Retaliation outranks picking the nearest player as a target.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // =========================================================
    // ================== 持续调用 ==================
    // =========================================================

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Hero in combat boost
        tickHeroCombatBoost();

        // tickHeroCombatBoost above runs on every call. Everything in this branch, including
        // climbing, cooldowns and regeneration, runs only when the level's flag is false.
        if (!this.m_9236_().f_46443_) {
            // ===== 蜘蛛爬墙 =====
            if (this.f_19862_ && !this.m_20096_()) {
                // When both checks pass and the move control reports activity, vertical speed is
                // set to 0.15 while horizontal motion is kept. f_19789_ is zeroed as well.
                Vec3 move = this.m_20184_();
                if (this.m_21566_().m_24995_()) {
                    this.m_20334_(move.f_82479_, 0.15, move.f_82481_);
                }
                this.f_19789_ = 0;
            }

            // Any negative vertical speed is replaced by -0.1 under the first flag, e.g. -0.4 and
            // -0.05 both become -0.1, and f_19789_ is zeroed again.
            if (this.f_19862_ && this.m_20184_().f_82480_ < 0.0) {
                Vec3 move = this.m_20184_();
                this.m_20334_(move.f_82479_, -0.1, move.f_82481_);
                this.f_19789_ = 0;
            }

            // Each counter drops by one per call and stops at 0, e.g. a poison fang cooldown of 95
            // clears after 95 calls.
            if (poisonFangCooldown > 0) poisonFangCooldown--;
            if (spiderThreadCooldown > 0) spiderThreadCooldown--;
            if (bindCooldown > 0) bindCooldown--;
            if (grappleCooldown > 0) grappleCooldown--;

            // 服务系统 tick 回蓝/回复
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    // =========================================================
    // ================== NBT ==================
    // =========================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);

        // Saves the level, progress, pools, cooldowns, all nine raw stats and skill points as
        // ints, then skills and titles as lists.
        tag.m_128405_("SpiderLevel", this.getSpiderLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);

        tag.m_128405_("PoisonFangCD", poisonFangCooldown);
        tag.m_128405_("SpiderThreadCD", spiderThreadCooldown);
        tag.m_128405_("BindCD", bindCooldown);
        tag.m_128405_("GrappleCD", grappleCooldown);

        // Save Raw stats
        tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);

        // skill points
        tag.m_128405_("MobSkillPoints", mobSkillPoints);

        // Save Skills
        ListTag skillsTag = new ListTag();
        // Each skill becomes a compound with id and level, because NBT has no map type for
        // arbitrary string keys.
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        ListTag titlesTag = new ListTag();
        // Titles are stored as plain string tags in set iteration order.
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        // The level is restored first because the fallback below rolls stats for the current
        // level; without the key the level stays at the default of 1.
        if (tag.m_128441_("SpiderLevel")) {
            this.setSpiderLevel(tag.m_128451_("SpiderLevel"));
        }
        // A missing key reads as 0, so old tags restart progress at zero.
        this.experience = tag.m_128451_("Experience");

        // Load Raw Stats
        if (tag.m_128441_("RawHP")) {
            // Only RawHP's presence is checked; the other eight keys are read under the assumption
            // they were saved with it, and any that are absent read as 0.
            this.rawHP          = tag.m_128451_("RawHP");
            this.rawMP          = tag.m_128451_("RawMP");
            this.rawSPYellow    = tag.m_128451_("RawSPYellow");
            this.rawSPRed       = tag.m_128451_("RawSPRed");
            this.rawAttack      = tag.m_128451_("RawAttack");
            this.rawDefense     = tag.m_128451_("RawDefense");
            this.rawMagic       = tag.m_128451_("RawMagic");
            this.rawResistance  = tag.m_128451_("RawResistance");
            this.rawSpeed       = tag.m_128451_("RawSpeed");
        } else {
            // Fallback
            applyLevelStats(getSpiderLevel());
        }

        // skill points (default 0 if missing)
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // Load Skills
        if (tag.m_128441_("MobSkills")) {
            // The constructor defaults are cleared only when a list is present, so a tag without
            // MobSkills keeps the four defaults.
            mobSkills.clear();
            // Type id 10 selects compound entries; entries of other types are not returned.
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            // Type id 8 selects string entries.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        // Re-apply Attributes
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // Example: speed stat 15 gives 0.2, and the cap is 0.6.
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        // Load Current Resources (default full if missing)
        this.currentMP      = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        // Saved pools are capped at the current maxima, e.g. 40 with max 30 loads as 30; a missing
        // key loads as full. No lower clamp is applied.
        this.currentSPYellow= tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        this.currentSPRed   = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();

        // Missing cooldown keys read as 0, so those skills are ready at once.
        this.poisonFangCooldown   = tag.m_128451_("PoisonFangCD");
        this.spiderThreadCooldown = tag.m_128451_("SpiderThreadCD");
        this.bindCooldown         = tag.m_128451_("BindCD");
        this.grappleCooldown      = tag.m_128451_("GrappleCD");

        // Runs after the skill map is final, so the helper checks the loaded skills rather than
        // the defaults.
        AldetoMobGrowthHelper.validateMobSkills(this);

        // Rewrites the Kumo persistent keys to match the loaded level, including after the
        // fallback path, which already wrote them once.
        this.getPersistentData().m_128405_("KumoLevel", getSpiderLevel());
        this.getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_LESSER_TARATECT.getId());
        this.getPersistentData().m_128359_("KumoRace", "spider");
    }

    // =========================================================
    // ================== GeckoLib 动画 ==================
    // =========================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named controller, with a 3-tick transition between clips, driven by
        // predicate.
        controllers.add(new AnimationController<>(
                this,
                "controller", 3,
                this::predicate
        ));
    }

    private PlayState predicate(AnimationState<SmallLesserTaratect> state) {
        // Idle requires both no movement and a limb swing of at most 0.01; otherwise walk plays,
        // so a mob being pushed still animates walking.
        if (!state.isMoving() && state.getLimbSwingAmount() <= 0.01f) {
            return state.setAndContinue(IDLE);
        }
        return state.setAndContinue(WALK);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Ambient, hurt and death sounds are fixed vanilla events with no dependence on level.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }
    @Override protected SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource pDamageSource) { return SoundEvents.f_12434_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }

    @Override
    protected void m_7355_(BlockPos pPos, BlockState pBlock) {
        // Each step plays a fixed sound at 0.15 volume, quieter than the skill sounds.
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.0F);
    }

    // =========================================================
    // ================== 肉搏 & 技能 Goal ==================
    // =========================================================

    static class PoisonFangGoal extends Goal {
        /**
         * Melee poison bite. It locks movement and look for up to 20 ticks, tries once on the
         * first tick, and on success spends 2 SP, deals damage, applies the encoded poison and
         * sets the cooldown.
         */
        private final SmallLesserTaratect mob;
        private int attackTick;

        public PoisonFangGoal(SmallLesserTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Checks run from cheapest to most costly; the SP check is repeated in consumeSP
            // because the pool can change before the bite fires.
            if (mob.poisonFangCooldown > 0) return false;

            // cost: 2 SP
            if (mob.currentSPYellow < 2) return false;

            LivingEntity target = mob.m_5448_();
            // 12.25 is the distance threshold as returned for the target; beyond it BindGoal or
            // SpiderThreadGoal may take over.
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 12.25;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // Keeps the goal alive for a 20-tick window whether or not the bite fired, so a failed
            // roll still occupies the mob briefly.
            return target != null && target.m_6084_() && this.attackTick < 20;
        }

        @Override
        public void m_8056_() { this.attackTick = 0; }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;

            // The single 60% roll happens only when attackTick is 1; if it fails, no SP or
            // cooldown is spent and the goal can start again after the window.
            if (attackTick == 1 && mob.m_217043_().m_188501_() < 0.6F) {
                performPoisonFang(target);
            }
        }

        private void performPoisonFang(LivingEntity target) {
            // Aborts silently if yellow SP fell below 2 since the entry check.
            if (!mob.consumeSP(2)) return;

            // Uses the attack attribute set to getStatAttack()/10, e.g. attack 20 gives 2.0 and a
            // bite of 1.4.
            float attackDamage = (float) mob.m_21133_(Attributes.f_22281_);
            float poisonFangDamage = attackDamage * 0.7F;
            target.m_6469_(target.m_269291_().m_269333_(mob), poisonFangDamage);

            int level = mob.getSpiderLevel();
            float magic = (float) mob.getStatMagic();

            // per 10 sec damage: 2%~12%
            float damagePercent = 0.02f + (0.12f - 0.02f) * ((level - 1) / 9.0f); // 0.02 ~ 0.12
            // At level 1 the percentage is 0.02; with magic 8 that is 0.016 per second and 0.0008
            // per tick. At level 10 it is 0.12, giving 0.096 per second.
            float damagePerSecond = magic * damagePercent / 10.0f;               // can be fractional
            float damagePerTick   = damagePerSecond / 20.0f;                     // tick-level

            float durationSeconds = 3.0f + (8.0f - 3.0f) * ((level - 1) / 9.0f);
            // Duration grows linearly from 3 s at level 1 to 8 s at level 10, i.e. 60 to 160
            // ticks; level 5 gives about 5.22 s, which rounds to 104 ticks.
            int durationTicks = Math.round(durationSeconds * 20.0f);

            // 伤害值以浮点位模式编码进 amplifier
            int amplifier = Float.floatToIntBits(damagePerTick);

            // The source is recorded for this target and effect just before the effect is applied.
            EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob);

            EffectHelper.applyEffectWithEncodedDamage(mob, target,
                    EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier);

            // 100 minus 5 per level with a floor of 60: level 1 gives 95 ticks, and level 8 and
            // above give 60.
            mob.poisonFangCooldown = Math.max(60, (100 - level * 5));
            mob.m_5496_(SoundEvents.f_12434_, 1.0F, 1.5F);
        }

        @Override
        public void m_8041_() { this.attackTick = 0; }
    }

    static class BindGoal extends Goal {
        /**
         * Ranged immobilising thread. It holds movement and look for up to 20 ticks, rolls on tick
         * 3, and on success spends 3 MP and applies the bind effect.
         */
        private final SmallLesserTaratect mob;
        private int attackTick;

        public BindGoal(SmallLesserTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.bindCooldown > 0) return false;

            // cost: 3 MP
            if (mob.currentMP < 3) return false;

            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;

            double dist = mob.m_20280_(target);
            // Fires only in the band above 9 and up to 144, which overlaps the ranges of both the
            // bite and the web shot; its higher priority lets it win within that band.
            return dist > 9.0 && dist <= 144.0;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && this.attackTick < 20;
        }

        @Override
        public void m_8056_() { this.attackTick = 0; }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;

            // 45% chance, checked once on tick 3; failure costs nothing.
            if (attackTick == 3 && mob.m_217043_().m_188501_() < 0.45F) {
                performBind(target);
            }
        }

        private void performBind(LivingEntity target) {
            if (!mob.consumeMP(3)) return;

            int level = mob.getSpiderLevel();
            // Level 1 gives 1.92 s, rounded to 38 ticks; level 10 gives 3.0 s, or 60 ticks.
            int durationTicks = Math.round((1.8F + level * 0.12F) * 20.0F);

            EffectSourceManager.setSource(target, EffectRegistry.SPIDER_THREAD_BIND.get(), mob);

            EffectHelper.applyEffect(mob, target, EffectRegistry.SPIDER_THREAD_BIND.get(),
                    durationTicks, 0, false, true);

            // 120 minus 4 per level with a floor of 80: level 1 gives 116 and level 10 gives
            // exactly 80.
            mob.bindCooldown = Math.max(80, (120 - level * 4));
            mob.m_5496_(SoundEvents.f_12087_, 1.0F, 1.0F);
        }

        @Override
        public void m_8041_() { this.attackTick = 0; }
    }

    static class GrappleGoal extends Goal {
        /**
         * Long-range gap closer that claims only movement. The entry check picks the band above
         * 100 and up to 400, and all the work happens once when the goal starts.
         */
        private final SmallLesserTaratect mob;

        public GrappleGoal(SmallLesserTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.grappleCooldown > 0) return false;

            // cost: 3 SP
            if (mob.currentSPYellow < 3) return false;

            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;

            double dist = mob.m_20280_(target);
            return dist > 100.0 && dist <= 400.0;
        }

        /**
         * Always false, so the goal ends right after its start method; each cast is a single pass.
         */
        @Override
        public boolean m_8045_() { return false; }

        @Override
        public void m_8056_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            int level = mob.getSpiderLevel();
            double range = 20.0;
            Vec3 eyePos = mob.m_146892_();
            // Aims from the eye toward the target's mid-height, measured from the mob's base Y,
            // normalised and stretched 20 units.
            Vec3 viewVec = new Vec3(target.m_20185_() - mob.m_20185_(),
                    target.m_20227_(0.5) - mob.m_20186_(),
                    target.m_20189_() - mob.m_20189_()).m_82541_();
            Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

            // Block colliders stop the ray and fluids are ignored, so only a solid surface can
            // anchor the pull.
            BlockHitResult hitResult = mob.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                    eyePos, endPos,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    mob));

            // SP is spent only when the ray hits a block; with a clear line to the target nothing
            // happens and no cooldown is set.
            if (hitResult != null && hitResult.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                if (!mob.consumeSP(3)) return;

                Vec3 targetPos = hitResult.m_82450_();
                Vec3 mobPos = mob.m_20182_();
                Vec3 pullDir = targetPos.m_82546_(mobPos).m_82541_();

                // Velocity is aimed at the hit point, not at the target, e.g. level 5 sets a speed
                // of 1.7 along that direction.
                float pullSpeed = 1.2F + level * 0.1F;
                mob.m_20256_(pullDir.m_82490_(pullSpeed));
                mob.f_19864_ = true;

                // 80 minus 4 per level with a floor of 40: level 1 gives 76 and level 10 gives 40.
                mob.grappleCooldown = Math.max(40, (80 - level * 4));
                mob.m_5496_(SoundEvents.f_12435_, 1.0F, 0.8F);
            }
        }
    }

    static class SpiderThreadGoal extends Goal {
        /**
         * Web projectile shot. It holds movement and look for up to 20 ticks, rolls on tick 5, and
         * on success spends 2 MP and spawns a SpiderWebProjectile carrying the level.
         */
        private final SmallLesserTaratect mob;
        private int attackTick;

        public SpiderThreadGoal(SmallLesserTaratect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.spiderThreadCooldown > 0) return false;

            // cost: 2 MP
            if (mob.currentMP < 2) return false;

            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;

            double dist = mob.m_20280_(target);
            // The band is above 16 and up to 225; closer targets are left to the bite or to melee.
            return dist > 16.0 && dist <= 225.0;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && this.attackTick < 20;
        }

        @Override
        public void m_8056_() { this.attackTick = 0; }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;

            // 65% chance, checked once on tick 5; failure spends no MP.
            if (attackTick == 5 && mob.m_217043_().m_188501_() < 0.65F) {
                shootWeb(target);
            }
        }

        private void shootWeb(LivingEntity target) {
            if (!mob.consumeMP(2)) return;

            int level = mob.getSpiderLevel();
            float attackStat = mob.getStatAttack();

            SpiderWebProjectile projectile = new SpiderWebProjectile(mob.m_9236_(), mob, level);

            // The direction runs from the mob's mid-height to the target's mid-height; the
            // projectile call takes this vector with the speed and a spread of 2.0.
            double dx = target.m_20185_() - mob.m_20185_();
            double dy = target.m_20227_(0.5) - mob.m_20227_(0.5);
            double dz = target.m_20189_() - mob.m_20189_();

            // Speed rises 0.05 per level, e.g. 1.55 at level 1 and 2.0 at level 10.
            float speed = 1.5F + level * 0.05F;
            projectile.m_6686_(dx, dy, dz, speed, 2.0F);

            mob.m_9236_().m_7967_(projectile);

            // 80 minus 4 per level with a floor of 40, the same curve as grapple.
            mob.spiderThreadCooldown = Math.max(40, (80 - level * 4));
            mob.m_5496_(SoundEvents.f_12388_, 0.8F, 1.2F);
        }

        @Override
        public void m_8041_() { this.attackTick = 0; }
    }
}
