/*
 * Defines a leveled centipede head mob that leads a chain of body and tail segments, keeps its own
 * stat, pool and skill state, and attacks with a paralyzing bite. Raw stats start from
 * CentipedeStats plus per-level growth deltas rolled at spawn, grow again on each level-up through
 * AldetoMobGrowthHelper, and are written to and read back from the entity tag. The level lives in
 * synced entity data so m_6210_ follows every change, while MP, SP, experience, skills and titles
 * are plain fields. ParalysisBiteGoal reads and writes the mob's private cooldown and SP directly;
 * the cooldown counts down in m_8119_ only when m_5776_ is false, and predicate picks the
 * animation from the bite flag that goal sets.
 */
package com.aldeto.mod.core.entity.centipedes;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterHead;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeGrowth;
import com.aldeto.mod.core.evolution.centipede.CentipedeStats;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.MobRegistry;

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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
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
 * Implements AldetoMob by exposing its private stat, pool and skill fields through the getters and
 * setters below, so shared helpers such as AldetoMobGrowthHelper can read and change them.
 */
public class ElroeFerect extends MultipartMonsterHead implements GeoEntity, AldetoMob {
    /**
     * Level is held in synced entity data rather than a field, gets its starting value 1 in
     * m_8097_, and is always written through setFerectLevel so it stays clamped.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(ElroeFerect.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");

    public static final int DEFAULT_SEGMENT_COUNT = 8;
    public static final double SEGMENT_SPACING_BLOCKS = 0.8;
    public static final float RENDER_SCALE = 1.6f;

    /**
     * Unboosted stat totals built from base stats plus growth deltas; assigned at spawn, raised on
     * level-up, and restored or rebuilt on load.
     */
    private int rawHP, rawMP, rawSPYellow, rawSPRed;
    private int rawAttack, rawDefense, rawMagic, rawResistance, rawSpeed;

    /**
     * Current pools; the setters clamp them into 0 to the computed maximum, and the consume
     * methods never take more than is held.
     */
    private int currentMP;
    private int currentSPYellow, currentSPRed;

    private int experience = 0;
    /**
     * Fractional MP regen carried between ticks; the add takes a float while the drain removes
     * whole points.
     */
    private float mpRegenAccum = 0f;
    private int ticksSinceLastAction = 0;

    /**
     * Ticks until another paralysis bite may start; the bite sets it to 38 and m_8119_ counts it
     * down once per tick while m_5776_ is false.
     */
    private int paralysisAttackCooldown = 0;
    /**
     * Read by predicate to choose BITE over walk and idle; only ParalysisBiteGoal sets and clears
     * it, through triggerBiteAnimation and resetBiteAnimation.
     */
    private boolean isBiting = false;

    /**
     * Skill id to level; starts with the two paralysis skills from the constructor and is replaced
     * wholesale on load when a MobSkills list is present.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();

    /**
     * MAX_LEVEL bounds setFerectLevel and level-ups; the two skill point constants below feed only
     * randomizeSkillPoints.
     */
    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 200;
    private int mobSkillPoints = 0;
    private final Set<String> mobTitles = new HashSet<>();

    @Override
    public int getMobLevel() {
        return getFerectLevel();
    }

    @Override
    public String getMobEvolutionId() {
        return CentipedeEvolution.ELROE_FERECT.getId();
    }

    @Override
    public String getMobRaceId() {
        return "centipede";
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
        // Clamps into 0 to getMaxMP, so 500 against a maximum of 40 stores 40 and -3 stores 0;
        // setMobSPYellow applies the same rule to yellow SP.
        this.currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }

    @Override
    public boolean consumeMobMP(int amount) {
        return consumeMP(amount);
    }

    @Override
    public boolean consumeMobSP(int amount) {
        return consumeSP(amount);
    }

    @Override
    public int getMobExperience() {
        return experience;
    }

    @Override
    public int getMobRequiredExp() {
        return getRequiredExp();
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
        // Returns the live map, not a copy, so changes a caller makes apply to this mob and are
        // saved with it; getMobTitles does the same for titles.
        return mobSkills;
    }

    @Override
    public void setMobSkill(String skillId, int level) {
        this.mobSkills.put(skillId, level);
    }

    @Override
    public void removeMobSkill(String skillId) {
        this.mobSkills.remove(skillId);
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
        // Floors at 0 but applies no upper limit; MAX_SKILL_POINTS_CAP limits only the spawn roll.
        this.mobSkillPoints = Math.max(0, amount);
    }

    public ElroeFerect(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
        // Every new instance starts with both paralysis skills at level 1; a saved MobSkills list
        // replaces them on load.
        mobSkills.put("paralysis_attack", 1);
        mobSkills.put("paralysis_resistance", 1);
        this.m_6210_();
    }

