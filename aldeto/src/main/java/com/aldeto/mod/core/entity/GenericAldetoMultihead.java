/*
 * Gives multi-segment monster heads a level, experience, nine raw stats, MP and two kinds of SP,
 * excess stats, skills with cooldowns, titles and GeckoLib animations, with subclasses supplying
 * stat rolls through computeBaseStatsForLevel(int, RandomSource). On spawn, m_6518_ rolls a level,
 * applies stats for it, rolls a skill-point budget and segment count, loads config skills, runs
 * the onSpawned hook and refills resources. Experience feeds levelUp, which adds race growth
 * deltas; regen, spending, required experience and attributes are delegated to
 * AldetoMobGrowthHelper. Level, an attack-animation flag and the camouflage and concealment levels
 * live in synced entity data, while the remaining state is written to and read back from NBT. Yaw
 * changes are held within 90 degrees of the direction pointing from the child segment to this
 * head.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterHead;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Subclasses must implement computeBaseStatsForLevel(int, RandomSource) and may override
 * getMaxLevel, getSkillPointsPerLevel, getMaxSkillPointsCap, getDefaultSegmentCount and onSpawned
 * to tune spawning and growth.
 */
public abstract class GenericAldetoMultihead extends MultipartMonsterHead implements GeoEntity, AldetoMob {

    // ---- LEVEL CAP ----
    protected int getMaxLevel() {
        Evolution evo = getCurrentEvolution();
        // Falls back to 10 when no evolution resolves, for example while evolutionId is still
        // empty, so clamping in setMobLevel and the spawn roll still have a bound.
        return evo != null ? evo.getMaxLevel() : 10;
    }

    // ---- LEVEL-UP GAIN ----

    /**
     * Skill points awarded per level on level-up. Defaults to the evolution value.
     */
    protected int getSkillPointsPerLevel() {
        Evolution evo = getCurrentEvolution();
        return evo != null ? evo.getSkillPointsPerLevel() : 1;
    }

    // ---- STARTING SKILL POINTS CAP ----

    /**
     * Maximum starting skill points. Defaults to maxLevel × skillPointsPerLevel so the starting budget can't exceed what levelling could provide. Override for mobs with a higher cap.
     */
    protected int getMaxSkillPointsCap() {
        // With the fallbacks of 10 levels and 1 point per level this gives 10; both factors come
        // from the current evolution when one resolves.
        return getMaxLevel() * getSkillPointsPerLevel();
    }

    protected int getDefaultSegmentCount() {
        // Used by m_6518_ as both the base and the random bound, so the value 8 yields between 8
        // and 15 segments on spawn.
        return 8;
    }

    /**
     * Hook run at the end of spawn setup, after config skills are loaded and before health and
     * resources are refilled one final time.
     */
    protected void onSpawned(ServerLevelAccessor level) {
    }

