/*
 * A flying hostile bee mob that carries its own level, raw stat block, MP and two SP pools,
 * experience, skill map, skill points and titles, and exposes them through the AldetoMob accessors
 * so shared growth and regeneration helpers can work on it. On natural spawn it rolls a level,
 * rebuilds its raw stats by replaying per-level growth from a UUID-seeded random, rolls skill
 * points and fills its pools; later experience raises the level one step at a time. Server ticks
 * drive regeneration, cooldowns and a height cap, while its goals chase, melee or sting targets
 * through the custom FlyingMoveControl. All of this state round-trips through the save tag, and
 * the level is also synced to clients.
 */
package com.aldeto.mod.core.entity.bees;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.RaceSkillInstances;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bee.BeeGrowth;
import com.aldeto.mod.core.evolution.bee.BeeSkillInstances;
import com.aldeto.mod.core.evolution.bee.BeeStats;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.EffectRegistry;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class Finjicote extends Monster implements GeoEntity, AldetoMob {

    /**
     * Synced level value; it is registered with default 1 in m_8097_ and written only through
     * setFinjicoteLevel, which clamps it to 1..MAX_LEVEL.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(Finjicote.class, EntityDataSerializers.f_135028_);

    /**
     * The animation cache is handed to GeckoLib through getAnimatableInstanceCache, and
     * animationPredicate picks one of the three clips below each frame.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");

    /**
     * Raw stats start at the FINJICOTE base values and are later replaced by applyLevelStats on
     * spawn, increased by levelUp, or overwritten from the save tag.
     */
    private int rawHP = BeeStats.FINJICOTE.getBaseHP();
    private int rawMP = BeeStats.FINJICOTE.getBaseMP();
    private int rawSPYellow = BeeStats.FINJICOTE.getBaseSPYellow();
    private int rawSPRed = BeeStats.FINJICOTE.getBaseSPRed();
    private int rawAttack = BeeStats.FINJICOTE.getBaseAttack();
    private int rawDefense = BeeStats.FINJICOTE.getBaseDefense();
    private int rawMagic = BeeStats.FINJICOTE.getBaseMagic();
    private int rawResistance = BeeStats.FINJICOTE.getBaseResistance();
    private int rawSpeed = BeeStats.FINJICOTE.getBaseSpeed();

    /**
     * Current pools are kept between 0 and the getMax values by the setters, spent through
     * consumeMP and consumeSP, and refilled to the maximum on spawn and on every level up.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;

    /**
     * Holds only the leftover toward the next level, because addMobExperience subtracts each
     * level's cost as it levels up.
     */
    private int experience = 0;

    /**
     * Ticks until the sting may fire again; set by performPoisonSting and counted down only on the
     * server.
     */
    int poisonStingCooldown = 0;
    /**
     * Ticks left of the attack clip; it is counted down on both sides, so the client animation
     * also ends.
     */
    int attackAnimTicks = 0;

    /**
     * Maps skill id to skill level; it is seeded with base skills in the constructor, read by the
     * sting for poison_sting, and merged from the save tag on load.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();

    // MP 회복 누산기
    private float mpRegenAccum = 0f;

    /**
     * Idle counter exposed to shared helpers through the increment and reset accessors; it is not
     * written to the save tag.
     */
    private int ticksSinceLastAction = 0;

    /**
     * Both limits come from the FINJICOTE evolution entry and bound the level, the spawn level
     * roll and the skill point roll.
     */
    private static final int MAX_LEVEL = BeeEvolution.FINJICOTE.getMaxLevel();
    private static final int SKILL_POINTS_PER_LEVEL = BeeEvolution.FINJICOTE.getSkillPointsPerLevel();
    // max 레벨 기준 스킬 포인트 총 상한
    private static final int MAX_SKILL_POINTS_CAP = MAX_LEVEL * SKILL_POINTS_PER_LEVEL;

    private int mobSkillPoints = 0;
    /**
     * getMobTitles returns this set itself, so callers change titles by editing it directly.
     */
    private final Set<String> mobTitles = new HashSet<>();

    /**
     * Key of the labyrinth dimension; anything spawned inside it gains night_vision in m_6518_.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth")
    );

    @Override
    public int getMobLevel() { return getFinjicoteLevel(); }

    @Override
    public String getMobEvolutionId() { return "finjicote"; }

    @Override
    public String getMobRaceId() { return "bee"; }

    @Override
    public LivingEntity asEntity() { return this; }

    @Override
    public int getRawHP() { return rawHP; }

    @Override
    public int getRawMP() { return rawMP; }

    @Override
    public int getRawSPYellow() { return rawSPYellow; }

    @Override
    public int getRawSPRed() { return rawSPRed; }

    @Override
    public int getRawAttack() { return rawAttack; }

    @Override
    public int getRawDefense() { return rawDefense; }

    @Override
    public int getRawMagic() { return rawMagic; }

    @Override
    public int getRawResistance() { return rawResistance; }

    @Override
    public int getRawSpeed() { return rawSpeed; }

    @Override
    public int getCurrentMP() { return currentMP; }

    @Override
    public int getCurrentSPYellow() { return currentSPYellow; }

    @Override
    public int getCurrentSPRed() { return currentSPRed; }

    @Override
    public void setMobMP(int amount) {
        // Clamps into the pool; with a maximum of 40, a request of 55 stores 40 and a request of
        // -5 stores 0.
        currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }

    @Override
    public boolean consumeMobMP(int amount) { return consumeMP(amount); }

    @Override
    public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    @Override
    public void addMobExperience(int amount) {
        // Several levels can be gained at once: at level 1 (needs 65), gaining 150 leaves 85 after
        // the first level up, and level 2 needs 90, so it stops at level 2 with 85. At MAX_LEVEL
        // the loop stops and experience keeps accumulating.
        experience += amount;
        while (experience >= getRequiredExp() && getFinjicoteLevel() < MAX_LEVEL) {
            experience -= getRequiredExp();
            levelUp();
        }
    }

    @Override
    public int getMobExperience() { return experience; }

    @Override
    public int getMobRequiredExp() { return getRequiredExp(); }

    @Override
    public float getMpRegenAccumulator() { return mpRegenAccum; }

    @Override
    public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }

    @Override
    public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }

    @Override
    public int getTicksSinceLastAction() { return ticksSinceLastAction; }

    @Override
    public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }

    @Override
    public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }

    @Override
    public Map<String, Integer> getMobSkills() { return mobSkills; }

    @Override
    public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }

    @Override
    public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }

    @Override
    public Set<String> getMobTitles() { return mobTitles; }

    @Override
    public int getMobSkillPoints() { return mobSkillPoints; }

    @Override
    public void setMobSkillPoints(int amount) { mobSkillPoints = Math.max(0, amount); }

    /**
     * The XP reward of 10 is what m_213860_ returns. Gravity is turned off and FlyingMoveControl
     * installed, so movement comes only from the velocity that control sets. Base skills are
     * seeded here before any load, so saved skills merge over them.
     */
    public Finjicote(EntityType<? extends Monster> type, Level level) {
        super((EntityType<? extends Monster>) type, level);
        this.f_21364_ = 10;
        this.m_20242_(true);
        this.f_21342_ = new FlyingMoveControl(this);

        for (RaceSkillInstances.SkillEntry skill : BeeSkillInstances.getBaseSkills(BeeEvolution.FINJICOTE)) {
            mobSkills.put(skill.name(), skill.level());
        }

        this.m_6210_();
    }

    /**
     * Base attribute values for the entity type; the 0.35 entry is the attribute that
     * FlyingMoveControl multiplies into its flight speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 2.5D)
                .m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22284_, 2.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Every pose gets the entity type's default dimensions, whatever the level.
        return this.m_6095_().m_20680_();
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Flying navigation plans paths through air rather than along the ground, matching the
        // disabled gravity.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_26440_(false);
        nav.m_7008_(true);
        nav.m_26443_(true);
        return nav;
    }

    @Override
    protected void m_8097_() {
        // The level entry is registered after super's own entries, so getFinjicoteLevel has a
        // value before any spawn roll or load.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    public int getFinjicoteLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }

    public void setFinjicoteLevel(int level) {
        // For example, a 0 read from a missing save entry becomes 1, and MAX_LEVEL + 5 becomes
        // MAX_LEVEL. Dimensions are refreshed on the side that sets the value, and clients do the
        // same in m_7350_.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs when a synced value changes, so clients refresh size once the new level arrives.
        if (DATA_LEVEL.equals(key)) this.m_6210_();
    }

    /**
     * The maxima are stat values passed through the matching boost methods, so a maximum can
     * change while the current value stays until a setter or refill clamps or resets it.
     */
    public int getMaxMP() { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    public boolean consumeMP(int amount) {
        // A zero or negative cost always succeeds without spending anything; an unaffordable cost
        // leaves the pool untouched and returns false.
        if (amount <= 0) return true;
        if (currentMP >= amount) { currentMP -= amount; return true; }
        return false;
    }

    /**
     * Spends only the yellow SP pool. It is package-private because PoisonStingGoal calls it
     * directly.
     */
    boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) { currentSPYellow -= amount; return true; }
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // nextInt(MAX_LEVEL - 1) yields 0..MAX_LEVEL-2, so spawns land in 1..MAX_LEVEL-1; with a
        // MAX_LEVEL of 10, that means levels 1 to 9.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        // The level is set before stats are rebuilt, so attribute application sees the new level.
        this.setFinjicoteLevel(randomLevel);
        this.applyLevelStats(randomLevel);
        // 레벨 비례 스킬 포인트
        this.randomizeSkillPoints(randomLevel, level.m_213780_());

        // Health and the pools are refilled after stats are rebuilt, so the maxima already reflect
        // the rolled level.
        this.m_21153_(this.m_21233_());
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            this.mobSkills.put("night_vision", 1);
        }

        return groupData;
    }

    // 레벨에 따라 받는 스킬 포인트 범위를 결정
    // 동시에 레벨과 무관한 절대 상한(MAX_LEVEL * SKILL_POINTS_PER_LEVEL) 적용
    private void randomizeSkillPoints(int level, RandomSource random) {
        // Example with 3 points per level: level 5 gives maxByLevel 12, and the +1 makes the roll
        // 0..12 inclusive; level 1 always gets 0.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Cost of the next level: 40 + 25 × level, so level 1 needs 65 and level 4 needs 140.
     */
    private int getRequiredExp() { return 40 + (getFinjicoteLevel() * 25); }

    /**
     * The level is raised first, and the growth helper then computes the delta for the new level
     * from the entity.
     */
    private void levelUp() {
        int newLevel = getFinjicoteLevel() + 1;
        this.setFinjicoteLevel(newLevel);
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta skips stat growth, but attributes are still reapplied and the pools still
        // refilled.
        if (delta != null) {
            this.rawHP += delta.hp(); this.rawMP += delta.mp(); this.rawSPYellow += delta.spY();
            this.rawSPRed += delta.spR(); this.rawAttack += delta.atk(); this.rawDefense += delta.def();
            this.rawMagic += delta.mag(); this.rawResistance += delta.res(); this.rawSpeed += delta.spd();
        }
        // Mirrors the new level into the entity's persistent data under KumoLevel; the save tag
        // stores FinjicoteLevel separately.
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
        this.m_21153_(this.m_21233_());
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
    }

    /**
     * Rebuilds stats from the base values instead of adding to the current ones, so repeated calls
     * do not stack. Each level from 2 up adds one growth delta, so level 1 keeps the base stats.
     */
    public void applyLevelStats(int level) {
        BeeStats baseStats = BeeStats.FINJICOTE;
        int hp = baseStats.getBaseHP(); int mp = baseStats.getBaseMP(); int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed(); int atk = baseStats.getBaseAttack(); int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic(); int res = baseStats.getBaseResistance(); int spd = baseStats.getBaseSpeed();
        // Seeding from the UUID's high bits makes the same entity replay the same growth rolls
        // every time this runs.
        Random deterministicRand = new Random(m_20148_().getMostSignificantBits());
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta growth = BeeGrowth.getGrowthDeltaInternal(BeeEvolution.FINJICOTE, i, deterministicRand);
            hp += growth.hp(); mp += growth.mp(); spY += growth.spY(); spR += growth.spR();
            atk += growth.atk(); def += growth.def(); mag += growth.mag(); res += growth.res(); spd += growth.spd();
        }
        rawHP = hp; rawMP = mp; rawSPYellow = spY; rawSPRed = spR;
        rawAttack = atk; rawDefense = def; rawMagic = mag; rawResistance = res; rawSpeed = spd;
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // Sting outranks melee, and both claim MOVE and LOOK, so the melee goal is held off while
        // a sting attempt runs.
        this.f_21345_.m_25352_(2, new PoisonStingGoal(this));
        this.f_21345_.m_25352_(3, new BeeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new FlyRandomGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Targeting retaliates against attackers first and falls back to the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // tickHeroCombatBoost and the animation countdown run on both sides.
        this.tickHeroCombatBoost();
        if (attackAnimTicks > 0) attackAnimTicks--;
        // The other counters and regeneration run only on the server side.
        if (!this.m_9236_().m_5776_()) {
            if (poisonStingCooldown > 0) poisonStingCooldown--;
            AldetoMobGrowthHelper.tickRegen(this);
            // A flat heal of 1 every 200 ticks (10 seconds at 20 ticks per second), on top of
            // tickRegen.
            if (this.f_19797_ % 200 == 0) {
                this.m_5634_(1.0F);
            }
            // With no target, the bee is pushed down at 0.5 blocks per tick whenever it is more
            // than 20 blocks above the highest motion-blocking block under it, keeping its
            // horizontal velocity. FlyRandomGoal uses the same 20-block ceiling.
            if (this.m_5448_() == null) {
                int groundY = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(this.m_20185_()), (int) Math.floor(this.m_20189_()));
                double maxFlyY = groundY + 20;
                if (this.m_20186_() > maxFlyY) this.m_20334_(m_20184_().f_82479_, -0.5D, m_20184_().f_82481_);
            }
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The extra hit follows only a successful normal attack on a living target.
        boolean hurt = super.m_7327_(target);
        if (hurt && target instanceof LivingEntity living) {
            // Zeroing the target's hurt timer lets the second damage call in the same tick
            // register instead of being absorbed.
            living.f_19802_ = 0;
            // The extra hit is the attack stat divided by 5, so 40 attack adds 8 damage, with this
            // mob as the source.
            living.m_6469_(this.m_269291_().m_269333_(this), getStatAttack() / 5.0F);
        }
        return hurt;
    }

    @Override
    public void m_7822_(byte id) {
        // Event 4 is broadcast by performPoisonSting; receiving it starts the 20-tick attack clip
        // on clients.
        if (id == 4) {
            this.attackAnimTicks = 20;
        } else {
            super.m_7822_(id);
        }
    }

    /**
     * Short sting attempt that lasts up to 20 ticks. On its first tick it may deal direct damage
     * and apply a damage-over-time poison whose strength, length and cooldown scale with the
     * poison_sting skill level.
     */
    static class PoisonStingGoal extends Goal {
        private final Finjicote mob;
        private int attackTick;
        public PoisonStingGoal(Finjicote mob) { this.mob = mob; this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        public boolean m_8036_() {
            if (mob.poisonStingCooldown > 0) return false;
            if (mob.currentSPYellow < 3) return false;
            LivingEntity target = mob.m_5448_();
            // Needs the cooldown at 0, at least 3 yellow SP, and a living target within 4 blocks
            // (16 is a squared distance).
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 16.0D;
        }

        /**
         * Ends after 20 ticks or when the target is gone or dead.
         */
        public boolean m_8045_() { LivingEntity t = mob.m_5448_(); return t != null && t.m_6084_() && attackTick < 20; }
        public void m_8056_() { attackTick = 0; }

        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            attackTick++;
            // Only tick 1 can sting, with a 60% chance. A miss leaves the cooldown at 0, so the
            // goal can start again once its 20 ticks end.
            if (attackTick == 1 && mob.m_217043_().m_188501_() < 0.6f) performPoisonSting(target);
        }

        private void performPoisonSting(LivingEntity target) {
            // The swing animation and event are sent before the SP check, so the swing still shows
            // if SP ran short since canUse.
            mob.attackAnimTicks = 20;
            mob.m_9236_().m_7605_(mob, (byte) 4);
            if (!mob.consumeSP(3)) return;
            float attack = mob.getStatAttack();
            // Direct damage is attack / 10 × 1.3; 50 attack deals 6.5.
            float directDamage = (attack / 10f) * 1.3f;
            target.m_6469_(target.m_269291_().m_269333_(mob), directDamage);
            int skillLevel = mob.mobSkills.getOrDefault("poison_sting", 1);
            float magic = mob.getStatMagic();
            // Skill level 1 gives 2% of magic, and level 10 gives about 12%, in even steps
            // between.
            float damagePercent = 0.02f + (0.099999994f * ((skillLevel - 1) / 9.0f));
            // With 100 magic at skill level 1: 100 × 0.02 / 10 = 0.2 per second, and 0.01 per
            // tick.
            float damagePerSecond = (magic * damagePercent) / 10.0f;
            float damagePerTick = damagePerSecond / 20.0f;
            // Duration runs from 6 s (120 ticks) at skill level 1 to 15 s (300 ticks) at level 10.
            float durationSeconds = 6.0f + (9.0f * ((skillLevel - 1) / 9.0f));
            int durationTicks = Math.round(durationSeconds * 20.0f);
            // The per-tick damage travels as the float's raw bit pattern packed into the int
            // amplifier that applyEffectWithEncodedDamage receives.
            int amplifier = Float.floatToIntBits(damagePerTick);
            // The source is recorded before the effect is applied, so the poison is attributed to
            // this mob.
            EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob);
            EffectHelper.applyEffectWithEncodedDamage(mob, target, EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier);
            // Cooldown is 1200 - 100 × level, floored at 200: 1100 ticks at level 1 and 200 from
            // level 10 up.
            mob.poisonStingCooldown = Math.max(200, 1200 - skillLevel * 100);
            mob.m_5496_(SoundEvents.f_11692_, 1.0F, 1.5F);
        }
        public void m_8041_() { this.attackTick = 0; }
    }

    /**
     * Melee chase that runs as long as a living target exists; its third constructor argument is
     * ignored.
     */
    static class BeeAttackGoal extends Goal {
        private final Finjicote mob;
        private final double speed;
        private int attackCooldown;
        public BeeAttackGoal(Finjicote mob, double speed, boolean unused) { this.mob = mob; this.speed = speed; this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        public boolean m_8036_() { LivingEntity t = mob.m_5448_(); return t != null && t.m_6084_(); }
        public boolean m_8045_() { LivingEntity t = mob.m_5448_(); return t != null && t.m_6084_(); }
        public void m_8056_() { attackCooldown = 0; }
        public void m_8041_() { }
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // dist is a squared distance; the bee steers only beyond 3, about 1.73 blocks, and
            // hovers in place when closer.
            double dist = mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            if (dist > 3.0D) mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), this.speed);
            checkAndPerformAttack(target, dist);
        }
        private void checkAndPerformAttack(LivingEntity target, double dist) {
            // Squared reach from twice the bee's width plus the target's width; a width of 0.7
            // against 0.6 gives 1.96 + 0.6 = 2.56.
            double reach = (mob.m_20205_() * 2.0F) * (mob.m_20205_() * 2.0F) + target.m_20205_();
            // The cooldown is set to 20 and then decremented in the same call, which still spaces
            // hits 20 ticks apart.
            if (dist <= reach) { if (attackCooldown <= 0) { attackCooldown = 20; mob.m_7327_(target); } }
            if (attackCooldown > 0) attackCooldown--;
        }
    }

    /**
     * Turns each move request into one tick of straight-line velocity toward the point, which
     * suits the mob's disabled gravity.
     */
    static class FlyingMoveControl extends MoveControl {
        private final Mob mob;
        public FlyingMoveControl(Mob mob) { super(mob); this.mob = mob; }
        public void m_8126_() {
            if (this.f_24981_ != MoveControl.Operation.MOVE_TO) return;
            // Switching back to WAIT makes every request last one tick, so goals must re-issue the
            // target each tick to keep flying.
            this.f_24981_ = MoveControl.Operation.WAIT;
            double dx = this.f_24975_ - mob.m_20185_();
            double dy = this.f_24976_ - mob.m_20186_();
            double dz = this.f_24977_ - mob.m_20189_();
            double distSqr = dx * dx + dy * dy + dz * dz;
            // Inside 0.1 blocks no velocity is set, which avoids dividing by a near-zero distance.
            if (distSqr < 0.01) return;
            double dist = Math.sqrt(distSqr);
            // Speed is modifier × movement-speed attribute × 0.3; 1.0 × 0.35 × 0.3 gives 0.105
            // blocks per tick.
            float speed = (float) (this.f_24978_ * mob.m_21133_(Attributes.f_22279_)) * 0.3f;
            mob.m_20334_((dx / dist) * speed, (dy / dist) * speed, (dz / dist) * speed);
            // atan2 gives the heading in degrees, the -90 turns it into entity yaw, and the turn
            // is limited to 90 degrees per tick.
            mob.m_146922_(this.m_24991_(mob.m_146908_(), (float)(Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F, 90.0F));
        }
    }

    /**
     * Idle wandering that runs only without a target and picks nearby air blocks; a run is
     * followed by a random pause.
     */
    static class FlyRandomGoal extends Goal {
        private final Finjicote mob;
        private final double speed;
        private int cooldown;
        double wantedX, wantedY, wantedZ;
        public FlyRandomGoal(Finjicote mob, double speed) { this.mob = mob; this.speed = speed; this.m_7021_(EnumSet.of(Flag.MOVE)); }
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            // The pause counts down only while canUse is polled with no target.
            if (cooldown > 0) { cooldown--; return false; }
            Vec3 pos = findRandomAirPos();
            if (pos != null) { wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_; }
            return pos != null;
        }
        /**
         * Keeps flying until within about 1.41 blocks (2 squared) of the point or until a target
         * appears.
         */
        public boolean m_8045_() { return mob.m_5448_() == null && mob.m_20275_(wantedX, wantedY, wantedZ) > 2.0D; }
        public void m_8056_() {
            // start draws a fresh point that replaces the one canUse found; if this draw fails,
            // the earlier point stays as the target for tick.
            Vec3 pos = findRandomAirPos();
            if (pos != null) { wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_; mob.m_21566_().m_6849_(pos.f_82479_, pos.f_82480_, pos.f_82481_, this.speed); }
        }
        public void m_8037_() {
            if (mob.m_5448_() == null && mob.m_20275_(wantedX, wantedY, wantedZ) > 2.0D) mob.m_21566_().m_6849_(wantedX, wantedY, wantedZ, this.speed);
        }
        /**
         * Pause of 60..119 ticks before the next wander.
         */
        public void m_8041_() { cooldown = 60 + mob.m_217043_().m_188503_(60); }
        /**
         * Five tries within ±10 blocks horizontally; returns the centre of the first empty block,
         * or null.
         */
        @Nullable private Vec3 findRandomAirPos() {
            BlockPos current = mob.m_20183_(); int range = 10;
            for (int i = 0; i < 5; i++) {
                int x = current.m_123341_() + mob.m_217043_().m_188503_(range * 2 + 1) - range;
                int z = current.m_123343_() + mob.m_217043_().m_188503_(range * 2 + 1) - range;
                int groundY = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Height is the current Y from -2 to +4, at least 1, and capped 20 above the
                // ground at that column, matching the cap in m_8119_.
                int y = Math.max(1, current.m_123342_() + mob.m_217043_().m_188503_(7) - 2);
                y = Math.min(y, groundY + 20);
                BlockPos targetPos = new BlockPos(x, y, z);
                if (mob.m_9236_().m_46859_(targetPos)) return new Vec3(x + 0.5D, y + 0.5D, z + 0.5D);
            }
            return null;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Every stat, pool, experience value, skill and title is saved under its own key; the
        // level is saved as FinjicoteLevel.
        super.m_7380_(tag); tag.m_128405_("FinjicoteLevel", getFinjicoteLevel()); tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP); tag.m_128405_("RawSPYellow", rawSPYellow); tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack); tag.m_128405_("RawDefense", rawDefense); tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance); tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("CurrentMP", currentMP); tag.m_128405_("CurrentSPYellow", currentSPYellow); tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("Experience", experience);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        CompoundTag skillTag = new CompoundTag();
        // Skills are written as one int entry per skill id.
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) skillTag.m_128405_(entry.getKey(), entry.getValue());
        tag.m_128365_("MobSkills", skillTag);
        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The level goes through setFinjicoteLevel, so any stored value is clamped to
        // 1..MAX_LEVEL.
        super.m_7378_(tag); setFinjicoteLevel(tag.m_128451_("FinjicoteLevel")); rawHP = tag.m_128451_("RawHP");
        rawMP = tag.m_128451_("RawMP"); rawSPYellow = tag.m_128451_("RawSPYellow"); rawSPRed = tag.m_128451_("RawSPRed");
        rawAttack = tag.m_128451_("RawAttack"); rawDefense = tag.m_128451_("RawDefense"); rawMagic = tag.m_128451_("RawMagic");
        rawResistance = tag.m_128451_("RawResistance"); rawSpeed = tag.m_128451_("RawSpeed");
        currentMP = tag.m_128451_("CurrentMP"); currentSPYellow = tag.m_128451_("CurrentSPYellow"); currentSPRed = tag.m_128451_("CurrentSPRed");
        experience = tag.m_128451_("Experience");
        mobSkillPoints = tag.m_128451_("MobSkillPoints");
        if (tag.m_128441_("MobSkills")) {
            CompoundTag skillTag = tag.m_128469_("MobSkills");
            // Loaded skills are merged over the constructor's base skills rather than replacing
            // the map.
            for (String key : skillTag.m_128431_()) mobSkills.put(key, skillTag.m_128451_(key));
        }
        if (tag.m_128441_("MobTitles")) {
            // Titles are cleared first, so the saved list replaces the current set.
            mobTitles.clear();
            // NBT type 8 is the string tag, so only string entries are read.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }
        // Runs after everything is loaded, so validation sees the final skill map and level.
        AldetoMobGrowthHelper.validateMobSkills(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { controllers.add(new AnimationController<>(this, "controller", 10, this::animationPredicate)); }
    private <E extends GeoEntity> PlayState animationPredicate(AnimationState<E> event) {
        // The attack clip takes priority over walking, and walking over idle.
        if (attackAnimTicks > 0) return event.setAndContinue(ATTACK);
        if (event.isMoving()) return event.setAndContinue(WALK);
        return event.setAndContinue(IDLE);
    }
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11691_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11741_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11740_; }
    /**
     * Left empty, so no step sound plays.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState blockIn) { }
    /**
     * Returns the XP reward set in the constructor.
     */
    @Override
    public int m_213860_() { return this.f_21364_; }
    /**
     * Returns false without calling super, so the superclass's fall-damage handling never runs.
     */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }
}
