package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player race, stats, skills and ability state. Many values are also mirrored into player data
 * under string keys through the setPData helpers. Several paths skip player-side work when player
 * is null.
 */
public class PlayerSpiderData implements SpiderEvolver {

    private int spatialMagicMode1MaxRangeBlocks = 10;
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();
    private int spatialStorageWaterAmount = 0;
    private int spatialStorageLavaAmount = 0;
    private final List<ItemStack> merchantStashItems = new ArrayList<>();

    // ── Race and evolution ──────────────────────────────────────────────────
    private String raceId = "human";

    /**
     * Kept in step with raceId by init, both resets and setCurrentEvolution.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;

    // ── Progression ─────────────────────────────────────────────────────────
    private int level = 1;

    private int experience = 0;

    private final java.util.Map<String, SkillInstance> skills = new java.util.HashMap<>();
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();

    private final Set<String> titles = new HashSet<>();
    private final Set<String> temporaryTitles = new HashSet<>();

    private final List<java.util.UUID> activeTraps = new ArrayList<>();

    private java.util.UUID hookEntityId = null;

    private final java.util.Map<java.util.UUID, MarkedEntity> markedEntities = new java.util.HashMap<>();

    private int skillPointsHeldTicks = 0;
    private int survivalTicks = 0;

    private int skillPoints = 0;

    private boolean initialized = false;

    private boolean renderRaceModel = false;

    private boolean trueUniqueMode = false;

    private int thinkingSpeed = 1;
    private int thinkingSpeedBonus = 0;

    private int activePerceptionSkillCount = 0;

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    private int maxSPYellow = 10;
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;

    private int demonLordPoints = 0;
    private int heroPoints = 0;

    private boolean hasDefeatedSBossAtLowHealth = false;

    private int heroBoostMP = 0;
    private int heroBoostSPYellow = 0;
    private int heroBoostSPRed = 0;
    private int heroBoostAttack = 0;
    private int heroBoostDefense = 0;
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    private int heroBoostHP = 0;
    private int heroBoostSpeed = 0;

    private boolean isEvolving = false;

    private float rottedHP = 0f;

    private float spaceRottedHP = 0f;

    private int foodOverEaten = 0;

    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;

    private boolean earthWyrmTerraWrapActive = false;
    private boolean fireWyrmFlameWrapActive = false;

    private boolean lightAttribute = false;
    private boolean darkAttribute = false;

    /**
     * Dragon modes default to active with index 1. Only fullReset restores these; reset leaves
     * them alone.
     */
    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;
    private boolean fireDragonModeActive = true;
    private int savedFireDragonModeIndex = 1;
    private boolean lightDragonModeActive = true;
    private int savedLightDragonModeIndex = 1;

    private boolean humanificationActive = false;

    private final java.util.Map<java.util.UUID, Integer> freezeStacks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> poisonStacks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> burningTicks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> blindnessTicks = new java.util.HashMap<>();

    private Vec3 grappleAnchor = null;
    private int grappleTicks = 0;

    /**
     * -1.0 is both the start value and the value fullReset restores.
     */
    private float cachedThreat = -1.0f;
    private int activeCastingCount = 0;

    private final Player player;

    private int wyrmKillCount = 0;

    private int snatchLootChestCount = 0;

    /**
     * Insertion order of unlocked recipes is kept.
     */
    private final java.util.Set<String> forgemanshipUnlockedRecipes = new java.util.LinkedHashSet<>();

    private String pendingNaturalSkill = null;

    private String className = "";

    private boolean ogreMagicCapable = false;

    private int divinityField = 0;
    private int currentDivinityField = 0;

    private int spReductionEvents = 0;

    private int mpReductionEvents = 0;

    /**
     * NaN marks that no previous position exists yet. Any arithmetic with NaN stays NaN, so a
     * distance must not be added up until a real position has been stored. fullReset restores NaN.
     */
    private double lastSwimX = Double.NaN;
    private double lastSwimZ = Double.NaN;
    private boolean healingFromSkill = false;
    private double lastMoveX = Double.NaN;
    private double lastMoveZ = Double.NaN;
    private ResourceKey<Level> lastDimension = null;
    private MobEffectInstance cachedBlindness = null;
    private MobEffectInstance cachedSlowness = null;
    private MobEffectInstance cachedWeakness = null;

