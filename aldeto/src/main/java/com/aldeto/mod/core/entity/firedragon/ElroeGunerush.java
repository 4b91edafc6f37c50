/*
 * A fire-dragon monster that levels up, rebuilds its raw stats from a seeded growth sequence, and
 * is drawn toward lava and kept moving inside it. On spawn, m_6518_ draws a level, then applies
 * stats, skill points and configured skills. Each m_8119_ call counts down attackAnimTicks; on the
 * server it also drains MP for flameWrapActive and counts down lavaWanderCooldown. Both nested
 * goals read that cooldown field. MoveToLavaGoal scans for the nearest open lava block and steers
 * the mob into it; LavaWanderGoal picks random nearby spots while in lava and sets the cooldown
 * when the mob leaves. The GeckoLib predicate reads attackAnimTicks, set by
 * triggerAttackAnimation, to choose attack, swim, walk or idle.
 */
package com.aldeto.mod.core.entity.firedragon;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonGrowth;
import com.aldeto.mod.core.evolution.firedragon.FireDragonStats;

import java.util.EnumSet;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Elroe Gunerush — Fire Dragon evolution.
 *
 * Lava-swimming fire dragon that actively seeks out lava to swim in.
 */
public class ElroeGunerush extends GenericAldetoMonster {

    /**
     * Shared by onSpawned and getMobRaceId so the stored race id and the reported one agree.
     */
    private static final String RACE_ID         = "fire_dragon";

    /**
     * Serves as the getMaxLevel cap and, minus one, as the bound for the random spawn level in
     * m_6518_.
     */
    private static final int MAX_LEVEL             = 20;
    private static final int SKILL_POINTS_PER_LEVEL = 35;
    private static final int MAX_SKILL_POINTS_CAP   = 500;
    /**
     * m_8119_ takes one off attackAnimTicks per call, so a trigger keeps ATTACK selected for 20
     * calls.
     */
    private static final int ATTACK_ANIM_DURATION   = 20;

    // -----------------------------------------------------------------------
    // GeckoLib
    // -----------------------------------------------------------------------

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation SWIM   = RawAnimation.begin().thenLoop("move.swim");
    /**
     * Played once with thenPlay rather than looped; attackAnimTicks decides how long the predicate
     * keeps choosing it.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.fireball");

    // -----------------------------------------------------------------------
    // Field declarations
    // -----------------------------------------------------------------------

    private int attackAnimTicks = 0;
    /**
     * Cleared when consumeMobMP fails in m_8119_ and in m_6153_, and restored from the
     * FlameWrapActive key on load.
     */
    private boolean flameWrapActive = false;
    /**
     * While above zero, neither lava goal can start and LavaWanderGoal also stops.
     * LavaWanderGoal.m_8041_ sets it and m_8119_ counts it down on the server.
     */
    private int lavaWanderCooldown = 0;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public ElroeGunerush(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
        this.m_6210_();
    }

    // -----------------------------------------------------------------------
    // GenericAldetoMonster overrides
    // -----------------------------------------------------------------------

    @Override
    protected int getMaxLevel() { return MAX_LEVEL; }

    @Override
    protected int getSkillPointsPerLevel() { return SKILL_POINTS_PER_LEVEL; }

    @Override
    protected int getMaxSkillPointsCap() { return MAX_SKILL_POINTS_CAP; }

    @Override
    public String getMobEvolutionId() { return FireDragonEvolution.ELROE_GUNERUSH.getId(); }

    @Override
    public String getMobRaceId() { return RACE_ID; }

    @Override
    protected void onSpawned(ServerLevelAccessor level) {
        // This is the same id getMobEvolutionId reports, so the stored and reported evolution
        // agree; m_6972_ sizes the box from the current evolution.
        this.setEvolutionId(FireDragonEvolution.ELROE_GUNERUSH.getId());
        this.setRaceId(RACE_ID);
        this.getMobTitles().add("Wyrm");
    }

