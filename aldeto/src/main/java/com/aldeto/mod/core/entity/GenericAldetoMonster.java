/*
 * Provides an abstract hostile mob, animated through GeckoLib, with its own RPG layer on top of
 * vanilla health. That layer holds a level, nine raw stats, MP and two SP pools, capped excess
 * pools, skills, cooldowns and titles. On spawn it picks a random level, rolls base stats from the
 * evolution with a UUID-seeded random, adds per-level growth, and pushes the result into vanilla
 * attributes through AldetoMobGrowthHelper; gained experience then levels the mob one step at a
 * time. Synced entity data carries the level, an attack-animation flag and two stealth skill
 * levels to clients, where two animation controllers read them. The server tick counts down
 * cooldowns and animation time, and save and load round-trip all of this state before rebuilding
 * attributes.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.RaceStats;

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
 * 继承 Monster 的怪物通用基类。
 */
public abstract class GenericAldetoMonster extends Monster implements GeoEntity, AldetoMob {

    // ==================== 等级系统 ====================

    protected int getMaxLevel() {
        // With no evolution id set, getCurrentEvolution returns null, so the cap falls back to 10
        // levels.
        Evolution evo = getCurrentEvolution();
        return evo != null ? evo.getMaxLevel() : 10;
    }

    protected int getSkillPointsPerLevel() {
        // Falls back to 1 point per level when no evolution is set, which makes the default cap 10
        // × 1 = 10.
        Evolution evo = getCurrentEvolution();
        return evo != null ? evo.getSkillPointsPerLevel() : 1;
    }

    protected int getMaxSkillPointsCap() {
        // Upper bound used by randomizeSkillPoints; for example, max level 20 with 2 points per
        // level gives a cap of 40.
        return getMaxLevel() * getSkillPointsPerLevel();
    }

    /**
     * Empty hook called from the spawn path after skills are loaded and before pools and health
     * are refilled, so subclasses can change state that those refills should see.
     */
    protected void onSpawned(ServerLevelAccessor level) {
    }

    // ==================== 动态基础属性计算 ====================

    protected void computeBaseStatsForLevel(int level) {
        // Seeds the random from the UUID's high 64 bits, so every recomputation for the same mob
        // uses the same seed; the fallback in the load path relies on this to reach the same roll
        // the mob spawned with.
        computeBaseStatsForLevel(level, RandomSource.m_216335_(m_20148_().getMostSignificantBits()));
    }

    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        // Overwrites all nine raw stats with the evolution's base values, which discards any
        // earlier growth or manual changes before the loop below rebuilds them.
        RaceStats baseStats = RaceStats.getStatsForEvolution(getCurrentEvolution(), random);
        this.rawHP = baseStats.getBaseHP();
        this.rawMP = baseStats.getBaseMP();
        this.rawSPYellow = baseStats.getBaseSPYellow();
        this.rawSPRed = baseStats.getBaseSPRed();
        this.rawAttack = baseStats.getBaseAttack();
        this.rawDefense = baseStats.getBaseDefense();
        this.rawMagic = baseStats.getBaseMagic();
        this.rawResistance = baseStats.getBaseResistance();
        this.rawSpeed = baseStats.getBaseSpeed();

        // Level 1 keeps only the base values; growth deltas start at level 2, so level 4 adds the
        // deltas for levels 2, 3 and 4 in turn.
        for (int lvl = 2; lvl <= level; lvl++) {
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(getCurrentEvolution(), lvl);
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
    }

    // ==================== 属性创建 ====================

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the vanilla monster attribute set and overrides six values; the first is 26,
        // matching the default rawHP, and applyAttributes later replaces these from the raw stats.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.16)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    // ==================== SynchedEntityData ====================

    protected static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(GenericAldetoMonster.class, EntityDataSerializers.f_135028_);
    /**
     * Acts as a flag: the server sets it to 1 when an attack animation starts and back to 0 when
     * attackAnimTicks runs out, and clients read it in attackPredicate.
     */
    protected static final EntityDataAccessor<Integer> DATA_ANIMATION =
            SynchedEntityData.m_135353_(GenericAldetoMonster.class, EntityDataSerializers.f_135028_);

