/*
 * Builds a humanoid mob whose level, stats, skill points, skills, skin variant, sex flag and name
 * are rolled when it comes into being. It has two entry paths. The static factory places a new one
 * with its own random source. The m_6518_ override rolls the same fields from the level's random
 * source after the parent has run. Stats come from a random base plus summed per-level growth,
 * written into the parent's raw stat fields. Goals flee targets judged too strong, try skills
 * before melee, and hunt monsters and raiders; level, skin and sex round-trip through NBT.
 */
package com.aldeto.mod.core.entity.humans;

import com.aldeto.mod.core.entity.GenericAldetoNeutral;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.human.HumanStats;
import com.aldeto.mod.data.MobRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

public class HumanEntity extends GenericAldetoNeutral {

    /**
     * Synced skin index; both roll paths pick 0 to 4, and 0 is the starting value.
     */
    private static final EntityDataAccessor<Integer> DATA_SKIN_VARIANT =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.m_135353_(HumanEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Doubles as the factory's level range: 1 plus a roll below 25 gives levels 1 to 25.
     */
    private static final int MAX_LEVEL = 25;
    private static final int SKILL_POINTS_PER_LEVEL = 50;
    /**
     * Caps skill points; at level 25 the potential of 1250 can exceed it, while level 20 tops out
     * at exactly 1000.
     */
    private static final int MAX_SKILL_POINTS = 1000;

    /** Names given to freshly spawned Humans that have no custom name yet. */
    private static final List<String> HUMAN_NAMES = List.of(
            "Aiden", "Aria",   "Ashton", "Bella",   "Blake",
            "Brielle","Caleb", "Camilla","Carter",  "Chloe",
            "Damon", "Elena",  "Ethan",  "Freya",   "Gavin",
            "Hannah","Hugo",   "Iris",   "Jasper",  "Kira",
            "Liam",  "Mia",    "Noah",   "Olivia",  "Owen",
            "Quinn", "Riley",  "Sage",   "Theo",    "Violet",
            "Xander","Zara",   "Felix",  "Luna",    "Atlas",
            "Nova",  "Kai",    "Aurora", "Dante",   "Selene",
            "Raven", "Orion",  "Lyra",   "Caspian", "Elara",
            "Theron","Isolade","Rowan",  "Bram",    "Ingrid",
            "Gareth","Moira",  "Alaric", "Seraphina","Dorian",
            "Elowen","Magnus", "Talia",  "Roland",  "Leander",
            "Rosalind","Benedict","Callista"
    );

    public HumanEntity(EntityType<? extends HumanEntity> type, Level level) {
        super(type, level);
    }

    // === Accessors ===

    public int getSkinVariant() { return this.f_19804_.m_135370_(DATA_SKIN_VARIANT); }
    public void setSkinVariant(int v) { this.f_19804_.m_135381_(DATA_SKIN_VARIANT, v); }
    public boolean isFemale() { return this.f_19804_.m_135370_(DATA_FEMALE); }
    public void setFemale(boolean f) { this.f_19804_.m_135381_(DATA_FEMALE, f); }

    private void setHumanLevel(int level) {
        this.setLevel(level);
    }

    // === GenericAldetoNeutral abstract implementations ===

    @Override protected int getMaxLevel() { return MAX_LEVEL; }
    @Override public String getMobEvolutionId() { return HumanEvolution.HUMAN.getId(); }
    @Override public String getMobRaceId() { return "human"; }

    /**
     * Nothing is returned; the result lands in the nine raw fields. Level 1 or below keeps the
     * base roll alone. Level 3 is base plus the growth deltas for levels 2 and 3.
     */
    @Override
    protected void computeBaseStatsForLevel(int level, RandomSource random) {
        // Generate initial random stats
        HumanStats baseStats = HumanStats.generateRandomStats(random);
        int hp = baseStats.getBaseHP();
        int mp = baseStats.getBaseMP();
        int spY = baseStats.getBaseSPYellow();
        int spR = baseStats.getBaseSPRed();
        int atk = baseStats.getBaseAttack();
        int def = baseStats.getBaseDefense();
        int mag = baseStats.getBaseMagic();
        int res = baseStats.getBaseResistance();
        int spd = baseStats.getBaseSpeed();

        // Add the per-level growth for every level above 1, read from the
        // shared RaceGrowth catalogue keyed off HumanEvolution.HUMAN.
        for (int i = 2; i <= level; i++) {
            RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(HumanEvolution.HUMAN, i);
            hp  += delta.hp();
            mp  += delta.mp();
            spY += delta.spY();
            spR += delta.spR();
            atk += delta.atk();
            def += delta.def();
            mag += delta.mag();
            res += delta.res();
            spd += delta.spd();
        }

        // Plain assignment replaces any earlier raw values rather than adding to them, so calling
        // this again rerolls from scratch.
        this.rawHP = hp;
        this.rawMP = mp;
        this.rawSPYellow = spY;
        this.rawSPRed = spR;
        this.rawAttack = atk;
        this.rawDefense = def;
        this.rawMagic = mag;
        this.rawResistance = res;
        this.rawSpeed = spd;
    }

    // === Skill Point randomization ===

    private void randomizeSkillPoints(int level, RandomSource random) {
        // Random 10-100% of potential max SP
        int totalPotentialSP = level * SKILL_POINTS_PER_LEVEL;
        // Gives 10 to 100 inclusive. At level 4 the potential is 200, and a roll of 55 gives
        // 200*55/100 = 110.
        int bonusPercent = 10 + random.m_188503_(91); // 10-100%
        // Integer division truncates. Level 1 at 33% gives 1650/100 = 16. The largest product,
        // 1250*100, cannot overflow an int.
        int sp = (totalPotentialSP * bonusPercent) / 100;
        this.mobSkillPoints = Math.min(sp, MAX_SKILL_POINTS);
    }

    private void assignRandomSkills(RandomSource random, int level) {
        String[] skillPool = {
                "magic_power_perception", "magic_power_operation",
                "sp_recovery_speed", "sp_lessened_consumption", "concentration",
                "impact_resistance",
                "vision_enhancement", "auditory_enhancement",
                "olfactory_enhancement", "taste_enhancement", "tactile_enhancement",
                "life", "magic_mass", "instantaneous", "persistent",
                "strength", "solidity", "technique_user", "protection", "running"
        };

        // Yields 2 to 4 plus one per three levels. Level 25 gives at most 2+2+8 = 12, so for
        // levels up to 25 the cap at the pool size of 20 never binds.
        int numSkills = Math.min(skillPool.length, 2 + random.m_188503_(3) + level / 3);
        List<String> shuffled = new ArrayList<>(Arrays.asList(skillPool));
        // Collections.shuffle needs a java.util.Random. This one is seeded with a long drawn from
        // the given source, so the order still follows that source.
        Random shuffleRand = new Random(random.m_188505_());
        Collections.shuffle(shuffled, shuffleRand);

        // Taking the first entries of the shuffled copy gives distinct skills, so no skill is set
        // twice in one call. Each gets its own independent 1 to 10 level.
        for (int i = 0; i < numSkills; i++) {
            String skillId = shuffled.get(i);
            int skillLevel = random.m_188503_(10) + 1; // 1-10
            this.setMobSkill(skillId, skillLevel);
        }
    }

    // === Factory ===

    public static HumanEntity create(ServerLevel level, BlockPos pos) {
        HumanEntity human = new HumanEntity(MobRegistry.HUMAN.get(), level);
        RandomSource rand = RandomSource.m_216327_();
        int levelVal = 1 + rand.m_188503_(MAX_LEVEL);

        // The level is set before stats and skill points are derived, and the same levelVal is
        // passed to each later step.
        human.setLevel(levelVal);
        human.applyLevelStats(levelVal, rand);
        human.randomizeSkillPoints(levelVal, rand);
        human.assignRandomSkills(rand, levelVal);
        human.setSkinVariant(rand.m_188503_(5));
        human.setFemale(rand.m_188499_());

        // Centres the mob on the block's x and z with a random facing from 0 to 360 and a zero
        // second angle.
        human.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                rand.m_188501_() * 360f, 0);
        return human;
    }

