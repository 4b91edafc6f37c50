/*
 * Defines a leveled snail monster whose own stat block (raw HP, MP, two SP bars, attack, defense,
 * magic, resistance, speed) drives its vanilla attributes, its acid skill and its Aldeto API view.
 * On spawn it picks a level, replays per-level growth with a random seeded from the entity's ID,
 * rolls skill points and fills its bars; later experience raises the level through levelUp, which
 * gets each growth delta from AldetoMobGrowthHelper. The level lives in synced entity data, while
 * raw stats, bars, experience, skills and titles go into the save tag and are read back, after
 * which the vanilla attributes are derived again. The nested acid goal spends yellow SP and sets a
 * cooldown that the per-tick override counts down on the server branch.
 */
package com.aldeto.mod.core.entity.snails;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snail.SnailGrowth;
import com.aldeto.mod.core.evolution.snail.SnailStats;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Propriedades (Raça: Snail)
 * - HP: 30
 * - MP: 15
 * - SP (Amarelo): 20
 * - SP (Vermelho): 20
 * - Ataque: 6
 * - Defesa: 15
 * - Magia: 6
 * - Resistência: 12
 * - Velocidade: 4
 */
public class SmallLesserSnail extends Monster implements GeoEntity, AldetoMob {

    /**
     * Synced level value; m_8097_ gives it a default of 1, and setSnailLevel keeps every later
     * write between 1 and MAX_LEVEL.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(SmallLesserSnail.class, EntityDataSerializers.f_135028_);
    
    // --- SISTEMA DE ATRIBUTOS DE ALDETO ---
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Looping clip the animation predicate picks while the snail stands still.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.snail_oc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.snail_oc.walk");

    // Atributos puros (Bases + Growth acumulados)
    private int rawHP = 30;
    /**
     * Raw stats start at the same base values as the class Javadoc; applyLevelStats, levelUp and
     * the load override replace them.
     */
    private int rawMP = 15;
    private int rawSPYellow = 20;
    private int rawSPRed = 20;
    private int rawAttack = 6;
    private int rawDefense = 15;
    private int rawMagic = 6;
    private int rawResistance = 12;
    private int rawSpeed = 4;
    
    /**
     * Current bar values stay 0 until applyLevelStats, levelUp or the load override fills them
     * against the boosted maximums.
     */
    private int currentMP;
    private int currentSPYellow;
    private int currentSPRed;

    /**
     * Experience toward the next level only; addMobExperience subtracts the requirement on each
     * level-up, so only the remainder is kept here.
     */
    private int experience = 0;
    
    // Sistema de Skills
    private final Map<String, Integer> mobSkills = new HashMap<>();
    
    // Tracking interno
    private int acidAttackCooldown = 0;

    /** Acumulador para regen de MP passivo */
    private float mpRegenAccum = 0;
    /** Ticks desde a última ação do mob. */
    private int ticksSinceLastAction = 0;

    /**
     * Upper bound for setSnailLevel's clamp, for the random spawn level and for experience gain.
     */
    private static final int MAX_LEVEL = 10;
    /**
     * Skill points allowed per level above 1 when randomizing at spawn, before the
     * MAX_SKILL_POINTS_CAP limit.
     */
    private static final int SKILL_POINTS_PER_LEVEL = 15;

    // --- BLOCO DE INTERFACE DA API ALDETO ---
    @Override public int getMobLevel() { return getSnailLevel(); }
    @Override public String getMobEvolutionId() { return SnailEvolution.SMALL_LESSER_SNAIL.getId(); }
    @Override public String getMobRaceId() { return "snail"; }
    @Override public LivingEntity asEntity() { return this; }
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
     * Clamps into 0..getMaxMP(): with a maximum of 15, asking for 20 stores 15 and asking for -4
     * stores 0.
     */
    @Override public void setMobMP(int amount) { this.currentMP = Math.max(0, Math.min(amount, getMaxMP())); }
    @Override public void setMobSPYellow(int amount) { this.currentSPYellow = Math.max(0, Math.min(amount, getMaxSPYellow())); }
    
