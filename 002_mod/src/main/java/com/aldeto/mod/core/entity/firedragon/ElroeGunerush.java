/*
 * Defines a fire-dragon monster that keeps its level, raw stats, MP/SP pools, skills, titles and
 * cooldowns in its own fields and exposes them through the AldetoMob interface to shared helpers
 * such as AldetoMobGrowthHelper and GenericMasterSkillGoal. The level lives in synced entity data
 * (DATA_LEVEL) and is mirrored into a plain field. On spawn, a level is rolled and stats are grown
 * level by level from generated base stats with a UUID-seeded Random; skill points and skills are
 * then assigned. Experience raises the level up to MAX_LEVEL through helper-provided deltas, and
 * save/load writes and restores all of this state, regenerating stats when they are absent. Two
 * private movement goals steer the mob toward and around blocks that pass their isInLava test,
 * coordinated through lavaWanderCooldown, while a GeckoLib controller chooses the attack, swim,
 * walk or idle animation.
 */
package com.aldeto.mod.core.entity.firedragon;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonGrowth;
import com.aldeto.mod.core.evolution.firedragon.FireDragonStats;
import com.aldeto.mod.core.logic.MagicTraceManager;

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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ElroeGunerush extends Monster implements GeoEntity, AldetoMob {

    /**
     * Level held in synced entity data. The default of 1 is added in m_8097_, and every write goes
     * through setGunerushLevel, which clamps it to 1..MAX_LEVEL.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(ElroeGunerush.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation SWIM   = RawAnimation.begin().thenLoop("move.swim");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.fireball");
    /**
     * MAX_LEVEL bounds the spawn roll, setGunerushLevel and addMobExperience. The two skill point
     * constants bound the roll in randomizeSkillPoints.
     */
    private static final int MAX_LEVEL              = 20;
    private static final int SKILL_POINTS_PER_LEVEL = 35;
    private static final int MAX_SKILL_POINTS_CAP   = 500;
    /**
     * Number of m_8119_ calls the attack animation stays selected after triggerAttackAnimation;
     * m_8119_ counts it down.
     */
    private static final int ATTACK_ANIM_DURATION = 20;
    private int attackAnimTicks = 0;
    /**
     * Plain copy of DATA_LEVEL returned by getMobLevel; setGunerushLevel and m_7350_ keep it equal
     * to the synced value.
     */
    private int gunerushLevel = 1;
    /**
     * Raw stats start at these defaults, are replaced by applyLevelStats on spawn, grown by
     * levelUp and restored in m_7378_.
     */
    private int rawHP = 132;
    private int rawMP = 106;
    private int rawSPYellow = 128;
    private int rawSPRed = 128;
    private int rawAttack = 70;
    private int rawDefense = 70;
    private int rawMagic = 68;
    private int rawResistance = 67;
    private int rawSpeed = 73;
    /**
     * Current pools. The setters and the load path clamp them to the getMax values, and
     * applyLevelStats fills them to max.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;
    private int experience = 0;
    /**
     * Skill id to remaining cooldown ticks. m_8119_ lowers each positive value by one per call and
     * stops at zero, and only positive entries are saved.
     */
    private final Map<String, Integer> skillCooldowns = new HashMap<>();
    /**
     * Skill id to skill level, handed out directly by getMobSkills, so callers change this live
     * map. A level above zero for precise_magic_power_operation suppresses the trace in consumeMP.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();
    /**
     * Fractional MP regen carried between calls: float amounts are added and integer amounts
     * drained, so the leftover fraction carries forward.
     */
    private float mpRegenAccum = 0f;
    private int ticksSinceLastAction = 0;
    private int mobSkillPoints = 0;
    private final Set<String> mobTitles = new HashSet<>();
    /**
     * While true, m_8119_ charges 2 MP every 20th tick value and clears the flag when that charge
     * fails; m_6153_ also clears it.
     */
    private boolean flameWrapActive = false;
    /**
     * Shared gate for both lava goals, neither of which starts while it is above zero.
     * LavaWanderGoal sets it to 100 plus a roll bounded by 500 when it ends outside lava, and
     * m_8119_ counts it down.
     */
    private int lavaWanderCooldown = 0;

    @Override public int getMobLevel()      { return gunerushLevel; }

    @Override public String getMobEvolutionId() {
        return FireDragonEvolution.ELROE_GUNERUSH.getId();
    }

    @Override public String getMobRaceId() {
        return "fire_dragon";
    }
    @Override public LivingEntity asEntity() { return this; }
    @Override public int getRawHP()         { return rawHP; }
    @Override public int getRawMP()         { return rawMP; }
    @Override public int getRawSPYellow()   { return rawSPYellow; }
    @Override public int getRawSPRed()      { return rawSPRed; }
    @Override public int getRawAttack()     { return rawAttack; }
    @Override public int getRawDefense()    { return rawDefense; }
    @Override public int getRawMagic()      { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed()      { return rawSpeed; }

    @Override public int getCurrentMP()         { return currentMP; }
    @Override public int getCurrentSPYellow()   { return currentSPYellow; }
    @Override public int getCurrentSPRed()      { return currentSPRed; }

    /**
     * Clamps to 0..getMaxMP(): setMobMP(-5) stores 0, and a value above the max stores the max.
     * The yellow SP setter follows the same rule.
     */
    @Override public void setMobMP(int amount) {
        currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }
    @Override public void setMobSPYellow(int amount) {
        currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }

    /**
     * Both delegate to private methods that spend all or nothing; the SP variant draws only from
     * the yellow pool.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    @Override public int getMobExperience()       { return experience; }

    @Override public int getMobRequiredExp() {
        return AldetoMobGrowthHelper.getRequiredExp(this);
    }

    @Override public float getMpRegenAccumulator()               { return mpRegenAccum; }
    @Override public void  addMpRegenAccumulator(float amount)   { mpRegenAccum += amount; }
    @Override public void  drainMpRegenAccumulator(int amount)   { mpRegenAccum -= amount; }

    @Override public int  getTicksSinceLastAction()         { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction()   { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction()       { ticksSinceLastAction = 0; }

    @Override public Map<String, Integer> getMobSkills()        { return mobSkills; }
    @Override public Map<String, Integer> getSkillCooldowns()   { return skillCooldowns; }

    @Override public void setMobSkill(String skillId, int level) {
        mobSkills.put(skillId, level);
    }

    @Override public void removeMobSkill(String skillId) {
        mobSkills.remove(skillId);
    }

    @Override public Set<String> getMobTitles() { return mobTitles; }

    @Override public int  getMobSkillPoints()            { return mobSkillPoints; }
    /**
     * Negative amounts are stored as 0.
     */
    @Override public void setMobSkillPoints(int amount)  { mobSkillPoints = Math.max(0, amount); }

    @Override public boolean isFlameWrapActive()                { return flameWrapActive; }
    @Override public void    setFlameWrapActive(boolean active) { this.flameWrapActive = active; }

    public ElroeGunerush(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
        m_6210_();
    }

    /**
     * These defaults mirror the initial raw fields: 132 like rawHP, 7.0 as rawAttack 70 divided by
     * 10, and 70 like rawDefense. The 0.25 is what the speed formula in applyLevelStats gives for
     * a speed stat of 15.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_,              132.0)
                .m_22268_(Attributes.f_22281_,               7.0)
                .m_22268_(Attributes.f_22279_,               0.25)
                .m_22268_(Attributes.f_22277_,              16.0)
                .m_22268_(Attributes.f_22284_,              70.0)
                .m_22268_(Attributes.f_22278_,               0.1);
    }

    /**
     * Adds DATA_LEVEL with value 1 after the superclass entries, so getGunerushLevel has a value
     * before any spawn roll or load.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    /**
     * Reads the synced value, unlike getMobLevel, which returns the mirror field.
     */
    public int getGunerushLevel() {
        return f_19804_.m_135370_(DATA_LEVEL);
    }

    /**
     * Clamps first, so 0 becomes 1 and 25 becomes 20, then reads the stored value back so the
     * field matches DATA_LEVEL.
     */
    public void setGunerushLevel(int level) {
        f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.gunerushLevel = f_19804_.m_135370_(DATA_LEVEL);
        m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_LEVEL.equals(key)) {
            this.gunerushLevel = this.f_19804_.m_135370_(DATA_LEVEL);
            m_6210_();
        }
    }

    /**
     * Resolves the fixed evolution id through Evolution.fromId and returns null for a null or
     * empty id.
     */
    @Nullable
    private Evolution getCurrentEvolution() {
        String id = getMobEvolutionId();
        if (id == null || id.isEmpty()) return null;
        return Evolution.fromId(id);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Evolution evo = getCurrentEvolution();
        if (evo != null) return BoundBoxRegistry.getAABBForEvolution(evo);
        return super.m_6972_(pose);
    }

    /**
     * Each max is the stat value passed through its boost function. These are read when pools are
     * filled, clamped and loaded.
     */
    public int getMaxMP()  { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    /**
     * All or nothing: a non-positive amount succeeds with no change, and an amount above currentMP
     * fails and leaves MP untouched. A successful spend calls
     * MagicTraceManager.registerOrReinforceTrace at the mob's block position with 20, unless the
     * level is null, m_5776_ is true or the precise operation skill is known.
     */
    private boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        if (currentMP >= amount) {
            currentMP -= amount;
            boolean hasPreciseOperation = mobSkills.getOrDefault("precise_magic_power_operation", 0) > 0;
            if (amount > 0 && m_9236_() != null && !m_9236_().m_5776_()
                    && !hasPreciseOperation) {
                MagicTraceManager.registerOrReinforceTrace(m_9236_(), m_20183_(), 20);
            }
            return true;
        }
        return false;
    }

    /**
     * Same all-or-nothing rule against the yellow pool only, with no trace.
     */
    private boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) {
            currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    /**
     * After the superclass setup, this sets the level first, then builds stats, skill points and
     * skills for that level, so each later step sees the rolled level.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType,
                                  @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // Whatever this yields, setGunerushLevel clamps it to 1..MAX_LEVEL.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        setGunerushLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        loadMobSkillsFromConfig();
        return groupData;
    }

    /**
     * The bound grows by 35 per level above 1 and is capped at 500. Level 1 gives a bound of 0 +
     * 1, level 10 gives 315 + 1, and level 16 computes 525, which is capped to 500. The + 1 keeps
     * the bound positive at level 1.
     */
    private void randomizeSkillPoints(int level, RandomSource random) {
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Rebuilds raw stats from generated base stats plus one growth delta per level above 1, so
     * level 1 keeps the base values. It then fills the pools, tags persistent data with level,
     * evolution and race, and pushes the derived attributes.
     */
    private void applyLevelStats(int level) {
        FireDragonStats baseStats = FireDragonStats.generateGunerushStats(null);

        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeded by the entity UUID so the same mob always rolls the same growth
        Random deterministicRand = new Random(m_20148_().getMostSignificantBits());
        // Starts at 2 because level 1 is the base. Level 5 applies the deltas for levels 2, 3, 4
        // and 5 in that order, each drawn from the same Random.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = FireDragonGrowth.getGrowthDeltaInternal(
                    FireDragonEvolution.ELROE_GUNERUSH, i, deterministicRand);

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

        this.rawHP         = hp;
        this.rawMP         = mp;
        this.rawSPYellow   = spY;
        this.rawSPRed      = spR;
        this.rawAttack     = atk;
        this.rawDefense    = def;
        this.rawMagic      = mag;
        this.rawResistance = res;
        this.rawSpeed      = spd;
        // Pools start full and are set only after the raw stats above are written.
        this.currentMP         = getMaxMP();
        this.currentSPYellow   = getMaxSPYellow();
        this.currentSPRed      = getMaxSPRed();
        // The same three persistent keys are rewritten in m_7378_, and KumoLevel alone is
        // rewritten in levelUp.
        getPersistentData().m_128405_("KumoLevel", level);
        getPersistentData().m_128359_("KumoEvolution", FireDragonEvolution.ELROE_GUNERUSH.getId());
        getPersistentData().m_128359_("KumoRace", "fire_dragon");
        m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack is the stat divided by 10, so 70 becomes 7.0.
        m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // Speed is 0.25 at a stat of 15 and scales linearly up to a cap of 0.6. A stat of 30 gives
        // 0.5; a stat of 73 gives about 1.22, which is cut to 0.6.
        double speedValue = 0.25 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        m_21153_(m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        if (getGunerushLevel() >= MAX_LEVEL) return;
        experience += amount;
        int required = AldetoMobGrowthHelper.getRequiredExp(this);

        while (experience >= required && getGunerushLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = AldetoMobGrowthHelper.getRequiredExp(this);
        }
    }

    /**
     * Raises the level before asking the helper for its bonus. A null delta still leaves the level
     * raised but the raw stats unchanged. Attributes are then reapplied through the helper, not
     * the inline formula used in applyLevelStats, and the pools are not refilled.
     */
    private void levelUp() {
        int newLevel = getGunerushLevel() + 1;
        setGunerushLevel(newLevel);
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        if (delta != null) {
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
        getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();
        if (!m_9236_().f_46443_) {
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }
            if (attackAnimTicks > 0) attackAnimTicks--;
            AldetoMobGrowthHelper.tickRegen(this);
            if (f_19797_ % 20 == 0) {
                tickSwimSkillDistance();
            }
            if (flameWrapActive && f_19797_ % 20 == 0) {
                // A failed spend drains nothing, so with under 2 MP the wrap simply switches off.
                if (!consumeMobMP(2)) {
                    flameWrapActive = false;
                }
            }
            if (lavaWanderCooldown > 0) lavaWanderCooldown--;
        }
    }

    /**
     * Returns early unless the swim skill level is above zero, then reads the fluid state at the
     * mob's block position.
     */
    private void tickSwimSkillDistance() {
        int swimLevel = mobSkills.getOrDefault("swim", 0);
        if (swimLevel <= 0) return;
        FluidState fluid = m_9236_().m_6425_(m_20183_());
        if (fluid.m_192917_(Fluids.f_76195_)) {
        } else if (fluid.m_192917_(Fluids.f_76193_)) {
        }
    }

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        if (skillId.equals("fire_wyrm") && modeIndex == 1) {
            attackAnimTicks = ATTACK_ANIM_DURATION;
        }
    }

    @Override
    protected void m_6153_() {
        super.m_6153_();
        flameWrapActive = false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("GunerushLevel",  getGunerushLevel());
        tag.m_128405_("Experience",     experience);
        tag.m_128405_("CurrentMP",          currentMP);
        tag.m_128405_("CurrentSPYellow",    currentSPYellow);
        tag.m_128405_("CurrentSPRed",       currentSPRed);
        tag.m_128405_("RawHP",         rawHP);
        tag.m_128405_("RawMP",         rawMP);
        tag.m_128405_("RawSPYellow",   rawSPYellow);
        tag.m_128405_("RawSPRed",      rawSPRed);
        tag.m_128405_("RawAttack",     rawAttack);
        tag.m_128405_("RawDefense",    rawDefense);
        tag.m_128405_("RawMagic",      rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed",      rawSpeed);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        tag.m_128379_("FlameWrapActive", flameWrapActive);
        ListTag skillsTag = new ListTag();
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
        ListTag cooldownsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
            // Expired cooldowns are skipped, so a reload restores only entries that are still
            // counting.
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
        if (tag.m_128441_("GunerushLevel")) {
            setGunerushLevel(tag.m_128451_("GunerushLevel"));
        }
        experience = tag.m_128451_("Experience");
        flameWrapActive = tag.m_128471_("FlameWrapActive");
        // RawHP serves as the marker for all nine raw stats. Without it, stats are regenerated for
        // the loaded level, which also refills the pools and rewrites the persistent tags.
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
            applyLevelStats(getGunerushLevel());
        }
        mobSkillPoints = tag.m_128451_("MobSkillPoints");
        // A missing list falls back to loadMobSkillsFromConfig; a present but empty list leaves
        // the map empty.
        if (tag.m_128441_("MobSkills")) {
            mobSkills.clear();
            // 10 and 8 are the NBT type ids for compound and string elements.
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        } else {
            loadMobSkillsFromConfig();
        }
        // Without a MobTitles list, the existing title set is kept unchanged.
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }
        if (tag.m_128441_("SkillCooldowns")) {
            skillCooldowns.clear();
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }
        // Same attribute formula as applyLevelStats, repeated here because a save with raw stats
        // skips that method.
        m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.25 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Stored pools are cut to the current maximum, so 200 stored MP with a max of 150 loads as
        // 150; absent values start full.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        // Runs after level and skills are both restored.
        AldetoMobGrowthHelper.validateMobSkills(this);
        getPersistentData().m_128405_("KumoLevel", getGunerushLevel());
        getPersistentData().m_128359_("KumoEvolution", FireDragonEvolution.ELROE_GUNERUSH.getId());
        getPersistentData().m_128359_("KumoRace", "fire_dragon");
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(2, new MoveToLavaGoal(this, 1.0));
        this.f_21345_.m_25352_(3, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8f));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(7, new LavaWanderGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 0.8));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    public boolean canSwimInFluidType(FluidType type) {
        return type == ForgeMod.LAVA_TYPE.get() || super.canSwimInFluidType(type);
    }

    /**
     * Paths the mob to the nearest block passing isInLava whose two checked neighbours are air,
     * within 16 blocks on each axis. Near the target it stops pathing and pushes itself in
     * directly.
     */
    private static class MoveToLavaGoal extends Goal {
        private final ElroeGunerush mob;
        private final double speed;
        private BlockPos targetLava;
        private int recalcTimer;

        MoveToLavaGoal(ElroeGunerush mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            if (isInLava(mob.m_20183_())) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return findLavaTarget();
        }

        @Override
        public boolean m_8045_() {
            if (mob.m_5448_() != null) return false;
            if (targetLava == null) return false;
            if (isInLava(mob.m_20183_())) return false;
            double dx = targetLava.m_123341_() + 0.5 - mob.m_20185_();
            double dy = targetLava.m_123342_() + 0.5 - mob.m_20186_();
            double dz = targetLava.m_123343_() + 0.5 - mob.m_20189_();
            return mob.m_21573_().m_26572_() || dx * dx + dy * dy + dz * dz < 16.0;
        }

        @Override
        public void m_8056_() {
            this.recalcTimer = 0;
            if (targetLava != null && !isInLava(mob.m_20183_())) {
                mob.m_21573_().m_26519_(targetLava.m_123341_() + 0.5, targetLava.m_123342_() + 0.5, targetLava.m_123343_() + 0.5, speed);
            }
        }

        @Override
        public void m_8041_() {
            this.targetLava = null;
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (mob.m_5448_() != null) return;
            if (isInLava(mob.m_20183_())) {
                mob.m_21573_().m_26573_();
                return;
            }
            if (targetLava == null) return;
            double dx = targetLava.m_123341_() + 0.5 - mob.m_20185_();
            double dy = targetLava.m_123342_() + 0.5 - mob.m_20186_();
            double dz = targetLava.m_123343_() + 0.5 - mob.m_20189_();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < 4.0) {
                mob.m_21573_().m_26573_();
                double push = Math.min(speed * 0.3, dist * 0.2);
                if (dist > 0.01) mob.m_20256_(mob.m_20184_().m_82520_(dx / dist * push, dy / dist * push, dz / dist * push));
                mob.f_19812_ = true;
                return;
            }
            // Farther out it repaths every 20 calls, rescanning first if the target block no
            // longer passes isInLava. A failed rescan leaves targetLava null and skips the path
            // request.
            recalcTimer--;
            if (recalcTimer <= 0) {
                recalcTimer = 20;
                if (!isInLava(targetLava)) findLavaTarget();
                if (targetLava != null) mob.m_21573_().m_26519_(targetLava.m_123341_() + 0.5, targetLava.m_123342_() + 0.5, targetLava.m_123343_() + 0.5, speed);
            }
        }

        /**
         * Scans a 33 by 33 by 33 cube around the mob (35,937 positions) and keeps the candidate
         * with the smallest m_123331_ value; ties keep the first found in x, y, z order. It clears
         * targetLava and returns false when nothing qualifies.
         */
        private boolean findLavaTarget() {
            BlockPos center = mob.m_20183_();
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            int range = 16;
            for (int x = -range; x <= range; x++) {
                for (int y = -range; y <= range; y++) {
                    for (int z = -range; z <= range; z++) {
                        BlockPos pos = center.m_7918_(x, y, z);
                        // A candidate must be lava with both checked neighbours air.
                        if (isInLava(pos) && isAir(pos.m_7494_()) && isAir(pos.m_6630_(2))) {
                            double dist = center.m_123331_(pos);
                            if (dist < bestDist) { bestDist = dist; best = pos; }
                        }
                    }
                }
            }
            targetLava = best;
            return targetLava != null;
        }

        /**
         * Tests the block state against Blocks.f_49991_, not the fluid state that isInWaterOrLava
         * reads.
         */
        private boolean isInLava(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_);
        }

        private boolean isAir(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60795_();
        }
    }

    /**
     * While the mob stands in a block passing isInLava, moves it between random spots and waits 40
     * plus a roll bounded by 40 calls between picks. Ending outside lava arms lavaWanderCooldown,
     * which blocks this goal and MoveToLavaGoal until m_8119_ counts it down.
     */
    private static class LavaWanderGoal extends Goal {
        private final ElroeGunerush mob;
        private final double speed;
        private BlockPos swimTarget;
        private int swimCooldown;

        LavaWanderGoal(ElroeGunerush mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return isInLava(mob.m_20183_());
        }

        @Override
        public boolean m_8045_() {
            // Like m_8036_, this requires lava. Leaving lava ends the goal, and ending sets the
            // cooldown.
            if (mob.m_5448_() != null) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return isInLava(mob.m_20183_());
        }

        @Override
        public void m_8056_() {
            swimCooldown = 0;
            swimTarget = null;
        }

        @Override
        public void m_8041_() {
            swimTarget = null;
            mob.m_21573_().m_26573_();
            if (!isInLava(mob.m_20183_())) {
                mob.lavaWanderCooldown = 100 + mob.m_217043_().m_188503_(500);
            }
        }

        @Override
        public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            if (mob.m_5448_() != null) return;
            if (!isInLava(mob.m_20183_())) return;
            if (swimCooldown > 0) {
                swimCooldown--;
                if (swimTarget != null) {
                    double dx = swimTarget.m_123341_() + 0.5 - mob.m_20185_();
                    double dz = swimTarget.m_123343_() + 0.5 - mob.m_20189_();
                    if (dx * dx + dz * dz < 4.0) swimCooldown = 0;
                }
                if (swimCooldown > 0) return;
            }
            swimTarget = findSurfaceLavaPos();
            if (swimTarget != null) {
                mob.m_21573_().m_26519_(swimTarget.m_123341_() + 0.5, swimTarget.m_123342_() + 0.5, swimTarget.m_123343_() + 0.5, speed);
                swimCooldown = 40 + mob.m_217043_().m_188503_(40);
            }
        }

        /**
         * Tries up to 20 random x/z offsets from m_216332_(-16, 16), skipping those with squared
         * length under 4, so (1, 1) is rejected and (2, 0) kept. Each column is checked from dy -4
         * up to 4. The first position whose two checked neighbours are air and that either passes
         * isInLava or satisfies m_60634_ is returned; otherwise the result is null.
         */
        private BlockPos findSurfaceLavaPos() {
            BlockPos center = mob.m_20183_();
            for (int i = 0; i < 20; i++) {
                int rx = mob.m_217043_().m_216332_(-16, 16);
                int rz = mob.m_217043_().m_216332_(-16, 16);
                if (rx * rx + rz * rz < 4) continue;
                for (int dy = -4; dy <= 4; dy++) {
                    BlockPos check = center.m_7918_(rx, dy, rz);
                    if (isAir(check.m_7494_()) && isAir(check.m_6630_(2))) {
                        if (isInLava(check) || mob.m_9236_().m_8055_(check).m_60634_(mob.m_9236_(), check, mob)) return check;
                    }
                }
            }
            return null;
        }

        private boolean isInLava(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_);
        }

        private boolean isAir(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60795_();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with a transition value of 3, driven by predicate.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    /**
     * Priority order: the attack window, then standing in a fluid, then movement or a limb swing
     * above 0.01, else idle.
     */
    private PlayState predicate(AnimationState<ElroeGunerush> state) {
        if (f_19804_.m_135370_(DATA_LEVEL) == null) return state.setAndContinue(IDLE);
        if (attackAnimTicks > 0) return state.setAndContinue(ATTACK);
        if (isInWaterOrLava()) return state.setAndContinue(SWIM);
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }

    /**
     * Checks the fluid state at the block position against the two Fluids constants, unlike the
     * block test the goals use.
     */
    private boolean isInWaterOrLava() {
        FluidState fluid = m_9236_().m_6425_(m_20183_());
        return fluid.m_192917_(Fluids.f_76193_) || fluid.m_192917_(Fluids.f_76195_);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11701_;
    }
    /**
     * Returns fixed SoundEvents constants; the damage source is ignored.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_11704_;
    }
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11703_;
    }
}
