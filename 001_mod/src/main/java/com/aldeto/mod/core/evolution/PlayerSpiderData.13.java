package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player race, evolution, stat, skill and toggle state, with saveNBT writing all of it into
 * one CompoundTag. A new instance starts as a level 1 human with every base stat at 10.
 */
public class PlayerSpiderData implements SpiderEvolver {
    private String raceId = "human";
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    private int level = 1;
    private int experience = 0;
    /**
     * Keyed by skill name. saveNBT stores this key as each skill's "Name".
     */
    private final Map<String, SkillInstance> skills = new HashMap<>();
    // Resistance training progress (damage-based).
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    private final Set<String> titles = new HashSet<>();
    // Temporary titles
    private final Set<String> temporaryTitles = new HashSet<>();
    /**
     * A List rather than a Set, so order is preserved and the same UUID may appear more than once.
     */
    private final List<UUID> activeTraps = new ArrayList<>();
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();
    /**
     * Keyed by UUID, but only the values are persisted.
     */
    private final Map<UUID, SoulMarkData> soulMarks = new HashMap<>(); // Soul mark tracking
    // Teammates
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();
    // Tracking timer
    private int skillPointsHeldTicks = 0;
    private int survivalTicks = 0;
    private int skillPoints = 0;
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false; // True Unique mode toggle
    private boolean hasEliminatedSkills = false;

    // Thinking speed level.
    private int thinkingSpeed = 1;

    // Bonus added to thinking speed.
    private int thinkingSpeedBonus = 0;

    // Number of active perception skills.
    private int activePerceptionSkillCount = 0;

    // Active detection modes.
    private int activeDetectionModes = 0;

    // Active five senses modes.
    private int activeFiveSensesModes = 0;

    // Active five senses super modes.
    private int activeFiveSensesSuperModes = 0;

    // SP and MP
    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    // Base Stats
    private int maxSPYellow = 10;
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;

    // Tracking for Hero Points
    private int demonLordPoints = 0;
    private int heroPoints = 0;
    private boolean hasDefeatedSBossAtLowHealth = false;

    // Hero stat boosts
    private int heroBoostMP = 0;
    /**
     * Hero boosts are kept apart from the base stats and saved under their own "HeroBoost" keys,
     * so the base values are never altered by them.
     */
    private int heroBoostSPYellow = 0;
    private int heroBoostSPRed = 0;
    private int heroBoostAttack = 0;
    private int heroBoostDefense = 0;
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    private int heroBoostHP = 0;
    private int heroBoostSpeed = 0;

    // Evolution lock
    private boolean isEvolving = false;

    // Rot effect tracking
    private float rottedHP = 0.0f;
    // Rot from attacks in space.
    private float spaceRottedHP = 0.0f;

    // Magic Power active state
    private boolean magicPowerActive = false;

    // Food over-eaten tracking
    private int foodOverEaten = 0;

    // Stat storage for overflow mechanic
    private int excessHP = 0;
    /**
     * Overflow amounts for the stat storage mechanic, persisted one by one beside the max values.
     */
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;

