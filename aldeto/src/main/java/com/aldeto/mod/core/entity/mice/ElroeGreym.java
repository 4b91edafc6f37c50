/*
 * Defines a small melee mouse monster with fixed base attributes and a goal list that puts the
 * mod's skill goal ahead of melee and idle behaviour. Its level cap, skill-point rate and
 * evolution id are read from MouseEvolution.ELROE_GREYM, and the skill-point cap is derived from
 * those two values. The level is saved under its own key. On load, the level is restored and then
 * mirrored, together with the evolution and race ids, into persistent data under Kumo keys.
 */
package com.aldeto.mod.core.entity.mice;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;

import net.minecraft.nbt.CompoundTag;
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

/**
 * ElroeGreym — the small E-rank monster of the mouse race (one form, 20 levels). Level cap, skill
 * points, evolution id and race come from MouseEvolution.ELROE_GREYM.
 */
public class ElroeGreym extends GenericAldetoMonster {
    /**
     * A mutable static, so changing it affects every instance at once.
     */
    public static float RENDER_SCALE = 0.5f;

    public ElroeGreym(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
        m_6210_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22284_, 2.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    @Override public int getMaxLevel() { return MouseEvolution.ELROE_GREYM.getMaxLevel(); }
    @Override public int getSkillPointsPerLevel() { return MouseEvolution.ELROE_GREYM.getSkillPointsPerLevel(); }
    /**
     * Derived rather than stored: with the 20-level cap and, for example, 3 points per level, the
     * cap would be 60.
     */
    @Override public int getMaxSkillPointsCap() { return getMaxLevel() * getSkillPointsPerLevel(); }
    @Override public String getMobEvolutionId() { return MouseEvolution.ELROE_GREYM.getId(); }
    @Override public String getMobRaceId() { return "mouse"; }

    /**
     * Empty, so spawning adds no setup of its own.
     */
    @Override protected void onSpawned(ServerLevelAccessor level) {}

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence in the goal selector, so floating wins over the skill
        // goal, and the skill goal is tried before the melee chase.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Retaliating against whoever hurt it outranks hunting the nearest player. The true flag
        // means the player target must be in sight.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The level is written after the parent's data, under a key of its own.
        tag.m_128405_("GreymLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The key check keeps the level already set when an older save has no GreymLevel entry.
        if (tag.m_128441_("GreymLevel")) setMobLevel(tag.m_128451_("GreymLevel"));
        // Runs after the level is restored, so the Kumo keys hold the loaded value rather than one
        // from before loading.
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        getPersistentData().m_128359_("KumoEvolution", MouseEvolution.ELROE_GREYM.getId());
        getPersistentData().m_128359_("KumoRace", "mouse");
    }
}
