/*
 * Implements a hostile pack dinosaur mob with leveled stats, two poison attacks, pack cohesion and
 * saved progression. On a natural spawn it makes a pack UUID, creates two lower-level packmates
 * that share it, then rolls a level, replays seeded stat growth and rolls skill points. Level and
 * an attacking flag live in synced entity data; the flag drives the animation choice. Cooldowns,
 * animation timers and regeneration run only on the server tick. Save and load round-trip the raw
 * stats, resources, skills, titles and pack data, rebuilding attributes from the stats afterwards.
 */
package com.aldeto.mod.core.entity.dinosaurs;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelGrowth;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelStats;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.effect.MobEffectInstance;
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
 * The nine raw* fields are the stat base that the getStat* methods read, and the current MP and SP
 * pools are tracked separately from them; applyLevelStats, levelUp and load all rewrite the raws
 * and then refresh attributes and pools from them.
 */
public class ElroeRandanel extends Monster implements GeoEntity, AldetoMob {
    /**
     * Level is kept in synced entity data so client-side code can read it, and is clamped to
     * 1..MAX_LEVEL whenever it is set through setRandanelLevel.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(ElroeRandanel.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.claw");
    /**
     * Set true by either poison attack and cleared by the server tick once attackAnimTicks runs
     * out; the animation predicate gives it priority over walking and idle.
     */
    private static final EntityDataAccessor<Boolean> DATA_ATTACKING = SynchedEntityData.m_135353_(ElroeRandanel.class,
            EntityDataSerializers.f_135035_);
    private int attackAnimTicks = 0;
    public static final float RENDER_SCALE = 1.5F;

    /**
     * These defaults line up with createAttributes once divided the same way applyLevelStats does
     * (attack 78 to 7.8, defense 65 to 6.5), and stay in use until a spawn roll or a saved tag
     * replaces them.
     */
    private int rawHP = 125;
    private int rawMP = 25;
    private int rawSPYellow = 125;
    private int rawSPRed = 105;
    private int rawAttack = 78;
    private int rawDefense = 65;
    private int rawMagic = 22;
    private int rawResistance = 34;
    private int rawSpeed = 77;

    @Override
    public int getMobLevel() {
        return getRandanelLevel();
    }

    @Override
    public String getMobEvolutionId() {
        return RandanelEvolution.ELROE_RANDANEL.getId();
    }

    @Override
    public String getMobRaceId() {
        return "dinosaur";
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
        // Clamps into 0..getMaxMP(), so a negative request empties the pool and an oversized one
        // fills it exactly.
        this.currentMP = Math.max(0, Math.min(amount, getMaxMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow()));
    }

    @Override
    public boolean consumeMobMP(int amount) {
        // Both consume methods treat a zero or negative cost as free, and on a shortfall they
        // return false and leave the pool untouched.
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

    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;

    private int experience = 0;

    private int poisonFangCooldown = 0;
    private int poisonClawCooldown = 0;

    private final Map<String, Integer> mobSkills = new HashMap<>();

    /**
     * The fractional regen accumulator and the idle tick counter are not written to the save tag,
     * so they restart at zero after a reload.
     */
    private float mpRegenAccum = 0f;
    private int ticksSinceLastAction = 0;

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
        // Returns the live map, not a copy, so callers that edit it change this mob's skills
        // directly, and those edits are saved with it.
        return mobSkills;
    }

    @Override
    public void setMobSkill(String skillId, int level) {
        mobSkills.put(skillId, level);
    }

    @Override
    public void removeMobSkill(String skillId) {
        mobSkills.remove(skillId);
    }

