/*
 * Gives a spider-race GenericAldetoMonster level 20, 35 skill points per level and a 300 point
 * cap, the highest skill point figures of these spider classes, and the largest f_22279_ value,
 * 0.28. After each superclass m_8119_ step, while the level's f_46443_ flag is false and f_19862_
 * is set, it writes climb and descent values of 0.18 and -0.08. The sibling classes use 0.15 and
 * -0.1 instead. The level is saved as SpiderLevel and republished on load under the Kumo
 * persistent keys. A GeckoLib controller switches between IDLE and WALK.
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

public class Taratect extends GenericAldetoMonster {


    public Taratect(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        // Set to 15 only after the superclass constructor has returned, then m_6210_ runs.
        this.f_21364_ = 15;
        this.m_6210_();
    }


    public int getMaxLevel() {
        return 20;
    }

    public int getSkillPointsPerLevel() {
        return 35;
    }

    /**
     * Twenty levels at 35 points come to 700, well past this 300.
     */
    public int getMaxSkillPointsCap() {
        return 300;
    }

    /**
     * Same constant that m_7378_ stores as KumoEvolution, so the two must be edited together.
     */
    public String getMobEvolutionId() {
        return SpiderEvolution.TARATECT.getId();
    }

    public String getMobRaceId() {
        return "spider";
    }

    public static int RENDER_SCALE = 1;

    /**
     * Unbuilt builder from Monster.m_33035_() with six base values; the caller completes it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 50.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 24.0D)
                .m_22268_(Attributes.f_22278_, 0.15D);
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
                if (this.m_21566_().m_24995_()) {
                    // 0.18 is written only with m_21566_().m_24995_() true, while f_19789_ is
                    // zeroed on any pass through the outer test.
                    this.m_20334_(spider.f_82479_, 0.18, spider.f_82481_);
                }
                this.f_19789_ = 0.0F;
            }
            // m_20184_ is read again, so a 0.18 from above is left alone. A negative reading such
            // as -0.5 or -0.02 becomes -0.08.
            if (this.f_19862_ && this.m_20184_().f_82480_ < 0) {
                Vec3 spider = this.m_20184_();
                this.m_20334_(spider.f_82479_, -0.08, spider.f_82481_);
                this.f_19789_ = 0.0F;
            }

        }


    }

    public int getSpiderLevel() {
        return getMobLevel();
    }

    /**
     * Pairs setMobLevel with the constructor's m_6210_ call; m_7378_ restores a level without
     * making it.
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
        // No SpiderLevel in the tag keeps the superclass-loaded level, which KumoLevel then
        // reflects. All three Kumo entries are rewritten on every load.
        if (tag.m_128441_("SpiderLevel"))
            setMobLevel(tag.m_128451_("SpiderLevel"));
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.TARATECT.getId());
        getPersistentData().m_128359_("KumoRace", "spider");
    }


/*********  ANIMATION  *********/

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named controller with 3 ticks of transition, with predicate choosing the
        // animation.
        controllers.add(
                new AnimationController<>(this, "controller", 3, this::predicate)
        );
    }

    private PlayState predicate(AnimationState<Taratect> event) {
        // IDLE needs both isMoving false and a limb swing amount of at most 0.01. A swing of 0.2
        // while isMoving is false still yields WALK.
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