    /**
     * Order matters: caches are cleared before the evolution changes, pools are refilled only
     * after the new maxima are set, and titles are checked last so they see the new race, stats
     * and skills. Existing skills and titles are kept; only resistance training damage is cleared.
     */
    public void init(Evolution evolution) {
        clearAllStatCaches();
        this.currentEvolution = evolution;
        this.raceId = evolution.getRaceId();
        if (player != null) {
            setPDataString("KumoRace", this.raceId);
            setPDataString("KumoEvolution", evolution.getId());
        }

        resistanceTrainingDamage.clear();

        // Uses the player's random source when there is one, otherwise a standalone source, so
        // init also works with a null player.
        RandomSource rand = player != null ? player.m_217043_() : RandomSource.m_216327_();
        RaceStats stats = RaceStats.getStatsForEvolution(evolution, rand);

        this.maxHP = stats.getBaseHP();
        this.maxMP = stats.getBaseMP();
        this.attack = stats.getBaseAttack();
        this.defense = stats.getBaseDefense();
        this.magic = stats.getBaseMagic();
        this.resistance = stats.getBaseResistance();
        this.speed = stats.getBaseSpeed();
        this.maxSPYellow = stats.getBaseSPYellow();
        this.maxSPRed = stats.getBaseSPRed();

        this.currentSPYellow = maxSPYellow;
        this.currentSPRed = maxSPRed;
        this.currentMP = maxMP;
        // HP goes through its own setter instead of a field, unlike the SP and MP pools above.
        setCurrentSHP(maxHP);
        // init starts energy at 1000; both resets set it to 0.
        setMaEnergy(1000);

        // Random divinity field between 3000 and 10000
        this.divinityField = 3000 + rand.m_188503_(7001);
        // The current field starts full, equal to the rolled maximum.
        this.currentDivinityField = this.divinityField;

        initializeBaseSkills();
        PlayerMultipartHandler.refreshParts(player, currentEvolution);
        if (player != null) {
            player.m_6210_();
        }
        checkAcquirableTitles();
    }

    public void initSpider(SpiderEvolution spiderEvolution) {
        this.init(spiderEvolution);
    }

    public void initHuman(RandomSource rand) {
        this.init(HumanEvolution.HUMAN);
    }

    /**
     * Partial reset back to a fresh human. It keeps divinity, hero boosts, counters, dragon modes
     * and stored items; fullReset clears those. Unique skill and title ownership is released first
     * because the loops read skills and titles, so clearing those sets earlier would leave owners
     * registered.
     */
    public void reset() {
        experience = 0;
        if (player != null && !player.m_9236_().f_46443_ && player.m_9236_().m_7654_() != null) {
            player.m_20148_();
            UniqueSkillOwnershipData skillOwnership =
                    UniqueSkillOwnershipData.get(player.m_9236_().m_7654_());
            for (String skillId : skills.keySet()) {
                if (SkillManager.isUniqueSkill(skillId)
                        && skillOwnership.hasOwner(skillId)) {
                    skillOwnership.clearSkillOwner(skillId);
                }
            }
            UniqueTitleOwnershipData titleOwnership =
                    UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
            for (String titleName : titles) {
                TitleDefinition def =
                        TitleRegistry.get(titleName).orElse(null);
                if (def != null && def.isUnique() && titleOwnership.hasOwner(titleName)) {
                    titleOwnership.clearTitleOwner(titleName);
                }
            }
        }
        skills.clear();
        markSkillSnapshotDirty();
        resistanceTrainingDamage.clear();
        titles.clear();
        temporaryTitles.clear();
        skillPoints = 0;
        initialized = false;
        level = 1;
        currentEvolution = HumanEvolution.HUMAN;
        raceId = "human";
        if (player != null) {
            setPDataString("KumoRace", raceId);
            setPDataString("KumoEvolution", currentEvolution.getId());
        }
        // reset uses fixed pools of 20 and stats of 10, not the race roll that init uses, and not
        // the field defaults of 10 for the pools.
        maxHP = 20;
        maxMP = 20;
        maxSPYellow = 20;
        maxSPRed = 20;
        currentMP = 20;
        setCurrentSHP(20);
        currentSPYellow = 20;
        currentSPRed = 20;
        attack = 10;
        defense = 10;
        magic = 10;
        resistance = 10;
        speed = 10;
        setMaEnergy(0);
        rottedHP = 0f;
        setPDataInt("KumoRotTimer", 0);
        spaceRottedHP = 0f;
        activeTraps.clear();
        foodOverEaten = 0;
        excessHP = 0;
        excessMP = 0;
        excessSPYellow = 0;
        excessSPRed = 0;
        setPDataInt("ForgemanshipCraftCount", 0);
        forgemanshipUnlockedRecipes.clear();
        setKinControlActive(false);
        if (player != null) {
            // A null evolution is passed here, unlike init, which passes the current one.
            PlayerMultipartHandler.refreshParts(player, null);
            player.m_6210_();
        }
    }

