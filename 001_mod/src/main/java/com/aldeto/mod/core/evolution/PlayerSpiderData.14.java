package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.logic.ExpManager;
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

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player race, evolution, stat, skill and title state, restored from a saved tag by loadNBT.
 */
public class PlayerSpiderData implements SpiderEvolver {

    private int spatialMagicMode1MaxRangeBlocks = 10;
    // Integer.MIN_VALUE in X/Z marks that no fixate box is set
    private int fixateBoxX = Integer.MIN_VALUE;
    private int fixateBoxY = 0;
    private int fixateBoxZ = Integer.MIN_VALUE;
    private int fixateBoxSize = 3;
    private int preciseMagicChargeMode = 0;
    private float preciseMagicChargePercent = 0.01F;
    private int preciseMagicChargeFlat = 10;
    private UUID selectedDirectTalkTarget = null;
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();
    private int spatialStorageWaterAmount = 0;
    private int spatialStorageLavaAmount = 0;
    private final List<ItemStack> merchantStashItems = new ArrayList<>();

    /**
     * loadNBT replaces this with "spider" when the saved RaceId is empty.
     */
    private String raceId = "human";
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    private int level = 1;
    private int experience = 0;
    private final Map<String, SkillInstance> skills = new HashMap<>();
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    private final Set<String> titles = new HashSet<>();
    private final Set<String> temporaryTitles = new HashSet<>();
    private final List<UUID> activeTraps = new ArrayList<>();
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();
    private final Map<UUID, SoulMarkData> soulMarks = new HashMap<>();
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();
    private int skillPointsHeldTicks = 0;
    private int survivalTicks = 0;
    private int skillPoints = 0;
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private boolean hasEliminatedSkills = false;
    private int thinkingSpeed = 1;
    private int thinkingSpeedBonus = 0;
    private int activePerceptionSkillCount = 0;

    private int activeDetectionModes = 0;

    private int activeFiveSensesModes = 0;

    private int activeFiveSensesSuperModes = 0;

    private final Player player;

    /**
     * Current SP and MP have no initializer, so they start at 0 until loaded.
     */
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

    private float rottedHP = 0;
    private float spaceRottedHP = 0;
    private boolean magicPowerActive = false;
    private int foodOverEaten = 0;
    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;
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
    private boolean earthWyrmTerraWrapActive = false;
    private boolean fireWyrmFlameWrapActive = false;
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;
    @Nullable
    private UUID ownerUUID = null;

    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;
    private boolean fireDragonModeActive = true;
    private int savedFireDragonModeIndex = 1;
    private boolean lightDragonModeActive = true;
    private int savedLightDragonModeIndex = 1;
    private boolean humanificationActive = false;

    private Vec3 grappleAnchor = null;
    private int grappleTicks = 0;
    private int wyrmKillCount = 0;