    /**
     * Starts at 1 through m_8097_; getMobLevel reads it, and any change to it triggers m_6210_
     * through m_7350_.
     */
    protected static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMultihead.class,
            EntityDataSerializers.f_135028_);
    // Animation sync: 0 = idle, 1 = attack
    protected static final EntityDataAccessor<Integer> DATA_ANIMATION = SynchedEntityData.m_135353_(GenericAldetoMultihead.class,
            EntityDataSerializers.f_135028_);
    // Passive skill levels synced to client
    protected static final EntityDataAccessor<Integer> DATA_CAMOUFLAGE_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMultihead.class,
            EntityDataSerializers.f_135028_);
    /**
     * Like DATA_CAMOUFLAGE_LEVEL, this mirrors an entry of mobSkills and is rewritten only by
     * syncCamouflageSyncedData, so direct edits to the skill map leave it stale until the next
     * sync.
     */
    protected static final EntityDataAccessor<Integer> DATA_CONCEALMENT_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMultihead.class,
            EntityDataSerializers.f_135028_);

    protected final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    // Animation definitions
    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    protected static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    protected static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("move.flight");
    protected static final RawAnimation FLIGHT_IDLE = RawAnimation.begin().thenLoop("flight.idle");
    protected static final int ANIM_IDLE = 0;
    /**
     * Server-side countdown for the attack pose; when it reaches 0 in m_8119_, DATA_ANIMATION is
     * reset to idle.
     */
    protected int attackAnimTicks = 0;
    /**
     * Fallback length used by triggerAttackAnimation when resolveAnimation finds neither an exact
     * entry nor a pattern.
     */
    protected static final int ATTACK_ANIMATION_DURATION = 20;
    // Current attack animation — set by triggerAttackAnimation()
    protected RawAnimation currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing");

    // ── Skill-keyed animation registry ──────────────────────────────────────────
    // key = "skillId:modeIndex"  e.g. "poison_synthesis:1"
    // Populated in the static block below. Unmapped skills fall back to duration=20, "attack.swing".
    private static final Map<String, AnimationEntry> ANIMATION_EXACT = new HashMap<>();
    /**
     * List order matters here: resolveAnimation walks it in insertion order and returns on the
     * first keyword hit.
     */
    private static final List<PatternEntry> ANIMATION_PATTERNS = new ArrayList<>();

    private static class AnimationEntry {
        final RawAnimation animation;
        final int duration;

        AnimationEntry(RawAnimation animation, int duration) {
            this.animation = animation;
            this.duration = duration;
        }
    }

    private static class PatternEntry {
        final String keyword, animName;
        final int duration;

        PatternEntry(String keyword, String animName, int duration) {
            this.keyword = keyword;
            this.animName = animName;
            this.duration = duration;
        }
    }

    /**
     * For example, "poison_synthesis" with mode 1 produces the key "poison_synthesis:1".
     */
    private static String animKey(String skillId, int modeIndex) {
        return skillId + ":" + modeIndex;
    }

    /**
     * Registers a specific animation for skillId:modeIndex.
     */
    public static void registerAnimation(String skillId, int modeIndex, String animName, int duration) {
        // Registering the same skill and mode a second time replaces the earlier entry, because
        // the map holds one value per key.
        ANIMATION_EXACT.put(animKey(skillId, modeIndex),
                new AnimationEntry(RawAnimation.begin().thenPlay(animName), duration));
    }

    /**
     * Registers a fuzzy pattern: any skill whose ID contains keyword uses animName.
     * Checked in insertion order, first match wins.
     */
    public static void registerPattern(String keyword, String animName, int duration) {
        ANIMATION_PATTERNS.add(new PatternEntry(keyword, animName, duration));
    }

    private static AnimationEntry resolveAnimation(String skillId, int modeIndex) {
        // An exact skill:mode entry always wins over every pattern, even when the skill ID also
        // contains a registered keyword.
        AnimationEntry exact = ANIMATION_EXACT.get(animKey(skillId, modeIndex));
        if (exact != null) return exact;
        for (PatternEntry p : ANIMATION_PATTERNS) {
            // This is a case-sensitive substring test. "dragon_roar" at mode 0 has no exact entry,
            // misses "magic", matches "roar" and gets attack.roar for 40 ticks, while an ID
            // containing both "magic" and "roar" gets attack.magic because that pattern was
            // registered first.
            if (skillId.contains(p.keyword))
                return new AnimationEntry(RawAnimation.begin().thenPlay(p.animName), p.duration);
        }
        return null; // use default
    }

    static {
        // Runs once at class initialisation. "fire_wyrm" is mapped for mode 1 only, so mode 2 of
        // it falls through to the patterns and, matching none of them, to the swing default.
        registerAnimation("poison_synthesis", 1, "attack.shoot",  15);
        registerAnimation("earth_dragon",     2, "attack.roar",   40);
        registerAnimation("fire_wyrm",        1, "attack.fireball", 20);
        registerPattern("magic", "attack.magic", 30);
        registerPattern("roar",  "attack.roar",  40);
        registerPattern("leap",  "move.leap",    15);
    }

    // ---- RAW STATS ----
    // Stored once and used as the base when computing combat stats.
    // Defaults: 26 for HP / MP / SP, 8 for the rest.
    // Subclasses override computeBaseStatsForLevel() to whatever values they need.
    protected int rawHP         = 26;
    protected int rawMP         = 26;
    protected int rawSPYellow   = 26;
    protected int rawSPRed      = 26;
    protected int rawAttack     = 8;
    protected int rawDefense    = 8;
    protected int rawMagic      = 8;
    protected int rawResistance = 8;
    protected int rawSpeed      = 8;

    // ---- CURRENT RESOURCES ----
    protected int currentMP;
    /**
     * The current resource pools stay at 0 until applyLevelStats, spawn setup or a load fills
     * them; setMobMP and the SP setters clamp them between 0 and the matching maximum.
     */
    protected int currentSPYellow;
    protected int currentSPRed;

    // ---- GROWTH DATA ----
    private int excessHP;
    /**
     * All four excess values are kept between 0 and 99999 by their setters and adders.
     */
    private int excessMP;
    private int excessSPYellow;
    private int excessSPRed;
    /**
     * Experience gained toward the next level; addMobExperience subtracts the requirement on each
     * level-up, so the value is the leftover past the last level reached.
     */
    protected int experience = 0;

    // ---- SKILLS & TITLES ----
    /**
     * Active skills: skillId -> level.
     */
    protected final Map<String, Integer> mobSkills = new HashMap<>();
    /**
     * Remaining cooldown ticks per skill
     */
    protected final Map<String, Integer> skillCooldowns = new HashMap<>();

    /**
     * Titles obtained by skills
     */
    private final Set<String> mobTitles = new HashSet<>();

    /**
     * Fractional MP regeneration carried between ticks: the helper adds float amounts and drains
     * whole units through drainMpRegenAccumulator.
     */
    private float mpRegenAccum = 0f;
    /**
     * Counted up and reset only through the interface methods below, which the helper code calls.
     */
    private int ticksSinceLastAction = 0;
    /**
     * Available skill-point budget. Randomised on spawn.
     */
    protected int mobSkillPoints = 0;

    // ---- UNDYING BODY ----
    private boolean undyingBodyActive     = false;
    private int     undyingBodyExpiryTick = 0;
    /**
     * Starts at -1 and is read and written only through its interface accessor pair.
     */
    private int     undyingBodyLastUseDay = -1;

    /**
     * An empty value makes getCurrentEvolution return null, which switches the level cap and
     * points per level to their fallbacks.
     */
    private String evolutionId = "";
    private String raceId = "";


    protected GenericAldetoMultihead(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // =========================================================================
    //  ALDETO MOB INTERFACE — accessors
    // =========================================================================

    @Override public int getMobLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }
    @Override public String getMobEvolutionId() { return evolutionId; }
    @Override public String getMobRaceId() { return raceId; }
    // 'this' is already a LivingEntity — no cast needed.
    @Override public LivingEntity asEntity() { return this; }
    @Override public void setEvolutionId(String id) { this.evolutionId = id; }
    @Override public void setRaceId(String id) { this.raceId = id; }

    @Override public int getRawHP()         { return rawHP; }
    @Override public int getRawMP()         { return rawMP; }
    @Override public int getRawSPYellow()   { return rawSPYellow; }
    @Override public int getRawSPRed()      { return rawSPRed; }
    @Override public int getRawAttack()     { return rawAttack; }
    @Override public int getRawDefense()    { return rawDefense; }
    @Override public int getRawMagic()      { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed()      { return rawSpeed; }
    /**
     * HP has a floor of 1 while every other raw stat has a floor of 0, so negative growth can
     * never push a stat below those floors.
     */
    @Override public void setRawHP(int v)         { this.rawHP         = Math.max(1, v); }
    @Override public void setRawMP(int v)         { this.rawMP         = Math.max(0, v); }
    @Override public void setRawSPYellow(int v)   { this.rawSPYellow   = Math.max(0, v); }
    @Override public void setRawSPRed(int v)      { this.rawSPRed      = Math.max(0, v); }
    @Override public void setRawAttack(int v)     { this.rawAttack     = Math.max(0, v); }
    @Override public void setRawDefense(int v)    { this.rawDefense    = Math.max(0, v); }
    @Override public void setRawMagic(int v)      { this.rawMagic      = Math.max(0, v); }
    @Override public void setRawResistance(int v) { this.rawResistance = Math.max(0, v); }
    @Override public void setRawSpeed(int v)      { this.rawSpeed      = Math.max(0, v); }

    @Override public int getCurrentMP()       { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed()    { return currentSPRed; }
    /**
     * Clamps into 0..max: with a max MP of 50, passing 80 stores 50 and passing -5 stores 0.
     */
    @Override public void setMobMP(int mp)             { this.currentMP       = Math.max(0, Math.min(mp, getMaxMP())); }
    @Override public void setMobSPYellow(int spYellow) { this.currentSPYellow = Math.max(0, Math.min(spYellow, getMaxSPYellow())); }
    @Override public void setMobSPRed(int spRed)       { this.currentSPRed   = Math.max(0, Math.min(spRed, getMaxSPRed())); }
    /**
     * Both spending checks are delegated, and the boolean comes from AldetoMobGrowthHelper, so a
     * caller must read it to learn whether the cost was paid.
     */
    @Override public boolean consumeMobMP(int amount)       { return AldetoMobGrowthHelper.consumeMobMP(this, amount); }
    @Override public boolean consumeMobSP(int redCost)      { return AldetoMobGrowthHelper.consumeMobSP(this, redCost); }

    @Override public int  getMobExperience()         { return experience; }
    @Override public int  getMobRequiredExp()        { return AldetoMobGrowthHelper.getRequiredExp(this); }
    @Override public void addMobExperience(int exp) {
        // At the level cap, incoming experience is discarded instead of banked.
        if (getMobLevel() >= getMaxLevel()) return;
        experience += exp;
        // The requirement is re-read after every levelUp, because it is computed from this mob.
        // With 40 stored, 170 gained and a requirement of 100, the first pass leaves 110 and
        // levels up, and a second pass happens only if 110 still meets the new level's
        // requirement.
        while (experience >= getMobRequiredExp() && getMobLevel() < getMaxLevel()) {
            experience -= getMobRequiredExp();
            levelUp();
        }
    }

    @Override public float getMpRegenAccumulator()           { return mpRegenAccum; }
    @Override public void  addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }
    /**
     * Subtracts whole units while leaving any fraction in the accumulator for later ticks.
     */
    @Override public void  drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }

    @Override public int  getTicksSinceLastAction()           { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction()     { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction()         { ticksSinceLastAction = 0; }

    /**
     * Returns the live maps, so callers can edit them in place; edits made that way skip the
     * camouflage and concealment resync that setMobSkill and removeMobSkill perform.
     */
    @Override public Map<String, Integer> getMobSkills()    { return mobSkills; }
    @Override public Map<String, Integer> getSkillCooldowns() { return skillCooldowns; }

    @Override
    public void setMobSkill(String skillId, int level) {
        // After each add or remove, the synced passive levels are refreshed so the client sees the
        // change.
        mobSkills.put(skillId, level);
        syncCamouflageSyncedData();
    }

    @Override
    public void removeMobSkill(String skillId) {
        mobSkills.remove(skillId);
        syncCamouflageSyncedData();
    }

    // ---- PASSIVE SKILL SYNC (camouflage / concealment) ----

    /**
     * Camouflage level (0 = not active). Synced to client.
     */
    @Override
    public int getCamouflageLevel()  { return this.f_19804_.m_135370_(DATA_CAMOUFLAGE_LEVEL); }
    /**
     * Concealment level (0 = not active). Synced to client.
     */
    @Override
    public int getConcealmentLevel() { return this.f_19804_.m_135370_(DATA_CONCEALMENT_LEVEL); }

    private void syncCamouflageSyncedData() {
        // A skill that is absent writes 0, which the getters report as not active.
        this.f_19804_.m_135381_(DATA_CAMOUFLAGE_LEVEL,  mobSkills.getOrDefault("camouflage",  0));
        this.f_19804_.m_135381_(DATA_CONCEALMENT_LEVEL, mobSkills.getOrDefault("concealment", 0));
    }

    @Override public Set<String> getMobTitles()           { return mobTitles; }

    @Override public int  getMobSkillPoints()            { return mobSkillPoints; }
    /**
     * Negative budgets are stored as 0.
     */
    @Override public void setMobSkillPoints(int points)  { this.mobSkillPoints = Math.max(0, points); }

    @Override public int  getUndyingBodyLastUseDay()     { return undyingBodyLastUseDay; }
    @Override public void setUndyingBodyLastUseDay(int v){ this.undyingBodyLastUseDay = v; }

    /**
     * The three maximum-resource getters apply the boost methods to stat values they get
     * elsewhere; the current-resource setters and the load code clamp against these results.
     */
    public int getMaxMP()         { return applyMPBoost(getStatMP()); }

    public int getMaxSPYellow()   { return applySPYellowBoost(getStatSPYellow()); }

    public int getMaxSPRed()      { return applySPRedBoost(getStatSPRed()); }

    /**
     * Returns the current evolution of this mob, or null if unknown.
     */
    @Nullable
    protected Evolution getCurrentEvolution() {
        // The ID is resolved through Evolution.fromId on every call, so callers that use the
        // result twice, such as m_142535_, look it up twice.
        String id = getMobEvolutionId();
        if (id == null || id.isEmpty()) return null;
        return Evolution.fromId(id);
    }

    /**
     * Sets the mob level directly, clamped to 1..maxLevel. Does NOT recompute base stats — call computeBaseStatsForLevel(level) separately.
     */
    public void setMobLevel(int level) {
        // Clamped into 1..getMaxLevel(): with a cap of 10, passing 0 stores 1 and passing 15
        // stores 10. The cap depends on the current evolution, so the evolution should be set
        // first.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(getMaxLevel(), level)));
        // This is the same call that m_7350_ makes whenever DATA_LEVEL changes.
        this.m_6210_();
    }

    // ---- STAT COMPUTATION ----

    /**
     * Computes base stats using a random source seeded from the UUID's most significant bits, giving a stable per-mob result across world reloads.
     */
    protected void computeBaseStatsForLevel(int level) {
        // Seeding from the UUID means the same mob always rolls the same sequence, so recomputing
        // stats for a given level reproduces the same values.
        RandomSource random = RandomSource.m_216335_(this.m_20148_().getMostSignificantBits());
        computeBaseStatsForLevel(level, random);
    }

    /**
     * Stat and trait computation. Called by computeBaseStatsForLevel(int)
     * and applyLevelStats(int, RandomSource).
     */
    protected abstract void computeBaseStatsForLevel(int level, RandomSource random);

    /**
     * Computes base stats for the given level, refills current resources, stores level, evolution and race in persistent data, refreshes attributes and heals to full.
     */
    public void applyLevelStats(int level, RandomSource random) {
        // This does not touch DATA_LEVEL; callers such as m_6518_ set the level with setMobLevel
        // before calling it.
        computeBaseStatsForLevel(level, random);

        // Pools are refilled only after the new stats exist, so each one starts at its fresh
        // maximum.
        currentMP       = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed    = getMaxSPRed();

        // These persistent-data copies mirror the level, evolution and race under separate keys;
        // levelUp and the load path keep them in step with the synced and NBT values.
        getPersistentData().m_128405_("KumoLevel", level);
        getPersistentData().m_128359_("KumoEvolution", evolutionId);
        getPersistentData().m_128359_("KumoRace", raceId);

        AldetoMobGrowthHelper.applyAttributes(this);
        this.m_21153_(this.m_21233_());
    }

    /**
     * Levels up the mob by 1: increments level, adds stat bonuses and applies updated attributes.
     */
    protected void levelUp() {
        // setMobLevel clamps the new level, but addMobExperience only calls this below the cap, so
        // the increment normally takes effect.
        int newLevel = getMobLevel() + 1;
        setMobLevel(newLevel);

        RaceGrowth.StatDelta delta =
                AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // Deltas are added to the existing raw stats instead of rerolling them, so growth
        // accumulates across levels. A null delta leaves the stats unchanged, but attributes are
        // still reapplied.
        if (delta != null) {
            rawHP         += delta.hp();
            rawMP         += delta.mp();
            rawSPYellow   += delta.spY();
            rawSPRed      += delta.spR();
            rawAttack     += delta.atk();
            rawDefense    += delta.def();
            rawMagic      += delta.mag();
            rawResistance += delta.res();
            rawSpeed      += delta.spd();
        }

        // Only the level mirror is updated here; resources are not refilled on level-up.
        getPersistentData().m_128405_("KumoLevel", newLevel);

        AldetoMobGrowthHelper.applyAttributes(this);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // When an evolution resolves, its registered box replaces the pose-based size for every
        // pose.
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // For an evolution that can fly, the override returns false straight away and never
        // reaches the superclass fall handling.
        if (getCurrentEvolution() != null && getCurrentEvolution().canFly()) {
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defines the four synced values with their starting numbers; they must be defined here
        // before any getter or setter touches them.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_ANIMATION, 0);
        this.f_19804_.m_135372_(DATA_CAMOUFLAGE_LEVEL, 0);
        this.f_19804_.m_135372_(DATA_CONCEALMENT_LEVEL, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs for DATA_LEVEL changes received through sync as well as local ones, so both sides
        // react to a new level.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    @Override
    public SpawnGroupData m_6518_(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData groupData,
            @Nullable CompoundTag tag) {
        // The superclass spawn setup runs first, and the group data it returns is passed back out
        // unchanged at the end.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // Random level then random stats based on that level
        int randomLevel = 1 + level.m_213780_().m_188503_(getMaxLevel() - 1); // min 1, max maxLevel - 1
        setMobLevel(randomLevel);
        // All three rolls use the level's random source instead of the UUID seed, so stats, skill
        // points and segment count differ between spawns.
        applyLevelStats(randomLevel, level.m_213780_());
        randomizeSkillPoints(randomLevel, level.m_213780_());

        // The default base of 8 plus a draw below 8 gives 8 to 15 segments.
        setSegmentCount(getDefaultSegmentCount() + level.m_213780_().m_188503_(getDefaultSegmentCount()));

        // Config skills are added after the stat and point rolls, and before onSpawned, so the
        // hook can see them.
        loadMobSkillsFromConfig();

        onSpawned(level);

        // Health and all three pools are refilled again after config skills and the hook have run,
        // so the mob starts full whatever state they left behind.
        this.m_21153_(this.m_21233_());
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();

        return groupData;
    }

    /**
     * Rolls a random skill-point budget for a freshly spawned mob.
     * Range: 0..(level-1)*spp, capped by getMaxSkillPointsCap().
     */
    protected void randomizeSkillPoints(int level, RandomSource random) {
        // Level 5 at 1 point per level with a cap of 10 gives maxByLevel 4 and effectiveMax 4, so
        // the budget is drawn from 0 to 4. Level 1 always gives 0.
        int maxByLevel = (level - 1) * getSkillPointsPerLevel();
        int effectiveMax = Math.min(maxByLevel, getMaxSkillPointsCap());
        mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    @Override
    protected void m_8099_() {
        // Priority 1: Float in water
        this.f_21345_.m_25352_(1, new FloatGoal(this));

        // Priority 2: Evaluate and use active (attack-type) skills
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));

        // Priority 3: Melee attack
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));

        // Priority 4: Random wander
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));

        // Priority 5-6: Look at / around player
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        // Target: attack hurt-by and nearby players
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Targets are chosen from whatever hurt the mob at priority 1, then from nearby players at
        // priority 2; skill use at goal priority 2 comes ahead of melee at 3.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Called before the side check, so it runs on both sides each tick.
        tickHeroCombatBoost();

        // Cooldowns, regeneration and the animation countdown all run only when this level flag is
        // false, so these values change on one side only.
        if (!this.m_9236_().f_46443_) {
            // Cooldowns
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                // Values are decremented in place and stop at 0; finished entries stay in the map
                // until the next save skips them.
                if (e.getValue() > 0)
                    e.setValue(e.getValue() - 1);
            }

            // MP / SP regeneration
            AldetoMobGrowthHelper.tickRegen(this);

            // Attack animation countdown
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
                // Turning the flag back to 0 ends the attack pose in predicate on the next frame.
                if (attackAnimTicks == 0)
                    this.f_19804_.m_135381_(DATA_ANIMATION, 0);
            }
        }
    }

    // =========================================================================
    //  SERIALIZATION
    // =========================================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes every piece of growth state under fixed keys; m_7378_ reads the same keys back.
        super.m_7380_(tag);
        tag.m_128405_("MobLevel", getMobLevel());
        tag.m_128359_("EvolutionId", evolutionId);
        tag.m_128359_("RaceId", raceId);
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("ExcessHP", getExcessHP());
        tag.m_128405_("ExcessMP", getExcessMP());
        tag.m_128405_("ExcessSPYellow", getExcessSPYellow());
        tag.m_128405_("ExcessSPRed", getExcessSPRed());
        tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);
        // Skills are saved as id/level compounds because the map has no fixed set of keys.
        tag.m_128405_("MobSkillPoints", mobSkillPoints);

        // Active skills: { "id": "skill_id", "level": N }
        ListTag skillsTag = new ListTag();
        for (Map.Entry<String, Integer> e : mobSkills.entrySet()) {
            CompoundTag st = new CompoundTag();
            st.m_128359_("id", e.getKey());
            st.m_128405_("level", e.getValue());
            skillsTag.add(st);
        }
        tag.m_128365_("MobSkills", skillsTag);

        // Titles obtained by skills
        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) {
            titlesTag.add(StringTag.m_129297_(title));
        }
        tag.m_128365_("MobTitles", titlesTag);

        // Remaining cooldown ticks per skill (only save non-zero values)
        ListTag cooldownsTag = new ListTag();
        // Cooldowns at 0 are left out of the save, and the load path clears the map, so finished
        // cooldowns disappear across a save and reload.
        for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
            if (e.getValue() > 0) {
                CompoundTag ct = new CompoundTag();
                ct.m_128359_("id", e.getKey());
                ct.m_128405_("ticks", e.getValue());
                cooldownsTag.add(ct);
            }
        }
        tag.m_128365_("SkillCooldowns", cooldownsTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Fields are read in dependency order: race and evolution first, because setMobLevel
        // clamps against getMaxLevel(), which comes from the evolution; raw stats and skills come
        // before the current pools whose clamps use the maxima.
        super.m_7378_(tag);

        // Race ID
        raceId = tag.m_128441_("RaceId") ? tag.m_128461_("RaceId") : "";

        // Evolution ID
        if (tag.m_128441_("EvolutionId"))
            setEvolutionId(tag.m_128461_("EvolutionId"));

        // Level
        if (tag.m_128441_("MobLevel"))
            setMobLevel(tag.m_128451_("MobLevel"));

        experience = tag.m_128451_("Experience");

        // Restore raw stats, or recompute them when missing
        if (tag.m_128441_("RawHP")) {
            // The presence of RawHP alone decides whether all nine raw stats are read from the
            // tag.
            rawHP         = tag.m_128451_("RawHP");
            rawMP         = tag.m_128451_("RawMP");
            rawSPYellow   = tag.m_128451_("RawSPYellow");
            rawSPRed      = tag.m_128451_("RawSPRed");
            rawAttack     = tag.m_128451_("RawAttack");
            rawDefense    = tag.m_128451_("RawDefense");
            rawMagic      = tag.m_128451_("RawMagic");
            rawResistance = tag.m_128451_("RawResistance");
            rawSpeed      = tag.m_128451_("RawSpeed");
        } else {
            // Tags without raw stats are rolled again with a random source from m_216327_ instead
            // of the UUID seed. The pool refill that applyLevelStats does is then overwritten by
            // the resource reads further down.
            applyLevelStats(getMobLevel(), RandomSource.m_216327_());
        }

        mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // Active skills
        if (tag.m_128441_("MobSkills")) {
            // A saved skill list fully replaces the current map; only its absence falls back to
            // config skills.
            mobSkills.clear();
            // The list type 10 is the same compound type noted for the cooldown list below.
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag st = skillsTag.m_128728_(i);
                mobSkills.put(st.m_128461_("id"), st.m_128451_("level"));
            }
        } else {
            // Config skills are loaded only for saves that have no skill list at all; an empty
            // saved list restores no skills.
            loadMobSkillsFromConfig();
        }
        // Sync passive skill levels to client
        syncCamouflageSyncedData();

        // Mob titles unlocked via skills
        mobTitles.clear();
        // Titles are cleared even when the tag has no title list, so a load never keeps titles
        // from before it.
        if (tag.m_128441_("MobTitles")) {
            ListTag titlesTag = tag.m_128437_("MobTitles", 8); // 8 = TAG_String
            for (int i = 0; i < titlesTag.size(); i++) {
                mobTitles.add(titlesTag.m_128778_(i));
            }
        }

        // Resources
        currentMP       = tag.m_128441_("CurrentMP")
                ? Math.min(tag.m_128451_("CurrentMP"), this.getMaxMP()) : this.getMaxMP();
        // Each saved pool is capped at the maximum computed from the restored state, and a missing
        // value starts the pool full.
        currentSPYellow = tag.m_128441_("CurrentSPYellow")
                ? Math.min(tag.m_128451_("CurrentSPYellow"), this.getMaxSPYellow()) : this.getMaxSPYellow();
        currentSPRed    = tag.m_128441_("CurrentSPRed")
                ? Math.min(tag.m_128451_("CurrentSPRed"), this.getMaxSPRed()) : this.getMaxSPRed();

        // Excess stats
        excessHP       = tag.m_128451_("ExcessHP");
        excessMP       = tag.m_128451_("ExcessMP");
        excessSPYellow = tag.m_128451_("ExcessSPYellow");
        excessSPRed    = tag.m_128451_("ExcessSPRed");

        // Skill cooldowns
        skillCooldowns.clear();
        // Cooldowns are read before validateMobSkills runs, so the validation sees the complete
        // skill, cooldown and stat state.
        if (tag.m_128441_("SkillCooldowns")) {
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10); // 10 = TAG_Compound
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag ct = cooldownsTag.m_128728_(i);
                skillCooldowns.put(ct.m_128461_("id"), ct.m_128451_("ticks"));
            }
        }

        // Purge skills the mob no longer qualifies for
        AldetoMobGrowthHelper.validateMobSkills(this);

        // Persist level + evolution so globally-loaded mobs still show correct values
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        // The persistent-data mirrors are rewritten from the loaded values so they match the NBT.
        getPersistentData().m_128359_("KumoEvolution", evolutionId);
        getPersistentData().m_128359_("KumoRace", raceId);

        // Attributes are rebuilt last, once the level, raw stats and skills are all restored.
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    // =========================================================================
    //  GECKOLIB ANIMATION
    // =========================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "controller" drives every state, with a 10-tick transition
        // between animations.
        controllers.add(new AnimationController<>(this, "controller", 10, this::predicate));
    }

    /**
     * Core animation predicate: the current attack animation while attacking, WALK while moving, IDLE otherwise.
     */
    private PlayState predicate(AnimationState<?> state) {
        // The synced attack flag takes priority over movement, so an attack animation plays even
        // while the mob walks.
        if (this.f_19804_.m_135370_(DATA_ANIMATION) == 1)
            return state.setAndContinue(currentAttackAnimation);

        // SWIM, FLIGHT and FLIGHT_IDLE are declared above, but this predicate selects only the
        // attack animation, WALK or IDLE.
        if (state.isMoving())
            return state.setAndContinue(WALK);

        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object object) {
        return this.f_19797_;
    }

