/*
 * Defines a hostile frog mob that keeps its own level, nine raw stats, MP and yellow/red SP pools,
 * experience, skill map and titles, and exposes them through the AldetoMob interface to shared
 * growth, regen and validation helpers. On spawn it rolls a level from 1 to 4 and rebuilds raw
 * stats from FrogStats base values plus seeded per-level growth deltas. It then fills its pools
 * and copies the derived stats into vanilla attributes; later levels come from addMobExperience.
 * Four inner goal classes drive combat, each gated by low health and by a cooldown field that the
 * server tick counts down. Shooting and leaping raise synced flags with tick timers that the tick
 * clears and the GeckoLib predicate reads to pick animations, and all of this state round-trips
 * through NBT.
 */
package com.aldeto.mod.core.entity.frogs;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.frog.FrogStats;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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
 * Elroe Geafrog mob.
 *
 * Can swim in lava and heads for nearby lava when health is low.
 *
 * ACTIVE SKILLS (Mobs):
 * - Acid Melee (SP)
 * - Poison Ball (MP)
 * - Leap (SP)
 * - Lava Escape when HP <= 30%
 *
 * ANIMATIONS: IDLE, WALK, ATTACK_SHOOT, LEAP
 */
public class ElroeGeafrog extends Monster implements GeoEntity, AldetoMob {

    // ─── Level System ───────────────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(ElroeGeafrog.class, EntityDataSerializers.f_135028_);

    // ─── GeckoLib Animations ─────────────────────────────────────────────────
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * IDLE and WALK loop, while ATTACK_SHOOT and LEAP play once, so the one-shot clips run only
     * while their synced flag keeps the predicate choosing them.
     */
    private static final RawAnimation IDLE        = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK        = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK_SHOOT = RawAnimation.begin().thenPlay("attack.shoot");
    private static final RawAnimation LEAP        = RawAnimation.begin().thenPlay("move.leap");

    // ─── Animation Data Flags ────────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_SHOOTING =
        SynchedEntityData.m_135353_(ElroeGeafrog.class, EntityDataSerializers.f_135035_);
    /**
     * Both animation flags are synced entity data, so values set by server-side goals reach the
     * client-side predicate.
     */
    private static final EntityDataAccessor<Boolean> DATA_LEAPING =
        SynchedEntityData.m_135353_(ElroeGeafrog.class, EntityDataSerializers.f_135035_);

    /**
     * Server-side countdowns: a shot sets shootAnimTicks to 15 and a leap sets leapAnimTicks to
     * LEAP_DURATION, and the tick clears the matching flag when each reaches zero.
     */
    private int shootAnimTicks = 0;
    private int leapAnimTicks = 0;

    // ─── Resources & Stats ──────────────────────────────────────────────────
    private int rawHP = 80, rawMP = 70, rawSPYellow = 65, rawSPRed = 65;
    /**
     * These starting values hold only until spawn or load, because applyLevelStats and the NBT
     * reader overwrite all nine raw stats.
     */
    private int rawAttack = 64, rawDefense = 55, rawMagic = 42, rawResistance = 42, rawSpeed = 40;
    /**
     * Pools stay at zero until applyLevelStats, levelUp or a load fills them; the setters below
     * clamp them into 0..max.
     */
    private int currentMP, currentSPYellow, currentSPRed;

    /**
     * Experience carried toward the next level; each level-up subtracts that level's requirement
     * from it.
     */
    private int experience = 0;

    // ─── Skill Cooldowns (ticks) ─────────────────────────────────────────────
    private int acidMeleeCooldown = 0;
    /**
     * Skill cooldowns are in ticks, drop by one per server tick while above zero, and each goal
     * can start only once its cooldown is zero.
     */
    private int poisonBallCooldown = 0;
    private int leapCooldown = 0;
    /**
     * Not saved to NBT, so after a load the mob may scan for lava immediately.
     */
    private int lavaSearchCooldown = 0;
    private static final int LAVA_SEARCH_INTERVAL = 100; // 5 seconds between lava searches
    /**
     * Shared between LavaEscapeGoal's start check and its tick; null means there is no current
     * lava destination.
     */
    private BlockPos targetLavaPos = null;

    /**
     * Skill id to level; the constructor seeds it and a loaded MobSkills tag replaces it
     * wholesale.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();

    // ─── MP Passive Regeneration ────────────────────────────────────────────
    private float mpRegenAccum = 0.0f;
    /**
     * Changed only through the interface methods below; this class's own code never touches it
     * otherwise.
     */
    private int ticksSinceLastAction = 0;

    // ─── Mob Skill Point System ──────────────────────────────────────────────
    private static final int MAX_LEVEL = 20;
    /**
     * Each level above 1 allows up to 20 more random skill points at spawn, capped at 400 in
     * total.
     */
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 400;
    private int mobSkillPoints = 0;

    /**
     * Compared with current health divided by max health; with 80 max health, 24 or less counts as
     * low.
     */
    private static final float LOW_HEALTH_THRESHOLD = 0.30f; // 30% HP