    /**
     * Does everything reset does and also zeroes every counter, flag and cache. It also hands
     * stored items back, so the order of give-then-clear below matters.
     */
    public void fullReset() {
        experience = 0;
        if (player != null && !player.m_9236_().f_46443_ && player.m_9236_().m_7654_() != null) {
            player.m_20148_();
            UniqueSkillOwnershipData skillOwnership =
                    UniqueSkillOwnershipData.get(player.m_9236_().m_7654_());
            for (String skillId : skills.keySet()) {
                if (SkillManager.isUniqueSkill(skillId)
                        && skillOwnership.hasOwner(skillId)) {
                    skillOwnership.clearSkillOwner(skillId);
                }
            }
            UniqueTitleOwnershipData titleOwnership =
                    UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
            for (String titleName : titles) {
                TitleDefinition def =
                        TitleRegistry.get(titleName).orElse(null);
                if (def != null && def.isUnique() && titleOwnership.hasOwner(titleName)) {
                    titleOwnership.clearTitleOwner(titleName);
                }
            }
        }
        skills.clear();
        markSkillSnapshotDirty();
        resistanceTrainingDamage.clear();
        titles.clear();
        temporaryTitles.clear();
        skillPoints = 0;
        initialized = false;
        level = 1;
        currentEvolution = HumanEvolution.HUMAN;
        raceId = "human";
        if (player != null) {
            setPDataString("KumoRace", raceId);
            setPDataString("KumoEvolution", currentEvolution.getId());
        }
        renderRaceModel = false;
        trueUniqueMode = false;
        maxHP = 20;
        maxMP = 20;
        maxSPYellow = 20;
        maxSPRed = 20;
        currentMP = 20;
        setCurrentSHP(20);
        setMaxSHPReduced(0);
        currentSPYellow = 20;
        currentSPRed = 20;
        attack = 10;
        defense = 10;
        magic = 10;
        resistance = 10;
        speed = 10;
        setMaEnergy(0);
        rottedHP = 0f;
        setPDataInt("KumoRotTimer", 0);
        spaceRottedHP = 0f;
        activeTraps.clear();
        divinityField = 0;
        currentDivinityField = 0;
        setPDataInt("KumoThreadsmanshipDamageDealt", 0);
        setPDataInt("KumoSwordsmanshipDamageDealt", 0);
        setPDataInt("KumoHpGrow", 0);
        setPDataInt("KumoMpGrow", 0);
        setPDataInt("KumoSpYGrow", 0);
        setPDataInt("KumoSpRGrow", 0);
        setPDataBool("KumoHpThresh", false);
        setPDataBool("KumoMpThresh", false);
        setPDataBool("KumoSpYThresh", false);
        setPDataBool("KumoSpRThresh", false);
        setPDataInt("KumoMpConsume", 0);
        setPDataInt("KumoMpRegen", 0);
        setPDataInt("KumoHpLost", 0);
        setPDataInt("KumoSpConsume", 0);
        setPDataInt("KumoSpRedConsume", 0);
        setPDataInt("KumoPhysDmgDealt", 0);
        setPDataInt("KumoPhysDmgTaken", 0);
        setPDataInt("KumoMagicDmgDealt", 0);
        setPDataInt("KumoMagicDmgTaken", 0);
        setPDataInt("KumoMeleeAttacks", 0);
        setPDataInt("KumoBloodMeat", 0);
        setPDataInt("KumoRottenFood", 0);
        setPDataInt("KumoToxicFood", 0);
        setPDataInt("KumoSpRestCycles", 0);
        skillPointsHeldTicks = 0;
        survivalTicks = 0;
        setPDataInt("KumoAssiduityBlockCycles", 0);
        setPDataInt("KumoMpExhaust", 0);
        setPDataInt("KumoSpExhaust", 0);
        pendingNaturalSkill = null;
        snatchLootChestCount = 0;
        setPDataInt("SharpClawBlocksMined", 0);
        setPDataInt("ForgemanshipCraftCount", 0);
        forgemanshipUnlockedRecipes.clear();
        setPDataInt("KumoHpHealed", 0);
        setPDataInt("KumoThrowCount", 0);
        setPDataInt("KumoSwimDist", 0);
        lastSwimX = Double.NaN;
        lastSwimZ = Double.NaN;
        healingFromSkill = false;
        setPDataInt("KumoBlocksMoved", 0);
        setPDataInt("KumoBlocksExp", 0);
        lastMoveX = Double.NaN;
        lastMoveZ = Double.NaN;
        lastDimension = null;
        setPDataInt("KumoAssassinationKills", 0);
        setPDataInt("KumoMonsterKills", 0);
        setPDataInt("KumoHumanKills", 0);
        wyrmKillCount = 0;
        setPDataInt("KumoDragonKills", 0);
        demonLordPoints = 0;
        heroPoints = 0;
        setPDataBool("KumoReducedHero", false);
        hasDefeatedSBossAtLowHealth = false;
        setPDataBool("KumoHeroBoost", false);
        setPDataInt("KumoHeroTicks", 0);
        setPDataBool("KumoHeroHeal", false);
        heroBoostHP = 0;
        heroBoostMP = 0;
        heroBoostSPYellow = 0;
        heroBoostSPRed = 0;
        heroBoostAttack = 0;
        heroBoostDefense = 0;
        heroBoostMagic = 0;
        heroBoostResistance = 0;
        heroBoostSpeed = 0;
        setPDataFloat("KumoPoisonDmg", 0f);
        setPDataInt("KumoAgeDays", 0);
        setPDataInt("KumoTotalTicks", 0);
        setPowerScale(100f);
        setSpeedScale(100f);
        className = "";
        ogreMagicCapable = false;
        thinkingSpeed = 1;
        thinkingSpeedBonus = 0;
        activePerceptionSkillCount = 0;
        disableAllAttackEffects();
        earthWyrmTerraWrapActive = false;
        fireWyrmFlameWrapActive = false;
        lightAttribute = false;
        darkAttribute = false;
        earthDragonModeActive = true;
        savedEarthDragonModeIndex = 1;
        fireDragonModeActive = true;
        savedFireDragonModeIndex = 1;
        lightDragonModeActive = true;
        savedLightDragonModeIndex = 1;
        humanificationActive = false;
        isEvolving = false;
        setEvolutionTimer(0);
        setTargetEvolutionId("");
        setMagicWarfareActive(false);
        setMagicDivinityActive(false);
        setMentalWarfareActive(false);
        setBattleDivinityActive(false);
        setKinControlActive(false);
        freezeStacks.clear();
        poisonStacks.clear();
        burningTicks.clear();
        blindnessTicks.clear();
        setPDataInt("KumoHolyCD", 0);
        setSuperAttackActive(false);
        setSuperAttackStacks(0);
        setPDataInt("KumoSuperDecay", 0);
        setPDataInt("KumoSuperCD", 0);
        setPDataInt("KumoSuperLastHit", -999);
        grappleAnchor = null;
        grappleTicks = 0;
        foodOverEaten = 0;
        excessHP = 0;
        excessMP = 0;
        excessSPYellow = 0;
        excessSPRed = 0;
        clearAllDetectionModes();
        clearAllFiveSensesModes();
        clearAllFiveSensesSuperModes();
        spatialMagicMode1MaxRangeBlocks = 10;
        clearFixateBox();
        // Stored items are handed back to the player only on the side that passes this check. On
        // the other side the lists are just emptied.
        if (player != null && !player.m_9236_().f_46443_) {
            for (ItemStack stack : spatialStorageItems) {
                if (!stack.m_41619_()) {
                    player.m_7197_(stack, false, true);
                }
            }
        }
        // Cleared only after the hand-back loop has read every stack; clearing earlier would drop
        // the items.
        spatialStorageItems.clear();
        spatialStorageWaterAmount = 0;
        spatialStorageLavaAmount = 0;
        if (player != null && !player.m_9236_().f_46443_) {
            for (ItemStack stack : merchantStashItems) {
                if (!stack.m_41619_()) {
                    player.m_7197_(stack, false, true);
                }
            }
        }
        merchantStashItems.clear();
        markedEntities.clear();
        cancelAllCasting();
        cachedBlindness = null;
        cachedSlowness = null;
        cachedWeakness = null;
        resetSyncTracking();
        cachedThreat = -1.0f;
        activeCastingCount = 0;
        spReductionEvents = 0;
        mpReductionEvents = 0;
        if (player != null) {
            PlayerMultipartHandler.refreshParts(player, null);
            player.m_6210_();
        }
    }

