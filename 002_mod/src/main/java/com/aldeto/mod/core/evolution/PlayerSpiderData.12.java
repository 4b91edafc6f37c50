/*
 * Holds one player's race, evolution, stats, skills and many progress counters, and rebuilds all
 * of it from a saved CompoundTag in loadNBT. Loading overwrites each field from its key, falls
 * back to older keys or fixed defaults where a newer key is missing, and copies the race and
 * evolution ids into the player's persistent data when a player is attached. Collections are
 * cleared first and then refilled from indexed sub-tags or lists, so a load replaces the stored
 * state rather than merging with it. Current SP and MP are clamped only after the maximum stats
 * are read, so that order must hold.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player evolver state: fields start at fixed defaults on a new instance, and loadNBT replaces
 * them wholesale from a save.
 */
public class PlayerSpiderData implements SpiderEvolver {
    /**
     * May be null; loadNBT then still fills every field but writes nothing into the player's
     * persistent data.
     */
    private final Player player;

    /**
     * Current pools; after reading, loadNBT caps yellow SP, red SP and MP at their maxima, while
     * current SHP is not capped there.
     */
    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;
    private int currentSHP;

    private int maxSHPReduced = 0;  // Number of SHP points reduced from max
    /**
     * Maxima and base stats start at 10 on a new instance; loadNBT replaces each from its newer
     * key or, when that is absent, its legacy counterpart.
     */
    private int maxSPYellow = 10;
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;
    private int maEnergy = 0;

    private int skillPoints = 0; // Number of skill points available for upgrading skills
    /**
     * Starts as human, but a load whose RaceId is empty sets spider instead.
     */
    private String raceId = "human";
    /**
     * Becomes null after a load whose Evolution key holds the literal none.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;

    /**
     * Keyed by skill name, so two saved entries with the same name leave only the one read later.
     */
    private final Map<String, SkillInstance> skills = new HashMap<>();
    /**
     * After a load this holds only entries with a non-empty key and positive damage.
     */
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    private final Set<String> titles = new HashSet<>();
    /**
     * Order follows the Trap0, Trap1 and later indices the traps were saved under.
     */
    private final List<UUID> activeTraps = new ArrayList<>();
    /**
     * Keyed by each mark's own uuid(), so a repeated UUID keeps the last mark read.
     */
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();
    /**
     * Linked set: keeps the saved order and drops repeated UUIDs.
     */
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();
    private boolean initialized = false;
    private boolean renderRaceModel = false;

    private int skillPointsHeldTicks = 0; // Track ticks skill points have been held
    /**
     * Both scales are restored as 100 when their keys are absent from the save, matching these
     * starting values.
     */
    private float powerScale = 100.0F;
    private float speedScale = 100.0F;
    private int ageInDays = 0;
    private int totalTicks = 0;
    private int activeDetectionModes = 0;

    private int level = 1;
    private int experience = 0;

    private boolean trueUniqueMode = false;
    private boolean loseUniqueOnDeathMode = false;
    private boolean hasEliminatedSkills = false;
    private int thinkingSpeed = 1; // Current thinking speed level
    private int thinkingSpeedBonus = 0; // Bonus to thinking speed level
    private int activePerceptionSkillCount = 0; // Number of active Perception-type skills
    private int spatialMagicMode1MaxRangeBlocks = 10; // Maximum range in blocks for Spatial Magic Special Ability Mode 1
    private boolean magicPowerActive = false;

    // Spatial Storage for Spatial Magic Special Ability Mode 1
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();

    // Fixate Box for Spatial Magic Special Ability Mode 2
    private int fixateBoxX = Integer.MIN_VALUE; // Integer.MIN_VALUE means no fixate box is stored
    /**
     * Y has no sentinel of its own; only X and Z set to Integer.MIN_VALUE mark the empty state.
     */
    private int fixateBoxY = 0;
    private int fixateBoxZ = Integer.MIN_VALUE;
    /**
     * Reset to 3 whenever a save has no FixateBoxX key.
     */
    private int fixateBoxSize = 3; // Edge length of the box

