/*
 * Implements a human mob that keeps its own level, nine raw stats, an MP pool and two SP pools,
 * skills, cooldowns, skill points and titles, and exposes them through the AldetoMob interface for
 * shared growth and skill code. A new human rolls a level from 1 to 25, either in the spawn hook
 * or in create, and then runs applyLevelStats, randomizeSkillPoints and assignRandomSkills in that
 * order. Each experience gain can run levelUp, which adds a growth delta through
 * AldetoMobGrowthHelper and reapplies attributes. Save and load round-trip these fields through
 * NBT, and load rebuilds stats from the level when the raw stats are absent. Each server tick
 * counts cooldowns down and hands resource regeneration to the helper.
 */
package com.aldeto.mod.core.entity.humans;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.human.HumanStats;
import com.aldeto.mod.data.MobRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class HumanEntity extends PathfinderMob implements AldetoMob {

    /**
     * Level, skin variant and sex live in synced entity data instead of plain fields, so they
     * travel with the entity's data tracker. Their defaults are registered in m_8097_.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SKIN_VARIANT = SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_FEMALE = SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Hard level cap. Spawning rolls 1..25, and addMobExperience stops raising the level once it
     * reaches this value.
     */
    private static final int MAX_LEVEL = 25;
    /**
     * Each level adds 50 to the skill-point potential before the random 10–100% share is taken.
     * For example, level 25 gives 1250 potential points.
     */
    private static final int SKILL_POINTS_PER_LEVEL = 50;
    /**
     * Only randomizeSkillPoints applies this cap. setMobSkillPoints clamps at zero only.
     */
    private static final int MAX_SKILL_POINTS = 1000;

    // 인간 이름 목록 (63개)
    private static final List<String> HUMAN_NAMES = List.of(
        "Aiden", "Aria", "Ashton", "Bella", "Blake", "Brielle", "Caleb", "Camilla", "Carter", "Chloe",
        "Damon", "Elena", "Ethan", "Freya", "Gavin", "Hannah", "Hugo", "Iris", "Jasper", "Kira",
        "Liam", "Mia", "Noah", "Olivia", "Owen", "Quinn", "Riley", "Sage", "Theo", "Violet",
        "Xander", "Zara", "Felix", "Luna", "Atlas", "Nova", "Kai", "Aurora", "Dante", "Selene",
        "Raven", "Orion", "Lyra", "Caspian", "Elara", "Theron", "Isolade", "Rowan", "Bram", "Ingrid",
        "Gareth", "Moira", "Alaric", "Seraphina", "Dorian", "Elowen", "Magnus", "Talia", "Roland", "Leander",
        "Rosalind", "Benedict", "Callista"
    );

    // ── 인스턴스 변수 ──────────────────────────────────────────────────────

    private int rawHP, rawMP, rawSPYellow, rawSPRed;
    private int rawAttack, rawDefense;
    private int rawMagic, rawResistance;
    private int rawSpeed;
    /**
     * Current pools. The setters and load clamp them to their maxima, and the consume methods
     * refuse a spend rather than go below the amount held.
     */
    private int currentMP, currentSPYellow, currentSPRed;
    private int experience = 0;
    /**
     * Fractional MP regeneration carried between ticks. The drain method subtracts whole points
     * once they have been granted.
     */
    private float mpRegenAccum = 0;
    private int ticksSinceLastAction = 0;
    /**
     * Maps a skill id to its skill level. Spawning fills it with levels 1..10, and load replaces
     * it when a Skills tag exists.
     */
    private Map<String, Integer> skills = new HashMap<>();
    /**
     * Maps a skill id to its remaining ticks. Each server tick decrements positive entries by one,
     * and save leaves out entries that have reached zero.
     */
    private Map<String, Integer> skillCooldowns = new HashMap<>();
    private int mobSkillPoints = 0;
    private Set<String> mobTitles = new HashSet<>();

    public HumanEntity(EntityType<? extends HumanEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    @Override public int getMobLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }
    @Override public String getMobEvolutionId() { return "human"; }
    @Override public String getMobRaceId() { return "human"; }
    @Override public int getRawHP() { return rawHP; }
    @Override public int getRawMP() { return rawMP; }
    @Override public int getRawSPYellow() { return rawSPYellow; }
    @Override public int getRawSPRed() { return rawSPRed; }
    @Override public int getRawAttack() { return rawAttack; }
    @Override public int getRawDefense() { return rawDefense; }
    @Override public int getRawMagic() { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed() { return rawSpeed; }
    @Override public Map<String, Integer> getMobSkills() { return skills; }
    @Override public Map<String, Integer> getSkillCooldowns() { return skillCooldowns; }
    @Override public void setMobSkill(String skillId, int level) { skills.put(skillId, level); }
    @Override public void removeMobSkill(String skillId) { skills.remove(skillId); }
    @Override public int getCurrentMP() { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed() { return currentSPRed; }
    /**
     * Clamps into 0..getMaxMP(). With a maximum of 80, a request of 120 stores 80 and a request of
     * −5 stores 0.
     */
    @Override public void setMobMP(int amount) { currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    @Override public void setMobSPYellow(int amount) { currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }
    /**
     * Returns false and leaves MP untouched when the pool is short, so a caller can test and spend
     * in one call.
     */
    @Override public boolean consumeMobMP(int amount) {
        if (currentMP < amount) return false;
        currentMP -= amount;
        return true;
    }
    /**
     * Spends only the yellow SP pool. Red SP has no consume path in this class.
     */
    @Override public boolean consumeMobSP(int amount) {
        if (currentSPYellow < amount) return false;
        currentSPYellow -= amount;
        return true;
    }
    @Override public int getMobExperience() { return experience; }
    @Override public int getMobRequiredExp() { return AldetoMobGrowthHelper.getRequiredExp(this); }
    /**
     * Gains are ignored at MAX_LEVEL. Otherwise leftover experience rolls over across several
     * level-ups, and the requirement is re-read after each one because the level has changed. If
     * the needs were 100 and then 120, a gain of 250 gives two levels with 30 left. Experience
     * left over when the loop reaches 25 stays stored.
     */
    @Override public void addMobExperience(int amount) {
        if (getMobLevel() >= MAX_LEVEL) return;
        experience += amount;
        int required = getMobRequiredExp();
        while (experience >= required && getMobLevel() < MAX_LEVEL) {
            experience -= required;
            levelUp();
            required = getMobRequiredExp();
        }
    }
    /**
     * The regeneration accumulator is read, grown and drained by outside code. This class only
     * stores it and saves it.
     */
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    @Override public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }
    @Override public Set<String> getMobTitles() { return mobTitles; }
    @Override public int getMobSkillPoints() { return mobSkillPoints; }
    /**
     * Negative amounts become 0. This setter applies no upper cap.
     */
    @Override public void setMobSkillPoints(int amount) { mobSkillPoints = Math.max(0, amount); }
    @Override
    public net.minecraft.world.entity.LivingEntity asEntity() { return this; }

    // ── 최대 자원 getter ──────────────────────────────────────────────────

    public int getMaxMP() { return applyMPBoost(getStatMP()); }
    public int getMaxSPYellow() { return applySPYellowBoost(getStatSPYellow()); }
    public int getMaxSPRed() { return applySPRedBoost(getStatSPRed()); }

    // ── HumanEntity 고유 ──────────────────────────────────────────────────

    public int getSkinVariant() { return this.f_19804_.m_135370_(DATA_SKIN_VARIANT); }
    public void setSkinVariant(int variant) { this.f_19804_.m_135381_(DATA_SKIN_VARIANT, variant); }
    public boolean isFemale() { return this.f_19804_.m_135370_(DATA_FEMALE); }
    public void setFemale(boolean female) { this.f_19804_.m_135381_(DATA_FEMALE, female); }

    /**
     * Kept private so that, within this class, the level only changes in the spawn hook, create,
     * levelUp and load, all of which also set up stats.
     */
    private void setHumanLevel(int level) { this.f_19804_.m_135381_(DATA_LEVEL, level); }

    /**
     * Raises the level by one and adds the helper's stat delta, or nothing when the helper returns
     * null. It then mirrors the level into persistent data and only then reapplies attributes, so
     * the attributes read the updated raw stats.
     */
    private void levelUp() {
        int newLevel = getMobLevel() + 1;
        setHumanLevel(newLevel);

        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        if (delta != null) {
            rawHP += delta.hp(); rawMP += delta.mp();
            rawSPYellow += delta.spY(); rawSPRed += delta.spR();
            rawAttack += delta.atk(); rawDefense += delta.def();
            rawMagic += delta.mag(); rawResistance += delta.res();
            rawSpeed += delta.spd();
        }

        // The same KumoLevel key is written by applyLevelStats and load, so persistent data
        // follows the synced level.
        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    /**
     * Registers the three synced values with their defaults: level 1, skin variant 0 and not
     * female. The super call comes first so the inherited entries are defined before these.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_SKIN_VARIANT, 0);
        this.f_19804_.m_135372_(DATA_FEMALE, false);
    }

    /**
     * Spawn-time setup. The superclass result is kept and returned unchanged. The level is rolled
     * before stats so that applyLevelStats and both skill steps work from the same level.
     */
    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);

        RandomSource rand = level.m_213780_();

        // 랜덤 레벨 (1~MAX_LEVEL)
        int randomLevel = 1 + rand.m_188503_(MAX_LEVEL);
        // The roll gives 0..24, and adding one makes the stored level 1..25.
        setHumanLevel(randomLevel);

        // Order matters here. Stats come first, which also fills the pools and health, then skill
        // points and skills, which scale with the same level.
        applyLevelStats(randomLevel, rand);
        randomizeSkillPoints(randomLevel, rand);
        assignRandomSkills(rand, randomLevel);

        // Skin variant is 0..4, and sex is a coin flip. Both are stored in synced data.
        setSkinVariant(rand.m_188503_(5));
        setFemale(rand.m_188499_());

        // 이름이 없으면 목록에서 랜덤 이름 할당
        if (this.m_7770_() == null) {
            String name = HUMAN_NAMES.get(rand.m_188503_(HUMAN_NAMES.size()));
            this.m_6593_(net.minecraft.network.chat.Component.m_237113_(name));
        }

        return groupData;
    }

    /**
     * Builds raw stats from a random base plus one growth delta for each level from 2 up to the
     * target, so level 1 is the bare base. Level 4, for example, adds the deltas for levels 2, 3
     * and 4. It then writes persistent data and sets attributes and health.
     */
    private void applyLevelStats(int level, RandomSource rand) {
        HumanStats baseStats = HumanStats.generateRandomStats(rand);
        int hp = baseStats.getBaseHP(), mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow(), spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack(), def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic(), res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        Random random = new Random(this.m_20148_().getMostSignificantBits());
        for (int lv = 2; lv <= level; lv++) {
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(HumanEvolution.HUMAN, lv);
            hp += delta.hp(); mp += delta.mp();
            spY += delta.spY(); spR += delta.spR();
            atk += delta.atk(); def += delta.def();
            mag += delta.mag(); res += delta.res();
            spd += delta.spd();
        }

        rawHP = hp; rawMP = mp; rawSPYellow = spY; rawSPRed = spR;
        rawAttack = atk; rawDefense = def; rawMagic = mag;
        rawResistance = res; rawSpeed = spd;
        // The pools start full, at maxima read only after the raw fields above are assigned.
        currentMP = getMaxMP(); currentSPYellow = getMaxSPYellow(); currentSPRed = getMaxSPRed();

        // Level, evolution id and race id are also stored in the entity's persistent data under
        // the Kumo keys.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", "human");
        this.getPersistentData().m_128359_("KumoRace", "human");

        // Attributes are derived from stats. Health equals stat HP, damage is attack divided by 10
        // (attack 35 gives 3.5), and armor equals defense.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // A speed stat of 15 gives 0.2. The cap of 0.6 is reached at 45, so a stat of 60 still
        // gives 0.6.
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Health is set to the new maximum once that maximum has been raised.
        this.m_21153_(this.m_21233_());
    }

    /**
     * At level 10 the potential is 500, and a share roll of 37 keeps 185. At level 25 the result
     * spans 125..1250, so any share above 80% hits the 1000 cap.
     */
    private void randomizeSkillPoints(int level, RandomSource rand) {
        int totalPotentialSP = level * SKILL_POINTS_PER_LEVEL;
        int bonusPercent = 10 + rand.m_188503_(91);
        int sp = (totalPotentialSP * bonusPercent) / 100;
        this.mobSkillPoints = Math.min(sp, MAX_SKILL_POINTS);
    }

    /**
     * Picks distinct skills from a fixed pool of 21 ids by shuffling the pool and taking a prefix.
     * Each chosen skill gets a random level of 1..10.
     */
    private void assignRandomSkills(RandomSource rand, int level) {
        String[] skillPool = {
            "magic_power_perception", "magic_power_operation",
            "sp_recovery_speed", "sp_lessened_consumption",
            "concentration", "supplication",
            "impact_resistance", "vision_enhancement",
            "auditory_enhancement", "olfactory_enhancement",
            "taste_enhancement", "tactile_enhancement",
            "life", "magic_mass",
            "instantaneous", "persistent",
            "strength", "solidity",
            "technique_user", "protection", "running"
        };

        // The count is 2 + (0..2) + level/3. Level 1 gives 2..4 and level 25 gives 10..12, so the
        // cap at the pool size of 21 never applies to levels up to 25.
        int numSkills = Math.min(skillPool.length, 2 + rand.m_188503_(3) + (level / 3));
        List<String> shuffled = new ArrayList<>(Arrays.asList(skillPool));
        // The java.util.Random used for the shuffle is seeded from the game RandomSource, so the
        // order follows the same random stream as the other rolls.
        java.util.Random shuffleRand = new java.util.Random(rand.m_188505_());
        Collections.shuffle(shuffled, shuffleRand);
        for (int i = 0; i < numSkills; i++) {
            String skillId = shuffled.get(i);
            int skillLevel = rand.m_188503_(10) + 1;
            // put adds to whatever is already in the map. An existing entry with the same id is
            // overwritten, and other entries are not cleared.
            skills.put(skillId, skillLevel);
        }
    }

    /**
     * Builds a human outside the spawn hook with the same level, stat, skill-point, skill, skin
     * and sex rolls, but it draws no name. It places the human at the block centre with a random
     * yaw of 0..360 and zero pitch. The returned entity is not added to the level here.
     */
    public static HumanEntity create(ServerLevel level, BlockPos pos) {
        HumanEntity human = new HumanEntity(MobRegistry.HUMAN.get(), level);
        RandomSource rand = RandomSource.m_216327_();

        int levelVal = 1 + rand.m_188503_(MAX_LEVEL);
        human.setHumanLevel(levelVal);
        human.applyLevelStats(levelVal, rand);
        human.randomizeSkillPoints(levelVal, rand);
        human.assignRandomSkills(rand, levelVal);
        human.setSkinVariant(rand.m_188503_(5));
        human.setFemale(rand.m_188499_());
        human.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                rand.m_188501_() * 360f, 0);
        return human;
    }

    /**
     * Goals run by priority, lowest number first: float, a conditional flee, skill use, melee,
     * stroll, then looking at players or at other humans. Targeting prefers retaliation, then the
     * nearest monster that is not a human, then raiders.
     */
    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // 대상이 너무 강하면 도주
        this.f_21345_.m_25352_(1, new PanicGoal(this, 1.2) {
            // Fleeing starts only when there is a current target judged too strong. The inherited
            // m_25702_ check must also succeed.
            @Override
            public boolean m_8036_() {
                if (HumanEntity.this.m_5448_() == null) return false;
                return HumanEntity.this.isTargetTooStrong(HumanEntity.this.m_5448_()) && this.m_25702_();
            }
        });
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, HumanEntity.class, 8.0f));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this, Monster.class, 10, true, false,
                (entity) -> !(entity instanceof HumanEntity)));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                this, Raider.class, 10, true, false, null));
    }

    /**
     * A target counts as too strong when its health exceeds three times its own attack plus magic,
     * or when its damage exceeds half its own HP. With attack 20 and magic 10, the sum is 30, so a
     * target at 95 health triggers fleeing. With HP 40, any damage above 20 also triggers it.
     * Targets that are neither monsters nor humans count as zero damage, so only the health test
     * applies to them.
     */
    private boolean isTargetTooStrong(net.minecraft.world.entity.LivingEntity target) {
        if (target == null) return false;
        double myDamage = getStatAttack() + getStatMagic();
        double targetHp = target.m_21223_();
        double targetDamage = 0.0;
        if (target instanceof Monster monster) {
            targetDamage = monster.m_21133_(Attributes.f_22281_);
        } else if (target instanceof HumanEntity human) {
            targetDamage = human.getStatAttack() + human.getStatMagic();
        }
        return targetHp > myDamage * 3.0 || targetDamage > getStatHP() * 0.5;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) { return false; }

    @Override
    public boolean m_21532_() { return true; }

    /**
     * Writes level, raw stats, pools and counters as flat keys. Skills go into a compound keyed by
     * id, cooldowns into a list of id/ticks compounds that skips zero entries, and titles into a
     * string list.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("HumanLevel", getMobLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("RawHP", rawHP);
        tag.m_128405_("RawMP", rawMP);
        tag.m_128405_("RawSPYellow", rawSPYellow);
        tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack);
        tag.m_128405_("RawDefense", rawDefense);
        tag.m_128405_("RawMagic", rawMagic);
        tag.m_128405_("RawResistance", rawResistance);
        tag.m_128405_("RawSpeed", rawSpeed);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128350_("MpRegenAccum", mpRegenAccum);
        tag.m_128405_("TicksSinceLastAction", ticksSinceLastAction);
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        tag.m_128405_("SkinVariant", getSkinVariant());
        tag.m_128379_("Female", isFemale());

        CompoundTag skillsTag = new CompoundTag();
        for (Map.Entry<String, Integer> entry : skills.entrySet()) {
            skillsTag.m_128405_(entry.getKey(), entry.getValue());
        }
        tag.m_128365_("Skills", skillsTag);

        ListTag cooldownsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        tag.m_128365_("SkillCooldowns", cooldownsTag);

        ListTag titlesTag = new ListTag();
        for (String title : mobTitles) titlesTag.add(net.minecraft.nbt.StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    /**
     * Restores the synced values and stats, then recomputes attributes and clamps the pools to the
     * new maxima. It then restores skills, cooldowns and titles, validates the skills and rewrites
     * persistent data. A missing integer key such as Experience reads as 0.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("HumanLevel")) setHumanLevel(tag.m_128451_("HumanLevel"));
        experience = tag.m_128451_("Experience");

        if (tag.m_128441_("RawHP")) {
            rawHP = tag.m_128451_("RawHP"); rawMP = tag.m_128451_("RawMP");
            rawSPYellow = tag.m_128451_("RawSPYellow"); rawSPRed = tag.m_128451_("RawSPRed");
            rawAttack = tag.m_128451_("RawAttack"); rawDefense = tag.m_128451_("RawDefense");
            rawMagic = tag.m_128451_("RawMagic"); rawResistance = tag.m_128451_("RawResistance");
            rawSpeed = tag.m_128451_("RawSpeed");
        } else {
            // Without saved raw stats, stats are regenerated from the loaded level using the
            // entity's own random source. This also refills the pools and health, but the pools
            // are then reloaded below.
            applyLevelStats(getMobLevel(), this.f_19796_);
        }

        mobSkillPoints = tag.m_128451_("MobSkillPoints");
        if (tag.m_128441_("SkinVariant")) setSkinVariant(tag.m_128451_("SkinVariant"));
        if (tag.m_128441_("Female")) setFemale(tag.m_128471_("Female"));

        // Attributes are recomputed with the same formulas as applyLevelStats, but health is not
        // reset to maximum on this path.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.2 * (getStatSpeed() / 15.0);
        if (speedValue > 0.6) speedValue = 0.6;
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());

        // Saved pools are capped at the current maxima, so a saved 90 MP with a maximum of 80
        // loads as 80. A missing key starts the pool full.
        currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();

        if (tag.m_128441_("MpRegenAccum")) mpRegenAccum = tag.m_128457_("MpRegenAccum");
        if (tag.m_128441_("TicksSinceLastAction")) ticksSinceLastAction = tag.m_128451_("TicksSinceLastAction");

        // A saved Skills compound replaces the whole map. Without one, loadMobSkillsFromConfig
        // supplies the skills.
        if (tag.m_128441_("Skills")) {
            CompoundTag skillsTag = tag.m_128469_("Skills");
            skills.clear();
            for (String key : skillsTag.m_128431_()) skills.put(key, skillsTag.m_128451_(key));
        } else {
            loadMobSkillsFromConfig();
        }

        // Cooldowns and titles are cleared only when their key exists; otherwise the current
        // entries stay. Type 10 reads compound entries and type 8 reads strings, matching how save
        // wrote them.
        if (tag.m_128441_("SkillCooldowns")) {
            skillCooldowns.clear();
            ListTag cooldownsTag = tag.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }
        // Validation runs after skills have been loaded from either source.
        AldetoMobGrowthHelper.validateMobSkills(this);

        this.getPersistentData().m_128405_("KumoLevel", getMobLevel());
        this.getPersistentData().m_128359_("KumoEvolution", "human");
        this.getPersistentData().m_128359_("KumoRace", "human");
    }

    @Override
    public void m_8119_() {
        // tickHeroCombatBoost runs on both sides. Cooldown countdown and regeneration run only on
        // the server side.
        super.m_8119_();
        tickHeroCombatBoost();
        if (!this.m_9236_().f_46443_) {
            for (Map.Entry<String, Integer> e : skillCooldowns.entrySet()) {
                // Setting values through Map.Entry.setValue does not change the map's structure,
                // so updating while iterating is allowed.
                if (e.getValue() > 0) e.setValue(e.getValue() - 1);
            }
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    /**
     * Default attribute values. applyLevelStats and load overwrite health, damage, speed and armor
     * for each entity. The fifth value, 32, is not changed anywhere else in this class.
     */
    public static AttributeSupplier createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22265_();
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12503_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12506_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12505_; }
}
