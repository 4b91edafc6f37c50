/*
 * A spider-race monster built on GenericAldetoMonster that reports fixed level and skill-point
 * limits and the SpiderEvolution.ZOA_ELE id. Its level is saved under "SpiderLevel" and, on every
 * load, copied into persistent data as "KumoLevel", alongside the "KumoEvolution" and "KumoRace"
 * strings. The constructor and setSpiderLevel both call m_6210_ after changing state, so that call
 * always sees the current level. A server-only tick override rewrites one motion component while
 * f_19862_ is set, and createAttributes supplies the attribute builder for the type.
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

public class ZoaEle extends GenericAldetoMonster {

    public static int RENDER_SCALE = 1;


    public ZoaEle(EntityType<? extends Monster> type, Level worldIn) {
        super(type, worldIn);
        f_21364_ = 15;
        this.m_6210_();
    }

    /**
     * Starts from Monster.m_33035_() and overrides six attributes; the builder takes doubles, so
     * the int literals 28 and 10 widen to 28.0 and 10.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 200.0D)
            .m_22268_(Attributes.f_22281_, 5.0D)
            .m_22268_(Attributes.f_22279_, 0.22D)
            .m_22268_(Attributes.f_22277_, 28)
            .m_22268_(Attributes.f_22284_, 10)
            .m_22268_(Attributes.f_22278_, 0.1D);
    }
    /**
     * Twenty levels at 40 points each would total 800, which is above the 500 cap returned below.
     */
    @Override
    public int getMaxLevel() { return 20; }
    @Override
    public int getSkillPointsPerLevel() { return 40; }
    @Override
    public int getMaxSkillPointsCap() { return 500; }
    @Override
    public String getMobEvolutionId() { return SpiderEvolution.ZOA_ELE.getId(); }
    @Override
    public String getMobRaceId() { return "spider"; }

    public int getSpiderLevel() { return getMobLevel(); }
    /**
     * Calls m_6210_ only after setMobLevel, as the constructor does, so the call runs against the
     * new level value.
     */
    public void setSpiderLevel(int level) {
        this.setMobLevel(level);
        this.m_6210_();
    }

    /**
     * The body is empty, so nothing in this class runs when onSpawned is called.
     */
    @Override
    protected void onSpawned(ServerLevelAccessor worldIn) {}

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Both adjustments below run only when f_46443_ of m_9236_() is false.
        if(!this.m_9236_().f_46443_ ) {

            // While f_19862_ is set and m_20096_() is false, the middle component becomes 0.15
            // only if m_21566_().m_24995_() is true, and f_19789_ is reset to 0 either way.
            if(this.f_19862_ && !m_20096_()) {
                Vec3 vector = this.m_20184_();
                if(m_21566_().m_24995_()) {
                    this.m_20334_(vector.f_82479_, 0.15D , vector.f_82481_);
                }
                f_19789_ = 0f;
            }

            // Any negative middle component is replaced by exactly -0.1, so both -0.4 and -0.05
            // become -0.1; a 0.15 written by the block above is not negative, so this block leaves
            // it unchanged.
            if(this.f_19862_ && this.m_20184_().f_82480_ < 0.0D) {
                Vec3 vector = this.m_20184_();
                this.m_20334_(vector.f_82479_, -0.1D, vector.f_82481_);
                f_19789_ = 0f;
            }
        }

    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128405_("SpiderLevel", this.getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // The level is replaced only when the key is present; otherwise it keeps the value set by
        // super or the default.
        if (compound.m_128441_("SpiderLevel")) {
            this.setMobLevel(compound.m_128451_("SpiderLevel"));
        }

        // Sync data with persistent
        this.getPersistentData().m_128405_("KumoLevel", this.getMobLevel());
        // These writes and the KumoLevel write above run on every load, whether or not SpiderLevel
        // was found, and store the same values that getMobEvolutionId and getMobRaceId return.
        this.getPersistentData().m_128359_("KumoEvolution", SpiderEvolution.ZOA_ELE.getId());
        this.getPersistentData().m_128359_("KumoRace", "spider");
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    protected SoundEvent m_7515_() { return SoundEvents.f_12432_; }
    @Override
    protected SoundEvent m_7975_(DamageSource damageSourceIn) { return SoundEvents.f_12434_; }
    protected SoundEvent m_5592_() { return SoundEvents.f_12433_; }
    protected void m_7355_(BlockPos pos, BlockState blockIn) {
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.0F);
    }
}
