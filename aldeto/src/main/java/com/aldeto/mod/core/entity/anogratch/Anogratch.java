/*
 * Defines a monster whose tick, on the side where f_46443_ is false, counts down skill cooldowns,
 * the attack animation and a random dance, and syncs the dance and animation state through entity
 * data. The animation predicate then picks attack, dance, walk or idle from that state.
 * RevengeTargetGoal calls checkForRevengeTarget each time it asks whether it can start, and that
 * method reads AnogratchRevengeTracker. The tracker is fed by m_6469_ when a blow kills this mob
 * and its source is a living player. onSpawned sets the night-vision flag from the spawn
 * dimension, and saving and loading keep that flag and the level.
 */
package com.aldeto.mod.core.entity.anogratch;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.data.SoundRegistry;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
 * Anogratch: monkey-race monster with revenge targeting and dancing.
 */
public class Anogratch extends GenericAldetoMonster {

    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");
    private static final RawAnimation DANCE = RawAnimation.begin().thenPlay("misc.dance");

    /**
     * isDancing is set and cleared in the tick when the f_46443_ check passes and synced to the
     * client, where it is also counted and cleared in the animation predicate.
     */
    private boolean isDancing = false;
    /**
     * Set true when a dance starts and false when it ends in m_8119_, and read back in m_7350_.
     */
    private static final EntityDataAccessor<Boolean> DATA_DANCING =
            SynchedEntityData.m_135353_(Anogratch.class, EntityDataSerializers.f_135035_);
    /**
     * Set to 600 when a dance starts and lowered by one per tick, and no new dance can start until
     * it reaches 0.
     */
    private int danceCooldown = 0;
    /**
     * Shared by the tick and the animation predicate, and reset to 0 whenever DATA_DANCING changes
     * and whenever the predicate picks an animation other than dance.
     */
    private int danceTickCount = 0;
    /**
     * Counted in entity ticks on the server and in predicate calls on the client, so how long the
     * client dance lasts depends on how often the controller runs.
     */
    private static final int DANCE_DURATION = 40;

    /**
     * Written only by onSpawned and by loading, and saved so the labyrinth bonus survives reloads.
     */
    private boolean hasNightVisionBonus = false;

    // Revenge system
    @Nullable
    private UUID revengeTarget = null;
    /**
     * Counts calls to checkForRevengeTarget, not ticks, so the check runs once every
     * REVENGE_CHECK_INTERVAL calls.
     */
    private int revengeTickCounter = 0;
    private static final int REVENGE_CHECK_INTERVAL = 100; // 5 seconds

    /**
     * onSpawned compares against this key with ==, so it matches only the same key instance.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("aldeto", "the_great_elroe_labyrinth")
    );

    public Anogratch(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 15;
        this.m_6210_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the dance flag with a starting value of false so the tick and m_7350_ can read
        // and write it.
        this.f_19804_.m_135372_(DATA_DANCING, false);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Copies the new flag into isDancing and restarts the count, so the predicate times each
        // dance from zero.
        if (DATA_DANCING.equals(key) && this.m_9236_().f_46443_) {
            isDancing = this.f_19804_.m_135370_(DATA_DANCING);
            danceTickCount = 0;
        }
    }

    /**
     * RevengeTargetGoal uses this to start a 10-tick attack animation when it strikes.
     */
    public void setAttackAnimTicks(int ticks) {
        setAttackAnimationDuration(ticks);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 45.0)
                .m_22268_(Attributes.f_22281_, 2.5)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22284_, 5.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    @Override public int getMaxLevel() { return MonkeyEvolution.ANOGRATCH.getMaxLevel(); }
    @Override public int getSkillPointsPerLevel() { return MonkeyEvolution.ANOGRATCH.getSkillPointsPerLevel(); }
    /**
     * The product of the two getters above, for example 10 levels at 3 points each gives a cap of
     * 30.
     */
    @Override public int getMaxSkillPointsCap() { return getMaxLevel() * getSkillPointsPerLevel(); }
    @Override public String getMobEvolutionId() { return MonkeyEvolution.ANOGRATCH.getId(); }
    @Override public String getMobRaceId() { return "monkey"; }

    public int getAnogratchLevel() { return getMobLevel(); }
    /**
     * m_6210_ runs again after the level changes.
     */
    public void setAnogratchLevel(int level) { setMobLevel(level); this.m_6210_(); }

    @Override
    protected void onSpawned(ServerLevelAccessor level) {
        // Only spawns in the labyrinth dimension set night_vision to 5, replacing any earlier
        // value; other dimensions clear the flag but leave mobSkills untouched.
        if (level.m_6018_().m_46472_() == LABYRINTH_KEY) {
            hasNightVisionBonus = true;
            mobSkills.put("night_vision", 5);
        } else {
            hasNightVisionBonus = false;
        }
    }

    @Override
    protected void m_8099_() {
        // Priority 0: Revenge Targeting (check first)
        this.f_21345_.m_25352_(0, new RevengeTargetGoal(this));

        // Priority 1-6: Standard goals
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
    public void m_8119_() {
        super.m_8119_();

        if (!this.m_9236_().f_46443_) {
            // Skill cooldowns
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                // Each cooldown drops by one per tick and stops at 0, since only positive values
                // are lowered.
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }

            // Attack animation
            if (attackAnimTicks > 0 && --attackAnimTicks == 0) this.f_19804_.m_135381_(DATA_ANIMATION, 0);

            // Dancing
            if (danceCooldown > 0) danceCooldown--;

            // A dance can start only when none is running, the cooldown is spent, m_165925_ of
            // m_20184_ is under 0.01 and m_5448_ is null.
            if (!isDancing && danceCooldown <= 0 && m_20184_().m_165925_() < 0.01 && m_5448_() == null) {
                // A 0.001 chance per eligible tick gives about one dance per 1000 eligible ticks.
                if (f_19796_.m_188501_() < 0.001f) {
                    isDancing = true;
                    // The cooldown starts with the dance, so after the 40 dance ticks another 560
                    // pass before the next chance.
                    danceCooldown = 600;
                    this.f_19804_.m_135381_(DATA_DANCING, true);
                }
            }

            if (isDancing) {
                // The pre-increment ends the dance on its 40th tick, then syncs false so m_7350_
                // stops it on the other side.
                if (++danceTickCount >= DANCE_DURATION) {
                    isDancing = false;
                    danceTickCount = 0;
                    this.f_19804_.m_135381_(DATA_DANCING, false);
                }
            }
        }
    }


