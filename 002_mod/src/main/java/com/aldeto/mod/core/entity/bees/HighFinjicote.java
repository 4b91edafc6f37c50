/*
 * Defines a flying monster that levels from 1 up to a cap, keeping its level in synced entity data
 * and its raw stats, MP and SP pools, skills, skill points, titles and cooldowns in fields that
 * m_7380_ saves and m_7378_ restores. On spawn, m_6518_ rolls a level, rebuilds stats from base
 * values plus per-level growth drawn from a UUID-seeded Random, rolls skill points and fills the
 * pools. For natural or chunk-generation spawns it also adds up to three lower-level Finjicote
 * escorts. Experience added later raises the level one step at a time through levelUp, which adds
 * a growth delta to the current stats instead of rebuilding them. Each tick counts down cooldowns,
 * runs regeneration and caps idle altitude, while two nested goals drive flight and melee through
 * a FlyingMoveControl that turns each move request into a single velocity set.
 */
package com.aldeto.mod.core.entity.bees;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bee.BeeGrowth;
import com.aldeto.mod.core.evolution.bee.BeeStats;
import com.aldeto.mod.data.MobRegistry;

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
import net.minecraft.server.level.ServerLevel;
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

/**
 * Flying bee monster whose level lives in synced entity data while its raw stats, pools, skills
 * and cooldowns live in fields. AldetoMobGrowthHelper pushes the raw stats into attributes.
 * Every field that is written in m_7380_ has to be read back under the same key in m_7378_.
 */
public class HighFinjicote extends Monster implements GeoEntity, AldetoMob {

    /**
     * Defaults to 1 in m_8097_; every write in this class goes through setHighFinjicoteLevel,
     * which clamps it to 1..MAX_LEVEL.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(HighFinjicote.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Chosen by animationPredicate in priority order ATTACK, WALK, IDLE; ATTACK plays once while
     * the other two loop.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");

    /**
     * Start at the HIGH_FINJICOTE base values; applyLevelStats and m_7378_ replace them, while
     * levelUp adds to them.
     */
    private int rawHP = BeeStats.HIGH_FINJICOTE.getBaseHP();
    private int rawMP = BeeStats.HIGH_FINJICOTE.getBaseMP();
    private int rawSPYellow = BeeStats.HIGH_FINJICOTE.getBaseSPYellow();
    private int rawSPRed = BeeStats.HIGH_FINJICOTE.getBaseSPRed();
    private int rawAttack = BeeStats.HIGH_FINJICOTE.getBaseAttack();
    private int rawDefense = BeeStats.HIGH_FINJICOTE.getBaseDefense();
    private int rawMagic = BeeStats.HIGH_FINJICOTE.getBaseMagic();
    private int rawResistance = BeeStats.HIGH_FINJICOTE.getBaseResistance();
    private int rawSpeed = BeeStats.HIGH_FINJICOTE.getBaseSpeed();

    /**
     * Pools start empty; m_6518_ fills them to their maximums only after stats are applied, and
     * consumeMP and consumeSP never take them below 0.
     */
    private int currentMP = 0;
    private int currentSPYellow = 0;
    private int currentSPRed = 0;

    /**
     * Experience toward the next level; addMobExperience spends it on level-ups and keeps the
     * remainder.
     */
    private int experience = 0;
    /**
     * While this is above zero, animationPredicate plays ATTACK. A landed hit sets it on the server
     * and, through entity event 4, on clients; it counts down on both.
     */
    int attackAnimTicks = 0;
    /**
     * Skill id to remaining ticks, counted down by one per tick in m_8119_; expired entries stay
     * in the map at 0.
     */
    private final Map<String, Integer> skillCooldowns = new HashMap<>();

    /**
     * Skill id to skill level, filled by loadMobSkillsFromConfig in m_6518_ or from saved data in
     * m_7378_.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();

    /**
     * Fractional MP regeneration carried between ticks; addMpRegenAccumulator adds fractions and
     * drainMpRegenAccumulator subtracts whole units.
     */
    private float mpRegenAccum = 0;
    private int ticksSinceLastAction = 0;

