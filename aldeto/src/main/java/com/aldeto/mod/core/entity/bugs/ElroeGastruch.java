/*
 * Defines a wall-climbing bug monster that levels up to 10, builds its stats from per-level growth
 * deltas seeded by its UUID, and animates through GeckoLib. On each server tick, updateClimbing
 * scans the blocks around the bounding box and stores the result in a synced flag. The climbable
 * check, the fall-damage rule and WallCrawlGoal all read that flag. Spawning picks a random level,
 * applies stats and skill points, then loads skills. The size follows the current evolution and is
 * refreshed whenever the synced level changes. Jumping is blocked twice: by an empty jump override
 * and by stripping any JumpGoal from the goal set.
 */
package com.aldeto.mod.core.entity.bugs;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.bug.BugGrowth;
import com.aldeto.mod.core.evolution.bug.BugStats;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Elroe Gastruch
 *
 * - Can climb walls, cannot jump
 * - Uses GECKOLIB for animations
 * - Level cap: 10
 * - Skill points per level: 20
 */
public class ElroeGastruch extends GenericAldetoMonster {

    // =========================================================================
    // SYNCHED ENTITY DATA ACCESSORS
    // =========================================================================

    private static final EntityDataAccessor<Boolean> DATA_CLIMBING =
            SynchedEntityData.m_135353_(ElroeGastruch.class, EntityDataSerializers.f_135035_);

    // =========================================================================
    // GECKOLIB ANIMATION DEFINITIONS
    // =========================================================================

    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");

    /**
     * Each entity gets its own GeckoLib cache, and getAnimatableInstanceCache returns this same
     * object on every call.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // =========================================================================
    // CONSTANTS
    // =========================================================================

    private static final int MAX_LEVEL = 10;
    private static final int SKILL_POINTS_PER_LEVEL = 20;
    /**
     * Equals MAX_LEVEL times SKILL_POINTS_PER_LEVEL (10 × 20 = 200).
     */
    private static final int MAX_SKILL_POINTS_CAP = 200;

    /**
     * Holds the remaining ticks of the hero combat boost; tickHeroCombatBoost lowers it by one per
     * tick and stops at zero.
     */
    private int heroCombatBoost = 0;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    public ElroeGastruch(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Sets the kill experience reward to 8, then recomputes the dimensions so the size chosen
        // in m_6972_ applies from construction.
        this.f_21364_ = 8;
        this.m_6210_();
    }

    // =========================================================================
    // ABSTRACT METHOD IMPLEMENTATIONS
    // =========================================================================

    @Override
    protected int getMaxLevel() {
        return MAX_LEVEL;
    }

    @Override
    protected int getSkillPointsPerLevel() {
        return SKILL_POINTS_PER_LEVEL;
    }

    @Override
    protected int getMaxSkillPointsCap() {
        return MAX_SKILL_POINTS_CAP;
    }

    @Override
    public String getMobEvolutionId() {
        return BugEvolution.ELROE_GASTRUCH.getId();
    }

    @Override
    public String getMobRaceId() {
        // Must match the race id that onSpawned writes.
        return "bug";
    }