    // ─── AldetoMob Implementation ──────────────────────────────────────────

    @Override public int getMobLevel()              { return getGeafrogLevel(); }
    @Override public String getMobEvolutionId()     { return FrogEvolution.ELROE_GEAFROG.getId(); }
    @Override public String getMobRaceId()          { return "frog"; }
    @Override public net.minecraft.world.entity.LivingEntity asEntity() { return this; }

    @Override public int getRawHP()         { return rawHP; }
    @Override public int getRawMP()         { return rawMP; }
    @Override public int getRawSPYellow()   { return rawSPYellow; }
    @Override public int getRawSPRed()      { return rawSPRed; }
    @Override public int getRawAttack()     { return rawAttack; }
    @Override public int getRawDefense()    { return rawDefense; }
    @Override public int getRawMagic()      { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed()      { return rawSpeed; }

    @Override public int getCurrentMP()       { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed()    { return currentSPRed; }
    /**
     * Both setters clamp to the current max, so with a max of 70, setMobMP(100) stores 70 and
     * setMobMP(-5) stores 0.
     */
    @Override public void setMobMP(int v)         { this.currentMP = Math.max(0, Math.min(v, getMaxMP())); }
    @Override public void setMobSPYellow(int v)   { this.currentSPYellow = Math.max(0, Math.min(v, getMaxSPYellow())); }
    /**
     * consumeMobMP goes through consumeMP, so it can also leave a magic trace; consumeMobSP draws
     * only from yellow SP.
     */
    @Override public boolean consumeMobMP(int a)  { return consumeMP(a); }
    @Override public boolean consumeMobSP(int a)  { return consumeSP(a); }

    @Override public int getMobExperience()         { return experience; }
    @Override public int getMobRequiredExp()         { return getRequiredExp(); }
    /**
     * Fractional MP regen collects here and whole points are drained off, e.g. 1.7 minus a drain
     * of 1 leaves 0.7.
     */
    @Override public float getMpRegenAccumulator()          { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float v)    { this.mpRegenAccum += v; }
    @Override public void drainMpRegenAccumulator(int whole){ this.mpRegenAccum -= whole; }
    @Override public int getTicksSinceLastAction()          { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction()   { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction()       { ticksSinceLastAction = 0; }

    /**
     * Returns the live map rather than a copy, so callers' changes alter this mob's skills
     * directly.
     */
    @Override public Map<String, Integer> getMobSkills()      { return mobSkills; }
    @Override public void setMobSkill(String id, int level)   { mobSkills.put(id, level); }
    @Override public void removeMobSkill(String id)           { mobSkills.remove(id); }

    /** Title-skills that this entity currently possesses */
    private java.util.Set<String> mobTitles = new java.util.HashSet<>();
    /**
     * Also a live set; it is saved as a list of string tags and replaced on load if the tag
     * exists.
     */
    @Override public java.util.Set<String> getMobTitles() { return mobTitles; }

    @Override public int getMobSkillPoints()                { return mobSkillPoints; }
    /**
     * Negative input is stored as 0.
     */
    @Override public void setMobSkillPoints(int points)     { this.mobSkillPoints = Math.max(0, points); }

    // ─── Constructor ─────────────────────────────────────────────────────────

    public ElroeGeafrog(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;

        // Basic mob skills
        mobSkills.put("poison_synthesis", 2);
        mobSkills.put("acid_attack", 2);
        mobSkills.put("expel", 3);
        mobSkills.put("night_vision", 7);
        mobSkills.put("poison_resistance", 2);
        mobSkills.put("acid_resistance", 2);
        mobSkills.put("swim", 1);
        mobSkills.put("heat_nullification", 1);

        m_6210_(); // Refresh dimensions
    }

    /**
     * Defaults before spawn scaling: 80 health matches the default rawHP, and 6.4 attack is the
     * default rawAttack of 64 divided by 10, the same ratio applyLevelStats uses.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 80.0)      // health
            .m_22268_(Attributes.f_22281_, 6.4)       // attack damage
            .m_22268_(Attributes.f_22279_, 0.2)       // walk speed
            .m_22268_(Attributes.f_22277_, 24.0)      // follow range
            .m_22268_(Attributes.f_22284_, 11.0)       // armor
            .m_22268_(Attributes.f_22278_, 0.0);      // knockback resistance
    }

    @Override
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
        // Size ignores pose and level: the type's base size is scaled by the evolution's scale
        // factor times 2.
        net.minecraft.world.entity.EntityDimensions base = this.m_6095_().m_20680_();
        float scale = com.aldeto.mod.core.evolution.SizeHandler.getScaleForEvolution(FrogEvolution.ELROE_GEAFROG) * 2.0f;
        return base.m_20388_(scale);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Level starts at 1 and both animation flags start false until spawn or load changes them.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_SHOOTING, false);
        this.f_19804_.m_135372_(DATA_LEAPING, false);
    }

    /**
     * Read from synced data, so server and client see the same level.
     */
    public int getGeafrogLevel()                   { return (int) this.f_19804_.m_135370_(DATA_LEVEL); }
    public void setGeafrogLevel(int level) {
        // Clamps to 1..20, so 25 stores 20 and 0 stores 1, then refreshes dimensions.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(20, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs when the level value changes through sync, so the receiving side refreshes
        // dimensions too.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    @Override
    public boolean canSwimInFluidType(net.minecraftforge.fluids.FluidType type) {
        // Lava counts as swimmable in addition to whatever the parent allows, which is what lets
        // the escape goal send the mob into lava.
        return type == net.minecraftforge.common.ForgeMod.LAVA_TYPE.get() || super.canSwimInFluidType(type);
    }

    // ─── Stat Accessors ──────────────────────────────────────────────────────

    public int getMaxMP()              { return applyMPBoost(getStatMP()); }
    /**
     * Each max pool is its stat passed through the matching boost; getMaxMP works the same way,
     * and every refill or clamp uses these values.
     */
    public int getMaxSPYellow()        { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed()           { return applySPRedBoost(getStatSPRed()); }

    // ─── Resource Methods ────────────────────────────────────────────────────

    private boolean consumeMP(int amt) {
        // A zero or negative cost always succeeds and spends nothing.
        if (amt <= 0) return true;
        // All-or-nothing: with 2 MP and a cost of 3 it returns false and MP stays at 2.
        if (currentMP >= amt) { 
            currentMP -= amt;
            
            // 🔮 Sistema de Magic Trace (Rastro Mágico)
            boolean hasPreciseOperation = getMobSkills().getOrDefault("precise_magic_power_operation", 0) > 0;
            // A trace of strength 20 is registered at the mob's position on the server side only,
            // and is skipped when the mob has precise_magic_power_operation above level 0.
            if (amt > 0 && this.m_9236_() != null && !this.m_9236_().m_5776_() && !hasPreciseOperation) {
                com.aldeto.mod.core.logic.MagicTraceManager.registerOrReinforceTrace(this.m_9236_(), this.m_20183_(), 20);
            }
            
            return true; 
        }
        return false;
    }

    /**
     * Same all-or-nothing rules as consumeMP, but it draws only yellow SP and leaves no trace.
     */
    private boolean consumeSP(int amt) {
        if (amt <= 0) return true;
        if (currentSPYellow >= amt) { currentSPYellow -= amt; return true; }
        return false;
    }

    // ─── Spawn & Level System ────────────────────────────────────────────────

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                   MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                   @Nullable CompoundTag tag) {
        // The parent runs first so its group data is what gets returned.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // nextInt(4) yields 0..3, giving spawn levels 1 to 4.
        int randomLevel = 1 + level.m_213780_().m_188503_(4); // 1-4
        // Order matters: the level is set before stats are rebuilt, and skill points use the same
        // level and random source.
        setGeafrogLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        return groupData;
    }

    // ─── Level Scaling ───────────────────────────────────────────────────────

    private void randomizeSkillPoints(int level, RandomSource random) {
        // Level 1 allows 0 points, level 4 allows 60.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        // The bound is exclusive, so the result is 0..effectiveMax inclusive, and a level 1 mob
        // always gets 0.
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Rebuilds stats from base values instead of adding to the current ones, so a repeat call with
     * the same level and UUID gives the same result.
     */
    private void applyLevelStats(int level) {
        FrogStats baseStats = FrogStats.ELROE_GEAFROG;
        
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeded from the UUID's most significant bits, so each rebuild of this mob draws the same
        // random sequence, including the rebuild on a load that lacks raw stats.
        java.util.Random deterministicRand = new java.util.Random(this.m_20148_().getMostSignificantBits());
        // Level 1 uses base stats, so deltas start at level 2; a level 3 mob applies the deltas
        // for levels 2 and 3.
        for (int i = 2; i <= level; i++) {
            com.aldeto.mod.core.evolution.RaceGrowth.StatDelta delta =
                com.aldeto.mod.core.evolution.frog.FrogGrowth.getGrowthDeltaInternal(
                    com.aldeto.mod.core.evolution.frog.FrogEvolution.ELROE_GEAFROG, i, deterministicRand);
            hp += delta.hp(); mp += delta.mp(); spY += delta.spY(); spR += delta.spR();
            atk += delta.atk(); def += delta.def(); mag += delta.mag(); res += delta.res(); spd += delta.spd();
        }

        this.rawHP = hp; this.rawMP = mp; 
        this.rawSPYellow = spY; this.rawSPRed = spR;
        this.rawAttack = atk; this.rawDefense = def; this.rawMagic = mag; this.rawResistance = res; this.rawSpeed = spd;

        // Pools are filled only after the raw stats are set, since the max values derive from
        // them.
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();

        // Persistent entity data gets level, evolution id and race so other code can read them
        // without this class.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", com.aldeto.mod.core.evolution.frog.FrogEvolution.ELROE_GEAFROG.getId());
        this.getPersistentData().m_128359_("KumoRace", "frog");

        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack attribute is the stat divided by 10, e.g. 64 gives 6.4.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // Speed is 0.2 times stat over 15, capped at 0.6; stat 40 gives about 0.533, and any stat
        // of 45 or more hits the cap.
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Heals to full after max health changes.
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void addMobExperience(int amt) {
        // At max level any gained experience is discarded.
        if (getGeafrogLevel() >= MAX_LEVEL) return;
        experience += amt; int required = getRequiredExp();
        // The requirement is recomputed after each level because it grows with level. Gaining 250
        // at level 1 spends 95 to reach level 2, then 130 to reach level 3, leaving 25 against the
        // next requirement of 165.
        for (; experience >= required && getGeafrogLevel() < MAX_LEVEL; required = getRequiredExp()) {
            experience -= required; levelUp();
        }
    }

    /**
     * Level 1 needs 95, level 10 needs 410, level 19 needs 725.
     */
    private int getRequiredExp()                      { return 60 + getGeafrogLevel() * 35; }

    private void levelUp() {
        // The level is raised before the bonus and attribute helpers run.
        int newLevel = getGeafrogLevel() + 1; setGeafrogLevel(newLevel);

        // Use shared growth helper for stat deltas
        com.aldeto.mod.core.evolution.RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta leaves raw stats unchanged, but attributes, health and pools are still
        // refreshed.
        if (delta != null) {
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

        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        // Attributes are reapplied before healing and refilling so the new max values take effect.
        AldetoMobGrowthHelper.applyAttributes(this);
        this.m_21153_(this.m_21233_());

        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();
    }

    // ─── AI Goals ────────────────────────────────────────────────────────────

    @Override
    protected void m_8099_() {
        // Lower numbers win. LavaEscapeGoal claims move, jump and look, so it outranks the skill
        // goals, which also refuse to start at low health.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new LavaEscapeGoal(this));        // Priority when low HP
        this.f_21345_.m_25352_(2, new AcidMeleeGoal(this));
        this.f_21345_.m_25352_(3, new PoisonBallGoal(this));
        this.f_21345_.m_25352_(4, new LeapGoal(this));
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Targeting retaliates against attackers first, then picks the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ─── Tick ────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();

        // Cooldowns, animation timers and regen all run on the server side only.
        if (!this.m_9236_().f_46443_) {
            if (acidMeleeCooldown > 0) acidMeleeCooldown--;
            if (poisonBallCooldown > 0) poisonBallCooldown--;
            if (leapCooldown > 0) leapCooldown--;
            if (lavaSearchCooldown > 0) lavaSearchCooldown--;

            // When a timer reaches zero its flag is cleared, so the predicate returns to walk or
            // idle; a shot clears 15 ticks after firing.
            if (shootAnimTicks > 0) {
                shootAnimTicks--;
                if (shootAnimTicks <= 0) this.f_19804_.m_135381_(DATA_SHOOTING, false);
            }
            if (leapAnimTicks > 0) {
                leapAnimTicks--;
                if (leapAnimTicks <= 0) this.f_19804_.m_135381_(DATA_LEAPING, false);
            }
            // Regen runs last each server tick, after cooldowns and timers.
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    // ─── Helper Methods ──────────────────────────────────────────────────────

    private boolean isLowHealth() {
        // With 80 max health, 24 gives 0.3, which counts as low.
        return (this.m_21223_() / this.m_21233_()) <= LOW_HEALTH_THRESHOLD;
    }

    /**
     * Scans a box of 65 by 17 by 65 blocks around the mob, ±32 horizontally and ±8 vertically,
     * which is 71,825 positions per search.
     */
    private Optional<BlockPos> findNearestLava() {
        BlockPos current = this.m_20183_();
        int searchRadius = 32;
        int minY = this.m_9236_().m_141937_();
        int maxY = this.m_9236_().m_151558_();

        List<BlockPos> lavaPositions = BlockPos.m_121990_(
            current.m_7918_(-searchRadius, -8, -searchRadius),
            current.m_7918_(searchRadius, 8, searchRadius)
        )
            .filter(pos -> {
                // Positions outside the level's height range are skipped before any block lookup.
                if (pos.m_123342_() < minY || pos.m_123342_() >= maxY) return false;
                return this.m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_);
            })
            .map(BlockPos::new)
            .filter(pos -> this.m_9236_().m_8055_(pos.m_7495_()).m_280296_())
            .sorted(Comparator.comparingDouble(pos -> pos.m_123331_(current)))
            .limit(5)
            .toList();

        // Positions are sorted by squared distance, so the first of at most five is the nearest;
        // an empty result yields Optional.empty.
        return lavaPositions.isEmpty() ? Optional.empty() : Optional.of(lavaPositions.get(0));
    }

    // ─── NBT ─────────────────────────────────────────────────────────────────

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("GeafrogLevel", getGeafrogLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        // Only the three skill cooldowns are saved; the lava search cooldown and lava target are
        // not.
        tag.m_128405_("AcidMeleeCD", acidMeleeCooldown);
        tag.m_128405_("PoisonBallCD", poisonBallCooldown);
        tag.m_128405_("LeapCD", leapCooldown);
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

        // Skills are saved as a list of compounds, each holding an id and a level.
        net.minecraft.nbt.ListTag skillsTag = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        net.minecraft.nbt.ListTag titlesTag = new net.minecraft.nbt.ListTag();
        // Titles are saved as a list of string tags.
        for (String title : mobTitles) titlesTag.add(net.minecraft.nbt.StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // If the key is missing, the level keeps its synced default of 1.
        if (tag.m_128441_("GeafrogLevel")) setGeafrogLevel(tag.m_128451_("GeafrogLevel"));
        // A missing key reads as 0.
        experience = tag.m_128451_("Experience");

        // Restore Raw Stats or apply default if missing
        if (tag.m_128441_("RawHP")) {
            rawHP = tag.m_128451_("RawHP");
            rawMP = tag.m_128451_("RawMP");
            rawSPYellow = tag.m_128451_("RawSPYellow");
            rawSPRed = tag.m_128451_("RawSPRed");
            rawAttack = tag.m_128451_("RawAttack");
            rawDefense = tag.m_128451_("RawDefense");
            rawMagic = tag.m_128451_("RawMagic");
            rawResistance = tag.m_128451_("RawResistance");
            rawSpeed = tag.m_128451_("RawSpeed");
        } else {
            // With no saved raw stats, they are rebuilt from the seeded growth, which also refills
            // pools and heals; the lines below then recompute attributes and pools again.
            applyLevelStats(getGeafrogLevel());
        }

        mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // Without a saved list, the constructor's default skills stay in place.
        if (tag.m_128441_("MobSkills")) {
            mobSkills.clear();
            net.minecraft.nbt.ListTag skillsTag = tag.m_128437_("MobSkills", 10); // 10 = CompoundTag type
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            // 8 is the string tag type, matching how titles are written.
            net.minecraft.nbt.ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        // Attributes are recomputed from the restored stats with the same formulas as
        // applyLevelStats, but health is not reset here.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        // Saved pools are clamped to the current max, so a saved 90 with a max of 70 becomes 70; a
        // missing key means full.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();

        // Missing cooldowns read as 0, leaving the skill ready.
        acidMeleeCooldown = tag.m_128451_("AcidMeleeCD");
        poisonBallCooldown = tag.m_128451_("PoisonBallCD");
        leapCooldown = tag.m_128451_("LeapCD");

        // Validation runs only after the skill map has been restored.
        AldetoMobGrowthHelper.validateMobSkills(this);

        // Persistent data is rewritten on every load so it matches the restored level.
        this.getPersistentData().m_128405_("KumoLevel", getGeafrogLevel());
        this.getPersistentData().m_128359_("KumoEvolution", com.aldeto.mod.core.evolution.frog.FrogEvolution.ELROE_GEAFROG.getId());
        this.getPersistentData().m_128359_("KumoRace", "frog");
    }

    // ─── GeckoLib ────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "controller" blends between clips over 3 ticks.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    /**
     * Priority is shoot, then leap, then walk, then idle, so shooting wins if both flags are set.
     */
    private PlayState predicate(AnimationState<ElroeGeafrog> state) {
        if (this.f_19804_.m_135370_(DATA_SHOOTING)) {
            return state.setAndContinue(ATTACK_SHOOT);
        }
        if (this.f_19804_.m_135370_(DATA_LEAPING)) {
            return state.setAndContinue(LEAP);
        }
        // Any limb swing above 0.01 counts as walking, even when movement is not reported.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // ─── Sounds ──────────────────────────────────────────────────────────────

    @Override protected SoundEvent m_7515_()                      { return SoundEvents.f_215690_; }
    @Override protected SoundEvent m_7975_(DamageSource source)  { return SoundEvents.f_215693_; }
    @Override protected SoundEvent m_5592_()                     { return SoundEvents.f_215691_; }
    /**
     * Footsteps play a fixed sound at volume 0.15.
     */
    @Override protected void m_7355_(BlockPos pos, BlockState block) { this.m_5496_(SoundEvents.f_215696_, 0.15f, 1.0f); }

    // ─── Skill Goals ─────────────────────────────────────────────────────────

    /**
     * Lava Escape Goal: When HP is at or below 30%, pathfind to the nearest lava
     * and jump toward it.
     */
    static class LavaEscapeGoal extends Goal {
        private final ElroeGeafrog mob;
        /**
         * The goal treats the mob as arrived once it is within 2 blocks of the target block's
         * center.
         */
        private static final double LAVA_APPROACH_DISTANCE = 2.0;

        public LavaEscapeGoal(ElroeGeafrog mob) {
            this.mob = mob;
            // Claims move, jump and look, so lower-priority goals that need these flags cannot run
            // alongside it.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (!this.mob.isLowHealth()) return false;
            // An existing lava target is reused without a new scan while it is under 50 blocks
            // away, and dropped at 50 or more. The search cooldown is only set when a scan finds lava.
            if (this.mob.targetLavaPos != null) {
                double dist = this.mob.m_20182_().m_82554_(Vec3.m_82512_(this.mob.targetLavaPos));
                if (dist < 50.0) return dist > LAVA_APPROACH_DISTANCE;
                this.mob.targetLavaPos = null;
            }
            if (this.mob.lavaSearchCooldown > 0) return false;

            var lava = this.mob.findNearestLava();
            if (lava.isPresent()) {
                this.mob.targetLavaPos = lava.get();
                // The 100-tick cooldown is set only when a scan succeeds; a failed scan can be
                // repeated on the next check.
                this.mob.lavaSearchCooldown = LAVA_SEARCH_INTERVAL;
                return true;
            }
            return false;
        }

        @Override
        public boolean m_8045_() {
            // Keeps running while a target exists, is more than 2 blocks away and health stays
            // low; healing above 30% ends the goal but keeps the target for reuse.
            if (this.mob.targetLavaPos == null) return false;
            double dist = this.mob.m_20182_().m_82554_(Vec3.m_82512_(this.mob.targetLavaPos));
            return dist > LAVA_APPROACH_DISTANCE && this.mob.isLowHealth();
        }

        @Override
        public void m_8056_() {
            // Paths to the block at speed modifier 1.2; the tick reissues the same path each tick.
            if (this.mob.targetLavaPos != null) {
                this.mob.f_21344_.m_26519_(
                    this.mob.targetLavaPos.m_123341_(),
                    this.mob.targetLavaPos.m_123342_(),
                    this.mob.targetLavaPos.m_123343_(),
                    1.2
                );
            }
        }

        @Override
        public void m_8037_() {
            // Without a target it just stops navigation.
            if (this.mob.targetLavaPos == null) {
                m_8041_();
                return;
            }

            // Pathfind to lava
            this.mob.f_21344_.m_26519_(
                this.mob.targetLavaPos.m_123341_(),
                this.mob.targetLavaPos.m_123342_(),
                this.mob.targetLavaPos.m_123343_(),
                1.2
            );

            // Within 2 blocks, a grounded mob hops with upward velocity 0.6 while keeping its
            // horizontal velocity; the target is cleared either way, so the next activation scans
            // again.
            double dist = this.mob.m_20182_().m_82554_(Vec3.m_82512_(this.mob.targetLavaPos));
            if (dist <= LAVA_APPROACH_DISTANCE) {
                // Reached lava area, jump in
                if (this.mob.m_20096_()) {
                    this.mob.m_20334_(this.mob.m_20184_().f_82479_, 0.6, this.mob.m_20184_().f_82481_);
                    this.mob.m_5496_(SoundEvents.f_215696_, 0.5f, 1.2f);
                }
                this.mob.targetLavaPos = null;
                m_8041_();
            }
        }

        @Override
        public void m_8041_() {
            // Stopping only halts navigation and leaves targetLavaPos as it is.
            this.mob.f_21344_.m_26573_();
        }
    }

    /**
     * Acid Melee Goal: costs 2 SP, deals 80% of attack damage as acid damage;
     * cooldown shortens with level.
     */
    static class AcidMeleeGoal extends Goal {
        private final ElroeGeafrog mob;
        private int attackTick;

        public AcidMeleeGoal(ElroeGeafrog mob) {
            this.mob = mob;
            // Does not claim the jump flag, unlike the lava and leap goals.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Needs a zero cooldown, at least 2 yellow SP, health above the threshold and a live
            // target within 3 blocks, since 9.0 is compared with squared distance.
            if (this.mob.acidMeleeCooldown > 0) return false;
            if (this.mob.currentSPYellow < 2) return false;
            if (this.mob.isLowHealth()) return false; // Don't attack when fleeing to lava
            var target = this.mob.m_5448_();
            return target != null && target.m_6084_() && this.mob.m_20280_(target) <= 9.0;
        }

        @Override
        public boolean m_8045_() {
            var target = this.mob.m_5448_();
            // Runs for 20 ticks at most, counted by attackTick.
            return target != null && target.m_6084_() && this.attackTick < 20;
        }

        @Override
        public void m_8056_() {
            this.attackTick = 0;
        }

        @Override
        public void m_8037_() {
            var target = this.mob.m_5448_();
            if (target == null) return;

            this.mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
            this.attackTick++;

            // The strike is tried only on the first tick, with 60% odds; a failed roll spends no
            // SP and sets no cooldown, so the goal can start again after its 20 ticks.
            if (this.attackTick == 1 && this.mob.m_217043_().m_188501_() < 0.6f) {
                performAcidMelee(target);
            }
        }

        private void performAcidMelee(net.minecraft.world.entity.LivingEntity target) {
            if (!this.mob.consumeSP(2)) return;

            int level = this.mob.getGeafrogLevel();
            // Uses the current attack attribute, so 6.4 attack gives 5.12 acid damage.
            float attackDamage = (float) this.mob.m_21133_(Attributes.f_22281_);
            float acidDamage = attackDamage * 0.8f;

            // Apply acid damage
            var acidSource = DamageTypeRegistry.acid(this.mob, null);
            // If no acid damage source is available, ordinary mob-attack damage from this mob is
            // used.
            if (acidSource != null) {
                target.m_6469_(acidSource, acidDamage);
            } else {
                target.m_6469_(target.m_269291_().m_269333_(this.mob), acidDamage);
            }

            // Cooldown falls by 3 per level: 77 ticks at level 1, reaching the 40-tick floor at
            // level 14.
            this.mob.acidMeleeCooldown = Math.max(40, 80 - level * 3);
            this.mob.m_5496_(SoundEvents.f_12470_, 1.0f, 1.5f);
        }

        @Override
        public void m_8041_() {
            this.attackTick = 0;
        }
    }

    /**
     * Poison Ball Goal: costs 3 MP, fires a poison ball with damage over time
     * at targets between 3 and 16 blocks away.
     */
    static class PoisonBallGoal extends Goal {
        private final ElroeGeafrog mob;
        private int attackTick;

        public PoisonBallGoal(ElroeGeafrog mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Needs a zero cooldown, at least 3 MP, health above the threshold and a live target.
            if (this.mob.poisonBallCooldown > 0) return false;
            if (this.mob.currentMP < 3) return false;
            if (this.mob.isLowHealth()) return false; // Don't attack when fleeing
            var target = this.mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            double dist = this.mob.m_20280_(target);
            // Squared distance above 9 and up to 256 means more than 3 and at most 16 blocks.
            return dist > 9.0 && dist <= 256.0;
        }

        @Override
        public boolean m_8045_() {
            var target = this.mob.m_5448_();
            // Runs for 25 ticks at most.
            return target != null && target.m_6084_() && this.attackTick < 25;
        }

        @Override
        public void m_8056_() {
            this.attackTick = 0;
        }

        @Override
        public void m_8037_() {
            var target = this.mob.m_5448_();
            if (target == null) return;

            this.mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
            this.attackTick++;

            // Fires only on the sixth tick, with 65% odds; a failed roll spends no MP and sets no
            // cooldown.
            if (this.attackTick == 6 && this.mob.m_217043_().m_188501_() < 0.65f) {
                shootPoisonBall(target);
            }
        }

        private void shootPoisonBall(net.minecraft.world.entity.LivingEntity target) {
            if (!this.mob.consumeMP(3)) return;

            int level = this.mob.getGeafrogLevel();

            // Damage over time scales with magic and level
            float magic = this.mob.getStatMagic();
            // Damage fraction rises linearly from 3% at level 1 to 15% at level 20.
            float damagePercent = 0.03f + 0.120000005f * ((level - 1) / 19.0f);
            // Magic 42 at level 1 gives 1.26 damage per second.
            float dotDps = magic * damagePercent;
            // Duration runs from 4 s at level 1 (80 ticks) to 10 s at level 20 (200 ticks); level
            // 4 gives 4.947 s, rounded to 99 ticks.
            int dotDurationTicks = Math.round((4.0f + 6.0f * ((level - 1) / 19.0f)) * 20.0f);

            // Impact damage is 60% of attack over 10, so attack 64 gives 3.84.
            float impactDamage = (this.mob.getStatAttack() / 10.0f) * 0.6f;
            PoisonBallProjectile projectile = new PoisonBallProjectile(
                this.mob.m_9236_(), this.mob, impactDamage,
                true, dotDurationTicks, dotDps, false, 0, 0
            );
            projectile.setStraightLineTicks(15);

            double dx = target.m_20185_() - this.mob.m_20185_();
            double dy = target.m_20227_(0.5) - this.mob.m_20227_(0.5);
            double dz = target.m_20189_() - this.mob.m_20189_();
            float speed = 2.2f + 0.1f * level;

            // Only the direction of the offset matters to the shot; speed is 2.2 plus 0.1 per
            // level, e.g. 2.6 at level 4, with inaccuracy 1.0.
            projectile.m_6686_(dx, dy, dz, speed, 1.0f);
            this.mob.m_9236_().m_7967_(projectile);

            // Cooldown is 87 ticks at level 1 and reaches the 40-tick floor at level 17.
            this.mob.poisonBallCooldown = Math.max(40, 90 - level * 3);
            this.mob.m_5496_(SoundEvents.f_12388_, 0.8f, 0.6f);
            // Raises the shooting flag for 15 ticks so the predicate plays the shoot clip.
            this.mob.f_19804_.m_135381_(DATA_SHOOTING, true);
            this.mob.shootAnimTicks = 15;
        }

        @Override
        public void m_8041_() {
            this.attackTick = 0;
        }
    }

    /**
     * Leap Goal: costs 1 SP, leaps toward the target when it is 2.5 to 10 blocks away.
     */
    static class LeapGoal extends Goal {
        private final ElroeGeafrog mob;
        private int leapTick = 0;
        private static final int LEAP_DURATION = 15;
        /**
         * The zero vector serves as the no-target marker, so a target standing exactly at the
         * origin is treated as none.
         */
        private net.minecraft.world.phys.Vec3 leapTargetPos = net.minecraft.world.phys.Vec3.f_82478_;
        private boolean hasStoredTarget = false;

        public LeapGoal(ElroeGeafrog mob) {
            this.mob = mob;
            // Claims jump as well as move and look, since it launches the mob itself.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (this.mob.leapCooldown > 0) return false;
            if (this.mob.currentSPYellow < 1) return false;
            // A leap can start only while on the ground.
            if (!this.mob.m_20096_()) return false;
            if (this.mob.isLowHealth()) return false; // Don't leap when on last breath

            // Store target position when goal activates
            this.hasStoredTarget = false;
            var target = this.mob.m_5448_();
            if (target != null && target.m_6084_()) {
                // A snapshot of the target's position when the goal starts; the leap never follows
                // later movement.
                this.leapTargetPos = target.m_20182_();
                this.hasStoredTarget = true;
            }

            if (!this.hasStoredTarget) return false;

            // Uses true distance, not squared: more than 2.5 and at most 10 blocks.
            double dist = this.mob.m_20182_().m_82554_(this.leapTargetPos);
            return dist > 2.5 && dist <= 10.0;
        }

        @Override
        public boolean m_8045_() {
            // leapTick starts at 1 and the goal continues while it is below 15, so a leap lasts
            // about 14 ticks unless the mob dies.
            return this.leapTick > 0 && this.leapTick < LEAP_DURATION && this.mob.m_6084_();
        }

        @Override
        public void m_8056_() {
            // leapTick is set before spending SP; if SP runs out, stop resets it to 0 so the goal
            // ends at once, and the cooldown is still applied.
            this.leapTick = 1;
            if (!this.mob.consumeSP(1)) {
                m_8041_();
                return;
            }

            // Calculate leap direction toward stored target position
            if (this.hasStoredTarget && !this.leapTargetPos.equals(net.minecraft.world.phys.Vec3.f_82478_)) {
                net.minecraft.world.phys.Vec3 mobPos = this.mob.m_20182_();
                double dx = this.leapTargetPos.f_82479_ - mobPos.f_82479_;
                double dy = this.leapTargetPos.f_82480_ - mobPos.f_82480_;
                double dz = this.leapTargetPos.f_82481_ - mobPos.f_82481_;
                double horizontalDist = Math.sqrt(dx * dx + dz * dz);
                
                // Leap speed scales with level and distance
                double leapPower = 0.60 + this.mob.getGeafrogLevel() * 0.025;
                // Horizontal speed reaches the full leap power at 4 or more horizontal blocks. At
                // level 4 (power 0.7) a 2-block gap gives 0.35 horizontal and 0.81 vertical.
                float horizontalSpeed = (float) (leapPower * Math.min(horizontalDist / 4.0, 1.0));
                float verticalSpeed = (float) (leapPower * 0.80 + 0.25);

                // Guards against dividing by zero when the target is straight above or below;
                // velocity is then left unchanged, but the flag and sound still fire.
                if (horizontalDist > 0.001) {
                    double normX = dx / horizontalDist;
                    double normZ = dz / horizontalDist;
                    this.mob.m_20334_(normX * horizontalSpeed, verticalSpeed, normZ * horizontalSpeed);
                }

                // Raises the leaping flag for LEAP_DURATION ticks so the predicate plays the leap
                // clip.
                this.mob.f_19804_.m_135381_(DATA_LEAPING, true);
                this.mob.leapAnimTicks = LEAP_DURATION;
                this.mob.m_5496_(SoundEvents.f_215696_, 0.5f, 1.2f);
            } else {
                // No target, cancel leap
                m_8041_();
            }
        }

        @Override
        public void m_8037_() {
            this.leapTick++;

            // Update look direction
            if (this.hasStoredTarget && !this.leapTargetPos.equals(net.minecraft.world.phys.Vec3.f_82478_)) {
                // Keeps looking at the stored point each tick of the arc.
                this.mob.m_21563_().m_24950_(
                    this.leapTargetPos.f_82479_,
                    this.leapTargetPos.f_82480_,
                    this.leapTargetPos.f_82481_,
                    30.0f, 30.0f
                );
            }

            // Apply downward gravity during arc
            if (this.mob.m_20184_().f_82480_ > -0.5) {
                // Adds 0.04 downward speed per tick only while vertical speed is above -0.5, so it
                // cannot push the fall past that speed.
                this.mob.m_20256_(this.mob.m_20184_().m_82520_(0, -0.04, 0));
            }
        }

        @Override
        public void m_8041_() {
            // Every stop, including a cancelled start, resets the state, sets a cooldown of 35 to
            // 49 ticks and clears the leaping flag.
            this.leapTick = 0;
            this.mob.leapCooldown = 35 + this.mob.m_217043_().m_188503_(15); // 1.75s base
            this.mob.f_19804_.m_135381_(DATA_LEAPING, false);
            this.hasStoredTarget = false;
            this.leapTargetPos = net.minecraft.world.phys.Vec3.f_82478_;
        }
    }
}