    private int hpGrowthBonus = 0;
    private int mpGrowthBonus = 0;
    private int attackGrowthBonus = 0;
    private int defenseGrowthBonus = 0;
    private int magicGrowthBonus = 0;
    private int resistanceGrowthBonus = 0;
    private int speedGrowthBonus = 0;
    private int spYellowGrowthBonus = 0;
    private int spRedGrowthBonus = 0;
    private int assassinationKills = 0;
    private int monsterKillCount = 0;
    private int humanKillCount = 0;
    private int demonLordPoints = 0;
    private int heroPoints = 0;
    private boolean reducedTo1HPByHero = false;
    private boolean hasDefeatedSBossAtLowHealth = false;
    private boolean heroCombatBoostActive = false;
    private int heroCombatBoostTicks = 0;
    private int heroBoostMP = 0;
    private int heroBoostSPYellow = 0;
    private int heroBoostSPRed = 0;
    private int heroBoostAttack = 0;
    private int heroBoostDefense = 0;
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    private int heroBoostHP = 0;
    private int heroBoostSpeed = 0;
    private boolean needsHeroBoostHeal = false;
    private float totalPoisonDamageDealt = 0.0F;
    private boolean isEvolving = false;
    private int evolutionTimer = 0;
    private String targetEvolutionId = "";
    private int hpGrowthCounter = 0;
    private int mpGrowthCounter = 0;
    private int spYellowGrowthCounter = 0;
    private int spRedGrowthCounter = 0;
    private boolean hpThresholdReached = false;
    private boolean mpThresholdReached = false;
    private boolean spYellowThresholdReached = false;
    private boolean spRedThresholdReached = false;
    private float rottedHP = 0.0F;
    private int rotTimer = 0;
    private float spaceRottedHP = 0.0F;
    private int foodOverEaten = 0;
    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;
    private int weightGain = 0;
    private boolean hereticAttackActive = false;
    private boolean fireAttackActive = false;
    private boolean waterAttackActive = false;
    private boolean iceAttackActive = false;
    private boolean windAttackActive = false;
    private boolean earthAttackActive = false;
    private boolean lightningAttackActive = false;
    private boolean lightAttackActive = false;
    private boolean darkAttackActive = false;
    private boolean heavyAttackActive = false;
    private boolean poisonAttackActive = false;
    private boolean paralysisAttackActive = false;
    private boolean rotAttackActive = false;
    private boolean acidAttackActive = false;
    private boolean flameAttackActive = false;
    private boolean boltAttackActive = false;
    private boolean floodAttackActive = false;
    private boolean freezeAttackActive = false;
    private boolean galeAttackActive = false;
    private boolean deadlyPoisonAttackActive = false;
    private boolean strongAcidAttackActive = false;
    private boolean lightAttribute = false;