    // Attack-type toggle flags.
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
    private boolean enhancedParalysisAttackActive = false;
    private boolean heavySuperAttackActive = false;
    private boolean terrainAttackActive = false;
    private boolean holyLightAttackActive = false;
    private boolean blackAttackActive = false;
    // Earth Wyrm Terra Wrap toggle.
    private boolean earthWyrmTerraWrapActive = false;
    // Fire Wyrm Flame Wrap toggle.
    private boolean fireWyrmFlameWrapActive = false;
    // Light Attribute / Dark Attribute toggles.
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;
    // Pet System
    // ownerUUID: UUID of the owning player; null = no owner
    @Nullable private UUID ownerUUID = null;
    // Earth Dragon mode
    private boolean earthDragonModeActive = true;
    // Saved Earth Dragon mode index
    private int savedEarthDragonModeIndex = 1;
    // Fire Dragon mode
    private boolean fireDragonModeActive = true;
    /**
     * Dragon modes start active with saved index 1, so a new player already has a stored mode
     * index for each dragon.
     */
    private int savedFireDragonModeIndex = 1;
    // Light Dragon mode
    private boolean lightDragonModeActive = true;
    private int savedLightDragonModeIndex = 1;
    // Whether the humanification effect is active.
    private boolean humanificationActive = false;
    // Grapple target; null = no active grapple.
    private Vec3 grappleAnchor = null;
    /**
     * Ticks of the current grapple. It is persisted only while grappleAnchor is non-null.
     */
    private int grappleTicks = 0;
    // Number of Wyrms the player has killed. Persists in NBT under "WyrmKillCount".
    private int wyrmKillCount = 0;
    // Class-system: id of the chosen class, or "" if none.
    private String className = "";
    // Max range in blocks for spatial magic mode 1.
    private int spatialMagicMode1MaxRangeBlocks = 10;
    // Fixate box. X=Integer.MIN_VALUE means not set.
    private int fixateBoxX = Integer.MIN_VALUE;
    /**
     * X at Integer.MIN_VALUE means no fixate box. Y, Z and size are only meaningful when X is set,
     * and they are saved or removed together with it.
     */
    private int fixateBoxY = 0;
    private int fixateBoxZ = Integer.MIN_VALUE;
    private int fixateBoxSize = 3;
    // Precise magic charge mode
    private int preciseMagicChargeMode = 0;
    // CUSTOM precise charge percentage
    private float preciseMagicChargePercent = 0.01f;
    // CUSTOM precise charge flat amount
    private int preciseMagicChargeFlat =10;
    /**
     * Null means no direct talk target. It is saved only when set.
     */
    private UUID selectedDirectTalkTarget = null;
    // persisted in NBT.
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();
    // Storage Scroll: water amount.
    private int spatialStorageWaterAmount = 0;
    // Storage Scroll: lava amount.
    private int spatialStorageLavaAmount = 0;
    // Merchant stash items.
    private final List<ItemStack> merchantStashItems = new ArrayList<>();