    private Set<String> mobTitles = new HashSet<>();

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
        // Only the lower bound is enforced here; the MAX_SKILL_POINTS_CAP of 150 applies only to
        // the random spawn roll.
        this.mobSkillPoints = Math.max(0, amount);
    }

    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    private static final int MAX_SKILL_POINTS_CAP = 150;

    private int mobSkillPoints = 0;

    /**
     * The pack id stays null unless this mob came through the spawn-finalize path or a leader
     * assigned it, and every pack lookup returns zero or null while it is null.
     */
    private UUID packId;
    private int packMemberCount = 0;

    public ElroeRandanel(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 15;

        // Starting skill set with levels; a loaded tag that carries MobSkills clears and replaces
        // the whole map.
        mobSkills.put("poison_fang", 3);
        mobSkills.put("poison_claw", 3);
        mobSkills.put("cooperation", 7);
        mobSkills.put("night_vision", 6);
        mobSkills.put("poison_resistance", 3);

        this.m_6210_();
    }

    /**
     * Baseline attributes registered for the entity type; applyLevelStats and load overwrite
     * health, attack, speed and armor-like values from the leveled stats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 125.0D)
                .m_22268_(Attributes.f_22281_, 7.8D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22284_, 6.5D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Takes the entity type's base dimensions and scales them by RENDER_SCALE for every pose,
        // so the hitbox is 1.5 times the registered size.
        EntityDimensions base = this.m_6095_().m_20680_();
        return base.m_20388_(RENDER_SCALE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_ATTACKING, false);
    }

    public int getRandanelLevel() {
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    public void setRandanelLevel(int level) {
        // Out-of-range values are clamped rather than rejected, e.g. 0 becomes 1 and 14 becomes
        // 10.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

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
        if (amount <= 0) return true;
        if (currentMP >= amount) {
            currentMP -= amount;
            return true;
        }
        return false;
    }

    private boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        // SP spending draws only from the yellow pool; nothing in this class ever consumes red SP.
        if (currentSPYellow >= amount) {
            currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    public UUID getPackId() {
        return packId;
    }

    public void setPackId(UUID packId) {
        this.packId = packId;
    }

    public int getPackMemberCount() {
        return packMemberCount;
    }

    public void setPackMemberCount(int count) {
        this.packMemberCount = count;
    }

    public float getCooperationBonus() {
        // Returns a damage multiplier add-on: zero packmates gives 0, one gives 0.10 + 0.10 =
        // 0.20, two gives 0.30, and three or more is capped at 0.40.
        int nearbyPackmates = countNearbyPackmates();
        float baseBonus = nearbyPackmates > 0 ? 0.10F : 0.0F;
        float skillBonus = 0.10F * Math.min(nearbyPackmates, 3);
        return baseBonus + skillBonus;
    }

    private int countNearbyPackmates() {
        if (packId == null) return 0;
        int count = 0;
        double checkRadius = 12.0;

        // The search area is this mob's bounding box grown by 12 blocks on each side, so it is a
        // box, not a sphere, and it includes this mob itself, which the loop excludes.
        List<ElroeRandanel> nearby = this.m_9236_().m_45976_(
                ElroeRandanel.class,
                this.m_20191_().m_82400_(checkRadius)
        );

        for (ElroeRandanel other : nearby) {
            if (other != this && packId.equals(other.getPackId())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level,
                                  DifficultyInstance difficulty,
                                  MobSpawnType spawnType,
                                  @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        // Runs only for mobs that go through spawn finalization; the packmates made below are
        // created directly and never pass through here, so they do not spawn packmates of their
        // own.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        this.packId = UUID.randomUUID();
        // Three counts this leader plus the two packmates created next.
        this.packMemberCount = 3;

        spawnPackmates(level);

        // Draws 0..8 and adds 1, so a spawned leader starts between level 1 and 9 and never at
        // MAX_LEVEL.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        // Level must be stored before applyLevelStats, which writes the level into persistent data
        // and sizes the pools from the new stats.
        this.setRandanelLevel(randomLevel);
        this.applyLevelStats(randomLevel);

        this.randomizeSkillPoints(randomLevel, level.m_213780_());

        return groupData;
    }

    private void spawnPackmates(ServerLevelAccessor level) {
        for (int i = 0; i < 2; i++) {
            // Offsets fall in [-2, 2) and are truncated toward zero by the int cast, so each axis
            // lands at -1, 0 or 1; for example a roll of 0.9 gives 1.6, which becomes 1.
            double offsetX = (this.f_19796_.m_188500_() - 0.5) * 4.0;
            double offsetY = 0.0;
            double offsetZ = (this.f_19796_.m_188500_() - 0.5) * 4.0;

            BlockPos spawnPos = this.m_20183_().m_7918_((int) offsetX, (int) offsetY, (int) offsetZ);

            ElroeRandanel packmate = MobRegistry.ELROE_RANDANEL.get().m_20615_(this.m_9236_());
            if (packmate != null) {
                // Places the packmate at the offset block with the leader's facing, before the
                // pack id and stats are set and the entity is added to the world.
                packmate.m_20035_(spawnPos, this.m_146908_(), this.m_146909_());
                packmate.setPackId(this.packId);
                packmate.setPackMemberCount(3);

                // Packmates roll from this entity's own random source, so they start at level 1 to
                // 3 whatever level the leader gets.
                int packmateLevel = 1 + this.f_19796_.m_188503_(3);
                packmate.setRandanelLevel(packmateLevel);
                packmate.applyLevelStats(packmateLevel);

                packmate.randomizeSkillPoints(packmateLevel, this.f_19796_);

                this.m_9236_().m_7967_(packmate);
            }
        }
    }

    private void randomizeSkillPoints(int level, RandomSource random) {
        // Level 1 allows exactly 0 points; level 5 allows 0..80; from level 9 the 160 limit is cut
        // to the cap of 150.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    private void applyLevelStats(int level) {
        RandanelStats baseStats = RandanelStats.ELROE_RANDANEL;

        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeding from the UUID's high bits makes the replayed growth repeat for the same entity,
        // so regenerating stats from level alone yields the same numbers each time.
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());

        // Level 1 is the base stat block, so deltas are replayed for levels 2 up to the target in
        // order from one shared random sequence.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = RandanelGrowth.getGrowthDeltaInternal(
                    RandanelEvolution.ELROE_RANDANEL, i, deterministicRand);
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

        rawHP = hp;
        rawMP = mp;
        rawSPYellow = spY;
        rawSPRed = spR;
        rawAttack = atk;
        rawDefense = def;
        rawMagic = mag;
        rawResistance = res;
        rawSpeed = spd;

        // Pools are filled to the new maxima only after the raws are replaced, since the max
        // values are derived from those raws.
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();

        // Level, evolution and race are mirrored into the entity's persistent data under fixed
        // keys, separately from the save tag.
        getPersistentData().m_128405_("KumoLevel", level);
        getPersistentData().m_128359_("KumoEvolution", RandanelEvolution.ELROE_RANDANEL.getId());
        getPersistentData().m_128359_("KumoRace", "dinosaur");

        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);

        // Speed stat 77 gives 0.2 * 0.77 = 0.154; the 0.5 cap is only reached at a speed stat of
        // 250 or more.
        double speedValue = 0.2D * (getStatSpeed() / 100.0);
        if (speedValue > 0.5) speedValue = 0.5;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);

        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense() / 10.0);

        // Health is set to the new maximum last, after the max-health attribute has been replaced,
        // so the mob starts at full health.
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        // At MAX_LEVEL the gain is dropped entirely, so experience stops accumulating; below it,
        // leftover experience carries over between levels.
        if (getRandanelLevel() >= MAX_LEVEL) return;
        experience += amount;
        int required = getRequiredExp();
        // Can apply several level-ups at once, e.g. 200 experience at level 1 pays 80 to reach
        // level 2, then 110 to reach level 3, keeping 10 against the next requirement of 140.
        while (experience >= required && getRandanelLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    private int getRequiredExp() {
        // Level 1 needs 80, level 5 needs 200, level 9 needs 320.
        return 50 + getRandanelLevel() * 30;
    }

    private void levelUp() {
        int newLevel = getRandanelLevel() + 1;
        setRandanelLevel(newLevel);

        // A fresh generator with the same seed is made on every level-up, so each delta comes from
        // the start of that seeded sequence for the new level rather than continuing from earlier
        // draws.
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());
        RaceGrowth.StatDelta delta = RandanelGrowth.getGrowthDeltaInternal(
                RandanelEvolution.ELROE_RANDANEL, newLevel, deterministicRand);

        rawHP += delta.hp();
        rawMP += delta.mp();
        rawSPYellow += delta.spY();
        rawSPRed += delta.spR();
        rawAttack += delta.atk();
        rawDefense += delta.def();
        rawMagic += delta.mag();
        rawResistance += delta.res();
        rawSpeed += delta.spd();

        getPersistentData().m_128405_("KumoLevel", newLevel);

        // Attributes are refreshed after the raws change; health and pools are then refilled
        // against the updated maxima.
        AldetoMobGrowthHelper.applyAttributes(this);

        this.m_21153_(this.m_21233_());
        currentMP = getMaxMP();
        currentSPYellow = getMaxSPYellow();
        currentSPRed = getMaxSPRed();
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete for the same flags, so the poison attacks at 2 and
        // 3 and pack regrouping at 4 come before plain melee at 5.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new PoisonFangGoal(this));
        this.f_21345_.m_25352_(3, new PoisonClawGoal(this));
        this.f_21345_.m_25352_(4, new PackStayGoal(this));
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Retaliation against an attacker takes precedence over picking the nearest player as a
        // target.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    static class PoisonFangGoal extends Goal {
        private final ElroeRandanel mob;
        private int attackTick;

        public PoisonFangGoal(ElroeRandanel mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Both the cooldown and the SP check gate starting the goal; the SP spend is checked
            // again when the bite actually lands.
            if (mob.poisonFangCooldown > 0) return false;
            if (mob.currentSPYellow < 2) return false;

            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;

            // This is a squared distance, so the window is beyond 3 and up to 10 blocks, picking
            // up exactly where the claw's 3-block range ends.
            double dist = mob.m_20280_(target);
            return dist > 9.0 && dist <= 100.0;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // The goal lasts at most 20 ticks per run; if the 70% roll at tick 8 fails, no SP or
            // cooldown is spent and the goal may start again right away.
            return target != null && target.m_6084_() && attackTick < 20;
        }

        @Override
        public void m_8056_() {
            attackTick = 0;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

            attackTick++;
            if (attackTick == 8 && mob.m_217043_().m_188501_() < 0.7F) {
                performPoisonFang(target);
            }
        }

        private void performPoisonFang(LivingEntity target) {
            if (!mob.consumeSP(2)) return;

            int level = 3;

            // With attack stat 78 this is 7.8 * 0.7 = 5.46, and with two packmates nearby it
            // becomes 5.46 * 1.3 ≈ 7.10.
            float attackDamage = (mob.getStatAttack() / 10.0F) * 0.7F;

            attackDamage *= (1.0F + mob.getCooperationBonus());

            target.m_6469_(target.m_269291_().m_269333_(mob), attackDamage);

            int skillLevel = 3;
            float magic = (float) mob.getStatMagic();
            // At skill level 3 the fraction is 0.02 + 0.1 * (2/9) ≈ 0.0422; with magic 22 that is
            // about 0.0929 damage per second, or about 0.0046 per tick.
            float damagePercent = 0.02F + 0.099999994F * ((skillLevel - 1) / 9.0F);

            float damagePerSecond = magic * damagePercent / 10.0F;
            float damagePerTick = damagePerSecond / 20.0F;

            // At skill level 3 this is 3 + 5 * (2/9) ≈ 4.11 seconds, rounded to 82 ticks.
            float durationSeconds = 3.0F + 5.0F * ((skillLevel - 1) / 9.0F);
            int durationTicks = Math.round(durationSeconds * 20.0F);

            // The per-tick damage is handed to the effect as the raw bits of the float
            int amplifier = Float.floatToIntBits(damagePerTick);

            // Records this mob as the source of the poison on the target before the effect is
            // applied.
            EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob);
            target.m_7292_(new MobEffectInstance(EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier));

            // 60 ticks of cooldown, counted down by the server tick; the animation flag set below
            // is cleared after 10 ticks.
            mob.poisonFangCooldown = 60;

            mob.m_5496_(SoundEvents.f_11915_, 0.5F, 1.5F);

            mob.f_19804_.m_135381_(DATA_ATTACKING, true);
            mob.attackAnimTicks = 10;
        }

        @Override
        public void m_8041_() {
            attackTick = 0;
        }
    }

    static class PoisonClawGoal extends Goal {
        private final ElroeRandanel mob;
        private int attackTick;

        public PoisonClawGoal(ElroeRandanel mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Claw needs only 1 SP and only requires the target within 3 blocks (squared distance
            // 9), complementing the fang's range.
            if (mob.poisonClawCooldown > 0) return false;
            if (mob.currentSPYellow < 1) return false;

            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;

            double dist = mob.m_20280_(target);
            return dist <= 9.0;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            // Runs at most 15 ticks per use, with an 80% chance to strike on tick 4.
            return target != null && target.m_6084_() && attackTick < 15;
        }

        @Override
        public void m_8056_() {
            attackTick = 0;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

            attackTick++;
            if (attackTick == 4 && mob.m_217043_().m_188501_() < 0.8F) {
                performPoisonClaw(target);
            }
        }

        private void performPoisonClaw(LivingEntity target) {
            if (!mob.consumeSP(1)) return;

            // Half the attack value: attack stat 78 gives 3.9 before the cooperation multiplier.
            float attackDamage = (mob.getStatAttack() / 10.0F) * 0.5F;

            attackDamage *= (1.0F + mob.getCooperationBonus());

            target.m_6469_(target.m_269291_().m_269333_(mob), attackDamage);

            int skillLevel = 3;
            float magic = (float) mob.getStatMagic();
            float damagePercent = 0.02F + 0.099999994F * ((skillLevel - 1) / 9.0F);

            float damagePerSecond = magic * damagePercent / 10.0F;
            float damagePerTick = damagePerSecond / 20.0F;

            float durationSeconds = 3.0F + 5.0F * ((skillLevel - 1) / 9.0F);
            int durationTicks = Math.round(durationSeconds * 20.0F);

            // The per-tick damage is handed to the effect as the raw bits of the float
            int amplifier = Float.floatToIntBits(damagePerTick);

            EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), mob);
            target.m_7292_(new MobEffectInstance(EffectRegistry.SPIDER_POISON.get(), durationTicks, amplifier));

            // 10 ticks of cooldown, much shorter than the fang's 60, so close-range clawing
            // repeats more often.
            mob.poisonClawCooldown = 10;

            mob.m_5496_(SoundEvents.f_11915_, 0.5F, 1.8F);

            mob.f_19804_.m_135381_(DATA_ATTACKING, true);
            mob.attackAnimTicks = 8;
        }

        @Override
        public void m_8041_() {
            attackTick = 0;
        }
    }

    static class PackStayGoal extends Goal {
        private final ElroeRandanel mob;
        /**
         * Used as the follow threshold only; stuckTicks is not read anywhere in this goal.
         */
        private double desiredDistance = 4.0;
        private int stuckTicks = 0;

        public PackStayGoal(ElroeRandanel mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.getPackId() == null) return false;
            // This runs while no packmate is within 12 blocks but one is within the 20-block
            // search, so it ends once the mob has regrouped or has no one to walk to.
            return countNearbyPackmates() == 0 && findNearestPackmate() != null;
        }

        /**
         * Uses the same 12-block box and pack-id match as the outer class's countNearbyPackmates.
         */
        private int countNearbyPackmates() {
            if (mob.getPackId() == null) return 0;
            int count = 0;
            List<ElroeRandanel> nearby = mob.m_9236_().m_45976_(
                    ElroeRandanel.class, mob.m_20191_().m_82400_(12.0));
            for (ElroeRandanel other : nearby) {
                if (other != mob && mob.getPackId().equals(other.getPackId())) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public boolean m_8045_() {
            // Re-evaluates the full start condition every tick, so the goal stops as soon as any
            // packmate comes within the 12-block box.
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            ElroeRandanel nearest = findNearestPackmate();
            if (nearest != null) {
                double dist = mob.m_20270_(nearest);
                if (dist > desiredDistance) {
                    // Recomputes the path toward the closest packmate each tick, at normal speed.
                    mob.m_21573_().m_5624_(nearest, 1.0);
                }
            }
        }

        private ElroeRandanel findNearestPackmate() {
            if (mob.getPackId() == null) return null;
            ElroeRandanel nearest = null;
            // Starts at the largest double, so the first matching packmate found always becomes
            // the nearest.
            double nearestDist = Double.MAX_VALUE;
            List<ElroeRandanel> nearby = mob.m_9236_().m_45976_(
                    ElroeRandanel.class, mob.m_20191_().m_82400_(20.0));
            for (ElroeRandanel other : nearby) {
                if (other != mob && mob.getPackId().equals(other.getPackId())) {
                    double dist = mob.m_20270_(other);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = other;
                    }
                }
            }
            return nearest;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        tickHeroCombatBoost();

        // Cooldowns, animation timers and regeneration run only on the server; clients see the
        // attack state only through the synced flag.
        if (!this.m_9236_().f_46443_) {
            if (poisonFangCooldown > 0) poisonFangCooldown--;
            if (poisonClawCooldown > 0) poisonClawCooldown--;

            // When the timer reaches zero the synced attacking flag is cleared, which drops the
            // animation back to walk or idle.
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
                if (attackAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_ATTACKING, false);
                }
            }

            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("RandanelLevel", getRandanelLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("PoisonFangCD", poisonFangCooldown);
        tag.m_128405_("PoisonClawCD", poisonClawCooldown);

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

        // The pack UUID is written only when present, so a mob without a pack reloads with a null
        // pack id.
        if (this.packId != null) {
            tag.m_128362_("PackId", this.packId);
        }
        tag.m_128405_("PackMemberCount", this.packMemberCount);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);

        // Level is restored first, because the fallback applyLevelStats below reads it.
        if (tag.m_128441_("RandanelLevel")) {
            setRandanelLevel(tag.m_128451_("RandanelLevel"));
        }
        experience = tag.m_128451_("Experience");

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
            applyLevelStats(getRandanelLevel());
        }

        mobSkillPoints = tag.m_128451_("MobSkillPoints");

        if (tag.m_128441_("MobSkills")) {
            mobSkills.clear();
            // NBT list type 10 selects compound entries; the titles list below uses type 8 for
            // strings.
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

        // Attributes are rebuilt from the loaded stats before the pools are read back, because the
        // max values those pools are clamped to depend on those stats.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.2D * (getStatSpeed() / 100.0);
        if (speedValue > 0.5) speedValue = 0.5;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense() / 10.0);

        // Saved pool values are clamped down to the current maximum, and a missing key means a
        // full pool.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        poisonFangCooldown = tag.m_128451_("PoisonFangCD");
        poisonClawCooldown = tag.m_128451_("PoisonClawCD");

        if (tag.m_128403_("PackId")) {
            this.packId = tag.m_128342_("PackId");
        }
        this.packMemberCount = tag.m_128451_("PackMemberCount");

        // Skill validation runs after both the skill map and the stats have been restored.
        AldetoMobGrowthHelper.validateMobSkills(this);

        // Persistent-data mirrors are rewritten on every load so they match the restored level.
        getPersistentData().m_128405_("KumoLevel", getRandanelLevel());
        getPersistentData().m_128359_("KumoEvolution", RandanelEvolution.ELROE_RANDANEL.getId());
        getPersistentData().m_128359_("KumoRace", "dinosaur");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The third argument is the transition length in ticks used when the predicate switches
        // animations.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeRandanel> state) {
        // Attack wins over movement and movement over idle; ATTACK plays once while WALK and IDLE
        // loop.
        if (this.f_19804_.m_135370_(DATA_ATTACKING)) {
            return state.setAndContinue(ATTACK);
        }
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11944_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11915_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11910_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Footsteps use a fixed quiet volume of 0.15 and normal pitch, regardless of the block
        // stepped on.
        this.m_5496_(SoundEvents.f_11992_, 0.15F, 1.0F);
    }
}