    // =========================================================================
    // ATTRIBUTE CREATION
    // =========================================================================

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the generic monster attribute set and overrides six defaults, among them 30
        // max health, 2 attack damage and 0.22 movement speed.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22277_, 5.0D)
                .m_22268_(Attributes.f_22284_, 3.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    // =========================================================================
    // ENTITY DIMENSIONS & DATA
    // =========================================================================

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // When an evolution is known, its registered box is used for every pose; otherwise the
        // superclass size is kept.
        Evolution evo = this.getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the climbing flag with a default of false, so clients have a value before the
        // server's first climbing update.
        this.f_19804_.m_135372_(DATA_CLIMBING, false);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // DATA_LEVEL is not declared here; whenever it syncs, the bounding box from m_6972_ is
        // recomputed, so a level change can resize the mob.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    // =========================================================================
    // MONSTER-SPECIFIC LEVEL MANAGEMENT
    // =========================================================================

    public int getGastruchLevel() {
        return this.getMobLevel();
    }

    public void setGastruchLevel(int level) {
        this.setMobLevel(level);
    }

    public boolean isClimbing() {
        return this.f_19804_.m_135370_(DATA_CLIMBING);
    }

    public void setClimbing(boolean climbing) {
        this.f_19804_.m_135381_(DATA_CLIMBING, climbing);
    }

    // =========================================================================
    // SPAWN INITIALIZATION
    // =========================================================================

    @Override
    protected void onSpawned(ServerLevelAccessor level) {
        // Stamps the evolution and race ids on the entity when it spawns.
        this.setEvolutionId(BugEvolution.ELROE_GASTRUCH.getId());
        this.setRaceId("bug");
    }

    // =========================================================================
    // STAT COMPUTATION
    // =========================================================================

    @Override
    protected void computeBaseStatsForLevel(int level) {
        // Seeds the random source from the UUID's high 64 bits, so repeated calls for the same mob
        // draw the same numbers.
        computeBaseStatsForLevel(level, RandomSource.m_216335_(this.m_20148_().getMostSignificantBits()));
    }

    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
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

        // The growth deltas come from this generator, seeded from the same UUID bits, so every
        // recomputation for this mob replays the same sequence of draws.
        java.util.Random deterministicRand = new java.util.Random(this.m_20148_().getMostSignificantBits());

        // Level 1 uses the base stats alone, and each higher level adds one delta. For example,
        // level 4 applies the deltas for levels 2, 3 and 4 in that order. The order matters
        // because each delta consumes draws from the shared generator.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = BugGrowth.getGrowthDeltaInternal(BugEvolution.ELROE_GASTRUCH, i, deterministicRand);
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

        // The totals replace the earlier raw values instead of adding to them, so calling this
        // again for a new level does not stack growth.
        this.rawHP = hp;
        this.rawMP = mp;
        this.rawSPYellow = spY;
        this.rawSPRed = spR;
        this.rawAttack = atk;
        this.rawDefense = def;
        this.rawMagic = mag;
        this.rawResistance = res;
        this.rawSpeed = spd;
    }

    // =========================================================================
    // SPAWN GROUP DATA
    // =========================================================================

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // nextInt(MAX_LEVEL - 1) yields 0 to 8, so natural spawns land on levels 1 to 9; level 10
        // is not produced here.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        this.setGastruchLevel(randomLevel);
        // The level must be set before the stats are applied, so both agree on the same value.
        this.applyLevelStats(randomLevel);

        // Skill points use the world random rather than the UUID-seeded generator, so they vary
        // between spawns of the same level; skills are loaded only after the points exist.
        this.randomizeSkillPoints(randomLevel, level.m_213780_());
        this.loadMobSkillsFromConfig();