    /**
     * Writes into the tag the caller passes in, which may already hold keys from an earlier save.
     * That is why the grapple and fixate-box keys are removed when those values are unset: an old
     * position left behind would otherwise be saved again.
     */
    public void saveNBT(CompoundTag tag) {
        tag.m_128379_("Initialized", initialized);
        tag.m_128379_("RenderRaceModel", renderRaceModel);
        tag.m_128379_("TrueUniqueMode", trueUniqueMode);
        tag.m_128379_("HasEliminatedSkills", hasEliminatedSkills);
        tag.m_128359_("RaceId", raceId);
        // A null evolution is written as "none", so the key is always present and never null.
        tag.m_128359_("Evolution", currentEvolution != null ? currentEvolution.getId() : "none");
        tag.m_128405_("Level", level);
        tag.m_128405_("Experience", experience);
        tag.m_128405_("SPYellow", currentSPYellow);
        tag.m_128405_("SPRed", currentSPRed);
        tag.m_128405_("MP", currentMP);

        // Persistent grapple state.
        if (grappleAnchor != null) {
            // X, Y and Z are each stored under their own key. GrappleTicks is written only
            // alongside them, so a tick count never appears without an anchor.
            tag.m_128347_("GrappleX", grappleAnchor.f_82479_);
            tag.m_128347_("GrappleY", grappleAnchor.f_82480_);
            tag.m_128347_("GrappleZ", grappleAnchor.f_82481_);
            tag.m_128405_("GrappleTicks", grappleTicks);
        } else {
            // Removing all four keys together keeps the set all-or-nothing. Leaving any one behind
            // would mix a stale value with an absent anchor.
            tag.m_128473_("GrappleX"); tag.m_128473_("GrappleY"); tag.m_128473_("GrappleZ");
            tag.m_128473_("GrappleTicks");
        }

        tag.m_128405_("MaxSPYellow", maxSPYellow);
        tag.m_128405_("MaxSPRed", maxSPRed);
        tag.m_128405_("MaxHP", maxHP);
        tag.m_128405_("MaxMP", maxMP);
        tag.m_128405_("Attack", attack);
        tag.m_128405_("Defense", defense);
        tag.m_128405_("Magic", magic);
        tag.m_128405_("Resistance", resistance);
        tag.m_128405_("Speed", speed);
        tag.m_128405_("SkillPoints", skillPoints);
        tag.m_128379_("IsEvolving", isEvolving);

        // Save hero-specific data
        tag.m_128405_("DemonLordPoints", demonLordPoints);
        tag.m_128405_("HeroPoints", heroPoints);
        tag.m_128379_("HasDefeatedSBossAtLowHealth", hasDefeatedSBossAtLowHealth);

        tag.m_128405_("HeroBoostHP", heroBoostHP);
        tag.m_128405_("HeroBoostMP", heroBoostMP);
        tag.m_128405_("HeroBoostSPYellow", heroBoostSPYellow);
        tag.m_128405_("HeroBoostSPRed", heroBoostSPRed);
        tag.m_128405_("HeroBoostAttack", heroBoostAttack);
        tag.m_128405_("HeroBoostDefense", heroBoostDefense);
        tag.m_128405_("HeroBoostMagic", heroBoostMagic);
        tag.m_128405_("HeroBoostResistance", heroBoostResistance);
        tag.m_128405_("HeroBoostSpeed", heroBoostSpeed);

        // Save rot data
        tag.m_128350_("RottedHP", rottedHP);
        tag.m_128350_("SpaceRottedHP", spaceRottedHP);
        tag.m_128379_("MagicPowerActive", magicPowerActive);
        tag.m_128379_("HereticAttackActive", hereticAttackActive);
        tag.m_128379_("FireAttackActive", fireAttackActive);
        tag.m_128379_("WaterAttackActive", waterAttackActive);
        tag.m_128379_("IceAttackActive", iceAttackActive);
        tag.m_128379_("WindAttackActive", windAttackActive);
        tag.m_128379_("EarthAttackActive", earthAttackActive);
        tag.m_128379_("LightningAttackActive", lightningAttackActive);
        tag.m_128379_("LightAttackActive", lightAttackActive);
        tag.m_128379_("DarkAttackActive", darkAttackActive);
        tag.m_128379_("HeavyAttackActive", heavyAttackActive);
        tag.m_128379_("PoisonAttackActive", poisonAttackActive);
        tag.m_128379_("ParalysisAttackActive", paralysisAttackActive);
        tag.m_128379_("RotAttackActive", rotAttackActive);
        tag.m_128379_("AcidAttackActive", acidAttackActive);
        tag.m_128379_("FlameAttackActive", flameAttackActive);
        tag.m_128379_("BoltAttackActive", boltAttackActive);
        tag.m_128379_("FloodAttackActive", floodAttackActive);
        tag.m_128379_("FreezeAttackActive", freezeAttackActive);
        tag.m_128379_("GaleAttackActive", galeAttackActive);
        tag.m_128379_("DeadlyPoisonAttackActive", deadlyPoisonAttackActive);
        tag.m_128379_("StrongAcidAttackActive", strongAcidAttackActive);
        tag.m_128379_("EnhancedParalysisAttackActive", enhancedParalysisAttackActive);
        tag.m_128379_("HeavySuperAttackActive", heavySuperAttackActive);
        tag.m_128379_("TerrainAttackActive", terrainAttackActive);
        tag.m_128379_("HolyLightAttackActive", holyLightAttackActive);
        tag.m_128379_("BlackAttackActive", blackAttackActive);
        tag.m_128379_("EarthWyrmTerraWrapActive", earthWyrmTerraWrapActive);
        tag.m_128379_("FireWyrmFlameWrapActive", fireWyrmFlameWrapActive);
        tag.m_128379_("LightAttribute", lightAttribute);
        tag.m_128379_("DarkAttribute", darkAttribute);

        // Pet System
        if (ownerUUID != null) tag.m_128359_("OwnerUUID", ownerUUID.toString());
        tag.m_128379_("EarthDragonModeActive", earthDragonModeActive);
        tag.m_128405_("EarthDragonSavedMode", savedEarthDragonModeIndex);
        tag.m_128379_("FireDragonModeActive", fireDragonModeActive);
        tag.m_128405_("FireDragonSavedMode", savedFireDragonModeIndex);
        tag.m_128379_("LightDragonModeActive", lightDragonModeActive);
        tag.m_128405_("LightDragonSavedMode", savedLightDragonModeIndex);
        tag.m_128379_("HumanificationActive", humanificationActive);

        // Save skills
        CompoundTag skillsTag = new CompoundTag();
        // The counter only makes each compound key unique. HashMap iteration order is unspecified,
        // so "Skill0" can hold a different skill from one save to the next. The skill's identity
        // is the "Name" field inside each entry.
        int i = 0;
        for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("Name", entry.getKey());
            skillTag.m_128405_("Level", entry.getValue().getLevel());
            skillTag.m_128405_("Experience", entry.getValue().getExperience());
            skillTag.m_128405_("Cooldown", entry.getValue().getCooldownTicks());
            skillTag.m_128405_("MaxCooldown", entry.getValue().getMaxCooldownTicks());
            // The cooldown and casting state write their own keys into the same per-skill compound
            // as the fixed fields around them.
            entry.getValue().saveCooldownState(skillTag);
            skillTag.m_128379_("Enabled", entry.getValue().isEnabled());
            skillTag.m_128359_("Type", entry.getValue().getType().name());
            entry.getValue().saveCastingState(skillTag);
            // The postfix increment gives keys from "Skill0" up to "Skill" + (count - 1). An empty
            // map writes an empty "Skills" compound rather than no key.
            skillsTag.m_128365_("Skill" + i++, skillTag);
        }
        tag.m_128365_("Skills", skillsTag);