    public float getRottedHP() {
        return rottedHP;
    }

    /**
     * Unlike addRottedHP, this setter applies no cap and no timer.
     */
    public void setRottedHP(float hp) {
        this.rottedHP = hp;
    }

    public int getFoodOverEaten() {
        return foodOverEaten;
    }

    /**
     * The running total is passed on, so the grant check sees the cumulative amount and not just
     * this meal. setFoodOverEaten does not trigger the check.
     */
    public void addFoodOverEaten(int amount) {
        this.foodOverEaten += amount;
        tryGrantNaturalSkill("overeating", 100, foodOverEaten);
    }

    public void setFoodOverEaten(int amount) {
        this.foodOverEaten = amount;
    }

    public int getExcessHP() {
        return excessHP;
    }

    public void setExcessHP(int amount) {
        // Clamped to 0..99999. For example, 30 with -50 added gives 0, and 99990 with 20 added
        // gives 99999. The same clamp applies to MP and both SP pools.
        this.excessHP = Math.min(Math.max(0, amount), 99999);
    }

    public void addExcessHP(int amount) {
        this.excessHP = Math.min(Math.max(0, this.excessHP + amount), 99999);
    }

    public int getExcessMP() {
        return excessMP;
    }

    public void setExcessMP(int amount) {
        this.excessMP = Math.min(Math.max(0, amount), 99999);
    }