    // -----------------------------------------------------------------------
    // Stat system
    // -----------------------------------------------------------------------

    @Override
    protected void computeBaseStatsForLevel(int level) {
        // Builds the seed from m_20148_().getMostSignificantBits(), the same value that seeds
        // deterministicRand in the overload.
        computeBaseStatsForLevel(level, RandomSource.m_216335_(this.m_20148_().getMostSignificantBits()));
    }

    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        // Starts from the Gunerush base values; the loop below adds one growth delta per level
        // above 1.
        FireDragonStats baseStats = FireDragonStats.generateGunerushStats(null);
        int hp   = baseStats.getBaseHP();
        int mp   = baseStats.getBaseMP();
        int spY  = baseStats.getBaseSPYellow();
        int spR  = baseStats.getBaseSPRed();
        int atk  = baseStats.getBaseAttack();
        int def  = baseStats.getBaseDefense();
        int mag  = baseStats.getBaseMagic();
        int res  = baseStats.getBaseResistance();
        int spd  = baseStats.getBaseSpeed();

        // Seeded from the entity's own m_20148_() bits, so recomputing for the same entity and
        // level replays the same deltas and gives the same totals.
        java.util.Random deterministicRand = new java.util.Random(this.m_20148_().getMostSignificantBits());
        // Starts at 2 because level 1 is the base: level 1 adds no deltas, and level 4 adds three
        // (i = 2, 3, 4). All draws come in order from one Random, so the values for a level follow
        // on from the draws made for lower levels.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = FireDragonGrowth.getGrowthDeltaInternal(
                    FireDragonEvolution.ELROE_GUNERUSH, i, deterministicRand);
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
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 132.0)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22284_, 70.0)
                .m_22268_(Attributes.f_22278_, 0.1);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // With a current evolution the box comes from BoundBoxRegistry for that evolution,
        // whatever the pose; otherwise super's size for the pose is used.
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                  @Nullable CompoundTag tag) {
        // Super runs first, and its group data is returned unchanged after level, stats, skill
        // points and skills are set.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        // MAX_LEVEL - 1 = 19 is the bound passed to m_188503_, and 1 is added, so a draw of 0
        // gives level 1.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        this.setMobLevel(randomLevel);
        applyLevelStats(randomLevel);
        // Skill points draw from the level's random source, not the entity's seeded one, so they
        // can differ between spawns of the same level.
        randomizeSkillPoints(randomLevel, level.m_213780_());
        loadMobSkillsFromConfig();

        return groupData;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();

        // This countdown sits outside the f_46443_ check and so runs on both sides; the predicate
        // plays ATTACK while it is above zero.
        if (attackAnimTicks > 0) {
            attackAnimTicks--;
        }

        // Everything in this block runs only when f_46443_ on m_9236_() is false.
        if (!this.m_9236_().f_46443_) {
            if (this.f_19797_ % 20 == 0) {
                tickSwimSkillDistance();
            }

            // On every 20th f_19797_ value, an active flame wrap costs 2 MP. When consumeMobMP
            // returns false the effect switches off and stops costing MP.
            if (flameWrapActive && this.f_19797_ % 20 == 0) {
                if (!consumeMobMP(2)) {
                    flameWrapActive = false;
                }
            }

            // Once this reaches zero, both lava goals may start again.
            if (lavaWanderCooldown > 0) {
                lavaWanderCooldown--;
            }
        }
    }

    private void tickSwimSkillDistance() {
        int swimLevel = getMobSkills().getOrDefault("swim", 0);
        if (swimLevel <= 0) return;

        FluidState fluid = this.m_9236_().m_6425_(this.m_20183_());
        if (fluid.m_192917_(Fluids.f_76195_))  return;
        if (fluid.m_192917_(Fluids.f_76193_))   return;
    }

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Only mode 1 of fire_wyrm starts the attack animation; other skills and modes leave
        // attackAnimTicks as it is.
        if (skillId.equals("fire_wyrm") && modeIndex == 1) {
            this.attackAnimTicks = ATTACK_ANIM_DURATION;
        }
    }

    @Override
    protected void m_6153_() {
        super.m_6153_();
        // Clearing the flag after super stops the MP drain in m_8119_.
        flameWrapActive = false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The level is saved under its own key; m_7378_ overrides the level only when that key
        // exists.
        tag.m_128405_("GunerushLevel", this.getMobLevel());
        tag.m_128379_("FlameWrapActive", flameWrapActive);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Tags without GunerushLevel keep whatever level super's load set.
        if (tag.m_128441_("GunerushLevel")) {
            this.setMobLevel(tag.m_128451_("GunerushLevel"));
        }
        flameWrapActive = tag.m_128471_("FlameWrapActive");
    }

    // -----------------------------------------------------------------------
    // Lava swimming
    // -----------------------------------------------------------------------

    @Override
    public boolean canSwimInFluidType(FluidType type) {
        // Lets the mob swim in lava as well as in whatever fluids super accepts; the lava goals
        // below steer it there.
        return type == ForgeMod.LAVA_TYPE.get() || super.canSwimInFluidType(type);
    }

    // -----------------------------------------------------------------------
    // Goals
    // -----------------------------------------------------------------------

    @Override
    protected void m_8099_() {
        // The skill goal is registered before MoveToLavaGoal, and MoveToLavaGoal before
        // LavaWanderGoal. Both lava goals claim Flag.MOVE.
        this.f_21345_.m_25352_(1, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(2, new MoveToLavaGoal(this, 1.0D));
        this.f_21345_.m_25352_(3, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(7, new LavaWanderGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 0.8D));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // -----------------------------------------------------------------------
    // Custom goal: seek and enter lava when not in combat
    // -----------------------------------------------------------------------

    private static class MoveToLavaGoal extends Goal {
        /**
         * Steers the mob to the nearest lava block with two air blocks above, within 16 blocks per
         * axis. It runs while the mob has no m_5448_ target and lavaWanderCooldown is zero, then
         * pushes the mob in directly over the last 4 blocks.
         */
        private final ElroeGunerush mob;
        private final double speed;
        /**
         * Set by findLavaTarget as a side effect of m_8036_ and of the retry in m_8037_. It is
         * null when a scan finds nothing and is cleared by m_8041_.
         */
        private BlockPos targetLava;
        /**
         * m_8056_ sets this to zero, so the first far-away m_8037_ call drops it to -1 and re-aims
         * at once; after that it re-aims every 20 calls.
         */
        private int recalcTimer;

        MoveToLavaGoal(ElroeGunerush mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The cheap checks come first: the full scan runs only when there is no target, the
            // mob is out of lava and the cooldown is over.
            if (mob.m_5448_() != null) return false;
            if (isInLava(mob.m_20183_())) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return findLavaTarget();
        }

        @Override
        public boolean m_8045_() {
            if (mob.m_5448_() != null) return false;
            if (targetLava == null) return false;
            if (isInLava(mob.m_20183_())) return false;
            double dx = targetLava.m_123341_() + 0.5 - mob.m_20185_();
            double dy = targetLava.m_123342_() + 0.5 - mob.m_20186_();
            double dz = targetLava.m_123343_() + 0.5 - mob.m_20189_();
            // A squared distance under 16 keeps the goal alive within 4 blocks, where m_8037_
            // stops the path and pushes directly, even after m_26572_ on the navigator returns
            // false.
            return mob.m_21573_().m_26572_() || dx * dx + dy * dy + dz * dz < 16.0;
        }

        @Override
        public void m_8056_() {
            recalcTimer = 0;
            if (targetLava != null && !isInLava(mob.m_20183_())) {
                // Adding 0.5 aims at the block centre; every distance check in this goal uses the
                // same offset.
                mob.m_21573_().m_26519_(targetLava.m_123341_() + 0.5,
                        targetLava.m_123342_() + 0.5, targetLava.m_123343_() + 0.5, speed);
            }
        }

        @Override
        public void m_8041_() {
            targetLava = null;
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (mob.m_5448_() != null) return;

            // Inside lava the path is stopped; m_8045_ then ends the goal, and LavaWanderGoal can
            // start once the cooldown is zero.
            if (isInLava(mob.m_20183_())) {
                mob.m_21573_().m_26573_();
                return;
            }
            if (targetLava == null) return;

            double dx = targetLava.m_123341_() + 0.5 - mob.m_20185_();
            double dy = targetLava.m_123342_() + 0.5 - mob.m_20186_();
            double dz = targetLava.m_123343_() + 0.5 - mob.m_20189_();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Within 4 blocks the navigator is stopped and velocity is nudged toward the block
            // centre. With speed 1.0, push is min(0.3, 0.6) = 0.3 at dist 3 and min(0.3, 0.2) =
            // 0.2 at dist 1, so the nudge shrinks near the target.
            if (dist < 4.0D) {
                mob.m_21573_().m_26573_();
                double push = Math.min(this.speed * 0.3, dist * 0.2);
                // Skips the push when almost on the centre, where dx / dist would divide by nearly
                // zero.
                if (dist > 0.01) {
                    mob.m_20256_(mob.m_20184_().m_82520_(
                            dx / dist * push, dy / dist * push, dz / dist * push));
                }
                mob.f_19812_ = true;
                return;
            }

            recalcTimer--;
            if (recalcTimer <= 0) {
                recalcTimer = 20;
                // A target that is still lava is kept; only a lost target triggers a new full
                // scan, which may set targetLava to null.
                if (!isInLava(targetLava)) {
                    findLavaTarget();
                }
                if (targetLava != null) {
                    mob.m_21573_().m_26519_(targetLava.m_123341_() + 0.5,
                            targetLava.m_123342_() + 0.5, targetLava.m_123343_() + 0.5, speed);
                }
            }
        }

        private boolean findLavaTarget() {
            BlockPos center = mob.m_20183_();
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            int range = 16;
            for (int x = -range; x <= range; x++) {
                for (int y = -range; y <= range; y++) {
                    for (int z = -range; z <= range; z++) {
                        BlockPos pos = center.m_7918_(x, y, z);
                        // A candidate must be lava and pass both isAir checks. The scan covers
                        // 33 x 33 x 33 = 35,937 positions.
                        if (isInLava(pos) && isAir(pos.m_7494_()) && isAir(pos.m_6630_(2))) {
                            double dist = center.m_123331_(pos);
                            // The strict comparison keeps the first position found among equal
                            // m_123331_ values from center.
                            if (dist < bestDist) {
                                bestDist = dist;
                                best = pos;
                            }
                        }
                    }
                }
            }
            // Overwrites any earlier target, with null when nothing qualifies, and reports whether
            // one was found.
            targetLava = best;
            return targetLava != null;
        }

        private boolean isInLava(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_);
        }

        private boolean isAir(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60795_();
        }
    }

    /**
     * Keeps a mob that is already in lava moving between random nearby spots. When the goal ends
     * with the mob out of lava, it starts lavaWanderCooldown so neither lava goal restarts at
     * once.
     */
    private static class LavaWanderGoal extends Goal {
        private final ElroeGunerush mob;
        private final double speed;
        private BlockPos swimTarget;
        /**
         * Counts the calls left before a new spot is picked; after each successful pick it is
         * reset to 40 plus a random draw with bound 40.
         */
        private int swimCooldown;

        LavaWanderGoal(ElroeGunerush mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return isInLava(mob.m_20183_());
        }

        @Override
        public boolean m_8045_() {
            // Like m_8036_, this requires lava. Leaving lava ends the goal, and ending sets the
            // cooldown.
            if (mob.m_5448_() != null) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return isInLava(mob.m_20183_());
        }

        @Override
        public void m_8056_() {
            // Clearing both fields makes the first m_8037_ call pick a spot straight away.
            swimCooldown = 0;
            swimTarget = null;
        }

        @Override
        public void m_8041_() {
            swimTarget = null;
            mob.m_21573_().m_26573_();
            // Only ending outside lava sets the cooldown, to 100 plus a draw with bound 500 from
            // m_217043_. Ending because of a target while still in lava sets none.
            if (!isInLava(mob.m_20183_())) {
                mob.lavaWanderCooldown = 100 + mob.m_217043_().m_188503_(500);
            }
        }

        @Override
        public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            if (mob.m_5448_() != null) return;
            if (!isInLava(mob.m_20183_())) return;

            // Between picks the goal waits. Getting within 2 blocks of swimTarget horizontally
            // (squared distance under 4) ends the wait early; height is ignored in this check.
            if (swimCooldown > 0) {
                swimCooldown--;
                if (swimTarget != null) {
                    double dx = swimTarget.m_123341_() + 0.5 - mob.m_20185_();
                    double dz = swimTarget.m_123343_() + 0.5 - mob.m_20189_();
                    if (dx * dx + dz * dz < 4.0) swimCooldown = 0;
                }
                if (swimCooldown > 0) return;
            }

            // A failed search returns null and leaves swimCooldown at zero, so the next call
            // searches again.
            swimTarget = findSurfaceLavaPos();
            if (swimTarget != null) {
                mob.m_21573_().m_26519_(swimTarget.m_123341_() + 0.5,
                        swimTarget.m_123342_() + 0.5, swimTarget.m_123343_() + 0.5, speed);
                swimCooldown = 40 + mob.m_217043_().m_188503_(40);
            }
        }

        /**
         * Tries up to 20 random horizontal offsets drawn from m_216332_ with -16 and 16. Offsets
         * closer than 2 are skipped: (1, 1) gives 2 < 4 and is retried, while (2, 0) gives 4 and
         * is kept.
         */
        private BlockPos findSurfaceLavaPos() {
            BlockPos center = mob.m_20183_();
            for (int i = 0; i < 20; i++) {
                int rx = mob.m_217043_().m_216332_(-16, 16);
                int rz = mob.m_217043_().m_216332_(-16, 16);
                if (rx * rx + rz * rz < 4) continue;
                // Scans the column from dy -4 upward and returns the first block with two air
                // blocks above that is lava or passes m_60634_, so the lowest match wins.
                for (int dy = -4; dy <= 4; dy++) {
                    BlockPos check = center.m_7918_(rx, dy, rz);
                    if (isAir(check.m_7494_()) && isAir(check.m_6630_(2))
                            && (isInLava(check) || mob.m_9236_().m_8055_(check).m_60634_(mob.m_9236_(), check, mob))) {
                        return check;
                    }
                }
            }
            return null;
        }

        private boolean isInLava(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_);
        }

        private boolean isAir(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60795_();
        }
    }

    // -----------------------------------------------------------------------
    // GeckoLib
    // -----------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 3 is the GeckoLib transition time between animations; predicate chooses which animation
        // plays.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeGunerush> state) {
        // The order sets priority: ATTACK beats swimming, swimming beats walking, and IDLE is the
        // fallback.
        if (this.attackAnimTicks > 0) {
            return state.setAndContinue(ATTACK);
        }
        if (isInWaterOrLava()) {
            return state.setAndContinue(SWIM);
        }
        // A limb swing above 0.01 also counts as walking, even when isMoving is false.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01F) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    private boolean isInWaterOrLava() {
        // Checks only the fluid at the mob's own block position, for either of the two fluids.
        FluidState fluid = this.m_9236_().m_6425_(this.m_20183_());
        return fluid.m_192917_(Fluids.f_76193_) || fluid.m_192917_(Fluids.f_76195_);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // -----------------------------------------------------------------------
    // Audio
    // -----------------------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11701_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11704_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11703_; }
}