    /**
     * Mirrors the "camouflage" skill level so clients can read it; syncCamouflageSyncedData keeps
     * it current whenever mobSkills changes.
     */
    protected static final EntityDataAccessor<Integer> DATA_CAMOUFLAGE_LEVEL =
            SynchedEntityData.m_135353_(GenericAldetoMonster.class, EntityDataSerializers.f_135028_);
    /**
     * Mirrors the "concealment" skill level on the same terms as the camouflage value above.
     */
    protected static final EntityDataAccessor<Integer> DATA_CONCEALMENT_LEVEL =
            SynchedEntityData.m_135353_(GenericAldetoMonster.class, EntityDataSerializers.f_135028_);

    // ==================== GeckoLib 动画 ====================

    protected final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Each movement clip loops for as long as movementPredicate keeps selecting it.
     */
    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    protected static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    protected static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("move.flight");
    protected static final RawAnimation FLIGHT_IDLE = RawAnimation.begin().thenLoop("flight.idle");

    /**
     * Value DATA_ANIMATION is reset to when no attack animation is running.
     */
    protected static final int ANIM_IDLE = 0;

    /**
     * Counts down only on the server tick; while it is above zero the attack controller keeps
     * playing currentAttackAnimation.
     */
    protected int attackAnimTicks = 0;
    /**
     * Fallback length in ticks used when a skill has no exact or pattern animation entry.
     */
    protected static final int ATTACK_ANIMATION_DURATION = 20;

    /**
     * Swapped by triggerAttackAnimation; it plays once rather than looping, so a new trigger is
     * needed for each attack.
     */
    protected RawAnimation currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing");

    // ==================== 技能→动画注册表 ====================

    private static class AnimationEntry {
        /**
         * Plays once; duration is how many ticks attackAnimTicks is set to, not the length of the
         * clip itself.
         */
        final RawAnimation animation;
        final int duration;

        AnimationEntry(RawAnimation animation, int duration) {
            this.animation = animation;
            this.duration = duration;
        }
    }

    private static class PatternEntry {
        /**
         * Matched as a substring of the skill id and applies to every mode index of that skill.
         */
        final String keyword;
        final String animName;
        final int duration;

        PatternEntry(String keyword, String animName, int duration) {
            this.keyword = keyword;
            this.animName = animName;
            this.duration = duration;
        }
    }

    /**
     * Keyed by "skillId:modeIndex", so each mode of a skill can have its own animation.
     */
    private static final Map<String, AnimationEntry> ANIMATION_EXACT = new HashMap<>();

    /**
     * Checked in insertion order, and the first matching keyword wins.
     */
    private static final List<PatternEntry> ANIMATION_PATTERNS = new ArrayList<>();

    private static String animKey(String skillId, int modeIndex) {
        // For example, ("earth_dragon", 2) becomes "earth_dragon:2".
        return skillId + ":" + modeIndex;
    }

    public static void registerAnimation(String skillId, int modeIndex, String animName, int duration) {
        // A second registration for the same skill and mode replaces the first, since it uses the
        // same map key.
        ANIMATION_EXACT.put(animKey(skillId, modeIndex),
                new AnimationEntry(RawAnimation.begin().thenPlay(animName), duration));
    }

    public static void registerPattern(String keyword, String animName, int duration) {
        // Duplicate keywords are both kept, but only the earlier one can ever match.
        ANIMATION_PATTERNS.add(new PatternEntry(keyword, animName, duration));
    }

    private static AnimationEntry resolveAnimation(String skillId, int modeIndex) {
        // The exact entry comes first; for example, ("earth_dragon", 2) gives the 40-tick roar
        // while ("earth_dragon", 1) falls through to the patterns.
        AnimationEntry exact = ANIMATION_EXACT.get(animKey(skillId, modeIndex));
        if (exact != null) return exact;
        for (PatternEntry pattern : ANIMATION_PATTERNS) {
            // A skill id containing both "magic" and "roar" gets the magic animation, because that
            // pattern is registered first.
            if (skillId.contains(pattern.keyword)) {
                return new AnimationEntry(RawAnimation.begin().thenPlay(pattern.animName), pattern.duration);
            }
        }
        // Null tells triggerAttackAnimation to fall back to the 20-tick swing.
        return null;
    }

