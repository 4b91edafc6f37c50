/*
 * A tamable creature defined by an evolution id, race id and raw stats, with level, experience,
 * skills, titles, resource pools and GeckoLib animations layered on top. Level, evolution,
 * experience, animation flag, humanification, skin id and two skill levels sit in synced entity
 * data so clients can size, render and animate the mob; the other fields are saved to and loaded
 * from NBT. fromExisting clones another AldetoMob into this type and hands unique skill and title
 * ownership to the clone. Each server tick runs cooldowns, regen, magic warfare upkeep and the
 * attack timer, and respawns the body chain when its first segment is gone.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterHead;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.entity.skillai.MobBehaviorGoal;
import com.aldeto.mod.core.entity.skillai.MultipartConfig;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;
import com.aldeto.mod.data.MobRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GenericAldetoMob extends TamableAnimal implements GeoEntity, AldetoMob {
    /**
     * Synced entries registered against this class, with their starting values set in the
     * synced-data definition override below; values here reach clients, while the plain fields
     * further down are not sent.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);
    /**
     * Used as a flag: 0 means no attack clip, 1 means one is playing; the server puts it back to 0
     * when the attack countdown runs out.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIMATION = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_EVOLUTION_ID = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> DATA_EXPERIENCE = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);
    /**
     * Held as a string so that a missing skin can be sent as an empty string; getPlayerSkinUuid
     * parses it back into a UUID.
     */
    private static final EntityDataAccessor<String> DATA_PLAYER_SKIN_UUID = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> DATA_HUMANIFICATION = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135035_);
    /**
     * Mirrors of the camouflage and concealment skill levels, rewritten by
     * syncCamouflageSyncedData, so clients can read them without having the skill map.
     */
    private static final EntityDataAccessor<Integer> DATA_CAMOUFLAGE_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CONCEALMENT_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);

    /**
     * GeckoLib animation cache for this instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Looping movement clips chosen by movementPredicate; the strings are animation names looked
     * up in the model's animation data.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("move.sit");
    private static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("move.flight");
    private static final RawAnimation FLIGHT_IDLE = RawAnimation.begin().thenLoop("flight.idle");

    private static final int ANIM_IDLE = 0;

    /**
     * Countdown in ticks for the current attack clip; the server tick lowers it and resets
     * DATA_ANIMATION to idle when it reaches 0.
     */
    private int attackAnimationTicks = 0;
    /**
     * Length in ticks used when triggerAttackAnimation finds no registered clip for a skill.
     */
    private static final int ATTACK_ANIMATION_DURATION = 20;
    /**
     * Clip the attack controller plays; triggerAttackAnimation swaps it, and it starts as the
     * generic swing.
     */
    private RawAnimation currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing");

    /**
     * A resolved attack clip together with how many ticks it keeps the attack controller running.
     */
    private static class AnimationEntry {
        final RawAnimation animation;
        final int duration;
        AnimationEntry(RawAnimation animation, int duration) {
            this.animation = animation;
            this.duration = duration;
        }
    }
    /**
     * Substring rule: any skill id containing keyword maps to animName for duration ticks;
     * consulted only after the exact table misses.
     */
    private static class PatternEntry {
        final String keyword;
        final String animName;
        final int duration;
        PatternEntry(String keyword, String animName, int duration) {
            this.keyword = keyword;
            this.animName = animName;
            this.duration = duration;
        }
    }

    /**
     * Exact table keyed by animKey and checked before ANIMATION_PATTERNS; both tables are static,
     * so every registration applies to every mob of this class.
     */
    private static final Map<String, AnimationEntry> ANIMATION_EXACT = new HashMap<>();
    /**
     * Scanned in insertion order, and the first keyword found in the skill id wins.
     */
    private static final List<PatternEntry> ANIMATION_PATTERNS = new ArrayList<>();

    /**
     * Exact-table key, e.g. skill "earth_dragon" with mode 2 gives "earth_dragon:2".
     */
    private static String animKey(String skillId, int modeIndex) {
        return skillId + ":" + modeIndex;
    }

    static {
        // Built-in mappings. Exact entries cover one skill and mode only, so "earth_dragon" in
        // mode 1 misses its entry, contains none of the three keywords, and ends up with the
        // generic swing.
        registerAnimation("poison_synthesis", 1, "attack.shoot", 15);
        registerAnimation("earth_dragon", 2, "attack.roar", 40);
        registerAnimation("fire_wyrm", 1, "attack.fireball", 20);
        registerPattern("magic", "attack.magic", 30);
        registerPattern("roar", "attack.roar", 40);
        registerPattern("leap", "move.leap", 15);
    }

    /**
     * Registering the same skill and mode again replaces the earlier clip, since the map is keyed
     * by animKey.
     */
    public static void registerAnimation(String skillId, int modeIndex, String animName, int duration) {
        ANIMATION_EXACT.put(animKey(skillId, modeIndex),
                new AnimationEntry(RawAnimation.begin().thenPlay(animName), duration));
    }

    /**
     * Appends a rule; duplicates are kept, but only the earliest matching keyword is ever used.
     */
    public static void registerPattern(String keyword, String animName, int duration) {
        ANIMATION_PATTERNS.add(new PatternEntry(keyword, animName, duration));
    }

    /**
     * Returns null when neither table matches, which triggerAttackAnimation turns into the generic
     * swing. Example: "dark_magic" in mode 0 misses the exact table, then contains "magic" and
     * yields attack.magic for 30 ticks; "magic_roar" also yields attack.magic because the magic
     * rule was registered before the roar rule. A pattern hit builds a new RawAnimation on every
     * call.
     */
    private static AnimationEntry resolveAnimation(String skillId, int modeIndex) {
        AnimationEntry exact = ANIMATION_EXACT.get(animKey(skillId, modeIndex));
        if (exact != null) return exact;
        for (PatternEntry pattern : ANIMATION_PATTERNS) {
            if (skillId.contains(pattern.keyword)) {
                return new AnimationEntry(RawAnimation.begin().thenPlay(pattern.animName), pattern.duration);
            }
        }
        return null;
    }

    /**
     * Base stats that levelUp raises by race growth deltas; the HP default of 26 equals the max
     * health set in createAttributes.
     */
    private int rawHP = 26;
    private int rawMP = 26;
    private int rawSPYellow = 26;
    private int rawSPRed = 26;
    private int rawAttack = 8;
    private int rawDefense = 8;
    private int rawMagic = 8;
    private int rawResistance = 8;
    private int rawSpeed = 8;
    /**
     * Current pools; the setters clamp them to 0 and to getStatMP() and its siblings, while
     * loading only caps them from above.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;
    /**
     * Overflow pools kept within 0..99999 by the set and add methods; the drain methods take from
     * them directly.
     */
    private int excessHP;
    private int excessMP;
    private int excessSPYellow;
    private int excessSPRed;
    /**
     * Experience counter kept on the server side; every change is copied into DATA_EXPERIENCE for
     * clients.
     */
    private int experience = 0;
    /**
     * Skill id to level. setMobSkill and removeMobSkill also refresh the synced camouflage and
     * concealment levels, but getMobSkills hands out this same map, so edits made through that
     * reference do not.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();
    /**
     * Skill id to remaining ticks; the server tick lowers each positive entry by one and saving
     * keeps only entries still above 0.
     */
    private final Map<String, Integer> skillCooldowns = new HashMap<>();
    private final Set<String> mobTitles = new HashSet<>();
    /**
     * Fractional MP regeneration carried across ticks; drainMpRegenAccumulator subtracts whole
     * points once they are taken out.
     */
    private float mpRegenAccum = 0f;
    private int ticksSinceLastAction = 0;
    private int mobSkillPoints = 0;
    private int undyingBodyLastUseDay = -1;
    /**
     * Field copy of the evolution id; getMobEvolutionId prefers the synced value and uses this one
     * only when that is empty, and saving writes this field.
     */
    private String evolutionId = "";
    private String raceId = "";
    @Nullable
    private UUID playerSkinUuid = null;
    /**
     * A positive value marks this mob as the head of a segment chain, so the tick keeps the chain
     * alive and hits are echoed along it; the number of segments spawned comes from
     * MultipartConfig, not from this value.
     */
    private int segmentCount = 0;
    /**
     * Entity id of the first body segment, or -1 until one has been spawned; the tick looks the
     * segment up by this id.
     */
    private int multipartChildId = -1;

    public int getMultipartChildId() {
        return multipartChildId;
    }

    /**
     * UUID of the first segment, where cascadeHurtAnimation starts walking the chain.
     */
    @Nullable
    private UUID multipartChildUUID = null;
    @Nullable
    private UUID multipartHeadUUID = null;
    private boolean magicWarfareActive = false;
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;
    /**
     * Kept within 0..100 by setTrustedValue.
     */
    private int trustedValue = 0;
    private boolean forcedContract = false;
    private boolean canRebel = false;

    /**
     * Evolution ids that get the flying move control on cloning and on load, whether or not their
     * evolution can fly.
     */
    private static final Set<String> BEE_EVOLUTIONS = Set.of("finjicote", "high_finjicote");

    public GenericAldetoMob(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Builds a new mob of the generic type at the source's position and copies name, identity,
     * stats, progress, skills, titles, pools, owner, contract flags, rotation, health and effects.
     * This method neither adds the new mob to the level nor removes the source.
     */
    public static GenericAldetoMob fromExisting(AldetoMob source, @Nullable Player owner, Level level) {
        LivingEntity sourceEntity = source.asEntity();
        GenericAldetoMob mob = MobRegistry.GENERIC_ALDETO_MOB.get().m_20615_(level);
        mob.m_6034_(sourceEntity.m_20185_(), sourceEntity.m_20186_(), sourceEntity.m_20189_());
        // Name and its visibility are copied only when the source has a custom name.
        if (sourceEntity.m_8077_()) {
            mob.m_6593_(sourceEntity.m_7770_());
            mob.m_20340_(sourceEntity.m_20151_());
        }
        // Evolution is set before the level so setMobLevel clamps against the new evolution's max
        // level; setEvolutionId also applies gravity and flight controllers.
        mob.setEvolutionId(source.getMobEvolutionId());
        mob.setRaceId(source.getMobRaceId());
        mob.setRawHP(source.getRawHP());
        mob.setRawMP(source.getRawMP());
        mob.setRawSPYellow(source.getRawSPYellow());
        mob.setRawSPRed(source.getRawSPRed());
        mob.setRawAttack(source.getRawAttack());
        mob.setRawDefense(source.getRawDefense());
        mob.setRawMagic(source.getRawMagic());
        mob.setRawResistance(source.getRawResistance());
        mob.setRawSpeed(source.getRawSpeed());
        mob.setMobLevel(source.getMobLevel());
        mob.setMobExperience(source.getMobExperience());
        mob.setMobSkillPoints(source.getMobSkillPoints());
        // Titles are added into the new mob's own set, while skills go through setMobSkill so each
        // insert also refreshes the synced camouflage and concealment levels.
        mob.getMobTitles().addAll(source.getMobTitles());
        for (var entry : source.getMobSkills().entrySet()) {
            mob.setMobSkill(entry.getKey(), entry.getValue());
        }
        // Called directly as well, so the synced levels are written even when the source has no
        // skills and the loop above runs zero times.
        mob.syncCamouflageSyncedData();
        // Pools are copied after stats, level and skills; each setter clamps to 0 and to
        // getStatMP() and its siblings as they stand at this point.
        mob.setCurrentMP(source.getCurrentMP());
        mob.setCurrentSPYellow(source.getCurrentSPYellow());
        mob.setCurrentSPRed(source.getCurrentSPRed());
        // With a null owner the clone stays untamed.
        if (owner != null) {
            mob.m_21828_(owner);
        }
        // Written to the fields directly, so the 0..100 clamp of setTrustedValue is not applied to
        // the copied trust.
        mob.trustedValue = source.getTrustedValue();
        mob.forcedContract = source.isForcedContract();
        mob.canRebel = source.canRebel();
        // Segment count is taken over only from a multipart head; for any other source it stays 0
        // and no chain is spawned.
        if (sourceEntity instanceof MultipartMonsterHead multipartHead) {
            mob.segmentCount = multipartHead.getSegmentCount();
        }
        // Bee evolutions get the flying move control here, and applyFlightProperties then installs
        // another one on the server when the evolution can fly.
        if (mob.isBeeEvolution()) {
            mob.f_21342_ = new Finjicote.FlyingMoveControl(mob);
        }
        mob.applyFlightProperties();
        // Current and previous rotations and previous position are copied so the clone's first
        // rendered frame interpolates from where the source stood.
        mob.f_20883_ = sourceEntity.f_20883_;
        mob.m_5616_(sourceEntity.m_6080_());
        mob.m_146922_(sourceEntity.m_146908_());
        mob.m_146926_(sourceEntity.m_146909_());
        mob.f_19859_ = sourceEntity.f_19859_;
        mob.f_19860_ = sourceEntity.f_19860_;
        mob.f_19790_ = sourceEntity.f_19790_;
        mob.f_19791_ = sourceEntity.f_19791_;
        mob.f_19792_ = sourceEntity.f_19792_;
        // Health is copied only after applyAttributes; with the default max health of 26 still in
        // place, a larger source health would be capped.
        AldetoMobGrowthHelper.applyAttributes(mob);
        mob.m_21153_(sourceEntity.m_21223_());
        // Each active effect of the source is added to the clone in turn.
        for (MobEffectInstance effect : sourceEntity.m_21220_()) {
            mob.m_7292_(effect);
        }
        // Ownership moves only on the server: every unique skill or title of the source that
        // currently has an owner is cleared and claimed for the clone's UUID, and ones without an
        // owner are left alone.
        if (!level.f_46443_ && level.m_7654_() != null) {
            sourceEntity.m_20148_();
            UUID newUuid = mob.m_20148_();
            var skillOwnership = UniqueSkillOwnershipData.get(level.m_7654_());
            for (String skillId : source.getMobSkills().keySet()) {
                if (SkillManager.isUniqueSkill(skillId) && skillOwnership.hasOwner(skillId)) {
                    skillOwnership.clearSkillOwner(skillId);
                    skillOwnership.claimForEntity(skillId, newUuid);
                }
            }
            var titleOwnership = UniqueTitleOwnershipData.get(level.m_7654_());
            for (String titleName : source.getMobTitles()) {
                // Titles unknown to TitleRegistry are skipped.
                TitleDefinition def = TitleRegistry.get(titleName).orElse(null);
                if (def != null && def.isUnique() && titleOwnership.hasOwner(titleName)) {
                    titleOwnership.clearTitleOwner(titleName);
                    titleOwnership.claimForEntity(titleName, newUuid);
                }
            }
        }
        return mob;
    }

    /**
     * Starting attributes before applyAttributes takes over: 26 health, 1 attack damage, 0.16
     * movement speed, 24 follow range, no armor and no knockback resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 26.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.16)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    /**
     * Reads the evolutionId field, not getMobEvolutionId, so it sees only what setEvolutionId or
     * loading wrote on this side.
     */
    public boolean isBeeEvolution() {
        return BEE_EVOLUTIONS.contains(evolutionId);
    }

    /**
     * Humanified mobs take the player-sized 0.6 by 1.8 box; otherwise the evolution's box from
     * BoundBoxRegistry is used, and the type's default size when no evolution is set.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (isHumanification()) {
            return EntityDimensions.m_20398_(0.6F, 1.8F);
        }
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    /**
     * Mobs whose evolution can fly never take fall damage: false is returned before the superclass
     * runs.
     */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        if (getCurrentEvolution() != null && getCurrentEvolution().canFly()) {
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    /**
     * Null for a missing or empty id; otherwise whatever Evolution.fromId returns for it.
     */
    @Nullable
    private Evolution getCurrentEvolution() {
        String id = getMobEvolutionId();
        if (id == null || id.isEmpty()) return null;
        return Evolution.fromId(id);
    }

    /**
     * Static counterpart of getCurrentEvolution that works on any AldetoMob.
     */
    @Nullable
    public static Evolution getEvolution(AldetoMob mob) {
        String evoId = mob.getMobEvolutionId();
        if (evoId == null || evoId.isEmpty()) return null;
        return Evolution.fromId(evoId);
    }

    /**
     * Size multiplier per evolution: 3.33 for the three earth dragon forms, 3.0 for the four
     * larger listed spiders, 2.0 for the smaller listed spiders and the Randanel, snail, mouse and
     * fish forms, and 1.0 for null or any other evolution.
     */
    public static float getScaleForEvolution(@Nullable Evolution evo) {
        if (evo == null) return 1.0F;
        if (evo == EarthDragonEvolution.ELROE_KOLIFT || evo == EarthDragonEvolution.ELROE_KOBALT || evo == EarthDragonEvolution.ELROE_KOVASH) return 3.33F;
        if (evo == RandanelEvolution.ELROE_RANDANEL) return 2.0F;
        if (evo == SpiderEvolution.SMALL_LESSER_TARATECT || evo == SpiderEvolution.ZOA_ELE || evo == SpiderEvolution.EDE_SAINE || evo == SpiderEvolution.ZANA_HOROWA) return 3.0F;
        if (evo == SpiderEvolution.SMALL_TARATECT || evo == SpiderEvolution.SMALL_POISON_TARATECT || evo == SpiderEvolution.LESSER_TARATECT || evo == SpiderEvolution.TARATECT) return 2.0F;
        if (evo == SnailEvolution.SMALL_LESSER_SNAIL) return 2.0F;
        if (evo == MouseEvolution.ELROE_GREYM) return 2.0F;
        if (evo == FishEvolution.ELROE_DAZNATCH) return 2.0F;
        return 1.0F;
    }

    /**
     * Gravity is switched off exactly when the evolution can fly. Flying move control and path
     * navigation are installed only on the server and only for flying evolutions; a non-flying
     * evolution leaves whatever controllers are already in place.
     */
    private void applyFlightProperties() {
        Evolution evo = getCurrentEvolution();
        boolean shouldFly = evo != null && evo.canFly();
        m_20242_(shouldFly);
        if (shouldFly && !m_9236_().f_46443_) {
            this.f_21342_ = new Finjicote.FlyingMoveControl(this);
            this.f_21344_ = new FlyingPathNavigation(this, m_9236_());
        }
    }

    /**
     * Starting synced values: level 1, idle animation, empty evolution and skin strings, zero
     * experience and skill levels, humanification off.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_ANIMATION, ANIM_IDLE);
        this.f_19804_.m_135372_(DATA_EVOLUTION_ID, "");
        this.f_19804_.m_135372_(DATA_EXPERIENCE, 0);
        this.f_19804_.m_135372_(DATA_PLAYER_SKIN_UUID, "");
        this.f_19804_.m_135372_(DATA_HUMANIFICATION, false);
        this.f_19804_.m_135372_(DATA_CAMOUFLAGE_LEVEL, 0);
        this.f_19804_.m_135372_(DATA_CONCEALMENT_LEVEL, 0);
    }

    @Override public int getMobLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }
    /**
     * Prefers the synced value, which is what clients have, and uses the field only while that is
     * empty.
     */
    @Override public String getMobEvolutionId() {
        String synced = this.f_19804_.m_135370_(DATA_EVOLUTION_ID);
        return (synced != null && !synced.isEmpty()) ? synced : this.evolutionId;
    }
    @Override public String getMobRaceId() { return this.raceId; }
    @Override public LivingEntity asEntity() { return this; }
    @Override public int getRawHP() { return this.rawHP; }
    @Override public int getRawMP() { return this.rawMP; }
    @Override public int getRawSPYellow() { return this.rawSPYellow; }
    @Override public int getRawSPRed() { return this.rawSPRed; }
    @Override public int getRawAttack() { return this.rawAttack; }
    @Override public int getRawDefense() { return this.rawDefense; }
    @Override public int getRawMagic() { return this.rawMagic; }
    @Override public int getRawResistance() { return this.rawResistance; }
    @Override public int getRawSpeed() { return this.rawSpeed; }
    @Override public int getCurrentMP() { return this.currentMP; }
    @Override public int getCurrentSPYellow() { return this.currentSPYellow; }
    @Override public int getCurrentSPRed() { return this.currentSPRed; }
    /**
     * Clamped to 0..getStatMP(), the same rule setCurrentMP uses.
     */
    @Override public void setMobMP(int amount) { this.currentMP = Math.max(0, Math.min(amount, getStatMP())); }
    @Override public void setMobSPYellow(int amount) { this.currentSPYellow = Math.max(0, Math.min(amount, getStatSPYellow())); }
    @Override public boolean consumeMobMP(int amount) { return AldetoMobGrowthHelper.consumeMobMP(this, amount); }
    @Override public boolean consumeMobSP(int amount) { return AldetoMobGrowthHelper.consumeMobSP(this, amount); }
    @Override public int getMobExperience() { return this.f_19804_.m_135370_(DATA_EXPERIENCE); }
    @Override public int getMobRequiredExp() { return AldetoMobGrowthHelper.getRequiredExp(this); }
    /**
     * Levels up while enough experience has built up, with the cap being the evolution's max
     * level, or 10 without an evolution. At the cap the added amount is discarded. Example with
     * required amounts of 50, then 60, then more than 30: at 40 with 100 added, 140 drops to 90
     * with one level, then to 30 with another, and 30 is kept.
     */
    @Override
    public void addMobExperience(int amount) {
        Evolution evo = getCurrentEvolution();
        int maxLevel = evo != null ? evo.getMaxLevel() : 10;
        if (getMobLevel() >= maxLevel) return;
        this.experience += amount;
        int required = getMobRequiredExp();
        // The requirement is read again after every level-up, because it is worked out from the
        // new level by AldetoMobGrowthHelper.
        while (this.experience >= required && getMobLevel() < maxLevel) { this.experience -= required; levelUp(); required = getMobRequiredExp(); }
        this.f_19804_.m_135381_(DATA_EXPERIENCE, this.experience);
    }
    @Override public float getMpRegenAccumulator() { return this.mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }
    /**
     * Takes whole points out of the fractional accumulator once they have been turned into MP.
     */
    @Override public void drainMpRegenAccumulator(int amount) { this.mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return this.ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { this.ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }
    @Override public Map<String, Integer> getMobSkills() { return this.mobSkills; }
    @Override public Map<String, Integer> getSkillCooldowns() { return this.skillCooldowns; }
    @Override public void setMobSkill(String skillId, int level) {
        this.mobSkills.put(skillId, level);
        syncCamouflageSyncedData();
    }
    @Override public void removeMobSkill(String skillId) {
        this.mobSkills.remove(skillId);
        syncCamouflageSyncedData();
    }
    @Override public int getCamouflageLevel() { return this.f_19804_.m_135370_(DATA_CAMOUFLAGE_LEVEL); }
    @Override public int getConcealmentLevel() { return this.f_19804_.m_135370_(DATA_CONCEALMENT_LEVEL); }
    /**
     * Skills the mob lacks are synced as level 0.
     */
    private void syncCamouflageSyncedData() {
        this.f_19804_.m_135381_(DATA_CAMOUFLAGE_LEVEL, this.mobSkills.getOrDefault("camouflage", 0));
        this.f_19804_.m_135381_(DATA_CONCEALMENT_LEVEL, this.mobSkills.getOrDefault("concealment", 0));
    }
    @Override public Set<String> getMobTitles() { return this.mobTitles; }
    @Override public int getMobSkillPoints() { return this.mobSkillPoints; }
    /**
     * Negative amounts are stored as 0.
     */
    @Override public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }
    @Override public int getUndyingBodyLastUseDay() { return this.undyingBodyLastUseDay; }
    @Override public void setUndyingBodyLastUseDay(int day) { this.undyingBodyLastUseDay = day; }
    @Override public boolean isMagicWarfareActive() { return this.magicWarfareActive; }
    @Override public void setMagicWarfareActive(boolean active) { this.magicWarfareActive = active; }
    @Override public boolean isLightAttribute() { return this.lightAttribute; }
    @Override public void setLightAttribute(boolean active) { this.lightAttribute = active; }
    @Override public boolean isDarkAttribute() { return this.darkAttribute; }
    @Override public void setDarkAttribute(boolean active) { this.darkAttribute = active; }
    @Override public boolean isHumanification() { return this.f_19804_.m_135370_(DATA_HUMANIFICATION); }
    /**
     * The dimension refresh makes the 0.6 by 1.8 humanified box take effect at once.
     */
    @Override public void setHumanification(boolean active) { this.f_19804_.m_135381_(DATA_HUMANIFICATION, active); this.m_6210_(); }
    @Override public int getTrustedValue() { return this.trustedValue; }
    /**
     * Clamped to 0..100, e.g. 90 plus 30 through addTrustedValue ends at 100 and 10 minus 30 ends
     * at 0.
     */
    @Override public void setTrustedValue(int value) { this.trustedValue = Math.max(0, Math.min(100, value)); }
    @Override public void addTrustedValue(int amount) { setTrustedValue(this.trustedValue + amount); }
    @Override public boolean isForcedContract() { return this.forcedContract; }
    @Override public void setForcedContract(boolean forced) { this.forcedContract = forced; }
    @Override public boolean canRebel() { return this.canRebel; }
    @Override public void setCanRebel(boolean canRebel) { this.canRebel = canRebel; }
    /**
     * Clamps to 1..max level of the current evolution, or 10 without one, so 0 becomes 1 and 15
     * becomes 10, then refreshes dimensions.
     */
    public void setMobLevel(int level) { Evolution evo = getCurrentEvolution(); int maxLevel = evo != null ? evo.getMaxLevel() : 10; this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(maxLevel, level))); this.m_6210_(); }
    /**
     * Writes the field and the synced copy together, then reapplies gravity and flight controllers
     * for the new evolution.
     */
    @Override public void setEvolutionId(String id) { this.evolutionId = id; this.f_19804_.m_135381_(DATA_EVOLUTION_ID, id); applyFlightProperties(); }
    @Override public void setRaceId(String id) { this.raceId = id; }
    /**
     * Parses the synced string; an empty or malformed value falls back to the field, which is null
     * unless set on this side or loaded.
     */
    @Nullable public UUID getPlayerSkinUuid() { String uuidStr = this.f_19804_.m_135370_(DATA_PLAYER_SKIN_UUID); if (uuidStr != null && !uuidStr.isEmpty()) { try { return UUID.fromString(uuidStr); } catch (IllegalArgumentException e) { return this.playerSkinUuid; } } return this.playerSkinUuid; }
    /**
     * A null UUID is synced as an empty string.
     */
    public void setPlayerSkinUuid(@Nullable UUID uuid) { this.playerSkinUuid = uuid; this.f_19804_.m_135381_(DATA_PLAYER_SKIN_UUID, uuid != null ? uuid.toString() : ""); }
    @Override public void setRawHP(int v) { this.rawHP = v; }
    @Override public void setRawMP(int v) { this.rawMP = v; }
    @Override public void setRawSPYellow(int v) { this.rawSPYellow = v; }
    @Override public void setRawSPRed(int v) { this.rawSPRed = v; }
    @Override public void setRawAttack(int v) { this.rawAttack = v; }
    @Override public void setRawDefense(int v) { this.rawDefense = v; }
    @Override public void setRawMagic(int v) { this.rawMagic = v; }
    @Override public void setRawResistance(int v) { this.rawResistance = v; }
    @Override public void setRawSpeed(int v) { this.rawSpeed = v; }
    public void setCurrentMP(int v) { this.currentMP = Math.max(0, Math.min(v, getStatMP())); }
    public void setCurrentSPYellow(int v) { this.currentSPYellow = Math.max(0, Math.min(v, getStatSPYellow())); }
    public void setCurrentSPRed(int v) { this.currentSPRed = Math.max(0, Math.min(v, getStatSPRed())); }
    @Override public void setMobSPRed(int v) { this.currentSPRed = Math.max(0, Math.min(v, getStatSPRed())); }
    @Override public int getExcessHP() { return this.excessHP; }
    /**
     * Clamped to 0..99999, e.g. adding -50 to 20 gives 0 and adding 10 to 99995 gives 99999.
     */
    @Override public void setExcessHP(int amount) { this.excessHP = Math.min(Math.max(0, amount), 99999); }
    @Override public void addExcessHP(int amount) { this.excessHP = Math.min(Math.max(0, this.excessHP + amount), 99999); }
    @Override public int getExcessMP() { return this.excessMP; }
    @Override public void setExcessMP(int amount) { this.excessMP = Math.min(Math.max(0, amount), 99999); }
    @Override public void addExcessMP(int amount) { this.excessMP = Math.min(Math.max(0, this.excessMP + amount), 99999); }
    @Override public int getExcessSPYellow() { return this.excessSPYellow; }
    @Override public void setExcessSPYellow(int amount) { this.excessSPYellow = Math.min(Math.max(0, amount), 99999); }
    @Override public void addExcessSPYellow(int amount) { this.excessSPYellow = Math.min(Math.max(0, this.excessSPYellow + amount), 99999); }
    @Override public int getExcessSPRed() { return this.excessSPRed; }
    @Override public void setExcessSPRed(int amount) { this.excessSPRed = Math.min(Math.max(0, amount), 99999); }
    @Override public void addExcessSPRed(int amount) { this.excessSPRed = Math.min(Math.max(0, this.excessSPRed + amount), 99999); }
    /**
     * Takes up to the requested amount and returns what was actually taken, e.g. asking 30 from a
     * pool of 20 returns 20 and leaves 0.
     */
    public int drainExcessMP(int amount) { int drained = Math.min(this.excessMP, amount); this.excessMP -= drained; return drained; }
    public int drainExcessSPYellow(int amount) { int drained = Math.min(this.excessSPYellow, amount); this.excessSPYellow -= drained; return drained; }
    public int drainExcessSPRed(int amount) { int drained = Math.min(this.excessSPRed, amount); this.excessSPRed -= drained; return drained; }
    /**
     * Sets the field and synced copy with no level check and no level-ups.
     */
    public void setMobExperience(int v) { this.experience = v; this.f_19804_.m_135381_(DATA_EXPERIENCE, v); }

    /**
     * Lower numbers take precedence when goals compete: floating, sitting, following the owner,
     * skill use, melee, the generic behavior goal, wandering and looking around in that order.
     * Targeting answers attacks on the owner first, then the owner's own targets, then attacks on
     * this mob.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(3, new StateAwareFollowOwnerGoal(this, 1.0, 8.0F, 2.0F, false));
        this.f_21345_.m_25352_(4, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(6, new MobBehaviorGoal(this));
        this.f_21345_.m_25352_(7, new StateAwareWanderGoal(this, 0.8));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
    }

    /**
     * Follows only when tame, not ordered to sit, without a target and in the FOLLOW or AGGRESSIVE
     * state; the follow starts beyond 8 blocks, stops within 2 and never teleports.
     */
    private static class StateAwareFollowOwnerGoal extends FollowOwnerGoal {
        private final GenericAldetoMob mob;
        StateAwareFollowOwnerGoal(GenericAldetoMob mob, double speed, float startDist, float stopDist, boolean teleport) { super(mob, speed, startDist, stopDist, teleport); this.mob = mob; }
        @Override public boolean m_8036_() { if (!mob.m_21824_() || mob.m_21827_()) return false; if (mob.m_5448_() != null) return false; LeadershipManager.SubordinateState state = LeadershipManager.getState(mob); if (state != LeadershipManager.SubordinateState.FOLLOW && state != LeadershipManager.SubordinateState.AGGRESSIVE) return false; return super.m_8036_(); }
        /**
         * The continue check drops the tame test but keeps the rest, so gaining a target or
         * leaving FOLLOW and AGGRESSIVE ends the follow midway.
         */
        @Override public boolean m_8045_() { if (mob.m_21827_()) return false; if (mob.m_5448_() != null) return false; LeadershipManager.SubordinateState state = LeadershipManager.getState(mob); if (state != LeadershipManager.SubordinateState.FOLLOW && state != LeadershipManager.SubordinateState.AGGRESSIVE) return false; return super.m_8045_(); }
    }

    /**
     * Wandering needs a tame, unseated mob with no target and a state other than STAY; in FOLLOW
     * or AGGRESSIVE it also needs an owner present within 6 blocks (36 is the squared distance),
     * so the mob strolls only near its owner. Any other state wanders freely.
     */
    private static class StateAwareWanderGoal extends WaterAvoidingRandomStrollGoal {
        private final GenericAldetoMob mob;
        private static final double OWNER_WANDER_MAX_DIST_SQR = 36.0;
        StateAwareWanderGoal(GenericAldetoMob mob, double speed) { super(mob, speed); this.mob = mob; }
        @Override public boolean m_8036_() { if (!mob.m_21824_() || mob.m_21827_()) return false; if (mob.m_5448_() != null) return false; LeadershipManager.SubordinateState state = LeadershipManager.getState(mob); if (state == LeadershipManager.SubordinateState.STAY) return false; if (state == LeadershipManager.SubordinateState.FOLLOW || state == LeadershipManager.SubordinateState.AGGRESSIVE) { LivingEntity owner = mob.m_269323_(); if (owner == null) return false; if (mob.m_20280_(owner) > OWNER_WANDER_MAX_DIST_SQR) return false; } return super.m_8036_(); }
        @Override public boolean m_8045_() { if (mob.m_21827_()) return false; if (mob.m_5448_() != null) return false; LeadershipManager.SubordinateState state = LeadershipManager.getState(mob); if (state == LeadershipManager.SubordinateState.STAY) return false; if (state == LeadershipManager.SubordinateState.FOLLOW || state == LeadershipManager.SubordinateState.AGGRESSIVE) { LivingEntity owner = mob.m_269323_(); if (owner == null) return false; if (mob.m_20280_(owner) > OWNER_WANDER_MAX_DIST_SQR) return false; } return super.m_8045_(); }
    }

    /**
     * tickHeroCombatBoost runs on both sides; cooldowns, regen, the attack timer, magic warfare
     * and segment upkeep run only on the server.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        tickHeroCombatBoost();
        if (!m_9236_().f_46443_) {
            // Cooldowns stop at 0 and stay in the map.
            for (var e : skillCooldowns.entrySet()) if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            AldetoMobGrowthHelper.tickRegen(this);
            // When the countdown hits 0 the synced flag returns to idle, which stops the attack
            // controller on clients.
            if (this.attackAnimationTicks > 0) { this.attackAnimationTicks--; if (this.attackAnimationTicks == 0) { this.f_19804_.m_135381_(DATA_ANIMATION, ANIM_IDLE); } }
            // Every 20 ticks magic warfare costs 2 plus its skill level, with a missing level
            // counted as 1: cost 3 at level 1, 6 at level 4. When MP cannot cover the cost the
            // effect switches off.
            if (this.magicWarfareActive && this.f_19797_ % 20 == 0) { int skillLevel = mobSkills.getOrDefault("magic_warfare", 1); int mpCost = 2 + skillLevel; if (!consumeMobMP(mpCost)) { this.magicWarfareActive = false; } }
            // Segment upkeep waits until after the first tick and is skipped while humanified. The
            // first segment is looked up by entity id; if there is none, or it is dead or not a
            // body segment, a whole new chain is spawned.
            if (!isHumanification() && segmentCount > 0 && f_19797_ > 1) {
                boolean needsBody = true;
                if (multipartChildId != -1) {
                    Entity child = m_9236_().m_6815_(multipartChildId);
                    if (child instanceof MultipartMonsterBody body && body.m_6084_()) needsBody = false;
                }
                if (needsBody) spawnBodySegments();
            }
        }
    }

    /**
     * Runs when synced values arrive; a new level or evolution triggers a size refresh, since the
     * evolution picks the bounding box.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_LEVEL.equals(key) || DATA_EVOLUTION_ID.equals(key)) this.m_6210_();
    }

    public int getSegmentCount() { return segmentCount; }
    public void setSegmentCount(int count) { this.segmentCount = count; }

    /**
     * Spawns the evolution's configured chain behind the head, linking each segment to its parent
     * by UUID and the first one also by entity id. Returns when there is no config or its count is
     * 0 or less, and stops early if the factory returns null. Example with head width 2 and 3
     * segments: segment 0 sits 1 block behind the head, segment 1 its back offset behind segment
     * 0, and segment 2 is the tail.
     */
    private void spawnBodySegments() {
        MultipartConfig.Entry config = MultipartConfig.get(this.evolutionId);
        if (config == null) return;

        int totalSegments = config.segmentCount;
        if(totalSegments <= 0) return;

        MultipartMonsterBody currentParent = null;
        // Unit vector from the head's pitch and yaw, flipped to point backwards; every segment is
        // placed along this one line.
        Vec3 spawnDirection = Vec3.m_82498_(this.m_146909_(), this.m_146908_()).m_82490_(-1.0);

        for (int i = 0; i < totalSegments; i++) {
            boolean isTail = (i == totalSegments - 1);
            MultipartMonsterBody bodySegment = config.bodyFactory.apply(m_9236_(), isTail);
            if(bodySegment == null) break;

            // The first segment sits half the head's width back; each later one sits its parent's
            // back offset behind that parent.
            double offsetDist = currentParent == null ? this.m_20205_() / 2.0 : currentParent.getBackOffset();
            Vec3 parentPos = (currentParent == null) ? m_20182_() : currentParent.m_20182_();
            Vec3 spawnPos = parentPos.m_82549_(spawnDirection.m_82490_(offsetDist));

            bodySegment.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, this.m_146908_(), this.m_146909_());
            bodySegment.setHeadUUID(this.m_20148_());
            bodySegment.setBodyIndex(i);
            bodySegment.setEndSegment(isTail);

            // Only the first segment is recorded on the head; deeper links are stored on each
            // parent segment.
            if(currentParent == null) {
                this.multipartChildUUID = bodySegment.m_20148_();
                this.multipartChildId = bodySegment.m_19879_();
                bodySegment.setParentUUID(this.m_20148_());
            } else {
                currentParent.setChildUUID(bodySegment.m_20148_());
                currentParent.setChildId(bodySegment.m_19879_());
                bodySegment.setParentUUID(currentParent.m_20148_());
            }
            // Each segment is added after its links and position are set, so it enters the level
            // already attached.
            m_9236_().m_7967_(bodySegment);
            currentParent = bodySegment;
        }
        this.multipartHeadUUID = this.m_20148_();
    }

    /**
     * Walks the chain from the head by UUID in this mob's dimension and broadcasts entity event 2
     * for each segment, stopping at the first one that is missing, dead or not a body segment.
     * Nothing happens on clients or before a first segment is recorded.
     */
    private void cascadeHurtAnimation() {
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel)) return;

        if (multipartChildUUID == null) return;

        Optional<UUID> nextChildUUID = Optional.ofNullable(multipartChildUUID);

        while (nextChildUUID.isPresent()) {
            Entity child = m_9236_().m_7654_().m_129880_(m_9236_().m_46472_()).m_8791_(nextChildUUID.get());
            if (!(child instanceof MultipartMonsterBody body) || !body.m_6084_()) break;
            m_9236_().m_7605_(body, (byte) 2);
            // The next link comes from the segment's own child UUID; an empty value ends the walk.
            nextChildUUID = body.getChildUUID();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only heads with segments echo the hit, and they do so before the damage is processed, so
        // the chain is notified even when the hit is then cancelled.
        if (!m_9236_().f_46443_ && this.segmentCount > 0) cascadeHurtAnimation();
        return super.m_6469_(source, amount);
    }

    /**
     * Raises the level by one through setMobLevel, adds the race growth delta to the raw stats
     * (nothing when the delta is null), stores the level in persistent data and reapplies
     * attributes from the new stats.
     */
    private void levelUp() {
        int newLevel = getMobLevel() + 1;
        setMobLevel(newLevel);
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        if (delta != null) { this.rawHP += delta.hp(); this.rawMP += delta.mp(); this.rawSPYellow += delta.spY(); this.rawSPRed += delta.spR(); this.rawAttack += delta.atk(); this.rawDefense += delta.def(); this.rawMagic += delta.mag(); this.rawResistance += delta.res(); this.rawSpeed += delta.spd(); }
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    /**
     * Only the owner, sneaking, on the server toggles sitting and gets a success result without
     * the superclass running; every other case goes to the superclass.
     */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_) return super.m_6071_(player, hand);
        if (!this.m_21824_()) return super.m_6071_(player, hand);
        if (!this.m_21830_(player)) return super.m_6071_(player, hand);
        if (player.m_6144_()) { this.m_21839_(!this.m_21827_()); return InteractionResult.m_19078_(this.m_9236_().f_46443_); }
        return super.m_6071_(player, hand);
    }

    /**
     * No offspring and no food item, so this mob cannot be bred.
     */
    @Nullable @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) { return null; }
    @Override public boolean m_6898_(ItemStack stack) { return false; }

    /**
     * The movement controller blends over 10 ticks and the attack controller over 2, so attack
     * clips cut in almost at once.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 10, this::movementPredicate));
        controllers.add(new AnimationController<>(this, "attack", 2, this::attackPredicate));
    }

    /**
     * First matching state wins: sitting, then water or lava, then airborne flight for flying
     * evolutions (moving or hovering), then walking, else idle.
     */
    private PlayState movementPredicate(AnimationState<?> state) {
        if (this.m_21825_()) { state.getController().setAnimation(SIT); return PlayState.CONTINUE; }
        if (this.m_20069_() || this.m_20077_()) { state.getController().setAnimation(SWIM); return PlayState.CONTINUE; }
        Evolution evo = getCurrentEvolution();
        if (evo != null && evo.canFly() && !this.m_20096_()) {
            if (state.isMoving()) { state.getController().setAnimation(FLIGHT); }
            else { state.getController().setAnimation(FLIGHT_IDLE); }
            return PlayState.CONTINUE;
        }
        if (state.isMoving()) { state.getController().setAnimation(WALK); return PlayState.CONTINUE; }
        state.getController().setAnimation(IDLE);
        return PlayState.CONTINUE;
    }

    /**
     * Plays while the local countdown or the synced flag is positive; the countdown only falls in
     * the server tick, so on clients the synced flag returning to idle is what ends the clip.
     */
    private PlayState attackPredicate(AnimationState<?> state) {
        if (this.attackAnimationTicks > 0 || this.f_19804_.m_135370_(DATA_ANIMATION) > 0) { state.getController().setAnimation(currentAttackAnimation); return PlayState.CONTINUE; }
        return PlayState.STOP;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
    /**
     * Animation time follows the entity's tick count.
     */
    @Override public double getTick(Object animatable) { return this.f_19797_; }

    /**
     * Looks up the clip for this skill and mode; with no match it plays attack.swing for 20 ticks.
     * Either way the synced flag is set to 1 so clients start the attack controller.
     */
    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        AnimationEntry entry = resolveAnimation(skillId, modeIndex);
        if (entry != null) { this.attackAnimationTicks = entry.duration; this.f_19804_.m_135381_(DATA_ANIMATION, 1); this.currentAttackAnimation = entry.animation; }
        else { this.attackAnimationTicks = ATTACK_ANIMATION_DURATION; this.f_19804_.m_135381_(DATA_ANIMATION, 1); this.currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing"); }
    }

    /**
     * Changes how long the current clip runs without changing which clip plays.
     */
    public void setAttackAnimationDuration(int duration) { this.attackAnimationTicks = duration; this.f_19804_.m_135381_(DATA_ANIMATION, 1); }

    /**
     * Level is saved from synced data and experience from the field; cooldowns are saved only
     * while above 0, the skin UUID only when set and SegmentCount only when positive.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("MobLevel", getMobLevel());
        tag.m_128359_("EvolutionId", evolutionId);
        tag.m_128359_("RaceId", raceId);
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("ExcessHP", excessHP);
        tag.m_128405_("ExcessMP", excessMP);
        tag.m_128405_("ExcessSPYellow", excessSPYellow);
        tag.m_128405_("ExcessSPRed", excessSPRed);
        tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        // Skills go out as a list of id and level compounds and titles as a list of strings, which
        // load reads back as list types 10 and 8.
        ListTag skillsTag = new ListTag();
        for (var entry : mobSkills.entrySet()) { CompoundTag skillTag = new CompoundTag(); skillTag.m_128359_("id", entry.getKey()); skillTag.m_128405_("level", entry.getValue()); skillsTag.add(skillTag); }
        tag.m_128365_("MobSkills", skillsTag);
        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
        ListTag cooldownsTag = new ListTag();
        for (var entry : skillCooldowns.entrySet()) if (entry.getValue() > 0) { CompoundTag cdTag = new CompoundTag(); cdTag.m_128359_("id", entry.getKey()); cdTag.m_128405_("ticks", entry.getValue()); cooldownsTag.add(cdTag); }
        tag.m_128365_("SkillCooldowns", cooldownsTag);
        tag.m_128379_("MagicWarfareActive", magicWarfareActive);
        tag.m_128379_("LightAttribute", lightAttribute);
        tag.m_128379_("DarkAttribute", darkAttribute);
        // Humanification is saved from its synced value, the only place it is kept.
        tag.m_128379_("Humanification", f_19804_.m_135370_(DATA_HUMANIFICATION));
        tag.m_128405_("TrustedValue", trustedValue);
        tag.m_128379_("ForcedContract", forcedContract);
        tag.m_128379_("CanRebel", canRebel);
        if (playerSkinUuid != null) tag.m_128362_("PlayerSkinUuid", playerSkinUuid);
        if (segmentCount > 0) tag.m_128405_("SegmentCount", segmentCount);
    }

    /**
     * Order matters: evolution is restored before level so the clamp uses that evolution's max,
     * and stats and skills come before the current pools so their caps read restored values.
     * Missing int and boolean keys read as 0 and false.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Race id is read first and becomes empty when absent.
        this.raceId = tag.m_128441_("RaceId") ? tag.m_128461_("RaceId") : "";
        if (tag.m_128441_("EvolutionId")) setEvolutionId(tag.m_128461_("EvolutionId"));
        if (tag.m_128441_("MobLevel")) setMobLevel(tag.m_128451_("MobLevel"));
        this.experience = tag.m_128451_("Experience");
        this.f_19804_.m_135381_(DATA_EXPERIENCE, experience);
        // Raw stats are restored only when RawHP is present; otherwise the defaults stay.
        if (tag.m_128441_("RawHP")) { this.rawHP = tag.m_128451_("RawHP"); this.rawMP = tag.m_128451_("RawMP"); this.rawSPYellow = tag.m_128451_("RawSPYellow"); this.rawSPRed = tag.m_128451_("RawSPRed"); this.rawAttack = tag.m_128451_("RawAttack"); this.rawDefense = tag.m_128451_("RawDefense"); this.rawMagic = tag.m_128451_("RawMagic"); this.rawResistance = tag.m_128451_("RawResistance"); this.rawSpeed = tag.m_128451_("RawSpeed"); }
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");
        // The skill map is cleared and replaced only when the key exists, whereas titles and
        // cooldowns are always cleared before reading.
        if (tag.m_128441_("MobSkills")) { mobSkills.clear(); ListTag skillsTag = tag.m_128437_("MobSkills", 10); for (int i = 0; i < skillsTag.size(); i++) { CompoundTag skillTag = skillsTag.m_128728_(i); mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level")); } syncCamouflageSyncedData(); }
        mobTitles.clear();
        if (tag.m_128441_("MobTitles")) { ListTag titlesTag = tag.m_128437_("MobTitles", 8); for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i)); }
        // A missing pool loads full, e.g. no CurrentMP gives getStatMP(); a saved value is only
        // capped from above.
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getStatMP()) : getStatMP();
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getStatSPYellow()) : getStatSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getStatSPRed()) : getStatSPRed();
        this.excessHP = tag.m_128451_("ExcessHP"); this.excessMP = tag.m_128451_("ExcessMP"); this.excessSPYellow = tag.m_128451_("ExcessSPYellow"); this.excessSPRed = tag.m_128451_("ExcessSPRed");
        skillCooldowns.clear();
        if (tag.m_128441_("SkillCooldowns")) { ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10); for (int i = 0; i < cooldownsTag.size(); i++) { CompoundTag cdTag = cooldownsTag.m_128728_(i); skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks")); } }
        this.magicWarfareActive = tag.m_128471_("MagicWarfareActive");
        this.lightAttribute = tag.m_128471_("LightAttribute"); this.darkAttribute = tag.m_128471_("DarkAttribute");
        this.f_19804_.m_135381_(DATA_HUMANIFICATION, tag.m_128471_("Humanification"));
        this.trustedValue = tag.m_128451_("TrustedValue");
        this.forcedContract = tag.m_128471_("ForcedContract");
        this.canRebel = tag.m_128471_("CanRebel");
        // The skin UUID goes into both the field and the synced string.
        if (tag.m_128403_("PlayerSkinUuid")) { this.playerSkinUuid = tag.m_128342_("PlayerSkinUuid"); this.f_19804_.m_135381_(DATA_PLAYER_SKIN_UUID, this.playerSkinUuid.toString()); }
        this.segmentCount = tag.m_128441_("SegmentCount") ? tag.m_128451_("SegmentCount") : 0;
        // Bee evolutions get the flying move control again here, after setEvolutionId above has
        // already applied flight settings.
        if (isBeeEvolution()) this.f_21342_ = new Finjicote.FlyingMoveControl(this);
        // Skills are validated and attributes applied only after everything is restored; then
        // level, evolution and race are copied into persistent data under the Kumo keys and the
        // size is refreshed.
        AldetoMobGrowthHelper.validateMobSkills(this);
        AldetoMobGrowthHelper.applyAttributes(this);
        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", evolutionId);
        this.getPersistentData().m_128359_("KumoRace", raceId);
        this.m_6210_();
    }
}
