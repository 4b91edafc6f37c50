/*
 * Defines the shared base for neutral mobs that fight monsters and raiders in melee and with
 * skills, and that carry their own level, nine raw stats, MP and SP pools, skills, cooldowns and
 * titles. The level and the camouflage and concealment skill levels live in synced entity data,
 * while everything else is a plain field that saveMobData and loadMobData write to and read from
 * the entity tag. Spawning rolls a level, rebuilds raw stats from evolution base stats plus
 * per-level growth, refills the pools and then lets AldetoMobGrowthHelper turn raw stats into
 * attributes. Loading must restore the level before the raw stats, and the raw stats before the
 * pools, because each step reads the one before it. Each server tick counts skill cooldowns down
 * and hands regeneration to the helper.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.RaceStats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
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
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * 中立生物的抽象父类：近战 + 技能 AI，攻击怪物与袭击者。
 */
public abstract class GenericAldetoNeutral extends PathfinderMob implements AldetoMob {

    /**
     * The level is synced entity data rather than a field, so getMobLevel gives the same value on
     * both sides; it starts at 1 in m_8097_.
     */
    protected static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(GenericAldetoNeutral.class, EntityDataSerializers.f_135028_);
    /**
     * Mirrors the "camouflage" skill level for the client; syncCamouflageSyncedData rewrites it
     * whenever skills change through setMobSkill, removeMobSkill or loadMobData.
     */
    protected static final EntityDataAccessor<Integer> DATA_CAMOUFLAGE_LEVEL =
            SynchedEntityData.m_135353_(GenericAldetoNeutral.class, EntityDataSerializers.f_135028_);
    /**
     * Mirrors the "concealment" skill level in the same way, and defaults to 0 when the skill is
     * absent.
     */
    protected static final EntityDataAccessor<Integer> DATA_CONCEALMENT_LEVEL =
            SynchedEntityData.m_135353_(GenericAldetoNeutral.class, EntityDataSerializers.f_135028_);

    // ==================== 九维基础属性值 ====================
    protected int rawHP;
    /**
     * The raw stats are rebuilt by computeBaseStatsForLevel, grown by applyLevelUp and stored
     * under the Raw* tag keys; AldetoMobGrowthHelper.applyAttributes derives the live attributes
     * from them.
     */
    protected int rawMP;
    protected int rawSPYellow;
    protected int rawSPRed;
    protected int rawAttack;
    protected int rawDefense;
    protected int rawMagic;
    protected int rawResistance;
    protected int rawSpeed;

    // ==================== 资源池当前值 ====================
    protected int currentMP;
    /**
     * The current pools are capped by getMaxMP, getMaxSPYellow and getMaxSPRed when set through
     * the setters or loaded, and refilled to those maxima whenever stats are rebuilt.
     */
    protected int currentSPYellow;
    protected int currentSPRed;

    // ==================== 经验与升级 ====================
    protected int experience = 0;
    /**
     * Collects fractional MP regeneration; drainMpRegenAccumulator subtracts whole points, so a
     * remainder such as 0.4 carries into later ticks.
     */
    protected float mpRegenAccum = 0.0F;

    /** 距上次行动以来经过的 tick 数 */
    protected int ticksSinceLastAction = 0;

    // ==================== 技能与进化 ====================
    protected final Map<String, Integer> skills = new HashMap<>();
    /**
     * Ticks left per skill id; m_8119_ counts each positive entry down by one per server tick, and
     * only entries above zero are saved.
     */
    protected final Map<String, Integer> skillCooldowns = new HashMap<>();
    protected int mobSkillPoints = 0;
    protected final Set<String> mobTitles = new HashSet<>();
    protected String evolutionId = "";
    protected String raceId = "";
    /**
     * The value -1 is the initial value; it is stored and handed back unchanged through the getter
     * and setter pair below.
     */
    protected int undyingBodyLastUseDay = -1;