    private static final int MAX_LEVEL = BeeEvolution.HIGH_FINJICOTE.getMaxLevel();
    private static final int SKILL_POINTS_PER_LEVEL = BeeEvolution.HIGH_FINJICOTE.getSkillPointsPerLevel();
    /**
     * Equals the points after MAX_LEVEL full levels; because randomizeSkillPoints uses level - 1,
     * a clamped level never reaches this cap there.
     */
    private static final int MAX_SKILL_POINTS_CAP = MAX_LEVEL * SKILL_POINTS_PER_LEVEL;

    private int mobSkillPoints = 0;
    private final Set<String> mobTitles = new HashSet<>();

    /**
     * Compared with the spawn dimension in m_6518_; a bee spawned there gets night_vision at level
     * 1.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    @Override public int getMobLevel() { return getHighFinjicoteLevel(); }
    /**
     * The id is fixed, so getCurrentEvolution always looks up "high_finjicote".
     */
    @Override public String getMobEvolutionId() { return "high_finjicote"; }
    @Override public String getMobRaceId() { return "bee"; }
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
     * Clamps into 0..getMaxMP(); with a max of 40, 55 becomes 40 and -3 becomes 0.
     */
    @Override public void setMobMP(int amount) {
        currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }
    @Override public void setMobSPYellow(int amount) {
        currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }
    /**
     * Both go to the all-or-nothing consume methods below; the SP variant spends only yellow SP.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }

    /**
     * Adds the amount, then levels up while the total covers the requirement, re-reading the
     * requirement after each level-up. With 0 stored, 250 added and requirements of 100 then 120,
     * the bee gains two levels and keeps 30. At MAX_LEVEL the loop stops and experience keeps
     * growing; a negative amount lowers it without ever removing a level.
     */
    @Override public void addMobExperience(int amount) {
        experience += amount;
        int required = AldetoMobGrowthHelper.getRequiredExp(this);
        while (experience >= required && getHighFinjicoteLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = AldetoMobGrowthHelper.getRequiredExp(this);
        }
    }
    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return AldetoMobGrowthHelper.getRequiredExp(this); }

    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= (float) amount; }

    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }

    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }
    @Override public void setMobSkill(String skillId, int level) { mobSkills.put(skillId, level); }
    @Override public void removeMobSkill(String skillId) { mobSkills.remove(skillId); }
    @Override public Set<String> getMobTitles() { return mobTitles; }

    @Override public int getMobSkillPoints() { return mobSkillPoints; }
    /**
     * Negative amounts are stored as 0.
     */
    @Override public void setMobSkillPoints(int amount) { mobSkillPoints = Math.max(0, amount); }

    @Override public Map<String, Integer> getSkillCooldowns() { return skillCooldowns; }

    /**
     * Sets no gravity and installs FlyingMoveControl so every m_6849_ request from the goals
     * becomes a direct velocity; f_21364_ of 25 is what m_213860_ returns.
     */
    public HighFinjicote(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 25;
        this.m_20242_(true);
        this.f_21342_ = new FlyingMoveControl(this);
        m_6210_();
    }

    /**
     * Starting attribute values for the entity type, before applyLevelStats or levelUp push any
     * level stats into attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 50.0)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 20.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.2);
    }

    @Nullable
    private Evolution getCurrentEvolution() {
        // Returns null only for a null or empty id; otherwise the result is whatever
        // Evolution.fromId gives.
        String id = getMobEvolutionId();
        if (id == null || id.isEmpty()) return null;
        return Evolution.fromId(id);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Size comes from BoundBoxRegistry and is the same for every pose; the parent's size is
        // used only when no evolution is found.
        Evolution evo = getCurrentEvolution();
        if (evo != null) return BoundBoxRegistry.getAABBForEvolution(evo);
        return super.m_6972_(pose);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New bees start at level 1 until m_6518_ or m_7378_ sets the real level.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    public int getHighFinjicoteLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    public void setHighFinjicoteLevel(int level) {
        // Clamping means a level of 0 or below becomes 1 and anything above MAX_LEVEL stops there;
        // m_6210_ follows each write.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Level changes that arrive as synced data skip setHighFinjicoteLevel, so its m_6210_ call
        // is repeated here for them.
        if (DATA_LEVEL.equals(key)) this.m_6210_();
    }

    /**
     * Maximum pools are the stat values passed through the matching boost methods; the setters and
     * m_6518_ read them.
     */
    public int getMaxMP() { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    /**
     * Non-positive amounts succeed without spending; otherwise the whole amount is spent or
     * nothing is. With 10 MP, asking for 12 fails and leaves 10, asking for 8 succeeds and leaves
     * 2.
     */
    public boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        if (currentMP >= amount) { currentMP -= amount; return true; }
        return false;
    }

    /**
     * Same rule as consumeMP, applied to yellow SP only; red SP is never spent here.
     */
    boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) { currentSPYellow -= amount; return true; }
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        // The parent's result is kept and returned once level, stats, skills, pools and escorts
        // are set.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // The nextInt bound is MAX_LEVEL - 5, so levels run from 5 to MAX_LEVEL - 1; with
        // MAX_LEVEL 20 that is 5 to 19.
        int randomLevel = 5 + level.m_213780_().m_188503_(MAX_LEVEL - 5);
        this.setHighFinjicoteLevel(randomLevel);
        applyLevelStats(randomLevel);

        randomizeSkillPoints(randomLevel, level.m_213780_());

        // Config skills load before night_vision is added below, so that put overrides any level
        // the config gave it.
        loadMobSkillsFromConfig();

        // Health and pools are filled only after applyLevelStats, so the maximums reflect the
        // rolled level.
        m_21153_(m_21233_());
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            mobSkills.put("night_vision", 1);
        }

        // Natural spawns bring a small escort of lower-level Finjicotes
        if ((spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION)
                && level instanceof ServerLevel serverLevel) {

            // Each attempt whose spot fails findSafeSpawnAbove is skipped, so zero to three
            // escorts appear.
            int swarmSize = 3;
            for (int i = 0; i < swarmSize; i++) {
                // Each offset is (nextDouble - 0.5) * 6, a value in [-3, 3), so escorts start
                // within 3 blocks on X and Z at the leader's height.
                double offsetX = (level.m_213780_().m_188500_() - 0.5) * 6.0;
                double offsetZ = (level.m_213780_().m_188500_() - 0.5) * 6.0;
                double spawnX = this.m_20185_() + offsetX;
                double spawnY = this.m_20186_();
                double spawnZ = this.m_20189_() + offsetZ;

                Vec3 spawnPos = findSafeSpawnAbove(serverLevel, spawnX, spawnY, spawnZ);

                if (spawnPos != null) {
                    Finjicote bee = new Finjicote(MobRegistry.FINJICOTE.get(), serverLevel);
                    bee.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

                    // Two to four levels below the leader and never below 1; a level-10 leader
                    // gets escorts of level 6, 7 or 8, and a level-5 leader gets 1, 2 or 3.
                    int followerLevel = Math.max(1, randomLevel - 2 - level.m_213780_().m_188503_(3));
                    bee.setFinjicoteLevel(followerLevel);
                    bee.applyLevelStats(followerLevel);
                    // The escort's level and stats are set before its health and pools are filled,
                    // the same order used for the leader.
                    bee.m_21153_(bee.m_21233_());
                    bee.setMobMP(bee.getMaxMP());
                    bee.setMobSPYellow(bee.getMaxSPYellow());

                    // Added only after full setup, so it enters the world already at its level.
                    serverLevel.m_7967_(bee);
                }
            }
        }

        return groupData;
    }

    /**
     * Gives a uniform roll from 0 to (level - 1) * SKILL_POINTS_PER_LEVEL inclusive; with level 10
     * and 3 points per level that is 0 to 27, and a level-1 bee always gets 0.
     */
    private void randomizeSkillPoints(int level, RandomSource random) {
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);

        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Adds the helper's delta to the current raw stats, unlike applyLevelStats, which rebuilds
     * them; a null delta leaves them unchanged. The new level is also written to persistent data
     * under "KumoLevel" before attributes are reapplied. Only addMobExperience calls this, after
     * checking MAX_LEVEL.
     */
    private void levelUp() {
        int newLevel = getHighFinjicoteLevel() + 1;
        setHighFinjicoteLevel(newLevel);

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
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    /**
     * Apply stats for a specific level directly from BeeEvolution/BeeStats/BeeGrowth.
     */
    public void applyLevelStats(int level) {
        // Always starts again from base values, so calling this twice with the same level gives
        // the same stats instead of adding up.
        BeeStats baseStats = BeeStats.HIGH_FINJICOTE;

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

        // Level 1 keeps base stats; level 5 adds the deltas for levels 2 through 5 in order, each
        // drawn from the same Random, so later deltas depend on earlier draws.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta growth = BeeGrowth.getGrowthDeltaInternal(BeeEvolution.HIGH_FINJICOTE, i, deterministicRand);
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

        // The raw fields are replaced only after the loop, then pushed to attributes in one call.
        this.rawHP = hp;
        this.rawMP = mp;
        this.rawSPYellow = spY;
        this.rawSPRed = spR;
        this.rawAttack = atk;
        this.rawDefense = def;
        this.rawMagic = mag;
        this.rawResistance = res;
        this.rawSpeed = spd;

        AldetoMobGrowthHelper.applyAttributes(this);
    }

    /**
     * Tests a 0.5 by 0.5 box with m_45772_ at y, then y+1 up to y+4, and returns the first
     * position that passes, or null after five failures; x and z never change.
     */
    @Nullable
    private Vec3 findSafeSpawnAbove(Level level, double x, double y, double z) {
        int attempts = 5;
        for (int i = 0; i < attempts; i++) {
            double checkY = y + i;
            if (level.m_45772_(new EntityDimensions(0.5F, 0.5F, false).m_20384_(x, checkY, z))) {
                return new Vec3(x, checkY, z);
            }
        }
        return null;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win: skills are tried before melee, and wandering and looking around only
        // run when those leave their flags free.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new BeeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new FlyRandomGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        // Retaliation against an attacker takes precedence over picking the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        // attackAnimTicks counts down on both sides so the animation ends after 20 ticks;
        // everything below runs only when m_5776_() is false.
        super.m_8119_();
        tickHeroCombatBoost();
        if (attackAnimTicks > 0) attackAnimTicks--;
        if (!this.m_9236_().m_5776_()) {
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet())
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);

            AldetoMobGrowthHelper.tickRegen(this);

            if (this.f_19797_ % 200 == 0) this.m_5634_(1.0F);

            // Without a target, keep the bee from drifting more than 20 blocks above the ground
            if (this.m_5448_() == null) {
                // Ground is the MOTION_BLOCKING height at the floored X and Z; with ground 64 the
                // ceiling is 84, and a higher bee gets a fixed downward velocity of 0.5 while its
                // horizontal velocity is kept.
                int groundY = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, (int)Math.floor(this.m_20185_()), (int)Math.floor(this.m_20189_()));
                double maxFlyY = groundY + 20;
                if (this.m_20186_() > maxFlyY) {
                    this.m_20334_(this.m_20184_().f_82479_, -0.5D, this.m_20184_().f_82481_);
                }
            }
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The animation, event and extra damage happen only when the parent attack reports a hit.
        boolean hurt = super.m_7327_(target);
        if (hurt) {
            attackAnimTicks = 20;
            this.m_9236_().m_7605_(this, (byte) 4);
        }
        if (hurt && target instanceof LivingEntity living) {
            // The target's f_19802_ is set to 0 right before a second m_6469_ call with a damage
            // source built from this bee; its amount is getStatAttack() / 5, so a stat of 40 gives
            // 8.0.
            living.f_19802_ = 0;
            living.m_6469_(this.m_269291_().m_269333_(this), (float) this.getStatAttack() / 5.0F);
        }
        return hurt;
    }

    @Override
    public void m_7822_(byte id) {
        // Event 4 is the one broadcast from m_7327_; every other id goes to the parent.
        if (id == 4) {
            this.attackAnimTicks = 20;
        } else {
            super.m_7822_(id);
        }
    }

    /**
     * Chases the target and swings at it, holding MOVE and LOOK while the target exists and
     * m_6084_ is true; the boolean constructor argument is not stored.
     */
    static class BeeAttackGoal extends Goal {
        private final HighFinjicote mob;
        private final double speed;
        private int attackCooldown;

        public BeeAttackGoal(HighFinjicote mob, double speed, boolean unused) {
            this.mob = mob;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_();
        }

        @Override
        public void m_8056_() {
            // Starting with cooldown 0 lets the first swing land on the first tick in reach.
            this.attackCooldown = 0;
        }

        @Override
        public void m_8041_() {}

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            double dist = mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            // Beyond 3.0 the move request is reissued every tick, because FlyingMoveControl uses
            // each request once; within 3.0 no new request is made.
            if (dist > 3.0D) {
                mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
            }
            checkAndPerformAttack(target, dist);
        }

        private void checkAndPerformAttack(LivingEntity target, double dist) {
            // Reach is (width * 2) squared plus the target's width, compared with the value from
            // m_20275_; a bee of width 1.0 against a target of width 0.6 has reach 4.6.
            double reach = mob.m_20205_() * 2.0F * mob.m_20205_() * 2.0F + target.m_20205_();
            if (dist <= reach && this.attackCooldown <= 0) {
                // Set to 20 and decremented to 19 in the same call, so with the target in reach a
                // swing happens every 20 calls.
                this.attackCooldown = 20;
                mob.m_7327_(target);
            }
            if (this.attackCooldown > 0) this.attackCooldown--;
        }
    }

    /**
     * Turns one MOVE_TO request into a single velocity set toward the wanted point, then drops
     * back to WAIT, so callers must reissue requests to keep moving.
     */
    static class FlyingMoveControl extends MoveControl {
        private final Mob mob;

        public FlyingMoveControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void m_8126_() {
            if (this.f_24981_ != Operation.MOVE_TO) return;
            this.f_24981_ = Operation.WAIT;
            double dx = this.f_24975_ - mob.m_20185_();
            double dy = this.f_24976_ - mob.m_20186_();
            double dz = this.f_24977_ - mob.m_20189_();
            double distSqr = dx * dx + dy * dy + dz * dz;
            // Within 0.1 blocks nothing is changed, leaving the current velocity as it is.
            if (distSqr < 0.01D) return;
            double dist = Math.sqrt(distSqr);
            // Speed is the request's modifier times the f_22279_ attribute times 0.3; modifier 1.0
            // with the attribute at 0.3 gives a velocity of length 0.09.
            float speed = (float) (this.f_24978_ * mob.m_21133_(Attributes.f_22279_)) * 0.3F;
            mob.m_20334_(dx / dist * speed, dy / dist * speed, dz / dist * speed);
            // The yaw target is the heading atan2(dz, dx) in degrees minus 90, passed to m_24991_
            // with 90.0F.
            mob.m_146922_(this.m_24991_(mob.m_146908_(), (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F, 90.0F));
        }
    }

    /**
     * Wanders to random air blocks near the bee while it has no target, then skips 60 to 119
     * target-free checks of m_8036_ before the next trip.
     */
    static class FlyRandomGoal extends Goal {
        private final HighFinjicote mob;
        private final double speed;
        private int cooldown;
        /**
         * Destination of the current trip; m_8045_ and m_8037_ compare the bee's position against
         * it.
         */
        double wantedX, wantedY, wantedZ;

        public FlyRandomGoal(HighFinjicote mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            if (this.cooldown > 0) { this.cooldown--; return false; }
            // This search only checks that some spot exists. m_8056_ searches again, and if that
            // second search fails, the wanted position is set to the mob's own position.
            Vec3 pos = findRandomAirPos();
            return pos != null;
        }

        public boolean m_8045_() {
            // Ends when a target appears or the m_20275_ value to the destination drops to 2.0 or
            // less.
            return mob.m_5448_() == null && mob.m_20275_(wantedX, wantedY, wantedZ) > 2.0D;
        }

        public void m_8056_() {
            Vec3 pos = findRandomAirPos();
            if (pos != null) {
                wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_;
                mob.m_21566_().m_6849_(pos.f_82479_, pos.f_82480_, pos.f_82481_, this.speed);
            } else {
                // Using the bee's own position makes m_8045_ fail at once, so the goal stops and
                // m_8041_ starts the cooldown.
                wantedX = mob.m_20185_(); wantedY = mob.m_20186_(); wantedZ = mob.m_20189_();
            }
        }

        public void m_8037_() {
            // Reissued every tick since FlyingMoveControl handles each request only once.
            if (mob.m_5448_() == null && mob.m_20275_(wantedX, wantedY, wantedZ) > 2.0D) {
                mob.m_21566_().m_6849_(wantedX, wantedY, wantedZ, this.speed);
            }
        }

        public void m_8041_() { this.cooldown = 60 + mob.m_217043_().m_188503_(60); }

        @Nullable
        private Vec3 findRandomAirPos() {
            // Up to five tries at a random column within 10 blocks on X and Z; Y is -2 to +4 from
            // the bee, at least 1 and at most 20 above that column's MOTION_BLOCKING height, so Y
            // 85 over ground 60 is cut to 80. A try succeeds when m_46859_ accepts the block, and
            // its centre is returned.
            BlockPos current = mob.m_20183_();
            for (int i = 0; i < 5; i++) {
                int x = current.m_123341_() + mob.m_217043_().m_188503_(21) - 10;
                int z = current.m_123343_() + mob.m_217043_().m_188503_(21) - 10;
                int groundY = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                int y = Math.max(1, current.m_123342_() + mob.m_217043_().m_188503_(7) - 2);
                y = Math.min(y, groundY + 20);
                if (mob.m_9236_().m_46859_(new BlockPos(x, y, z))) return new Vec3(x + 0.5, y + 0.5, z + 0.5);
            }
            return null;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved under its own key; m_7378_ passes it back through the clamping setter.
        tag.m_128405_("HighFinjicoteLevel", getHighFinjicoteLevel());
        tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("Experience", experience);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);

        // Skills are stored as a compound keyed by skill id, each holding its level.
        CompoundTag skillTag = new CompoundTag();
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet())
            skillTag.m_128405_(entry.getKey(), entry.getValue());
        tag.m_128365_("MobSkills", skillTag);

        ListTag cooldownsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
            // Cooldowns at 0 are left out, so they are absent after loading.
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        tag.m_128365_("SkillCooldowns", cooldownsTag);

        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setHighFinjicoteLevel(tag.m_128451_("HighFinjicoteLevel"));
        // Raw stats are read back as saved, not rebuilt through applyLevelStats, so gains from
        // levelUp carry over.
        rawHP = tag.m_128451_("RawHP");
        rawMP = tag.m_128451_("RawMP");
        rawSPYellow = tag.m_128451_("RawSPYellow");
        rawSPRed = tag.m_128451_("RawSPRed");
        rawAttack = tag.m_128451_("RawAttack");
        rawDefense = tag.m_128451_("RawDefense");
        rawMagic = tag.m_128451_("RawMagic");
        rawResistance = tag.m_128451_("RawResistance");
        rawSpeed = tag.m_128451_("RawSpeed");
        currentMP = tag.m_128451_("CurrentMP");
        currentSPYellow = tag.m_128451_("CurrentSPYellow");
        currentSPRed = tag.m_128451_("CurrentSPRed");
        experience = tag.m_128451_("Experience");
        mobSkillPoints = tag.m_128451_("MobSkillPoints");

        // Saved skills are put into the existing map without clearing it; without the key the
        // config set is loaded instead.
        if (tag.m_128441_("MobSkills")) {
            CompoundTag skillTag = tag.m_128469_("MobSkills");
            for (String key : skillTag.m_128431_()) {
                mobSkills.put(key, skillTag.m_128451_(key));
            }
        } else {
            loadMobSkillsFromConfig();
        }

        // The saved list replaces all cooldowns; without the key the map is left as it is.
        if (tag.m_128441_("SkillCooldowns")) {
            skillCooldowns.clear();
            // 10 = compound tag type
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            // Type 8 matches the StringTag entries written in m_7380_.
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }
        // Runs after skills, cooldowns and titles are restored, on whichever skill set was loaded.
        AldetoMobGrowthHelper.validateMobSkills(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller transitions over 10 ticks between the animations chosen by
        // animationPredicate.
        controllers.add(new AnimationController<>(this, "controller", 10, this::animationPredicate));
    }

    private <E extends GeoEntity> PlayState animationPredicate(AnimationState<E> event) {
        // ATTACK wins while attackAnimTicks is positive, even when moving; otherwise WALK while
        // moving and IDLE at rest.
        if (attackAnimTicks > 0) return event.setAndContinue(ATTACK);
        if (event.isMoving()) return event.setAndContinue(WALK);
        return event.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11691_; }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) { return SoundEvents.f_11741_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11740_; }

    // Flying mob: no step sounds
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {}

    /**
     * Returns the 25 set in the constructor.
     */
    @Override
    public int m_213860_() { return this.f_21364_; }

    /**
     * Returns false for every fall distance without calling the parent.
     */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }
}