    /**
     * Check for and track revenge target
     * Called by RevengeTargetGoal
     */
    void checkForRevengeTarget() {
        if (this.m_9236_().f_46443_) return;

        revengeTickCounter++;
        // The first 99 calls return here, and the 100th resets the counter and runs the check.
        if (revengeTickCounter < REVENGE_CHECK_INTERVAL) return;
        revengeTickCounter = 0;

        // Only check for new revenge if no current target
        if (revengeTarget == null) {
            // A new revenge target is looked up only when none is held, so a held one is never
            // swapped for a nearer one.
            Entity revenge = AnogratchRevengeTracker.getNearestRevengeTarget(this);
            if (revenge != null && revenge instanceof LivingEntity livingTarget) {
                // Keeping the UUID lets later checks find the same entity again by search.
                revengeTarget = livingTarget.m_20148_();
                this.m_6710_(livingTarget);
            }
        } else {
            // Verify target is still in range
            Entity revengeEntity = this.m_9236_().m_6443_(Entity.class,
                            this.m_20191_().m_82400_(64.0),
                            e -> e.m_20148_().equals(revengeTarget))
                    .stream().findFirst().orElse(null);

            // The target is kept only while it is found within 64 blocks around the bounding box
            // and m_6084_ is true, and it is set again if m_5448_ has drifted to another entity.
            if (revengeEntity instanceof LivingEntity livingEntity && livingEntity.m_6084_()) {
                if (this.m_5448_() != livingEntity) {
                    this.m_6710_(livingEntity);
                }
            } else {
                // Clearing the UUID lets the next check look up a new revenge target, but it
                // leaves m_5448_ as it is.
                revengeTarget = null;
            }
        }
    }

    public static void onAnogratchKilled(LivingEntity killer) {
        // A null killer, or one whose level has f_46443_ set, registers nothing.
        if (killer == null || killer.m_9236_().f_46443_) return;

        if (killer instanceof Player player) {
            // Only players are recorded, by UUID, and other killers are ignored.
            AnogratchRevengeTracker.registerRevenge(player.m_20148_());
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("AnogratchLevel", getMobLevel());
        tag.m_128379_("HasNightVisionBonus", hasNightVisionBonus);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The saved level is applied only if the key is present, while a missing flag reads as
        // false.
        if (tag.m_128441_("AnogratchLevel")) setMobLevel(tag.m_128451_("AnogratchLevel"));
        hasNightVisionBonus = tag.m_128471_("HasNightVisionBonus");
        // Every load copies the level and fixed ids into persistent data under the Kumo keys.
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", "anogratch");
        this.getPersistentData().m_128359_("KumoRace", "anogratch");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 3-tick transition drives all of this mob's animations through
        // predicate.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<Anogratch> state) {
        // Attack wins over dance, walk and idle, and resets danceTickCount so a cut-off dance
        // starts fresh later.
        if (attackAnimTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) {
            danceTickCount = 0;
            return state.setAndContinue(ATTACK);
        }

        if (isDancing) {
            // The count runs in predicate calls here, so the dance ends after 40 calls even while
            // DATA_DANCING is still true, and it cannot restart until the flag changes.
            danceTickCount++;
            if (danceTickCount >= DANCE_DURATION) {
                isDancing = false;
                danceTickCount = 0;
                return state.setAndContinue(IDLE);
            } else {
                return state.setAndContinue(DANCE);
            }
        }

        // Walk plays when the state reports movement or the limb swing is above 0.01.
        if (state.isMoving() || state.getLimbSwingAmount() > 0.01f) {
            danceTickCount = 0;
            return state.setAndContinue(WALK);
        }

        danceTickCount = 0;
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    protected SoundEvent m_7515_() { return SoundRegistry.MONKEY_AMBIENT.get(); }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundRegistry.MONKEY_HURT.get(); }

    protected SoundEvent m_5592_() { return SoundRegistry.MONKEY_DEATH.get(); }

    protected void m_7355_(BlockPos pos, BlockState block) {
        // Plays the step sound of the block's own sound type at volume 0.15.
        this.m_5496_(block.m_60734_().m_49962_(block).m_56776_(), 0.15f, 1.0f);
    }

    public double m_142593_(LivingEntity target) {
        // Each entity's m_20205_ is scaled by 1.5 and summed, for example 0.6 and 0.6 give 0.9 +
        // 0.9 = 1.8.
        return this.m_20205_() * 1.5f + target.m_20205_() * 1.5f;
    }

    /**
     * A blow that kills this anogratch registers its killer for revenge.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // The killer is recorded only if super applied the damage, m_21224_ then holds, and
        // m_7639_ of the source is living.
        if (hurt && this.m_21224_() && source.m_7639_() instanceof LivingEntity killer) {
            onAnogratchKilled(killer);
        }
        return hurt;
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().f_46443_) {
            // A hit that lands plays a 20-tick attack animation.
            setAttackAnimationDuration(20);
        }
        return hit;
    }
}
