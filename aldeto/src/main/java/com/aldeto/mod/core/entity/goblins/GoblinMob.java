/*
 * Runs a leveled goblin monster whose stats grow from seeded random deltas. It also gets a random
 * skill loadout and a shared aggression state that spreads to nearby goblins when a player hits
 * one. A level is picked either in m_6518_ or in the static create factory, and the stats for that
 * level are then applied through the superclass. isAggro and ticksSinceDamaged are written by the
 * damage handler and by neighbour alerts, timed out in m_8119_, and read by the player-target
 * predicate in m_8099_. Level, skills, running cooldowns and aggro go to and from tags in m_7380_
 * and m_7378_.
 */
package com.aldeto.mod.core.entity.goblins;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinGrowth;
import com.aldeto.mod.core.evolution.goblin.GoblinStats;
import com.aldeto.mod.data.MobRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Fills the superclass's level, skill-point and stat hooks with goblin values and adds an
 * aggression flag that gates player targeting.
 */
public class GoblinMob extends GenericAldetoMonster {
    
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    
    /**
     * MAX_LEVEL bounds the level rolled in create and every skill level in assignRandomSkills, and
     * MAX_LEVEL - 1 is the bound used in m_6518_.
     */
    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 100;
    
    /**
     * isAggro is set by player damage or by a neighbour's alert, and the target predicate reads
     * it; ticksSinceDamaged counts m_8119_ calls since the last player hit so that aggro can
     * expire.
     */
    private boolean isAggro = false;
    private int ticksSinceDamaged = 0;
    private static final int AGGRO_TIMEOUT = 600;

    public GoblinMob(EntityType<? extends Monster> entityType, Level world) {
        super(entityType, world);
        f_21364_ = 0;
    }

    @Override
    protected int getMaxLevel() {
        return MAX_LEVEL;
    }
    
    @Override
    protected int getSkillPointsPerLevel() {
        return SKILL_POINTS_PER_LEVEL;
    }
    
    @Override
    protected int getMaxSkillPointsCap() {
        return MAX_SKILL_POINTS_CAP;
    }

    @Override
    protected void computeBaseStatsForLevel(int targetLevel) {
        // Seed from the entity UUID so the same goblin always grows the same way
        UUID uuid = this.m_20148_();
        // Only the most significant 64 bits of the UUID form the seed, so two entities whose UUIDs
        // share that half grow identically.
        long seed = uuid.getMostSignificantBits();
        RandomSource random = RandomSource.m_216335_(seed);
        computeBaseStatsForLevel(targetLevel, random);
    }
    
    @Override
    protected void computeBaseStatsForLevel(int targetLevel, RandomSource random) {
        // Both the starting values and every delta come from the GOBLIN entry.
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
        
        // One draw from the supplied source seeds a java.util.Random, so a given source state
        // yields the same sequence of deltas on every call.
        Random rand = new Random(random.m_188505_());
        
        // Level 1 is the base. Each level from 2 up to targetLevel adds one delta, so targetLevel
        // 4 applies three deltas (levels 2, 3, 4), and targetLevel 1 or below applies none and
        // leaves the base stats.
        for (int level = 2; level <= targetLevel; level++) {
            RaceGrowth.StatDelta delta = GoblinGrowth.getGrowthDelta(
                GoblinEvolution.GOBLIN, level, rand
            );
            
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
    }
    
    public int getGoblinLevel() {
        return getMobLevel();
    }
    
    public void setGoblinLevel(int level) {
        setMobLevel(level);
    }
    
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData, @Nullable CompoundTag compoundTag) {
        spawnGroupData = super.m_6518_(level, difficulty, spawnType, spawnGroupData, compoundTag);
        
        // The bound here is MAX_LEVEL - 1, so a draw of 0 to 8 gives a level in 1..9, whereas
        // create uses MAX_LEVEL as its bound.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        // The level is stored before stats and skills are loaded, and applyLevelStats receives the
        // same value.
        this.setMobLevel(randomLevel);
        this.applyLevelStats(randomLevel);
        this.loadMobSkillsFromConfig();
        
        return spawnGroupData;
    }
    
