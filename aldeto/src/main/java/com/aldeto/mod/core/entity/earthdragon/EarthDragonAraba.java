/*
 * Defines a fixed-level boss monster: its raw stats are constants, its skills and titles are
 * preset in the constructor, and an inner AdaptiveSkillAI spends its skill points on counter
 * skills while it is being hurt. Each m_8119_ pass, once past the level's f_46443_ check, counts
 * down the global and per-skill cooldowns, updates the boss bar, calls
 * AldetoMobGrowthHelper.tickRegen, advances the adaptive AI timer and returns finished animations
 * to idle. The m_6469_ override feeds each accepted hit into the AI and remembers which players
 * dealt it, and that memory feeds the player targeting rule. The cooldown map is shared with
 * MasterSkillGoal and must exist before the update, save and load code iterate it, so the
 * constructor creates it first. The m_7380_ and m_7378_ overrides persist pools, skills, titles,
 * attackers, cooldowns and the AI's counters, and the synced animation value selects what the
 * GeckoLib controller plays.
 */
package com.aldeto.mod.core.entity.earthdragon;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.earthdragon.goals.ChaseTargetGoal;
import com.aldeto.mod.core.entity.earthdragon.goals.LookAtTargetGoal;
import com.aldeto.mod.core.entity.earthdragon.goals.MasterSkillGoal;
import com.aldeto.mod.core.entity.earthdragon.goals.WanderWhenIdleGoal;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.StatManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Boss entity that GeckoLib animates through registerControllers and that the mod's AldetoMob code
 * reads through the getters below. The raw stat getters return the BASE_ constants unchanged,
 * while current pools, skills, titles and skill points are per-instance state.
 */
public class EarthDragonAraba extends Monster implements GeoEntity, AldetoMob {

    /**
     * Synced int set to FIXED_LEVEL in m_8097_ and not changed anywhere else in this class.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.m_135353_(EarthDragonAraba.class, EntityDataSerializers.f_135028_);
    /**
     * Synced copy of the skill points. getMobSkillPoints reads this value, while mobSkillPoints is
     * the copy written to the save tag, so both have to be updated together, as setMobSkillPoints
     * and m_7378_ do.
     */
    private static final EntityDataAccessor<Integer> DATA_SKILL_POINTS =
            SynchedEntityData.m_135353_(EarthDragonAraba.class, EntityDataSerializers.f_135028_);
    /**
     * Synced animation id holding one of the ANIM_ constants. The trigger methods set it, m_8119_
     * puts it back to ANIM_IDLE when a timer runs out, and predicate reads it to choose the clip.
     */
    public static final EntityDataAccessor<Integer> DATA_ANIMATION =
            SynchedEntityData.m_135353_(EarthDragonAraba.class, EntityDataSerializers.f_135028_);

    /**
     * GeckoLib animation state for this entity, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Idle and walk loop; the three attack clips play once, and predicate keeps selecting them for
     * as long as DATA_ANIMATION holds their id.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("attack.roar");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("attack.swing");
    private static final RawAnimation MAGIC = RawAnimation.begin().thenPlay("attack.magic");

    /**
     * Created in the constructor; m_8119_ updates its progress and the m_6457_ and m_6452_ hooks
     * pass players to it.
     */
    private ServerBossEvent bossEvent;

    /**
     * Fixed stat block: getMobLevel and the getRaw getters return these unchanged, and
     * createAttributes derives its starting attribute values from BASE_HP and BASE_ATTACK.
     */
    private static final int FIXED_LEVEL = 32;
    private static final int BASE_HP = 4363;
    private static final int BASE_MP = 3976;
    private static final int BASE_SP_YELLOW = 4270;
    private static final int BASE_SP_RED = 4269;
    private static final int BASE_ATTACK = 4310;
    private static final int BASE_DEFENSE = 2097;
    private static final int BASE_MAGIC = 3922;
    private static final int BASE_RESISTANCE = 1938;
    private static final int BASE_SPEED = 4255;
    /**
     * Starting skill points; m_8097_ syncs this value and m_6518_ resets the saved copy to it at
     * spawn.
     */
    private static final int FIXED_SKILL_POINTS = 41100;

    /**
     * Current resource pools, clamped to the stat maxima by the setters and on load; currentSPRed
     * has no setter or consumer in this class.
     */
    private int currentMP, currentSPYellow, currentSPRed;
    private int experience = 0;
    private final Map<String, Integer> mobSkills = new HashMap<>();
    private final Set<String> mobTitles = new HashSet<>();
    /**
     * Fractional MP regeneration carried over between calls; see drainMpRegenAccumulator.
     */
    private float mpRegenAccum = 0;
    private int ticksSinceLastAction = 0;
    private int mobSkillPoints = FIXED_SKILL_POINTS;
    /**
     * UUIDs of players who landed an accepted hit. Any player in this set passes the targeting
     * filter whatever their threat, and the set is saved and restored.
     */
    private final Set<UUID> attackedByPlayers = new HashSet<>();
    /**
     * Per-skill cooldowns in ticks keyed by skill id, created lazily by getSharedSkillCooldowns,
     * which the constructor calls so later direct use of the field never meets null.
     */
    private Map<String, Integer> skillCooldowns;

    /**
     * Returns the one map instance for this entity, so MasterSkillGoal, the countdown in m_8119_
     * and the save code all work on the same entries.
     */
    public Map<String, Integer> getSharedSkillCooldowns() {
        if (skillCooldowns == null) skillCooldowns = new HashMap<>();
        return skillCooldowns;
    }

    /**
     * Cooldown shared across all skills, reduced by one per m_8119_ pass until it reaches zero;
     * the setter stores whatever it is given.
     */
    private int globalCooldown = 0;
    public int getGlobalCooldown() { return globalCooldown; }
    public void setGlobalCooldown(int ticks) { this.globalCooldown = ticks; }

    /**
     * Remaining ticks of each attack animation. When a counter reaches zero in m_8119_ it resets
     * DATA_ANIMATION to idle, so a slam set to 20 clears after 20 passes.
     */
    private int roarAnimationTicks = 0;
    private int slamAnimationTicks = 0;
    private int magicAnimationTicks = 0;
    private static final int ROAR_ANIMATION_DURATION = 40;
    private static final int SLAM_ANIMATION_DURATION = 20;
    private static final int MAGIC_ANIMATION_DURATION = 30;