    /**
     * Both consume wrappers spend all or nothing; the SP one draws only on the yellow bar.
     */
    @Override public boolean consumeMobMP(int amount) { return consumeMP(amount); }
    @Override public boolean consumeMobSP(int amount) { return consumeSP(amount); }
    
    @Override public int getMobExperience() { return this.experience; }
    @Override public int getMobRequiredExp() { return getRequiredExp(); }
    @Override public float getMpRegenAccumulator() { return mpRegenAccum; }
    /**
     * Fractional regen amounts collect here and drainMpRegenAccumulator removes whole units, so
     * the leftover fraction carries over to later calls.
     */
    @Override public void addMpRegenAccumulator(float amount) { mpRegenAccum += amount; }
    @Override public void drainMpRegenAccumulator(int amount) { mpRegenAccum -= amount; }
    @Override public int getTicksSinceLastAction() { return ticksSinceLastAction; }
    @Override public void incrementTicksSinceLastAction() { ticksSinceLastAction++; }
    @Override public void resetTicksSinceLastAction() { ticksSinceLastAction = 0; }
    /**
     * Returns the live map, not a copy, so callers that change it change the snail's saved skills.
     */
    @Override public Map<String, Integer> getMobSkills() { return this.mobSkills; }

    // --- SISTEMA DE SKILL POINTS PARA MOBS ---
    private static final int MAX_SKILL_POINTS_CAP = 100;
    
    /**
     * Set at spawn by randomizeSkillPoints and on load straight from the tag; only
     * setMobSkillPoints applies the floor of 0.
     */
    private int mobSkillPoints = 0;
    /**
     * Each title is stored once; saved as a list of string tags and replaced wholesale on load
     * when the tag holds a title list.
     */
    private Set<String> mobTitles = new HashSet<>();

    @Override
    public void setMobSkill(String skillId, int level) {
        // Adds or overwrites the level for skillId, so a repeated id keeps only the latest level.
        mobSkills.put(skillId, level);
    }
    
    @Override
    public void removeMobSkill(String skillId) {
        mobSkills.remove(skillId);
    }

