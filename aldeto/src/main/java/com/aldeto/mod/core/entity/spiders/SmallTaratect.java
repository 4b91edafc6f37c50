/*
 * Builds a spider-race GenericAldetoMonster with a level cap of 10, 30 skill points per level and
 * a 200 point cap. A GeckoLib controller chooses between the inherited IDLE and WALK animations.
 * Every m_8119_ call runs the superclass step first and then, while the level's f_46443_ flag is
 * false, adjusts the middle velocity component when f_19862_ is set. SpiderLevel carries the level
 * through save data, and on load the level, SMALL_TARATECT id and spider race are copied into
 * persistent data under the Kumo keys.
 */
package com.aldeto.mod.core.entity.spiders;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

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

public class SmallTaratect extends GenericAldetoMonster {


    public SmallTaratect(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        this.f_21364_ = 10;
        this.m_6210_();
    }


    public int getMaxLevel() {
        return 10;
    }

    public int getSkillPointsPerLevel() {
        return 30;
    }

    /**
     * Ten levels at 30 points each sum to 300, more than this 200.
     */
    public int getMaxSkillPointsCap() {
        return 200;
    }

    public String getMobEvolutionId() {
        return SpiderEvolution.SMALL_TARATECT.getId();
    }

    /**
     * Must match the KumoRace literal in m_7378_ by hand; nothing ties the two strings together.
     */
    public String getMobRaceId() {
        return "spider";
    }

    /**
     * Public, static and writable, so a change reaches every instance; no method here reads it.
     */
    public static int RENDER_SCALE = 1;

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 18.0D)
                .m_22268_(Attributes.f_22278_, 0.1D);
    }

    protected void onSpawned(ServerLevelAccessor pLevel) {

    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            // Climb walls while moving against them, and slide down them slowly
            if (this.f_19862_ && !this.m_20096_()) {
                Vec3 spider = this.m_20184_();
                // The upward 0.15 also needs m_24995_ on m_21566_(); f_19789_ resets even when
                // that check fails.
                if (this.m_21566_().m_24995_()) {
                    this.m_20334_(spider.f_82479_, 0.15, spider.f_82481_);
                }
                this.f_19789_ = 0.0F;
            }
            // Since m_20184_ is read again, a 0.15 set above is kept. A negative value like -0.6
            // or -0.04 becomes -0.1 either way.
            if (this.f_19862_ && this.m_20184_().f_82480_ < 0) {
                Vec3 spider = this.m_20184_();
                this.m_20334_(spider.f_82479_, -0.1, spider.f_82481_);
                this.f_19789_ = 0.0F;
            }

        }


    }

    public int getSpiderLevel() {
        return getMobLevel();
    }

    /**
     * Adds the constructor's m_6210_ call after setMobLevel; restoring through m_7378_ does not
     * make it.
     */
    public void setSpiderLevel(int level) {
        setMobLevel(level);
        m_6210_();
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SpiderLevel", getMobLevel());
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing SpiderLevel keeps the level from the superclass load, and KumoLevel then
        // records that level.
        if (tag.m_128441_("SpiderLevel"))
            setMobLevel(tag.m_128451_("SpiderLevel"));
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_TARATECT.getId());
        getPersistentData().m_128359_("KumoRace", "spider");
    }


/*********  ANIMATION  *********/

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Registers one controller named controller with a 3-tick transition time, handing the
        // animation choice to predicate.
        controllers.add(
                new AnimationController<>(this, "controller", 3, this::predicate)
        );
    }

    private PlayState predicate(AnimationState<SmallTaratect> event) {
        // WALK wins if isMoving is true or the limb swing amount exceeds 0.01: at rest with swing
        // 0.01 it stays IDLE, and with 0.011 it turns to WALK.
        if (!event.isMoving() && !(event.getLimbSwingAmount() > 0.01F)) {
            return event.setAndContinue(IDLE);
        }
        return event.setAndContinue(WALK);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource pDamageSource) {
        return SoundEvents.f_12434_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.0F);
    }
}
