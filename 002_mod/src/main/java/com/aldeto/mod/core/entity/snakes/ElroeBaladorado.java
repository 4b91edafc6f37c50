/*
 * Defines a large multipart snake monster whose head entity holds the level, stats, skills and
 * MP/SP pools, builds its body and tail segments through createBody, and fights with two timed
 * special attacks. On spawn it rolls a level and builds raw stats from per-level growth deltas
 * seeded by the mob's UUID. It then sets vanilla attributes from those stats and fills its pools.
 * Gaining experience later raises the level one step at a time through a shared growth helper.
 * Level and bite state are synced to clients: the level triggers a size refresh and the bite flag
 * picks the GeckoLib animation. Save and load write and restore the whole state, rebuilding stats
 * from the level when raw values are absent, and stamp string keys into persistent data.
 */
package com.aldeto.mod.core.entity.snakes;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterHead;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeGrowth;
import com.aldeto.mod.core.evolution.snakes.SnakeStats;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ElroeBaladorado extends MultipartMonsterHead implements GeoEntity, AldetoMob {

    public static final int DEFAULT_SEGMENT_COUNT = 10;
    public static final double SEGMENT_SPACING_BLOCKS = 1.2;
    /**
     * Multiplies the entity type's base dimensions in the size override, so the collision box is
     * four times the registered width and height.
     */
    public static final float  RENDER_SCALE = 4.0f;

    // ── Synced data (client needs these for rendering) ──────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(ElroeBaladorado.class, EntityDataSerializers.f_135028_);
    /**
     * Set on the server by the poison fang goal and read by the animation predicate, so clients
     * play the bite without running the goal themselves.
     */
    private static final EntityDataAccessor<Boolean> DATA_BITING =
            SynchedEntityData.m_135353_(ElroeBaladorado.class, EntityDataSerializers.f_135035_);

    // ── Animation ────────────────────────────────────────────────────────────────────────
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    /**
     * The bite plays once while the idle animation loops; the predicate picks between them again
     * on every animation pass.
     */
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");

    // ── AldetoStats (server authority) ───────────────────────────────────
    private int rawHP, rawMP, rawSPYellow, rawSPRed, rawAttack, rawDefense, rawMagic, rawResistance, rawSpeed;
    /**
     * Live pools, each bounded by the matching max getter; they are refilled after spawn stats,
     * every level up, and load when a key is missing.
     */
    private int currentMP, currentSPYellow, currentSPRed;

    private int experience = 0;
    /**
     * Collects fractional MP regeneration; draining subtracts a whole amount, so the remainder
     * carries over to later ticks.
     */
    private float mpRegenAccum = 0f;
    private int ticksSinceLastAction = 0;
    /**
     * Ticks until the poison fang may start again; it counts down only on the server in tick, is
     * read by PoisonFangGoal and is saved as PoisonFangCD.
     */
    private int poisonFangCooldown = 0;

    /**
     * Skill id to skill level; the constructor seeds defaults, and load replaces the whole map
     * only when the tag carries a skill list.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();

    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 25;
    /**
     * Limits the random skill points given at spawn; at the level cap of 10 the per-level total is
     * (10 - 1) * 25 = 225.
     */
    private static final int MAX_SKILL_POINTS_CAP = 800;
    private int mobSkillPoints = 0;
    private final Set<String> mobTitles = new HashSet<>();

    @Override
    public int getMobLevel() { return getSnakeLevel(); }

    @Override
    public String getMobEvolutionId() { return SnakeEvolution.ELROE_BALADORADO.getId(); }

    @Override
    public String getMobRaceId() { return "snake"; }

    @Override
    public LivingEntity asEntity() { return this; }

    // ── AldetoMob accessors ─────────────────────────────────────────────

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
     * Clamps into 0..max, e.g. with a max of 50 a request of 80 stores 50 and a request of -5
     * stores 0.
     */
    @Override public void setMobMP(int amount) { currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    @Override public void setMobSPYellow(int amount) { currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }

    /**
     * External callers go through the private consumers, so spending MP this way also follows the
     * magic trace rule in consumeMP.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return getRequiredExp(); }

    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { this.mpRegenAccum -= amount; }

    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { this.ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }

    /**
     * Returns the live map, so edits by callers change this mob and are written out on save.
     */
    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }
    @Override public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }
    @Override public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }

    private Set<String> getMobTitlesInternal() {
        return mobTitles;
    }

    @Override
    public Set<String> getMobTitles() {
        return mobTitles;
    }

    @Override public int getMobSkillPoints() { return mobSkillPoints; }
    /**
     * Negative amounts store 0.
     */
    @Override public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }

    // ── Constructors ──────────────────────────────────────────────────────────────────────
    public ElroeBaladorado(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
        // Pre-set skills
        mobSkills.put("poison_fang", 5);
        mobSkills.put("dragon_scales", 1);
        mobSkills.put("night_vision", 7);
        mobSkills.put("heat_perception", 4);
        mobSkills.put("poison_resistance", 5);
        // Refreshes dimensions right away so the scaled size from the size override applies from
        // construction.
        m_6210_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Baseline attributes; health, attack damage, movement speed and armor are overwritten
        // from level stats on spawn and load, while follow range 28 and knockback resistance 0.3
        // stay as set here.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 350.0)
                .m_22268_(Attributes.f_22281_, 32.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 32.0)
                .m_22268_(Attributes.f_22278_, 0.3);
    }

    // ── Size ──────────────────────────────────────────────────────────────────────────────
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = m_6095_().m_20680_();
        return base.m_20388_(RENDER_SCALE);
    }

    // ── Synced data ───────────────────────────────────────────────────────────────────────
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults the synced level to 1, so getSnakeLevel returns 1 before spawn setup or
        // loading.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_BITING, false);
    }

    public int getSnakeLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }
    public void setSnakeLevel(int level) {
        // Clamps into 1..10, e.g. 0 stores 1 and 15 stores 10, then refreshes dimensions.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(10, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs on both sides when synced data changes, so clients refresh their bounding box when
        // a new level arrives.
        if (DATA_LEVEL.equals(key)) this.m_6210_();
    }

    // ── AldetoStats accessors ──────────────────────────────────────────────────────────
    public int getMaxMP()      { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow(){ return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed()   { return applySPRedBoost(getStatSPRed()); }

    private boolean consumeMP(int amount) {
        // Non-positive amounts succeed without spending MP or leaving a trace.
        if (amount <= 0) return true;
        if (currentMP >= amount) {
            currentMP -= amount;
            
            // Apply Magic Trace unless Precise Magic Power Operation is acquired
            boolean hasPreciseOperation = getMobSkills().getOrDefault("precise_magic_power_operation", 0) > 0;
            // Only the server registers a trace, with strength 20 at the snake's block position;
            // any level above 0 of the precise operation skill suppresses it.
            if (amount > 0 && this.m_9236_() != null && !this.m_9236_().m_5776_() && !hasPreciseOperation) {
                // Create a Magic Trace at the snake's position
                com.aldeto.mod.core.logic.MagicTraceManager.registerOrReinforceTrace(
                    this.m_9236_(),
                    this.m_20183_(),
                    20
                );
            }
            
            return true;
        }
        // With too little MP, nothing is deducted and the caller gets false.
        return false;
    }

    private boolean consumeSP(int amount) {
        // Only the yellow SP pool is spent; the red pool is never touched here.
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) {
            currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    // ── Level & Spawn ───────────────────────────────────────────────────
    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        // The parent finalizes first, and its group data is passed back unchanged.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // nextInt(19) gives 0..18, so the draw is 1..19; setSnakeLevel clamps it to at most 10,
        // which is why the stored value is read back before building stats, e.g. a draw of 14
        // yields level 10.
        int randomLevel = 1 + level.m_213780_().m_188503_(20 - 1);
        setSnakeLevel(randomLevel);
        randomLevel = getSnakeLevel();
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        // Chain length is 10 plus 0..14, so 10 to 24 segments.
        this.setSegmentCount(10 + level.m_213780_().m_188503_(15));
        return groupData;
    }

    private void randomizeSkillPoints(int level, net.minecraft.util.RandomSource random) {
        // Level 4 gives (4 - 1) * 25 = 75, and nextInt(76) yields 0..75 inclusive; level 1 gives a
        // bound of 1 and so always 0 points.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    private void applyLevelStats(int level) {
        SnakeStats baseStats = SnakeStats.ELROE_BALADORADO;

        int hp  = baseStats.getBaseHP();
        int mp  = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Deterministic seed per mob for consistent growth logic
        java.util.Random deterministicRand = new java.util.Random(this.m_20148_().getMostSignificantBits());

        // Starts at 2 because the base values are level 1 stats, e.g. level 3 adds the deltas for
        // levels 2 and 3. The Random is rebuilt from the same UUID bits on each call, so
        // recomputing for this mob replays the same seed.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = SnakeGrowth.getGrowthDeltaInternal(SnakeEvolution.ELROE_BALADORADO, i, deterministicRand);
            hp  += delta.hp();
            mp  += delta.mp();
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

        // Pools are filled only after the raw stats are written, because the max getters are read
        // from them.
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        // Tags the mob in persistent data under fixed string keys, for code that reads mobs by
        // these names.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", SnakeEvolution.ELROE_BALADORADO.getId());
        this.getPersistentData().m_128359_("KumoRace", "snake");

        // Health equals the HP stat, and attack damage is the attack stat divided by 10, e.g. 320
        // gives 32.
        this.m_21051_(Attributes.f_22276_).m_22100_((double) getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_((double) getStatAttack() / 10.0);

        // Speed scales 0.2 per 15 stat points, e.g. 30 gives 0.4, 45 gives 0.6, and 60 would give
        // 0.8 but is capped at 0.6.
        double speedValue = 0.2 * ((double) getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);

        this.m_21051_(Attributes.f_22284_).m_22100_((double) getStatDefense());
        // Heals to the new maximum health set above.
        m_21153_(m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        // At the cap, incoming experience is dropped instead of stored.
        if (getSnakeLevel() >= MAX_LEVEL) return;
        experience += amount;
        int required = getRequiredExp();
        // Can pass several levels in one call, e.g. at level 1 with 200 experience it spends 95 to
        // reach level 2, then keeps 105 because level 2 needs 130.
        while (experience >= required && getSnakeLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    /**
     * Requirement grows 35 per level: 95 at level 1, 235 at level 5, 375 at level 9.
     */
    private int getRequiredExp() { return 60 + getSnakeLevel() * 35; }

    private void levelUp() {
        int newLevel = getSnakeLevel() + 1;
        setSnakeLevel(newLevel);
        // The helper's delta is added to the raw stats; a null delta leaves them unchanged, while
        // the level, attributes and refills below still apply.
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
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
        // Attributes are set after the raw stats change, then health and all three pools are
        // refilled to the new maxima.
        AldetoMobGrowthHelper.applyAttributes(this);
        m_21153_(m_21233_()); 
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win; tail slam and poison fang both claim MOVE and LOOK, so while one runs
        // the other and the melee goal cannot take control.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new TailSlamGoal(this));
        this.f_21345_.m_25352_(3, new PoisonFangGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Targeting prefers retaliating against attackers, then the nearest player it can see.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public MultipartMonsterBody createBody(Entity parent, boolean tail) {
        // The tail flag picks a tail entity marked as the end segment; every other call builds a
        // plain body segment.
        if (tail) {
            SnakeTailEntity segment = new SnakeTailEntity(MobRegistry.SNAKE_TAIL.get(), this.m_9236_());
            segment.setEndSegment(true);
            segment.m_6210_();
            return segment;
        } else {
            SnakeBodySegmentEntity segment = new SnakeBodySegmentEntity(MobRegistry.SNAKE_BODY_SEGMENT.get(), this.m_9236_());
            segment.m_6210_();
            return segment;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();
        // Cooldown and regeneration run only on the server, so the server's values stay the ones
        // that count.
        if (!this.m_9236_().m_5776_()) {
            if (poisonFangCooldown > 0) poisonFangCooldown--;
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs after the parent's movement step, so the rotations it set are pulled back within
        // range every step.
        clampHeadRotation();
    }

    protected void clampHeadRotation() {
        float forwardDir;
        net.minecraft.world.entity.Entity child = null;
        // A child id of -1 means no segment is attached.
        if (getChildId() != -1) {
            child = this.m_9236_().m_6815_(getChildId());
        }
        
        if (child != null && child.m_6084_()) {
            double dx = this.m_20185_() - child.m_20185_();
            double dz = this.m_20189_() - child.m_20189_();
            if (dx * dx + dz * dz > 0.001) {
                // Faces away from the first segment, e.g. the child directly north of the head
                // gives dx = 0, dz = 1, atan2 = 90°, so a yaw of 0.
                forwardDir = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
            } else {
                forwardDir = this.m_146908_();
            }
        } else {
            double movementSpeed = this.m_20184_().m_165925_();
            if (movementSpeed > 0.001) {
                // With no usable child, the direction comes from horizontal velocity, e.g. pure +z
                // motion gives atan2(0, 1) = 0 and a yaw of 0; when nearly still the current yaw
                // is kept.
                forwardDir = (float) -Math.toDegrees(Math.atan2(this.m_20184_().f_82479_, this.m_20184_().f_82481_));
            } else {
                forwardDir = this.m_146908_();
            }
        }

        forwardDir = net.minecraft.util.Mth.m_14177_(forwardDir);
        float currentYaw = net.minecraft.util.Mth.m_14177_(this.m_146908_());
        float diffYaw = net.minecraft.util.Mth.m_14177_(currentYaw - forwardDir);
        // Keeps the body within 45° of the forward direction, e.g. forward 0 and yaw 80 gives a
        // difference of 80, clamped to 45, so the new yaw is 45.
        float clampedDiffYaw = net.minecraft.util.Mth.m_14036_(diffYaw, -45.0f, 45.0f);
        float newYaw = net.minecraft.util.Mth.m_14177_(forwardDir + clampedDiffYaw);
        
        this.m_146922_(newYaw);
        // Current and previous body yaw are both set, so rendering interpolates from the clamped
        // value.
        this.f_20883_ = newYaw;
        this.f_20884_ = newYaw;

        float currentHeadYaw = net.minecraft.util.Mth.m_14177_(this.f_20885_);
        float diffHead = net.minecraft.util.Mth.m_14177_(currentHeadYaw - forwardDir);
        float clampedDiffHead = net.minecraft.util.Mth.m_14036_(diffHead, -45.0f, 45.0f);
        // The head yaw gets the same ±45° limit around the forward direction, and its previous
        // value is set to match.
        this.f_20885_ = net.minecraft.util.Mth.m_14177_(forwardDir + clampedDiffHead);
        this.f_20886_ = this.f_20885_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SnakeLevel", getSnakeLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("PoisonFangCD", poisonFangCooldown);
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

        // Skills are written as a list of compounds holding id and level.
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
        // The level is restored first because the fallback stat rebuild below reads it.
        if (tag.m_128441_("SnakeLevel")) {
            setSnakeLevel(tag.m_128451_("SnakeLevel"));
        }
        // Missing integer keys read as 0 here and for skill points and the cooldown.
        this.experience = tag.m_128451_("Experience");
        
        // The presence of RawHP gates all nine raw stats; without it they are rebuilt from the
        // level using the UUID-seeded growth.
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
            // Migration fallback
            applyLevelStats(getSnakeLevel());
        }
        mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // The skill list is cleared only when the tag has one, otherwise the constructor defaults
        // remain; type 10 selects compound entries.
        if (tag.m_128441_("MobSkills")) {
            mobSkills.clear();
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            // Type 8 selects string entries.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        this.poisonFangCooldown = tag.m_128451_("PoisonFangCD");

        // Restore attributes from loaded stats
        this.m_21051_(Attributes.f_22276_).m_22100_((double) getStatHP());
        // Attributes are rebuilt only after the raw stats are in place, using the same formulas as
        // applyLevelStats, e.g. the speed cap of 0.6.
        this.m_21051_(Attributes.f_22281_).m_22100_((double) getStatAttack() / 10.0);
        double speedValue = 0.2 * ((double) getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_((double) getStatDefense());

        // Saved pools are capped at the current max, and a missing key means a full pool.
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        
        // Skill validation runs after the skill map is loaded.
        AldetoMobGrowthHelper.validateMobSkills(this);

        this.getPersistentData().m_128405_("KumoLevel", getSnakeLevel());
        this.getPersistentData().m_128359_("KumoEvolution", SnakeEvolution.ELROE_BALADORADO.getId());
        this.getPersistentData().m_128359_("KumoRace", "snake");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 3-tick transition, which asks the predicate which animation to
        // play.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(software.bernie.geckolib.core.animation.AnimationState<ElroeBaladorado> state) {
        // Reads the synced flag rather than isBiting, so clients pick the same animation as the
        // server.
        if (this.f_19804_.m_135370_(DATA_BITING)) {
            return state.setAndContinue(BITE);
        }
        return state.setAndContinue(IDLE);
    }

    private boolean isBiting = false;

    public void triggerBiteAnimation() {
        this.isBiting = true;
        this.f_19804_.m_135381_(DATA_BITING, true);
    }

    public void resetBiteAnimation() {
        this.isBiting = false;
        this.f_19804_.m_135381_(DATA_BITING, false);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12434_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Footsteps use a quiet volume of 0.15 and a lowered pitch.
        this.m_5496_(SoundEvents.f_12435_, 0.15f, 0.8f);
    }

    // ── Poison Fang Special Attack ───────────────────────────────────────────────────────
    static class PoisonFangGoal extends Goal {
        private final ElroeBaladorado mob;
        private int attackTick;

        public PoisonFangGoal(ElroeBaladorado mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Starts only with the cooldown at zero, at least 2 yellow SP, and a live target
            // within 3.5 blocks.
            if (mob.poisonFangCooldown > 0) return false;
            if (mob.currentSPYellow < 2) return false;

            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 12.25; // 3.5 blocks
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // The bite runs for up to 20 ticks while the target stays alive.
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() {
            this.attackTick = 0;
            // Clears any bite flag left over from before.
            mob.resetBiteAnimation();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            // Turns the head toward the target at up to 30° per tick on each axis.
            mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
            attackTick++;

            // Start the bite animation on the first tick
            if (attackTick == 1) {
                mob.triggerBiteAnimation();
            }

            // Reset animation after it finishes (approx 15 ticks)
            if (attackTick > 15) {
                mob.resetBiteAnimation();
            }

            if (attackTick == 5) {
                // The strike at tick 5 hits 70% of the time; a miss sets no cooldown, so the goal
                // can start again right after this run ends.
                if (mob.m_217043_().m_188501_() < 0.7f) {
                    performPoisonFang(target);
                }
            }
        }

        private void performPoisonFang(LivingEntity target) {
            // SP is checked again at strike time; without 2 SP there is no damage, poison or
            // cooldown.
            if (!mob.consumeSP(2)) return;

            // 1. Apply small melee damage
            float attackDamage = (float) mob.getStatAttack();
            // Reduced damage
            float directDamage = (attackDamage / 10.0f) * 0.7f;
            // Direct hit is attack / 10 * 0.7, e.g. attack 320 gives 22.4, credited to the mob as
            // a mob attack.
            target.m_6469_(target.m_269291_().m_269333_(mob), directDamage);

            // 2. Apply Poison effect
            int skillLevel = 5;
            float magic = mob.getStatMagic();

            // Lv 1: 2%, Lv 10: 12%
            float damagePercent = 0.02f + (0.099999994f * ((float)(skillLevel - 1) / 9.0f));
            // With skill level 5 the percent is 0.02 + 0.1 * 4/9 ≈ 0.0644; magic 100 gives about
            // 0.644 damage per second, or 0.0322 per tick.
            float damagePerSecond = magic * damagePercent / 10.0f;
            float damagePerTick = damagePerSecond / 20.0f;

            // Duration: Lv 1: 3s, Lv 10: 8s
            float durationSeconds = 3.0f + (5.0f * ((float)(skillLevel - 1) / 9.0f));
            // Level 5 lasts 3 + 5 * 4/9 ≈ 5.22 s, which rounds to 104 ticks.
            int durationTicks = Math.round(durationSeconds * 20.0f);

            // The effect reads the per-tick damage from the amplifier's bits
            int amplifier = Float.floatToIntBits(damagePerTick);

            // The source is recorded before the effect is added, so the mob is registered as the
            // poison's source when the effect starts.
            com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob);
            target.m_7292_(new MobEffectInstance(EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier));

            // Level 5 gives max(15, 30) = 30 ticks; the floor of 15 applies only above level 12.
            mob.poisonFangCooldown = Math.max(15, 40 - (skillLevel * 2));

            mob.m_5496_(SoundEvents.f_12434_, 1.0f, 1.2f);
        }

        @Override
        public void m_8041_() {
            this.attackTick = 0;
            // Any exit, including losing the target, clears the bite animation.
            mob.resetBiteAnimation();
        }
    }

    // ── Tail Slam Special Attack ───────────────────────────────────────────────────────
    static class TailSlamGoal extends Goal {
        private final ElroeBaladorado mob;
        private int slamTick;
        /**
         * Kept per goal instance; it counts down only while canUse is polled and is set to 100
         * each time the goal stops.
         */
        private int globalSlamCooldown = 0;
        /**
         * Filled at start and reused through the run, so later chain changes do not alter which
         * segments animate.
         */
        private final List<MultipartMonsterBody> affectedSegments = new java.util.ArrayList<>();

        public TailSlamGoal(ElroeBaladorado mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (globalSlamCooldown > 0) {
                globalSlamCooldown--;
                return false;
            }

            // Needs 10 yellow SP and a live target within 7 blocks, since 49 is 7 squared.
            if (mob.currentSPYellow < 10) return false;

            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 49.0; // 7 blocks
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // A run lasts up to 35 ticks unless the target dies or is lost.
            return target != null && target.m_6084_() && slamTick < (35);
        }

        @Override
        public void m_8056_() {
            this.slamTick = 0;
            affectedSegments.clear();
            
            // Select segments from chain
            Entity current = mob;
            List<MultipartMonsterBody> chain = new java.util.ArrayList<>();
            // Walks child ids outward from the head, stopping at a missing id, a dead entity or
            // anything that is not a body segment.
            while (current != null && current.m_6084_()) {
                int childId = -1;
                if (current instanceof ElroeBaladorado head) childId = head.getChildId();
                else if (current instanceof MultipartMonsterBody body) childId = body.getChildId();
                
                if (childId == -1) break;
                Entity next = mob.m_9236_().m_6815_(childId);
                if (next instanceof MultipartMonsterBody bodySegment) {
                    chain.add(bodySegment);
                    current = next;
                } else break;
            }

            // Select last 5 segments
            int startIdx = Math.max(0, chain.size() - 5);
            for (int i = startIdx; i < chain.size(); i++) {
                affectedSegments.add(chain.get(i));
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
            slamTick++;

            // ANIMATION TIMING (35 ticks total)
            // Ticks 1-20: Raise tail
            // Tick 21: Slam impact
            // Ticks 22-35: Recovery
            
            if (slamTick <= 20) {
                // Raising phase
                float progress = slamTick / 20.0f;
                // The offset grows with index, so at tick 20 the five segments reach 2.5, 5, 7.5,
                // 10 and 12.5 degrees.
                for (int i = 0; i < affectedSegments.size(); i++) {
                    MultipartMonsterBody segment = affectedSegments.get(i);
                    // Raise towards the player (positive pitch)
                    float maxPitchOffset = (i + 1) * 2.5f;
                    segment.setAnimPitchOffset(maxPitchOffset * progress);
                }
            } else if (slamTick == 21) {
                // Impact phase
                if (mob.consumeSP(10)) {
                    mob.m_5496_(SoundEvents.f_12313_, 1.5f, 0.5f);
                    
                    // Damage per hit
                    float slamDamage = (mob.getStatAttack() / 10.0f) * 0.5f;
                    
                    // A victim inside several segments' boxes is damaged once per slam.
                    java.util.Set<Entity> damagedTargets = new java.util.HashSet<>();
                    for (MultipartMonsterBody segment : affectedSegments) {
                        // Snap down: negative pitch offset makes it go towards the ground
                        segment.setAnimPitchOffset(-35.0f); 
                        // Each segment's box grows 1.5 blocks sideways and 1 vertically, and the
                        // filter skips the head and every body segment.
                        AABB hitBox = segment.m_20191_().m_82377_(1.5, 1.0, 1.5);
                        List<LivingEntity> targetsInside = mob.m_9236_().m_6443_(LivingEntity.class, hitBox, 
                            entity -> entity != mob && !(entity instanceof MultipartMonsterBody));
                        for (LivingEntity victim : targetsInside) {
                            if (damagedTargets.add(victim)) {
                                victim.m_6469_(victim.m_269291_().m_269333_(mob), slamDamage);
                                // The vector points from victim to head, and knockback pushes
                                // opposite to it, so victims are thrown away from the head with
                                // strength 0.4.
                                victim.m_147240_(0.4, mob.m_20185_() - victim.m_20185_(), mob.m_20189_() - victim.m_20189_());
                            }
                        }
                    }
                }
            } else {
                // Recovery phase
                float progress = (slamTick - 21) / 14.0f; // ~0.7s recovery
                for (MultipartMonsterBody segment : affectedSegments) {
                    float currentOffset = segment.getAnimPitchOffset();
                    // Return towards 0.0f
                    segment.setAnimPitchOffset(net.minecraft.util.Mth.m_14179_(progress, currentOffset, 0.0f));
                }
            }
        }

        @Override
        public void m_8041_() {
            // Only live segments have their offset reset; the list is then cleared and the
            // 100-tick cooldown begins.
            for (MultipartMonsterBody segment : affectedSegments) {
                if (segment.m_6084_()) {
                    segment.setAnimPitchOffset(0);
                }
            }
            slamTick = 0;
            affectedSegments.clear();
            globalSlamCooldown = 100;
        }
    }
}
