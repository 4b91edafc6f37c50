/*
 * Snail-race monster with fixed level limits, a slow, heavily armored stat block and its own AI.
 * Its goals cover floating, a shared master-skill goal, melee, strolling and looking, plus
 * targeting attackers and players. Level is saved under "SnailLevel", and each load mirrors level,
 * evolution id and race into persistent data under Kumo keys. A GeckoLib controller picks WALK or
 * IDLE from movement, and four overrides supply its sounds.
 */
package com.aldeto.mod.core.entity.snails;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;

/**
 * SmallLesserSnail — a slow, heavily armored monster of the snail race.
 */
public class SmallLesserSnail extends GenericAldetoMonster {

    public SmallLesserSnail(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // Sets the inherited f_21364_ to 5, a third of ElroePeckatot's 15, then refreshes
        // dimensions as setSnailLevel does after a level change.
        this.f_21364_ = 5;
        this.m_6210_();
    }

    // ------------------------------------------------------------------ //
    // Attributes
    // ------------------------------------------------------------------ //

    public static AttributeSupplier.Builder createAttributes() {
        // Speed 0.08 is a quarter of ElroePeckatot's 0.32; the fifth entry, 15, is nearly twice
        // its 8, and the first, 30, is a little over half its 55.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 0.6D)   // low attack
                .m_22268_(Attributes.f_22279_, 0.08D)  // slow
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22284_, 15.0D)
                .m_22268_(Attributes.f_22278_, 0.1D);
    }

    // ------------------------------------------------------------------ //
    // Identity / Tree
    // ------------------------------------------------------------------ //

    @Override public int getMaxLevel()            { return 10; }
    @Override public int getSkillPointsPerLevel()  { return 15; }
    /**
     * Fixed at 100 instead of derived: 10 levels at 15 points each would come to 150, so this cap
     * sits below that product.
     */
    @Override public int getMaxSkillPointsCap()    { return 100; }
    @Override public String getMobEvolutionId()    { return SnailEvolution.SMALL_LESSER_SNAIL.getId(); }
    @Override public String getMobRaceId()         { return "snail"; }

    public int getSnailLevel()          { return getMobLevel(); }
    /**
     * Setting the level also refreshes dimensions, like the constructor.
     */
    public void setSnailLevel(int lv)   { setMobLevel(lv); m_6210_(); }

    // ------------------------------------------------------------------ //
    // Spawn Hook
    // ------------------------------------------------------------------ //

    @Override
    protected void onSpawned(ServerLevelAccessor world) {
        // No stat scaling at spawn.
    }

    // ------------------------------------------------------------------ //
    // AI
    // ------------------------------------------------------------------ //

    @Override
    protected void m_8099_() {
        // Lower numbers rank higher: floating first, then GenericMasterSkillGoal ahead of melee,
        // with strolling and looking last.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        // Speed modifiers scale the 0.08 base: melee chases at 0.8 × 0.08 = 0.064 and strolling
        // uses 0.4 × 0.08 = 0.032. The true flag keeps it chasing a target it cannot see.
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 0.8, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.4));
        // Turns to face players within 6 blocks when nothing higher-ranked is running.
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        // Retaliation ranks above seeking players; the true flag on the player search requires
        // line of sight.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ------------------------------------------------------------------ //
    // NBT
    // ------------------------------------------------------------------ //

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The load below reads this key back.
        tag.m_128405_("SnailLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // An absent key leaves the level as it was.
        if (tag.m_128441_("SnailLevel")) {
            setMobLevel(tag.m_128451_("SnailLevel"));
        }
        // Mirrored on each load with the settled level; evolution and race are fixed strings for
        // this class.
        getPersistentData().m_128405_("KumoLevel",     getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", SnailEvolution.SMALL_LESSER_SNAIL.getId());
        getPersistentData().m_128359_("KumoRace",      "snail");
    }

    // ------------------------------------------------------------------ //
    // Animation
    // ------------------------------------------------------------------ //

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with 3-tick transitions, driven by predicate.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<SmallLesserSnail> animationState) {
        // Limb swing above 0.01 also counts as walking, so slight motion keeps the walk animation.
        if (animationState.isMoving() || animationState.getLimbSwingAmount() > 0.01F) {
            return animationState.setAndContinue(WALK);
        }
        return animationState.setAndContinue(IDLE);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    // ------------------------------------------------------------------ //
    // Sounds
    // ------------------------------------------------------------------ //

    @Override protected SoundEvent m_7515_()                              { return SoundEvents.f_12470_; }
    @Override protected SoundEvent m_7975_(DamageSource source)           { return SoundEvents.f_12386_; }
    @Override protected SoundEvent m_5592_()                              { return SoundEvents.f_12385_; }
    @Override protected void m_7355_(BlockPos pos, BlockState block) {
        // Reuses the sound returned by m_7515_, played at volume 0.10 and pitch 0.8, quieter and
        // lower than ElroePeckatot's 0.15 and 1.0.
        this.m_5496_(SoundEvents.f_12470_, 0.10f, 0.8f);
    }
}