    /**
     * Base attribute values; applyLevelStats and m_7378_ overwrite f_22276_, f_22281_, f_22279_
     * and f_22284_ from the rolled stats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 25.0)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.45)
                .m_22268_(Attributes.f_22277_, 20.0)
                .m_22268_(Attributes.f_22284_, 1.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Size ignores the pose: it is always the type's base dimensions passed through m_20388_
        // with RENDER_SCALE 1.6.
        EntityDimensions base = this.m_6095_().m_20680_();
        return base.m_20388_(RENDER_SCALE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Gives DATA_LEVEL its starting value 1 so getFerectLevel has something to read before a
        // spawn roll or a load sets the level.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    public int getFerectLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    public void setFerectLevel(int level) {
        // Clamps to 1..MAX_LEVEL, so 0 becomes 1 and 15 becomes 10, then calls m_6210_, the same
        // call m_7350_ makes when DATA_LEVEL arrives through synced data.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only a DATA_LEVEL change triggers m_6210_ here; other keys are left to super.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    /**
     * Each maximum is the getStat value passed through its boost method, so it is recomputed on
     * every call; current pools are checked against it only by the setters, refills and load.
     */
    public int getMaxMP() {
        return applyMPBoost(getStatMP());
    }

    public int getMaxSPYellow() {
        return applySPYellowBoost(getStatSPYellow());
    }

    public int getMaxSPRed() {
        return applySPRedBoost(getStatSPRed());
    }

    private boolean consumeMP(int amount) {
        // A zero or negative cost succeeds without touching the pool; otherwise the cost is taken
        // only in full, so a cost of 5 against 3 MP returns false and leaves 3.
        if (amount <= 0) return true;
        if (currentMP >= amount) {
            currentMP -= amount;
            return true;
        }
        return false;
    }

    private boolean consumeSP(int amount) {
        // Same all-or-nothing rule, drawing only on yellow SP; red SP is never spent here.
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) {
            currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // One plus m_188503_(MAX_LEVEL - 1); the level is stored first, then this same value
        // drives stat growth and the skill point roll.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        setFerectLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        // Segment count is DEFAULT_SEGMENT_COUNT 8 plus a separate m_188503_(5) roll.
        setSegmentCount(DEFAULT_SEGMENT_COUNT + level.m_213780_().m_188503_(5));
        return groupData;
    }