    public void addExcessMP(int amount) {
        this.excessMP = Math.min(Math.max(0, this.excessMP + amount), 99999);
    }

    public int getExcessSPYellow() {
        return excessSPYellow;
    }

    public void setExcessSPYellow(int amount) {
        this.excessSPYellow = Math.min(Math.max(0, amount), 99999);
    }

    public void addExcessSPYellow(int amount) {
        this.excessSPYellow = Math.min(Math.max(0, this.excessSPYellow + amount), 99999);
    }

    /**
     * Returns what was actually removed. For example, with 30 stored, asking for 50 returns 30 and
     * leaves 0.
     */
    public int drainExcessSPYellow(int amount) {
        int drained = Math.min(excessSPYellow, amount);
        excessSPYellow -= drained;
        return drained;
    }

    public int getExcessSPRed() {
        return excessSPRed;
    }

    public void setExcessSPRed(int amount) {
        this.excessSPRed = Math.min(Math.max(0, amount), 99999);
    }

    public void addExcessSPRed(int amount) {
        this.excessSPRed = Math.min(Math.max(0, this.excessSPRed + amount), 99999);
    }

    public int getRotTimer() {
        return getPDataInt("KumoRotTimer", 0);
    }

    public void setRotTimer(int timer) {
        setPDataInt("KumoRotTimer", timer);
    }