    /**
     * Fixed starting attribute values shared by every Human, independent of the rolled level and
     * raw stats.
     */
    public static AttributeSupplier createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22265_();
    }

    // === Entity data ===

    @Override
    protected void m_8097_() {
        // Parent entries come first; the two keys declared here then start at skin 0 and not
        // female.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SKIN_VARIANT, 0);
        this.f_19804_.m_135372_(DATA_FEMALE, false);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                    MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                    @Nullable CompoundTag tag) {
        // The parent runs first, so the level read below is whatever it has set, and the rolls
        // follow that level.
        spawnData = super.m_6518_(level, difficulty, reason, spawnData, tag);
        RandomSource rand = level.m_213780_();

        randomizeSkillPoints(this.getMobLevel(), rand);
        assignRandomSkills(rand, this.getMobLevel());
        this.setSkinVariant(rand.m_188503_(5));
        this.setFemale(rand.m_188499_());

        // Give an unnamed Human a random name from the pool.
        if (this.m_7770_() == null) {
            String name = HUMAN_NAMES.get(rand.m_188503_(HUMAN_NAMES.size()));
            this.m_6593_(Component.m_237113_(name));
        }

        return spawnData;
    }

    // === Goals ===

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Lower numbers take precedence, so floating comes first, then fleeing, skills, melee,
        // wandering and looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Flee while the current target is judged too strong.
        this.f_21345_.m_25352_(1, new PanicGoal(this, 1.2D) {
            @Override
            public boolean m_8036_() {
                if (HumanEntity.this.m_5448_() == null) return false;
                return isTargetTooStrong(HumanEntity.this.m_5448_()) && this.m_25702_();
            }
        });
        // Skill AI ahead of melee
        this.f_21345_.m_25352_(2, new GenericMasterSkillGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, HumanEntity.class, 8.0F));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Any Monster is a candidate except another Human, so Humans never pick each other through
        // this selector.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                entity -> !(entity instanceof HumanEntity)));
        // No filter is given, so every Raider qualifies.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Raider.class, 10, true, false, null));
    }

    /**
     * Too strong means either the target's health exceeds three times this mob's attack plus
     * magic, or its damage exceeds half this mob's HP. With attack 6 and magic 4, a target at 31
     * health qualifies, since 31 > 30. With 40 HP, a target dealing more than 20 qualifies.
     */
    private boolean isTargetTooStrong(LivingEntity target) {
        if (target == null) return false;
        double myDamage = this.getStatAttack() + this.getStatMagic();
        double targetHp = target.m_21223_();
        double targetDamage = 0;
        // Monsters report damage from an attribute, and Humans from their own stats. Any other
        // target, such as a player, counts as zero damage, so only the health test applies to it.
        if (target instanceof Monster m) {
            targetDamage = m.m_21133_(Attributes.f_22281_);
        } else if (target instanceof HumanEntity h) {
            targetDamage = h.getStatAttack() + h.getStatMagic();
        }
        return targetHp > myDamage * 3.0 || targetDamage > this.getStatHP() * 0.5;
    }

    /**
     * Returns false whatever the squared distance.
     */
    @Override public boolean m_6785_(double distSq) { return false; }
    @Override public boolean m_21532_() { return true; }

    // === NBT ===

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Level is stored under its own key alongside whatever the parent writes.
        tag.m_128405_("HumanLevel", this.getMobLevel());
        tag.m_128405_("SkinVariant", this.getSkinVariant());
        tag.m_128379_("Female", this.isFemale());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // When a KumoLevel key is present, HumanLevel is ignored and the level stays as the parent
        // left it.
        boolean hasKumoLevel = tag.m_128441_("KumoLevel");
        if (!hasKumoLevel && tag.m_128441_("HumanLevel")) {
            this.setLevel(tag.m_128451_("HumanLevel"));
        }
        // Missing keys leave the current values untouched, so a tag lacking them keeps skin 0 and
        // not female from the defaults.
        if (tag.m_128441_("SkinVariant")) this.setSkinVariant(tag.m_128451_("SkinVariant"));
        if (tag.m_128441_("Female")) this.setFemale(tag.m_128471_("Female"));
    }

    @Override
    public void m_8119_() { super.m_8119_(); }

    /**
     * The same three sound events play regardless of sex or skin variant.
     */
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12503_; }
    @Override protected SoundEvent m_7975_(DamageSource src) { return SoundEvents.f_12506_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12505_; }
}