    protected GenericAldetoNeutral(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    // ==================== AldetoMob 基础接口 ====================

    @Override
    public int getMobLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    @Override
    public String getMobEvolutionId() {
        return this.evolutionId;
    }

    @Override
    public String getMobRaceId() {
        return this.raceId;
    }

    @Override
    public void setEvolutionId(String id) {
        this.evolutionId = id;
        // Besides the field, the id is mirrored into persistent data under "KumoEvolution" so it
        // remains readable there; setRaceId does the same with "KumoRace".
        this.getPersistentData().m_128359_("KumoEvolution", id);
    }

    @Override
    public void setRaceId(String id) {
        this.raceId = id;
        this.getPersistentData().m_128359_("KumoRace", id);
    }

    // ==================== 九维属性获取（AldetoMob） ====================

    @Override public int getRawHP() { return this.rawHP; }
    @Override public int getRawMP() { return this.rawMP; }
    @Override public int getRawSPYellow() { return this.rawSPYellow; }
    @Override public int getRawSPRed() { return this.rawSPRed; }
    @Override public int getRawAttack() { return this.rawAttack; }
    @Override public int getRawDefense() { return this.rawDefense; }
    @Override public int getRawMagic() { return this.rawMagic; }
    @Override public int getRawResistance() { return this.rawResistance; }
    @Override public int getRawSpeed() { return this.rawSpeed; }

    // ==================== AldetoMob raw 属性 Setter ====================

    @Override public void setRawHP(int amount) { this.rawHP = Math.max(1, amount); }
    /**
     * HP is floored at 1 while every other raw stat is floored at 0, so setRawHP(-5) stores 1 and
     * setRawMP(-5) stores 0.
     */
    @Override public void setRawMP(int amount) { this.rawMP = Math.max(0, amount); }
    @Override public void setRawSPYellow(int amount) { this.rawSPYellow = Math.max(0, amount); }
    @Override public void setRawSPRed(int amount) { this.rawSPRed = Math.max(0, amount); }
    @Override public void setRawAttack(int amount) { this.rawAttack = Math.max(0, amount); }
    @Override public void setRawDefense(int amount) { this.rawDefense = Math.max(0, amount); }
    @Override public void setRawMagic(int amount) { this.rawMagic = Math.max(0, amount); }
    @Override public void setRawResistance(int amount) { this.rawResistance = Math.max(0, amount); }
    @Override public void setRawSpeed(int amount) { this.rawSpeed = Math.max(0, amount); }

    // ==================== 技能获取（AldetoMob） ====================

    @Override
    public Map<String, Integer> getMobSkills() {
        // Returns the live map, so edits made through it change skills directly but skip the
        // camouflage sync that setMobSkill and removeMobSkill perform.
        return this.skills;
    }

    @Override
    public Map<String, Integer> getSkillCooldowns() {
        return this.skillCooldowns;
    }

    @Override
    public void setMobSkill(String skillId, int level) {
        this.skills.put(skillId, level);
        this.syncCamouflageSyncedData();
    }

    @Override
    public void removeMobSkill(String skillId) {
        this.skills.remove(skillId);
        this.syncCamouflageSyncedData();
    }

    @Override
    public int getCamouflageLevel() {
        return this.f_19804_.m_135370_(DATA_CAMOUFLAGE_LEVEL);
    }

    @Override
    public int getConcealmentLevel() {
        return this.f_19804_.m_135370_(DATA_CONCEALMENT_LEVEL);
    }

    protected void syncCamouflageSyncedData() {
        // Missing skills count as level 0, so removing "camouflage" resets the synced value to 0
        // rather than leaving the old level behind.
        this.f_19804_.m_135381_(DATA_CAMOUFLAGE_LEVEL, (int) this.skills.getOrDefault("camouflage", 0));
        this.f_19804_.m_135381_(DATA_CONCEALMENT_LEVEL, (int) this.skills.getOrDefault("concealment", 0));
    }

    // ==================== 资源获取（AldetoMob） ====================

    @Override public int getCurrentMP() { return this.currentMP; }
    @Override public int getCurrentSPYellow() { return this.currentSPYellow; }
    @Override public int getCurrentSPRed() { return this.currentSPRed; }

    @Override
    public void setMobMP(int amount) {
        // Clamps into the range from 0 to the current maximum: with a maximum of 50, 70 stores 50
        // and -5 stores 0; red SP has no matching setter here.
        this.currentMP = Math.max(0, Math.min(amount, this.getMaxMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        this.currentSPYellow = Math.max(0, Math.min(amount, this.getMaxSPYellow()));
    }

    @Override
    public boolean consumeMobMP(int amount) {
        return AldetoMobGrowthHelper.consumeMobMP(this, amount);
    }

    @Override
    public boolean consumeMobSP(int amount) {
        return AldetoMobGrowthHelper.consumeMobSP(this, amount);
    }

    // ==================== 经验系统（AldetoMob） ====================

    @Override public int getMobExperience() { return this.experience; }

    @Override
    public int getMobRequiredExp() {
        return AldetoMobGrowthHelper.getRequiredExp(this);
    }

    @Override
    public void addMobExperience(int amount) {
        int maxLevel = this.getMaxLevel();
        // At the level cap the gained experience is dropped entirely instead of being banked.
        if (this.getMobLevel() >= maxLevel) return;
        this.experience += amount;
        int required = this.getMobRequiredExp();
        // Carries surplus experience across several level-ups, recomputing the requirement after
        // each one, so a level-3 mob with 50 experience needing 100 that gains 180 reaches level 4
        // with 130 and, if level 4 needs 120, level 5 with 10; at the cap the leftover stays.
        while (this.experience >= required && this.getMobLevel() < maxLevel) {
            this.experience -= required;
            this.levelUp();
            required = this.getMobRequiredExp();
        }
    }

    protected int getMaxLevel() {
        Evolution evo = this.getCurrentEvolution();
        // A mob with no evolution id, or one that Evolution.fromId does not resolve, is capped at
        // level 10.
        return evo != null ? evo.getMaxLevel() : 10;
    }

    @Nullable
    protected Evolution getCurrentEvolution() {
        String id = this.getMobEvolutionId();
        if (id != null && !id.isEmpty()) {
            return Evolution.fromId(id);
        }
        return null;
    }

    protected void levelUp() {
        int newLevel = this.getMobLevel() + 1;
        // The level is raised before applyLevelUp so the growth bonus is looked up for the new
        // level, and attributes are applied last so they see the grown raw stats.
        this.setLevel(newLevel);
        this.applyLevelUp(newLevel);
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    // ==================== MP 自然恢复追踪（AldetoMob） ====================

    @Override public float getMpRegenAccumulator() { return this.mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { this.mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return this.ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ++this.ticksSinceLastAction; }
    @Override public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }

    // ==================== 称号系统（AldetoMob） ====================

    @Override
    public Set<String> getMobTitles() {
        return this.mobTitles;
    }

    // ==================== 技能点系统（AldetoMob） ====================

    @Override public int getMobSkillPoints() { return this.mobSkillPoints; }
    @Override public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }

    // ==================== 不死体使用记录（AldetoMob） ====================

    @Override public int getUndyingBodyLastUseDay() { return this.undyingBodyLastUseDay; }
    @Override public void setUndyingBodyLastUseDay(int day) { this.undyingBodyLastUseDay = day; }

    // ==================== AldetoMob asEntity ====================

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    // ==================== 最大资源值 ====================

    public int getMaxMP() {
        // Each maximum is the stat value passed through its boost method, so it tracks the current
        // raw stats and any boosts rather than being stored.
        return this.applyMPBoost(this.getStatMP());
    }

    public int getMaxSPYellow() {
        return this.applySPYellowBoost(this.getStatSPYellow());
    }

    public int getMaxSPRed() {
        return this.applySPRedBoost(this.getStatSPRed());
    }

    protected void setLevel(int level) {
        this.f_19804_.m_135381_(DATA_LEVEL, level);
    }

    protected void applyLevelUp(int currentLevel) {
        // The helper chooses the stat delta for this level; a null result leaves the raw stats as
        // they were, and these additions bypass the floors in the setters.
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, currentLevel);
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
    }

    protected void computeBaseStatsForLevel(int level) {
        // Seeding from the UUID's high bits gives the same entity the same base roll on every
        // call, so stats rebuilt on load match those a fresh computation would give.
        this.computeBaseStatsForLevel(level, RandomSource.m_216335_(this.m_20148_().getMostSignificantBits()));
    }

    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        Evolution evo = this.getCurrentEvolution();
        RaceStats baseStats = RaceStats.getStatsForEvolution(evo, random);
        this.rawHP = baseStats.getBaseHP();
        this.rawMP = baseStats.getBaseMP();
        this.rawSPYellow = baseStats.getBaseSPYellow();
        this.rawSPRed = baseStats.getBaseSPRed();
        this.rawAttack = baseStats.getBaseAttack();
        this.rawDefense = baseStats.getBaseDefense();
        this.rawMagic = baseStats.getBaseMagic();
        this.rawResistance = baseStats.getBaseResistance();
        this.rawSpeed = baseStats.getBaseSpeed();

        // Level 1 is the base roll alone and each higher level adds its own growth delta, so level
        // 3 adds the deltas for levels 2 and 3; a level of 1 or less skips the loop.
        for (int lvl = 2; lvl <= level; ++lvl) {
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(this.getCurrentEvolution(), lvl);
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
    }

    /**
     * Empty hook called at the end of spawn setup, after level, stats and skills are in place.
     */
    protected void onSpawned(ServerLevelAccessor level) {
    }

    public void applyLevelStats(int level) {
        this.computeBaseStatsForLevel(level);
        // Pools are refilled only after computeBaseStatsForLevel, because the maxima are derived
        // from the newly rebuilt raw stats.
        this.currentMP = this.getMaxMP();
        this.currentSPYellow = this.getMaxSPYellow();
        this.currentSPRed = this.getMaxSPRed();
        this.finishApplyLevelStats(level);
    }

    public void applyLevelStats(int level, RandomSource random) {
        this.computeBaseStatsForLevel(level, random);
        this.currentMP = this.getMaxMP();
        this.currentSPYellow = this.getMaxSPYellow();
        this.currentSPRed = this.getMaxSPRed();
        this.finishApplyLevelStats(level);
    }

    /**
     * Same as applyLevelStats but stops before persistent data, attributes and health, which lets
     * the load path apply attributes itself after restoring the pools.
     */
    public void computeAndSetBaseStats(int level) {
        this.computeBaseStatsForLevel(level);
        this.currentMP = this.getMaxMP();
        this.currentSPYellow = this.getMaxSPYellow();
        this.currentSPRed = this.getMaxSPRed();
    }

    private void finishApplyLevelStats(int level) {
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", this.evolutionId);
        this.getPersistentData().m_128359_("KumoRace", this.raceId);
        AldetoMobGrowthHelper.applyAttributes(this);
        // Health is set only after applyAttributes, so the mob starts at the maximum that the new
        // stats produce.
        this.m_21153_(this.m_21233_());
    }

    // ==================== 生成与 AI 目标 ====================

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag compoundTag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, compoundTag);
        int maxLevel = this.getMaxLevel();
        // The roll is 1 plus a bound of maxLevel - 1, so with the default cap of 10 a spawned mob
        // is level 1 through 9 and never starts at the cap.
        int randomLevel = 1 + level.m_213780_().m_188503_(maxLevel - 1);
        this.setLevel(randomLevel);
        // At spawn the world's random source is used for base stats instead of the UUID seed used
        // by the single-argument overload.
        this.applyLevelStats(randomLevel, level.m_213780_());
        // Skills come from configuration after stats are set, and onSpawned runs last so
        // subclasses see a fully set-up mob.
        this.loadMobSkillsFromConfig();
        this.onSpawned(level);
        return groupData;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_CAMOUFLAGE_LEVEL, 0);
        this.f_19804_.m_135372_(DATA_CONCEALMENT_LEVEL, 0);
    }

    protected void m_8099_() {
        // Lower numbers win when goals conflict: staying afloat comes first and the skill goal is
        // tried before plain melee, with wandering and looking around only when nothing else runs.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Target selection prefers whatever last hurt the mob, then monsters, then raiders; both
        // nearest-target goals require line of sight.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Monster.class, 10, true, false, null));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Raider.class, 10, true, false, null));
    }

    // ==================== NBT 存档 ====================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        this.saveMobData(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // loadMobData runs first because it restores the synced level that the else branch below
        // rebuilds stats for when no raw stats were saved.
        this.loadMobData(tag);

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
        } else if (this.getMobLevel() > 0) {
            // Tags without raw stats get them recomputed from the UUID-seeded base roll, and the
            // pools are filled to their maxima before loadMobResources overrides them.
            this.computeAndSetBaseStats(this.getMobLevel());
        }
        // The saved pools are read once the raw stats are in place, so they are capped at the
        // loaded maxima.
        this.loadMobResources(tag);

        // Attributes are applied after raw stats settle, and persistent data is rewritten on every
        // load so it matches the saved tag. A tag without saved health starts at full health.
        AldetoMobGrowthHelper.applyAttributes(this);
        if (!tag.m_128441_("Health")) this.m_21153_(this.m_21233_());
        this.getPersistentData().m_128405_("KumoLevel", this.getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", this.evolutionId);
        this.getPersistentData().m_128359_("KumoRace", this.raceId);
    }

    protected void saveMobData(CompoundTag tag) {
        // The level is written to the main tag under "KumoLevel", the same key used in persistent
        // data, while evolution and race use "EvolutionId" and "RaceId" here.
        tag.m_128405_("KumoLevel", this.getMobLevel());
        tag.m_128405_("Experience", this.experience);
        tag.m_128405_("CurrentMP", this.currentMP);
        tag.m_128405_("CurrentSPYellow", this.currentSPYellow);
        tag.m_128405_("CurrentSPRed", this.currentSPRed);
        tag.m_128350_("MpRegenAccum", this.mpRegenAccum);
        tag.m_128405_("TicksSinceLastAction", this.ticksSinceLastAction);
        tag.m_128405_("MobSkillPoints", this.mobSkillPoints);
        tag.m_128359_("EvolutionId", this.evolutionId);
        tag.m_128359_("RaceId", this.raceId);

        tag.m_128405_("RawHP", this.rawHP);
        tag.m_128405_("RawMP", this.rawMP);
        tag.m_128405_("RawSPYellow", this.rawSPYellow);
        tag.m_128405_("RawSPRed", this.rawSPRed);
        tag.m_128405_("RawAttack", this.rawAttack);
        tag.m_128405_("RawDefense", this.rawDefense);
        tag.m_128405_("RawMagic", this.rawMagic);
        tag.m_128405_("RawResistance", this.rawResistance);
        tag.m_128405_("RawSpeed", this.rawSpeed);

        // Skills become a compound keyed by skill id, so each id appears once and loading reads
        // back every key.
        CompoundTag skillsTag = new CompoundTag();
        for (Map.Entry<String, Integer> entry : this.skills.entrySet()) {
            skillsTag.m_128405_(entry.getKey(), entry.getValue());
        }
        tag.m_128365_("Skills", skillsTag);

        ListTag cooldownsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : this.skillCooldowns.entrySet()) {
            // Expired cooldowns are left out, and since loading replaces the whole map, zero
            // entries vanish after a save and load.
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        tag.m_128365_("SkillCooldowns", cooldownsTag);

        ListTag titlesTag = new ListTag();
        for (String title : this.mobTitles) {
            titlesTag.add(StringTag.m_129297_(title));
        }
        tag.m_128365_("MobTitles", titlesTag);
    }

    protected void loadMobData(CompoundTag tag) {
        if (tag.m_128441_("KumoLevel")) {
            // Without a "KumoLevel" key the synced level keeps its default of 1; experience and
            // skill points just below read as 0 when their keys are absent.
            this.setLevel(tag.m_128451_("KumoLevel"));
        }
        this.experience = tag.m_128451_("Experience");
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");
        if (tag.m_128441_("EvolutionId")) {
            this.evolutionId = tag.m_128461_("EvolutionId");
        }
        if (tag.m_128441_("RaceId")) {
            this.raceId = tag.m_128461_("RaceId");
        }
        if (tag.m_128441_("MpRegenAccum")) {
            this.mpRegenAccum = tag.m_128457_("MpRegenAccum");
        }
        if (tag.m_128441_("TicksSinceLastAction")) {
            this.ticksSinceLastAction = tag.m_128451_("TicksSinceLastAction");
        }

        // A saved skill compound replaces the map entirely, while a tag with no skill compound
        // falls back to the configured skill set.
        if (tag.m_128441_("Skills")) {
            CompoundTag skillsTag = tag.m_128469_("Skills");
            this.skills.clear();
            for (String key : skillsTag.m_128431_()) {
                this.skills.put(key, skillsTag.m_128451_(key));
            }
        } else {
            this.loadMobSkillsFromConfig();
        }

        // Synced only after the skill map is final, so the client-side camouflage and concealment
        // levels match the loaded skills.
        this.syncCamouflageSyncedData();

        if (tag.m_128441_("SkillCooldowns")) {
            this.skillCooldowns.clear();
            // Type 10 is the NBT compound type, so list entries of any other type are not read
            // back as cooldowns.
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); ++i) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                this.skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }

        if (tag.m_128441_("MobTitles")) {
            this.mobTitles.clear();
            // Type 8 is the NBT string type used by the titles list written in saveMobData.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); ++i) {
                this.mobTitles.add(titlesTag.m_128778_(i));
            }
        }

        // Runs after skills, cooldowns and titles are all restored, so the helper checks the
        // complete loaded state.
        AldetoMobGrowthHelper.validateMobSkills(this);
    }

    protected void loadMobResources(CompoundTag tag) {
        // Each saved pool is capped at its current maximum, so a pool of 80 loads as 60 when the
        // maximum is 60; a missing key loads as a full pool.
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), this.getMaxMP()) : this.getMaxMP();
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), this.getMaxSPYellow()) : this.getMaxSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), this.getMaxSPRed()) : this.getMaxSPRed();
    }

    // ==================== 每 tick ====================

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.tickHeroCombatBoost();
        // Cooldowns and regeneration advance only on the server side; tickHeroCombatBoost runs on
        // both sides.
        if (!this.m_9236_().f_46443_) {
            for (Map.Entry<String, Integer> e : this.skillCooldowns.entrySet()) {
                if (e.getValue() > 0) {
                    // Values are changed in place through the entry, which keeps the loop from
                    // altering the map's structure during iteration.
                    e.setValue(e.getValue() - 1);
                }
            }
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }
}
