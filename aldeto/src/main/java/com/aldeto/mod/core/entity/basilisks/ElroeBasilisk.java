/*
 * Defines a basilisk monster with fixed stats and level limits and one skill-driven eye animation.
 * triggerAttackAnimation turns a skill id and mode index into a synced animation value, a tick
 * countdown and a current animation. m_8119_ counts down skill cooldowns and that countdown on the
 * side where f_46443_ is false, and it resets the synced value to 0 when the countdown ends. An
 * extra animation controller plays the eye animation while the countdown runs. Saving and loading
 * keep the level and copy it, with the race and evolution ids, into persistent data.
 */
package com.aldeto.mod.core.entity.basilisks;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;

import java.util.Map;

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
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * ElroeBasilisk: basilisk-race monster with a petrifying eye attack.
 */
public class ElroeBasilisk extends GenericAldetoMonster {

    /**
     * The predicate compares currentAttackAnimation with this instance by reference.
     */
    private static final RawAnimation ATTACK_EYE = RawAnimation.begin()
            .thenPlay("attack.eye");

    public ElroeBasilisk(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 15;
        this.m_6210_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 138.0)
                .m_22268_(Attributes.f_22281_, 5.8)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22278_, 0.1);
    }

    @Override
    public int getMaxLevel() { return 20; }
    @Override
    public int getSkillPointsPerLevel() { return 25; }
    /**
     * The fixed product of the two values above, 20 × 25 = 500.
     */
    @Override
    public int getMaxSkillPointsCap() { return 20 * 25; }

    @Override
    public String getMobEvolutionId() { return BasiliskEvolution.ELROE_BASILISK.getId(); }
    @Override
    public String getMobRaceId() { return "basilisk"; }

    /**
     * Left empty, so the spawn location changes nothing for this mob.
     */
    @Override
    protected void onSpawned(ServerLevelAccessor level) {
    }

    @Override
    protected void m_8099_() {
        // Uses the same movement and targeting goals as the other mobs here, but nothing at
        // priority 0.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Skill "petrifying_demon_eye" with mode 1 gives the key "petrifying_demon_eye:1", and any
        // other pair matches no case and changes nothing.
        String key = skillId + ":" + modeIndex;
        switch (key) {
            case "petrifying_demon_eye:1" -> {
                this.f_19804_.m_135381_(DATA_ANIMATION, 1);
                // 30 ticks sets how long the eye animation keeps playing before m_8119_ resets
                // DATA_ANIMATION.
                this.attackAnimTicks = 30;
                this.currentAttackAnimation = ATTACK_EYE;
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            // Each cooldown drops by one per tick and stops at 0.
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                if (e.getValue() > 0) {
                    e.setValue(e.getValue() - 1);
                }
            }
            if (attackAnimTicks > 0) {
                attackAnimTicks--;
                // The synced value is reset on the tick the countdown reaches zero, so a 30-tick
                // countdown clears it 30 ticks after the trigger.
                if (attackAnimTicks <= 0) {
                    this.f_19804_.m_135381_(DATA_ANIMATION, 0);
                }
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved under its own key, and loading reads it back.
        tag.m_128405_("BasiliskLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The level is applied only if the key is present, so older tags keep the default from
        // super.
        if (tag.m_128441_("BasiliskLevel")) {
            setMobLevel(tag.m_128451_("BasiliskLevel"));
        }
        // Every load copies the level, evolution id and race into persistent data under the Kumo
        // keys.
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", BasiliskEvolution.ELROE_BASILISK.getId());
        this.getPersistentData().m_128359_("KumoRace", "basilisk");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Keeps the parent's controllers and adds one with a 2-tick transition for the eye attack.
        super.registerControllers(controllers);
        controllers.add(new AnimationController<>(this, "basilisk_attack", 2, this::basiliskAttackPredicate));
    }

    private PlayState basiliskAttackPredicate(AnimationState<ElroeBasilisk> state) {
        // The eye animation plays only while the countdown is positive and the eye attack was the
        // last one triggered, and otherwise the controller stops.
        if (attackAnimTicks > 0 && currentAttackAnimation == ATTACK_EYE) {
            return state.setAndContinue(ATTACK_EYE);
        }
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    protected SoundEvent m_7515_() { return SoundEvents.f_12419_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12421_; }
    protected SoundEvent m_5592_() { return SoundEvents.f_12420_; }
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Plays the same step sound at volume 0.15 whatever the block.
        this.m_5496_(SoundEvents.f_12422_, 0.15f, 1.0f);
    }
}