    public Vec3 getGrappleAnchor() {
        return grappleAnchor;
    }

    public int getGrappleTicks() {
        return grappleTicks;
    }

    public void setGrappleAnchor(Vec3 anchor, int ticks) {
        this.grappleAnchor = anchor;
        this.grappleTicks = ticks;
    }

    /**
     * Returns the live list, so changes made by callers alter this player's state.
     */
    public List<java.util.UUID> getActiveTraps() {
        return activeTraps;
    }

    public java.util.UUID getHookEntityId() {
        return hookEntityId;
    }

    public void setHookEntityId(java.util.UUID id) {
        this.hookEntityId = id;
    }

    /**
     * Non-positive amounts and a missing player are ignored. The total is capped at currentMaxHP,
     * and every hit restarts "KumoRotTimer" at 1200.
     */
    public void addRottedHP(float amount) {
        if (amount <= 0 || player == null) return;
        float currentMaxHP = player.m_21233_();
        rottedHP = Math.min(currentMaxHP, rottedHP + amount);
        setPDataInt("KumoRotTimer", 20 * 60);
    }

    public float getSpaceRottedHP() {
        return spaceRottedHP;
    }

    public void setSpaceRottedHP(float hp) {
        this.spaceRottedHP = hp;
    }

    /**
     * Same cap as rotted HP, but it leaves the rot timer alone.
     */
    public void addSpaceRottedHP(float amount) {
        if (amount <= 0 || player == null) return;
        float currentMaxHP = player.m_21233_();
        spaceRottedHP = Math.min(currentMaxHP, spaceRottedHP + amount);
    }

    public boolean isSpiderRace() {
        return currentEvolution instanceof SpiderEvolution;
    }

    public boolean isHumanRace() {
        return currentEvolution instanceof HumanEvolution;
    }

    public boolean isVampireRace() {
        return currentEvolution instanceof VampireEvolution;
    }

    public boolean isMouseRace() {
        return currentEvolution instanceof MouseEvolution;
    }

    public boolean isFishRace() {
        return currentEvolution instanceof FishEvolution;
    }

    public boolean isGoblinRace() {
        return currentEvolution instanceof GoblinEvolution;
    }

    @Override
    public Evolution getCurrentEvolution() {
        return currentEvolution;
    }

    /**
     * Only swaps the evolution and refreshes parts. Unlike init it rerolls no stats, grants no
     * base skills and checks no titles.
     */
    @Override
    public void setCurrentEvolution(Evolution evolution) {
        // currentEvolution and raceId are always set together, and the "KumoRace" and
        // "KumoEvolution" keys mirror them.
        this.currentEvolution = evolution;
        this.raceId = evolution.getRaceId();
        if (player != null) {
            setPDataString("KumoRace", evolution.getRaceId());
            setPDataString("KumoEvolution", evolution.getId());
        }
        if (player != null) {
            PlayerMultipartHandler.refreshParts(player, evolution);
        }
    }

    /**
     * Does nothing when there is no evolution.
     */
    private void initializeBaseSkills() {
        if (currentEvolution == null) return;
        RaceSkillInstances.grantBaseSkills(currentEvolution, this);
    }

    private void grantEvolutionBonuses(Evolution evolution) {
        RaceSkillInstances.grantEvolutionBonuses(evolution, this);
    }

    /**
     * Delegates with 1 as the second argument.
     */
    @Override
    public void addSkill(String skill) {
        addSkill(skill, 1);
    }
}