    /**
     * Builds a goblin with a level of 1..10, stats for that level and a random skill set, then
     * places it at the block centre. The goblin is returned to the caller and is not added to the
     * level here.
     */
    public static GoblinMob create(ServerLevel level, BlockPos pos, @Nullable CompoundTag nbt) {
        GoblinMob goblin = new GoblinMob(MobRegistry.GOBLIN.get(), level);
        RandomSource random = RandomSource.m_216327_();
        
        int levelVal = 1 + random.m_188503_(MAX_LEVEL);
        goblin.setGoblinLevel(levelVal);
        goblin.applyLevelStats(levelVal);
        assignRandomSkills(goblin, random, levelVal);
        // x and z get +0.5 to centre the goblin on the block; yaw is a random float times 360 and
        // pitch is 0.
        goblin.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, random.m_188501_() * 360.0F, 0.0F);
        
        return goblin;
    }
    
    /**
     * Gives the goblin a level-scaled number of distinct skills drawn from a fixed pool of 22 ids,
     * each skill with its own random level.
     */
    private static void assignRandomSkills(GoblinMob goblin, RandomSource random, int level) {
        String[] skillPool = {
            "magic_power_perception", "magic_power_operation",
            "sp_recovery_speed", "sp_lessened_consumption", "concentration",
            "impact_resistance", "wind_resistance", "ice_resistance",
            "vision_enhancement", "auditory_enhancement", "olfactory_enhancement", 
            "taste_enhancement", "tactile_enhancement",
            "life", "magic_mass", "instantaneous", "persistent",
            "strength", "solidity", "technique_user", "protection", "running"
        };
        
        // The count grows with level: level 1 gives 2..4 skills, and level 10 gives 5..7 (2, plus
        // 0..2, plus 10/3 = 3).
        int numSkills = 2 + random.m_188503_(3) + (level / 3);
        // Clamping to the pool size keeps the loop below within the shuffled list for any level.
        numSkills = Math.min(numSkills, skillPool.length);
        
        List<String> shuffled = new ArrayList<>(Arrays.asList(skillPool));
        Random shuffleRand = new Random(random.m_188505_());
        // Shuffling and then taking a prefix yields distinct skill ids, with no repeats.
        Collections.shuffle(shuffled, shuffleRand);
        
        for (int i = 0; i < numSkills; i++) {
            String skillId = shuffled.get(i);
            // Each chosen skill gets a level of 1..MAX_LEVEL, independent of the goblin's own
            // level.
            int skillLevel = 1 + random.m_188503_(MAX_LEVEL);
            goblin.setMobSkill(skillId, skillLevel);
        }
    }
    
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
    
    @Override
    public boolean m_21532_() {
        return true;
    }
    
    public boolean isAfraidOfVillager() {
        return false;
    }
    
    protected boolean canJoinRaid() {
        return false;
    }
    
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage whose m_7639_ is a Player affects aggression; other sources leave the state
        // untouched.
        if (source.m_7639_() instanceof Player attacker) {
            // The alert fires only on the change from calm to aggro, so repeated hits don't
            // re-broadcast.
            if (!isAggro) {
                isAggro = true;
                ticksSinceDamaged = 0;
                alertNearbyGoblins(attacker);
            }
            // Every player hit restarts the timeout, which keeps the goblin aggro while the fight
            // goes on.
            ticksSinceDamaged = 0;
        }
        // Aggro is already set before the superclass handles the damage, so it holds whatever that
        // call returns.
        return super.m_6469_(source, amount);
    }
    
    private void alertNearbyGoblins(Player attacker) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Collects goblins in the box around this goblin's block position grown by 16. It
            // skips itself and any goblin already aggro, so goblins that are already fighting keep
            // their current target.
            List<GoblinMob> nearbyGoblins = serverLevel.m_6443_(
                GoblinMob.class,
                new AABB(this.m_20183_()).m_82400_(16.0),
                goblin -> goblin != this && !goblin.isAggro
            );
            
            // Neighbours are raised through setAggro rather than m_6469_, so an alert never chains
            // outward to their neighbours. Each one gets the attacker as its target and a fresh
            // timeout.
            for (GoblinMob nearby : nearbyGoblins) {
                nearby.setAggro(true);
                nearby.ticksSinceDamaged = 0;
                nearby.m_6710_(attacker);
            }
        }
    }
    
    /**
     * Clearing aggro resets the counter, but setting it true leaves the counter as it is, so
     * callers that raise aggro reset it themselves, as alertNearbyGoblins does.
     */
    public void setAggro(boolean aggro) {
        this.isAggro = aggro;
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
        
        // This runs on every call, ahead of the m_5776_ guard below.
        tickHeroCombatBoost();
        
        // The aggro timeout, cooldown countdown and regen run only when m_5776_() is false.
        if (!this.m_9236_().m_5776_()) {
            if (isAggro) {
                ticksSinceDamaged++;
                // The strict comparison means the reset comes on the 601st call after the last
                // player hit: the counter is 0 after the hit and reaches 601, and then aggro, the
                // counter and the target are all cleared.
                if (ticksSinceDamaged > AGGRO_TIMEOUT) {
                    isAggro = false;
                    ticksSinceDamaged = 0;
                    this.m_6710_((LivingEntity) null);
                }
            }
            
            // Each cooldown drops by one per call and stops at 0. The values are changed in place
            // through setValue, so this works only if getSkillCooldowns returns the live map.
            for (Map.Entry<String, Integer> e : this.getSkillCooldowns().entrySet()) {
                if (e.getValue() > 0) {
                    e.setValue(e.getValue() - 1);
                }
            }
            
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }
    
    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!this.m_9236_().m_5776_()) {
            // ticksSinceLastAction advances whenever the goblin is calm or has no target from
            // m_5448_.
            if (!isAggro || this.m_5448_() == null) {
                incrementTicksSinceLastAction();
            }
        }
    }
    
    @Override
    protected void m_8099_() {
        super.m_8099_();
        // FloatGoal at 1 and GenericMasterSkillGoal at 2 are registered ahead of melee and
        // strolling, which share priority 3.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        // The only target goal accepts a player only while isAggro is true and both m_7500_ and
        // m_5833_ are false, so goblins leave players alone until hit or alerted.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(
            this, Player.class, 10, true, false, 
            entity -> entity instanceof Player player && (isAggro && !player.m_7500_() && !player.m_5833_())
        ));
    }
    
    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // Level, experience, skill points and aggro are written as flat tags, and skills are
        // written as a list of {id, level} compounds.
        nbt.m_128405_("GoblinLevel", getGoblinLevel());
        nbt.m_128405_("Experience", getMobExperience());
        nbt.m_128405_("MobSkillPoints", getMobSkillPoints());
        nbt.m_128379_("IsAggro", isAggro);
        
        ListTag skillsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : getMobSkills().entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        nbt.m_128365_("MobSkills", skillsTag);
        
        ListTag cooldownsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : getSkillCooldowns().entrySet()) {
            // Only cooldowns still running are saved, each as {id, ticks}. Expired entries are
            // dropped, so an empty list means nothing is on cooldown.
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        nbt.m_128365_("SkillCooldowns", cooldownsTag);
    }

    @Override
    public String getMobEvolutionId() {
        return GoblinEvolution.GOBLIN.getId();
    }

    @Override
    public String getMobRaceId() {
        return "goblin";
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // A missing tag keeps the current value, so partial data loads with whatever level and
        // aggro the entity already had.
        if (nbt.m_128441_("GoblinLevel")) {
            setGoblinLevel(nbt.m_128451_("GoblinLevel"));
        }
        if (nbt.m_128441_("IsAggro")) {
            isAggro = nbt.m_128471_("IsAggro");
        }
        // Skill validation runs after the level is restored from the tag.
        AldetoMobGrowthHelper.validateMobSkills(this);
        // Level, evolution id and race are copied into persistent data under the Kumo keys on
        // every load, overwriting any earlier values, and they match the level that was just
        // loaded.
        this.getPersistentData().m_128405_("KumoLevel", getGoblinLevel());
        this.getPersistentData().m_128359_("KumoEvolution", GoblinEvolution.GOBLIN.getId());
        this.getPersistentData().m_128359_("KumoRace", "goblin");
    }
    
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The size comes from the BoundBoxRegistry entry for the current evolution; the pose
        // matters only in the fallback used when there is no evolution.
        Evolution evo = getCurrentEvolution();
        if (evo != null) return BoundBoxRegistry.getAABBForEvolution(evo);
        return super.m_6972_(pose);
    }
    
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 3-tick transition chooses between the walk and idle loops through
        // predicate.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }
    
    private PlayState predicate(AnimationState<GoblinMob> state) {
        // A limb swing above 0.01 also selects walk, so slight leg movement plays the walk loop
        // even when isMoving is false.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }
    
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12239_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12244_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12242_;
    }
}
