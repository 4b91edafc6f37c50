/*
 * Implements an earth dragon monster on top of GenericAldetoMonster, adding level caps, identity
 * strings, stat rebuilding from a seed, goals and a two-clip animation. Stat totals start from a
 * base set and add one growth delta per level from 2 upward, drawn from a Random seeded by the
 * UUID's most significant bits, so an entity rebuilt at the same level gets the same totals.
 * Natural spawn finalization rolls a level, applies its stats, loads configured skills and adds
 * the Wyrm title; EggEntity then overrides that level to 1 when it hatches one. The level is saved
 * under its own key, and a change to the synced level key triggers m_6210_ again.
 */
package com.aldeto.mod.core.entity.earthdragon;

import com.aldeto.mod.core.entity.GenericAldetoMonster;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonGrowth;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonStats;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Elroe Kolift — Earth Dragon line.
 *
 * <p>Stats come from {@link EarthDragonStats#generateElroeKoliftStats} (base) and
 * subsequent levels from {@link EarthDragonGrowth#getGrowthDeltaInternal} (seed-deterministic).</p>
 *
 * <p>Capped at Lv.20.</p>
 */
public class ElroeKolift extends GenericAldetoMonster {

    // ------------------------------------------------------------------ //
    //  Custom SynchedEntityData — skill points
    // ------------------------------------------------------------------ //
    private static final EntityDataAccessor<Integer> DATA_SKILL_POINTS =
            SynchedEntityData.m_135353_(ElroeKolift.class, EntityDataSerializers.f_135028_);

    // ------------------------------------------------------------------ //
    //  GeckoLib — idle and walk clips
    // ------------------------------------------------------------------ //
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Both clips loop, and the predicate below swaps between them on every evaluation, so one of
     * them is always playing.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");

    // ------------------------------------------------------------------ //
    //  Level and skill point caps
    // ------------------------------------------------------------------ //
    /** Maximum level. */
    private static final int MAX_LEVEL              = 20;
    /** Skill points granted per level. */
    private static final int SKILL_POINTS_PER_LEVEL = 35;
    /** Maximum total skill points. */
    private static final int MAX_SKILL_POINTS_CAP   = 700;

    // ------------------------------------------------------------------ //
    //  Construction
    // ------------------------------------------------------------------ //

    public ElroeKolift(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Constructor default for this field; natural spawn finalization replaces it with 10 + 2 ×
        // level.
        this.f_21364_ = 15;
        // Same call that m_7350_ repeats whenever the synced level key changes.
        this.m_6210_();
    }

    // Override caps
    @Override protected int getMaxLevel()             { return MAX_LEVEL; }
    /**
     * 35 points per level over 20 levels gives 35 × 20 = 700, so the cap equals the per-level
     * grant times the level cap.
     */
    @Override protected int getSkillPointsPerLevel()  { return SKILL_POINTS_PER_LEVEL; }
    @Override protected int getMaxSkillPointsCap()    { return MAX_SKILL_POINTS_CAP; }

    // ------------------------------------------------------------------ //
    //  Identity — built from EarthDragonEvolution data
    // ------------------------------------------------------------------ //

    @Override
    public String getMobEvolutionId() {
        // Taken from the evolution enum entry, the same entry onSpawned stores and the growth
        // lookup below receives.
        return EarthDragonEvolution.ELROE_KOLIFT.getId();
    }

    @Override
    public String getMobRaceId() {
        // Hard-coded race id; it has to match the string onSpawned passes to setRaceId.
        return "earth_dragon";
    }

    @Override
    protected void onSpawned(net.minecraft.world.level.ServerLevelAccessor level) {
        // Writes the identity into the base class's stored fields; m_6518_ adds the Wyrm title
        // again on natural spawns.
        setEvolutionId(EarthDragonEvolution.ELROE_KOLIFT.getId());
        setRaceId("earth_dragon");
        getMobTitles().add("Wyrm");
    }

    // ------------------------------------------------------------------ //
    //  Stats — seed-deterministic
    // ------------------------------------------------------------------ //

    @Override
    protected void computeBaseStatsForLevel(int level) {
        // Builds a RandomSource from the UUID's most significant bits and delegates to the
        // two-argument overload, so callers without a random source still get the UUID-derived
        // path.
        computeBaseStatsForLevel(level, RandomSource.m_216335_(this.m_20148_().getMostSignificantBits()));
    }

    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        // Base values are fetched fresh on every call, so level 1 yields exactly these numbers.
        EarthDragonStats base = EarthDragonStats.generateElroeKoliftStats(null);
        int hp = base.getBaseHP();
        int mp = base.getBaseMP();
        int spY = base.getBaseSPYellow();
        int spR = base.getBaseSPRed();
        int atk = base.getBaseAttack();
        int def = base.getBaseDefense();
        int mag = base.getBaseMagic();
        int res = base.getBaseResistance();
        int spd = base.getBaseSpeed();

        // Seeded from the entity UUID so the same entity
        // always computes the same stats.
        Random deterministicRand = new Random(this.m_20148_().getMostSignificantBits());
        // Level 1 skips the loop; level 3 applies the deltas for levels 2 and 3 in that order. The
        // first deltas of a level-4 rebuild see the same random state as those of a level-3
        // rebuild, so level 4 adds one more delta on the same path.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = EarthDragonGrowth.getGrowthDeltaInternal(EarthDragonEvolution.ELROE_KOLIFT, i, deterministicRand);
            // All nine stats are summed independently, and nothing in this loop clamps the totals.
            hp += delta.hp();
            mp += delta.mp();
            spY += delta.spY();
            spR += delta.spR();
            atk += delta.atk();
            def += delta.def();
            mag += delta.mag();
            res += delta.res();
            spd += delta.spd();
        }

        // Only the raw fields are written here; this method touches no attribute.
        this.rawHP = hp; this.rawMP = mp;
        this.rawSPYellow = spY; this.rawSPRed = spR;
        this.rawAttack = atk; this.rawDefense = def;
        this.rawMagic = mag; this.rawResistance = res; this.rawSpeed = spd;
    }

    /**
     * Registration-time defaults layered on the base monster builder; the per-level raw stats
     * computed above are not read here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 110.0)
                .m_22268_(Attributes.f_22281_, 7.2)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 11.0)
                .m_22268_(Attributes.f_22278_, 0.3);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // When an evolution is resolved, the box comes from BoundBoxRegistry for that evolution
        // and the pose is ignored.
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        // Falls back to the parent's size while getCurrentEvolution returns null.
        return super.m_6972_(pose);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // The parent's handling of the key runs first.
        super.m_7350_(key);
        // Only the level key triggers m_6210_; other keys just pass through to the parent.
        if (DATA_LEVEL.equals(key)) {
            this.m_6210_();
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Parent keys are defined first; this adds the skill point key starting at 0.
        this.f_19804_.m_135372_(DATA_SKILL_POINTS, 0);
    }

    // Kolift-specific accessors

    public int getKoliftLevel() { return getMobLevel(); }
    /**
     * Thin alias over setMobLevel; EggEntity.hatch calls it to force level 1 before
     * applyLevelStats(1).
     */
    public void setKoliftLevel(int level) { setMobLevel(level); }

    // ------------------------------------------------------------------ //
    //  Natural spawning
    // ------------------------------------------------------------------ //

    @Override
    public SpawnGroupData m_6518_(
            ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
            @Nullable CompoundTag tag) {
        // Parent finalization runs first, and its group data is returned unchanged.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // One plus a draw bounded by MAX_LEVEL; for example a draw of 6 gives level 7.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL);
        setMobLevel(randomLevel);
        // Stats are applied for the rolled level right after it is stored, before skills are
        // loaded.
        applyLevelStats(randomLevel);
        loadMobSkillsFromConfig();
        getMobTitles().add("Wyrm");
        // Scales with the rolled level: level 7 gives 10 + 7 × 2 = 24, replacing the constructor's
        // 15.
        this.f_21364_ = 10 + randomLevel * 2;
        return groupData;
    }

    // ------------------------------------------------------------------ //
    //  Behaviour and abilities
    // ------------------------------------------------------------------ //

    @Override
    public void m_8119_() {
        // The parent update runs first, then the hero combat boost is ticked on every call.
        super.m_8119_();
        tickHeroCombatBoost();
    }

    // ------------------------------------------------------------------ //
    //  NBT persistence (delegates to base + own kolift level)
    // ------------------------------------------------------------------ //

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Writes the level under its own key in addition to whatever the parent saves.
        tag.m_128405_("KoliftLevel", getMobLevel());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Overrides the level only when the key exists, so a tag without it keeps whatever the
        // parent loaded.
        if (tag.m_128441_("KoliftLevel")) {
            setMobLevel(tag.m_128451_("KoliftLevel"));
        }
    }

    // ------------------------------------------------------------------ //
    //  Goals
    // ------------------------------------------------------------------ //

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete: floating first, then the skill goal at 5 ahead of
        // melee at 6, then strolling and looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(6, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
        // Targeting: retaliating against whoever hurt it, with no classes excluded, outranks
        // hunting the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    // ------------------------------------------------------------------ //
    //  GeckoLib animation — idle + walk only
    // ------------------------------------------------------------------ //

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 10-tick transition between the two clips.
        controllers.add(new AnimationController<>(this, "controller", 10, this::predicate));
    }

    /**
     * Never stops an animation: moving plays WALK, otherwise IDLE, and both branches return
     * CONTINUE.
     */
    private PlayState predicate(AnimationState<ElroeKolift> state) {
        if (state.isMoving()) {
            state.getController().setAnimation(WALK);
            return PlayState.CONTINUE;
        }
        state.getController().setAnimation(IDLE);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single cache created with the instance, so GeckoLib keeps per-instance
        // animation state.
        return this.cache;
    }
}
