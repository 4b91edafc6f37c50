/*
 * Defines a levelled goblin monster whose stats, resource pools, skills, experience and aggro
 * state live in the entity and are exposed through the AldetoMob interface for shared skill,
 * growth and regen helpers. On spawn, a level is rolled, base goblin stats are grown level by
 * level, and the results are pushed into vanilla attributes; later level-ups add deltas from
 * AldetoMobGrowthHelper instead. Goblins stay passive until a player damages one, which sets aggro
 * on it and nearby goblins; a per-tick timer clears aggro after a quiet period. All of this state
 * is written to and restored from NBT, with recomputation when older tags lack fields.
 */
package com.aldeto.mod.core.entity.goblins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinGrowth;
import com.aldeto.mod.core.evolution.goblin.GoblinStats;
import com.aldeto.mod.data.MobRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Standard Goblin entity with level-based stats and ModName mob capabilities.
 * Implements AldetoMob so all skill goals and XP systems work.
 */
public class GoblinMob extends Monster implements GeoEntity, AldetoMob {

    /**
     * Synced integer holding the goblin level; registered with a default of 1 when synched data is
     * defined, and always written through setGoblinLevel so it stays within 1..MAX_LEVEL.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = 
        SynchedEntityData.m_135353_(GoblinMob.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");

    /**
     * Raw stat values before any boost; the max pools and vanilla attributes are derived from
     * these through the getStat and apply-boost helpers.
     */
    private int rawHP, rawMP, rawSPYellow, rawSPRed;
    private int rawAttack, rawDefense, rawMagic, rawResistance, rawSpeed;
    /**
     * Current pool amounts, kept between 0 and the matching max by the setters and clamped again
     * on load.
     */
    private int currentMP, currentSPYellow, currentSPRed;
    
    private int experience = 0;

    // Cultivation
    private float mpRegenAccum = 0;
    /**
     * Counts ticks spent idle (not aggro or without a target); shared with the regen and growth
     * helpers through the interface accessors.
     */
    private int   ticksSinceLastAction = 0;
    
    // Standard Goblin Skills
    private java.util.Map<String, Integer> skills = new java.util.HashMap<>();
    /**
     * Skill id to remaining cooldown ticks; decremented once per server tick and never below zero.
     */
    private java.util.Map<String, Integer> skillCooldowns = new java.util.HashMap<>();

    
    // Aggro state for tracking player damage
    private boolean isAggro = false;
    /**
     * Ticks since the last player damage while aggro; reset on every player hit and compared
     * against AGGRO_TIMEOUT in the tick.
     */
    private int ticksSinceDamaged = 0;
    private static final int AGGRO_TIMEOUT = 600; // 30 seconds in ticks

    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 100;

    /**
     * Unspent skill points; setMobSkillPoints clamps negatives to 0.
     */
    private int mobSkillPoints = 0;
    private final Set<String> mobTitles = new java.util.HashSet<>();

    public GoblinMob(EntityType<? extends Monster> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
        this.f_21364_ = 0;
    }

    // ==================== AldetoMob Implementation ====================

    @Override
    public int getMobLevel() { return getGoblinLevel(); }

    @Override
    public String getMobEvolutionId() { 
        return GoblinEvolution.GOBLIN.getId(); 
    }

    @Override
    public String getMobRaceId() { return "goblin"; }

    @Override
    public LivingEntity asEntity() { return this; }

    @Override public int getRawHP() { return rawHP; }
    @Override public int getRawMP() { return rawMP; }
    @Override public int getRawSPYellow() { return rawSPYellow; }
    @Override public int getRawSPRed() { return rawSPRed; }
    @Override public int getRawAttack() { return rawAttack; }
    @Override public int getRawDefense() { return rawDefense; }
    @Override public int getRawMagic() { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed() { return rawSpeed; }

    @Override public int getCurrentMP() { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed() { return currentSPRed; }
    /**
     * Clamped to 0..getMaxMP(); for example, a request of 500 with a max of 120 stores 120, and -5
     * stores 0.
     */
    @Override public void setMobMP(int amount) { this.currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    @Override public void setMobSPYellow(int amount) { this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return AldetoMobGrowthHelper.getRequiredExp(this); }

    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }

    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }

    @Override public java.util.Map<String, Integer> getMobSkills() { return skills; }
    @Override public void setMobSkill(String skillId, int level) { skills.put(skillId, level); }
    @Override public void removeMobSkill(String skillId) { skills.remove(skillId); }
    @Override public java.util.Map<String, Integer> getSkillCooldowns() { return skillCooldowns; }
    @Override public java.util.Set<String> getMobTitles() { return mobTitles; }
    @Override public int getMobSkillPoints() { return mobSkillPoints; }
    @Override public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }


    // ==================== Stat Helpers ====================

    public int getMaxMP() { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    /**
     * Non-positive amounts succeed without spending; when the pool is short nothing is deducted
     * and false is returned, so callers can test and spend in one call.
     */
    private boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        if (currentMP >= amount) { currentMP -= amount; return true; }
        return false;
    }

    /**
     * Same rule as consumeMP but drawing only from the yellow SP pool; the red pool is never spent
     * here.
     */
    private boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) { currentSPYellow -= amount; return true; }
        return false;
    }

    // ==================== Level Management ====================

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the level data entry with a default of 1; this must happen before any get or
        // set on DATA_LEVEL.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    public int getGoblinLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    public void setGoblinLevel(int level) {
        // Clamps to 1..MAX_LEVEL, so save data holding 0 or 15 loads as level 1 or 10.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {
        // Runs on spawn finalization. The bound of MAX_LEVEL - 1 gives levels 1..9 here, while
        // create() can roll up to 10. Stats must be applied before skill points, and both before
        // config skills load.
        spawnData = super.m_6518_(level, difficulty, reason, spawnData, tag);
        
        // Random level 1-9 on natural spawn
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        setGoblinLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        loadMobSkillsFromConfig();
        
        return spawnData;
    }
    
    /**
     * Allows 20 points per level above 1, capped at 100, then draws uniformly from 0 to that
     * limit; level 1 always gets 0, level 4 gets 0..60, and level 9 (160 by level) is capped to
     * 0..100.
     */
    private void randomizeSkillPoints(int level, RandomSource random) {
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Rebuilds raw stats from the base goblin stats plus one growth delta for each level from 2 to
     * the target, refills all pools, mirrors identity into persistent data and rewrites the
     * vanilla attributes.
     */
    private void applyLevelStats(int level) {
        GoblinStats baseStats = GoblinStats.getStatsForEvolution(GoblinEvolution.GOBLIN);

        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeded from the entity UUID, so the same entity at the same level draws the same growth
        // sequence; this keeps recomputed stats on load consistent with those rolled at spawn.
        java.util.Random deterministicRand = new java.util.Random(this.m_20148_().getMostSignificantBits());
        // Level 1 applies no deltas; level 4 applies the deltas for levels 2, 3 and 4 in that
        // order, which matters because they share one random sequence.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = GoblinGrowth.getGrowthDelta(GoblinEvolution.GOBLIN, i, deterministicRand);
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

        // Pools are filled after the raw stats are set, since the max values are computed from
        // them.
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
        
        // Level, evolution id and race are copied into persistent data under fixed keys so code
        // reading that compound can identify the mob without the interface.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", GoblinEvolution.GOBLIN.getId());
        this.getPersistentData().m_128359_("KumoRace", "goblin");

        // Max HP from the HP stat
        AttributeInstance maxHp = this.m_21051_(Attributes.f_22276_);
        // Max health takes the HP stat directly.
        maxHp.m_22100_(getStatHP());

        // Attack damage (attack stat / 10)
        this.m_21051_(Attributes.f_22281_).m_22100_((double) getStatAttack() / 10.0D);
        
        // Movement speed from the speed stat, capped at 0.6
        double speedValue = 0.2D * ((double) getStatSpeed() / 15.0D);
        if (speedValue > 0.6D) speedValue = 0.6D;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);

        // Defense
        this.m_21051_(Attributes.f_22284_).m_22100_((double) getStatDefense());

        // Refills health to the new maximum; without this, a raised max HP would leave the mob at
        // its old health.
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        // At the cap, experience is not accumulated at all.
        if (getGoblinLevel() >= MAX_LEVEL) return;
        
        experience += amount;
        int required = AldetoMobGrowthHelper.getRequiredExp(this);
        
        // Handles multi-level gains; with 100 required and 250 gained from zero, two level-ups run
        // and 50 remains. The requirement is re-read after each level since it is computed from
        // this mob, and the loop stops at MAX_LEVEL, keeping any leftover experience.
        while (experience >= required && getGoblinLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = AldetoMobGrowthHelper.getRequiredExp(this);
        }
    }

    /**
     * Unlike applyLevelStats, this adds a single delta from the growth helper onto the current raw
     * stats instead of recomputing from base, and a null delta leaves stats unchanged. Pools are
     * not refilled here; attributes are re-applied by the helper.
     */
    private void levelUp() {
        int newLevel = getGoblinLevel() + 1;
        setGoblinLevel(newLevel);

        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        if (delta != null) {
            rawHP += delta.hp(); rawMP += delta.mp(); rawSPYellow += delta.spY(); rawSPRed += delta.spR();
            rawAttack += delta.atk(); rawDefense += delta.def(); rawMagic += delta.mag();
            rawResistance += delta.res(); rawSpeed += delta.spd();
        }
        
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    /**
     * Builds a goblin outside natural spawning with a fresh random source; levels here range
     * 1..10, and skills come from the random pool rather than config. The entity is placed at the
     * block centre with a random yaw.
     */
    public static GoblinMob create(ServerLevel level, BlockPos pos, @Nullable CompoundTag tag) {
        GoblinMob goblin = new GoblinMob(MobRegistry.GOBLIN.get(), level);
        RandomSource rand = RandomSource.m_216327_();
        
        int levelVal = 1 + rand.m_188503_(MAX_LEVEL);
        goblin.setGoblinLevel(levelVal);
        goblin.applyLevelStats(levelVal);
        goblin.randomizeSkillPoints(levelVal, rand);
        assignRandomSkills(goblin, rand, levelVal);
        
        goblin.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, rand.m_188501_() * 360.0F, 0.0F);
        return goblin;
    }

    /**
     * Picks distinct skills from a fixed pool of 23 ids, each at a level of 1..10.
     */
    private static void assignRandomSkills(GoblinMob goblin, RandomSource random, int level) {
        String[] skillPool = {
            "magic_power_perception", "magic_power_operation", "sp_recovery_speed", "sp_lessened_consumption",
            "concentration", "supplication", "impact_resistance", "wind_resistance", "ice_resistance",
            "vision_enhancement", "auditory_enhancement", "olfactory_enhancement", "taste_enhancement", "tactile_enhancement",
            "life", "magic_mass", "instantaneous", "persistent", "strength", "solidity", "technique_user", "protection", "running"
        };

        // Two base skills, plus 0..2 random, plus one per three levels; a level 10 goblin gets 5
        // to 7 skills, never more than the pool size.
        int numSkills = Math.min(skillPool.length, 2 + random.m_188503_(3) + (level / 3));
        List<String> shuffled = new java.util.ArrayList<>(Arrays.asList(skillPool));
        // Shuffling a copy and taking the first numSkills ids guarantees no duplicates; the
        // shuffle uses a java.util.Random seeded from the RandomSource so one source drives the
        // whole roll.
        java.util.Collections.shuffle(shuffled, new java.util.Random(random.m_188505_()));

        for (int i = 0; i < numSkills; i++) {
            String skillId = shuffled.get(i);
            int skillLevel = random.m_188503_(10) + 1;
            goblin.skills.put(skillId, skillLevel);
        }
    }

    // ==================== Combat Behavior ====================

    public boolean m_6785_(double pDistanceToClosestPlayer) {
        return false; // Never despawns based on player distance
    }

    public boolean m_21532_() { return true; }
    public boolean isAfraidOfVillager() { return false; }
    protected boolean canJoinRaid() { return false; }
    
    // Goblin aggro mechanics: only aggressive after being damaged
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage whose causing entity is a player affects aggro; other damage passes straight
        // to the normal handling.
        if (source.m_7639_() instanceof Player attacker) {
            // First time aggro
            if (!isAggro) {
                isAggro = true;
                ticksSinceDamaged = 0; // Reset timeout counter
                // Alerting happens only on the passive-to-aggro transition, so repeated hits do
                // not re-scan the area.
                alertNearbyGoblins(attacker);
            }
            ticksSinceDamaged = 0; // Reset on every hit
        }
        return super.m_6469_(source, amount);
    }
    
    // Incites nearby goblins when this one is attacked
    private void alertNearbyGoblins(Player attacker) {
        // Entity queries need the server level; on the client this returns without alerting.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        
        // Searches a box grown by 16 blocks around this goblin's block position, skipping itself
        // and goblins already aggro, so each is alerted and targeted once.
        var nearbyGoblins = serverLevel.m_6443_(GoblinMob.class, 
            new AABB(this.m_20183_()).m_82400_(16.0),
            goblin -> goblin != this && !goblin.isAggro);
        
        for (GoblinMob nearby : nearbyGoblins) {
            nearby.setAggro(true);
            nearby.ticksSinceDamaged = 0; // Reset their timer too
            // Sets the attacker directly as target, so alerted goblins react without waiting for
            // the target goal to pick the player.
            nearby.m_6710_(attacker);
        }
    }
    
    public void setAggro(boolean aggro) {
        this.isAggro = aggro;
        // Only clearing aggro resets the timer; setting it leaves the counter for callers to
        // manage, as alertNearbyGoblins does.
        if (!aggro) {
            this.ticksSinceDamaged = 0;
        }
    }
    
    public boolean isGoblinAggro() {
        return isAggro;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();
        // Aggro timeout, cooldowns and regen run only on the server side.
        if (!m_9236_().m_5776_()) {
            // Update aggro timeout
            if (isAggro) {
                ticksSinceDamaged++;
                // Clears aggro on the 601st consecutive tick without player damage and drops the
                // current target, so the target goal stops selecting players until the next hit.
                if (ticksSinceDamaged > AGGRO_TIMEOUT) {
                    isAggro = false;
                    ticksSinceDamaged = 0;
                    this.m_6710_(null); // Clear target
                }
            }
            
            // Cooldown ticking
            for (java.util.Map.Entry<String, Integer> e : skillCooldowns.entrySet())
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            
            // Passive regen
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!m_9236_().m_5776_()) {
            // Counts as idle while not aggro, or aggro with no current target.
            if (!isAggro || m_5448_() == null) incrementTicksSinceLastAction();
        }
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Skill use outranks melee, and melee shares priority 3 with wandering, so the goal
        // selector's running order decides between them.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        // Player targeting succeeds only while isAggro is set, which keeps the goblin passive
        // until a player hits it or a nearby goblin.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, (entity) -> {
            return entity instanceof Player player && (isAggro && !player.m_7500_() && !player.m_5833_());
        }));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The level is saved besides the synced data so it survives reloads; raw stats are saved
        // so growth need not be re-rolled.
        tag.m_128405_("GoblinLevel", getGoblinLevel());
        tag.m_128405_("RawHP", rawHP); tag.m_128405_("RawMP", rawMP); tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed); tag.m_128405_("RawAttack", rawAttack); tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic); tag.m_128405_("RawResistance", rawResistance); tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128350_("MpRegenAccum", mpRegenAccum);
        tag.m_128405_("TicksSinceLastAction", ticksSinceLastAction);
        tag.m_128379_("IsAggro", isAggro);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);

        CompoundTag skillsTag = new CompoundTag();
        for (java.util.Map.Entry<String, Integer> entry : skills.entrySet()) skillsTag.m_128405_(entry.getKey(), entry.getValue());
        tag.m_128365_("Skills", skillsTag);
        net.minecraft.nbt.ListTag titlesTag = new net.minecraft.nbt.ListTag();
        for (String title : mobTitles) titlesTag.add(net.minecraft.nbt.StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);

        net.minecraft.nbt.ListTag cooldownsTag = new net.minecraft.nbt.ListTag();
        // Only cooldowns still running are written; expired ones are dropped and read back as
        // absent.
        for (java.util.Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        tag.m_128365_("SkillCooldowns", cooldownsTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing level keeps the default of 1, and experience and skill points read as 0 when
        // absent.
        if (tag.m_128441_("GoblinLevel")) setGoblinLevel(tag.m_128451_("GoblinLevel"));
        experience = tag.m_128451_("Experience");
        
        // Older saves without raw stats recompute them from the level; that path also refills
        // pools and health.
        if (tag.m_128441_("RawHP")) {
            rawHP = tag.m_128451_("RawHP"); rawMP = tag.m_128451_("RawMP"); rawSPYellow = tag.m_128451_("RawSPYellow");
            rawSPRed = tag.m_128451_("RawSPRed"); rawAttack = tag.m_128451_("RawAttack"); rawDefense = tag.m_128451_("RawDefense");
            rawMagic = tag.m_128451_("RawMagic"); rawResistance = tag.m_128451_("RawResistance"); rawSpeed = tag.m_128451_("RawSpeed");
        } else applyLevelStats(getGoblinLevel());

        mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // Attributes are rebuilt from the loaded stats using the same formulas as applyLevelStats,
        // since attribute values are derived rather than trusted from the saved tag.
        AttributeInstance maxHp = this.m_21051_(Attributes.f_22276_);
        maxHp.m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_((double) getStatAttack() / 10.0D);
        double speedValue = 0.2D * ((double) getStatSpeed() / 15.0D);
        if (speedValue > 0.6D) speedValue = 0.6D;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_((double) getStatDefense());
        
        // Saved pools are clamped to the max computed from the just-loaded stats; missing pools
        // start full. This must follow the stat load above.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        if (tag.m_128441_("MpRegenAccum")) mpRegenAccum = tag.m_128457_("MpRegenAccum");
        if (tag.m_128441_("TicksSinceLastAction")) ticksSinceLastAction = tag.m_128451_("TicksSinceLastAction");
        if (tag.m_128441_("IsAggro")) isAggro = tag.m_128471_("IsAggro");
        
        // Saved skills replace the map entirely; only a tag without a skills entry falls back to
        // config skills.
        if (tag.m_128441_("Skills")) {
            CompoundTag skillsTag = tag.m_128469_("Skills");
            skills.clear();
            for (String key : skillsTag.m_128431_()) skills.put(key, skillsTag.m_128451_(key));
        } else loadMobSkillsFromConfig();
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            net.minecraft.nbt.ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        // Cooldowns are restored only from saved entries, all of which held positive ticks when
        // written.
        if (tag.m_128441_("SkillCooldowns")) {
            skillCooldowns.clear();
            net.minecraft.nbt.ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }
        
        // Skills are validated after both skills and cooldowns are restored, then the persistent
        // identity keys are refreshed to match the loaded level.
        AldetoMobGrowthHelper.validateMobSkills(this);
        this.getPersistentData().m_128405_("KumoLevel", getGoblinLevel());
        this.getPersistentData().m_128359_("KumoEvolution", GoblinEvolution.GOBLIN.getId());
        this.getPersistentData().m_128359_("KumoRace", "goblin");
    }

    /**
     * Vanilla attribute defaults for registration; applyLevelStats and loading overwrite health,
     * speed, attack and armor with stat-derived values.
     */
    public static AttributeSupplier createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22265_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 3-tick transition, driven by the predicate below.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<GoblinMob> state) {
        // Idle plays only when the state reports no movement and limb swing is at most 0.01; any
        // other case plays the walk loop.
        if (!state.isMoving() && !(state.getLimbSwingAmount() > 0.01F)) return state.setAndContinue(IDLE);
        return state.setAndContinue(WALK);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
    
    @Nullable
    private Evolution getCurrentEvolution() {
        String id = getMobEvolutionId();
        // Resolves the Evolution from this mob's evolution id, returning null for a null or empty
        // id.
        return (id != null && !id.isEmpty()) ? Evolution.fromId(id) : null;
    }
    
    @Override
    public EntityDimensions m_6972_(Pose pPose) {
        // Sizes the hitbox from the bound-box registry for the current evolution, independent of
        // pose; the vanilla size is used only when no evolution resolves.
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return com.aldeto.mod.core.evolution.BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pPose);
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12239_; }
    @Override protected SoundEvent m_7975_(DamageSource pDamageSource) { return SoundEvents.f_12244_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12242_; }
}
