/*
 * Defines a leveled frog monster that keeps its own stat sheet, MP and yellow/red SP pools, skill
 * map, titles and skill points beside the standard entity data, and exposes them through AldetoMob
 * so shared helpers can drive regen, growth and skill checks. On spawn a level from 1 to 9 is
 * rolled. Stats are then grown from FrogStats base values with a Random seeded from m_20148_(),
 * resources are filled and the vanilla attributes are synced. Experience later raises the level up
 * to 10 through levelUp. Three inner goals (close acid melee, a ranged poison ball and a leap)
 * read and write the frog's cooldown and resource fields directly, and raise synced flags that the
 * GeckoLib predicate turns into shoot and leap animations. Save and load cover every stat,
 * resource, cooldown, skill and title, and load re-syncs the attributes from the restored stats.
 */
package com.aldeto.mod.core.entity.frogs;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.frog.FrogGrowth;
import com.aldeto.mod.core.evolution.frog.FrogStats;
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
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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

public class ElroeFrog extends Monster implements GeoEntity, AldetoMob {

    // ==================== Data Accessors ====================
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(ElroeFrog.class, EntityDataSerializers.f_135028_);

    // ==================== GeckoLib Animation ====================
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * IDLE and WALK loop, while ATTACK_SHOOT and LEAP use thenPlay; predicate chooses one of the
     * four on each evaluation.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK_SHOOT = RawAnimation.begin().thenPlay("attack.shoot");
    private static final RawAnimation LEAP = RawAnimation.begin().thenPlay("move.leap");

    /**
     * Set true in shootPoisonBall and cleared by m_8119_ once shootAnimTicks counts back to zero,
     * so the shoot animation flag stays up for 15 server ticks.
     */
    private static final EntityDataAccessor<Boolean> DATA_SHOOTING = SynchedEntityData.m_135353_(ElroeFrog.class, EntityDataSerializers.f_135035_);
    /**
     * Set true when a leap starts, and cleared either by the leapAnimTicks countdown or by
     * LeapGoal.m_8041_, whichever comes first.
     */
    private static final EntityDataAccessor<Boolean> DATA_LEAPING = SynchedEntityData.m_135353_(ElroeFrog.class, EntityDataSerializers.f_135035_);
    /**
     * Tick countdowns owned by the server branch of m_8119_; they are not written to the save tag.
     */
    private int shootAnimTicks = 0;
    private int leapAnimTicks = 0;

    // ==================== Stats ====================
    private int rawHP = 65;
    /**
     * These defaults, together with rawHP above, last only until m_6518_ runs applyLevelStats or
     * m_7378_ restores saved values.
     */
    private int rawMP = 45;
    private int rawSPYellow = 55;
    private int rawSPRed = 55;
    private int rawAttack = 35;
    private int rawDefense = 35;
    private int rawMagic = 28;
    private int rawResistance = 28;
    private int rawSpeed = 30;
    /**
     * The current pools start at 0 and are only filled by applyLevelStats, levelUp or load; every
     * fill is capped at the matching getMax value.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;
    /**
     * Progress toward the next level; addMobExperience subtracts each level's cost from it and
     * keeps any remainder.
     */
    private int experience = 0;

    // ==================== Skill Cooldowns ====================
    private int acidMeleeCooldown = 0;
    /**
     * Like acidMeleeCooldown above, these count ticks down by one per server tick, block the
     * matching goal's m_8036_ while above zero, and are saved as AcidMeleeCD, PoisonBallCD and
     * LeapCD.
     */
    private int poisonBallCooldown = 0;
    private int leapCooldown = 0;

    // ==================== Mob Skill Data ====================
    private final Map<String, Integer> mobSkills = new HashMap<>();
    /**
     * Neither this accumulator nor ticksSinceLastAction is written to the save tag, so both
     * restart at 0 after a load.
     */
    private float mpRegenAccum = 0.0f;
    private int ticksSinceLastAction = 0;

    // ==================== AldetoMob Interface ====================

    @Override public int getMobLevel() { return getFrogLevel(); }
    @Override public String getMobEvolutionId() { return FrogEvolution.ELROE_FROG.getId(); }
    @Override public String getMobRaceId() { return "frog"; }
    @Override public LivingEntity asEntity() { return this; }

