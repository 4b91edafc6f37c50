/*
 * Defines a fish-race monster tied to the ELROE_DAZNATCH evolution, with its base attributes,
 * level and skill-point limits, AI goals, saved level and fixed sounds. The level is written under
 * its own tag key and read back on load. Each load then copies the level, the evolution id and the
 * "fish" race string into the entity's persistent data under the shared "Kumo" keys, alongside the
 * level the superclass manages through getMobLevel and setMobLevel.
 */
package com.aldeto.mod.core.entity.fish;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.fish.FishEvolution;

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

public class ElroeDaznatch extends GenericAldetoMonster {
    public static float RENDER_SCALE = 0.7f;

    public ElroeDaznatch(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
        m_6210_();
    }

    /**
     * Starts from Monster.m_33035_() and overrides six attribute base values. ElroeFrog sets the
     * same six, with lower values for all but f_22284_ (6.0 there against 5.0 here) and f_22278_,
     * which is 0.0 in both.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 120.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.2D)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22284_, 5.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    /**
     * The caps agree with each other: 25 levels at 30 skill points per level gives 25 × 30 = 750,
     * the value returned as the skill-point cap.
     */
    @Override public int getMaxLevel() { return 25; }
    @Override public int getSkillPointsPerLevel() { return 30; }
    @Override public int getMaxSkillPointsCap() { return 750; }
    @Override public String getMobEvolutionId() { return FishEvolution.ELROE_DAZNATCH.getId(); }
    @Override public String getMobRaceId() { return "fish"; }

    @Override protected void onSpawned(ServerLevelAccessor level) {}

    /**
     * Behaviour goals go into f_21345_ under numbers 1 to 6, with GenericMasterSkillGoal at 2,
     * ahead of MeleeAttackGoal at 3. Target goals go into f_21346_: retaliation against whatever
     * hurt it first, then nearest players.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("DaznatchLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The level is restored only when the saved tag has "DaznatchLevel"; otherwise the level
        // set by the superclass read stays.
        if (tag.m_128441_("DaznatchLevel")) setMobLevel(tag.m_128451_("DaznatchLevel"));
        // These persistent-data keys are rewritten on every load, so they always mirror the level
        // just restored, even when no "DaznatchLevel" key was present.
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", FishEvolution.ELROE_DAZNATCH.getId());
        getPersistentData().m_128359_("KumoRace", "fish");
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12327_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12330_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12328_; }
    @Override protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(SoundEvents.f_12329_, 0.15F, 1.0F);
    }
}