    private void randomizeSkillPoints(int level, RandomSource random) {
        // Level 1 allows 0 points; level 4 gives (4 - 1) * 20 = 60, so the roll is m_188503_(61).
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    private void applyLevelStats(int level) {
        // Starts from the evolution's base stats and adds one growth delta for each level from 2
        // up to level, so level 1 keeps the bare base stats.
        CentipedeStats baseStats = CentipedeStats.ELROE_FERECT;
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeded from the most significant bits of m_20148_(), so the random values handed to the
        // growth function come in the same sequence whenever this entity's stats are rebuilt, as
        // happens on load when RawHP is missing.
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());

        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = CentipedeGrowth.getGrowthDeltaInternal(
                    CentipedeEvolution.ELROE_FERECT, i, deterministicRand);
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

        // Pools are refilled to the maxima only after all nine raw fields are assigned.
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        // Mirrors level, evolution and race into persistent data under Kumo keys; levelUp and
        // m_7378_ keep these in step.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", CentipedeEvolution.ELROE_FERECT.getId());
        this.getPersistentData().m_128359_("KumoRace", "centipede");

        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack is divided by 10, so a stat of 25 gives 2.5.
        this.m_21051_(Attributes.f_22281_).m_22100_((double) getStatAttack() / 10.0);

        // Speed scales so that a stat of 15 gives 0.2: a stat of 30 gives 0.4, while 60 would give
        // 0.8 and is capped to 0.6.
        double speedValue = 0.2 * ((double) getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);

        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        this.m_21153_(this.m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        // At MAX_LEVEL incoming experience is dropped, not banked.
        if (getFerectLevel() >= MAX_LEVEL) return;
        this.experience += amount;
        int required = getRequiredExp();
        // Carries the surplus across several levels in one call: at level 1 with 0 experience,
        // adding 100 meets 45, leaves 55 at level 2, and stops because level 2 needs 60. Reaching
        // MAX_LEVEL ends the loop with any remainder kept.
        while (experience >= required && getFerectLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    private int getRequiredExp() {
        // Linear cost: level 1 needs 45, level 5 needs 105, level 9 needs 165.
        return 30 + (getFerectLevel() * 15);
    }

    private void levelUp() {
        int oldLevel = getFerectLevel();
        int newLevel = oldLevel + 1;
        // The level is set before the bonus is requested, so getFerectLevel already returns
        // newLevel while the helper runs.
        setFerectLevel(newLevel);

        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta leaves the raw stats unchanged; the persistent level, attributes and
        // refills below still apply.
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
        // Attributes are refreshed through the shared helper here, whereas applyLevelStats and
        // m_7378_ set them inline.
        AldetoMobGrowthHelper.applyAttributes(this);
        this.m_21153_(this.m_21233_());
        // A level-up fully restores MP and both SP pools.
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence; ParalysisBiteGoal at 2 sits ahead of MeleeAttackGoal at
        // 3, so when its start check passes it holds the move and look flags instead of the melee
        // goal.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new ParalysisBiteGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        // Targets whatever hurt it first, then the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public MultipartMonsterBody createBody(Entity parent, boolean tail) {
        // The tail variant is marked as the end segment; both kinds are created in this mob's
        // level and get m_6210_ before being returned.
        if (tail) {
            CentipedeTailEntity segment = new CentipedeTailEntity(MobRegistry.CENTIPEDE_TAIL.get(), this.m_9236_());
            segment.setEndSegment(true);
            segment.m_6210_();
            return segment;
        } else {
            CentipedeBodySegmentEntity segment = new CentipedeBodySegmentEntity(MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), this.m_9236_());
            segment.m_6210_();
            return segment;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // tickHeroCombatBoost runs on every side, while the cooldown countdown and regen run only
        // when the level's m_5776_ is false.
        tickHeroCombatBoost();
        if (!m_9236_().m_5776_()) {
            if (paralysisAttackCooldown > 0) paralysisAttackCooldown--;
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The clamp runs after super's work each call, so it has the last word on the yaw values.
        clampHeadRotation();
    }

    /**
     * Keeps body and head yaw within 45 degrees either side of the direction the chain points.
     */
    protected void clampHeadRotation() {
        Entity child = null;
        if (this.getChildId() != -1) child = this.m_9236_().m_6815_(this.getChildId());

        float forwardDir;
        // With a live child segment, forward is the direction from the child to the head: head at
        // z = 1 and child at z = 0 give atan2(1, 0) = 90, minus 90, so 0.
        if (child != null && child.m_6084_()) {
            double dx = this.m_20185_() - child.m_20185_();
            double dz = this.m_20189_() - child.m_20189_();
            // Near-coincident positions, squared horizontal distance 0.001 or less, fall back to
            // the current yaw instead of an arbitrary angle.
            if ((dx * dx + dz * dz) > 0.001) {
                forwardDir = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            } else {
                forwardDir = this.m_146908_();
            }
        } else {
            // Without a usable child, forward follows motion; moving along +z gives -atan2(0, 1) =
            // 0, matching the child case.
            double movementSpeed = this.m_20184_().m_165925_();
            if (movementSpeed > 0.001) {
                forwardDir = (float) -Math.toDegrees(Math.atan2(this.m_20184_().f_82479_, this.m_20184_().f_82481_));
            } else {
                forwardDir = this.m_146908_();
            }
        }

        forwardDir = Mth.m_14177_(forwardDir);
        float currentYaw = Mth.m_14177_(this.m_146908_());
        float diffYaw = Mth.m_14177_(currentYaw - forwardDir);
        // Example: forward 0 and current yaw 70 give a difference of 70, clamped to 45, so the new
        // yaw is 45.
        float clampedDiffYaw = Mth.m_14036_(diffYaw, -45.0F, 45.0F);
        float newYaw = Mth.m_14177_(forwardDir + clampedDiffYaw);

        this.m_146922_(newYaw);
        this.f_20883_ = newYaw;
        this.f_20884_ = newYaw;

        float currentHeadYaw = Mth.m_14177_(this.f_20885_);
        float diffHead = Mth.m_14177_(currentHeadYaw - forwardDir);
        // The head field f_20885_ gets the same 45 degree clamp against forward, and f_20886_
        // copies the result.
        float clampedDiffHead = Mth.m_14036_(diffHead, -45.0F, 45.0F);

        this.f_20885_ = Mth.m_14177_(forwardDir + clampedDiffHead);
        this.f_20886_ = this.f_20885_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The level is written from synced data; the bite flag and the regen accumulator and idle
        // tick counters are not written.
        super.m_7380_(tag);
        tag.m_128405_("FerectLevel", getFerectLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("ParalysisAttackCD", paralysisAttackCooldown);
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

        // Skills go out as a list of compounds with id and level, titles as a list of strings;
        // m_7378_ reads the same key names.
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
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        // FerectLevel goes through setFerectLevel, so a stored value is clamped to 1..MAX_LEVEL.
        if (tag.m_128441_("FerectLevel")) setFerectLevel(tag.m_128451_("FerectLevel"));
        this.experience = tag.m_128451_("Experience");

        // RawHP decides whether all nine raw stats are read; if it is absent they are rebuilt by
        // applyLevelStats for the loaded level.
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
            applyLevelStats(getFerectLevel());
        }

        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");
        // The constructor's default skills are cleared only when a MobSkills list is present, so a
        // tag without one keeps them.
        if (tag.m_128441_("MobSkills")) {
            this.mobSkills.clear();
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                this.mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            this.mobTitles.clear();
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) this.mobTitles.add(titlesTag.m_128778_(i));
        }

        this.paralysisAttackCooldown = tag.m_128451_("ParalysisAttackCD");
        // Attributes are rederived from stats on every load, repeating the formulas in
        // applyLevelStats.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_((double) getStatAttack() / 10.0);

        double speedValue = 0.2 * ((double) getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);

        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        // A stored pool is capped at the current maximum; a missing key means a full pool.
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();

        AldetoMobGrowthHelper.validateMobSkills(this);

        this.getPersistentData().m_128405_("KumoLevel", getFerectLevel());
        this.getPersistentData().m_128359_("KumoEvolution", CentipedeEvolution.ELROE_FERECT.getId());
        this.getPersistentData().m_128359_("KumoRace", "centipede");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    /**
     * Bite takes precedence over walking and walking over idle; BITE plays once while the other
     * two loop.
     */
    private PlayState predicate(AnimationState<ElroeFerect> state) {
        if (this.isBiting) {
            return state.setAndContinue(BITE);
        } else if (state.isMoving()) {
            return state.setAndContinue(WALK);
        } else {
            return state.setAndContinue(IDLE);
        }
    }

    public void triggerBiteAnimation() {
        this.isBiting = true;
    }

    public void resetBiteAnimation() {
        this.isBiting = false;
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_12434_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }

    protected void m_7355_(BlockPos pos, BlockState block) {
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.2F);
    }

    /**
     * Bite sequence driven by attackTick: the animation starts on tick 1, damage and paralysis
     * land on tick 4, the animation clears after tick 10, and the goal ends by tick 15. Claiming
     * MOVE and LOOK keeps goals that need those flags from running alongside it.
     */
    static class ParalysisBiteGoal extends Goal {
        private final ElroeFerect mob;
        private int attackTick;

        public ParalysisBiteGoal(ElroeFerect mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Start needs the cooldown at 0, at least 2 yellow SP for the bite's cost, and a live
            // target with m_20280_ at most 9.0.
            if (mob.paralysisAttackCooldown > 0) return false;
            if (mob.currentSPYellow < 2) return false;
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 9.0;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && attackTick < 15;
        }

        @Override
        public void m_8056_() {
            // Resets the tick count and clears any leftover bite flag before a fresh run.
            this.attackTick = 0;
            mob.resetBiteAnimation();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            if (attackTick == 1) mob.triggerBiteAnimation();
            if (attackTick > 10) mob.resetBiteAnimation();
            // Only one bite lands per run, since attackTick passes 4 once.
            if (attackTick == 4) performParalysisBite(target);
        }

        private void performParalysisBite(LivingEntity target) {
            // SP can fall between the start check and tick 4; if the 2 SP cannot be paid there is
            // no damage, effect or cooldown, though the animation still plays.
            if (!mob.consumeSP(2)) return;
            float attackDamage = (float) mob.getStatAttack();
            // Damage is attack / 10 * 0.8, so an attack stat of 25 deals 2.0.
            float directDamage = (attackDamage / 10.0f) * 0.8f;
            target.m_6469_(target.m_269291_().m_269333_(mob), directDamage);
            // The mob is recorded as the paralysis source before the effect is applied.
            EffectSourceManager.setSource(target, EffectRegistry.PARALYSIS.get(), mob);
            // Lasts 60 ticks at amplifier 0, three seconds at the standard 20 ticks per second.
            target.m_7292_(new MobEffectInstance(EffectRegistry.PARALYSIS.get(), 60, 0));
            // Math.max(15, 38) is always 38; m_8119_ counts it down, so the next bite can start no
            // sooner than 38 ticks later.
            mob.paralysisAttackCooldown = Math.max(15, 38);
            mob.m_5496_(SoundEvents.f_12434_, 1.0F, 1.4F);
        }

        @Override
        public void m_8041_() {
            // Clears the flag on stop so a run cut short by a lost target does not leave BITE
            // playing.
            this.attackTick = 0;
            mob.resetBiteAnimation();
        }
    }
}