    // Raw Stats
    @Override public int getRawHP() { return rawHP; }
    @Override public int getRawMP() { return rawMP; }
    @Override public int getRawSPYellow() { return rawSPYellow; }
    @Override public int getRawSPRed() { return rawSPRed; }
    @Override public int getRawAttack() { return rawAttack; }
    @Override public int getRawDefense() { return rawDefense; }
    @Override public int getRawMagic() { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed() { return rawSpeed; }

    // Resources
    @Override public int getCurrentMP() { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed() { return currentSPRed; }
    /**
     * Both setters clamp to 0..max. For example, with a max of 45, setMobMP(60) stores 45 and
     * setMobMP(-5) stores 0. Only the yellow SP pool has a setter here.
     */
    @Override public void setMobMP(int amount) { currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    @Override public void setMobSPYellow(int amount) { currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }
    /**
     * SP consumption draws on the yellow pool only; the red pool is filled but never spent in this
     * class.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    // Leveling
    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return getRequiredExp(); }

    // Regen support
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }
    /**
     * Subtracts the whole amount and leaves any fractional remainder in place for later ticks.
     */
    @Override public void drainMpRegenAccumulator(int amount) { this.mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { this.ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }

    // Skill management
    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }
    @Override public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }
    @Override public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }

    /**
     * Saved as MobTitles and restored in m_7378_; being a set, a duplicate title is stored once.
     */
    private Set<String> mobTitles = new HashSet<>();

    @Override
    public Set<String> getMobTitles() {
        return mobTitles;
    }

    // ==================== Skill Points ====================
    private int mobSkillPoints = 0;
    /**
     * Caps setFrogLevel and stops experience gain; m_6518_ only ever rolls up to 9, so level 10
     * comes from experience or from a saved tag.
     */
    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    /**
     * For the spawn roll the cap is min((level-1)*20, 200); at the highest spawn level, 9, that is
     * 160, so the 200 cap is not reached by spawning.
     */
    private static final int MAX_SKILL_POINTS_CAP = 200;

    @Override
    public int getMobSkillPoints() {
        return mobSkillPoints;
    }

    @Override
    public void setMobSkillPoints(int amount) {
        // Floors negative amounts at 0 but applies no upper cap; MAX_SKILL_POINTS_CAP is used only
        // in the spawn roll.
        this.mobSkillPoints = Math.max(0, amount);
    }

    // ==================== Constructor ====================
    public ElroeFrog(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;  // 经验掉落
        // Starting skill levels; m_7378_ replaces the whole map when the tag carries MobSkills,
        // and keeps these when it does not.
        mobSkills.put("poison_synthesis", 1);
        mobSkills.put("acid_attack", 1);
        mobSkills.put("expel", 1);
        mobSkills.put("night_vision", 6);
        mobSkills.put("poison_resistance", 1);
        mobSkills.put("acid_resistance", 1);
        this.m_6210_();
    }

    // ==================== Attributes ====================
    public static AttributeSupplier.Builder createAttributes() {
        // Base attribute values. The 65 and the 3.5 equal the rawHP default and the rawAttack
        // default under the attack/10 rule; applyLevelStats and load overwrite f_22276_, f_22281_,
        // f_22279_ and f_22284_ from the computed stats.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 65f)
                .m_22268_(Attributes.f_22281_, 3.5D)
                .m_22268_(Attributes.f_22279_, 0.18D)
                .m_22268_(Attributes.f_22277_, 20D)
                .m_22268_(Attributes.f_22284_, 6D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    // ==================== Size ====================
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = this.m_6095_().m_20680_();
        // The scale depends only on the evolution and ignores both pose and level, so every
        // ElroeFrog gets the same dimensions.
        float scale = SizeHandler.getScaleForEvolution(FrogEvolution.ELROE_FROG) * 2;
        return base.m_20388_(scale);
    }

    // ==================== Synced Data ====================
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting values for the three synced keys: level 1, with neither shooting nor leaping.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_SHOOTING, false);
        this.f_19804_.m_135372_(DATA_LEAPING, false);
    }

