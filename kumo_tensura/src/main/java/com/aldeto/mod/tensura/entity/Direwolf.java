/*
 * Defines a hostile wolf-race mob on top of GenericAldetoMonster: its base attributes, AI goals,
 * sounds and natural spawn rule. Its evolution id, race id and level go into the save tag. They
 * are also copied into the entity's persistent data on load and on first spawn, so that data
 * matches this class's values. Loading also runs the shared skill check. The tick method counts
 * down the inherited attack animation timer on the server.
 */
package com.aldeto.mod.tensura.entity;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.tensura.evolution.wolf.WolfEvolution;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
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
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class Direwolf extends GenericAldetoMonster {

    public Direwolf(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Sets the inherited field to 15; Slime sets the same field to 10.
        this.f_21364_ = 15;
    }

    /**
     * Starts from the monster defaults and overrides six attributes; the values 32, 6 and 4 are
     * twice what Slime sets for the same attributes, and the last one is 0 in both.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 32.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 20.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    @Override
    public String getMobEvolutionId() { return WolfEvolution.DIREWOLF.getId(); }

    @Override
    public String getMobRaceId() { return "wolf"; }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence: floating first, then the skill goal ahead of melee,
        // strolling and looking; priority 2 is left free.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new GenericMasterSkillGoal(this));
        // The true flag keeps the mob chasing its target even when it can't see it.
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Retaliation comes first, then the nearest player; the true flag there requires that
        // player to be visible.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server only: when the timer drops from 1 to 0, the animation value in the synced data is
        // reset to 0 once, and a timer already at 0 is left alone.
        if (!this.m_9236_().f_46443_ && this.attackAnimTicks > 0) {
            this.attackAnimTicks--;
            if (this.attackAnimTicks == 0) {
                this.f_19804_.m_135381_(DATA_ANIMATION, 0);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // These keys are written on save, but the load method below doesn't read them back; it
        // refills persistent data from the getters instead.
        tag.m_128359_("KumoEvolution", getMobEvolutionId());
        tag.m_128359_("KumoRace", getMobRaceId());
        tag.m_128405_("KumoLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Runs after the base load, so the stamped level is whatever getMobLevel reports then; the
        // skill check follows on the loaded mob.
        this.getPersistentData().m_128359_("KumoEvolution", getMobEvolutionId());
        this.getPersistentData().m_128359_("KumoRace", getMobRaceId());
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        AldetoMobGrowthHelper.validateMobSkills(this);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, SpawnGroupData groupData,
                                  CompoundTag tag) {
        // The base initialization runs first and its group data is returned unchanged; the same
        // three values are then stamped into persistent data for a fresh spawn.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        this.getPersistentData().m_128359_("KumoEvolution", getMobEvolutionId());
        this.getPersistentData().m_128359_("KumoRace", getMobRaceId());
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        return groupData;
    }

    @Override
    protected int getMaxLevel() { return 30; }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12619_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12621_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12620_; }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Footsteps use one fixed sound at volume 0.15 and pitch 1, whatever block is stepped on.
        this.m_5496_(SoundEvents.f_12624_, 0.15F, 1.0F);
    }

    public static boolean checkSpawnRules(EntityType<? extends Monster> entityType, LevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Both conditions must hold: the block below pos must be in the given block tag, and the
        // light check must pass; spawn type and random are not consulted.
        return level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_184228_) && isBrightEnoughToSpawn(level, pos);
    }

    protected static boolean isBrightEnoughToSpawn(BlockAndTintGetter level, BlockPos pos) {
        // The light at pos, queried with 0, must exceed 8: a value of 9 passes and 8 fails.
        return level.m_45524_(pos, 0) > 8;
    }
}