    @Override 
    public Set<String> getMobTitles() { return this.mobTitles; }
    @Override
    public int getMobSkillPoints() { return this.mobSkillPoints; }
    @Override
    public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }

    public SmallLesserSnail(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Every snail starts with the two acid skills at level 5; the load override clears and
        // refills the map whenever the tag has a skill list.
        this.f_21364_ = 5;
        
        // Habilidades base
        mobSkills.put("acid_attack", 5);
        mobSkills.put("acid_resistance", 5);
        
        m_6210_();
    }

    /**
     * Default attribute values before any level is applied; the value 30.0 matches the base HP and
     * 0.6 equals base attack 6 divided by 10, and applyLevelStats later overwrites four of these
     * from the stats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 0.6)
                .m_22268_(Attributes.f_22279_, 0.08)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22284_, 15.0)
                .m_22268_(Attributes.f_22278_, 0.1);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the level in synced data with 1 as its starting value, so getSnailLevel reads
        // 1 until a spawn roll or a load sets it.
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
    }

    public int getSnailLevel() { return this.f_19804_.m_135370_(DATA_LEVEL); }
    
    public void setSnailLevel(int level) {
        // Clamps to 1..MAX_LEVEL before storing: 0 becomes 1 and 14 becomes 10. m_6210_ is then
        // rerun for the new level.
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level)));
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Reruns m_6210_ when the level arrives through synced data rather than through
        // setSnailLevel, so both paths get the same follow-up.
        if (DATA_LEVEL.equals(key)) this.m_6210_();
    }

    // --- GETTERS FUNCIONAIS EXPONDO HEROIC BOOSTS ---

    public int getMaxMP() {
        // Each maximum passes the stat getter's value through its matching boost method; the
        // current bars are capped against these.
        return applyMPBoost(getStatMP());
    }

    public int getMaxSPYellow() {
        return applySPYellowBoost(getStatSPYellow());
    }

    public int getMaxSPRed() {
        return applySPRedBoost(getStatSPRed());
    }

    /**
     * Spends nothing and succeeds for a non-positive amount; otherwise it spends only when the
     * full amount is there, so with 3 MP a request for 5 returns false and leaves 3.
     */
    private boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        if (currentMP >= amount) { currentMP -= amount; return true; }
        return false;
    }

    private boolean consumeSP(int amount) {
        if (amount <= 0) return true;
        if (currentSPYellow >= amount) { currentSPYellow -= amount; return true; }
        return false;
    }

    // --- SISTEMA DE NÍVEL E SPAWN ---

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        // The parent spawn handling runs first, then the level roll, the stats and the skill
        // points; the group data it returns is passed back unchanged.
        groupData = super.m_6518_(level, difficulty, spawnType, groupData, tag);
        // Level is 1 plus a draw bounded by MAX_LEVEL, and setSnailLevel clamps it into 1..10
        // either way.
        int randomLevel = 1 + level.m_213780_().m_188503_(MAX_LEVEL);
        setSnailLevel(randomLevel);
        applyLevelStats(randomLevel);
        randomizeSkillPoints(randomLevel, level.m_213780_());
        return groupData;
    }
    
    private void randomizeSkillPoints(int level, RandomSource random) {
        // A level-1 snail gets 0 as the limit. A level-5 snail gets 60. At level 8, 7 × 15 = 105
        // is capped to 100.
        int maxByLevel = (level - 1) * SKILL_POINTS_PER_LEVEL;
        int effectiveMax = Math.min(maxByLevel, MAX_SKILL_POINTS_CAP);
        // The bound is one above the limit so the limit itself can be drawn; at level 1 the bound
        // is 1 and the roll gives 0 points.
        this.mobSkillPoints = random.m_188503_(effectiveMax + 1);
    }

    /**
     * Rebuilds raw stats from the base table plus one growth delta per level above 1, then refills
     * the bars and syncs vanilla attributes from the new stats.
     */
    private void applyLevelStats(int level) {
        // Usa o delegado Snail para calcular os atributos
        SnailStats baseStats = SnailStats.SMALL_LESSER_SNAIL;
        int hp = baseStats.getBaseHP(), mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow(), spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack(), def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic(), res = baseStats.getBaseResistance(), spd = baseStats.getBaseSpeed();

        // Seeding from the high bits of the ID that m_20148_ returns makes the growth rolls repeat
        // for the same snail, so calling this again for the same level reproduces the same stats.
        Random deterministicRand = new Random(m_20148_().getMostSignificantBits());
        // Starts at 2 because level 1 is the base; level 1 adds no deltas, and level 4 adds the
        // deltas for levels 2, 3 and 4 in that order.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = SnailGrowth.getGrowthDeltaInternal(SnailEvolution.SMALL_LESSER_SNAIL, i, deterministicRand);
            hp += delta.hp(); mp += delta.mp(); spY += delta.spY(); spR += delta.spR();
            atk += delta.atk(); def += delta.def(); mag += delta.mag(); res += delta.res(); spd += delta.spd();
        }

        this.rawHP = hp; this.rawMP = mp; this.rawSPYellow = spY; this.rawSPRed = spR;
        this.rawAttack = atk; this.rawDefense = def; this.rawMagic = mag; this.rawResistance = res; this.rawSpeed = spd;

        // Bars are refilled only after all raw stats are in place, since the maximums derive from
        // them.
        this.currentMP = getMaxMP();
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();

        // Mirrors level, evolution id and race id into the persistent data under string keys;
        // levelUp and the load override write the same keys again.
        this.getPersistentData().m_128405_("KumoLevel", level);
        this.getPersistentData().m_128359_("KumoEvolution", SnailEvolution.SMALL_LESSER_SNAIL.getId());
        this.getPersistentData().m_128359_("KumoRace", "snail");

        // Sincroniza atributos vanilla com os stats
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        // Attack stat divided by 10: a stat of 6 gives 0.6, matching the default in
        // createAttributes.
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        // Speed scales 0.08 by stat/10 and is capped at 0.2: a stat of 4 gives 0.032, 25 gives
        // exactly 0.2, and 30 would give 0.24, so it is cut to 0.2.
        double speedValue = 0.08 * (getStatSpeed() / 10.0);
        if (speedValue > 0.2) { speedValue = 0.2; }
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        // Runs after the attribute writes so the value from m_21233_ reflects the new stats.
        this.m_21153_(this.m_21233_());
    }

    @Override
    public void addMobExperience(int amount) {
        // At MAX_LEVEL the gain is dropped entirely and experience stays as it is.
        if (getSnailLevel() >= MAX_LEVEL) return;
        this.experience += amount;
        int required = getRequiredExp();
        // Can pass several levels in one call. From level 1 with 0 experience, adding 200 goes
        // 200−65=135 to level 2, 135−90=45 to level 3, then stops because level 3 needs 115.
        while (this.experience >= required && getSnailLevel() < MAX_LEVEL) {
            this.experience -= required;
            levelUp();
            required = getRequiredExp();
        }
    }

    private int getRequiredExp() {
        // Requirement grows by 25 per level: 65 at level 1, 115 at level 3, 265 at level 9.
        return 40 + (getSnailLevel() * 25);
    }

    private void levelUp() {
        int newLevel = getSnailLevel() + 1;
        // The level is stored first, and the helper gets newLevel explicitly for the bonus.
        setSnailLevel(newLevel);

        // Bônus de crescimento do novo nível
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        // A null delta leaves the raw stats unchanged, but attributes and bars are still refreshed
        // below.
        if (delta != null) {
            rawHP += delta.hp(); rawMP += delta.mp(); rawSPYellow += delta.spY(); rawSPRed += delta.spR();
            rawAttack += delta.atk(); rawDefense += delta.def(); rawMagic += delta.mag(); rawResistance += delta.res(); rawSpeed += delta.spd();
        }

        this.getPersistentData().m_128405_("KumoLevel", newLevel);
        // Here the helper syncs the attributes, unlike applyLevelStats and the load override,
        // which write them directly.
        AldetoMobGrowthHelper.applyAttributes(this);
        this.m_21153_(this.m_21233_());
        
        // Sincroniza barras ao subir de nível
        this.currentMP = getMaxMP();
        // Bars are refilled to the new maximums on every level-up.
        this.currentSPYellow = getMaxSPYellow();
        this.currentSPRed = getMaxSPRed();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // The acid goal is registered at priority 2, ahead of the melee goal at 3.
        this.f_21345_.m_25352_(2, new AcidAttackGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 0.8D, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.4D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        // Target selection registers HurtByTargetGoal at 1 ahead of hunting the nearest player at
        // 2.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The combat boost tick runs on both branches; the cooldown and regen below run only where
        // f_46443_ is false.
        tickHeroCombatBoost();
        if (!this.m_9236_().f_46443_) {
            // Counts the 80 set by performAcidAttack down by one per call; the goal cannot start
            // again until it reaches 0.
            if (acidAttackCooldown > 0) acidAttackCooldown--;
            
            // --- CHAMADA DA FUNÇÃO CENTRAL DE REGEN ---
            AldetoMobGrowthHelper.tickRegen(this);
        }
    }

    // --- PERSISTÊNCIA ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Level goes in as a plain int alongside the other values, and load passes it back through
        // setSnailLevel's clamp.
        tag.m_128405_("SnailLevel", getSnailLevel());
        tag.m_128405_("Experience", experience);
        tag.m_128405_("CurrentMP", currentMP);
        tag.m_128405_("CurrentSPYellow", currentSPYellow);
        tag.m_128405_("CurrentSPRed", currentSPRed);
        tag.m_128405_("AcidAttackCD", acidAttackCooldown);

        // Raw stats are saved as they are, so loading keeps the rolled growth instead of rerolling
        // it.
        tag.m_128405_("RawHP", rawHP); tag.m_128405_("RawMP", rawMP); 
        tag.m_128405_("RawSPYellow", rawSPYellow); tag.m_128405_("RawSPRed", rawSPRed);
        tag.m_128405_("RawAttack", rawAttack); tag.m_128405_("RawDefense", rawDefense); 
        tag.m_128405_("RawMagic", rawMagic); tag.m_128405_("RawResistance", rawResistance); 
        tag.m_128405_("RawSpeed", rawSpeed);
        
        tag.m_128405_("MobSkillPoints", mobSkillPoints);
        
        // Each skill becomes a compound with an id string and a level int; load reads the same two
        // keys back.
        ListTag skillsTag = new ListTag();
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        tag.m_128365_("MobSkills", skillsTag);
        ListTag titlesTag = new ListTag();
        // Titles are written as a flat list of string tags.
        for (String title : mobTitles) titlesTag.add(StringTag.m_129297_(title));
        tag.m_128365_("MobTitles", titlesTag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Level is restored before anything else, because the fallback stat rebuild and the bar
        // limits below depend on it.
        if (tag.m_128441_("SnailLevel")) setSnailLevel(tag.m_128451_("SnailLevel"));
        this.experience = tag.m_128451_("Experience");
        
        // Only the presence of RawHP is checked; when it is there, all nine raw keys are read. A
        // tag without it rebuilds stats from the level with the seeded growth.
        if (tag.m_128441_("RawHP")) {
            this.rawHP = tag.m_128451_("RawHP"); this.rawMP = tag.m_128451_("RawMP"); 
            this.rawSPYellow = tag.m_128451_("RawSPYellow"); this.rawSPRed = tag.m_128451_("RawSPRed");
            this.rawAttack = tag.m_128451_("RawAttack"); this.rawDefense = tag.m_128451_("RawDefense"); 
            this.rawMagic = tag.m_128451_("RawMagic"); this.rawResistance = tag.m_128451_("RawResistance"); 
            this.rawSpeed = tag.m_128451_("RawSpeed");
        } else applyLevelStats(getSnailLevel());
        
        this.mobSkillPoints = tag.m_128451_("MobSkillPoints");

        if (tag.m_128441_("MobSkills")) {
            // The saved list replaces the skills the constructor added, rather than merging with
            // them.
            mobSkills.clear();
            // Type id 10 asks for compound entries and 8 (below) for string entries, matching how
            // they were written.
            ListTag skillsTag = tag.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag st = skillsTag.m_128728_(i);
                mobSkills.put(st.m_128461_("id"), st.m_128451_("level"));
            }
        }
        if (tag.m_128441_("MobTitles")) {
            mobTitles.clear();
            ListTag titlesTag = tag.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) mobTitles.add(titlesTag.m_128778_(i));
        }
        
        // Vanilla attributes are derived again from the loaded stats with the same formulas and
        // the same 0.2 speed cap as applyLevelStats.
        this.m_21051_(Attributes.f_22276_).m_22100_(getStatHP());
        this.m_21051_(Attributes.f_22281_).m_22100_(getStatAttack() / 10.0);
        double speedValue = 0.08 * (getStatSpeed() / 10.0);
        if (speedValue > 0.2) { speedValue = 0.2; }
        this.m_21051_(Attributes.f_22279_).m_22100_(speedValue);
        this.m_21051_(Attributes.f_22284_).m_22100_(getStatDefense());
        
        // Missing bar values load as full. Saved values above the current maximum are lowered to
        // it: a stored 40 with a maximum of 30 becomes 30.
        this.currentMP = tag.m_128441_("CurrentMP") ? Math.min(tag.m_128451_("CurrentMP"), getMaxMP()) : getMaxMP();
        this.currentSPYellow = tag.m_128441_("CurrentSPYellow") ? Math.min(tag.m_128451_("CurrentSPYellow"), getMaxSPYellow()) : getMaxSPYellow();
        this.currentSPRed = tag.m_128441_("CurrentSPRed") ? Math.min(tag.m_128451_("CurrentSPRed"), getMaxSPRed()) : getMaxSPRed();
        
        // A saved cooldown resumes counting down from where it stopped.
        this.acidAttackCooldown = tag.m_128451_("AcidAttackCD");
        // Skills are checked by the helper only after the saved list has fully replaced the map.
        AldetoMobGrowthHelper.validateMobSkills(this);
        // Writes the persistent-data mirror again so its keys match the loaded level.
        this.getPersistentData().m_128405_("KumoLevel", getSnailLevel());
        this.getPersistentData().m_128359_("KumoEvolution", SnailEvolution.SMALL_LESSER_SNAIL.getId());
        this.getPersistentData().m_128359_("KumoRace", "snail");
    }

    // --- ANIMAÇÕES E SONS ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller, named "controller", whose predicate picks the clip; 3 is the transition
        // time GeckoLib uses when switching between clips.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<SmallLesserSnail> state) {
        // Idle only when the snail is not moving and the limb swing is at most 0.01; any movement
        // or a larger swing plays the walk loop.
        if (!state.isMoving() && !(state.getLimbSwingAmount() > 0.01f)) return state.setAndContinue(IDLE);
        return state.setAndContinue(WALK);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12470_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12386_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12385_; }
    /**
     * The step sound reuses the ambient sound, played quietly (0.1) with a lowered pitch (0.8).
     */
    @Override protected void m_7355_(BlockPos pos, BlockState block) { this.m_5496_(SoundEvents.f_12470_, 0.1F, 0.8F); }

    /**
     * Timed acid strike: it runs for up to 15 ticks, tries the hit once at tick 5 with a 70%
     * chance, and costs 2 yellow SP plus an 80-tick cooldown only when the hit happens.
     */
    static class AcidAttackGoal extends Goal {
        private final SmallLesserSnail mob;
        private int attackTick;
        public AcidAttackGoal(SmallLesserSnail mob) {
            this.mob = mob;
            // Claims the MOVE and LOOK flags while it runs.
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        /**
         * Start needs no cooldown, at least 2 yellow SP, a target for which m_6084_ is true, and a
         * distance value from m_20280_ of at most 16.0.
         */
        @Override public boolean m_8036_() {
            if (mob.acidAttackCooldown > 0) return false;
            
            // Checagem via Barra Amarela
            if (mob.currentSPYellow < 2) return false;
            
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && mob.m_20280_(target) <= 16.0;
        }
        /**
         * Keeps running while the target remains and fewer than 15 ticks have passed; the cooldown
         * and SP are not rechecked here.
         */
        @Override public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            return target != null && target.m_6084_() && attackTick < 15;
        }
        @Override public void m_8056_() { attackTick = 0; }
        /**
         * Turns toward the target on each tick. The chance roll happens only when attackTick
         * equals 5, so each run tries the hit at most once.
         */
        @Override public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30, 30);
            attackTick++;
            // If the roll misses, the run continues to tick 15 without setting the cooldown, so
            // the goal can start again straight away.
            if (attackTick == 5 && mob.m_217043_().m_188501_() < 0.7F) performAcidAttack(target);
        }
        /**
         * SP is checked again here because the yellow bar can drop between the start check and
         * tick 5; without 2 SP no damage is dealt.
         */
        private void performAcidAttack(LivingEntity target) {
            // Consome SP Amarelo para usar a habilidade de Ácido
            if (!mob.consumeSP(2)) return;
            
            // Damage is 1.2 times the attribute that applyLevelStats fills from attack/10: 0.6
            // gives 0.72.
            float attackDamage = (float) mob.m_21133_(Attributes.f_22281_);
            target.m_6469_(target.m_269291_().m_269333_(mob), attackDamage * 1.2f);
            // 80 ticks of cooldown are counted down in the owner's per-tick override.
            mob.acidAttackCooldown = 80;
            mob.m_5496_(SoundEvents.f_12386_, 1.0F, 1.2F);
        }
        /**
         * The counter is cleared on stop as well as on start, so the next run starts counting
         * again from 0.
         */
        @Override public void m_8041_() { attackTick = 0; }
    }
}