    // ==================== Level ====================
    public int getFrogLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    public void setFrogLevel(int level) {
        // Clamps before writing, so 0 becomes 1 and 14 becomes 10; m_6210_ then runs after each
        // write.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only the level key triggers m_6210_; the shooting and leaping flags change nothing here.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    // ==================== Max Values ====================
    public int getMaxMP() { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    // ==================== Resource Consumption ====================
    private boolean consumeMP(int amount) {
        // Zero or negative costs succeed without touching the pool. A cost larger than the pool
        // fails and leaves currentMP unchanged.
        if (amount <= 0) return true;
        if (currentMP >= amount) {
            currentMP -= amount;
            // Owning precise_magic_power_operation at any level above 0 spends the MP without
            // registering a magic trace.
            boolean hasPreciseOperation = getMobSkills().getOrDefault("precise_magic_power_operation", 0) > 0;
            // The trace, with value 20 at the mob's current position, is registered only when the
            // level's m_5776_ is false.
            if (amount > 0 && m_9236_() != null && !m_9236_().m_5776_() && !hasPreciseOperation) {
                MagicTraceManager.registerOrReinforceTrace(m_9236_(), this.m_20183_(), 20);
            }
            return true;
        }
        return false;
    }

    private boolean consumeSP(int amount) {
        // Same rule as consumeMP for non-positive and oversized costs, but with no trace.
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) {
            currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    // ==================== Spawn & Stats ====================
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        // super runs first, and its returned group data is passed back unchanged.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        int randomLevel = 1 + level.m_213780_().m_188503_(9); // 等级 1~9
        // The level is stored before applyLevelStats runs, so anything reading getFrogLevel during
        // the stat setup sees the rolled value; skill points use the same roll.
        setFrogLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        return groupData;
    }

    private void randomizeSkillPoints(int level, RandomSource random) {
        // For level 5: maxByLevel = 4*20 = 80, effectiveMax = min(80, 200) = 80, and the roll
        // gives 0..80 by the same bound rule that the level roll's comment shows; level 1 gives
        // effectiveMax 0 and always 0 points.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    private void applyLevelStats(int level) {
        // Base values come from FrogStats.ELROE_FROG; the loop then adds one growth delta per
        // level, from 2 up to the target level.
        FrogStats baseStats = FrogStats.ELROE_FROG;
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // 使用固定种子模拟成长，保证同一实体每次计算结果一致
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());
        // Level 1 skips the loop and keeps the base stats. Level 4 draws deltas for 2, 3 and 4 in
        // that order from the one seeded Random, so the same entity always gets the same sequence.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = FrogGrowth.getGrowthDeltaInternal(FrogEvolution.ELROE_FROG, i, deterministicRand);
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

        // 设置原始数据
        this.rawHP = hp;
        // The raw fields are replaced outright rather than added to, so calling this again for the
        // same level gives the same stats.
        this.rawMP = mp;
        this.rawSPYellow = spY;
        this.rawSPRed = spR;
        this.rawAttack = atk;
        this.rawDefense = def;
        this.rawMagic = mag;
        this.rawResistance = res;
        this.rawSpeed = spd;

        // 当前资源填满
        this.currentMP = getMaxMP();
        // The pools are refilled only after the raw fields are written, so each cap is read after
        // the new stats are in place.
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        // 持久化元数据
        this.getPersistentData().m_128405_("KumoLevel", level);
        // Persistent data mirrors the level, evolution id and race under Kumo keys; levelUp and
        // m_7378_ keep these in step.
        this.getPersistentData().m_128359_("KumoEvolution", FrogEvolution.ELROE_FROG.getId());
        this.getPersistentData().m_128359_("KumoRace", "frog");

        // 同步原版属性和当前血量
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack is scaled down by ten, so a stat of 35 gives 3.5; defense is copied to f_22284_
        // unscaled.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // Speed is 0.2 per 15 points, capped at 0.6: a stat of 30 gives 0.4, 45 gives 0.6, and 60
        // gives 0.8, which is capped to 0.6.
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // This is the same m_21153_(m_21233_()) call that levelUp uses for its full heal, run here
        // after f_22276_ has been set.
        this.m_21153_(this.m_21233_());
    }

    // ==================== Leveling ====================
    @Override
    public void addMobExperience(int amount) {
        // At MAX_LEVEL the experience is discarded rather than stored.
        if (getFrogLevel() >= MAX_LEVEL) return;
        experience += amount;
        int required = getRequiredExp();
        // Several levels can be gained at once. From level 1 with 0 experience, adding 200 gives:
        // 200-80=120 and level 2, then 120-110=10 and level 3, then the loop stops because 10 <
        // 140. Reaching level 10 also stops the loop and keeps the leftover.
        while (experience >= required && getFrogLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    private int getRequiredExp() {
        // Cost of the next level: 50 + 30 per current level, so level 1 needs 80 and level 9 needs
        // 320.
        return 50 + getFrogLevel() * 30;
    }

    private void levelUp() {
        int newLevel = getFrogLevel() + 1;
        setFrogLevel(newLevel);

        // 获取成长加成
        var delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta still raises the level and heals, but leaves the raw stats unchanged.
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

        // Persistent KumoLevel is kept equal to the synced level.
        this.getPersistentData().m_128405_("KumoLevel", newLevel);

        // 更新 Attribute
        AldetoMobGrowthHelper.applyAttributes(this);

        // 升级时直接回复满血
        this.m_21153_(this.m_21233_());

        // The pools are refilled after applyAttributes, so the new caps apply.
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
    }

    // ==================== AI Goals ====================
    @Override
    protected void m_8099_() {
        // Movement goals in ascending priority numbers. The three skill goals sit ahead of the
        // generic MeleeAttackGoal and of wandering.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new AcidMeleeGoal(this));
        this.f_21345_.m_25352_(3, new PoisonBallGoal(this));
        this.f_21345_.m_25352_(4, new LeapGoal(this));
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Target selection: whatever last hurt the frog first, then the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ==================== Tick ====================
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs on both sides, before the server-only block below.
        this.tickHeroCombatBoost();

        // Cooldowns, animation countdowns and regen advance only when f_46443_ is false.
        if (!this.m_9236_().f_46443_) {
            // 技能冷却
            if (acidMeleeCooldown > 0) acidMeleeCooldown--;
            if (poisonBallCooldown > 0) poisonBallCooldown--;
            if (leapCooldown > 0) leapCooldown--;
            // Each flag is cleared in the same tick its countdown reaches zero; a countdown that
            // is already 0 never touches its flag.
            if (shootAnimTicks > 0) {
                shootAnimTicks--;
                if (shootAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_SHOOTING, false);
                }
            }
            if (leapAnimTicks > 0) {
                leapAnimTicks--;
                if (leapAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_LEAPING, false);
                }
            }

            // MP / SP 回复
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    // ==================== NBT ====================
    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves the level, experience, pools, cooldowns, all nine raw stats, skill points, skills
        // and titles; the animation countdowns and regen fields are not saved.
        super.m_7380_(tag);
        tag.m_128405_("FrogLevel", getFrogLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("AcidMeleeCD", acidMeleeCooldown);
        tag.m_128405_("PoisonBallCD", poisonBallCooldown);
        tag.m_128405_("LeapCD", leapCooldown);
        // Raw stats
        tag.m_128405_("RawHP", rawHP);
        // All nine raw stats are written together, which is what lets m_7378_ test RawHP alone.
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);

        tag.m_128405_("MobSkillPoints", mobSkillPoints);

        // Save mob skills
        ListTag skillsTag = new ListTag();
        // One compound per skill, holding id and level; map order is not preserved.
        for (var entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        ListTag titlesTag = new ListTag();
        // Titles are stored as plain string entries in a list.
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The level is restored first and through the clamp, so an out-of-range saved value comes
        // back within 1..10.
        if (tag.m_128441_("FrogLevel")) {
            this.setFrogLevel(tag.m_128451_("FrogLevel"));
        }
        this.experience = tag.m_128451_("Experience");
        // Load raw stats
        if (tag.m_128441_("RawHP")) {
            // Only RawHP is checked before all nine are read; without it, applyLevelStats rebuilds
            // the stats from the level, and that also fills the pools and heals.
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
            // No raw stats saved: recompute from level
            applyLevelStats(getFrogLevel());
        }

        // Skill points are read directly, without the floor that setMobSkillPoints applies.
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // Load mob skills
        if (tag.m_128441_("MobSkills")) {
            // The map is cleared only when the key exists, so an older tag keeps the constructor
            // defaults.
            mobSkills.clear();
            // 10 and 8 are the NBT type ids of the compound and string entries that m_7380_
            // writes.
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }

        // 同步属性
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Same attribute sync as in applyLevelStats, but without the heal, so saved health is left
        // as it is.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        // Load resources
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        // Saved pools are capped at the just-computed max, and a missing key means a full pool;
        // for example, a saved MP of 60 with a max of 45 loads as 45.
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();

        // Cooldowns resume where they were, so a frog saved mid-cooldown cannot use that skill
        // right after loading.
        this.acidMeleeCooldown = tag.m_128451_("AcidMeleeCD");
        this.poisonBallCooldown = tag.m_128451_("PoisonBallCD");
        this.leapCooldown = tag.m_128451_("LeapCD");

        // Skill validation runs after both the skills and the stats are in place.
        AldetoMobGrowthHelper.validateMobSkills(this);

        // The persistent Kumo keys are rewritten on every load, so they match even when the stats
        // came from the tag.
        this.getPersistentData().m_128405_("KumoLevel", getFrogLevel());
        this.getPersistentData().m_128359_("KumoEvolution", FrogEvolution.ELROE_FROG.getId());
        this.getPersistentData().m_128359_("KumoRace", "frog");
    }

    // ==================== GeckoLib ====================
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named controller, with a 3-tick transition, drives all four
        // animations through predicate.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeFrog> state) {
        // Priority order: shooting, then leaping, then walking, then idle; if both flags are set,
        // the shoot animation wins.
        if (this.f_19804_.m_135370_(DATA_SHOOTING)) {
            return state.setAndContinue(ATTACK_SHOOT);
        }
        if (this.f_19804_.m_135370_(DATA_LEAPING)) {
            return state.setAndContinue(LEAP);
        }
        // Either GeckoLib's moving test or a limb swing above 0.01 counts as walking.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ==================== Sounds ====================
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215690_; }
    /**
     * Hurt and death use their own sounds; the footstep override below plays f_215696_ at 0.15 and
     * 1.0, and LeapGoal reuses that sound at 0.5 and 1.2.
     */
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_215693_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215691_; }
    @Override protected void m_7355_(BlockPos pos, BlockState block) {
        this.m_5496_(SoundEvents.f_215696_, 0.15F, 1.0F);
    }

    // ==================== Inner Skill Goals ====================

    static class AcidMeleeGoal extends Goal {
        /**
         * Close-range acid strike. It costs 2 yellow SP, holds the goal for 20 ticks and rolls
         * once for the hit.
         */
        private final ElroeFrog mob;
        private int attackTick;

        public AcidMeleeGoal(ElroeFrog mob) {
            this.mob = mob;
            // Claims MOVE and LOOK, the same flags as PoisonBallGoal; LeapGoal claims these plus
            // JUMP.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Refuses on cooldown, on under 2 yellow SP, or with no living target.
            if (mob.acidMeleeCooldown > 0) return false;
            if (mob.currentSPYellow < 2) return false;
            LivingEntity target = mob.m_5448_();
            // The 9.0 bound is the same measure PoisonBallGoal requires to be above 9.0, so the
            // two goals never qualify for the same reading.
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 9.0;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // Stays active until attackTick reaches 20, or until the target is gone or dead.
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() { attackTick = 0; }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            // The hit is tried only on the first tick, with a 60% chance. A failed roll spends no
            // SP and sets no cooldown, so the goal can start again once it ends.
            if (attackTick == 1 && mob.m_217043_().m_188501_() < 0.60f) {
                performAcidMelee(target);
            }
        }

        private void performAcidMelee(LivingEntity target) {
            // Re-checks the cost, because m_8036_ only tested that the pool held at least 2.
            if (!mob.consumeSP(2)) return;

            int level = mob.getFrogLevel();
            // Damage is 80% of the current f_22281_ value; with 3.5 that gives 2.8.
            float attackDamage = (float) mob.m_21133_(Attributes.f_22281_);
            float acidDamage = attackDamage * 0.8f;

            // When the acid source comes back null, an m_269333_ source from the target's
            // m_269291_ is used with the same damage.
            DamageSource acidSource = DamageTypeRegistry.acid(mob, null);
            if (acidSource != null) {
                target.m_6469_(acidSource, acidDamage);
            } else {
                target.m_6469_(target.m_269291_().m_269333_(mob), acidDamage);
            }

            // The cooldown shrinks by 5 ticks per level, with a floor of 50: level 1 gives 85, and
            // level 8 and above give 50.
            mob.acidMeleeCooldown = Math.max(50, 90 - level * 5);
            mob.m_5496_(SoundEvents.f_12470_, 1.0F, 1.5F);
        }

        @Override
        public void m_8041_() { attackTick = 0; }
    }

    /**
     * Ranged poison shot. It costs 3 MP, holds the goal for 25 ticks, and rolls once on tick 6 to
     * fire a projectile that carries both impact and poison-over-time damage.
     */
    static class PoisonBallGoal extends Goal {
        private final ElroeFrog mob;
        private int attackTick;

        public PoisonBallGoal(ElroeFrog mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.poisonBallCooldown > 0) return false;
            if (mob.currentMP < 3) return false;
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_6084_()) {
                double dist = mob.m_20280_(target);
                // Fires only beyond the acid range (above 9.0) and up to 256.0 on the same
                // measure.
                return dist > 9.0 && dist <= 256.0;
            }
            return false;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // Ends after 25 ticks, or as soon as the target is gone or dead.
            return target != null && target.m_6084_() && attackTick < 25;
        }