        return groupData;
    }

    // =========================================================================
    // EXPERIENCE & LEVELING OVERRIDES
    // =========================================================================

    @Override
    public void addMobExperience(int amount) {
        // At the cap, any awarded experience is discarded rather than stored.
        if (this.getGastruchLevel() >= MAX_LEVEL) return;

        this.experience += amount;
        int required = this.getMobRequiredExp();

        // Handles several level-ups from one award, recomputing the requirement after each.
        // Example: experience 5 plus an award of 30 gives 35; against a requirement of 20, one
        // level-up leaves 15, and the loop ends if the next requirement is above 15. Reaching
        // level 10 also ends it, and any remainder is kept.
        while (this.experience >= required && this.getGastruchLevel() < MAX_LEVEL) {
            this.experience -= required;
            this.levelUp();
            required = this.getMobRequiredExp();
        }
    }

    // =========================================================================
    // WALL-CLIMBING BEHAVIOR
    // =========================================================================

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The boost counts down on both client and server every tick.
        tickHeroCombatBoost();

        // Climbing is decided only on the server; clients receive it through DATA_CLIMBING.
        if (!this.m_9236_().f_46443_) {
            updateClimbing();
        }
    }

    private void updateClimbing() {
        net.minecraft.world.phys.AABB bbox = this.m_20191_();
        // Widens the box by 0.15 on each horizontal side, so a wall the mob presses against
        // without overlapping still falls inside the scan; the height is not widened.
        net.minecraft.world.phys.AABB expanded = bbox.m_82377_(0.15, 0.0, 0.15);

        boolean touchingWall = false;

        // Covers block cells from the floor of each minimum to the floor of each maximum,
        // inclusive. Example: an x range of 9.85 to 11.15 covers cells 9, 10 and 11.
        int x0 = (int) Math.floor(expanded.f_82288_);
        int y0 = (int) Math.floor(bbox.f_82289_);
        int z0 = (int) Math.floor(expanded.f_82290_);
        int x1 = (int) Math.floor(expanded.f_82291_);
        int y1 = (int) Math.floor(bbox.f_82292_);
        int z1 = (int) Math.floor(expanded.f_82293_);

        // Stops at the first qualifying block, so the scan ends early once a wall is found.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = this.m_9236_().m_8055_(checkPos);
                    // In the bottom row only a full block counts, so a slab, path or farmland
                    // underfoot is not a wall.
                    if (state.m_280296_() && (y > y0 || state.m_60838_(this.m_9236_(), checkPos))) {
                        touchingWall = true;
                        break;
                    }
                }
                if (touchingWall) break;
            }
            if (touchingWall) break;
        }

        // Written on every server tick, so the flag clears as soon as the mob touches no wall.
        this.setClimbing(touchingWall);
    }

    @Override
    public boolean m_6147_() {
        // Lets the engine move the mob as it would an entity on a ladder while the flag is set.
        return this.isClimbing();
    }

    @Override
    public void m_6135_() {
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Skips fall damage while the climbing flag is set, for example when sliding down a wall;
        // otherwise the normal fall rules apply.
        if (this.isClimbing()) return false;
        return super.m_142535_(fallDistance, multiplier, source);
    }

    // =========================================================================
    // NBT PERSISTENCE
    // =========================================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stored under its own key, alongside whatever the superclass writes.
        tag.m_128405_("GastruchLevel", this.getGastruchLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key keeps the level the superclass loaded.
        if (tag.m_128441_("GastruchLevel")) {
            this.setGastruchLevel(tag.m_128451_("GastruchLevel"));
        }
    }

    // =========================================================================
    // GOALS (JumpGoal explicitly excluded)
    // =========================================================================

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence: skills first, then melee, then wall crawling. Melee and
        // crawling both claim movement, so a running melee attack keeps the crawl goal from
        // steering.
        this.f_21345_.m_25352_(1, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(3, new WallCrawlGoal(this, 1.0D));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));

        // Removes any JumpGoal already in the goal set, whatever registered it; none of the goals
        // added above is one.
        this.f_21345_.m_148105_().removeIf(wrappedGoal -> wrappedGoal.m_26015_() instanceof net.minecraft.world.entity.ai.goal.JumpGoal);
    }

    // =========================================================================
    // WALL CRAWLING AI GOAL
    // =========================================================================

    static class WallCrawlGoal extends Goal {
        private final ElroeGastruch mob;
        private final double speedModifier;
        /**
         * Holds the solid block the goal steers toward; it is null when the last search found
         * none.
         */
        private BlockPos targetWall;
        /**
         * Counts down to the next wall search, and each search resets it.
         */
        private int findCooldown;
        private int wanderTicks;
        /**
         * Counts the ticks spent in the climbing branch since the last reset.
         */
        private int climbTickLimit;

        public WallCrawlGoal(ElroeGastruch mob, double speedModifier) {
            this.mob = mob;
            this.speedModifier = speedModifier;
            // Claims only movement, so the look goals keep running alongside it.
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Runs when there is no target, or when the target is more than 4 blocks away (squared
            // distance above 16); closer targets are left to melee.
            return mob.m_5448_() == null || mob.m_20280_(mob.m_5448_()) > 16.0D;
        }

        @Override
        public boolean m_8045_() {
            // Uses the same test as m_8036_, so the goal stops once a target comes within 4
            // blocks.
            return mob.m_5448_() == null || mob.m_20280_(mob.m_5448_()) > 16.0D;
        }

        @Override
        public void m_8056_() {
            targetWall = null;
            findCooldown = 0;
            wanderTicks = 0;
            climbTickLimit = 0;
            // Searches at once rather than waiting out a cooldown, so movement can start on the
            // first tick.
            findNearbyWall();
        }

        @Override
        public void m_8041_() {
            targetWall = null;
            // Stops navigation so a path toward the wall does not outlive the goal.
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (mob.isClimbing()) {
                wanderTicks = 0;

                findCooldown--;
                if (findCooldown <= 0) {
                    // While climbing, re-searches every 40 to 79 ticks, which is slower than the
                    // ground rate.
                    findCooldown = 40 + mob.m_217043_().m_188503_(40);
                    findWallOnSurface();
                }

                if (targetWall != null) {
                    // Issues a new path only after the previous one finishes, at 40% of the speed
                    // modifier, keeping the mob's current height as the target y.
                    if (mob.m_21573_().m_26571_()) {
                        mob.m_21573_().m_26519_(
                                targetWall.m_123341_() + 0.5,
                                mob.m_20186_(),
                                targetWall.m_123343_() + 0.5,
                                speedModifier * 0.4);
                    }
                }

                // After 200 climbing ticks the flag is cleared and the count restarts.
                // updateClimbing recomputes the flag from block contact on every server tick, so a
                // mob still against a wall is marked climbing again.
                climbTickLimit++;
                if (climbTickLimit > 200) {
                    mob.setClimbing(false);
                    climbTickLimit = 0;
                }
                return;
            }

            // Resets the counter on the ground, so the 200-tick limit applies to one continuous
            // climb.
            climbTickLimit = 0;

            findCooldown--;
            // Searches every 20 to 39 ticks, and on every tick while no wall is known.
            if (findCooldown <= 0 || targetWall == null) {
                findCooldown = 20 + mob.m_217043_().m_188503_(20);
                findNearbyWall();
            }

            if (targetWall != null) {
                // Measures squared distance in x and z only, because the mob's own y is passed.
                // Beyond 1.5 (about 1.22 blocks) the mob keeps walking at the full modifier.
                double dist = mob.m_20275_(
                        targetWall.m_123341_() + 0.5,
                        mob.m_20186_(),
                        targetWall.m_123343_() + 0.5);
                if (dist > 1.5) {
                    mob.m_21573_().m_26519_(
                            targetWall.m_123341_() + 0.5,
                            mob.m_20186_(),
                            targetWall.m_123343_() + 0.5,
                            speedModifier);
                }
            } else {
                wanderTicks++;
                // Wanders after 40 ticks, or sooner once the last path ends, to a point up to 4
                // blocks away on each horizontal axis at 60% speed.
                if (wanderTicks > 40 || mob.m_21573_().m_26571_()) {
                    wanderTicks = 0;
                    double wx = mob.m_20185_() + (mob.m_217043_().m_188500_() - 0.5) * 8;
                    double wz = mob.m_20189_() + (mob.m_217043_().m_188500_() - 0.5) * 8;
                    mob.m_21573_().m_26519_(wx, mob.m_20186_(), wz, speedModifier * 0.6);
                }
            }
        }

        /**
         * Scans a 13 by 13 square at the mob's own block height, 168 cells excluding its own
         * column. It looks for a solid block with an air neighbour on some horizontal side and a
         * solid block under that neighbour. The nearest match by squared distance wins, and ties
         * keep the first found. If nothing matches, targetWall is set to null.
         */
        private void findNearbyWall() {
            BlockPos pos = mob.m_20183_();
            double closestDist = Double.MAX_VALUE;
            BlockPos closest = null;

            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos checkPos = pos.m_7918_(dx, 0, dz);
                    net.minecraft.world.level.block.state.BlockState state =
                            mob.m_9236_().m_8055_(checkPos);
                    if (state.m_280296_()) {
                        boolean hasAirSide = false;
                        for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                            BlockPos side = checkPos.m_7918_(dir[0], 0, dir[1]);
                            if (mob.m_9236_().m_8055_(side).m_60795_()) {
                                // The neighbour must stand over a solid block, so the mob can walk
                                // up beside the wall.
                                if (mob.m_9236_().m_8055_(side.m_7495_()).m_280296_()) {
                                    hasAirSide = true;
                                    break;
                                }
                            }
                        }
                        if (hasAirSide) {
                            // Distance is measured to the block's centre in x and z, at the mob's
                            // block y.
                            double dist = mob.m_20275_(checkPos.m_123341_() + 0.5,
                                    pos.m_123342_(), checkPos.m_123343_() + 0.5);
                            if (dist < closestDist) {
                                closestDist = dist;
                                closest = checkPos;
                            }
                        }
                    }
                }
            }
            targetWall = closest;
        }

        /**
         * Runs while climbing and scans 7 by 7 horizontally and 9 blocks high, 440 cells excluding
         * the mob's own. It looks for a solid block with any air horizontal neighbour and, unlike
         * findNearbyWall, needs no floor under that neighbour. Distance is to the block centre in
         * all three axes.
         */
        private void findWallOnSurface() {
            BlockPos pos = mob.m_20183_();
            double closestDist = Double.MAX_VALUE;
            BlockPos closest = null;

            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        if (dx == 0 && dz == 0 && dy == 0) continue;
                        BlockPos checkPos = pos.m_7918_(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState state =
                                mob.m_9236_().m_8055_(checkPos);
                        if (state.m_280296_()) {
                            boolean hasAirSide = false;
                            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                                BlockPos side = checkPos.m_7918_(dir[0], 0, dir[1]);
                                if (mob.m_9236_().m_8055_(side).m_60795_()) {
                                    hasAirSide = true;
                                    break;
                                }
                            }
                            if (hasAirSide) {
                                double dist = mob.m_20275_(checkPos.m_123341_() + 0.5,
                                        checkPos.m_123342_() + 0.5, checkPos.m_123343_() + 0.5);
                                if (dist < closestDist) {
                                    closestDist = dist;
                                    closest = checkPos;
                                }
                            }
                        }
                    }
                }
            }
            targetWall = closest;
        }
    }

    // =========================================================================
    // HERO MODE
    // =========================================================================

    @Override
    public void tickHeroCombatBoost() {
        // Never lets the boost go below zero.
        if (this.heroCombatBoost > 0) {
            this.heroCombatBoost--;
        }
    }

    // =========================================================================
    // GECKOLIB ANIMATION SYSTEM
    // =========================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Registers one controller named "controller" with a 3-tick transition; the predicate
        // picks the clip on each animation update.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeGastruch> state) {
        // Attack takes precedence over movement: it plays while either the local attack counter or
        // the synced DATA_ANIMATION value is positive, and neither is declared here.
        if (this.attackAnimTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) {
            return state.setAndContinue(ATTACK);
        }

        // Limb swing above 0.01 also counts, so the walk plays whenever the legs are swinging even
        // if isMoving reports false.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }

        // Idle is the fallback when the mob is neither attacking nor moving.
        return state.setAndContinue(IDLE);
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // =========================================================================
    // SOUND OVERRIDES
    // =========================================================================

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12419_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12421_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12420_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Footsteps play at 0.15 volume and normal pitch, whatever block is stepped on.
        this.m_5496_(SoundEvents.f_12422_, 0.15F, 1.0F);
    }

    // =========================================================================
    // MELEE REACH
    // =========================================================================

    @Override
    public double m_142593_(LivingEntity target) {
        // Reach grows with both widths. Example: a mob 1.0 wide against a target 0.6 wide gives
        // 1.0 × 1.5 + 0.6 = 2.1.
        return this.m_20205_() * 1.5F + target.m_20205_();
    }
}