    /**
     * Replaces this instance's state from the tag. Each collection is cleared before it is
     * refilled, so a reload never merges with earlier contents.
     */
    public void loadNBT(CompoundTag nbt) {
        this.initialized = nbt.m_128471_("Initialized");
        this.renderRaceModel = nbt.m_128471_("RenderRaceModel");
        this.trueUniqueMode = nbt.m_128471_("TrueUniqueMode");
        this.hasEliminatedSkills = nbt.m_128471_("HasEliminatedSkills");
        this.raceId = nbt.m_128461_("RaceId");
        // A tag with no RaceId loads as "spider", even though a fresh instance starts as "human".
        if (this.raceId.isEmpty()) {
            this.raceId = "spider";
        }
        // The player can be null, so the race and evolution ids are mirrored into player data only
        // when a player is attached.
        if (player != null) this.setPDataString("KumoRace", this.raceId);

        String evoId = nbt.m_128461_("Evolution");
        // An empty evolution id is not mirrored, so the previously stored KumoEvolution value is
        // left as it was.
        if (player != null && !evoId.isEmpty()) {
            this.setPDataString("KumoEvolution", evoId);
        }
        // The literal "none" means no evolution and leaves currentEvolution null. Every other id,
        // including an empty one, goes through Evolution.fromId.
        this.currentEvolution = evoId.equals("none") ? null : Evolution.fromId(evoId);
        this.level = nbt.m_128451_("Level");
        this.experience = nbt.m_128451_("Experience");

        this.currentSPYellow = nbt.m_128451_("SPYellow");
        this.currentSPRed = nbt.m_128451_("SPRed");
        // The current MP is taken from MP, else MaxMP, else MPStat. A save without an MP entry
        // therefore starts at its maximum MP.
        this.currentMP = nbt.m_128441_("MP") ? nbt.m_128451_("MP")
                : nbt.m_128441_("MaxMP") ? nbt.m_128451_("MaxMP") : nbt.m_128451_("MPStat");
        // The grapple is restored only when the tick count is positive. Otherwise both the anchor
        // and the count are reset, so no stale anchor survives a load.
        if (nbt.m_128441_("GrappleTicks") && nbt.m_128451_("GrappleTicks") > 0) {
            this.grappleAnchor = new Vec3(nbt.m_128459_("GrappleX"), nbt.m_128459_("GrappleY"), nbt.m_128459_("GrappleZ"));
            this.grappleTicks = nbt.m_128451_("GrappleTicks");
        } else {
            this.grappleAnchor = null;
            this.grappleTicks = 0;
        }

        // Older saves used the *Stat / Base* keys
        this.maxSPYellow = nbt.m_128441_("MaxSPYellow") ? nbt.m_128451_("MaxSPYellow") : nbt.m_128451_("BaseSPYellow");
        this.maxSPRed = nbt.m_128441_("MaxSPRed") ? nbt.m_128451_("MaxSPRed") : nbt.m_128451_("BaseSPRed");
        this.maxHP = nbt.m_128441_("MaxHP") ? nbt.m_128451_("MaxHP") : nbt.m_128451_("HPStat");
        this.maxMP = nbt.m_128441_("MaxMP") ? nbt.m_128451_("MaxMP") : nbt.m_128451_("MPStat");
        this.attack = nbt.m_128441_("Attack") ? nbt.m_128451_("Attack") : nbt.m_128451_("AttackStat");
        this.defense = nbt.m_128441_("Defense") ? nbt.m_128451_("Defense") : nbt.m_128451_("DefenseStat");
        this.magic = nbt.m_128441_("Magic") ? nbt.m_128451_("Magic") : nbt.m_128451_("MagicStat");
        this.resistance = nbt.m_128441_("Resistance") ? nbt.m_128451_("Resistance") : nbt.m_128451_("ResistanceStat");
        this.speed = nbt.m_128441_("Speed") ? nbt.m_128451_("Speed") : nbt.m_128451_("SpeedStat");

        this.skillPoints = nbt.m_128451_("SkillPoints");
        this.demonLordPoints = nbt.m_128451_("DemonLordPoints");
        this.heroPoints = nbt.m_128451_("HeroPoints");

        this.hasDefeatedSBossAtLowHealth = nbt.m_128471_("HasDefeatedSBossAtLowHealth");
        this.heroBoostHP = nbt.m_128451_("HeroBoostHP");
        this.heroBoostMP = nbt.m_128451_("HeroBoostMP");
        this.heroBoostSPYellow = nbt.m_128451_("HeroBoostSPYellow");
        this.heroBoostSPRed = nbt.m_128451_("HeroBoostSPRed");
        this.heroBoostAttack = nbt.m_128451_("HeroBoostAttack");
        this.heroBoostDefense = nbt.m_128451_("HeroBoostDefense");
        this.heroBoostMagic = nbt.m_128451_("HeroBoostMagic");
        this.heroBoostResistance = nbt.m_128451_("HeroBoostResistance");
        this.heroBoostSpeed = nbt.m_128451_("HeroBoostSpeed");

        this.isEvolving = nbt.m_128471_("IsEvolving");
        this.rottedHP = nbt.m_128457_("RottedHP");
        this.spaceRottedHP = nbt.m_128457_("SpaceRottedHP");
        this.magicPowerActive = nbt.m_128471_("MagicPowerActive");
        this.hereticAttackActive = nbt.m_128471_("HereticAttackActive");
        this.fireAttackActive = nbt.m_128471_("FireAttackActive");
        this.waterAttackActive = nbt.m_128471_("WaterAttackActive");
        this.iceAttackActive = nbt.m_128471_("IceAttackActive");
        this.windAttackActive = nbt.m_128471_("WindAttackActive");
        this.earthAttackActive = nbt.m_128471_("EarthAttackActive");
        this.lightningAttackActive = nbt.m_128471_("LightningAttackActive");
        this.lightAttackActive = nbt.m_128471_("LightAttackActive");
        this.darkAttackActive = nbt.m_128471_("DarkAttackActive");
        this.heavyAttackActive = nbt.m_128471_("HeavyAttackActive");
        this.poisonAttackActive = nbt.m_128471_("PoisonAttackActive");
        this.paralysisAttackActive = nbt.m_128471_("ParalysisAttackActive");
        this.rotAttackActive = nbt.m_128471_("RotAttackActive");
        this.acidAttackActive = nbt.m_128471_("AcidAttackActive");
        this.flameAttackActive = nbt.m_128471_("FlameAttackActive");
        this.boltAttackActive = nbt.m_128471_("BoltAttackActive");
        this.floodAttackActive = nbt.m_128471_("FloodAttackActive");
        this.freezeAttackActive = nbt.m_128471_("FreezeAttackActive");
        this.galeAttackActive = nbt.m_128471_("GaleAttackActive");
        this.deadlyPoisonAttackActive = nbt.m_128471_("DeadlyPoisonAttackActive");
        this.strongAcidAttackActive = nbt.m_128471_("StrongAcidAttackActive");
        this.enhancedParalysisAttackActive = nbt.m_128471_("EnhancedParalysisAttackActive");
        this.heavySuperAttackActive = nbt.m_128471_("HeavySuperAttackActive");
        this.terrainAttackActive = nbt.m_128471_("TerrainAttackActive");
        this.holyLightAttackActive = nbt.m_128471_("HolyLightAttackActive");
        this.blackAttackActive = nbt.m_128471_("BlackAttackActive");
        this.earthWyrmTerraWrapActive = nbt.m_128471_("EarthWyrmTerraWrapActive");
        this.fireWyrmFlameWrapActive = nbt.m_128471_("FireWyrmFlameWrapActive");
        this.lightAttribute = nbt.m_128471_("LightAttribute");
        this.darkAttribute = nbt.m_128471_("DarkAttribute");
        // ownerUUID is only assigned when the tag has an OwnerUUID entry. Without one, the value
        // already held by this instance stays. An unparsable string clears it to null.
        if (nbt.m_128441_("OwnerUUID")) {
            try {
                this.ownerUUID = UUID.fromString(nbt.m_128461_("OwnerUUID"));
            } catch (IllegalArgumentException ignored) {
                this.ownerUUID = null;
            }
        }
        this.earthDragonModeActive = nbt.m_128471_("EarthDragonModeActive");
        this.savedEarthDragonModeIndex = nbt.m_128451_("EarthDragonSavedMode");
        this.fireDragonModeActive = nbt.m_128471_("FireDragonModeActive");
        this.savedFireDragonModeIndex = nbt.m_128451_("FireDragonSavedMode");
        this.lightDragonModeActive = nbt.m_128471_("LightDragonModeActive");
        this.savedLightDragonModeIndex = nbt.m_128451_("LightDragonSavedMode");
        this.humanificationActive = nbt.m_128471_("HumanificationActive");

        this.skills.clear();
        CompoundTag skillsTag = nbt.m_128469_("Skills");
        // Skills are stored as Skill0, Skill1, … and reading stops at the first missing index, so
        // saved indices must run from 0 without gaps or later entries are silently dropped. The
        // title, temporary title, resistance progress and trap loops below follow the same rule.
        for (int i = 0; skillsTag.m_128441_("Skill" + i); i++) {
            CompoundTag s = skillsTag.m_128469_("Skill" + i);
            String skillName = s.m_128461_("Name");
            String typeStr = s.m_128461_("Type");
            // An empty Type falls back to looking the type up by skill name. A non-empty Type must
            // exactly match a SkillType constant; otherwise valueOf throws
            // IllegalArgumentException, which nothing here catches, so the rest of the load does
            // not run.
            SkillType type = typeStr.isEmpty() ? SkillManager.getType(skillName) : SkillType.valueOf(typeStr);
            SkillInstance skill = new SkillInstance(skillName, s.m_128451_("Level"), type);
            skill.addExperience(s.m_128451_("Experience"));
            skill.setCooldown(s.m_128451_("Cooldown"), s.m_128451_("MaxCooldown"));
            // A skill saved without an Enabled entry loads as enabled.
            skill.setEnabled(!s.m_128441_("Enabled") || s.m_128471_("Enabled"));
            skill.loadCastingState(s);
            // Skills are keyed by name, so a repeated name keeps only the last entry read.
            skills.put(skillName, skill);
        }
        // The skill map was just rebuilt, so the skill snapshot is flagged for recomputation.
        markSkillSnapshotDirty();

        this.titles.clear();
        CompoundTag titlesTag = nbt.m_128469_("Titles");
        for (int i = 0; titlesTag.m_128441_("Title" + i); i++) {
            this.titles.add(titlesTag.m_128461_("Title" + i));
        }

        this.temporaryTitles.clear();
        CompoundTag tempTitlesTag = nbt.m_128469_("TemporaryTitles");
        for (int i = 0; tempTitlesTag.m_128441_("TempTitle" + i); i++) {
            this.temporaryTitles.add(tempTitlesTag.m_128461_("TempTitle" + i));
        }

        this.resistanceTrainingDamage.clear();
        CompoundTag resistanceTag = nbt.m_128469_("ResistanceTraining");
        for (int i = 0; resistanceTag.m_128441_("Progress" + i); i++) {
            CompoundTag progressTag = resistanceTag.m_128469_("Progress" + i);
            String key = progressTag.m_128461_("Key");
            float damage = progressTag.m_128457_("Damage");
            // Entries with an empty key or non-positive damage are dropped rather than kept as
            // zero progress.
            if (!key.isEmpty() && damage > 0.0F) {
                this.resistanceTrainingDamage.put(key, damage);
            }
        }

        // These clamps come after the maximum stats are read, so they cap against the loaded
        // maxima rather than the field defaults. They only lower values above the maximum and
        // never raise negative ones.
        this.currentSPYellow = Math.min(this.currentSPYellow, getMaxSPYellow());
        this.currentSPRed = Math.min(this.currentSPRed, getMaxSPRed());
        this.currentMP = Math.min(this.currentMP, getMaxMP());

        this.skillPointsHeldTicks = nbt.m_128451_("SkillPointsHeldTicks");
        this.survivalTicks = nbt.m_128451_("SurvivalTicks");
        this.foodOverEaten = nbt.m_128451_("FoodOverEaten");
        this.excessHP = nbt.m_128451_("ExcessHP");
        this.excessMP = nbt.m_128451_("ExcessMP");
        this.excessSPYellow = nbt.m_128451_("ExcessSPYellow");
        this.excessSPRed = nbt.m_128451_("ExcessSPRed");
        this.snatchLootChestCount = nbt.m_128451_("SnatchLootChestCount");

        this.forgemanshipUnlockedRecipes.clear();
        if (nbt.m_128441_("ForgemanshipUnlockedRecipes")) {
            ListTag recipesTag = nbt.m_128437_("ForgemanshipUnlockedRecipes", 8);
            for (int i = 0; i < recipesTag.size(); i++) {
                this.forgemanshipUnlockedRecipes.add(recipesTag.m_128778_(i));
            }
        }
        this.wyrmKillCount = nbt.m_128451_("WyrmKillCount");

        this.activeTraps.clear();
        if (nbt.m_128441_("ActiveTraps")) {
            CompoundTag trapsTag = nbt.m_128469_("ActiveTraps");
            for (int i = 0; trapsTag.m_128403_("Trap" + i); i++) {
                this.activeTraps.add(trapsTag.m_128342_("Trap" + i));
            }
        }

        this.className = nbt.m_128461_("ClassName");
        this.ogreMagicCapable = nbt.m_128471_("OgreMagicCapable");
        this.divinityField = nbt.m_128451_("DivinityField");
        this.currentDivinityField = nbt.m_128451_("CurrentDivinityField");

        // When these keys are absent, the fallbacks match the field initializers, so a fresh save
        // and an old save without the keys behave the same.
        this.thinkingSpeed = nbt.m_128441_("ThinkingSpeed") ? nbt.m_128451_("ThinkingSpeed") : 1;
        this.thinkingSpeedBonus = nbt.m_128441_("ThinkingSpeedBonus") ? nbt.m_128451_("ThinkingSpeedBonus") : 0;
        this.activePerceptionSkillCount = nbt.m_128441_("ActivePerceptionSkillCount") ? nbt.m_128451_("ActivePerceptionSkillCount") : 0;
        this.activeDetectionModes = nbt.m_128441_("ActiveDetectionModes") ? nbt.m_128451_("ActiveDetectionModes") : 0;
        this.activeFiveSensesModes = nbt.m_128441_("ActiveFiveSensesModes") ? nbt.m_128451_("ActiveFiveSensesModes") : 0;
        this.activeFiveSensesSuperModes = nbt.m_128441_("ActiveFiveSensesSuperModes") ? nbt.m_128451_("ActiveFiveSensesSuperModes") : 0;
        this.preciseMagicChargeMode = nbt.m_128441_("PreciseMagicChargeMode") ? nbt.m_128451_("PreciseMagicChargeMode") : 0;
        this.preciseMagicChargePercent = nbt.m_128441_("PreciseMagicChargePercent") ? nbt.m_128457_("PreciseMagicChargePercent") : 0.01F;
        this.preciseMagicChargeFlat = nbt.m_128441_("PreciseMagicChargeFlat") ? nbt.m_128451_("PreciseMagicChargeFlat") : 10;
        this.spatialMagicMode1MaxRangeBlocks = nbt.m_128441_("SpatialMagicMode1MaxRangeBlocks") ? nbt.m_128451_("SpatialMagicMode1MaxRangeBlocks") : 10;

        // FixateBoxX alone decides whether a box is restored. When it is absent, all four fields
        // return to the no-box state, with MIN_VALUE in X and Z.
        if (nbt.m_128441_("FixateBoxX")) {
            this.fixateBoxX = nbt.m_128451_("FixateBoxX");
            this.fixateBoxY = nbt.m_128451_("FixateBoxY");
            this.fixateBoxZ = nbt.m_128451_("FixateBoxZ");
            this.fixateBoxSize = nbt.m_128451_("FixateBoxSize");
        } else {
            this.fixateBoxX = Integer.MIN_VALUE;
            this.fixateBoxY = 0;
            this.fixateBoxZ = Integer.MIN_VALUE;
            this.fixateBoxSize = 3;
        }

        spatialStorageItems.clear();
        if (nbt.m_128441_("SpatialStorageItems")) {
            ListTag spatialStorage = nbt.m_128437_("SpatialStorageItems", 10);
            for (int i = 0; i < spatialStorage.size(); i++) {
                spatialStorageItems.add(ItemStack.m_41712_(spatialStorage.m_128728_(i)));
            }
        }
        // Runs only after the list has been fully rebuilt from the tag.
        validateSpatialStorageSize();
        spatialStorageWaterAmount = nbt.m_128451_("SpatialStorageWaterAmount");
        spatialStorageLavaAmount = nbt.m_128451_("SpatialStorageLavaAmount");

        merchantStashItems.clear();
        if (nbt.m_128441_("MerchantStashItems")) {
            ListTag merchantStash = nbt.m_128437_("MerchantStashItems", 10);
            for (int i = 0; i < merchantStash.size(); i++) {
                merchantStashItems.add(ItemStack.m_41712_(merchantStash.m_128728_(i)));
            }
        }

        this.markedEntities.clear();
        if (nbt.m_128441_("MarkedEntities")) {
            ListTag me = nbt.m_128437_("MarkedEntities", 10);
            for (int i = 0; i < me.size(); i++) {
                CompoundTag entry = me.m_128728_(i);
                // A marked entity that fails to load is skipped on its own, so one bad entry does
                // not discard the others. When two entries share a UUID, the later one replaces
                // the earlier.
                try {
                    MarkedEntity m = MarkedEntity.load(entry);
                    this.markedEntities.put(m.uuid(), m);
                } catch (Exception ignored) {}
            }
        }

        this.soulMarks.clear();
        if (nbt.m_128441_("SoulMarks")) {
            ListTag sm = nbt.m_128437_("SoulMarks", 10);
            for (int i = 0; i < sm.size(); i++) {
                CompoundTag entry = sm.m_128728_(i);
                // Same per-entry tolerance as marked entities: a failing soul mark is skipped, and
                // a duplicate UUID keeps the last entry.
                try {
                    SoulMarkData m = SoulMarkData.load(entry);
                    this.soulMarks.put(m.uuid(), m);
                } catch (Exception ignored) {}
            }
        }

        this.consideredTeammates.clear();
        if (nbt.m_128441_("ConsideredTeammates")) {
            // Duplicates collapse in the set, and the LinkedHashSet keeps the saved order. Entries
            // without a UUID are skipped.
            ListTag ct = nbt.m_128437_("ConsideredTeammates", 10);
            for (int i = 0; i < ct.size(); i++) {
                CompoundTag te = ct.m_128728_(i);
                if (te.m_128403_("UUID")) this.consideredTeammates.add(te.m_128342_("UUID"));
            }
        }

        // A missing key clears any previously selected target.
        if (nbt.m_128441_("SelectedDirectTalkTarget")) this.selectedDirectTalkTarget = nbt.m_128342_("SelectedDirectTalkTarget");
        else this.selectedDirectTalkTarget = null;
    }

    @Override
    public void addExperience(int exp) {
        // Experience handling is delegated to ExpManager. Only a server-side player is marked
        // dirty, so a client-side instance never triggers a sync.
        ExpManager.addExperience(this, exp);

        if (player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
        }
    }

    public boolean isEvolving() { return isEvolving; }

    /**
     * The evolution timer and target live in the player's persistent data under the Kumo* keys
     * rather than in this tag. They default to 0 and an empty string.
     */
    public int getEvolutionTimer() { return getPDataInt("KumoEvoTimer", 0); }
    public void setEvolutionTimer(int val) { setPDataInt("KumoEvoTimer", val); }

    public String getTargetEvolutionId() { return getPDataString("KumoEvoTarget", ""); }
    public void setTargetEvolutionId(String id) { setPDataString("KumoEvoTarget", id); }

    /**
     * Read from player data, with 0 when nothing has been recorded.
     */
    public int getSwordsmanshipDamageDealt() { return getPDataInt("KumoSwordsmanshipDamageDealt", 0); }
}