        @Override
        public void m_8056_() { attackTick = 0; }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            // A single 65% roll on tick 6, after five ticks of facing the target. A miss costs no
            // MP and leaves no cooldown.
            if (attackTick == 6 && mob.m_217043_().m_188501_() < 0.65f) {
                shootPoisonBall(target);
            }
        }

        private void shootPoisonBall(LivingEntity target) {
            if (!mob.consumeMP(3)) return;

            // Level scales the DoT percent, duration, projectile speed and cooldown. Impact damage
            // is attack stat / 10 * 0.6, so 35 gives 2.1.
            int level = mob.getFrogLevel();

            // ===== 持续毒伤参数 =====
            float magic = mob.getStatMagic();
            // Level 5: 0.02 + 0.1 * (4/9) ≈ 0.0644, so a magic stat of 28 gives about 1.80 per
            // second.
            float damagePercent = 0.02f + 0.099999994f * ((level - 1) / 9.0f); // 2% ~ 12%
            float dotDps = magic * damagePercent;

            // Seconds run from 3 at level 1 to 8 at level 10, turned into ticks: level 1 gives 60,
            // level 5 gives round(5.222*20) = 104, and level 10 gives 160.
            int dotDurationTicks = Math.round((3.0f + 5.0f * ((level - 1) / 9.0f)) * 20);

            // 碰撞瞬时伤害
            float impactDamage = mob.getStatAttack() / 10.0f * 0.6f;

            // 创建并发射投射物
            PoisonBallProjectile projectile = new PoisonBallProjectile(
                    mob.m_9236_(), mob,
                    impactDamage,       // 碰撞直接伤害
                    true,               // 带毒
                    dotDurationTicks,   // 持续时间
                    dotDps,             // 每秒伤害
                    false,
                    0,
                    0
            );
            // The projectile is told to keep a straight line for 15 ticks.
            projectile.setStraightLineTicks(15);

            // The aim vector runs from the frog to the target, using m_20227_(0.5) on both for the
            // vertical part, and is passed to m_6686_ with an inaccuracy argument of 1.0.
            double dx = target.m_20185_() - mob.m_20185_();
            double dy = target.m_20227_(0.5) - mob.m_20227_(0.5);
            double dz = target.m_20189_() - mob.m_20189_();
            // Speed grows 0.08 per level: 2.08 at level 1 and 2.8 at level 10.
            float speed = 2.0F + 0.08F * level;
            projectile.m_6686_(dx, dy, dz, speed, 1.0F);

            mob.m_9236_().m_7967_(projectile);

            // Cooldown is 100 minus 5 per level, with a floor of 50: level 1 gives 95 and level 10
            // gives 50.
            mob.poisonBallCooldown = Math.max(50, 100 - level * 5);
            mob.m_5496_(SoundEvents.f_12388_, 0.8F, 0.6F);

            // Raises the shoot flag for 15 ticks; m_8119_ lowers it again.
            mob.f_19804_.m_135381_(DATA_SHOOTING, true);
            mob.shootAnimTicks = 15;
        }

        @Override
        public void m_8041_() { attackTick = 0; }
    }

    /**
     * Each m_8036_ stores the target position anew, and only while the target is alive, so a lost
     * target stops the leap.
     */
    static class LeapGoal extends Goal {
        private final ElroeFrog mob;
        /**
         * 0 means idle. m_8056_ sets it to 1, and m_8037_ counts it up until LEAP_DURATION ends
         * the goal.
         */
        private int leapTick = 0;
        private static final int LEAP_DURATION = 15;
        /**
         * The zero vector doubles as "no target"; m_8056_ and m_8037_ skip steering whenever it
         * equals f_82478_.
         */
        private Vec3 leapTargetPos = Vec3.f_82478_;
        private boolean hasStoredTarget = false;

        public LeapGoal(ElroeFrog mob) {
            this.mob = mob;
            // Adds JUMP to MOVE and LOOK while the leap is in the air.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.leapCooldown > 0) return false;
            if (mob.currentSPYellow < 1) return false;
            // Leaps start only when m_20096_ is true, so a leap cannot chain in mid-air.
            if (!mob.m_20096_()) return false;
            hasStoredTarget = false;
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_6084_()) {
                leapTargetPos = target.m_20182_();
                hasStoredTarget = true;
            }
            if (!hasStoredTarget) return false;
            double dist = mob.m_20182_().m_82554_(leapTargetPos);
            // Straight-line distance between 2.5 and 8.0 blocks.
            return dist > 2.5 && dist <= 8.0;
        }

        @Override
        public boolean m_8045_() {
            // With leapTick starting at 1 and rising each tick, the leap lasts at most 14 ticks; a
            // leapTick reset to 0 by m_8041_ ends it at once.
            return leapTick > 0 && leapTick < LEAP_DURATION && mob.m_6084_();
        }

        @Override
        public void m_8056_() {
            // Set before the SP check, so a failed check that calls m_8041_ still leaves leapTick
            // at 0 and m_8045_ false.
            leapTick = 1;
            // A failed payment still runs m_8041_, which sets a fresh cooldown.
            if (!mob.consumeSP(1)) {
                m_8041_();
                return;
            }
            if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
                Vec3 mobPos = mob.m_20182_();
                double dx = leapTargetPos.f_82479_ - mobPos.f_82479_;
                double dy = leapTargetPos.f_82480_ - mobPos.f_82480_;
                double dz = leapTargetPos.f_82481_ - mobPos.f_82481_;
                double horizontalDist = Math.sqrt(dx * dx + dz * dz);
                // Level 5 gives a leap power of 0.6. A 2-block horizontal gap then gives 0.6*0.5 =
                // 0.3, gaps of 4 blocks or more give 0.6, and the vertical speed is 0.6*0.8+0.2 =
                // 0.68.
                double leapPower = 0.5 + mob.getFrogLevel() * 0.02;
                float horizontalSpeed = (float) (leapPower * Math.min(horizontalDist / 4.0, 1.0));
                float verticalSpeed = (float) (leapPower * 0.8 + 0.2);
                // A target almost straight above or below gets no velocity at all, since there is
                // no horizontal direction to normalise, yet the flag and sound still fire.
                if (horizontalDist > 0.001) {
                    double normX = dx / horizontalDist;
                    double normZ = dz / horizontalDist;
                    mob.m_20334_(normX * horizontalSpeed, verticalSpeed, normZ * horizontalSpeed);
                }
                mob.f_19804_.m_135381_(DATA_LEAPING, true);
                // Leap flag and countdown both use LEAP_DURATION, so the animation flag lasts as
                // long as the longest possible leap.
                mob.leapAnimTicks = LEAP_DURATION;
                mob.m_5496_(SoundEvents.f_215696_, 0.5F, 1.2F);
            } else {
                m_8041_();
            }
        }

        @Override
        public void m_8037_() {
            leapTick++;
            if (hasStoredTarget && !leapTargetPos.equals(Vec3.f_82478_)) {
                mob.m_21563_().m_24950_(leapTargetPos.f_82479_, leapTargetPos.f_82480_, leapTargetPos.f_82481_, 30.0F, 30.0F);
            }
            // Each leap tick adds -0.04 to the y part of m_20184_, but only while that y is above
            // -0.5.
            if (mob.m_20184_().f_82480_ > -0.5) {
                mob.m_20256_(mob.m_20184_().m_82520_(0.0, -0.04, 0.0));
            }
        }

        @Override
        public void m_8041_() {
            leapTick = 0;
            // The cooldown rolls 40 to 59 ticks, by the same bound rule as the level roll. It is
            // set every time the goal stops, including after a failed start.
            mob.leapCooldown = 40 + mob.m_217043_().m_188503_(20);
            mob.f_19804_.m_135381_(DATA_LEAPING, false);
            hasStoredTarget = false;
            leapTargetPos = Vec3.f_82478_;
        }
    }
}
