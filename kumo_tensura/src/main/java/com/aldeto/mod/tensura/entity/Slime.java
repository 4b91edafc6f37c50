/*
 * Defines a slime-race mob on top of GenericAldetoMonster, following the Direwolf's pattern: base
 * attributes, AI goals, sounds, a spawn rule, and copying its evolution id, race id and level into
 * persistent data on load and spawn. It also adds a GeckoLib controller that plays a one-shot
 * death clip, driven by a flag that the predicate sets and clears. The tick method counts down the
 * inherited attack animation timer on the server.
 */
package com.aldeto.mod.tensura.entity;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.tensura.evolution.slime.SlimeEvolution;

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

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class Slime extends GenericAldetoMonster {

    /**
     * 渲染缩放。
     */
    public static float RENDER_SCALE = 1.0f;

    public Slime(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Sets the inherited field to 10, against 15 in Direwolf.
        this.f_21364_ = 10;
    }

    /**
     * Half of Direwolf's values for the first, second and fifth attributes, with 0.25 and 16 in
     * place of 0.30 and 20.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 16.0)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22284_, 2.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    @Override
    public String getMobEvolutionId() { return SlimeEvolution.SLIME.getId(); }

    @Override
    public String getMobRaceId() { return "slime"; }

    @Override
    protected void m_8099_() {
        // Same priority layout as Direwolf, with a slower stroll at 0.8 and a shorter 8-block look
        // range at priority 5.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new GenericMasterSkillGoal(this));
        // true keeps the chase going when the target is out of sight.
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Targets whatever hurt it first, otherwise the nearest visible player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ── 动画 ────────────────────────────────────────────────────────

    private static final RawAnimation DEATH = RawAnimation.begin()
            .thenPlay("misc.death");

    /**
     * Set when the predicate first sees death and cleared when the clip finishes, so DEATH is
     * started once instead of being set again every frame.
     */
    private boolean deathAnimationPlaying = false;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Keeps the controllers the base class registers and adds a separate death controller with
        // a 0-tick transition, so the death clip starts without blending.
        super.registerControllers(controllers);
        controllers.add(
                new AnimationController<>(this, "death", 0, this::deathPredicate)
        );
    }

    /**
     * While alive and idle it returns STOP; on the first call after the death check turns true it
     * sets DEATH and returns CONTINUE, and it keeps returning CONTINUE until the controller
     * reports the clip finished, clearing the flag on that call.
     */
    private PlayState deathPredicate(AnimationState<?> state) {
        if (this.m_21224_() && !deathAnimationPlaying) {
            deathAnimationPlaying = true;
            state.getController().setAnimation(DEATH);
        }

        if (deathAnimationPlaying) {
            if (state.getController().hasAnimationFinished()) {
                deathAnimationPlaying = false;
            }
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // A server-only countdown, as in Direwolf: reaching 0 resets the animation value in the
        // synced data once.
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
        // Written on save but not read back; the load method refills persistent data from the
        // getters.
        tag.m_128359_("KumoEvolution", getMobEvolutionId());
        tag.m_128359_("KumoRace", getMobRaceId());
        tag.m_128405_("KumoLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // After the base load, persistent data is overwritten with this class's ids and current
        // level before the skill check.
        this.getPersistentData().m_128359_("KumoEvolution", getMobEvolutionId());
        this.getPersistentData().m_128359_("KumoRace", getMobRaceId());
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        AldetoMobGrowthHelper.validateMobSkills(this);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType spawnType, SpawnGroupData groupData,
                                  CompoundTag tag) {
        // The group data from the base initialization is passed back unchanged; the three values
        // are then stamped into persistent data.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        this.getPersistentData().m_128359_("KumoEvolution", getMobEvolutionId());
        this.getPersistentData().m_128359_("KumoRace", getMobRaceId());
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        return groupData;
    }

    // ── 音效 ────────────────────────────────────────────────────────

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12388_; }

    /**
     * Hurt and death each have their own sound, while the ambient sound is reused for footsteps
     * below.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12386_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12385_; }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Footsteps replay the ambient sound at volume 0.15 and pitch 1, whatever block is stepped
        // on.
        this.m_5496_(SoundEvents.f_12388_, 0.15F, 1.0F);
    }

    // ── 生成规则 ────────────────────────────────────────

    public static boolean checkSpawnRules(EntityType<? extends Monster> entityType, LevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Same rule as Direwolf: the block below must be in the given tag and the light must be
        // above 8; spawn type and random are ignored.
        return level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_184228_) && isBrightEnoughToSpawn(level, pos);
    }

    protected static boolean isBrightEnoughToSpawn(BlockAndTintGetter level, BlockPos pos) {
        // A light value of 9 passes and 8 fails; the 0 is passed into the light query as its
        // second argument.
        return level.m_45524_(pos, 0) > 8;
    }
}
