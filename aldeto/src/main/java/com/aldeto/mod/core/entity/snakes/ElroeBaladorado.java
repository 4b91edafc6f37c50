/*
 * Builds a snake monster whose stats come from fixed base values plus growth deltas rolled for
 * each level past the first. Its body is made of body-segment and tail entities, and its AI mixes
 * stock goals with a tail-slam attack. The slam goal walks the segment chain from the head through
 * child ids and keeps the last five segments. It bends them over twenty ticks, strikes once on
 * tick 21 if ten SP can be spent, eases them back, then starts a cooldown. A bite flag, set and
 * cleared by outside callers, makes the GeckoLib controller choose between the bite and idle
 * animations.
 */
package com.aldeto.mod.core.entity.snakes;

import com.aldeto.mod.core.entity.GenericAldetoMultihead;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeGrowth;
import com.aldeto.mod.core.evolution.snakes.SnakeStats;
import com.aldeto.mod.data.MobRegistry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class ElroeBaladorado extends GenericAldetoMultihead {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");

    /**
     * Returned by getDefaultSegmentCount, so the segment count lives in one place.
     */
    public static final int DEFAULT_SEGMENT_COUNT = 10;
    public static final float RENDER_SCALE = 4.0F;

    /**
     * Read only by the animation predicate; nothing in this class clears it on its own, so each
     * triggerBiteAnimation call needs a matching resetBiteAnimation or the bite clip keeps being
     * selected.
     */
    private boolean isBiting = false;

    public ElroeBaladorado(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
        this.m_6210_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 350.0D)
                .m_22268_(Attributes.f_22281_, 32.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.3D);
    }

    @Override protected int getMaxLevel() { return 10; }
    @Override protected int getSkillPointsPerLevel() { return 25; }
    @Override protected int getMaxSkillPointsCap() { return 800; }
    @Override protected int getDefaultSegmentCount() { return DEFAULT_SEGMENT_COUNT; }

    /**
     * Starts from the ELROE_BALADORADO base row and adds one growth delta for each level from 2 up
     * to the given level. Level 1 keeps the base values, and level 4 adds three deltas (for levels
     * 2, 3 and 4). The totals overwrite every raw stat field.
     */
    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        SnakeStats base = SnakeStats.ELROE_BALADORADO;
        int hp = base.getBaseHP();
        int mp = base.getBaseMP();
        int spY = base.getBaseSPYellow();
        int spR = base.getBaseSPRed();
        int atk = base.getBaseAttack();
        int def = base.getBaseDefense();
        int mag = base.getBaseMagic();
        int res = base.getBaseResistance();
        int spd = base.getBaseSpeed();
        // Seeded from the UUID so the same mob always rolls the same growth
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = SnakeGrowth.getGrowthDeltaInternal(SnakeEvolution.ELROE_BALADORADO, i, deterministicRand);
            hp += delta.hp(); mp += delta.mp(); spY += delta.spY(); spR += delta.spR();
            atk += delta.atk(); def += delta.def(); mag += delta.mag(); res += delta.res(); spd += delta.spd();
        }
        this.rawHP = hp; this.rawMP = mp; this.rawSPYellow = spY; this.rawSPRed = spR;
        this.rawAttack = atk; this.rawDefense = def; this.rawMagic = mag; this.rawResistance = res; this.rawSpeed = spd;
    }

    @Override public String getMobEvolutionId() { return SnakeEvolution.ELROE_BALADORADO.getId(); }
    @Override public String getMobRaceId() { return "snake"; }

    /**
     * Falls back to the superclass dimensions only when no evolution is set; otherwise the
     * registry entry for that evolution sets the size for every pose.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Evolution evo = this.getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    /**
     * The tail flag picks the entity type. A tail is marked as the end segment before its
     * dimensions are refreshed, and every other position gets a plain body segment.
     */
    @Override
    public MultipartMonsterBody createBody(Entity parent, boolean tail) {
        if (tail) {
            SnakeTailEntity t = new SnakeTailEntity((EntityType) MobRegistry.SNAKE_TAIL.get(), this.m_9236_());
            t.setEndSegment(true); t.m_6210_(); return t;
        }
        SnakeBodySegmentEntity s = new SnakeBodySegmentEntity((EntityType) MobRegistry.SNAKE_BODY_SEGMENT.get(), this.m_9236_());
        s.m_6210_(); return s;
    }

    /**
     * Lower numbers win in the goal selector, so the tail slam at priority 2 outranks the skill
     * goal and the melee attack whenever its start check passes.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new TailSlamGoal(this));
        this.f_21345_.m_25352_(3, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The third argument is the controller's transition length between clips.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    /**
     * Checked as the controller runs: it returns the bite clip while the flag is set and otherwise
     * loops the idle clip.
     */
    private PlayState predicate(AnimationState<ElroeBaladorado> state) {
        if (isBiting) {
            return state.setAndContinue(BITE);
        }
        return state.setAndContinue(IDLE);
    }

    public void triggerBiteAnimation() {
        this.isBiting = true;
    }

    public void resetBiteAnimation() {
        this.isBiting = false;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12434_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }
    @Override protected void m_7355_(BlockPos p, BlockState b) { this.m_5496_(SoundEvents.f_12435_, 0.15F, 0.8F); }

    /**
     * Runs a fixed 35-tick attack: ticks 1 to 20 wind up, tick 21 strikes, and ticks 22 to 35
     * recover. Segment list and cooldown persist in the goal instance between runs.
     */
    static class TailSlamGoal extends Goal {
        private final ElroeBaladorado mob;
        private int slamTick;
        /**
         * Counts down only inside the start check, once per check that finds it above zero, so the
         * 100 set when the goal stops is counted in checks rather than in ticks.
         */
        private int globalSlamCooldown = 0;
        private final List<MultipartMonsterBody> affectedSegments = new ArrayList<>();

        public TailSlamGoal(ElroeBaladorado mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Needs no cooldown left, at least 10 currentSPYellow and a living target within 49.0 by
         * m_20280_. The SP is only checked here; it is spent on the strike tick.
         */
        @Override
        public boolean m_8036_() {
            if (globalSlamCooldown > 0) {
                globalSlamCooldown--;
                return false;
            }
            if (mob.currentSPYellow < 10) return false;

            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 49.0;
        }

        /**
         * Keeps running until slamTick reaches 35 or the target is gone or dead, which is what
         * closes the recovery phase.
         */
        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && slamTick < 35;
        }

        @Override
        public void m_8056_() {
            this.slamTick = 0;
            this.affectedSegments.clear();

            // Walk the segment chain from the head; the last five segments form the tail that slams
            Entity current = mob;
            List<MultipartMonsterBody> chain = new ArrayList<>();

            // Stops at a child id of -1, at an id that resolves to something other than a body
            // segment, or at a dead link. The head itself is never added to the chain.
            while (current != null && current.m_6084_()) {
                int childId = -1;
                if (current instanceof ElroeBaladorado head) childId = head.getChildId();
                else if (current instanceof MultipartMonsterBody body) childId = body.getChildId();

                if (childId == -1) break;
                Entity next = mob.m_9236_().m_6815_(childId);

                if (next instanceof MultipartMonsterBody bodySegment) {
                    chain.add(bodySegment);
                    current = next;
                } else {
                    break;
                }
            }

            // With a ten-segment chain this keeps indices 5 to 9; with fewer than five segments it
            // keeps all of them.
            int startIdx = Math.max(0, chain.size() - 5);
            for (int i = startIdx; i < chain.size(); i++) {
                this.affectedSegments.add(chain.get(i));
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            slamTick++;

            // Tilt grows toward the tail end: segment i reaches (i + 1) * 2.5 at tick 20, so the
            // fifth reaches 12.5, and at tick 10 the third is at 7.5 * 0.5 = 3.75.
            if (slamTick <= 20) {
                float progress = slamTick / 20.0F;
                for (int i = 0; i < affectedSegments.size(); i++) {
                    MultipartMonsterBody segment = affectedSegments.get(i);
                    float maxPitchOffset = (i + 1) * 2.5f;
                    segment.setAnimPitchOffset(maxPitchOffset * progress);
                }
            } else if (slamTick == 21) {
                // If the SP can't be spent, the strike is skipped entirely, but recovery still
                // runs on the following ticks.
                if (mob.consumeMobSP(10)) {
                    mob.m_5496_(SoundEvents.f_12313_, 1.5F, 0.5F);
                    // Damage is half the attack stat scaled by ten, so an attack of 32 deals 1.6.
                    float slamDamage = (mob.getStatAttack() / 10.0F) * 0.5F;
                    // Hit boxes of neighbouring segments overlap, and this set makes sure each
                    // victim is damaged and knocked back once per slam.
                    Set<Entity> damagedTargets = new HashSet<>();
                    for (MultipartMonsterBody segment : affectedSegments) {
                        segment.setAnimPitchOffset(-35.0F);
                        // Each segment's box is grown by 1.5 horizontally and 1.0 vertically; the
                        // filter leaves out the snake and any segment entity.
                        AABB hitBox = segment.m_20191_().m_82377_(1.5, 1.0, 1.5);
                        List<LivingEntity> targetsInside = mob.m_9236_().m_6443_(LivingEntity.class, hitBox,
                                entity -> entity != mob && !(entity instanceof MultipartMonsterBody));
                        for (LivingEntity victim : targetsInside) {
                            if (damagedTargets.add(victim)) {
                                victim.m_6469_(victim.m_269291_().m_269333_(mob), slamDamage);
                                // The direction is the mob's x and z minus the victim's, with a
                                // fixed strength of 0.4.
                                victim.m_147240_(0.4D, mob.m_20185_() - victim.m_20185_(), mob.m_20189_() - victim.m_20189_());
                            }
                        }
                    }
                }
            } else {
                // Each tick lerps from the offset already reached, not from -35, so the approach
                // compounds. At tick 22 progress is 1/14 and -35 becomes -32.5; at tick 35
                // progress is 1 and every offset lands exactly on 0.
                float progress = (slamTick - 21) / 14.0F;
                for (MultipartMonsterBody segment : affectedSegments) {
                    float currentOffset = segment.getAnimPitchOffset();
                    segment.setAnimPitchOffset(Mth.m_14179_(progress, currentOffset, 0.0F));
                }
            }
        }

        /**
         * Resets only segments still alive, clears the list so a later start rebuilds it from the
         * live chain, and arms the 100-check cooldown whether or not the strike landed.
         */
        @Override
        public void m_8041_() {
            for (MultipartMonsterBody segment : affectedSegments) {
                if (segment.m_6084_()) {
                    segment.setAnimPitchOffset(0.0F);
                }
            }
            slamTick = 0;
            affectedSegments.clear();
            globalSlamCooldown = 100;
        }
    }
}
