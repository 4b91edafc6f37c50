/*
 * A flying monster of the "bee" race whose level and skill-point limits come from
 * BeeEvolution.FINJICOTE. Each server tick counts down skill cooldowns and the attack animation
 * timer, heals one point every 200 ticks and, while it has no target, pushes it down once it is
 * more than 20 blocks above the ground. Its attack and wander goals issue a move request through
 * m_6849_ every tick, because FlyingMoveControl turns each request into one velocity step and then
 * drops back to WAIT. Level and skills are saved under NBT keys, and the GeckoLib controller picks
 * attack, walk or idle animations from the attack timers.
 */
package com.aldeto.mod.core.entity.bees;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;

import java.util.EnumSet;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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

public class Finjicote extends GenericAldetoMonster {

    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");

    /**
     * Ticks left of the attack swing on this instance; set by m_7327_ on a hit and lowered by one
     * in each server-side m_8119_ call.
     */
    private int attackAnimTicks = 0;

    /**
     * Key of the dimension in which onSpawned grants the night_vision skill.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth")
    );

    public Finjicote(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // f_21364_ is the value m_213860_ returns at the end of this class, so each bee reports
        // 10.
        this.f_21364_ = 10;
        this.m_20242_(true);
        // Installs FlyingMoveControl in f_21342_, so moves requested by the goals become direct
        // velocity along all three axes.
        this.f_21342_ = new FlyingMoveControl(this);
        this.m_6210_();
    }

    /**
     * Builds on Monster's base builder and overrides six attribute values; the 0.35 given to
     * f_22279_ is also read by FlyingMoveControl to scale flight speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 2.5)
                .m_22268_(Attributes.f_22279_, 0.35)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    //BEE EVOLUTION

    @Override public int getMaxLevel()            { return BeeEvolution.FINJICOTE.getMaxLevel(); }
    @Override public int getSkillPointsPerLevel() { return BeeEvolution.FINJICOTE.getSkillPointsPerLevel(); }
    /**
     * Derived, not stored: with a max level of 10 and 3 points per level the cap would be 30.
     */
    @Override public int getMaxSkillPointsCap()   { return getMaxLevel() * getSkillPointsPerLevel(); }
    @Override public String getMobEvolutionId()    { return BeeEvolution.FINJICOTE.getId(); }
    @Override public String getMobRaceId()         { return "bee"; }

    //LEVEL

    public int getFinjicoteLevel()               { return getMobLevel(); }
    /**
     * Calls m_6210_ after the level change, as the constructor does; loading from NBT goes through
     * setMobLevel directly without it.
     */
    public void setFinjicoteLevel(int level)      { setMobLevel(level); this.m_6210_(); }

    //SPAWN