        // Save resistance training progress
        CompoundTag resistanceTag = new CompoundTag();
        int r = 0;
        // Each entry pairs the training key with its accumulated damage as a float, because the
        // map keys are arbitrary strings and are not used as tag keys.
        for (Map.Entry<String, Float> entry : resistanceTrainingDamage.entrySet()) {
            CompoundTag progressTag = new CompoundTag();
            progressTag.m_128359_("Key", entry.getKey());
            progressTag.m_128350_("Damage", entry.getValue());
            resistanceTag.m_128365_("Progress" + r++, progressTag);
        }
        tag.m_128365_("ResistanceTraining", resistanceTag);

        // Save titles
        CompoundTag titlesTag = new CompoundTag();
        int j = 0;
        // Titles come from a HashSet, so the order behind "Title0", "Title1" and so on is
        // unspecified. Duplicates cannot occur.
        for (String title : titles) {
            titlesTag.m_128359_("Title" + j++, title);
        }
        tag.m_128365_("Titles", titlesTag);

        // Save temporary titles
        CompoundTag tempTitlesTag = new CompoundTag();
        int tj = 0;
        for (String title : temporaryTitles) {
            tempTitlesTag.m_128359_("TempTitle" + tj++, title);
        }
        tag.m_128365_("TemporaryTitles", tempTitlesTag);

        // Save traps
        CompoundTag trapsTag = new CompoundTag();
        int t = 0;
        // Traps keep their list order, and a UUID that appears twice in the list is written twice.
        for (UUID trapUuid : activeTraps) {
            trapsTag.m_128362_("Trap" + t++, trapUuid);
        }
        tag.m_128365_("ActiveTraps", trapsTag);

        // Save tracking
        tag.m_128405_("SkillPointsHeldTicks", skillPointsHeldTicks);
        tag.m_128405_("SurvivalTicks", survivalTicks);

        // Save food over-eaten count
        tag.m_128405_("FoodOverEaten", foodOverEaten);

        // Save stat storage excess values
        tag.m_128405_("ExcessHP", excessHP);
        tag.m_128405_("ExcessMP", excessMP);
        tag.m_128405_("ExcessSPYellow", excessSPYellow);
        tag.m_128405_("ExcessSPRed", excessSPRed);

        // Snatch loot chest count.
        tag.m_128405_("SnatchLootChestCount", snatchLootChestCount);

        // Forgemanship: unlocked recipes.
        if (!forgemanshipUnlockedRecipes.isEmpty()) {
            // Written only when at least one recipe is unlocked. Unlike "Skills" and "Titles", an
            // empty set produces no key at all.
            ListTag recipesTag = new ListTag();
            for (String recipeId : forgemanshipUnlockedRecipes) recipesTag.add(StringTag.m_129297_(recipeId));
            tag.m_128365_("ForgemanshipUnlockedRecipes", recipesTag);
        }

        // Wyrm kill count.
        tag.m_128405_("WyrmKillCount", wyrmKillCount);

        // Class-system: persist the chosen class id ("" if no specialization yet).
        tag.m_128359_("ClassName", className);
        // Ogre Magic flag.
        tag.m_128379_("OgreMagicCapable", ogreMagicCapable);
        // Divinity field.
        tag.m_128405_("DivinityField", divinityField);
        tag.m_128405_("CurrentDivinityField", currentDivinityField);

