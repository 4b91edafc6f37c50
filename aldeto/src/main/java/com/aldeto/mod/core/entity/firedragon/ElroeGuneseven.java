/*
 * Defines a fire dragon monster that has a level of its own, stats grown per level, and a liking
 * for lava. Stats come from fixed base values plus one growth delta per level, drawn from a Random
 * seeded by the entity's high bits, so the same mob grows the same way each time. The level is
 * rolled in m_6518_, saved with the entity's tag and restored from it. Two nested move goals first
 * lead the mob into lava and then wander it around inside. They share the outer
 * lavaWanderCooldown, which halts both for a while after the mob leaves lava. The animation
 * predicate plays attack first, then swim, then walk, and otherwise idle.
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

public class ElroeGuneseven extends GenericAldetoMonster {

    /**
     * The spawn roll in m_6518_ and getMaxLevel both use this cap.
     */
    private static final int MAX_LEVEL = 20;
    private static final int SKILL_POINTS_PER_LEVEL = 30;
    private static final int MAX_SKILL_POINTS_CAP = 500;
    /**
     * This is the number of ticks attackAnimTicks is set to. m_8119_ lowers it by one each tick,
     * so the attack animation lasts about this long unless DATA_ANIMATION holds it on.
     */
    private static final int ATTACK_ANIM_DURATION = 20;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int attackAnimTicks = 0;
    /**
     * While true, m_8119_ takes 2 MP every 20 ticks. It turns false when MP can't be paid, in
     * m_6153_, or when the saved tag says so.
     */
    private boolean flameWrapActive = false;
    /**
     * Both nested goals read this value: neither starts while it is above zero. LavaWanderGoal
     * sets it when the mob stops wandering outside lava, and m_8119_ counts it down.
     */
    private int lavaWanderCooldown = 0;

    public ElroeGuneseven(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
        m_6210_();
    }

    @Override protected int getMaxLevel() { return MAX_LEVEL; }
    @Override protected int getSkillPointsPerLevel() { return SKILL_POINTS_PER_LEVEL; }
    @Override protected int getMaxSkillPointsCap() { return MAX_SKILL_POINTS_CAP; }
    @Override public String getMobEvolutionId() { return FireDragonEvolution.ELROE_GUNESEVEN.getId(); }
    @Override public String getMobRaceId() { return "fire_dragon"; }

    @Override
    protected void onSpawned(ServerLevelAccessor level) {
        setEvolutionId(FireDragonEvolution.ELROE_GUNESEVEN.getId());
        setRaceId("fire_dragon");
        getMobTitles().add("Wyrm");
    }

    @Override
    protected void computeBaseStatsForLevel(int level) {
        // Hands off to the two-argument form with a RandomSource built from the same high bits
        // used for the growth seed.
        computeBaseStatsForLevel(level, RandomSource.m_216335_(m_20148_().getMostSignificantBits()));
    }

    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        FireDragonStats baseStats = FireDragonStats.generateGunesevenStats(null);
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Seeded from the entity UUID so the same mob always grows the same way
        Random deterministicRand = new Random(m_20148_().getMostSignificantBits());
        // Level 1 keeps the base stats, and each level from 2 up adds one delta. For level 3, two
        // deltas are drawn, for i = 2 and then i = 3. Since every draw moves the seeded Random
        // forward, the deltas depend on that order, and a given level always gives the same totals
        // for one mob.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = FireDragonGrowth.getGrowthDeltaInternal(FireDragonEvolution.ELROE_GUNESEVEN, i,
                    deterministicRand);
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

        // The raw fields are overwritten with the summed totals rather than added to, so calling
        // this again for another level doesn't stack.
        rawHP = hp;
        rawMP = mp;
        rawSPYellow = spY;
        rawSPRed = spR;
        rawAttack = atk;
        rawDefense = def;
        rawMagic = mag;
        rawResistance = res;
        rawSpeed = spd;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Fixed attribute values that don't depend on the mob's level.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 390)
                .m_22268_(Attributes.f_22281_, 29.6)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 20)
                .m_22268_(Attributes.f_22284_, 70)
                .m_22268_(Attributes.f_22278_, 0.15);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Evolution evo = getCurrentEvolution();
        // When an evolution is known, its registered box decides the size for every pose. The
        // parent's size is used only when there is no evolution.
        if (evo != null) return BoundBoxRegistry.getAABBForEvolution(evo);
        return super.m_6972_(pose);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // The bound passed is MAX_LEVEL - 1 = 19, and 1 is added to the result before it becomes
        // the level.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL - 1);
        // The level is set before the stats and skill points that come from it. The mob's skills
        // are loaded last.
        setMobLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        loadMobSkillsFromConfig();
        return groupData;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();
        // This counts down on both sides, unlike the blocks below, so the client-side predicate
        // also sees the attack window end.
        if (attackAnimTicks > 0) attackAnimTicks--;
        if (!this.m_9236_().f_46443_) {
            // The tick count modulo 20 runs these checks once every 20 ticks instead of every
            // tick.
            if (this.f_19797_ % 20 == 0) tickSwimSkillDistance();
            if (flameWrapActive && this.f_19797_ % 20 == 0) {
                // Flame wrap drains 2 MP per 20-tick cycle. When consumeMobMP refuses, the wrap
                // turns off and no more MP is taken.
                if (!consumeMobMP(2)) flameWrapActive = false;
            }
            // Counted down only inside the !f_46443_ branch, so the goals' cooldown ends after
            // that many passes through it.
            if (lavaWanderCooldown > 0) lavaWanderCooldown--;
        }
    }

    private void tickSwimSkillDistance() {
        // getOrDefault treats a missing "swim" entry as level 0, so mobs without the skill return
        // at once.
        int swimLevel = getMobSkills().getOrDefault("swim", 0);
        if (swimLevel <= 0) return;
        var fluid = this.m_9236_().m_6425_(this.m_20183_());
        if (fluid.m_192917_(Fluids.f_76195_)) {  }
        else if (fluid.m_192917_(Fluids.f_76193_)) {
        }
    }

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Only mode 1 of "fire_wyrm" starts the local animation window. Other skills and modes
        // leave attackAnimTicks as it is.
        if (skillId.equals("fire_wyrm") && modeIndex == 1) {
            this.attackAnimTicks = ATTACK_ANIM_DURATION;
            setAttackAnimationDuration(ATTACK_ANIM_DURATION);
        }
    }

    @Override
    protected void m_6153_() {
        super.m_6153_();
        // Flame wrap is cleared after the parent logic has run.
        flameWrapActive = false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The level is written under a key of its own next to the parent's data, and m_7378_ reads
        // it back.
        tag.m_128405_("GunesevenLevel", getMobLevel());
        tag.m_128379_("FlameWrapActive", flameWrapActive);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The level is set only when the key is present, so a tag without it keeps whatever level
        // the parent load left.
        if (tag.m_128441_("GunesevenLevel")) setMobLevel(tag.m_128451_("GunesevenLevel"));
        this.flameWrapActive = tag.m_128471_("FlameWrapActive");
    }

    @Override
    public boolean canSwimInFluidType(FluidType type) {
        // Adds lava to the fluids the parent allows, so the mob can swim in lava as well as in
        // whatever it already could.
        return type == ForgeMod.LAVA_TYPE.get() || super.canSwimInFluidType(type);
    }

    @Override
    protected void m_8099_() {
        // The skill goal gets the lowest number (1) and lava seeking gets 2, both below floating,
        // melee and the idle goals. LavaWanderGoal sits at 7, just before the random stroll at 8.
        // Both lava goals ask for the MOVE flag.
        this.f_21345_.m_25352_(1, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(2, new MoveToLavaGoal(this, 1.0));
        this.f_21345_.m_25352_(3, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(7, new LavaWanderGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new RandomStrollGoal(this, 0.8));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Picks the nearest open lava block within 16 blocks and takes the mob to it. It never runs
     * while a target is set or while the mob already stands in lava.
     */
    private static class MoveToLavaGoal extends Goal {
        private final ElroeGuneseven mob;
        private final double speed;
        private BlockPos targetLava;
        private int recalcTimer;

        MoveToLavaGoal(ElroeGuneseven mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            if (isInLava(mob.m_20183_())) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            // The scan result decides whether the goal starts, and it also fills targetLava for
            // m_8056_.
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
            // The goal keeps running while navigation's m_26572_ returns true, or while the
            // squared distance is under 16, which means within 4 blocks. For example, dx 2, dy 1,
            // dz 3 gives 4 + 1 + 9 = 14, so it continues even with navigation done, and m_8037_
            // pushes the mob in from there.
            return mob.m_21573_().m_26572_() || dx * dx + dy * dy + dz * dz < 16.0;
        }

        @Override
        public void m_8056_() {
            // Starting at 0 means the first m_8037_ drops it to -1 and refreshes the path at once.
            recalcTimer = 0;
            if (targetLava != null && !isInLava(mob.m_20183_())) {
                mob.m_21573_().m_26519_(targetLava.m_123341_() + 0.5, targetLava.m_123342_() + 0.5,
                        targetLava.m_123343_() + 0.5, speed);
            }
        }

        @Override
        public void m_8041_() {
            targetLava = null;
            // Clearing targetLava makes the next start scan again instead of reusing an old
            // target.
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (mob.m_5448_() != null) return;
            if (isInLava(mob.m_20183_())) { mob.m_21573_().m_26573_(); return; }
            if (targetLava == null) return;

            double dx = targetLava.m_123341_() + 0.5 - mob.m_20185_();
            double dy = targetLava.m_123342_() + 0.5 - mob.m_20186_();
            double dz = targetLava.m_123343_() + 0.5 - mob.m_20189_();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Close to the lava: stop pathing and nudge the mob straight in
            if (dist < 4.0) {
                mob.m_21573_().m_26573_();
                double push = Math.min(speed * 0.3, dist * 0.2);
                // The direction is dx/dist and so on, so a distance near zero would blow up the
                // vector. Below 0.01 no push is added.
                if (dist > 0.01) {
                    mob.m_20256_(mob.m_20184_().m_82520_(dx / dist * push, dy / dist * push, dz / dist * push));
                }
                mob.f_19812_ = true;
                return;
            }

            recalcTimer--;
            // The path is refreshed every 20 ticks. If the target block is no longer lava, a fresh
            // scan runs first, and it may leave targetLava null and stop the path updates.
            if (recalcTimer <= 0) {
                recalcTimer = 20;
                if (!isInLava(targetLava)) findLavaTarget();
                if (targetLava != null) {
                    mob.m_21573_().m_26519_(targetLava.m_123341_() + 0.5, targetLava.m_123342_() + 0.5,
                            targetLava.m_123343_() + 0.5, speed);
                }
            }
        }

        private boolean findLavaTarget() {
            BlockPos center = mob.m_20183_();
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            int range = 16;
            // This scans a 33 x 33 x 33 cube (35,937 positions) around the mob. Each candidate
            // that passes the first tests runs hasSolidWithin over 729 more. Only a strictly
            // smaller distance replaces best, so on ties the first found wins (lowest x, then y,
            // then z).
            for (int x = -range; x <= range; x++) {
                for (int y = -range; y <= range; y++) {
                    for (int z = -range; z <= range; z++) {
                        BlockPos pos = center.m_7918_(x, y, z);
                        // A candidate must be lava with air at m_7494_ and at m_6630_(2), and
                        // hasSolidWithin must return false for it.
                        if (isInLava(pos) && isAir(pos.m_7494_()) && isAir(pos.m_6630_(2))
                                && !hasSolidWithin(pos, 4)) {
                            double dist = center.m_123331_(pos);
                            if (dist < bestDist) { bestDist = dist; best = pos; }
                        }
                    }
                }
            }
            // A failed scan sets targetLava to null, so one bad scan drops the old target.
            targetLava = best;
            return targetLava != null;
        }

        private boolean isInLava(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60713_(Blocks.f_49991_);
        }

        private boolean isAir(BlockPos pos) {
            return mob.m_9236_().m_8055_(pos).m_60795_();
        }

        /**
         * Checks a 9 x 9 x 9 cube for radius 4. It returns true at the first position that is lava
         * and for which m_60634_ returns true, and false if none is found.
         */
        private boolean hasSolidWithin(BlockPos center, int radius) {
            for (int x = -radius; x <= radius; x++)
                for (int y = -radius; y <= radius; y++)
                    for (int z = -radius; z <= radius; z++) {
                        BlockPos check = center.m_7918_(x, y, z);
                        if (isInLava(check) && mob.m_9236_().m_8055_(check).m_60634_(mob.m_9236_(), check, mob))
                            return true;
                    }
            return false;
        }
    }

    /**
     * Keeps a mob that is in lava moving between nearby spots, picking a new goal point after a
     * timer runs out or when it comes within 2 blocks of the point.
     */
    private static class LavaWanderGoal extends Goal {
        private final ElroeGuneseven mob;
        private final double speed;
        private BlockPos swimTarget;
        private int swimCooldown;

        LavaWanderGoal(ElroeGuneseven mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return isInLava(mob.m_20183_());
        }

        /**
         * Keeps running while the mob stays in lava, until a target appears or the cooldown is set.
         * Ticking simply does nothing outside lava.
         */
        @Override public boolean m_8045_() {
            if (mob.m_5448_() != null) return false;
            if (mob.lavaWanderCooldown > 0) return false;
            return isInLava(mob.m_20183_());
        }

        /**
         * Both fields are reset, so the first tick in lava picks a target at once.
         */
        @Override public void m_8056_() { swimCooldown = 0; swimTarget = null; }
        @Override public void m_8041_() {
            swimTarget = null; mob.m_21573_().m_26573_();
            if (!isInLava(mob.m_20183_())) {
                // The cooldown is set only when the goal stops with the mob out of lava: 100 plus
                // m_217043_().m_188503_(500). Stops caused by a new target while still in lava
                // leave it unset.
                mob.lavaWanderCooldown = 100 + mob.m_217043_().m_188503_(500);
            }
        }
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            if (mob.m_5448_() != null) return;
            if (!isInLava(mob.m_20183_())) return;
            // swimCooldown holds the mob on its current target. Coming within 2 blocks
            // horizontally (squared distance under 4) zeroes it, so a new target is chosen on the
            // same tick.
            if (swimCooldown > 0) {
                swimCooldown--;
                if (swimTarget != null) {
                    double dx = swimTarget.m_123341_() + 0.5 - mob.m_20185_();
                    double dz = swimTarget.m_123343_() + 0.5 - mob.m_20189_();
                    if (dx * dx + dz * dz < 4.0) swimCooldown = 0;
                }
                if (swimCooldown > 0) return;
            }
            swimTarget = findSurfaceLavaPos();
            if (swimTarget != null) {
                mob.m_21573_().m_26519_(swimTarget.m_123341_() + 0.5, swimTarget.m_123342_() + 0.5,
                        swimTarget.m_123343_() + 0.5, speed);
                // The next retarget comes after 40 plus m_188503_(40) ticks, unless the mob gets
                // near the target first.
                swimCooldown = 40 + mob.m_217043_().m_188503_(40);
            }
        }

        private BlockPos findSurfaceLavaPos() {
            BlockPos center = mob.m_20183_();
            // It tries up to 20 random column offsets in -16..16 and skips those too close to the
            // mob. For example, (1, 1) gives 2 < 4 and is skipped, while (2, 0) gives 4 and is
            // searched.
            for (int i = 0; i < 20; i++) {
                int rx = mob.m_217043_().m_216332_(-16, 16);
                int rz = mob.m_217043_().m_216332_(-16, 16);
                if (rx * rx + rz * rz < 4) continue;
                // Each column is searched upward from dy = -4 to 4, and the first match is
                // returned, so the lowest match in a column wins. It returns null when all 20
                // columns fail, and then m_8037_ leaves the cooldown at zero and tries again on
                // the next tick.
                for (int dy = -4; dy <= 4; dy++) {
                    BlockPos check = center.m_7918_(rx, dy, rz);
                    // Besides lava, a block for which m_60634_ returns true also counts, as long
                    // as m_7494_ and m_6630_(2) are air.
                    if (isAir(check.m_7494_()) && isAir(check.m_6630_(2)) &&
                            (isInLava(check) || mob.m_9236_().m_8055_(check).m_60634_(mob.m_9236_(), check, mob))) {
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

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    /**
     * Attack uses thenPlay, so it plays once. The others loop.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.fireball");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeGuneseven> state) {
        // The order of these checks sets the precedence. Either the local tick counter or the
        // parent's DATA_ANIMATION value above zero forces the attack clip, even in lava or while
        // moving.
        if (attackAnimTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) return state.setAndContinue(ATTACK);
        if (isInWaterOrLava()) return state.setAndContinue(SWIM);
        // The 0.01 limb-swing threshold lets small leg motion show as walking even when isMoving
        // is false.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }

    private boolean isInWaterOrLava() {
        // Only the fluid at the mob's block position counts, so a mob partly in fluid above that
        // block isn't treated as swimming.
        var fluid = this.m_9236_().m_6425_(this.m_20183_());
        return fluid.m_192917_(Fluids.f_76193_) || fluid.m_192917_(Fluids.f_76195_);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11701_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11704_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11703_; }
}
