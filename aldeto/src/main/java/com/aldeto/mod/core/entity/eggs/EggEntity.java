/*
 * Models an egg mob that counts server updates and, on reaching HATCH_TIME, turns into the monster
 * of its EggType. The counter is mirrored into synced data so the animation predicate can switch
 * from idle to shake near the end. Hatching creates the hatch type, places it on the egg, runs
 * natural spawn finalization, zeroes skill points and forces level 1 for the two known monster
 * classes. It then adds that monster, or, when an owner UUID is set, a GenericAldetoMob built from
 * it, and removes the egg. As an AldetoMob the egg stays at level 1 and refuses MP and SP
 * spending, and it saves its type, timer, three raw stats and owner.
 */
package com.aldeto.mod.core.entity.eggs;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.earthdragon.ElroeKolift;
import com.aldeto.mod.core.entity.spiders.SmallLesserTaratect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Egg entity. When the hatch timer expires, the egg hatches into the monster of its
 * {@link EggType}; if the egg has an owner, the hatched monster is tamed to that owner.
 */
public class EggEntity extends Monster implements GeoEntity, AldetoMob {

    /**
     * Four synced ints: the type ordinal, the hatch progress mirror, and the camouflage and
     * concealment levels copied from the skill map.
     */
    private static final EntityDataAccessor<Integer> DATA_EGG_TYPE =
            SynchedEntityData.m_135353_(EggEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HATCH_PROGRESS =
            SynchedEntityData.m_135353_(EggEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CAMOUFLAGE_LEVEL =
            SynchedEntityData.m_135353_(EggEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CONCEALMENT_LEVEL =
            SynchedEntityData.m_135353_(EggEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Compared with >=, so a loaded egg whose saved timer is already past this value hatches on
     * its next server update.
     */
    private static final int HATCH_TIME = 3600; // 3 minutes (3600 ticks)
    private static final int SHAKE_START = 3580; // Last 20 ticks before hatching

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation SHAKE = RawAnimation.begin().thenLoop("shake.shake");

    /**
     * Server-side counter; only its copy in DATA_HATCH_PROGRESS reaches the client.
     */
    private int hatchTimer;

    // AldetoMob stat/system fields
    private int rawHP = 100;
    /**
     * Defaults for an egg with no type set; setEggType and loading replace HP, defense and
     * resistance, while the other stats keep these values.
     */
    private int rawMP = 0;
    private int rawSPYellow = 0;
    private int rawSPRed = 0;
    private int rawAttack = 0;
    private int rawDefense = 20;
    private int rawMagic = 0;
    private int rawResistance = 20;
    private int rawSpeed = 0;
    /**
     * Current MP and SP change only through the setters below, which clamp at 0.
     */
    private int currentMP = 0;
    private int currentSPYellow = 0;
    private int currentSPRed = 0;
    /**
     * Grows through addMobExperience but never raises the level, since getMobLevel is fixed at 1.
     */
    private int experience = 0;
    /**
     * Changes made through setMobSkill and removeMobSkill also refresh the synced camouflage and
     * concealment keys.
     */
    private final Map<String, Integer> mobSkills = new HashMap<>();
    private final Map<String, Integer> skillCooldowns = new HashMap<>();
    private float mpRegenAccum = 0f;
    private int ticksSinceLastAction = 0;
    private final Set<String> mobTitles = new HashSet<>();
    private int mobSkillPoints = 0;
    /**
     * Passed on to the hatched monster; null means it is added untamed.
     */
    @Nullable private UUID ownerUUID = null;

    public EggEntity(EntityType<? extends EggEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0; // drops no experience
    }

    @Override
    protected void m_8099_() {
        // Minimal goals — just look around.
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        // No movement goals are added, so the egg only turns to look.
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    /**
     * The first attribute is the one setEggType later sets to the type's HP; the other three are
     * zero.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 0.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // All four keys start at 0, so an egg that is never given a type reads as the first
        // EggType.
        this.f_19804_.m_135372_(DATA_EGG_TYPE, 0);
        this.f_19804_.m_135372_(DATA_HATCH_PROGRESS, 0);
        this.f_19804_.m_135372_(DATA_CAMOUFLAGE_LEVEL, 0);
        this.f_19804_.m_135372_(DATA_CONCEALMENT_LEVEL, 0);
    }

    public EggType getEggType() {
        // The modulo keeps a stored ordinal inside the enum; with 4 types, for example, a stored 5
        // reads as index 1.
        return EggType.values()[this.f_19804_.m_135370_(DATA_EGG_TYPE) % EggType.values().length];
    }

    public void setEggType(EggType type) {
        // The ordinal goes into synced data so clients can read the type.
        this.f_19804_.m_135381_(DATA_EGG_TYPE, type.ordinal());
        // Stats change only on the server: HP, defense and resistance come from the type, the
        // attribute base is set to the type's HP, and health is filled to that value.
        if (!this.m_9236_().f_46443_) {
            this.rawHP = type.getHp();
            this.rawDefense = type.getDefense();
            this.rawResistance = type.getResistance();
            this.m_21051_(Attributes.f_22276_).m_22100_(type.getHp());
            this.m_21153_(type.getHp());
        }
    }

    public int getHatchProgress() {
        // Mirror of hatchTimer, read by the animation predicate on either side.
        return this.f_19804_.m_135370_(DATA_HATCH_PROGRESS);
    }

    @Override
    public void m_8107_() {
        // The parent update runs first; counting and hatching then happen only on the server.
        super.m_8107_();

        if (!this.m_9236_().f_46443_) {
            // The counter starts at 0, so a new egg hatches on its 3600th server update; its value
            // is published on every update.
            this.hatchTimer++;
            this.f_19804_.m_135381_(DATA_HATCH_PROGRESS, this.hatchTimer);

            if (this.hatchTimer >= HATCH_TIME) {
                hatch();
            }
        }
    }

    private void hatch() {
        // Spawning needs a ServerLevel; if the level is not one, nothing spawns and no sound
        // plays, but the egg is still removed at the end.
        if (this.m_9236_() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel) this.m_9236_();
            EggType type = getEggType();

            // Creates an entity from the type's hatch EntityType without adding it to the world
            // yet.
            Mob mob = (Mob) type.getHatchType().m_20615_(this.m_9236_());
            if (mob != null) {
                // Takes the egg's position and both rotation angles.
                mob.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), this.m_146909_());
                // Natural spawn finalization runs first, so an ElroeKolift, for example, rolls a
                // random level, loads its skills and adds its title; the reset that follows then
                // forces level 1 and reapplies level-1 stats.
                mob.m_6518_(level, this.m_9236_().m_6436_(this.m_20183_()), MobSpawnType.NATURAL, null, null);

                // Reset skill points to 0 for newly hatched monsters
                if (mob instanceof AldetoMob) {
                    ((AldetoMob) mob).setMobSkillPoints(0);
                    // Set initial level to 1
                    if (mob instanceof SmallLesserTaratect) {
                        ((SmallLesserTaratect) mob).setMobLevel(1);
                        ((SmallLesserTaratect) mob).applyLevelStats(1);
                    } else if (mob instanceof ElroeKolift) {
                        ((ElroeKolift) mob).setKoliftLevel(1);
                        ((ElroeKolift) mob).applyLevelStats(1);
                    }
                }

                // Tame the hatched monster if egg has an owner
                if (ownerUUID != null && mob instanceof AldetoMob) {
                    // Looks up the owner by UUID in this level and passes the result to the
                    // wrapper's creation.
                    Player owner = this.m_9236_().m_46003_(ownerUUID);
                    // Built after the skill point and level reset, so it sees the level-1 state.
                    GenericAldetoMob genericMob = GenericAldetoMob.fromExisting(
                            (AldetoMob) mob, owner, this.m_9236_());
                    // The wrapper gets the same placement as the hatched mob.
                    genericMob.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), this.m_146909_());
                    mob.m_146870_(); // Remove the original mob after stats are transferred
                    // In this branch only the wrapper is added to the world; the hatched mob never
                    // is.
                    this.m_9236_().m_7967_(genericMob);
                } else {
                    // Untamed path: the finalized mob itself is added.
                    this.m_9236_().m_7967_(mob);
                }
            }

            // Play a hatching sound
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11983_,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
        }

        // Remove the egg
        this.m_146870_();
    }

    // ==================== AldetoMob defaults (eggs don't level) ====================

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to these two damage sources
        return source == this.m_269291_().m_268989_() || source == this.m_269291_().m_269063_();
    }

    /**
     * Fixed at 1, so accumulated experience never raises the level.
     */
    @Override
    public int getMobLevel() { return 1; }

    /**
     * Prefixes the type id with egg_, so a type id of x yields egg_x.
     */
    @Override
    public String getMobEvolutionId() { return "egg_" + getEggType().getId(); }

    @Override
    public String getMobRaceId() { return "egg"; }

    /**
     * Returns itself so callers holding the interface can reach entity methods.
     */
    @Override
    public LivingEntity asEntity() { return this; }

    @Override public int getRawHP() { return rawHP; }
    @Override public int getRawMP() { return rawMP; }
    @Override public int getRawSPYellow() { return rawSPYellow; }
    @Override public int getRawSPRed() { return rawSPRed; }
    @Override public int getRawAttack() { return rawAttack; }
    @Override public int getRawDefense() { return rawDefense; }
    @Override public int getRawMagic() { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed() { return rawSpeed; }
    @Override public int getCurrentMP() { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed() { return currentSPRed; }
    /**
     * Negative amounts clamp to 0: setMobMP(-5) stores 0.
     */
    @Override public void setMobMP(int amount) { this.currentMP = Math.max(0, amount); }
    @Override public void setMobSPYellow(int amount) { this.currentSPYellow = Math.max(0, amount); }
    /**
     * Both report failure without changing MP or SP, so an egg can never pay a skill cost.
     */
    @Override public boolean consumeMobMP(int amount) { return false; }
    @Override public boolean consumeMobSP(int amount) { return false; }
    @Override public int getMobExperience() { return experience; }
    /**
     * Unreachable in effect, and the level stays at 1 regardless.
     */
    @Override public int getMobRequiredExp() { return 999999; }
    @Override public void addMobExperience(int amount) { this.experience += amount; }
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }
    /**
     * Subtracts whole points from the fractional accumulator.
     */
    @Override public void drainMpRegenAccumulator(int amount) { this.mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { this.ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }
    /**
     * The live maps are returned; changes made directly through them skip the camouflage and
     * concealment sync.
     */
    @Override public Map<String, Integer> getMobSkills() { return mobSkills; }
    @Override public Map<String, Integer> getSkillCooldowns() { return skillCooldowns; }
    @Override public void setMobSkill(String skillId, int level) {
        this.mobSkills.put(skillId, level);
        // Keeps the synced camouflage and concealment levels in step with the map after every
        // change.
        syncCamouflageSyncedData();
    }
    @Override public void removeMobSkill(String skillId) {
        this.mobSkills.remove(skillId);
        syncCamouflageSyncedData();
    }
    /**
     * Read from synced data so clients see these values too.
     */
    @Override public int getCamouflageLevel() { return this.f_19804_.m_135370_(DATA_CAMOUFLAGE_LEVEL); }
    @Override public int getConcealmentLevel() { return this.f_19804_.m_135370_(DATA_CONCEALMENT_LEVEL); }
    private void syncCamouflageSyncedData() {
        // A missing skill syncs as 0.
        this.f_19804_.m_135381_(DATA_CAMOUFLAGE_LEVEL, mobSkills.getOrDefault("camouflage", 0));
        this.f_19804_.m_135381_(DATA_CONCEALMENT_LEVEL, mobSkills.getOrDefault("concealment", 0));
    }
    /**
     * Returns the live title set, so callers' additions stay on this egg.
     */
    @Override public Set<String> getMobTitles() { return mobTitles; }
    @Override public int getMobSkillPoints() { return mobSkillPoints; }
    @Override public void setMobSkillPoints(int amount) { this.mobSkillPoints = amount; }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }
    /**
     * Must be set before hatching for the monster to be tamed; it is also saved with the egg.
     */
    public void setOwnerUUID(@Nullable UUID uuid) { this.ownerUUID = uuid; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The type is saved by its string id and restored through EggType.byId, so saved eggs do
        // not depend on enum order.
        tag.m_128359_("EggType", getEggType().getId());
        tag.m_128405_("HatchTimer", this.hatchTimer);
        // Only HP, defense and resistance among the raw stats are saved; the others return to
        // their initializers on load.
        tag.m_128405_("RawHP", this.rawHP);
        tag.m_128405_("RawDefense", this.rawDefense);
        tag.m_128405_("RawResistance", this.rawResistance);
        // Written only when an owner exists, matching the conditional read on load.
        if (ownerUUID != null) tag.m_128362_("OwnerUUID", ownerUUID);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("EggType")) {
            // This runs before the raw stats are read below, so saved values override the type's
            // defaults; the saved health, which setEggType fills to full, is set again after it.
            setEggType(EggType.byId(tag.m_128461_("EggType")));
            if (tag.m_128441_("Health")) this.m_21153_(tag.m_128457_("Health"));
        }
        // The timer resumes from the saved count, so hatch progress survives a reload.
        this.hatchTimer = tag.m_128451_("HatchTimer");
        // Each raw stat keeps its current value (the type default or the initializer) when its key
        // is absent.
        this.rawHP = tag.m_128441_("RawHP") ? tag.m_128451_("RawHP") : this.rawHP;
        this.rawDefense = tag.m_128441_("RawDefense") ? tag.m_128451_("RawDefense") : this.rawDefense;
        this.rawResistance = tag.m_128441_("RawResistance") ? tag.m_128451_("RawResistance") : this.rawResistance;
        // The owner stays null when no UUID was saved.
        if (tag.m_128403_("OwnerUUID")) ownerUUID = tag.m_128342_("OwnerUUID");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 10-tick transition between idle and shake.
        controllers.add(new AnimationController<>(this, "controller", 10, this::predicate));
    }

    private PlayState predicate(AnimationState<EggEntity> state) {
        // Reads the synced progress, since the hatch timer only advances on the server.
        if (this.getHatchProgress() >= SHAKE_START) {
            // Progress of 3590, for example, is at or above 3580, so the shake loop plays until
            // the egg hatches.
            return state.setAndContinue(SHAKE);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single per-instance cache that GeckoLib uses for this egg's animation state.
        return this.cache;
    }
}
