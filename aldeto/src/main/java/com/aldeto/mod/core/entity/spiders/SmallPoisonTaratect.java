/*
 * Sets up a spider-race GenericAldetoMonster that caps level at 10 yet has the largest f_22276_
 * value, 56, of these spider classes. After each superclass m_8119_ step, while the level's
 * f_46443_ flag is false and f_19862_ is set, it replaces the middle velocity component with fixed
 * climb and descent values. Its level is stored under SpiderLevel. Loading republishes the level,
 * SMALL_POISON_TARATECT id and race under the Kumo persistent keys.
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

public class SmallPoisonTaratect extends GenericAldetoMonster {


    public SmallPoisonTaratect(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        this.f_21364_ = 12;
        this.m_6210_();
    }


    /**
     * Ten levels at 30 points come to 300, above the 200 cap returned below.
     */
    public int getMaxLevel() {
        return 10;
    }

    public int getSkillPointsPerLevel() {
        return 30;
    }

    public int getMaxSkillPointsCap() {
        return 200;
    }

    /**
     * Same constant that m_7378_ writes as KumoEvolution, so the two stay in step only while both
     * name SMALL_POISON_TARATECT.
     */
    public String getMobEvolutionId() {
        return SpiderEvolution.SMALL_POISON_TARATECT.getId();
    }

    public String getMobRaceId() {
        return "spider";
    }

    public static int RENDER_SCALE = 1;

    /**
     * Builder from Monster.m_33035_() with six base values added; it is returned unbuilt for the
     * caller to finish.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 56.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 20.0D)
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
                // Only with m_21566_().m_24995_() true does the middle component become 0.15; the
                // outer test alone is enough to zero f_19789_.
                if (this.m_21566_().m_24995_()) {
                    this.m_20334_(spider.f_82479_, 0.15, spider.f_82481_);
                }
                this.f_19789_ = 0.0F;
            }
            // The fresh m_20184_ read sees any 0.15 just set as non-negative. A negative reading
            // such as -0.4 or -0.03 is replaced by -0.1.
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
     * Runs m_6210_ after setMobLevel, as the constructor does; m_7378_ changes the level without
     * it.
     */
    public void setSpiderLevel(int level) {
        setMobLevel(level);
        m_6210_();
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SpiderLevel", getMobLevel());
    }

    /**
     * Kumo entries are overwritten on each load. If the tag lacks SpiderLevel, KumoLevel takes the
     * level left by the superclass load.
     */
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("SpiderLevel"))
            setMobLevel(tag.m_128451_("SpiderLevel"));
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.SMALL_POISON_TARATECT.getId());
        getPersistentData().m_128359_("KumoRace", "spider");
    }


/*********  ANIMATION  *********/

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

    /**
     * Plays f_12435_ with 0.15F and 1.0F whatever position or block state is passed.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(net.minecraft.sounds.SoundEvents.f_12435_, 0.15F, 1.0F);
    }
}
