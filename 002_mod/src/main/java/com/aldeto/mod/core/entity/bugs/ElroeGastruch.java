/*
 * Defines a hostile bug mob that keeps a level from 1 to 10 in synced entity data, along with raw
 * stats, MP and SP pools, experience, skills, titles and skill points, and exposes them through
 * the AldetoMob contract. m_6518_ picks a random level and rebuilds the stats by replaying
 * per-level growth from a Random seeded with the UUID, while experience raises the level one step
 * at a time through levelUp. Each m_8119_ call on the server branch counts down the attack timers,
 * recomputes the climbing flag from nearby blocks, and runs regen. RotAttackGoal and WallCrawlGoal
 * read and write the shared cooldown, animation and climbing state, and m_7380_/m_7378_ save and
 * restore all of it through a CompoundTag.
 */
package com.aldeto.mod.core.entity.bugs;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.bug.BugGrowth;
import com.aldeto.mod.core.evolution.bug.BugStats;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.data.DamageTypeRegistry;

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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.JumpGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ElroeGastruch extends Monster implements GeoEntity, AldetoMob {

    /**
     * Reads the synced level, so callers of the interface see the value after setGastruchLevel has
     * clamped it to 1..10.
     */
    @Override public int getMobLevel() { return getGastruchLevel(); }
    @Override public String getMobEvolutionId() { return BugEvolution.ELROE_GASTRUCH.getId(); }
    @Override public String getMobRaceId() { return "bug"; }
    @Override public LivingEntity asEntity() { return this; }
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
     * Clamps to 0..getMaxMP(). For example, with a max of 40, setMobMP(55) stores 40 and
     * setMobMP(-3) stores 0.
     */
    @Override public void setMobMP(int amount) { this.currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    /**
     * Same clamp against getMaxSPYellow(). The red pool has no setter here and is only refilled by
     * applyLevelStats, levelUp or NBT load.
     */
    @Override public void setMobSPYellow(int amount) { this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }
    /**
     * Both consume wrappers return true for amounts of zero or less without spending anything. See
     * consumeMP for its trace side effect.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    /**
     * Spends only from the yellow pool, never the red one.
     */
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }
    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return getRequiredExp(); }
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    /**
     * Regen can add fractional amounts here. Drain subtracts an int, so any fraction left stays in
     * the accumulator for later calls.
     */
    @Override public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }
    /**
     * Returns the live map rather than a copy, so callers that put or remove entries change this
     * mob's skills directly.
     */
    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }
    @Override public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }
    @Override public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }
    /**
     * Starts empty. Titles are only filled by m_7378_ or by callers through getMobTitles, and are
     * persisted as a string list.
     */
    private Set<String> mobTitles = new HashSet<>();
    @Override public Set<String> getMobTitles() { return mobTitles; }
    @Override public int getMobSkillPoints() { return mobSkillPoints; }
    /**
     * Floors the value at 0 but sets no upper bound. The 200 cap applies only in
     * randomizeSkillPoints.
     */
    @Override public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }

    /**
     * The level is kept in synced entity data so both sides read the same value. m_8097_ registers
     * it with a default of 1.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(ElroeGastruch.class, EntityDataSerializers.f_135028_);
    /**
     * Climbing flag, rewritten by updateClimbing on every server-branch m_8119_ call and cleared
     * early by WallCrawlGoal.
     */
    private static final EntityDataAccessor<Boolean> DATA_CLIMBING =
            SynchedEntityData.m_135353_(ElroeGastruch.class, EntityDataSerializers.f_135035_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    /**
     * ATTACK plays once, while IDLE and WALK loop.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.attack");

    /**
     * Set to 10 by a rot attack and counted down in m_8119_. While it is above zero, the animation
     * predicate picks ATTACK over walking or idling.
     */
    private int attackAnimTicks = 0;

    /**
     * Placeholder stats used until applyLevelStats or an NBT load replaces them.
     */
    private int rawHP         = 30;
    private int rawMP         = 15;
    private int rawSPYellow   = 25;
    private int rawSPRed      = 25;
    private int rawAttack     = 18;
    private int rawDefense    = 15;
    private int rawMagic      = 12;
    private int rawResistance = 12;
    private int rawSpeed      = 20;

    /**
     * These pools stay at 0 until applyLevelStats, levelUp or m_7378_ fills them.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;
    private int experience = 0;
    /**
     * Blocks RotAttackGoal from starting while positive. It is decremented once per server-branch
     * m_8119_ call.
     */
    private int rotAttackCooldown = 0;
    private final Map<String, Integer> mobSkills = new HashMap<>();
    private float mpRegenAccum = 0;

    /**
     * Exposed to the interface for other code to count idle time. Nothing in this class reads it.
     */
    private int ticksSinceLastAction = 0;

    /**
     * Upper bound for setGastruchLevel's clamp. addMobExperience also stops at this level.
     */
    private static final int MAX_LEVEL = 10;
    /**
     * The skill point ceiling is (level - 1) × 20, capped at 200. Level 1 gives 0 and level 10
     * gives 180, so the cap never binds for levels up to 10.
     */
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 200;
    private int mobSkillPoints = 0;

    public ElroeGastruch(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
        // Every new instance starts with rot_attack and rot_resistance at 5. m_7378_ replaces both
        // only if the tag has a MobSkills list.
        this.mobSkills.put("rot_attack", 5);
        this.mobSkills.put("rot_resistance", 5);
        // Calls m_6210_, the same call setGastruchLevel and m_7350_ make after a level change.
        this.m_6210_();
    }

    /**
     * Base attribute values. applyLevelStats and m_7378_ later overwrite f_22276_, f_22281_,
     * f_22279_ and f_22284_ from the raw stats, while f_22277_ and f_22278_ keep these values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 5.0)
                .m_22268_(Attributes.f_22284_, 3.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The scale comes only from the evolution, so it is the same at every level and for every
        // pose.
        EntityDimensions base = this.m_6095_().m_20680_();
        float scale = SizeHandler.getScaleForEvolution(BugEvolution.ELROE_GASTRUCH);
        return base.m_20388_(scale);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Level defaults to 1 and climbing to false before m_6518_ or NBT sets real values.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_CLIMBING, false);
    }

    public int getGastruchLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }
    public void setGastruchLevel(int level) {
        // Clamps into 1..MAX_LEVEL, so 12 stores 10 and 0 stores 1.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    public boolean isClimbing() { return this.f_19804_.m_135370_(DATA_CLIMBING); }
    public void setClimbing(boolean climbing)   { this.f_19804_.m_135381_(DATA_CLIMBING, climbing); }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Calls m_6210_ again whenever the DATA_LEVEL entry is reported through this method, not
        // only when setGastruchLevel runs locally.
        if (DATA_LEVEL.equals(key)) this.m_6210_();
    }

    /* ─── MAX STATS — aplicam boost de títulos ─── */

    public int getMaxMP()         { return applyMPBoost(getStatMP()); }
    /**
     * Each maximum is the base stat with its title boost applied. Current pools are clamped
     * against these in the setters and in m_7378_.
     */
    public int getMaxSPYellow()   { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed()      { return applySPRedBoost(getStatSPRed()); }

    /**
     * Spends MP only when the whole amount is available. A pool that is too small is left
     * untouched and false is returned.
     */
    private boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        if (currentMP >= amount) {
            currentMP -= amount;
            boolean hasPreciseOperation = getMobSkills().getOrDefault("precise_magic_power_operation", 0) > 0;
            // After a successful spend, when the level's m_5776_ check is false, a magic trace of
            // strength 20 is registered or reinforced at the mob's position. A mob with
            // precise_magic_power_operation above level 0 leaves no trace.
            if (amount > 0 && this.m_9236_() != null && !this.m_9236_().m_5776_() && !hasPreciseOperation) {
                MagicTraceManager.registerOrReinforceTrace(this.m_9236_(), this.m_20183_(), 20);
            }
            return true;
        }
        return false;
    }
    /**
     * Same all-or-nothing rule as consumeMP, drawn only from the yellow pool and with no trace.
     */
    private boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) { currentSPYellow -= amount; return true; }
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        // Lets the parent class finish its spawn setup first and returns its group data unchanged.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        int randomLevel = 1 + level.m_213780_().m_188503_(9);
        // The level is set before the stats are built so the synced value matches them.
        // setGastruchLevel also clamps the draw into 1..10.
        setGastruchLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        return groupData;
    }

    /**
     * Draws uniformly up to the level ceiling. For level 5, (5 - 1) × 20 = 80, so m_188503_(81) is
     * used.
     */
    private void randomizeSkillPoints(int level, RandomSource random) {
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Rebuilds the raw stats from BugStats base values plus one growth delta per level from 2 up
     * to the target. Level 1 keeps the bases, and level 4 adds three deltas. It then refills all
     * three pools, tags persistent data with level, evolution and race, pushes four stats into
     * attributes, and finally sets health.
     */
    private void applyLevelStats(int level) {
        BugStats baseStats = BugStats.ELROE_GASTRUCH;
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();
        // Seeded from the UUID so the same mob always grows the same way
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());
        // Deltas are drawn in level order from the single seeded Random, so the same UUID and
        // level always give the same totals.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = BugGrowth.getGrowthDeltaInternal(
                    BugEvolution.ELROE_GASTRUCH, i, deterministicRand);
            hp += delta.hp(); mp += delta.mp(); spY += delta.spY(); spR += delta.spR();
            atk += delta.atk(); def += delta.def(); mag += delta.mag(); res += delta.res(); spd += delta.spd();
        }
        this.rawHP = hp; this.rawMP = mp; this.rawSPYellow = spY; this.rawSPRed = spR;
        this.rawAttack = atk; this.rawDefense = def; this.rawMagic = mag; this.rawResistance = res; this.rawSpeed = spd;
        // The pools are filled only after the raw stats are stored, so the maxima reflect the new
        // values.
        this.currentMP = getMaxMP(); this.currentSPYellow = getMaxSPYellow(); this.currentSPRed = getMaxSPRed();
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", BugEvolution.ELROE_GASTRUCH.getId());
        this.getPersistentData().m_128359_("KumoRace", "bug");
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // The attack attribute is the stat divided by 10, so 18 becomes 1.8.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // Speed scales linearly from 0.2 at stat 15: 30 gives 0.4, and any stat of 45 or more is
        // capped at 0.6.
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Runs after the HP attribute is updated so health is filled to the new m_21233_ value.
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        // Experience is ignored entirely once the mob is at MAX_LEVEL.
        int currentLevel = getGastruchLevel();
        if (currentLevel >= MAX_LEVEL) return;
        experience += amount; int required = getRequiredExp();
        // May level several times per call. At level 2 (requires 90), gaining 200 leaves 110 and
        // reaches level 3, which requires 115, so the loop stops. Experience left over at level 10
        // stays stored.
        while (experience >= required && getGastruchLevel() < MAX_LEVEL) { experience -= required; levelUp(); required = getRequiredExp(); }
    }

    /**
     * Cost of the next level: 40 + 25 × level, so level 1 needs 65 and level 9 needs 265.
     */
    private int getRequiredExp() { return 40 + (getGastruchLevel() * 25); }

    /**
     * Raises the level by one, adds a growth delta to the raw stats if the helper returns one,
     * reapplies attributes through AldetoMobGrowthHelper, then restores health and all three pools
     * to their new maxima.
     */
    private void levelUp() {
        int newLevel = getGastruchLevel() + 1;
        setGastruchLevel(newLevel);

        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta leaves the raw stats unchanged, but the level, attributes and refills still
        // apply.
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
        this.getPersistentData().m_128405_("KumoLevel", newLevel);

        AldetoMobGrowthHelper.applyAttributes(this);
        // Runs after applyAttributes so health is filled to the updated m_21233_ value.
        this.m_21153_(this.m_21233_());
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // tickHeroCombatBoost runs on both branches, before the f_46443_ check.
        tickHeroCombatBoost();
        // Cooldowns, climbing detection and regen run only when the level's f_46443_ flag is
        // false.
        if (!this.m_9236_().f_46443_) {
            if (rotAttackCooldown > 0) rotAttackCooldown--;
            if (attackAnimTicks > 0) attackAnimTicks--;
            updateClimbing();
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    /**
     * Widens the bounding box by 0.15 on x and z only, then checks every block cell in that span
     * from the floor row to the top row. A box spanning x 3.6..4.4 widens to 3.45..4.55 and covers
     * columns 3 and 4. A cell counts if it passes m_280296_ and is either above the bottom row or
     * passes m_60838_.
     */
    private void updateClimbing() {
        AABB bbox = this.m_20191_();
        AABB expanded = bbox.m_82377_(0.15, 0.0, 0.15);
        boolean touchingWall = false;
        int x0 = (int) Math.floor(expanded.f_82288_); int y0 = (int) Math.floor(bbox.f_82289_);
        int z0 = (int) Math.floor(expanded.f_82290_); int x1 = (int) Math.floor(expanded.f_82291_);
        int y1 = (int) Math.floor(bbox.f_82292_); int z1 = (int) Math.floor(expanded.f_82293_);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    if (this.m_9236_().m_8055_(checkPos).m_280296_() && (y > y0 || this.m_9236_().m_8055_(checkPos).m_60838_(this.m_9236_(), checkPos))) { touchingWall = true; break; }
                }
        // The flag is rewritten every call, so it drops as soon as no qualifying block is found.
        this.setClimbing(touchingWall);
    }

    /**
     * Reports the synced climbing flag from this method.
     */
    @Override public boolean m_6147_() { return this.isClimbing(); }
    @Override public void m_6135_() {}
    /**
     * While climbing, returns false without calling the parent, so fall handling is skipped
     * entirely.
     */
    @Override public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { if (this.isClimbing()) return false; return super.m_142535_(fallDistance, multiplier, source); }

    /* ─── NBT ─── */
    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes level, experience, pools, rot cooldown, raw stats and skill points, plus skills
        // as a list of {id, level} compounds and titles as a string list. m_7378_ reads back these
        // same keys.
        super.m_7380_(tag);
        tag.m_128405_("GastruchLevel", getGastruchLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("RotAttackCD", rotAttackCooldown);
        tag.m_128405_("RawHP", rawHP); tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow); tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack); tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic); tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        // One compound per skill entry. The order follows HashMap iteration and carries no
        // meaning.
        net.minecraft.nbt.ListTag skillsTag = new net.minecraft.nbt.ListTag();
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            net.minecraft.nbt.CompoundTag skillTag = new net.minecraft.nbt.CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        net.minecraft.nbt.ListTag titlesTag = new net.minecraft.nbt.ListTag();
        for (String title : mobTitles) titlesTag.add(net.minecraft.nbt.StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Restores state written by m_7380_ and fills gaps for tags that lack some keys.
        // Attributes and pool clamping run after the raw stats are known.
        super.m_7378_(tag);
        // The level is only overwritten when the key exists. Otherwise the synced default of 1
        // remains.
        if (tag.m_128441_("GastruchLevel")) setGastruchLevel(tag.m_128451_("GastruchLevel"));
        experience = tag.m_128451_("Experience");
        // All raw stats are read when RawHP exists. Without it, the stats are regenerated from the
        // level by applyLevelStats, which also refills the pools and sets health.
        if (tag.m_128441_("RawHP")) {
            rawHP = tag.m_128451_("RawHP"); rawMP = tag.m_128451_("RawMP");
            rawSPYellow = tag.m_128451_("RawSPYellow"); rawSPRed = tag.m_128451_("RawSPRed");
            rawAttack = tag.m_128451_("RawAttack"); rawDefense = tag.m_128451_("RawDefense");
            rawMagic = tag.m_128451_("RawMagic"); rawResistance = tag.m_128451_("RawResistance");
            rawSpeed = tag.m_128451_("RawSpeed");
        } else applyLevelStats(getGastruchLevel());
        mobSkillPoints = tag.m_128451_("MobSkillPoints");
        // The constructor's default skills are cleared only when a saved list exists. An old tag
        // without MobSkills keeps rot_attack and rot_resistance.
        if (tag.m_128441_("MobSkills")) {
            mobSkills.clear();
            net.minecraft.nbt.ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                net.minecraft.nbt.CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            net.minecraft.nbt.ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }
        // Same attribute formulas as applyLevelStats, reapplied because the raw stats may have
        // come straight from the tag.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Saved pools are clamped to the current maximum, so a saved 50 with a max of 40 becomes
        // 40. Missing keys start full.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        rotAttackCooldown = tag.m_128451_("RotAttackCD");
        // Runs after both skills and raw stats are loaded, so validation sees the final state.
        AldetoMobGrowthHelper.validateMobSkills(this);
        // Persistent tags are rewritten on every load so they always match the restored level.
        this.getPersistentData().m_128405_("KumoLevel", getGastruchLevel());
        this.getPersistentData().m_128359_("KumoEvolution", BugEvolution.ELROE_GASTRUCH.getId());
        this.getPersistentData().m_128359_("KumoRace", "bug");
    }

    /* ─── AI ─── */
    @Override
    protected void m_8099_() {
        // Lower numbers take precedence. The rot attack outranks melee, and wall crawling sits
        // below both.
        this.f_21345_.m_25352_(1, new RotAttackGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(3, new WallCrawlGoal(this, 1.0D));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // After registration, drops any goal in this selector whose m_26015_ is a JumpGoal.
        this.f_21345_.m_148105_().removeIf(wrappedGoal ->
                wrappedGoal.m_26015_() instanceof JumpGoal);
    }

    /**
     * A short special attack. It starts when the cooldown is 0, at least 2 yellow SP remain, and a
     * live target's m_20280_ is at most 6.25. It then faces the target for up to 20 steps and
     * strikes at most once, on the first step.
     */
    static class RotAttackGoal extends Goal {
        private final ElroeGastruch mob;
        private int attackTick;
        public RotAttackGoal(ElroeGastruch mob) { this.mob = mob; this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override
        public boolean m_8036_() {
            if (mob.rotAttackCooldown > 0) return false;
            if (mob.currentSPYellow < 2) return false;
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 6.25;
        }
        /**
         * Runs for at most 20 steps of m_8037_ and ends early if the target is lost or dies.
         */
        @Override public boolean m_8045_() { LivingEntity target = mob.m_5448_(); return target != null && target.m_6084_() && attackTick < 20; }
        @Override public void m_8056_() { attackTick = 0; }
        @Override public void m_8037_() {
            LivingEntity target = mob.m_5448_(); if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F); attackTick++;
            // Strikes only on step 1, with a 0.6 chance. On a miss, the goal still holds MOVE and
            // LOOK for the remaining steps, and no cooldown is set.
            if (attackTick == 1 && mob.m_217043_().m_188501_() < 0.6F) performRotAttack(target);
        }
        private void performRotAttack(LivingEntity target) {
            // Aborts without damage or cooldown if 2 SP cannot be spent, for example when SP ran
            // out between start and strike.
            if (!mob.consumeSP(2)) return;
            int level = mob.getGastruchLevel();
            float attackDamage = (float) mob.m_21133_(Attributes.f_22281_);
            // Damage is 1.2 times the f_22281_ attribute. With raw attack 18, set to 1.8 by
            // applyLevelStats, it deals 2.16.
            float rotDamage = attackDamage * 1.2f;
            DamageSource rotSource = DamageTypeRegistry.rot(mob, null);
            if (rotSource != null) target.m_6469_(rotSource, rotDamage);
            else target.m_6469_(target.m_269291_().m_269333_(mob), rotDamage);
            // The cooldown shrinks by 4 per level with a floor of 40: level 1 gives 76, level 5
            // gives 60, and level 10 gives 40.
            mob.rotAttackCooldown = Math.max(40, 80 - (level * 4));
            mob.attackAnimTicks = 10;
            mob.m_5496_(SoundEvents.f_12421_, 1.0F, 1.2F);
        }
        @Override public void m_8041_() { attackTick = 0; }
    }

    /**
     * Idle movement used while there is no target or the target's m_20280_ exceeds 16. On the
     * ground it walks toward a nearby wall block or wanders. While climbing it steers toward wall
     * blocks near its height and lets go after more than 200 steps.
     */
    static class WallCrawlGoal extends Goal {
        private final ElroeGastruch mob; private final double speedModifier;
        private BlockPos targetWall; private int findCooldown;
        private int wanderTicks; private int climbTickLimit;
        public WallCrawlGoal(ElroeGastruch mob, double speedModifier) {
            this.mob = mob; this.speedModifier = speedModifier;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }
        @Override public boolean m_8036_() { return mob.m_5448_() == null || mob.m_20280_(mob.m_5448_()) > 16.0; }
        @Override public boolean m_8045_() { return mob.m_5448_() == null || mob.m_20280_(mob.m_5448_()) > 16.0; }
        /**
         * Clears any previous wall and counters, then searches immediately so the first step
         * already has a goal.
         */
        @Override public void m_8056_() { targetWall = null; findCooldown = 0; wanderTicks = 0; climbTickLimit = 0; findNearbyWall(); }
        @Override public void m_8041_() { targetWall = null; mob.m_21573_().m_26573_(); }
        @Override public void m_8037_() {
            if (mob.isClimbing()) {
                wanderTicks = 0;
                // While climbing, rescans only after a countdown of 40 plus a random draw, using
                // the 3D search.
                if (--findCooldown <= 0) { findCooldown = 40 + mob.m_217043_().m_188503_(40); findWallOnSurface(); }
                if (targetWall != null && mob.m_21573_().m_26571_()) {
                    // Keeps the mob's current y, so the path only moves it horizontally toward the
                    // wall column, at 0.4 of the base speed.
                    mob.m_21573_().m_26519_(targetWall.m_123341_() + 0.5, mob.m_20186_(), targetWall.m_123343_() + 0.5, speedModifier * 0.4);
                }
                // Drop off the wall after climbing for too long
                climbTickLimit++;
                // Clearing the flag here lasts only until updateClimbing recomputes it from nearby
                // blocks.
                if (climbTickLimit > 200) { mob.setClimbing(false); climbTickLimit = 0; }
                return;
            }
            // Any ground step resets the climb counter, so the 200 limit counts one continuous
            // climb.
            climbTickLimit = 0;
            // Searches on countdown expiry, or on every step when no wall is known.
            if (--findCooldown <= 0 || targetWall == null) { findCooldown = 20 + mob.m_217043_().m_188503_(20); findNearbyWall(); }
            if (targetWall != null) {
                double dist = mob.m_20275_(targetWall.m_123341_() + 0.5, mob.m_20186_(), targetWall.m_123343_() + 0.5);
                // Only paths toward the wall while m_20275_ to its centre exceeds 1.5, leaving the
                // final approach to climbing.
                if (dist > 1.5) mob.m_21573_().m_26519_(targetWall.m_123341_() + 0.5, mob.m_20186_(), targetWall.m_123343_() + 0.5, speedModifier);
            } else {
                wanderTicks++;
                // Picks a new wander point after more than 40 steps or when m_26571_ reports true.
                // Each axis is offset by (r - 0.5) × 8, so a draw of 0.9 shifts 3.2 blocks. It
                // moves at 0.6 of the base speed.
                if (wanderTicks > 40 || mob.m_21573_().m_26571_()) {
                    wanderTicks = 0;
                    double wx = mob.m_20185_() + (mob.m_217043_().m_188500_() - 0.5) * 8.0;
                    double wz = mob.m_20189_() + (mob.m_217043_().m_188500_() - 0.5) * 8.0;
                    mob.m_21573_().m_26519_(wx, mob.m_20186_(), wz, speedModifier * 0.6);
                }
            }
        }
        /**
         * Scans a 13 × 13 square at the mob's own y, skipping its own column. A block qualifies if
         * it passes m_280296_ and has a horizontal neighbour that passes m_60795_ and sits on a
         * block passing m_280296_. The closest by m_20275_ wins, a tie keeps the first found, and
         * the result is null if none qualifies.
         */
        private void findNearbyWall() {
            BlockPos pos = mob.m_20183_(); double closestDist = Double.MAX_VALUE; BlockPos closest = null;
            for (int dx = -6; dx <= 6; dx++)
                for (int dz = -6; dz <= 6; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos checkPos = pos.m_7918_(dx, 0, dz);
                    if (mob.m_9236_().m_8055_(checkPos).m_280296_()) {
                        boolean hasAirSide = false;
                        for (int[] dir : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                            BlockPos side = checkPos.m_7918_(dir[0], 0, dir[1]);
                            if (mob.m_9236_().m_8055_(side).m_60795_() && mob.m_9236_().m_8055_(side.m_7495_()).m_280296_()) { hasAirSide = true; break; }
                        }
                        if (hasAirSide) {
                            double dist = mob.m_20275_(checkPos.m_123341_() + 0.5, pos.m_123342_(), checkPos.m_123343_() + 0.5);
                            if (dist < closestDist) { closestDist = dist; closest = checkPos; }
                        }
                    }
                }
            targetWall = closest;
        }
        /**
         * Searches a 7 × 7 × 9 box around the mob. A neighbour only needs to pass m_60795_, with
         * no support check below it. Distance is measured to the block centre including y, so
         * walls above or below can win.
         */
        private void findWallOnSurface() {
            BlockPos pos = mob.m_20183_(); double closestDist = Double.MAX_VALUE; BlockPos closest = null;
            for (int dy = -4; dy <= 4; dy++)
                for (int dx = -3; dx <= 3; dx++)
                    for (int dz = -3; dz <= 3; dz++) {
                        if (dx == 0 && dz == 0 && dy == 0) continue;
                        BlockPos checkPos = pos.m_7918_(dx, dy, dz);
                        if (mob.m_9236_().m_8055_(checkPos).m_280296_()) {
                            boolean hasAirSide = false;
                            for (int[] dir : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                                BlockPos side = checkPos.m_7918_(dir[0], 0, dir[1]);
                                if (mob.m_9236_().m_8055_(side).m_60795_()) { hasAirSide = true; break; }
                            }
                            if (hasAirSide) {
                                double dist = mob.m_20275_(checkPos.m_123341_() + 0.5, checkPos.m_123342_() + 0.5, checkPos.m_123343_() + 0.5);
                                if (dist < closestDist) { closestDist = dist; closest = checkPos; }
                            }
                        }
                    }
            targetWall = closest;
        }
    }

    /* ─── GECKOLIB ─── */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { controllers.add(new AnimationController<>(this, "controller", 3, this::predicate)); }
    /**
     * Priority is attack, then walk, then idle. A limb swing above 0.01 counts as walking even
     * when isMoving is false.
     */
    private PlayState predicate(AnimationState<ElroeGastruch> state) {
        if (attackAnimTicks > 0) return state.setAndContinue(ATTACK);
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /* ─── SONS ─── */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12419_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12421_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12420_; }
    /**
     * Plays f_12422_ at volume 0.15 for each step, whatever the block.
     */
    @Override protected void m_7355_(BlockPos pos, BlockState block) { this.m_5496_(SoundEvents.f_12422_, 0.15F, 1.0F); }

    /**
     * Reach is 1.5 times this mob's m_20205_ plus the target's. Values of 1.0 and 0.6 give 2.1.
     */
    @Override public double m_142593_(LivingEntity target) {
        return this.m_20205_() * 1.5F + target.m_20205_();
    }
}