    /**
     * Values carried by DATA_ANIMATION; predicate checks them in the order roar, slam, magic.
     */
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_ROAR = 1;
    private static final int ANIM_SLAM = 2;
    private static final int ANIM_MAGIC = 3;

    /**
     * One AI instance per entity: advanced in m_8119_, fed by m_6469_, and stored under its own
     * sub-tag by m_7380_ and m_7378_.
     */
    private final AdaptiveSkillAI adaptiveSkillAI = new AdaptiveSkillAI();

    /**
     * Cached ExpManager.getThreat result for this mob, where a negative value means not yet
     * computed. setMobSkill and m_7378_ set it back to -1 so the next read recomputes it.
     */
    private float myThreat = -1f;
    private float getMyThreat() {
        if (myThreat < 0f) myThreat = ExpManager.getThreat(this);
        return myThreat;
    }

    @Override public int getMobLevel()            { return FIXED_LEVEL; }
    @Override public String getMobEvolutionId()   { return EarthDragonEvolution.EARTH_DRAGON_ARABA.getId(); }
    @Override public String getMobRaceId()        { return "earth_dragon"; }
    @Override public LivingEntity asEntity()      { return this; }
    @Override public int getRawHP()               { return BASE_HP; }
    @Override public int getRawMP()               { return BASE_MP; }
    @Override public int getRawSPYellow()         { return BASE_SP_YELLOW; }
    @Override public int getRawSPRed()            { return BASE_SP_RED; }
    @Override public int getRawAttack()           { return BASE_ATTACK; }
    @Override public int getRawDefense()          { return BASE_DEFENSE; }
    @Override public int getRawMagic()            { return BASE_MAGIC; }
    @Override public int getRawResistance()       { return BASE_RESISTANCE; }
    @Override public int getRawSpeed()            { return BASE_SPEED; }
    @Override public int getCurrentMP()           { return currentMP; }
    @Override public int getCurrentSPYellow()     { return currentSPYellow; }
    @Override public int getCurrentSPRed()        { return currentSPRed; }
    /**
     * Clamps to the range 0 to getStatMP(): a value above the maximum stores the maximum and a
     * negative value stores 0.
     */
    @Override public void setMobMP(int v)         { currentMP = Math.max(0, Math.min(v, getStatMP())); }
    @Override public void setMobSPYellow(int v)   { currentSPYellow = Math.max(0, Math.min(v, getStatSPYellow())); }
    /**
     * All-or-nothing: when the pool holds less than the amount, nothing is deducted and false is
     * returned.
     */
    @Override public boolean consumeMobMP(int amount) {
        if (currentMP < amount) return false;
        currentMP -= amount; return true;
    }
    @Override public boolean consumeMobSP(int amount) {
        if (currentSPYellow < amount) return false;
        currentSPYellow -= amount; return true;
    }
    @Override public int getMobExperience()       { return experience; }
    @Override public int getMobRequiredExp()      { return Integer.MAX_VALUE; }
    @Override public void addMobExperience(int v) { experience += v; }
    /**
     * Regeneration accumulates as a float and draining subtracts a whole cost, keeping the
     * remainder; for example 3.7 drained by 3 leaves about 0.7.
     */
    @Override public float getMpRegenAccumulator()             { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount)  { mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int cost)    { mpRegenAccum -= (float) cost; }
    @Override public int  getTicksSinceLastAction()    { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction()     { ticksSinceLastAction = 0; }
    /**
     * Returns the live map, so callers that modify it change this entity's skills directly.
     */
    @Override public Map<String, Integer> getMobSkills()               { return mobSkills; }
    @Override public void setMobSkill(String id, int level) {
        mobSkills.put(id, level);
        // Clears the cached threat so getMyThreat recomputes it on its next call.
        myThreat = -1f;
    }
    @Override public void removeMobSkill(String id)                    { mobSkills.remove(id); }
    @Override public Set<String> getMobTitles()                        { return mobTitles; }
    /**
     * Reads the synced value, not the mobSkillPoints field.
     */
    @Override public int getMobSkillPoints()          {
        return this.f_19804_.m_135370_(DATA_SKILL_POINTS);
    }
    /**
     * Negative values are stored as 0 in both the synced data and the field, so -50 becomes 0.
     */
    @Override public void setMobSkillPoints(int v)                     {
        this.f_19804_.m_135381_(DATA_SKILL_POINTS, Math.max(0, v));
        this.mobSkillPoints = Math.max(0, v);
    }

    public EarthDragonAraba(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Creates skillCooldowns before anything else runs; m_8119_, m_7380_ and m_7378_ use the
        // field directly with no null check.
        getSharedSkillCooldowns();
        this.f_21364_ = 5000;
        this.m_6593_(Component.m_237113_("Araba"));
        this.m_20340_(true);
        this.bossEvent = new ServerBossEvent(m_5446_(), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        initSkills();
        mobTitles.add("Monster Slayer");
        mobTitles.add("Monster Slaughterer");
        mobTitles.add("Monster Calamity");
        mobTitles.add("Dragon");
        mobTitles.add("Assassin");
        mobTitles.add("Champion");
        // Pools start at whatever the stat getters return once skills and titles are in place.
        this.currentMP = getStatMP();
        this.currentSPYellow = getStatSPYellow();
        this.currentSPRed = getStatSPRed();
        this.m_21153_(getStatHP());
        this.m_6210_();
    }

    /**
     * Preset skill ids with levels from 1 to 10. The adaptive AI treats 10 as the cap, so it
     * cannot raise any entry that is already at 10.
     */
    private void initSkills() {
        mobSkills.put("hp_rapid_recovery", 8);
        mobSkills.put("mp_rapid_recovery", 5);
        mobSkills.put("mp_minimized_consumption", 5);
        mobSkills.put("sp_rapid_recovery", 7);
        mobSkills.put("sp_minimized_consumption", 7);
        mobSkills.put("ultimate_life", 3);
        mobSkills.put("ultimate_magic", 1);
        mobSkills.put("ultimate_movement", 3);
        mobSkills.put("fortune", 3);
        mobSkills.put("fortitude", 3);
        mobSkills.put("stronghold", 3);
        mobSkills.put("deva", 1);
        mobSkills.put("sanctum", 2);
        mobSkills.put("skanda", 3);
        mobSkills.put("magic_power_super_attack", 1);
        mobSkills.put("energy_super_attack", 3);
        mobSkills.put("terrain_attack", 10);
        mobSkills.put("terrain_enhancement", 10);
        mobSkills.put("destruction_super_enhancement", 3);
        mobSkills.put("cutting_super_enhancement", 10);
        mobSkills.put("piercing_super_enhancement", 8);
        mobSkills.put("impact_super_enhancement", 10);
        mobSkills.put("magic_warfare", 9);
        mobSkills.put("dimensional_maneuvering", 8);
        mobSkills.put("camouflage", 3);
        mobSkills.put("telescopic_sight", 8);
        mobSkills.put("magic_power_perception", 10);
        mobSkills.put("hit", 10);
        mobSkills.put("evasion", 10);
        mobSkills.put("probability_super_correction", 4);
        mobSkills.put("danger_perception", 10);
        mobSkills.put("presence_perception", 10);
        mobSkills.put("heat_perception", 10);
        mobSkills.put("motion_perception", 10);
        mobSkills.put("precise_magic_power_operation", 1);
        mobSkills.put("earth_magic", 10);
        mobSkills.put("terrain_magic", 10);
        mobSkills.put("seismic_magic", 2);
        mobSkills.put("shadow_magic", 10);
        mobSkills.put("dark_magic", 7);
        mobSkills.put("destruction_super_resistance", 1);
        mobSkills.put("cutting_super_resistance", 4);
        mobSkills.put("piercing_super_resistance", 3);
        mobSkills.put("impact_super_resistance", 5);
        mobSkills.put("shock_super_resistance", 1);
        mobSkills.put("terrain_nullification", 1);
        mobSkills.put("fire_resistance", 6);
        mobSkills.put("lightning_resistance", 8);
        mobSkills.put("water_resistance", 5);
        mobSkills.put("wind_resistance", 6);
        mobSkills.put("dark_resistance", 4);
        mobSkills.put("status_condition_super_resistance", 7);
        mobSkills.put("rot_resistance", 5);
        mobSkills.put("stealth", 10);
        mobSkills.put("pain_nullification", 1);
        mobSkills.put("divine_scales", 2);
        mobSkills.put("heavy_armor", 1);
        mobSkills.put("ultra_steel_body", 1);
        mobSkills.put("pain_super_mitigation", 7);
        mobSkills.put("vision_enhancement", 10);
        mobSkills.put("night_vision", 10);
        mobSkills.put("vision_expansion", 7);
        mobSkills.put("auditory_enhancement", 10);
        mobSkills.put("auditory_expansion", 3);
        mobSkills.put("olfactory_enhancement", 7);
        mobSkills.put("tactile_enhancement", 7);
        mobSkills.put("earth_dragon", 3);
    }

    /**
     * Starting attribute values. The attack entry uses integer division, so BASE_ATTACK 4310 gives
     * 431 and any remainder is dropped; m_6518_ and m_7378_ later overwrite three of these bases
     * from the stat getters.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, (double) BASE_HP)
                .m_22268_(Attributes.f_22281_, (double)(BASE_ATTACK / 10))
                .m_22268_(Attributes.f_22279_, 0.45)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22284_, 429.7)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * The pose argument is ignored: every pose gets the same base dimensions, combined with
     * RENDER_SCALE (3.0).
     */
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = this.m_6095_().m_20680_();
        return base.m_20388_(RENDER_SCALE);
    }

    public static final float RENDER_SCALE = 3.0f;

    /**
     * Spawn-time setup. After the superclass call it refills the pools, resets the saved skill
     * point copy to FIXED_SKILL_POINTS, rebases three attributes from the stat getters and writes
     * the Kumo keys to persistent data; m_7378_ rewrites the same keys on load.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                   MobSpawnType spawnType, @Nullable SpawnGroupData groupData,
                                   @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        this.currentMP       = getStatMP();
        this.currentSPYellow = getStatSPYellow();
        this.currentSPRed    = getStatSPRed();
        this.mobSkillPoints  = FIXED_SKILL_POINTS;

        this.m_21153_(getStatHP());
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack and defense bases are divided by ten in floating point, so a stat of 4315 gives
        // 431.5 rather than 431.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense() / 10.0);

        this.getPersistentData().m_128405_("KumoLevel",     FIXED_LEVEL);
        this.getPersistentData().m_128359_("KumoEvolution", EarthDragonEvolution.EARTH_DRAGON_ARABA.getId());
        this.getPersistentData().m_128359_("KumoRace",      "earth_dragon");
        return groupData;
    }

    /**
     * Registers the three synced ints with their start values; DATA_ANIMATION starts at ANIM_IDLE.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, FIXED_LEVEL);
        this.f_19804_.m_135372_(DATA_SKILL_POINTS, FIXED_SKILL_POINTS);
        this.f_19804_.m_135372_(DATA_ANIMATION, ANIM_IDLE);
    }

    /**
     * Passes the player to bossEvent after the superclass call; m_6452_ below mirrors this with
     * the other bossEvent call.
     */
    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete, so FloatGoal at 0 outranks chasing, skills and
        // wandering.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new ChaseTargetGoal(this));
        this.f_21345_.m_25352_(6, new LookAtTargetGoal(this));
        // Receives the same map that m_8119_ counts down and m_7380_ saves, so a cooldown set by
        // the goal survives a reload.
        this.f_21345_.m_25352_(7, new MasterSkillGoal(this, getSharedSkillCooldowns()));
        this.f_21345_.m_25352_(9, new WanderWhenIdleGoal(this, 0.8));
        this.f_21345_.m_25352_(11, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(12, new RandomLookAroundGoal(this));

        // Retaliation at priority 1 is checked before the player search at priority 2.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));

        // Player filter: if either m_7500_ or m_5833_ is true the player is rejected outright.
        // Otherwise a player who has already hurt the boss is always accepted, and anyone else
        // only when their threat is at least half the boss's; with a boss threat of 800, a player
        // needs 400 or more.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                (e) -> {
                    if (e instanceof Player player) {
                        if (player.m_7500_() || player.m_5833_()) return false;

                        if (attackedByPlayers.contains(player.m_20148_()))
                            return true;

                        float playerThreat = ExpManager.getThreat(player);
                        return playerThreat >= getMyThreat() * 0.5f;
                    }
                    return false;
                }));
    }

    /**
     * Per-pass update. When the level's f_46443_ flag is true, everything after the superclass
     * call is skipped: countdowns, boss bar, regeneration, AI and animation timers.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        if (globalCooldown > 0) globalCooldown--;
        // Each entry drops by one per pass and stops at zero. Spent entries stay in the map and
        // are filtered out at save time.
        for (var e : skillCooldowns.entrySet()) {
            if (e.getValue() > 0) e.setValue(e.getValue() - 1);
        }

        // Progress is a float division of m_21223_() by m_21233_().
        bossEvent.m_142711_(m_21223_() / m_21233_());
        AldetoMobGrowthHelper.tickRegen(this);
        tickHeroCombatBoost();

        // Must run on every pass, because the AI counts passes to decide when to evaluate and when
        // it may buy again.
        adaptiveSkillAI.tick(this);

        // Each counter clears the animation to idle on its own. If two overlap, the first to
        // finish sets idle while the other is still counting: a slam triggered 10 passes into a
        // roar ends at pass 30, and the roar's end at pass 40 sets idle again.
        if (roarAnimationTicks > 0) {
            roarAnimationTicks--;
            if (roarAnimationTicks == 0) {
                this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_IDLE);
            }
        }
        if (slamAnimationTicks > 0) {
            slamAnimationTicks--;
            if (slamAnimationTicks == 0) {
                this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_IDLE);
            }
        }
        if (magicAnimationTicks > 0) {
            magicAnimationTicks--;
            if (magicAnimationTicks == 0) {
                this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_IDLE);
            }
        }
    }

    public boolean m_6094_()  { return false; }
    @Override public boolean m_6087_()  { return true; }
    /**
     * m_7334_ and m_7324_ have empty bodies, so whatever the superclass did with the passed entity
     * is replaced by nothing.
     */
    public void m_7334_(Entity entity) { }
    protected void m_7324_(Entity entity) { }

    /**
     * Records only hits the superclass accepts. A Player behind the source is added to
     * attackedByPlayers and its distance is sorted into ranged or melee; every accepted hit also
     * goes to recordDamage when f_46443_ is false.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean result = super.m_6469_(source, amount);
        if (result && source.m_7639_() instanceof Player player) {
            attackedByPlayers.add(player.m_20148_());

            adaptiveSkillAI.recordPlayerDistance(this.m_20270_(player));
        }

        if (result && !m_9236_().f_46443_) {
            adaptiveSkillAI.recordDamage(source, amount);
        }

        return result;
    }

    /**
     * Writes the pools, the mobSkillPoints field (not the synced copy), experience, skills,
     * titles, attacker UUIDs as strings and only the cooldowns still above zero, then the AI's own
     * sub-tag.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("MobLevel", FIXED_LEVEL);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("SkillPoints", mobSkillPoints);
        tag.m_128405_("Experience", experience);
        ListTag skillsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) { titlesTag.add(StringTag.m_129297_(title)); }
        tag.m_128365_("MobTitles", titlesTag);
        ListTag attackersTag = new ListTag();
        for (UUID uuid : attackedByPlayers) { attackersTag.add(StringTag.m_129297_(uuid.toString())); }
        tag.m_128365_("AttackedByPlayers", attackersTag);
        ListTag cooldownsTag = new ListTag();
        for (var entry : skillCooldowns.entrySet()) {
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        tag.m_128365_("SkillCooldowns", cooldownsTag);

        adaptiveSkillAI.saveToNBT(tag);
    }

    /**
     * Restores in dependency order: pools and skill points first, then skills, titles, attackers
     * and cooldowns, then AI state. Validation and attribute updates that read the restored skills
     * come after that, and the cached threat is cleared last.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key gives a full pool, and a saved value above the current maximum is cut down
        // to it; a saved 5000 against a maximum of 3976 loads as 3976.
        currentMP       = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getStatMP()) : getStatMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getStatSPYellow()) : getStatSPYellow();
        currentSPRed    = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getStatSPRed()) : getStatSPRed();
        // The saved copy and the synced copy are set together so getMobSkillPoints matches what
        // was saved.
        mobSkillPoints  = tag.m_128451_("SkillPoints");
        this.f_19804_.m_135381_(DATA_SKILL_POINTS, mobSkillPoints);
        experience      = tag.m_128451_("Experience");
        // Skills are replaced, not merged. The constructor's preset list is dropped, and the map
        // is still empty at this point when the tag has no MobSkills entry.
        mobSkills.clear();
        if (tag.m_128441_("MobSkills")) {
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }
        mobTitles.clear();
        ListTag titlesTag = tag.m_128437_("MobTitles", 8);
        for (int i = 0; i < titlesTag.size(); i++) { mobTitles.add(titlesTag.m_128778_(i)); }
        attackedByPlayers.clear();
        ListTag attackersTag = tag.m_128437_("AttackedByPlayers", 8);
        for (int i = 0; i < attackersTag.size(); i++) {
            // Strings that are not valid UUIDs are skipped instead of failing the load.
            try { attackedByPlayers.add(UUID.fromString(attackersTag.m_128778_(i))); }
            catch (IllegalArgumentException ignored) { }
        }
        // Cooldowns are rebuilt from the saved list. Only positive ones were written, so expired
        // entries do not come back.
        skillCooldowns.clear();
        if (tag.m_128441_("SkillCooldowns")) {
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }

        adaptiveSkillAI.loadFromNBT(tag);

        // Runs after the skills are restored, so it sees the loaded set. The three attribute bases
        // are then written from the stat getters, after applyAttributes.
        AldetoMobGrowthHelper.validateMobSkills(this);
        AldetoMobGrowthHelper.applyAttributes(this);
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense() / 10.0);
        this.getPersistentData().m_128405_("KumoLevel",     FIXED_LEVEL);
        this.getPersistentData().m_128359_("KumoEvolution", EarthDragonEvolution.EARTH_DRAGON_ARABA.getId());
        this.getPersistentData().m_128359_("KumoRace",      "earth_dragon");
        myThreat = -1f;
    }

    // Tracks incoming damage and attack patterns and spends skill points on counter skills.
    private class AdaptiveSkillAI {

        /**
         * Tuning: an evaluation every 200 passes, at most one purchase per 400 passes, 10 as the
         * level cap, 500 as both the total-damage trigger and the single-hit burst size, and a
         * distance of 10 as the ranged cutoff.
         */
        private static final int EVALUATION_INTERVAL = 200;
        private static final int DAMAGE_THRESHOLD = 500;
        private static final int SKILL_PURCHASE_COOLDOWN = 400;
        private static final int MAX_SKILL_LEVEL = 10;

        /**
         * Damage per element. Each evaluation keeps 80% of every entry and prunes those below 10.
         * EnumMap iterates in enum declaration order, and findWorstElement relies on that order to
         * break ties.
         */
        private final Map<DamageElement, Float> elementDamageTracker = new EnumMap<>(DamageElement.class);
        private int ticksSinceEvaluation = 0;
        private int ticksSincePurchase = 0;
        private int totalDamageReceived = 0;

        /**
         * Behaviour counters for one evaluation window, cleared by resetBehaviorCounters after
         * each analysis. Ranged and melee only count hits whose source traces back to a player.
         */
        private int rangedAttackCount = 0;
        private int meleeAttackCount = 0;
        private int burstDamageCount = 0;
        private int magicAttackCount = 0;
        private int hitsReceived = 0;

        /**
         * Window totals used for average damage. recentDamageTotal, recentDamageCount and
         * lastDamageAmount are not saved, so they restart at zero after a reload.
         */
        private float lastDamageAmount = 0f;
        private float recentDamageTotal = 0f;
        private int recentDamageCount = 0;

        private static final int BURST_THRESHOLD = 500;
        private static final int RANGED_DISTANCE = 10;

        /**
         * Cost of reaching targetLevel. A skill not yet owned costs its base cost (a negative one
         * counts as 0) whatever level is asked; an owned skill costs getExpToLevelUp(targetLevel);
         * an unknown id costs targetLevel times 100, which is 1000 for level 10.
         */
        private int getActualSkillCost(String skillId, int targetLevel, int currentLevel) {
            Skill skill = SkillManager.getSkill(skillId).orElse(null);
            if (skill != null) {
                int baseCost = skill.getBaseCost();
                if (baseCost < 0) baseCost = 0;

                if (currentLevel == 0) {
                    return baseCost;
                }
                return skill.getExpToLevelUp(targetLevel);
            }
            return targetLevel * 100;
        }

        /**
         * An unknown skill id counts as unlocked, so findNextUnlockedMode returns startMode for
         * it.
         */
        private boolean isSkillModeUnlocked(String skillId, int modeIndex, int mobLevel) {
            Skill skill = SkillManager.getSkill(skillId).orElse(null);
            if (skill == null) return true;
            return skill.isModeUnlocked(modeIndex, mobLevel);
        }

        /**
         * Returns the first mode in the inclusive range that the skill allows at this level, or -1
         * if none; for the range 2 to 5 with only mode 4 allowed, it returns 4.
         */
        private int findNextUnlockedMode(String skillId, int startMode, int endMode, int mobLevel) {
            for (int mode = startMode; mode <= endMode; mode++) {
                if (isSkillModeUnlocked(skillId, mode, mobLevel)) {
                    return mode;
                }
            }
            return -1;
        }

        /**
         * Both counters advance on every call. The evaluation counter resets at each evaluation,
         * while the purchase counter only resets when something is bought.
         */
        public void tick(EarthDragonAraba mob) {
            ticksSinceEvaluation++;
            ticksSincePurchase++;

            if (ticksSinceEvaluation >= EVALUATION_INTERVAL) {
                ticksSinceEvaluation = 0;
                evaluateAndPurchase(mob);
            }
        }

        /**
         * Resolves the element in steps, each later step overriding the earlier ones: the source's
         * own element, the held item's trait, CURSE when magic power or super attack is active,
         * the active elemental attack, and last the active tier-2 attack.
         */
        public void recordDamage(DamageSource source, float amount) {
            DamageElement element = DamageElement.from(source);

            // The overrides apply only when both source accessors return the same Player;
            // otherwise the element from DamageElement.from stands.
            if (source.m_7639_() instanceof Player attacker &&
                    source.m_7640_() == attacker) {
                DamageElement weaponTrait = StatManager.getWeaponDamageTypeTrait(attacker.m_21205_());
                if (weaponTrait != null) element = weaponTrait;
                PlayerSpiderData attackerData = SpiderCapability.get(attacker);
                if (attackerData != null) {
                    if (attackerData.isMagicPowerActive() || attackerData.isSuperAttackActive())
                        element = DamageElement.CURSE;
                    if (attackerData.isAnyElementalAttackActive()) {
                        DamageElement activeElement = attackerData.getActiveElementalAttack();
                        if (activeElement != null) element = activeElement;
                    }
                    if (attackerData.isAnyTier2AttackActive()) {
                        DamageElement activeElement = attackerData.getActiveTier2ElementalAttack();
                        if (activeElement != null) element = activeElement;
                    }
                }
            }

            elementDamageTracker.merge(element, amount, Float::sum);
            // The total is an int truncated on every hit, so 0 plus 12.7 becomes 12 and each hit
            // loses its fraction.
            totalDamageReceived = (int) (totalDamageReceived + amount);
            hitsReceived++;
            recentDamageTotal += amount;
            recentDamageCount++;
            lastDamageAmount = amount;

            // A hit of 500 or more counts as burst damage.
            if (amount >= BURST_THRESHOLD) {
                burstDamageCount++;
            }

            // HERESY counts toward magic attacks even when isMagical is false for it.
            if (element.isMagical() || element == DamageElement.HERESY) {
                magicAttackCount++;
            }
        }

        /**
         * Called only for hits from players. A distance above 10 counts as ranged, and 10 or less
         * as melee.
         */
        public void recordPlayerDistance(double distance) {
            if (distance > RANGED_DISTANCE) {
                rangedAttackCount++;
            } else {
                meleeAttackCount++;
            }
        }

        /**
         * The counter-skill path runs only once 500 damage has built up, and the worst element
         * alone must then hold at least 250. The total is zeroed as soon as the threshold is met,
         * even if nothing is bought.
         */
        private void evaluateAndPurchase(EarthDragonAraba mob) {
            if (totalDamageReceived >= DAMAGE_THRESHOLD) {
                totalDamageReceived = 0;

                DamageElement worstElement = findWorstElement();
                if (worstElement != null && worstElement != DamageElement.UNKNOWN) {
                    float damage = elementDamageTracker.getOrDefault(worstElement, 0f);
                    if (damage >= DAMAGE_THRESHOLD / 2f) {
                        tryPurchaseCounterSkill(mob, worstElement);
                    }
                }
            }

            // Behaviour analysis needs at least one hit in the window, while the decay step runs
            // on every evaluation either way.
            if (hitsReceived > 0) {
                analyzeBehaviorAndUpgrade(mob);
            }

            decayDamageTracker();
        }

        /**
         * Checks run in order, and once any purchase resets ticksSincePurchase, every later
         * tryUpgradeMagicSkill call returns false. At most one upgrade happens per evaluation, the
         * earliest matching branch wins, and nothing is bought here if the counter-skill path
         * already bought something.
         */
        private void analyzeBehaviorAndUpgrade(EarthDragonAraba mob) {
            boolean purchased = false;

            // Kiting pattern: ranged hits exceed twice the melee hits, over more than 5 hits, with
            // an average under 250. For example, 7 ranged and 3 melee across 8 hits totalling 1200
            // (average 150) qualifies.
            if (rangedAttackCount > meleeAttackCount * 2 && recentDamageCount > 5) {
                float avgDamage = recentDamageTotal / recentDamageCount;
                if (avgDamage < DAMAGE_THRESHOLD / 2f) {
                    purchased |= tryUpgradeMagicSkill(mob, "seismic_magic", 5, 6, "AOE Meteorite");
                    purchased |= tryUpgradeMagicSkill(mob, "seismic_magic", 2, 5, "AOE Earthquake");
                    purchased |= tryUpgradeMagicSkill(mob, "terrain_magic", 3, 4, "Tremor Step AOE");
                }
            }

            // Burst pattern: more than 30% of hits were 500 or more, so 4 of 10 passes while 3 of
            // 10 does not.
            if (burstDamageCount > hitsReceived * 0.3f) {
                purchased |= tryUpgradeMagicSkill(mob, "divine_scales", 1, 1, "DEF+RES Shield");
                purchased |= tryUpgradeMagicSkill(mob, "heavy_armor", 1, 1, "Heavy Armor");
                purchased |= tryUpgradeMagicSkill(mob, "ultimate_life", 1, 1, "HP Capacity");
            }

            // Magic pattern: more than 40% of hits counted as magic, for example 5 of 10.
            if (magicAttackCount > hitsReceived * 0.4f) {
                purchased |= tryUpgradeMagicSkill(mob, "sanctum", 1, 1, "Magic Resistance");
                purchased |= tryUpgradeMagicSkill(mob, "deva", 1, 1, "Magic Capacity");
            }

            // Chip-damage melee: more melee than ranged hits, over more than 10 hits, averaging
            // under 150.
            if (meleeAttackCount > rangedAttackCount && recentDamageCount > 10) {
                float avgDamage = recentDamageTotal / recentDamageCount;
                if (avgDamage < 150f) {
                    purchased |= tryUpgradeMagicSkill(mob, "terrain_magic", 2, 3, "Fortress Shell");
                    purchased |= tryUpgradeMagicSkill(mob, "shadow_magic", 4, 5, "Shadow Pull");
                }
            }

            // Fallback when nothing else was bought. totalDamageReceived was zeroed earlier in the
            // same evaluation if it had reached 500, so this only runs when the total is between 1
            // and 499 here.
            if (!purchased && totalDamageReceived > 0) {
                purchased |= tryUpgradeMagicSkill(mob, "terrain_attack", 3, 5, "Terrain Shockwave");
                purchased |= tryUpgradeMagicSkill(mob, "energy_super_attack", 1, 1, "Energy Projectile");
            }

            resetBehaviorCounters();
        }

        /**
         * minMode and maxMode only gate the purchase through findNextUnlockedMode, and displayName
         * only appears in the message. The level bought is the highest one, counting down from 10,
         * whose cost is at most 5000 and affordable.
         */
        private boolean tryUpgradeMagicSkill(EarthDragonAraba mob, String skillId,
                                             int minMode, int maxMode, String displayName) {
            if (ticksSincePurchase < SKILL_PURCHASE_COOLDOWN) return false;

            int mobLevel = mob.getMobLevel();

            int nextMode = findNextUnlockedMode(skillId, minMode, maxMode, mobLevel);
            if (nextMode < 0) return false;

            int currentLevel = mob.getMobSkills().getOrDefault(skillId, 0);
            if (currentLevel >= MAX_SKILL_LEVEL) return false;

            int availableSP = mob.getMobSkillPoints();

            int bestLevel = -1;
            int bestCost = 0;
            // Scans from the cap downward and stops at the first fit. For a skill not yet owned
            // every level costs the base cost, so an affordable base cost goes straight to level
            // 10.
            for (int lvl = MAX_SKILL_LEVEL; lvl > currentLevel; lvl--) {
                int cost = getActualSkillCost(skillId, lvl, currentLevel);
                if (cost <= 5000 && availableSP >= cost) {
                    bestLevel = lvl;
                    bestCost = cost;
                    break;
                }
            }
            if (bestLevel < 0) return false;

            // Deducts the points first; setMobSkill then also clears the cached threat.
            mob.setMobSkillPoints(availableSP - bestCost);
            mob.setMobSkill(skillId, bestLevel);
            ticksSincePurchase = 0;

            // Sends the message to each player in the server list whose distance to the mob is
            // under 30.
            if (mob.m_9236_() instanceof ServerLevel serverLevel) {
                for (ServerPlayer player :
                        serverLevel.m_7654_().m_6846_().m_11314_()) {
                    if (player.m_20270_(mob) < 30) {
                        player.m_5661_(Component.m_237113_(
                                        "[Araba] Adaptive: Upgraded " + displayName +
                                                " to LV" + bestLevel + " to counter your tactics!")
                                .m_130940_(ChatFormatting.AQUA), true);
                    }
                }
            }

            return true;
        }

        private void resetBehaviorCounters() {
            rangedAttackCount = 0;
            meleeAttackCount = 0;
            burstDamageCount = 0;
            magicAttackCount = 0;
            hitsReceived = 0;
            recentDamageTotal = 0f;
            recentDamageCount = 0;
        }

        /**
         * Returns the element with the largest tracked damage, keeping the earlier one on a tie,
         * or null when the map is empty.
         */
        private DamageElement findWorstElement() {
            DamageElement worst = null;
            float maxDamage = 0;

            for (Map.Entry<DamageElement, Float> entry : elementDamageTracker.entrySet()) {
                if (entry.getValue() > maxDamage) {
                    maxDamage = entry.getValue();
                    worst = entry.getKey();
                }
            }

            return worst;
        }

        /**
         * Buys into the first candidate, in list order, that has an affordable level, then stops.
         * Buying a higher resistance tier removes the lower tiers of the same element: buying tier
         * 3 removes tiers 2 and 1.
         */
        private void tryPurchaseCounterSkill(EarthDragonAraba mob, DamageElement element) {
            if (ticksSincePurchase < SKILL_PURCHASE_COOLDOWN) return;

            List<String> candidates = getResistanceSkillCandidates(element, mob);
            if (candidates.isEmpty()) return;

            int availableSP = mob.getMobSkillPoints();

            for (String skillId : candidates) {
                int currentLevel = mob.getMobSkills().getOrDefault(skillId, 0);

                if (currentLevel >= MAX_SKILL_LEVEL) continue;

                int bestLevel = -1;
                int bestCost = 0;
                // Same downward level scan and 5000 cap as tryUpgradeMagicSkill.
                for (int lvl = MAX_SKILL_LEVEL; lvl > currentLevel; lvl--) {
                    int cost = getActualSkillCost(skillId, lvl, currentLevel);
                    if (cost <= 5000 && availableSP >= cost) {
                        bestLevel = lvl;
                        bestCost = cost;
                        break;
                    }
                }
                if (bestLevel >= 0) {
                    mob.setMobSkillPoints(availableSP - bestCost);
                    mob.setMobSkill(skillId, bestLevel);

                    String tier3 = element.getTier3SkillId();
                    String tier2 = element.getTier2SkillId();
                    String tier1 = element.getTier1SkillId();

                    if (tier3 != null && skillId.equals(tier3)) {
                        if (tier2 != null) mob.removeMobSkill(tier2);
                        if (tier1 != null) mob.removeMobSkill(tier1);
                    } else if (tier2 != null && skillId.equals(tier2)) {
                        if (tier1 != null) mob.removeMobSkill(tier1);
                    }

                    ticksSincePurchase = 0;

                    if (mob.m_9236_() instanceof ServerLevel serverLevel) {
                        for (ServerPlayer player :
                                serverLevel.m_7654_().m_6846_().m_11314_()) {
                            if (player.m_20270_(mob) < 30) {
                                player.m_5661_(Component.m_237113_(
                                                "[Araba] Adaptive: Purchased " + skillId + " LV" + bestLevel +
                                                        " to counter " + element.getDisplayName())
                                        .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
                            }
                        }
                    }

                    return;
                }
            }
        }

        /**
         * Physical elements offer the five physical resistances still under 10, in fixed order.
         * Other elements climb a tier ladder: nothing is offered once tier 3 is owned, tier 3 is
         * offered only once tier 2 is at 10, and a lower tier is always listed before a higher
         * one.
         */
        private List<String> getResistanceSkillCandidates(DamageElement element, EarthDragonAraba mob) {
            List<String> candidates = new ArrayList<>();

            if (element.isPhysical()) {
                String[] physicalSkills = {
                        "cutting_super_resistance",
                        "piercing_super_resistance",
                        "impact_super_resistance",
                        "destruction_super_resistance",
                        "shock_super_resistance"
                };
                for (String skillId : physicalSkills) {
                    int level = mob.getMobSkills().getOrDefault(skillId, 0);
                    if (level < MAX_SKILL_LEVEL) {
                        candidates.add(skillId);
                    }
                }
                return candidates;
            }

            String tier3 = element.getTier3SkillId();
            String tier2 = element.getTier2SkillId();
            String tier1 = element.getTier1SkillId();

            int tier3Level = tier3 != null ? mob.getMobSkills().getOrDefault(tier3, 0) : 0;
            int tier2Level = tier2 != null ? mob.getMobSkills().getOrDefault(tier2, 0) : 0;
            int tier1Level = tier1 != null ? mob.getMobSkills().getOrDefault(tier1, 0) : 0;

            // A tier counts as owned at level 1 or more; a null id always reads as level 0.
            boolean hasTier3 = tier3Level > 0;
            boolean hasTier2 = tier2Level > 0;
            boolean hasTier1 = tier1Level > 0;

            // Owning tier 3 ends the ladder, so no candidate is offered.
            if (hasTier3) {
                return candidates;
            }

            if (hasTier2) {
                if (tier2Level < MAX_SKILL_LEVEL) {
                    candidates.add(tier2);
                }
                // With tier 2 owned, tier 2 is offered until it reaches 10 and tier 3 only after
                // that, so the two are never offered together.
                if (tier3 != null && !tier3.isEmpty() && tier2Level >= MAX_SKILL_LEVEL) {
                    candidates.add(tier3);
                }
                return candidates;
            }

            if (hasTier1) {
                if (tier1Level < MAX_SKILL_LEVEL) {
                    candidates.add(tier1);
                }
                if (tier2 != null && tier2Level < MAX_SKILL_LEVEL) {
                    candidates.add(tier2);
                }
                if (tier3 != null && !tier3.isEmpty() && tier2Level >= MAX_SKILL_LEVEL) {
                    candidates.add(tier3);
                }
                return candidates;
            }

            // Nothing owned yet: tier 1 and tier 2 are both offered, with tier 1 first, so tier 1
            // is bought whenever it is affordable.
            if (tier1 != null && tier1Level < MAX_SKILL_LEVEL) {
                candidates.add(tier1);
            }
            if (tier2 != null && tier2Level < MAX_SKILL_LEVEL) {
                candidates.add(tier2);
            }
            if (tier3 != null && !tier3.isEmpty() && tier2Level >= MAX_SKILL_LEVEL) {
                candidates.add(tier3);
            }

            return candidates;
        }

        /**
         * Each entry keeps 80% of its value, and one that would fall below 10 is removed. An entry
         * of 12 becomes 9.6 and is dropped, while 600 goes to 480, 384 and then 307.2 over three
         * evaluations.
         */
        private void decayDamageTracker() {
            Iterator<Map.Entry<DamageElement, Float>> it = elementDamageTracker.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                float decayed = entry.getValue() * 0.8f;
                if (decayed < 10) {
                    it.remove();
                } else {
                    entry.setValue(decayed);
                }
            }

            // The running total decays the same way and truncates to int, so 499 becomes 399.
            totalDamageReceived = (int)(totalDamageReceived * 0.8f);
        }

        /**
         * Everything goes under one AdaptiveAI sub-tag, with element damage keyed by enum name.
         */
        public void saveToNBT(CompoundTag tag) {
            CompoundTag aiTag = new CompoundTag();
            aiTag.m_128405_("TotalDamage", totalDamageReceived);
            aiTag.m_128405_("TicksSinceEval", ticksSinceEvaluation);
            aiTag.m_128405_("TicksSincePurchase", ticksSincePurchase);
            aiTag.m_128405_("RangedAttacks", rangedAttackCount);
            aiTag.m_128405_("MeleeAttacks", meleeAttackCount);
            aiTag.m_128405_("BurstCount", burstDamageCount);
            aiTag.m_128405_("MagicAttacks", magicAttackCount);
            aiTag.m_128405_("HitsReceived", hitsReceived);

            CompoundTag damageTag = new CompoundTag();
            elementDamageTracker.forEach((element, damage) ->
                    damageTag.m_128350_(element.name(), damage));
            aiTag.m_128365_("ElementDamage", damageTag);

            tag.m_128365_("AdaptiveAI", aiTag);
        }

        public void loadFromNBT(CompoundTag tag) {
            // Without the sub-tag, all AI state keeps its fresh values.
            if (!tag.m_128441_("AdaptiveAI")) return;

            CompoundTag aiTag = tag.m_128469_("AdaptiveAI");
            totalDamageReceived = aiTag.m_128451_("TotalDamage");
            ticksSinceEvaluation = aiTag.m_128451_("TicksSinceEval");
            ticksSincePurchase = aiTag.m_128451_("TicksSincePurchase");
            rangedAttackCount = aiTag.m_128451_("RangedAttacks");
            meleeAttackCount = aiTag.m_128451_("MeleeAttacks");
            burstDamageCount = aiTag.m_128451_("BurstCount");
            magicAttackCount = aiTag.m_128451_("MagicAttacks");
            hitsReceived = aiTag.m_128451_("HitsReceived");

            CompoundTag damageTag = aiTag.m_128469_("ElementDamage");
            // Stored names that no longer match a DamageElement constant are skipped.
            for (String key : damageTag.m_128431_()) {
                try {
                    DamageElement element = DamageElement.valueOf(key);
                    elementDamageTracker.put(element, damageTag.m_128457_(key));
                } catch (IllegalArgumentException ignored) { }
            }
        }
    }

    /**
     * A single controller named controller, with a transition time of 0, whose clip is chosen by
     * predicate.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 0, this::predicate));
    }

    /**
     * Attack ids take priority over movement: roar, slam and magic are checked first, then walk
     * while moving, else idle. Every branch returns CONTINUE.
     */
    private PlayState predicate(AnimationState<EarthDragonAraba> state) {
        int anim = this.f_19804_.m_135370_(DATA_ANIMATION);
        if (anim == ANIM_ROAR) {
            state.getController().setAnimation(ROAR);
            return PlayState.CONTINUE;
        }
        if (anim == ANIM_SLAM) {
            state.getController().setAnimation(SLAM);
            return PlayState.CONTINUE;
        }
        if (anim == ANIM_MAGIC) {
            state.getController().setAnimation(MAGIC);
            return PlayState.CONTINUE;
        }
        if (state.isMoving()) {
            state.getController().setAnimation(WALK);
            return PlayState.CONTINUE;
        }
        state.getController().setAnimation(IDLE);
        return PlayState.CONTINUE;
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Each trigger sets its timer and the synced id together, and calling one again restarts its
     * timer at the full duration.
     */
    public void triggerRoarAnimation() {
        roarAnimationTicks = ROAR_ANIMATION_DURATION;
        this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_ROAR);
    }

    public void triggerSlamAnimation() {
        slamAnimationTicks = SLAM_ANIMATION_DURATION;
        this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_SLAM);
    }

    public void triggerMagicAnimation() {
        magicAnimationTicks = MAGIC_ANIMATION_DURATION;
        this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_MAGIC);
    }

    /**
     * Ends the slam early by zeroing its timer and forcing idle, even if another attack animation
     * is showing.
     */
    public void resetSlamAnimation() {
        slamAnimationTicks = 0;
        this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_IDLE);
    }

    /**
     * When the superclass m_7327_ succeeds, the slam animation starts; when it fails, the
     * animation is left unchanged.
     */
    @Override
    public boolean m_7327_(Entity target) {
        boolean result = super.m_7327_(target);
        if (result) {
            triggerSlamAnimation();
        }
        return result;
    }

    /**
     * Returns false for every distance.
     */
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
}
