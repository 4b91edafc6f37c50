/*
 * Defines a hostile monkey mob that keeps its own level, experience, raw stats, MP/SP pools, skill
 * map, titles and skill points, and exposes them through the AldetoMob accessors so shared helpers
 * can read and change them. On spawn it rolls a level, rebuilds raw stats by replaying per-level
 * growth from a UUID-seeded random, fills its pools and pushes the stats into entity attributes.
 * Later experience drives levelUp, which adds helper-supplied deltas. Level, dancing and attacking
 * are synced to clients, where the GeckoLib predicate chooses attack, dance, walk or idle, and all
 * of this state round-trips through the save and load methods.
 */
package com.aldeto.mod.core.entity.anogratch;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyGrowth;
import com.aldeto.mod.core.evolution.monkey.MonkeySkillInstances;
import com.aldeto.mod.core.evolution.monkey.MonkeyStats;
import com.aldeto.mod.data.SoundRegistry;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
 * Server-side logic runs in tick, spawn and goals, while the client only reads the synced flags
 * and runs the animation predicate; isDancing and danceTickCount are touched by both paths.
 */
public class Anogratch extends Monster implements GeoEntity, AldetoMob {
    /**
     * The level reported to helpers is the synced value, and both evolution and race ids are the
     * same fixed string also written into persistent data.
     */
    @Override public int getMobLevel() { return getAnogratchLevel(); }
    @Override public String getMobEvolutionId() { return "anogratch"; }
    @Override public String getMobRaceId() { return "anogratch"; }

    // --- AldetoMob interface ---
    @Override public LivingEntity asEntity() { return this; }

    /**
     * Raw stats are per-instance values before boosts; they start at the race base and are
     * replaced by applyLevelStats, increased by levelUp and restored on load.
     */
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
     * Clamps into the range 0 to getMaxMP(): with a maximum of 30, a request of 45 stores 30 and a
     * request of -5 stores 0.
     */
    @Override public void setMobMP(int amount) { currentMP = Math.max(0, Math.min(amount, getMaxMP())); }

    @Override public void setMobSPYellow(int amount) { currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }

    /**
     * Both delegate to the private spenders; the SP variant spends only the yellow pool, never
     * red.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }

    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    @Override public int getMobExperience() { return experience; }

    @Override public int getMobRequiredExp() { return getRequiredExp(); }

    /**
     * Callers add fractional amounts and drain whole units, so adding 0.25 four times reaches 1.0,
     * which can be drained as one point while any remainder stays.
     */
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }

    @Override public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }

    @Override public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }

    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }

    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }

    @Override public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }

    /**
     * Returns the field itself, so changes made through it apply directly and are included in the
     * next save.
     */
    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }

    @Override public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }

    @Override public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }

    /**
     * Saved as a list of strings and restored by m_7378_.
     */
    private Set<String> mobTitles = new HashSet<>();
    @Override public Set<String> getMobTitles() { return mobTitles; }

    @Override public int getMobSkillPoints() { return mobSkillPoints; }

    /**
     * Negative amounts are stored as zero.
     */
    @Override public void setMobSkillPoints(int amount) { mobSkillPoints = Math.max(0, amount); }

    /**
     * Synced to clients; changes reach m_7350_, which refreshes dimensions when this key changes.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
        SynchedEntityData.m_135353_(Anogratch.class, EntityDataSerializers.f_135028_);
    /**
     * Set true by the server when a dance starts; the client listener copies only that start into
     * isDancing.
     */
    private static final EntityDataAccessor<Boolean> DATA_DANCING =
        SynchedEntityData.m_135353_(Anogratch.class, EntityDataSerializers.f_135035_);
    /**
     * Mirrors attackAnimTicks being above zero, so clients play the attack swing while the server
     * timer runs.
     */
    private static final EntityDataAccessor<Boolean> DATA_ATTACKING =
        SynchedEntityData.m_135353_(Anogratch.class, EntityDataSerializers.f_135035_);

    // GeckoLib animation
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * IDLE and WALK loop; ATTACK and DANCE play once, and the predicate keeps selecting them on
     * each call while their conditions hold.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");
    private static final RawAnimation DANCE = RawAnimation.begin().thenPlay("misc.dance");
    /**
     * Each side keeps its own copy: the server ends a dance after 40 ticks, the client after 40
     * predicate calls.
     */
    private boolean isDancing = false;
    /**
     * Ticks until another dance may start; set to 600 when one begins.
     */
    private int danceCooldown = 0;

    // Attack animation timer
    int attackAnimTicks = 0;

    // Stats (PTRE)
    private int rawHP = MonkeyStats.ANOGRATCH.getBaseHP();
    private int rawMP = MonkeyStats.ANOGRATCH.getBaseMP();
    private int rawSPYellow = MonkeyStats.ANOGRATCH.getBaseSPYellow();
    private int rawSPRed = MonkeyStats.ANOGRATCH.getBaseSPRed();
    private int rawAttack = MonkeyStats.ANOGRATCH.getBaseAttack();
    private int rawDefense = MonkeyStats.ANOGRATCH.getBaseDefense();
    private int rawMagic = MonkeyStats.ANOGRATCH.getBaseMagic();
    private int rawResistance = MonkeyStats.ANOGRATCH.getBaseResistance();
    private int rawSpeed = MonkeyStats.ANOGRATCH.getBaseSpeed();

    /**
     * Current pools are filled to their maxima by applyLevelStats and levelUp, and restored with a
     * cap on load.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;
    /**
     * Experience toward the next level; the surplus carries over after each level-up.
     */
    private int experience = 0;

    // Cooldowns
    private int biteCooldown = 0;

    // Skills
    private final Map<String, Integer> mobSkills = new HashMap<>();

    // MP Regen — float accumulator for fractional per-tick rates
    private float mpRegenAccum = 0;

    // Inactivity tracking
    private int ticksSinceLastAction = 0;

    private static final int MAX_LEVEL = MonkeyEvolution.ANOGRATCH.getMaxLevel();
    private static final int SKILL_POINTS_PER_LEVEL = MonkeyEvolution.ANOGRATCH.getSkillPointsPerLevel();
    /**
     * Points gained over MAX_LEVEL level-ups; randomizeSkillPoints takes the smaller of this and
     * its level-based amount.
     */
    private static final int MAX_SKILL_POINTS_CAP = MAX_LEVEL * SKILL_POINTS_PER_LEVEL;
    private int mobSkillPoints = 0; // Points disponibles para gastar en skills de monos salvajes

    // Night Vision bonus passive per spawn in labyrinth
    private boolean hasNightVisionBonus = false;

    // Anogratch tribe revenge tracking
    @Nullable private UUID revengeTarget = null;
    /**
     * Counts calls to checkForRevengeTarget; the lookup runs on every 100th call, 5 seconds at 20
     * ticks per second.
     */
    private int revengeTickCounter = 0;
    private static final int REVENGE_CHECK_INTERVAL = 100; // Check every 5 seconds

    /**
     * finalizeSpawn compares the spawn dimension against this key to grant the night vision bonus.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    public Anogratch(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Sets the experience reward given on death to 15.
        this.f_21364_ = 15;
        // Initialize mob skills from race evolution base_skills
        for (var skill : MonkeySkillInstances.getBaseSkills(MonkeyEvolution.ANOGRATCH)) {
            // Each base skill of the race is seeded at its listed level; finalizeSpawn may add
            // night_vision, and load replaces the whole map when skills were saved.
            this.mobSkills.put(skill.name(), skill.level());
        }
        // Recomputes the bounding box once construction is done.
        this.m_6210_();
    }

    /**
     * Defaults only: health, attack, speed and armor are overwritten from the level's stats at
     * spawn and on load, while follow range 16 and knockback resistance 0 stay.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 45.0)
                .m_22268_(Attributes.f_22281_, 2.5)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22284_, 5.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Returns the type's base size scaled by 1.0, so the box is the same at every level even
        // though level changes refresh it.
        EntityDimensions base = this.m_6095_().m_20680_();
        float scale = 1.0f;
        return base.m_20388_(scale);
    }

    @Override
    protected void m_8097_() {
        // Adds the three synced values after the parent's entries, with defaults level 1, not
        // dancing and not attacking.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_DANCING, false);
        this.f_19804_.m_135372_(DATA_ATTACKING, false);
    }

    public int getAnogratchLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }

    public void setAnogratchLevel(int level) {
        // Clamps to 1..MAX_LEVEL, so 0 becomes 1 and anything above the maximum becomes the
        // maximum; dimensions refresh here on the server and through m_7350_ on clients.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_LEVEL.equals(key)) this.m_6210_();
        // Only a dance start is copied; the client stops by itself in predicate, so a false value
        // is not acted on here.
        if (DATA_DANCING.equals(key) && this.f_19804_.m_135370_(DATA_DANCING)) isDancing = true;
    }

    // MP/SP caps — dynamic from PTRE
    public int getMaxMP() { return applyMPBoost(getStatMP()); }
    /**
     * Maxima are computed on every call from the stat getters through the boost methods, so
     * raising raw stats raises the caps at once without stored maxima.
     */
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    // MP consumption
    public boolean consumeMP(int amount) {
        // A non-positive cost succeeds and spends nothing; a short pool fails and nothing is
        // taken, so 3 MP against a cost of 5 leaves 3.
        if (amount <= 0) return true;
        if (currentMP >= amount) { currentMP -= amount; return true; }
        return false;
    }

    private boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        // Same rule as consumeMP, applied to the yellow pool only.
        if (currentSPYellow >= amount) { currentSPYellow -= amount; return true; }
        return false;
    }

    /**
     * Runs once when the mob is spawned naturally or by command, before it ticks; it sets level,
     * stats, pools and skill points together.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // Labyrinth spawns get the flag and night_vision at level 5, overwriting any base level;
        // elsewhere the flag is cleared but an existing night_vision entry stays.
        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            this.hasNightVisionBonus = true;
            mobSkills.put("night_vision", 5);
        } else {
            this.hasNightVisionBonus = false;
        }

        // nextInt(20) gives 0 to 19, so the rolled level is 1 to 20.
        int randomLevel = 1 + level.m_213780_().m_188503_(20);
        setAnogratchLevel(randomLevel);
        // Runs after the level is set; it replays growth up to the roll, fills the pools and sets
        // health to the new maximum.
        applyLevelStats(randomLevel);
        
        // ✨ RANDOMIZAR Skill Points (0 hasta max permitido para su nivel)
        randomizeSkillPoints(randomLevel, level.m_213780_());
        
        return groupData;
    }

    /**
     * ✨ Randomiza mobSkillPoints al spawnear
     * Cap: (level - 1) * SKILL_POINTS_PER_LEVEL, también limitado por MAX_SKILL_POINTS_CAP
     */
    private void randomizeSkillPoints(int level, RandomSource random) {
        // Max points based on level only
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        // Level 1 gives a maximum of 0, so nextInt(1) returns 0; at level 5 the result ranges from
        // 0 to 4 times SKILL_POINTS_PER_LEVEL, inclusive because of the +1.
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        
        // Random entre 0 y effectiveMax
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Rebuilds every raw stat from the race base instead of adding to current values, so repeating
     * it for the same level on the same mob gives the same stats.
     */
    private void applyLevelStats(int level) {
        MonkeyStats baseStats = MonkeyStats.ANOGRATCH;
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeded from the UUID's high bits so a given mob rolls the same growth at spawn and when
        // load falls back to this method.
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());

        // Starts at 2 because level 1 is the base: level 1 adds nothing and level 3 adds the
        // deltas for levels 2 and 3.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta growth = MonkeyGrowth.getGrowthDeltaInternal(
                MonkeyEvolution.ANOGRATCH, i, deterministicRand
            );
            hp += growth.hp();
            mp += growth.mp();
            spY += growth.spY();
            spR += growth.spR();
            atk += growth.atk();
            def += growth.def();
            mag += growth.mag();
            res += growth.res();
            spd += growth.spd();
        }

        rawHP = hp;
        rawMP = mp;
        rawSPYellow = spY;
        rawSPRed = spR;
        rawAttack = atk;
        rawDefense = def;
        rawMagic = mag;
        rawResistance = res;
        rawSpeed = spd;

        // Pools are filled after the raw stats are set, because the maxima derive from them.
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();

        // Mirrors level, evolution and race into Forge persistent data under the Kumo keys.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", "anogratch");
        this.getPersistentData().m_128359_("KumoRace", "anogratch");

        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack damage uses a tenth of the stat, so a stat of 25 gives 2.5.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // A speed stat of 15 gives 0.20 and 30 gives 0.40; from 38 up (0.5067) the value is capped
        // at 0.5.
        double speedValue = 0.20 * (getStatSpeed() / 15.0);
        if (speedValue > 0.5) speedValue = 0.5;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Health is set to the maximum last, after the max-health attribute has been updated.
        this.m_21153_(this.m_21233_());
    }

    // === Experience & Levels ===

    @Override
    public void addMobExperience(int amount) {
        // At the maximum level any gained experience is discarded.
        if (getAnogratchLevel() >= MAX_LEVEL) return;
        experience += amount;
        int required = getRequiredExp();
        // Allows several level-ups from one gain: at level 1 with 0 experience, 250 spends 95 to
        // reach level 2 (155 left), then 130 to reach 3 (25 left), below the 165 needed next.
        while (experience >= required && getAnogratchLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    private int getRequiredExp() {
        // 60 plus 35 per level: 95 at level 1, 130 at level 2, 760 at level 20.
        return 60 + (getAnogratchLevel() * 35);
    }

    private void levelUp() {
        int newLevel = getAnogratchLevel() + 1;
        // Set first so the helper sees the new level; setAnogratchLevel clamps it.
        setAnogratchLevel(newLevel);

        // PTRE: Usar AldetoMobGrowthHelper para bonificaciones
        RaceGrowth.StatDelta delta = 
            AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);

        // Sincronizar stats raw con el helper
        if (delta != null) {
            // With a null delta the raw stats stay, but attributes, health and pools are still
            // refreshed below.
            rawHP += delta.hp();
            rawMP += delta.mp();
            rawSPYellow += delta.spY();
            rawSPRed += delta.spR();
            rawAttack += delta.atk();
            rawDefense += delta.def();
            rawMagic += delta.mag();
            rawResistance += delta.res();
            rawSpeed += delta.spd();
        }

        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        // Level-ups apply attributes through the helper, while spawn and load set them directly.
        AldetoMobGrowthHelper.applyAttributes(this);
        // Health and all three pools are refilled after the stat changes.
        this.m_21153_(this.m_21233_());
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();
    }

    // === Tick ===

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Apply hero combat boost
        tickHeroCombatBoost();

        // Only the server counts timers and starts or ends dances; clients follow through the
        // synced data.
        if (!this.m_9236_().f_46443_) {
            if (biteCooldown > 0) biteCooldown--;
            if (attackAnimTicks > 0) attackAnimTicks--;
            // Written every tick, so the flag drops to false on the tick the timer reaches zero; a
            // bite sets the timer to 15.
            this.f_19804_.m_135381_(DATA_ATTACKING, attackAnimTicks > 0);

            // Timer y lógica de la animación de Baile
            if (danceCooldown > 0) danceCooldown--;
            // Needs horizontal speed squared under 0.01, no target, an expired cooldown and a 0.1%
            // roll, so about once per 1000 eligible ticks.
            if (!isDancing && danceCooldown <= 0 && this.m_20184_().m_165925_() < 0.01 && m_5448_() == null && f_19796_.m_188501_() < 0.001f) {
                isDancing = true;
                danceCooldown = 600; // 30 segundos de enfriamiento
                this.f_19804_.m_135381_(DATA_DANCING, true);
            }
            // The server ends the dance after DANCE_DURATION (40) ticks and clears the synced
            // flag.
            if (isDancing) {
                // En el cliente la parada del baile la maneja predicate()
                if (++danceTickCount >= DANCE_DURATION) {
                    isDancing = false;
                    danceTickCount = 0;
                    this.f_19804_.m_135381_(DATA_DANCING, false);
                }
            }

            // PTRE: Regeneracion via helper
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    // === Persistence ===

    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves level, experience, pools, bite cooldown, every raw stat, skill points and the
        // bonus flag under the keys m_7378_ reads.
        super.m_7380_(tag);
        tag.m_128405_("AnogratchLevel", getAnogratchLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("BiteCD", biteCooldown);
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
        tag.m_128379_("HasNightVisionBonus", hasNightVisionBonus);
        
        // Guardar mobSkills
        ListTag skillsTag = new ListTag();
        // Each skill becomes a compound with id and level, read back in the same shape on load.
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);

        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The level is restored before the raw-stat fallback so applyLevelStats uses the saved
        // level.
        if (tag.m_128441_("AnogratchLevel")) setAnogratchLevel(tag.m_128451_("AnogratchLevel"));
        experience = tag.m_128451_("Experience");
        hasNightVisionBonus = tag.m_128471_("HasNightVisionBonus");

        // Restaurar stats raw (PTRE)
        if (tag.m_128441_("RawHP")) {
            // The presence of RawHP decides the branch; a tag without it rebuilds stats from the
            // level instead.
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
            applyLevelStats(getAnogratchLevel());
        }

        // Restaurar skill points
        mobSkillPoints = tag.m_128451_("MobSkillPoints");
        
        // Restaurar mobSkills
        if (tag.m_128441_("MobSkills")) {
            // Saved skills replace the constructor's base skills entirely; 10 is the NBT compound
            // tag type.
            mobSkills.clear();
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            // 8 is the NBT string tag type.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        // Re-aplicar atributos
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attributes use the same formulas as applyLevelStats and are set before the pools are
        // read; health is not refilled here.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.20 * (getStatSpeed() / 15.0);
        if (speedValue > 0.5) speedValue = 0.5;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        // Saved pools are capped at the current maxima; a missing key fills the pool.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();

        biteCooldown = tag.m_128451_("BiteCD");
        // Validar skills via helper
        AldetoMobGrowthHelper.validateMobSkills(this);
        // Rewrites the Kumo persistent keys so they match the loaded level.
        this.getPersistentData().m_128405_("KumoLevel", getAnogratchLevel());
        this.getPersistentData().m_128359_("KumoEvolution", "anogratch");
        this.getPersistentData().m_128359_("KumoRace", "anogratch");
    }

    // === AI ===

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so the revenge goal at 0 runs ahead of floating and
        // attacks.
        this.f_21345_.m_25352_(0, new RevengeTargetGoal(this));
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new ThrowGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Retaliating against an attacker ranks above seeking the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Called when an Anogratch is killed.
     * Adds a player killer to the global revenge tracker.
     */
    public static void onAnogratchKilled(LivingEntity killer) {
        // Only a server-side player killer is recorded; null, client-side and non-player killers
        // are ignored.
        if (killer != null && !killer.m_9236_().f_46443_ && killer instanceof Player player) {
            AnogratchRevengeTracker.registerRevenge(player.m_20148_());
        }
    }

    /**
     * Check for revenge target every 5 seconds.
     * Picks the nearest target from the revenge tracker, or keeps attacking the current one.
     */
    void checkForRevengeTarget() {
        if (this.m_9236_().f_46443_) return; // Client-side skip

        revengeTickCounter++;
        // Returns early on 99 of every 100 calls.
        if (revengeTickCounter < REVENGE_CHECK_INTERVAL) return;
        revengeTickCounter = 0;

        // If no current revenge target, find one
        if (revengeTarget == null) {
            // A non-living result is ignored and the search repeats at the next interval.
            Entity revenge = AnogratchRevengeTracker.getNearestRevengeTarget(this);
            if (revenge != null && revenge instanceof LivingEntity) {
                revengeTarget = revenge.m_20148_();
                LivingEntity livingTarget = (LivingEntity) revenge;
                this.m_6710_(livingTarget);
            }
        } else {
            // Verify current target still exists and is alive
            Entity revengeEntity = this.m_9236_()
                    .m_6443_(Entity.class, this.m_20191_().m_82400_(64.0),
                            e -> e.m_20148_().equals(revengeTarget))
                    .stream()
                    .findFirst()
                    .orElse(null);

            // The target is looked for in this mob's box inflated by 64 blocks each way; a dead or
            // missing target clears the UUID so the next interval looks up a new one.
            if (revengeEntity instanceof LivingEntity livingEntity && livingEntity.m_6084_()) {
                // Still valid, make sure we're attacking them
                if (this.m_5448_() != livingEntity) {
                    // Retargets only when the current target differs.
                    this.m_6710_(livingEntity);
                }
            } else {
                // Target is dead or not found, clear it
                revengeTarget = null;
            }
        }
    }

    // === GeckoLib ===

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 3 is the transition length in ticks between animations.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private int danceTickCount = 0;
    /**
     * Counted per predicate call on the client and per tick on the server.
     */
    private static final int DANCE_DURATION = 40; // Duración del baile en llamadas a predicate()

    private PlayState predicate(AnimationState<Anogratch> state) {
        // Attack outranks dance and movement and resets the dance counter, though isDancing stays
        // set.
        if (this.f_19804_.m_135370_(DATA_ATTACKING)) {
            danceTickCount = 0; // Cancelar baile si va a atacar
            return state.setAndContinue(ATTACK);
        }

        if (isDancing) {
            danceTickCount++;
            if (danceTickCount >= DANCE_DURATION) {
                isDancing = false; // Detenerse después de bailar
                danceTickCount = 0;
                return state.setAndContinue(IDLE); // Volver a idle
            }
            return state.setAndContinue(DANCE);
        }

        // A limb swing above 0.01 also counts as moving, so walking shows even when isMoving is
        // false.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) {
            danceTickCount = 0;
            return state.setAndContinue(WALK);
        }

        danceTickCount = 0;
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // === Sounds ===

    protected SoundEvent m_7515_() { return SoundRegistry.MONKEY_AMBIENT.get(); }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundRegistry.MONKEY_HURT.get(); }

    protected SoundEvent m_5592_() { return SoundRegistry.MONKEY_DEATH.get(); }

    protected void m_7355_(BlockPos pos, BlockState block) {
        // Plays the stepped-on block's step sound at volume 0.15 and normal pitch.
        this.m_5496_(block.m_60734_().m_49962_(block).m_56776_(), 0.15F, 1.0F);
    }

    public double m_142593_(LivingEntity target) {
        // Adds 1.5 times each width: two mobs 0.6 wide give 1.8.
        return (double)(this.m_20205_() * 1.5f + target.m_20205_() * 1.5f);
    }

    // === Bite Attack Goal ===

    static class BiteAttackGoal extends Goal {
        /**
         * The constructor claims the move and look flags, so this goal excludes other goals
         * holding them.
         */
        private final Anogratch mob;
        private int attackTick;

        public BiteAttackGoal(Anogratch mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // PTRE: Check SP Yellow in addition to cooldown
            if (mob.biteCooldown > 0) return false;
            // Requires at least one yellow SP, the cost performBite spends.
            if (mob.currentSPYellow < 1) return false;
            LivingEntity target = mob.m_5448_();
            // 6.25 is a squared distance, so bites reach 2.5 blocks.
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 6.25;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // One run lasts at most 20 ticks.
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() { attackTick = 0; }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
            attackTick++;
            // Only the first tick may bite, with a 70% chance, so each run makes at most one bite.
            if (attackTick == 1 && mob.m_217043_().m_188501_() < 0.7f) performBite(target);
        }

        private void performBite(LivingEntity target) {
            // PTRE: Consume 1 SP Yellow per bite
            if (!mob.consumeSP(1)) return;

            int level = mob.getAnogratchLevel();
            
            // PTRE: Base physical damage from Attack stat
            float attackDamage = (float) mob.m_21133_(Attributes.f_22281_);
            // The bite is 110% of the attack attribute, then sharpness adds 10% per level: 2.5
            // attack with sharpness 3 gives 2.75 × 1.3 = 3.575.
            float biteDamage = attackDamage * 1.1f;
            
            // Apply Sharpness if learned (+10% per level)
            Integer sharpnessLevel = mob.getMobSkills().get("sharpness");
            if (sharpnessLevel != null && sharpnessLevel > 0) {
                biteDamage *= (1.0f + sharpnessLevel * 0.1f);
            }
            
            // The damage source is a mob attack credited to this mob.
            target.m_6469_(target.m_269291_().m_269333_(mob), biteDamage);
            // The cooldown falls 2 ticks per level from 40 with a floor of 20: level 1 waits 38
            // ticks, level 10 and above 20.
            mob.biteCooldown = Math.max(20, 40 - level * 2);
            // Drives the synced attacking flag for the next 15 server ticks.
            mob.attackAnimTicks = 15;
            mob.m_5496_(SoundEvents.f_12621_, 1.0f, 1.2f);
        }

        @Override
        public void m_8041_() { attackTick = 0; }
    }
}
