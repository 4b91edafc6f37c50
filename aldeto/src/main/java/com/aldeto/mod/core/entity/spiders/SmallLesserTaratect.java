/*
 * Sets up a smaller spider-race GenericAldetoMonster with a level cap of 10 and a 100 skill point
 * cap. Every base attribute value here is below the matching value in the sibling spider classes.
 * A GeckoLib controller picks between the inherited IDLE and WALK animations. Each m_8119_ call
 * applies the superclass step and then, while the level's f_46443_ flag is false and f_19862_ is
 * set, overrides the middle velocity component. SpiderLevel carries the level through save data,
 * and on load the level, SMALL_LESSER_TARATECT id and race are mirrored into persistent data.
 */
package com.aldeto.mod.core.entity.spiders;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

public class SmallLesserTaratect extends GenericAldetoMonster {


    public SmallLesserTaratect(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        // Assigned after super returns, so the superclass constructor ran with the earlier value;
        // m_6210_ runs after it.
        this.f_21364_ = 10;
        this.m_6210_();
    }

    public int getMaxLevel() {
        return 10;
    }

    public int getSkillPointsPerLevel() {
        return 20;
    }

    public int getMaxSkillPointsCap() {
        // 20 points per level across 10 levels add up to 200, twice this 100 cap.
        return 100;
    }

    public String getMobEvolutionId() {
        return SpiderEvolution.SMALL_LESSER_TARATECT.getId();
    }

    public String getMobRaceId() {
        return "spider";
    }

    /**
     * A float 0.5F, where the sibling spider classes declare an int 1, so code reading it gets a
     * float from this class only.
     */
    public static float RENDER_SCALE = 0.5F;

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 26.0D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.16D)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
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
                // The upward 0.15 needs m_21566_().m_24995_() to be true; f_19789_ is zeroed
                // whenever the outer test passes.
                if (this.m_21566_().m_24995_()) {
                    this.m_20334_(spider.f_82479_, 0.15, spider.f_82481_);
                }
                this.f_19789_ = 0.0F;
            }
            // m_20184_ is read afresh, so a 0.15 just written is left alone. Any negative value,
            // say -0.3 or -0.02, is set to -0.1.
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

    public void setSpiderLevel(int level) {
        // Repeats the constructor's m_6210_ call after setMobLevel; m_7378_ changes the level
        // without it.
        setMobLevel(level);
        m_6210_();
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SpiderLevel", getMobLevel());
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("SpiderLevel"))
            setMobLevel(tag.m_128451_("SpiderLevel"));
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_LESSER_TARATECT.getId());
        getPersistentData().m_128359_("KumoRace", "spider");
    }


/*********  ANIMATION  *********/

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named controller with a 3-tick transition, whose animation choice comes
        // from predicate.
        controllers.add(
                new AnimationController<>(this, "controller", 3, this::predicate)
        );
    }

    private PlayState predicate(AnimationState<SmallLesserTaratect> event) {
        // IDLE only when not moving and the limb swing amount is at most 0.01: swing 0.005 at rest
        // gives IDLE, 0.02 gives WALK, and isMoving true gives WALK whatever the swing.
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
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return net.minecraft.sounds.SoundEvents.f_12432_;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource pDamageSource) {
        return net.minecraft.sounds.SoundEvents.f_12434_;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return net.minecraft.sounds.SoundEvents.f_12433_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(net.minecraft.sounds.SoundEvents.f_12435_, 0.15F, 1.0F);
    }
}
