/*
 * Penguin-race monster that climbs walls; its level limits and ids come from
 * PenguinEvolution.ELROE_PECKATOT. Its tick adjusts vertical motion on the server while against a
 * wall, with a climb step and a slide step. Saves store the mob level under "PeckatotLevel", and
 * each load copies level, evolution id and race into persistent data under Kumo keys. A GeckoLib
 * controller switches between the inherited WALK and IDLE animations from movement, and four
 * overrides supply its sounds.
 */
package com.aldeto.mod.core.entity.penguins;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;

/**
 * ElroePeckatot — a monster of the penguin race that can climb walls.
 */
public class ElroePeckatot extends GenericAldetoMonster {
    public static int RENDER_SCALE = 1;

    public ElroePeckatot(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // Sets the inherited f_21364_ to 15, against 5 for SmallLesserSnail; the dimension refresh
        // after it is the same step setSpiderLevel repeats on a level change.
        this.f_21364_ = 15;
        this.m_6210_();
    }

    // ------------------------------------------------------------------ //
    // Attributes
    // ------------------------------------------------------------------ //

    public static AttributeSupplier.Builder createAttributes() {
        // Same attribute order as SmallLesserSnail, whose comments mark the second and third
        // entries as attack and speed: here 4.0 and 0.32 against the snail's 0.6 and 0.08. The
        // first entry is 55 against 30, and the fifth is 8 against 15.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 55.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.1D);
    }

    // ------------------------------------------------------------------ //
    // Identity / Tree
    // ------------------------------------------------------------------ //

    @Override public int getMaxLevel()           { return PenguinEvolution.ELROE_PECKATOT.getMaxLevel(); }
    @Override public int getSkillPointsPerLevel() { return PenguinEvolution.ELROE_PECKATOT.getSkillPointsPerLevel(); }
    /**
     * Derived rather than fixed, so it follows PenguinEvolution; e.g. a max level of 10 with 15
     * points per level would give 150.
     */
    @Override public int getMaxSkillPointsCap()   { return getMaxLevel() * getSkillPointsPerLevel(); }
    @Override public String getMobEvolutionId()   { return PenguinEvolution.ELROE_PECKATOT.getId(); }
    @Override public String getMobRaceId()        { return "penguin"; }

    /** Alias for the mob level; setting it also refreshes the entity's dimensions. */
    public int getSpiderLevel()          { return getMobLevel(); }
    public void setSpiderLevel(int lv)   { setMobLevel(lv); m_6210_(); }

    // ------------------------------------------------------------------ //
    // Spawn Hook
    // ------------------------------------------------------------------ //

    @Override
    protected void onSpawned(ServerLevelAccessor world) {
        // No stat scaling at spawn.
    }

    // ------------------------------------------------------------------ //
    // Movement — wall climbing like spiders
    // ------------------------------------------------------------------ //

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Both motion steps run only on the server, after the base tick.
        if (!m_9236_().f_46443_) {
            // Climb step: while f_19862_ is set and m_20096_() is false, y motion becomes 0.18 up
            // with x and z kept, but only if m_21566_().m_24995_() is true; f_19789_ is zeroed
            // either way.
            if (this.f_19862_ && !this.m_20096_()) {
                Vec3 motion = this.m_20184_();
                if (this.m_21566_().m_24995_()) {
                    this.m_20334_(motion.f_82479_, 0.18, motion.f_82481_);
                }
                this.f_19789_ = 0.0F;
            }
            // Slide step: any downward y, e.g. -0.5 or -0.02, is set to exactly -0.08. If the
            // climb step just set 0.18 this test fails, so climbing wins; if the climb step was
            // skipped, the entity slides at -0.08 instead.
            if (this.f_19862_ && this.m_20184_().f_82480_ < 0.0) {
                Vec3 motion = this.m_20184_();
                this.m_20334_(motion.f_82479_, -0.08, motion.f_82481_);
                this.f_19789_ = 0.0F;
            }
        }
    }

    // ------------------------------------------------------------------ //
    // NBT
    // ------------------------------------------------------------------ //

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written alongside whatever the superclass saves; the load below reads the same key.
        tag.m_128405_("PeckatotLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key keeps the current level rather than resetting it.
        if (tag.m_128441_("PeckatotLevel")) {
            setMobLevel(tag.m_128451_("PeckatotLevel"));
        }
        // Mirrored on every load after the level is settled, so these keys hold the loaded value;
        // evolution and race are fixed for this class.
        getPersistentData().m_128405_("KumoLevel",     getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", PenguinEvolution.ELROE_PECKATOT.getId());
        getPersistentData().m_128359_("KumoRace",      "penguin");
    }

    // ------------------------------------------------------------------ //
    // Animation
    // ------------------------------------------------------------------ //

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Single controller with a 3-tick transition, driven by predicate on each animation
        // update.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<ElroePeckatot> animationState) {
        // Walks when GeckoLib reports movement or limb swing above 0.01, which catches slight
        // motion; otherwise idles.
        if (animationState.isMoving() || animationState.getLimbSwingAmount() > 0.01F) {
            return animationState.setAndContinue(WALK);
        }
        return animationState.setAndContinue(IDLE);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    // ------------------------------------------------------------------ //
    // Sounds
    // ------------------------------------------------------------------ //

    @Override protected SoundEvent m_7515_()                              { return SoundEvents.f_11750_; }
    @Override protected SoundEvent m_7975_(DamageSource source)           { return SoundEvents.f_11753_; }
    @Override protected SoundEvent m_5592_()                              { return SoundEvents.f_11751_; }
    @Override protected void m_7355_(BlockPos pos, BlockState block) {
        // Plays the sound directly at volume 0.15 and pitch 1.0 instead of returning one.
        this.m_5496_(SoundEvents.f_11754_, 0.15f, 1.0f);
    }
}