    /**
     * Replaces this object's state with the saved tag. Scalars come from their keys, with coded
     * fallbacks only where shown. Collections are cleared and rebuilt, so nothing from earlier
     * state survives in them. The player is touched only to copy the race and evolution ids into
     * its persistent data.
     */
    public void loadNBT(CompoundTag nbt) {
        initialized = nbt.m_128471_("Initialized");
        renderRaceModel = nbt.m_128471_("RenderRaceModel");
        trueUniqueMode = nbt.m_128471_("TrueUniqueMode");
        loseUniqueOnDeathMode = nbt.m_128471_("LoseUniqueOnDeathMode");
        hasEliminatedSkills = nbt.m_128471_("HasEliminatedSkills");
        raceId = nbt.m_128461_("RaceId");

        // An empty stored id becomes spider before it is copied out, so the persistent data never
        // receives an empty race.
        if (raceId.isEmpty()) {
            raceId = "spider";
        }

        if (player != null) {
            // The race id is copied under KumoRace on every load that has a player.
            player.getPersistentData().m_128359_("KumoRace", raceId);
        }

        String evoIdStr = nbt.m_128461_("Evolution");
        // The evolution id is copied only when non-empty, so an empty save keeps whatever
        // KumoEvolution already holds.
        if (player != null && !evoIdStr.isEmpty()) {
            player.getPersistentData().m_128359_("KumoEvolution", evoIdStr);
        }
        // The literal none clears the evolution to null; any other string, including an empty one,
        // is passed to Evolution.fromId.
        currentEvolution = evoIdStr.equals("none") ? null : Evolution.fromId(evoIdStr);

        level = nbt.m_128451_("Level");
        experience = nbt.m_128451_("Experience");
        currentSPYellow = nbt.m_128451_("SPYellow");
        currentSPRed = nbt.m_128451_("SPRed");
        // Tries MP, then MaxMP, then the legacy MPStat. A save with no MP key but MaxMP 25 starts
        // with 25 current MP; the clamp further down then caps it at getMaxMP().
        currentMP = nbt.m_128441_("MP") ? nbt.m_128451_("MP")
                : nbt.m_128441_("MaxMP") ? nbt.m_128451_("MaxMP")
                : nbt.m_128451_("MPStat");
        // Without an SHP key, current SHP takes maxHP as held in memory, since MaxHP is read
        // further down; on a new instance that value is 10.
        currentSHP = nbt.m_128441_("SHP") ? nbt.m_128451_("SHP") : this.maxHP;
        maxSHPReduced = nbt.m_128451_("MaxSHPReduced");

        // Load grapple state
        if (nbt.m_128441_("GrappleTicks") && nbt.m_128451_("GrappleTicks") > 0) {
            this.grappleAnchor = new Vec3(
                    nbt.m_128459_("GrappleX"), nbt.m_128459_("GrappleY"), nbt.m_128459_("GrappleZ"));
            this.grappleTicks = nbt.m_128451_("GrappleTicks");
        } else {
            this.grappleAnchor = null;
            this.grappleTicks = 0;
        }
        // Fall back to the legacy keys when the newer ones are missing.
        maxSPYellow = nbt.m_128441_("MaxSPYellow") ? nbt.m_128451_("MaxSPYellow") : nbt.m_128451_("BaseSPYellow");
        maxSPRed = nbt.m_128441_("MaxSPRed") ? nbt.m_128451_("MaxSPRed") : nbt.m_128451_("BaseSPRed");
        // Example: an older save with HPStat 40 and no MaxHP key loads maxHP as 40.
        maxHP = nbt.m_128441_("MaxHP") ? nbt.m_128451_("MaxHP") : nbt.m_128451_("HPStat");
        maxMP = nbt.m_128441_("MaxMP") ? nbt.m_128451_("MaxMP") : nbt.m_128451_("MPStat");
        attack = nbt.m_128441_("Attack") ? nbt.m_128451_("Attack") : nbt.m_128451_("AttackStat");
        defense = nbt.m_128441_("Defense") ? nbt.m_128451_("Defense") : nbt.m_128451_("DefenseStat");
        magic = nbt.m_128441_("Magic") ? nbt.m_128451_("Magic") : nbt.m_128451_("MagicStat");
        resistance = nbt.m_128441_("Resistance") ? nbt.m_128451_("Resistance") : nbt.m_128451_("ResistanceStat");
        speed = nbt.m_128441_("Speed") ? nbt.m_128451_("Speed") : nbt.m_128451_("SpeedStat");
        skillPoints = nbt.m_128451_("SkillPoints");
        maEnergy = nbt.m_128451_("MAEnergy");

        ageInDays = nbt.m_128451_("AgeInDays");
        totalTicks = nbt.m_128451_("TotalTicks");
        totalPoisonDamageDealt = nbt.m_128457_("TotalPoisonDamageDealt");
        assassinationKills = nbt.m_128451_("AssassinationKills");
        monsterKillCount = nbt.m_128451_("MonsterKillCount");
        humanKillCount = nbt.m_128451_("HumanKillCount");
        demonLordPoints = nbt.m_128451_("DemonLordPoints");
        heroPoints = nbt.m_128451_("HeroPoints");
        reducedTo1HPByHero = nbt.m_128471_("ReducedTo1HPByHero");
        hasDefeatedSBossAtLowHealth = nbt.m_128471_("HasDefeatedSBossAtLowHealth");
        heroCombatBoostActive = nbt.m_128471_("HeroCombatBoostActive");
        heroCombatBoostTicks = nbt.m_128451_("HeroCombatBoostTicks");
        needsHeroBoostHeal = nbt.m_128471_("NeedsHeroBoostHeal");
        heroBoostHP = nbt.m_128451_("HeroBoostHP");
        heroBoostMP = nbt.m_128451_("HeroBoostMP");
        heroBoostSPYellow = nbt.m_128451_("HeroBoostSPYellow");
        heroBoostSPRed = nbt.m_128451_("HeroBoostSPRed");
        heroBoostAttack = nbt.m_128451_("HeroBoostAttack");
        heroBoostDefense = nbt.m_128451_("HeroBoostDefense");
        heroBoostMagic = nbt.m_128451_("HeroBoostMagic");
        heroBoostResistance = nbt.m_128451_("HeroBoostResistance");
        heroBoostSpeed = nbt.m_128451_("HeroBoostSpeed");
        // Missing scale keys restore 100 rather than reading a value from the tag.
        powerScale = nbt.m_128441_("PowerScale") ? nbt.m_128457_("PowerScale") : 100.0F;
        speedScale = nbt.m_128441_("SpeedScale") ? nbt.m_128457_("SpeedScale") : 100.0F;
        isEvolving = nbt.m_128471_("IsEvolving");
        evolutionTimer = nbt.m_128451_("EvolutionTimer");
        targetEvolutionId = nbt.m_128461_("TargetEvolutionId");
        hpGrowthCounter = nbt.m_128451_("HPGrowthCounter");
        mpGrowthCounter = nbt.m_128451_("MPGrowthCounter");
            spYellowGrowthCounter = nbt.m_128451_("SPYellowGrowthCounter");
        spRedGrowthCounter = nbt.m_128451_("SPRedGrowthCounter");
        hpThresholdReached = nbt.m_128471_("HPThresholdReached");
        mpThresholdReached = nbt.m_128471_("MPThresholdReached");
        spYellowThresholdReached = nbt.m_128471_("SPYellowThresholdReached");
        spRedThresholdReached = nbt.m_128471_("SPRedThresholdReached");
        rottedHP = nbt.m_128457_("RottedHP");
        rotTimer = nbt.m_128451_("RotTimer");
        spaceRottedHP = nbt.m_128457_("SpaceRottedHP");
        magicPowerActive = nbt.m_128471_("MagicPowerActive");
            
        hereticAttackActive = nbt.m_128471_("HereticAttackActive");
        fireAttackActive = nbt.m_128471_("FireAttackActive");
        waterAttackActive = nbt.m_128471_("WaterAttackActive");
        iceAttackActive = nbt.m_128471_("IceAttackActive");
        windAttackActive = nbt.m_128471_("WindAttackActive");
        earthAttackActive = nbt.m_128471_("EarthAttackActive");
        lightningAttackActive = nbt.m_128471_("LightningAttackActive");
        lightAttackActive = nbt.m_128471_("LightAttackActive");
        darkAttackActive = nbt.m_128471_("DarkAttackActive");
        heavyAttackActive = nbt.m_128471_("HeavyAttackActive");
        poisonAttackActive = nbt.m_128471_("PoisonAttackActive");
        paralysisAttackActive = nbt.m_128471_("ParalysisAttackActive");
        rotAttackActive = nbt.m_128471_("RotAttackActive");
        acidAttackActive = nbt.m_128471_("AcidAttackActive");
        flameAttackActive = nbt.m_128471_("FlameAttackActive");
        boltAttackActive = nbt.m_128471_("BoltAttackActive");
        floodAttackActive = nbt.m_128471_("FloodAttackActive");
        freezeAttackActive = nbt.m_128471_("FreezeAttackActive");
        galeAttackActive = nbt.m_128471_("GaleAttackActive");
        deadlyPoisonAttackActive = nbt.m_128471_("DeadlyPoisonAttackActive");
        strongAcidAttackActive = nbt.m_128471_("StrongAcidAttackActive");
        enhancedParalysisAttackActive = nbt.m_128471_("EnhancedParalysisAttackActive");
        heavySuperAttackActive = nbt.m_128471_("HeavySuperAttackActive");
        terrainAttackActive = nbt.m_128471_("TerrainAttackActive");
        holyLightAttackActive = nbt.m_128471_("HolyLightAttackActive");
        blackAttackActive = nbt.m_128471_("BlackAttackActive");
        earthWyrmTerraWrapActive = nbt.m_128471_("EarthWyrmTerraWrapActive");
        fireWyrmFlameWrapActive = nbt.m_128471_("FireWyrmFlameWrapActive");
        lightAttribute = nbt.m_128471_("LightAttribute");
        darkAttribute = nbt.m_128471_("DarkAttribute");
        // The owner is touched only when the key exists: a malformed string sets it to null, while
        // an absent key leaves the previous owner in place.
        if (nbt.m_128441_("OwnerUUID")) {
            try {
                ownerUUID = UUID.fromString(nbt.m_128461_("OwnerUUID"));
            } catch (IllegalArgumentException ignored) {
                ownerUUID = null;
            }
        }
        earthDragonModeActive = nbt.m_128471_("EarthDragonModeActive");
        savedEarthDragonModeIndex = nbt.m_128451_("EarthDragonSavedMode");
        humanificationActive = nbt.m_128471_("HumanificationActive");
        magicWarfareActive = nbt.m_128471_("MagicWarfareActive");
        magicDivinityActive = nbt.m_128471_("MagicDivinityActive");
        mentalWarfareActive = nbt.m_128471_("MentalWarfareActive");
            battleDivinityActive = nbt.m_128471_("BattleDivinityActive");
        superAttackActive = nbt.m_128471_("SuperAttackActive");
        superAttackStacks = nbt.m_128451_("SuperAttackStacks");
        superAttackStackDecayTicks = nbt.m_128451_("SuperAttackStackDecayTicks");
        superAttackCooldown = nbt.m_128451_("SuperAttackCooldown");

        // Skills are saved as Skill0, Skill1 and so on, and read until the first missing index, so
        // entries after a gap in the numbering are not loaded.
        skills.clear();
        CompoundTag skillsNbt = nbt.m_128469_("Skills");
        int i = 0;
        while (skillsNbt.m_128441_("Skill" + i)) {
            CompoundTag skillNbt = skillsNbt.m_128469_("Skill" + i);
            String name = skillNbt.m_128461_("Name");
            String typeStr = skillNbt.m_128461_("Type");
            // An empty Type falls back to SkillManager.getType(name); a non-empty one must exactly
            // match a SkillType constant name, since valueOf throws on anything else.
            SkillType type = typeStr.isEmpty()
                    ? SkillManager.getType(name)
                    : SkillType.valueOf(typeStr);

            // Built from name, level and type first; experience, cooldown and the enabled flag are
            // then applied on top of the new instance.
            SkillInstance skill = new SkillInstance(
                    name,
                    skillNbt.m_128451_("Level"),
                    type
            );
            skill.addExperience(skillNbt.m_128451_("Experience"));
            skill.setCooldown(skillNbt.m_128451_("Cooldown"), skillNbt.m_128451_("MaxCooldown"));
            // A missing Enabled key counts as enabled; only a stored false disables the skill.
            skill.setEnabled(!skillNbt.m_128441_("Enabled") || skillNbt.m_128471_("Enabled"));
            // Casting state is read from the same per-skill tag.
            skill.loadCastingState(skillNbt);

            skills.put(name, skill);
            i++;
        }

        // Titles use the same contiguous Title0, Title1 numbering; the set collapses repeated
        // titles.
        titles.clear();
        CompoundTag titlesNbt = nbt.m_128469_("Titles");
        int index = 0;
        while (titlesNbt.m_128441_("Title" + index)) {
            titles.add(titlesNbt.m_128461_("Title" + index));
            index++;
        }

        resistanceTrainingDamage.clear();
        CompoundTag resistSkillsNbt = nbt.m_128469_("ResistanceTraining");
        int rIndex = 0;
        // The index advances even when an entry is rejected, so a skipped entry does not end the
        // loop; only a missing ProgressN key does.
        while (resistSkillsNbt.m_128441_("Progress" + rIndex)) {
            CompoundTag progressNbt = resistSkillsNbt.m_128469_("Progress" + rIndex);
            String resKey = progressNbt.m_128461_("Key");
            float damage = progressNbt.m_128457_("Damage");
            // Entries with an empty key or with zero or negative damage are dropped. Example:
            // Damage 0.0 is skipped, while 2.5 is kept.
            if (!resKey.isEmpty() && damage > 0) {
                resistanceTrainingDamage.put(resKey, damage);
            }
            rIndex++;
        }

        // Caps the current pools only after the maxima above are loaded. Example: SPYellow 15 with
        // getMaxSPYellow() at 12 becomes 12. Moving these lines above the stat reads would clamp
        // against stale maxima.
        currentSPYellow = Math.min(currentSPYellow, getMaxSPYellow());
        currentSPRed = Math.min(currentSPRed, getMaxSPRed());
        currentMP = Math.min(currentMP, getMaxMP());

        // Load scenario tracking data
        hpNearDeathCount = nbt.m_128451_("HpNearDeathCount");
        mpConsumeTotal = nbt.m_128451_("MpConsumeTotal");
        mpRegenTotal = nbt.m_128451_("MpRegenTotal");
        hpLostTotal = nbt.m_128451_("HpLostTotal");
        spConsumeTotal = nbt.m_128451_("SpConsumeTotal");
        spRedConsumeTotal = nbt.m_128451_("SpRedConsumeTotal");
        physicalDamageDealtTotal = nbt.m_128451_("PhysicalDamageDealtTotal");
        physicalDamageTakenTotal = nbt.m_128451_("PhysicalDamageTakenTotal");
        magicDamageDealtTotal = nbt.m_128451_("MagicDamageDealtTotal");
        magicDamageTakenTotal = nbt.m_128451_("MagicDamageTakenTotal");
        meleeAttackCount = nbt.m_128451_("MeleeAttackCount");
        spRestCycleCount = nbt.m_128451_("SpRestCycleCount");
        skillPointsHeldTicks = nbt.m_128451_("SkillPointsHeldTicks");
        mpExhaustionCount = nbt.m_128451_("MpExhaustionCount");
        spExhaustionCount = nbt.m_128451_("SpExhaustionCount");
        hpHealedTotal = nbt.m_128451_("HpHealedTotal");
        throwableThrowCount = nbt.m_128451_("ThrowableThrowCount");
        swimDistance = nbt.m_128451_("SwimDistance");
        blocksMovedCount = nbt.m_128451_("BlocksMovedCount");
        blocksExpConsumed = nbt.m_128451_("BlocksExpConsumed");
        bloodRelativeMeatConsumedCount = nbt.m_128451_("BloodRelativeMeatConsumedCount");
        rottenFoodConsumedCount = nbt.m_128451_("RottenFoodConsumedCount");
        painResistanceLowHPCount = nbt.m_128451_("PainResistanceLowHPCount");
        toxicFoodConsumedCount = nbt.m_128451_("ToxicFoodConsumedCount");

        foodOverEaten = nbt.m_128451_("FoodOverEaten");
        excessHP = nbt.m_128451_("ExcessHP");
        excessMP = nbt.m_128451_("ExcessMP");
        excessSPYellow = nbt.m_128451_("ExcessSPYellow");
        excessSPRed = nbt.m_128451_("ExcessSPRed");
        weightGain = nbt.m_128451_("WeightGain");
        snatchLootChestCount = nbt.m_128451_("SnatchLootChestCount");

        // Load active traps
        activeTraps.clear();
        // Traps are read only when the ActiveTraps tag exists; each TrapN entry is read as a UUID
        // until the check for the next index fails.
        if (nbt.m_128441_("ActiveTraps")) {
            CompoundTag trapsNbt = nbt.m_128469_("ActiveTraps");
            int trapIndex = 0;
            while (trapsNbt.m_128403_("Trap" + trapIndex)) {
                activeTraps.add(trapsNbt.m_128342_("Trap" + trapIndex));
                trapIndex++;
            }
        }

        // Load stat growth bonuses
        hpGrowthBonus = nbt.m_128451_("HpGrowthBonus");
        mpGrowthBonus = nbt.m_128451_("MpGrowthBonus");
        attackGrowthBonus = nbt.m_128451_("AttackGrowthBonus");
        defenseGrowthBonus = nbt.m_128451_("DefenseGrowthBonus");
        magicGrowthBonus = nbt.m_128451_("MagicGrowthBonus");
        resistanceGrowthBonus = nbt.m_128451_("ResistanceGrowthBonus");
        speedGrowthBonus = nbt.m_128451_("SpeedGrowthBonus");
        spYellowGrowthBonus = nbt.m_128451_("SpYellowGrowthBonus");
        spRedGrowthBonus = nbt.m_128451_("SpRedGrowthBonus");

        className = nbt.m_128461_("ClassName");
        ogreMagicCapable = nbt.m_128471_("OgreMagicCapable");
        divinityField = nbt.m_128451_("DivinityField");
        currentDivinityField = nbt.m_128451_("CurrentDivinityField");
        
        // Load thinking speed (defaults to 1)
        thinkingSpeed = nbt.m_128441_("ThinkingSpeed") ? nbt.m_128451_("ThinkingSpeed") : 1;
        thinkingSpeedBonus = nbt.m_128441_("ThinkingSpeedBonus") ? nbt.m_128451_("ThinkingSpeedBonus") : 0;
        activePerceptionSkillCount = nbt.m_128441_("ActivePerceptionSkillCount") ? nbt.m_128451_("ActivePerceptionSkillCount") : 0;
        activeDetectionModes = nbt.m_128441_("ActiveDetectionModes") ? nbt.m_128451_("ActiveDetectionModes") : 0;
        
        // Load Spatial Magic Special Ability Mode 1 max range
        spatialMagicMode1MaxRangeBlocks = nbt.m_128441_("SpatialMagicMode1MaxRangeBlocks") ? nbt.m_128451_("SpatialMagicMode1MaxRangeBlocks") : 10;
        
        // Load Fixate Box
        if (nbt.m_128441_("FixateBoxX")) {
            fixateBoxX = nbt.m_128451_("FixateBoxX");
            fixateBoxY = nbt.m_128451_("FixateBoxY");
            fixateBoxZ = nbt.m_128451_("FixateBoxZ");
            fixateBoxSize = nbt.m_128451_("FixateBoxSize");
        } else {
            // With no saved box, the sentinel coordinates and the default size of 3 are restored.
            fixateBoxX = Integer.MIN_VALUE;
            fixateBoxY = 0;
            fixateBoxZ = Integer.MIN_VALUE;
            fixateBoxSize = 3;
        }
        
        // Load Spatial Storage items
        spatialStorageItems.clear();
        if (nbt.m_128441_("SpatialStorageItems")) {
            ListTag itemsList = nbt.m_128437_("SpatialStorageItems", 10); // 10 = CompoundTag
            for (int idx = 0; idx < itemsList.size(); idx++) {
                CompoundTag itemTag = itemsList.m_128728_(idx);
                // Each compound becomes one ItemStack, kept in saved order.
                ItemStack stack = ItemStack.m_41712_(itemTag);
                spatialStorageItems.add(stack);
            }
        }
        
        // Called after the list is fully rebuilt, so it sees every loaded stack.
        validateSpatialStorageSize();

        // A mark whose tag fails to load is skipped silently, and the remaining marks still load.
        markedEntities.clear();
        if (nbt.m_128441_("MarkedEntities")) {
            ListTag marksList = nbt.m_128437_("MarkedEntities", 10);
            for (int idx = 0; idx < marksList.size(); idx++) {
                CompoundTag markTag = marksList.m_128728_(idx);
                try {
                    MarkedEntity mark = MarkedEntity.load(markTag);
                    markedEntities.put(mark.uuid(), mark);
                } catch (Exception ignored) {
                }
            }
        }
        // Tags without a UUID entry are skipped; the linked set keeps the first-seen order.
        consideredTeammates.clear();
        if (nbt.m_128441_("ConsideredTeammates")) {
            ListTag list = nbt.m_128437_("ConsideredTeammates", 10);
            for (int idx = 0; idx < list.size(); idx++) {
                CompoundTag uuidTag = list.m_128728_(idx);
                if (uuidTag.m_128403_("UUID")) {
                    consideredTeammates.add(uuidTag.m_128342_("UUID"));
                }
            }
        }
    }
}
