/*
 * Defines a centipede-race multi-headed monster whose stats are rebuilt from a fixed base plus
 * growth deltas for each level above 1. The deltas come from a Random seeded with this entity's
 * UUID, so the same entity reaches the same totals for a given level whenever the stats are
 * recomputed. createBody supplies the chained body segments and the tail for the multipart parent.
 * The animation predicate reads the isBiting flag, which outside code sets with
 * triggerBiteAnimation and clears with resetBiteAnimation.
 */
package com.aldeto.mod.core.entity.centipedes;

import com.aldeto.mod.core.entity.GenericAldetoMultihead;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeGrowth;
import com.aldeto.mod.core.evolution.centipede.CentipedeStats;
import com.aldeto.mod.data.MobRegistry;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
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

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class ElroeFerect extends GenericAldetoMultihead {

    /**
     * IDLE and WALK loop for as long as they stay selected, while BITE plays through once; the
     * predicate below chooses among the three each time it is evaluated.
     */
    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");

    public static final int DEFAULT_SEGMENT_COUNT = 8;
    public static final float RENDER_SCALE = 1.6f;


    /**
     * Changed only by triggerBiteAnimation and resetBiteAnimation; while it is true the predicate
     * keeps choosing BITE even when the centipede is moving.
     */
    private boolean isBiting = false;

    public ElroeFerect(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 5; // xpReward
        this.m_6210_(); // refreshDimensions
    }

    /**
     * Starts from the base monster attribute set and overrides six entries; every other attribute
     * keeps its base monster value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()                    // baseMonsterAttributes
                .m_22268_(Attributes.f_22276_, 25.0) // MAX_HEALTH
                .m_22268_(Attributes.f_22281_, 2.0)  // ATTACK_DAMAGE
                .m_22268_(Attributes.f_22279_, 0.45)  // MOVEMENT_SPEED
                .m_22268_(Attributes.f_22277_, 20.0)  // FOLLOW_RANGE
                .m_22268_(Attributes.f_22284_, 1.0)  // ARMOR
                .m_22268_(Attributes.f_22278_, 0.0);  // KNOCKBACK_RESISTANCE
    }

    @Override protected int getMaxLevel()              { return 10;  }
    @Override protected int getSkillPointsPerLevel()   { return 20;  }
    /**
     * The 200 cap equals 20 points per level times the level cap of 10.
     */
    @Override protected int getMaxSkillPointsCap()     { return 200; }
    @Override protected int getDefaultSegmentCount()   { return DEFAULT_SEGMENT_COUNT; }

    /**
     * Rebuilds all nine raw stats from scratch for the given level rather than adding to the
     * current values, so calling it again for the same level gives the same result.
     */
    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        CentipedeStats baseStats = CentipedeStats.ELROE_FERECT;
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Use the centipede growth system: iterate from level 2 to level with deterministic random
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());

        // The base stats count as level 1, so growth starts at level 2; for level 3 the deltas of
        // levels 2 and 3 are added, and for level 1 or below the loop never runs and the base
        // values are stored unchanged.
        for (int i = 2; i <= level; i++) {
            // Direct call to internal method with our deterministic random instance
            RaceGrowth.StatDelta delta = CentipedeGrowth.getGrowthDeltaInternal(
                    CentipedeEvolution.ELROE_FERECT, i, deterministicRand);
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

        // Totals go into the parent's raw stat fields, replacing whatever they held before.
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

    @Override
    public String getMobEvolutionId() {
        return CentipedeEvolution.ELROE_FERECT.getId();
    }

    @Override
    public String getMobRaceId() {
        return "centipede";
    }

    /**
     * Once an evolution is known, the registry's box for that evolution is used for every pose;
     * the parent's size is used only while getCurrentEvolution returns null.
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
     * The tail is marked as the end segment and other parts are plain body segments; each part
     * refreshes its size right after creation so it does not keep its type's default box.
     */
    @Override
    public MultipartMonsterBody createBody(Entity parent, boolean isTail) {
        if (isTail) {
            CentipedeTailEntity tail = new CentipedeTailEntity(
                    MobRegistry.CENTIPEDE_TAIL.get(), this.m_9236_());
            tail.setEndSegment(true); // true for the last segment
            tail.m_6210_();
            return tail;
        } else {
            CentipedeBodySegmentEntity body = new CentipedeBodySegmentEntity(
                    MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), this.m_9236_());
            body.m_6210_();
            return body;
        }
    }

    /**
     * Lower numbers run first, so floating outranks the skill goal, and the skill goal in turn
     * outranks melee and wandering; for targets, retaliating against an attacker comes before
     * seeking the nearest player.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller, driven by predicate, with a 3-tick blend between animations.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroeFerect> state) {
        if (isBiting) return state.setAndContinue(BITE);
        if (state.isMoving()) return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }

    /**
     * Nothing here clears the flag on its own: after triggerBiteAnimation the predicate stays on
     * BITE until resetBiteAnimation is called.
     */
    public void triggerBiteAnimation()  { this.isBiting = true;  }
    public void resetBiteAnimation()    { this.isBiting = false; }

    @Override protected SoundEvent m_7515_()  { return SoundEvents.f_12432_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12434_; }
    @Override protected SoundEvent m_5592_()      { return SoundEvents.f_12433_; }
    /**
     * Footsteps reuse a fixed sound at volume 0.15 and pitch 1.2, whatever block is stepped on.
     */
    @Override protected void m_7355_(BlockPos pos, BlockState block) {
        this.m_5496_(SoundEvents.f_12435_, 0.15f, 1.2f);
    }
}