    static {
        // Default table built once when the class loads; later calls to the register methods add
        // to it.
        registerAnimation("poison_synthesis", 1, "attack.shoot", 15);
        registerAnimation("earth_dragon", 2, "attack.roar", 40);
        registerAnimation("fire_wyrm", 1, "attack.fireball", 20);
        registerPattern("magic", "attack.magic", 30);
        registerPattern("roar", "attack.roar", 40);
        registerPattern("leap", "move.leap", 15);
    }

    // ==================== 自定义RPG属性 ====================

    protected int rawHP = 26, rawMP = 26, rawSPYellow = 26, rawSPRed = 26;
    /**
     * Starting values used until computeBaseStatsForLevel or a load replaces them.
     */
    protected int rawAttack = 8, rawDefense = 8, rawMagic = 8, rawResistance = 8, rawSpeed = 8;

    /**
     * Current pools are kept between 0 and the matching getMax* value by the setters; the spawn
     * path and applyLevelStats fill them to the maximum.
     */
    protected int currentMP, currentSPYellow, currentSPRed;

    /**
     * Kept between 0 and 99999 by its setter and adder, and saved and loaded as "ExcessHP".
     */
    private int excessHP;
    private int excessMP;
    private int excessSPYellow;
    private int excessSPRed;

    /**
     * Experience toward the next level; addMobExperience subtracts each level's requirement, so
     * this holds only the remainder.
     */
    protected int experience = 0;

    /**
     * Skill id to skill level; the map is returned directly, so callers edit it in place, and
     * writes through setMobSkill also update the synced stealth levels.
     */
    protected final Map<String, Integer> mobSkills = new HashMap<>();
    /**
     * Skill id to remaining ticks; each server tick decrements positive values, and entries that
     * reach 0 stay in the map.
     */
    protected final Map<String, Integer> skillCooldowns = new HashMap<>();
    private final Set<String> mobTitles = new HashSet<>();
    /**
     * Fractional MP regeneration carried across ticks; the regen helper adds to it and drains
     * whole points.
     */
    private float mpRegenAccum = 0;
    private int ticksSinceLastAction = 0;
    protected int mobSkillPoints = 0;
    private boolean undyingBodyActive = false;
    private int undyingBodyExpiryTick = 0;
    private int undyingBodyLastUseDay = -1;
    /**
     * Empty string means no evolution, in which case getCurrentEvolution returns null and defaults
     * apply.
     */
    private String evolutionId = "";
    private String raceId = "";

    // ==================== AldetoMob 接口实现 ====================