    @Override
    protected void onSpawned(ServerLevelAccessor level) {
        // Only a spawn whose level key reference equals LABYRINTH_KEY gains night_vision at level
        // 1; other dimensions leave mobSkills unchanged.
        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            mobSkills.put("night_vision", 1);
        }
    }

    //AI

    @Override
    protected void m_8099_() {
        // Priorities run from 1 to 6; BeeAttackGoal at 3 sits above FlyRandomGoal at 4, and both
        // claim the MOVE flag.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new BeeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new FlyRandomGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        // The target selector first answers whoever hurt the bee, then falls back to the nearest
        // Player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    //TICK

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only when f_46443_ is false, so attackAnimTicks is lowered only on
        // that side; the animation predicate also reads the synced DATA_ANIMATION value.
        if (!this.m_9236_().f_46443_) {
            // Each skill cooldown above 0 drops by one per tick, so a value of 40 clears after 40
            // ticks; a zero stays zero.
            for (Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
                if (entry.getValue() > 0) {
                    entry.setValue(entry.getValue() - 1);
                }
            }
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
            }
            // Slow passive regeneration every 10 seconds
            if (this.f_19797_ % 200 == 0) {
                this.m_5634_(1.0F);
            }
            // Without a target, keep within 20 blocks above the ground
            if (this.m_5448_() == null) {
                // Heightmap column at the floored x and z; with ground at 64 the cap is 84, and a
                // bee at y 90 gets vertical velocity -0.5 while its horizontal velocity is kept.
                int groundY = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(this.m_20185_()), (int) Math.floor(this.m_20189_()));
                double maxFlyY = groundY + 20;
                if (this.m_20186_() > maxFlyY) {
                    this.m_20334_(this.m_20184_().f_82479_, -0.5, this.m_20184_().f_82481_);
                }
            }
        }
    }

    /**
     * Chases the current target and strikes when close, claiming both the MOVE and LOOK flags.
     */
    public static class BeeAttackGoal extends Goal {
        private final Finjicote mob;
        private final double speed;
        private int attackCooldown;

        public BeeAttackGoal(Finjicote mob, double speed, boolean unused) {
            this.mob      = mob;
            this.speed    = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * m_8036_ and m_8045_ use the same test, a non-null target whose m_6084_ is true, so the
         * goal starts and stops on the same condition.
         */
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
            // Starting at 0 lets the first swing land on the first tick the target is within
            // reach.
            this.attackCooldown = 0;
        }

        @Override
        public void m_8041_() {}

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;

            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

            double distanceSqr = mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            // The distance is squared, so 3.0 is about 1.73 blocks; beyond it a move toward the
            // target is requested again each tick, since FlyingMoveControl consumes each request
            // in one step.
            if (distanceSqr > 3.0) {
                mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
            }

            checkAndPerformAttack(target, distanceSqr);
        }

        private void checkAndPerformAttack(LivingEntity target, double distanceSqr) {
            // Reach is (own width × 2)² plus the target width, unsquared: widths of 0.6 and 0.6
            // give 1.44 + 0.6 = 2.04.
            double reachSqr = (mob.m_20205_() * 2.0F * mob.m_20205_() * 2.0F)
                    + target.m_20205_();
            if (distanceSqr <= reachSqr && this.attackCooldown <= 0) {
                // Setting 20 and decrementing in the same call still spaces swings 20 ticks apart:
                // after a hit the counter reads 19, 18 … 0 over the next 19 calls, and the 20th
                // call attacks.
                this.attackCooldown = 20;
                mob.m_7327_(target);
            }

            if (this.attackCooldown > 0) {
                this.attackCooldown--;
            }
        }
    }

    /**
     * Wanders to random air blocks only while the bee has no target, pausing between runs for a
     * cooldown.
     */
    static class FlyRandomGoal extends Goal {
        private final Finjicote mob;
        private final double speed;
        private int cooldown;

        double wantedX, wantedY, wantedZ;

        public FlyRandomGoal(Finjicote mob, double speed) {
            this.mob   = mob;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (mob.m_5448_() != null) return false;
            // The cooldown falls only while start is polled, so the wait is counted in m_8036_
            // calls.
            if (cooldown > 0) { cooldown--; return false; }

            Vec3 pos = findRandomAirPos();
            if (pos == null) return false;
            wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_;
            return true;
        }

        @Override
        public boolean m_8045_() {
            // Continues until within squared distance 2.0 (about 1.41 blocks) of the chosen point
            // or until a target appears.
            return mob.m_5448_() == null && mob.m_20275_(wantedX, wantedY, wantedZ) > 2.0;
        }

        @Override
        public void m_8056_() {
            // A fresh point replaces the one found in m_8036_; if all five tries fail, the earlier
            // point is kept, so a destination is always set.
            Vec3 pos = findRandomAirPos();
            if (pos != null) {
                wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_;
            }
            mob.m_21566_().m_6849_(wantedX, wantedY, wantedZ, speed);
        }

        @Override
        public void m_8041_() {
            // After stopping, the wait is 60 plus m_188503_(60) from the mob's random source
            // before m_8036_ may pick a new point.
            cooldown = 60 + mob.m_217043_().m_188503_(60);
        }

        @Override
        public void m_8037_() {
            // Re-requests the move every tick, because FlyingMoveControl returns to WAIT after
            // each step.
            if (mob.m_5448_() == null && mob.m_20275_(wantedX, wantedY, wantedZ) > 2.0) {
                mob.m_21566_().m_6849_(wantedX, wantedY, wantedZ, speed);
            }
        }

        @Nullable
        private Vec3 findRandomAirPos() {
            BlockPos current = mob.m_20183_();
            for (int i = 0; i < 5; i++) {
                // The offset on each horizontal axis is m_188503_(21) minus 10; a draw of 15 moves
                // x by +5, a draw of 0 by -10.
                int rx = current.m_123341_() + mob.m_217043_().m_188503_(21) - 10;
                int rz = current.m_123343_() + mob.m_217043_().m_188503_(21) - 10;
                int rY = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, rx, rz);
                // Height is the current y plus m_188503_(7) minus 2, never below 1, then lowered
                // to at most 20 above the column's heightmap: current y 70, draw 6 and ground 50
                // give 74, clamped to 70.
                int ry = Math.max(1, current.m_123342_() + mob.m_217043_().m_188503_(7) - 2);
                if (ry > rY + 20) ry = rY + 20;
                // Only a candidate passing the level's m_46859_ test is returned, as the block
                // centre; five misses return null and the goal does not start.
                if (mob.m_9236_().m_46859_(new BlockPos(rx, ry, rz))) {
                    return new Vec3(rx + 0.5, ry + 0.5, rz + 0.5);
                }
            }
            return null;
        }
    }

    public static class FlyingMoveControl extends MoveControl {
        private final Mob mob;

        public FlyingMoveControl(Mob mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void m_8126_() {
            // f_24981_ must be MOVE_TO; setting WAIT right after means one request yields one
            // velocity step, so callers must repeat it each tick.
            if (this.f_24981_ != Operation.MOVE_TO) return;

            this.f_24981_ = Operation.WAIT;

            double dx = this.f_24975_ - mob.m_20185_();
            double dy = this.f_24976_ - mob.m_20186_();
            double dz = this.f_24977_ - mob.m_20189_();
            double distanceSq = dx * dx + dy * dy + dz * dz;

            // Within 0.1 blocks (0.01 squared) no velocity is set, which also keeps the division
            // below away from a zero distance.
            if (distanceSq < 0.01) return;

            double distance = Math.sqrt(distanceSq);
            // Speed is the request's f_24978_ times the f_22279_ attribute times 0.3; with speed
            // 1.0 and the base 0.35 the velocity magnitude is 0.105, split along dx, dy and dz by
            // the unit direction.
            float flySpeed  = (float) (this.f_24978_ * mob.m_21133_(Attributes.f_22279_)) * 0.3F;

            mob.m_20334_(
                    dx / distance * flySpeed,
                    dy / distance * flySpeed,
                    dz / distance * flySpeed
            );

            // Yaw is atan2(dz, dx) in degrees minus 90: a target due +z gives 0, one due +x gives
            // -90; m_24991_ then moves from the current yaw toward it with 90.0F as its step
            // argument.
            float targetYaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.m_146922_(this.m_24991_(mob.m_146908_(), targetYaw, 90.0F));
        }
    }

    //ATTACKS

    @Override
    public boolean m_7327_(Entity target) {
        // The extra effects below follow only a successful base attack.
        boolean hit = super.m_7327_(target);
        if (hit) {
            // The synced flag lets clients play the swing as well.
            attackAnimTicks = ATTACK_ANIMATION_DURATION;
            setAttackAnimationDuration(ATTACK_ANIMATION_DURATION);
        }
        if (hit && target instanceof LivingEntity livingTarget) {
            // f_19802_ is zeroed just before the second m_6469_ call, which deals getStatAttack()
            // / 5; a stat of 10 adds 2.0 on top of the base hit.
            livingTarget.f_19802_ = 0;
            livingTarget.m_6469_(this.m_269291_().m_269333_(this), getStatAttack() / 5.0f);
        }
        return hit;
    }

    // MOVEMENT

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Always returns false, with no fall handling for this flyer.
        return false;
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Navigation for flight, with three flags set on FlyingPathNavigation before it is
        // returned.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_26440_(false);
        nav.m_7008_(true);
        nav.m_26443_(true);
        return nav;
    }

    //NBT SAVE/LOAD

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written under the same keys m_7378_ reads; each skill becomes an int entry of the
        // MobSkills compound, keyed by skill id.
        tag.m_128405_("FinjicoteLevel", getMobLevel());
        CompoundTag skillTag = new CompoundTag();
        for (var entry : mobSkills.entrySet()) {
            skillTag.m_128405_(entry.getKey(), entry.getValue());
        }
        tag.m_128365_("MobSkills", skillTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("FinjicoteLevel")) {
            setMobLevel(tag.m_128451_("FinjicoteLevel"));
        }
        if (tag.m_128441_("MobSkills")) {
            CompoundTag skillTag = tag.m_128469_("MobSkills");
            // Clearing first makes the loaded map exactly the saved one, dropping any entries put
            // there before loading.
            mobSkills.clear();
            for (String k : skillTag.m_128431_()) {
                mobSkills.put(k, skillTag.m_128451_(k));
            }
        } else {
            // Tags without a MobSkills compound fall back to loadMobSkillsFromConfig.
            loadMobSkillsFromConfig();
        }
        // These two string tags are rewritten on every load, whatever the saved data held.
        this.getPersistentData().m_128359_("KumoEvolution", "finjicote");
        this.getPersistentData().m_128359_("KumoRace", "bee");
    }

    //GECKOLIB

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 10,
                this::animationPredicate));
    }

    private <E extends GeoEntity> PlayState animationPredicate(AnimationState<E> event) {
        // Order matters: attack before walking and walking before idle, and either timer above 0
        // shows the swing.
        if (attackAnimTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) return event.setAndContinue(ATTACK);
        if (event.isMoving()) return event.setAndContinue(WALK);
        return event.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    //SOUND

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_11691_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11741_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11740_; }

    /**
     * Empty override, so nothing from the parent runs here.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {}

    //EXPERIENCE

    @Override
    public int m_213860_() { return this.f_21364_; }
}