// ----- ANIMATION TYPES ------

    /**
     * Call before executing a skill. Looks up the animation registered for
     * skillId:modeIndex; falls back to "attack.swing" / 20 tick if none is found.
     */
    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Sets the tick count, raises the synced flag and picks the animation together, so the
        // countdown in m_8119_ ends the same pose this call starts.
        AnimationEntry entry = resolveAnimation(skillId, modeIndex);
        if (entry != null) {
            attackAnimTicks = entry.duration;
            this.f_19804_.m_135381_(DATA_ANIMATION, 1);
            currentAttackAnimation = entry.animation;
        } else {
            // The fallback builds a fresh swing animation with the default 20-tick length.
            attackAnimTicks = ATTACK_ANIMATION_DURATION;
            this.f_19804_.m_135381_(DATA_ANIMATION, 1);
            currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing");
        }
    }

    /**
     * Starts the attack animation state for an explicitly specified number of ticks.
     */
    public void setAttackAnimationDuration(int duration) {
        // Leaves currentAttackAnimation as it was, so whichever attack animation was set last
        // plays for the given ticks.
        attackAnimTicks = duration;
        this.f_19804_.m_135381_(DATA_ANIMATION, 1);
    }

    // ---- EXCESS STATS ----

    @Override public int  getExcessHP()         { return excessHP; }
    /**
     * Every setter and adder clamps into 0..99999: adding -50 to 30 stores 0, and adding 10 to
     * 99995 stores 99999.
     */
    @Override public void setExcessHP(int v)    { excessHP = Math.min(Math.max(0, v), 99999); }
    @Override public void addExcessHP(int v)    { excessHP = Math.min(Math.max(0, excessHP + v), 99999); }
    @Override public int  getExcessMP()         { return excessMP; }
    @Override public void setExcessMP(int v)    { excessMP = Math.min(Math.max(0, v), 99999); }
    @Override public void addExcessMP(int v)    { excessMP = Math.min(Math.max(0, excessMP + v), 99999); }
    @Override public int  getExcessSPYellow()      { return excessSPYellow; }
    @Override public void setExcessSPYellow(int v) { excessSPYellow = Math.min(Math.max(0, v), 99999); }
    @Override public void addExcessSPYellow(int v) { excessSPYellow = Math.min(Math.max(0, excessSPYellow + v), 99999); }
    @Override public int  getExcessSPRed()         { return excessSPRed; }
    @Override public void setExcessSPRed(int v) { excessSPRed = Math.min(Math.max(0, v), 99999); }
    @Override public void addExcessSPRed(int v) { excessSPRed = Math.min(Math.max(0, excessSPRed + v), 99999); }

    // Rotation Methods
    @Override
    public void m_5616_(float yHeadRot) {
        // The head yaw is limited relative to the body chain instead of the current body yaw, so
        // the head cannot turn away from the segment trailing it.
        float forwardDir = this.calculateForwardDirection();

        float diff = Mth.m_14177_(yHeadRot - forwardDir);

        // The wrapped difference is bounded by -90 and 90. With a forward direction of 0 and a
        // request of 135, the difference 135 becomes 90 and the yaw is set to 90.
        float clampedDiff = Mth.m_14036_(diff, -90.0f, 90.0f);

        float clampedYRot = Mth.m_14177_(forwardDir + clampedDiff);

        super.m_5616_(clampedYRot);
    }

    @Override
    public void m_146922_(float yRot) {
        // Body yaw goes through the same bound as head yaw, so direct yaw writes also stay within
        // the arc around the chain direction.
        float forwardDir = this.calculateForwardDirection();

        float diff = Mth.m_14177_(yRot - forwardDir);

        float clampedDiff = Mth.m_14036_(diff, -90.0f, 90.0f);

        float clampedYRot = Mth.m_14177_(forwardDir + clampedDiff);

        // Force the superclass (LivingEntity) to use our clamped value
        super.m_146922_(clampedYRot);
    }

    private float calculateForwardDirection() {
        Entity child = null;
        // A child ID of -1 means no child segment is looked up.
        if (this.getChildId() != -1) {
            child = this.m_9236_().m_6815_(this.getChildId());
        }

        // A child that is missing or fails the m_6084_ check falls through to the current yaw.
        if (child != null && child.m_6084_()) {
            // The offsets point from the child to this head, so the forward direction runs along
            // the chain toward the head.
            double dx = this.m_20185_() - child.m_20185_();
            double dz = this.m_20189_() - child.m_20189_();

            // Use squared distance to avoid expensive Math.sqrt if not needed
            if (dx * dx + dz * dz > 0.001) {
                // The 0.001 threshold on squared distance is about 0.03 blocks horizontally; below
                // that the angle would be unstable. With dx 0 and dz 1, atan2 gives 90 degrees, so
                // the result is 0; with dx 1 and dz 0 it gives 0 degrees, so the result is -90.
                return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
            }
        }

        // No usable child segment — return current yRot
        // so the clamp holds the body in place instead of snapping to 0.
        return this.m_146908_();
    }
}