    @Override
    public int getMobLevel() {
        // Reads the synced value, so both client and server see the level last set by setMobLevel.
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    @Override
    public String getMobEvolutionId() {
        return evolutionId;
    }

    @Override
    public String getMobRaceId() {
        return raceId;
    }

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public int getRawHP() {
        return rawHP;
    }

    @Override
    public int getRawMP() {
        return rawMP;
    }

    @Override
    public int getRawSPYellow() {
        return rawSPYellow;
    }

    @Override
    public int getRawSPRed() {
        return rawSPRed;
    }

    @Override
    public int getRawAttack() {
        return rawAttack;
    }

    @Override
    public int getRawDefense() {
        return rawDefense;
    }

    @Override
    public int getRawMagic() {
        return rawMagic;
    }

    @Override
    public int getRawResistance() {
        return rawResistance;
    }

    @Override
    public int getRawSpeed() {
        return rawSpeed;
    }

    @Override
    public void setRawHP(int amount) {
        // HP is clamped to at least 1, while every other raw stat below is clamped to at least 0.
        this.rawHP = Math.max(1, amount);
    }

    @Override
    public void setRawMP(int amount) {
        this.rawMP = Math.max(0, amount);
    }

    @Override
    public void setRawSPYellow(int amount) {
        this.rawSPYellow = Math.max(0, amount);
    }

    @Override
    public void setRawSPRed(int amount) {
        this.rawSPRed = Math.max(0, amount);
    }

    @Override
    public void setRawAttack(int amount) {
        this.rawAttack = Math.max(0, amount);
    }

    @Override
    public void setRawDefense(int amount) {
        this.rawDefense = Math.max(0, amount);
    }

    @Override
    public void setRawMagic(int amount) {
        this.rawMagic = Math.max(0, amount);
    }

    @Override
    public void setRawResistance(int amount) {
        this.rawResistance = Math.max(0, amount);
    }

    @Override
    public void setRawSpeed(int amount) {
        this.rawSpeed = Math.max(0, amount);
    }

    @Override
    public int getCurrentMP() {
        return currentMP;
    }

    @Override
    public int getCurrentSPYellow() {
        return currentSPYellow;
    }

    @Override
    public int getCurrentSPRed() {
        return currentSPRed;
    }

    @Override
    public void setMobMP(int amount) {
        // Clamps to the range 0 to getMaxMP(); for example, with a maximum of 50, setting 70
        // stores 50 and setting -5 stores 0.
        this.currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }

    @Override
    public void setMobSPRed(int amount) {
        this.currentSPRed = Math.max(0, Math.min(amount, getMaxSPRed()));
    }

    // 消耗 MP / SP（委托给 {@link AldetoMobGrowthHelper}）。
    @Override
    public boolean consumeMobMP(int amount) {
        return AldetoMobGrowthHelper.consumeMobMP(this, amount);
    }

    @Override
    public boolean consumeMobSP(int amount) {
        return AldetoMobGrowthHelper.consumeMobSP(this, amount);
    }

    @Override
    public int getMobExperience() {
        return experience;
    }

    // 所需经验（委托给 {@link AldetoMobGrowthHelper}）。
    @Override
    public int getMobRequiredExp() {
        return AldetoMobGrowthHelper.getRequiredExp(this);
    }

    @Override
    public void addMobExperience(int amount) {
        // A mob already at max level gains no experience at all.
        if (getMobLevel() >= getMaxLevel()) return;
        this.experience += amount;
        int required = getMobRequiredExp();
        // Levels up repeatedly and re-reads the requirement after each step; if the requirement
        // were 100 at every level, 30 plus 250 would give two level-ups and leave 80.
        while (experience >= required && getMobLevel() < getMaxLevel()) {
            experience -= required;
            levelUp();
            // The loop also stops once max level is reached, keeping any leftover experience,
            // which later calls then ignore.
            required = getMobRequiredExp();
        }
    }

    @Override
    public float getMpRegenAccumulator() {
        return mpRegenAccum;
    }

    @Override
    public void addMpRegenAccumulator(float amount) {
        this.mpRegenAccum += amount;
    }

    @Override
    public void drainMpRegenAccumulator(int amount) {
        // Takes an int because only whole points are drained, leaving the fractional part in the
        // accumulator.
        this.mpRegenAccum -= amount;
    }

    @Override
    public int getTicksSinceLastAction() {
        return ticksSinceLastAction;
    }

    @Override
    public void incrementTicksSinceLastAction() {
        this.ticksSinceLastAction++;
    }

    @Override
    public void resetTicksSinceLastAction() {
        this.ticksSinceLastAction = 0;
    }

    @Override
    public Map<String, Integer> getMobSkills() {
        // Returns the live map, so edits here skip the stealth sync that setMobSkill and
        // removeMobSkill perform.
        return mobSkills;
    }

    @Override
    public Map<String, Integer> getSkillCooldowns() {
        return skillCooldowns;
    }

    @Override
    public void setMobSkill(String skillId, int level) {
        mobSkills.put(skillId, level);
        // Runs after every skill change so the synced camouflage and concealment levels never lag
        // behind mobSkills.
        syncCamouflageSyncedData();
    }

    @Override
    public void removeMobSkill(String skillId) {
        mobSkills.remove(skillId);
        syncCamouflageSyncedData();
    }

    // ==================== 隐藏/潜行 ====================

    @Override
    public int getCamouflageLevel() {
        return this.f_19804_.m_135370_(DATA_CAMOUFLAGE_LEVEL);
    }

    @Override
    public int getConcealmentLevel() {
        return this.f_19804_.m_135370_(DATA_CONCEALMENT_LEVEL);
    }

    private void syncCamouflageSyncedData() {
        // A missing skill is synced as level 0.
        this.f_19804_.m_135381_(DATA_CAMOUFLAGE_LEVEL, mobSkills.getOrDefault("camouflage", 0));
        this.f_19804_.m_135381_(DATA_CONCEALMENT_LEVEL, mobSkills.getOrDefault("concealment", 0));
    }

    @Override
    public Set<String> getMobTitles() {
        return mobTitles;
    }

    @Override
    public int getMobSkillPoints() {
        return mobSkillPoints;
    }

    @Override
    public void setMobSkillPoints(int amount) {
        // Negative amounts are stored as 0.
        this.mobSkillPoints = Math.max(0, amount);
    }

    public int getMaxMP() {
        // The maximum is getStatMP passed through applyMPBoost; the current-pool setters and the
        // load path clamp against it.
        return applyMPBoost(getStatMP());
    }

    public int getMaxSPYellow() {
        return applySPYellowBoost(getStatSPYellow());
    }

    public int getMaxSPRed() {
        return applySPRedBoost(getStatSPRed());
    }

    // ==================== 怪物阶形态 ====================

    @Nullable
    protected Evolution getCurrentEvolution() {
        // Looked up on each call rather than cached, so setEvolutionId takes effect straight away
        // for level caps, hitbox, flight and growth.
        String id = getMobEvolutionId();
        if (id != null && !id.isEmpty()) {
            return Evolution.fromId(id);
        }
        return null;
    }

    @Nullable
    public static Evolution getEvolution(GenericAldetoMonster mob) {
        String evoId = mob.getMobEvolutionId();
        if (evoId != null && !evoId.isEmpty()) {
            return Evolution.fromId(evoId);
        }
        return null;
    }

    public void setMobLevel(int level) {
        // Clamps to the range 1 to getMaxLevel(), so the evolution must be set first or the
        // default cap of 10 applies; the hitbox is then refreshed.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(getMaxLevel(), level)));
        this.m_6210_();
    }

    @Override
    public void setEvolutionId(String id) {
        // Changes only the id; stats, attributes and persistent data are not recomputed here.
        this.evolutionId = id;
    }

    @Override
    public void setRaceId(String id) {
        this.raceId = id;
    }

    // ==================== 碰撞箱 ====================

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // With an evolution, the box comes from the registry and the pose is ignored; otherwise
        // the entity type's default dimensions are used.
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    // ==================== 飞行 ====================

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Evolutions that can fly take no fall damage, and the method reports false in that case.
        if (getCurrentEvolution() != null && getCurrentEvolution().canFly()) {
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    // ==================== 构造函数 ====================

    public GenericAldetoMonster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // ==================== SynchedEntityData 同步 ====================

    @Override
    protected void m_8097_() {
        // Registers the four synced values with their defaults: level 1, no attack animation, and
        // stealth levels 0.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_ANIMATION, 0);
        this.f_19804_.m_135372_(DATA_CAMOUFLAGE_LEVEL, 0);
        this.f_19804_.m_135372_(DATA_CONCEALMENT_LEVEL, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Any level change, including a client receiving one, refreshes dimensions so the hitbox
        // is recalculated.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    // ==================== 生成 ====================

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // The bound is maxLevel − 1, so with a cap of 10 the roll yields levels 1 to 9.
        int randomLevel = 1 + level.m_213780_().m_188503_(getMaxLevel() - 1);
        // The level is set before applyLevelStats so it writes the clamped level to persistent
        // data.
        setMobLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        loadMobSkillsFromConfig();
        // Health and pools are refilled after the hook and skill loading, so they start full
        // against whatever maxima exist at that point.
        onSpawned(level);
        this.m_21153_(this.m_21233_());
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();
        return groupData;
    }

    protected void randomizeSkillPoints(int level, RandomSource random) {
        // Level 1 always gets 0 points; for example, level 5 at 1 point per level allows 4, capped
        // by getMaxSkillPointsCap.
        int maxByLevel = (level - 1) * getSkillPointsPerLevel();
        int effectiveMax = Math.min(maxByLevel, getMaxSkillPointsCap());
        // The bound is inclusive of the maximum, so with a maximum of 4 the result is 0 to 4.
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    // ==================== 属性加成 ====================

    public void applyLevelStats(int level) {
        // Rebuilds raw stats from scratch for the given level, then fills the pools against the
        // new maxima.
        computeBaseStatsForLevel(level);
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();
        // Copies level, evolution and race into Forge persistent data under "Kumo" keys for code
        // that reads that tag.
        getPersistentData().m_128405_("KumoLevel", level);
        getPersistentData().m_128359_("KumoEvolution", evolutionId);
        getPersistentData().m_128359_("KumoRace", raceId);
        AldetoMobGrowthHelper.applyAttributes(this);
        // Health is set after applyAttributes so it matches the newly applied maximum.
        this.m_21153_(this.m_21233_());
    }

    protected void levelUp() {
        int newLevel = getMobLevel() + 1;
        // The level is raised before the growth delta is fetched, so the helper sees the new
        // level.
        setMobLevel(newLevel);
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta leaves the raw stats unchanged but still refreshes attributes.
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
        // Unlike applyLevelStats, this does not refill health or pools; only the maxima change.
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    // ==================== 目标 AI ====================

    @Override
    protected void m_8099_() {
        // A lower number means higher priority: floating comes first, and the skill goal at 2 is
        // considered before plain melee at 3.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Target selection retaliates against whoever hurt the mob first, then falls back to the
        // nearest player it can see.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    // ==================== Tick ====================

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs on both sides before the server-only work below.
        this.tickHeroCombatBoost();

        // Cooldowns, regeneration and animation timing run only on the server; clients learn the
        // animation state through DATA_ANIMATION.
        if (!m_9236_().f_46443_) {
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                // Decrements in place through the entry, and stops at 0 rather than removing the
                // entry.
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }
            // 被动回复 MP/SP 委托给 {@link AldetoMobGrowthHelper#tickRegen}。
            AldetoMobGrowthHelper.tickRegen(this);
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
                if (attackAnimTicks == 0) {
                    // The flag is cleared only when the counter reaches exactly 0, so a counter
                    // set to 0 directly leaves the flag at 1.
                    this.f_19804_.m_135381_(DATA_ANIMATION, 0);
                }
            }
        }
    }

    // ==================== NBT 持久化 ====================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Writes the clamped synced level; evolution and race are stored so load can restore them
        // before the level is clamped.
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
        // Raw stats are saved explicitly, so loading does not depend on re-rolling them.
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
        // Skills become a list of compounds, each holding an "id" and a "level".
        ListTag skillsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) {
            titlesTag.add(StringTag.m_129297_(title));
        }
        tag.m_128365_("MobTitles", titlesTag);
        ListTag cooldownsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
            // Only positive cooldowns are written, so expired entries disappear after a save and
            // load.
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
        // A missing RaceId becomes the empty string.
        this.raceId = tag.m_128441_("RaceId") ? tag.m_128461_("RaceId") : "";
        // The evolution is restored before the level so setMobLevel clamps against that
        // evolution's cap instead of the default 10.
        if (tag.m_128441_("EvolutionId")) {
            setEvolutionId(tag.m_128461_("EvolutionId"));
        }
        if (tag.m_128441_("MobLevel")) {
            setMobLevel(tag.m_128451_("MobLevel"));
        }
        // A missing Experience key reads as 0.
        this.experience = tag.m_128451_("Experience");
        // RawHP stands for all nine raw stats: when it is present they are all read, otherwise
        // they are recomputed from the loaded level with the UUID seed.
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
            applyLevelStats(getMobLevel());
        }
        // A missing key reads as 0 skill points.
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");
        // Saved skills replace the map; without the key, the configured skills are loaded instead.
        if (tag.m_128441_("MobSkills")) {
            this.mobSkills.clear();
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                this.mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        } else {
            loadMobSkillsFromConfig();
        }
        // Runs after the skill map is final so clients get the loaded stealth levels.
        syncCamouflageSyncedData();
        this.mobTitles.clear();
        if (tag.m_128441_("MobTitles")) {
            // Type 8 selects string entries, while the skill and cooldown lists use 10 for
            // compounds.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) {
                this.mobTitles.add(titlesTag.m_128778_(i));
            }
        }
        // Raw stats are already loaded here, so saved current values are capped by the up-to-date
        // maximum; a missing key means a full pool.
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        // Loaded directly without the 0–99999 clamp that the setters apply.
        this.excessHP = tag.m_128451_("ExcessHP");
        this.excessMP = tag.m_128451_("ExcessMP");
        this.excessSPYellow = tag.m_128451_("ExcessSPYellow");
        this.excessSPRed = tag.m_128451_("ExcessSPRed");
        this.skillCooldowns.clear();
        if (tag.m_128441_("SkillCooldowns")) {
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                this.skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }
        // The helper validates the loaded skills before attributes are rebuilt.
        AldetoMobGrowthHelper.validateMobSkills(this);
        // Refreshes the persistent-data copies, then recomputes attributes from the loaded raw
        // stats.
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", evolutionId);
        getPersistentData().m_128359_("KumoRace", raceId);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    // ==================== GeckoLib 控制器 ====================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 10 ticks, and the attack controller below over 2, so
        // attacks cut in quickly.
        controllers.add(new AnimationController[]{
                new AnimationController(this, "movement", 10, this::movementPredicate)
        });
        controllers.add(new AnimationController[]{
                new AnimationController(this, "attack", 2, this::attackPredicate)
        });
    }

    private PlayState movementPredicate(AnimationState<?> state) {
        // Water or lava wins over every other state, so a flying mob in water shows the swim clip.
        if (this.m_20069_() || this.m_20077_()) {
            state.getController().setAnimation(SWIM);
            return PlayState.CONTINUE;
        }
        Evolution evo = getCurrentEvolution();
        // Only an airborne mob whose evolution can fly uses the flight clips; a flyer standing on
        // the ground walks or idles.
        if (evo != null && evo.canFly() && !this.m_20096_()) {
            if (state.isMoving()) {
                state.getController().setAnimation(FLIGHT);
            } else {
                state.getController().setAnimation(FLIGHT_IDLE);
            }
            return PlayState.CONTINUE;
        }
        if (state.isMoving()) {
            state.getController().setAnimation(WALK);
            return PlayState.CONTINUE;
        }
        state.getController().setAnimation(IDLE);
        return PlayState.CONTINUE;
    }

    private PlayState attackPredicate(AnimationState<?> state) {
        // Clients never decrement attackAnimTicks, so they rely on the synced flag, which the
        // server clears when its own counter runs out.
        if (attackAnimTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) {
            state.getController().setAnimation(currentAttackAnimation);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object animatable) {
        // Uses the entity's tick count as GeckoLib's animation clock.
        return (double) this.f_19797_;
    }

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Chooses the clip and its tick length: an exact entry first, then the first matching
        // pattern, otherwise the 20-tick swing.
        AnimationEntry entry = resolveAnimation(skillId, modeIndex);
        if (entry != null) {
            attackAnimTicks = entry.duration;
            // Setting the synced flag lets clients start the attack controller.
            this.f_19804_.m_135381_(DATA_ANIMATION, 1);
            currentAttackAnimation = entry.animation;
        } else {
            attackAnimTicks = ATTACK_ANIMATION_DURATION;
            this.f_19804_.m_135381_(DATA_ANIMATION, 1);
            currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing");
        }
    }

    public void setAttackAnimationDuration(int duration) {
        // Restarts the timer and flag without changing currentAttackAnimation, so the last chosen
        // clip plays again.
        this.attackAnimTicks = duration;
        this.f_19804_.m_135381_(DATA_ANIMATION, 1);
    }

    // ==================== Excess Accessors ====================

    @Override
    public int getExcessHP() { return excessHP; }
    @Override
    public void setExcessHP(int amount) { this.excessHP = Math.min(Math.max(0, amount), 99999); }
    @Override
    public void addExcessHP(int amount) {
        // The amount may be negative; for example, excess 10 plus −25 stores 0, and 99990 plus 50
        // stores 99999.
        this.excessHP = Math.min(Math.max(0, (excessHP + amount)), 99999);
    }

    @Override
    public int getExcessMP() { return excessMP; }
    @Override
    public void setExcessMP(int amount) { this.excessMP = Math.min(Math.max(0, amount), 99999); }
    @Override
    public void addExcessMP(int amount) {
        this.excessMP = Math.min(Math.max(0, (excessMP + amount)), 99999);
    }

    @Override
    public int getExcessSPYellow() { return excessSPYellow; }
    @Override
    public void setExcessSPYellow(int amount) { this.excessSPYellow = Math.min(Math.max(0, amount), 99999); }
    @Override
    public void addExcessSPYellow(int amount) {
        this.excessSPYellow = Math.min(Math.max(0, (excessSPYellow + amount)), 99999);
    }

    @Override
    public int getExcessSPRed() { return excessSPRed; }
    @Override
    public void setExcessSPRed(int amount) { this.excessSPRed = Math.min(Math.max(0, amount), 99999); }
    @Override
    public void addExcessSPRed(int amount) {
        this.excessSPRed = Math.min(Math.max(0, (excessSPRed + amount)), 99999);
    }
}