        // Thinking speed and perception state.
        tag.m_128405_("ThinkingSpeed", thinkingSpeed);
        tag.m_128405_("ThinkingSpeedBonus", thinkingSpeedBonus);
        tag.m_128405_("ActivePerceptionSkillCount", activePerceptionSkillCount);
        tag.m_128405_("ActiveDetectionModes", activeDetectionModes);
        tag.m_128405_("ActiveFiveSensesModes", activeFiveSensesModes);
        tag.m_128405_("ActiveFiveSensesSuperModes", activeFiveSensesSuperModes);

        // Precise magic charge settings.
        tag.m_128405_("PreciseMagicChargeMode", preciseMagicChargeMode);
        tag.m_128350_("PreciseMagicChargePercent", preciseMagicChargePercent);
        tag.m_128405_("PreciseMagicChargeFlat", preciseMagicChargeFlat);

        // Spatial magic settings and storage.
        tag.m_128405_("SpatialMagicMode1MaxRangeBlocks", spatialMagicMode1MaxRangeBlocks);
        // Only X is checked. Integer.MIN_VALUE works as "unset" because it is not a usable block
        // coordinate.
        if (fixateBoxX != Integer.MIN_VALUE) {
            tag.m_128405_("FixateBoxX", fixateBoxX);
            tag.m_128405_("FixateBoxY", fixateBoxY);
            tag.m_128405_("FixateBoxZ", fixateBoxZ);
            tag.m_128405_("FixateBoxSize", fixateBoxSize);
        } else {
            tag.m_128473_("FixateBoxX"); tag.m_128473_("FixateBoxY");
            tag.m_128473_("FixateBoxZ"); tag.m_128473_("FixateBoxSize");
        }
        // Runs before the list is read, so what gets written is the storage list as it stands
        // after this call.
        validateSpatialStorageSize();
        ListTag storageTag = new ListTag();
        for (ItemStack itemStack : spatialStorageItems) {
            // Each stack is saved into its own fresh compound, and list position is kept. The
            // order of storage slots therefore survives the save.
            storageTag.add(itemStack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("SpatialStorageItems", storageTag);
        tag.m_128405_("SpatialStorageWaterAmount", spatialStorageWaterAmount);
        tag.m_128405_("SpatialStorageLavaAmount", spatialStorageLavaAmount);

        // Merchant stash.
        ListTag merchantStashTag = new ListTag();
        for (ItemStack itemStack : merchantStashItems) {
            merchantStashTag.add(itemStack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("MerchantStashItems", merchantStashTag);

        // Save marked entities
        if (!markedEntities.isEmpty()) {
            // Only the map values are written, and the UUID keys are not stored beside them. An
            // empty map writes no "MarkedEntities" key.
            ListTag marksTag = new ListTag();
            for (MarkedEntity mark : markedEntities.values()) {
                marksTag.add(mark.save());
            }
            tag.m_128365_("MarkedEntities", marksTag);
        }

        // Soul marks
        if (!soulMarks.isEmpty()) {
            ListTag soulMarksTag = new ListTag();
            // As with marked entities, only values are written, and only when at least one soul
            // mark exists.
            for (SoulMarkData soulMark : soulMarks.values()) soulMarksTag.add(soulMark.save());
            tag.m_128365_("SoulMarks", soulMarksTag);
        }

        // Save considered teammates
        if (!consideredTeammates.isEmpty()) {
            // consideredTeammates is a LinkedHashSet, so teammates are written in the order they
            // were first added. Each UUID is wrapped in a compound because the list holds
            // compounds.
            ListTag teammatesTag = new ListTag();
            for (UUID teammateUuid : consideredTeammates) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.m_128362_("UUID", teammateUuid);
                teammatesTag.add(uuidTag);
            }
            tag.m_128365_("ConsideredTeammates", teammatesTag);
        }

        // Selected direct talk target
        if (selectedDirectTalkTarget != null) {
            // Absent key means no target is selected. A null target writes nothing, but it does
            // not remove a key left by an earlier save.
            tag.m_128362_("SelectedDirectTalkTarget", selectedDirectTalkTarget);
        }
    }

}
