/*
 * Keeps one player's progression record for the mod: race and evolution, level and experience,
 * current and maximum resource pools, combat stats with growth and hero boosts, skills, training
 * progress, titles, traps, marks, teammates, spatial storage, and many counters and toggles. The
 * fields are plain mutable state. saveNBT walks them and writes each into the CompoundTag it is
 * given under a fixed string key, nesting collections as sub-tags or lists. Optional state such as
 * the grapple anchor and the fixate box is written when present and has its keys removed when
 * absent, so a reader can test for key presence. The spatial storage list goes through
 * validateSpatialStorageSize before it is serialized.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.skill.SkillInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayerSpiderData implements SpiderEvolver {
    
    // ==================== 空間 ====================
    private int spatialMagicMode1MaxRangeBlocks = 10;
    // Integer.MIN_VALUE は固定ボックス未設定を表す
    private int fixateBoxX = Integer.MIN_VALUE;
    /**
     * Y defaults to 0 rather than the sentinel. saveNBT decides whether the box exists from X
     * alone, and writes or removes Y, Z and size together with it.
     */
    private int fixateBoxY = 0;
    private int fixateBoxZ = Integer.MIN_VALUE;
    /**
     * The default size of 3 is saved only while the box is set, so an unset box leaves no
     * FixateBoxSize key.
     */
    private int fixateBoxSize = 3;
    /**
     * The list is final, so its identity never changes; only its contents do. saveNBT serializes
     * the stacks in list order, so position n in SpatialStorageItems matches index n here.
     */
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();
    
    // ==================== 種族・進化 ====================
    private String raceId = "human";
    /**
     * Defaults to the human evolution to match the "human" race id. If this is set to null,
     * saveNBT writes the literal "none" under Evolution instead of failing on getId.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    /**
     * Level starts at 1 while experience starts at 0, so a fresh record is a level-1 player with
     * no progress toward the next level.
     */
    private int level = 1;
    private int experience = 0;
    
    // ==================== スキル ====================
    private final Map<String, SkillInstance> skills = new HashMap<>();
    
    // ==================== 耐性訓練 ====================
    // Map: key -> currentDamage
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    
    // ==================== 称号 ====================
    private final Set<String> titles = new HashSet<>();
    
    // ==================== アクティブトラップ ====================
    private final List<UUID> activeTraps = new ArrayList<>();
    
    // ==================== マーク・味方 ====================
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();
    /**
     * The LinkedHashSet keeps teammates unique and remembers the order they were added. That order
     * becomes the order of the saved ConsideredTeammates list, unlike titles, whose HashSet order
     * is arbitrary.
     */
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();
    
    /**
     * Although declared beside the mode flags, this tick counter is saved with the statistics
     * counters under SkillPointsHeldTicks.
     */
    private int skillPointsHeldTicks = 0;
    private int skillPoints = 0;
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private boolean loseUniqueOnDeathMode = false;
    private boolean hasEliminatedSkills = false;
    /**
     * Base thinking speed starts at 1 and its bonus at 0. They are stored and saved as separate
     * ints rather than as one pre-added value.
     */
    private int thinkingSpeed = 1;
    private int thinkingSpeedBonus = 0;
    /**
     * Both counts start at 0 and are saved as ints under ActivePerceptionSkillCount and
     * ActiveDetectionModes.
     */
    private int activePerceptionSkillCount = 0;
    private int activeDetectionModes = 0;
    
    // ==================== HP・MP・SP ====================
    private int currentSPYellow;  // 黄SP
    /**
     * The current SP, MP and SHP pools have no initializer, so they start at 0, while the matching
     * maximums below start at 10.
     */
    private int currentSPRed;    // 赤SP
    private int currentMP;    // MP
    private int currentSHP;
    
    // SHP減少値（永続的な上限削減）
    private int maxSHPReduced = 0;
    
    // ==================== ステータス ====================
    private int maxSPYellow = 10;
    /**
     * Every maximum pool and combat stat here starts at 10 and is saved under its own key in one
     * block of saveNBT.
     */
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;
    /**
     * MA energy is the one value in this group that starts at 0 instead of 10.
     */
    private int maEnergy = 0;
    
    // ==================== ステータス成長ボーナス ====================
    // 成長率由来のボーナス値
    private int hpGrowthBonus = 0;
    /**
     * Each growth bonus is kept in its own field, apart from the stat it relates to, and is saved
     * under its own GrowthBonus key.
     */
    private int mpGrowthBonus = 0;
    private int attackGrowthBonus = 0;
    private int defenseGrowthBonus = 0;
    private int magicGrowthBonus = 0;
    private int resistanceGrowthBonus = 0;
    private int speedGrowthBonus = 0;
    private int spYellowGrowthBonus = 0;
    private int spRedGrowthBonus = 0;
    
    /**
     * Both scales are floats starting at 100.0 and are saved as floats, so fractional values
     * survive a save.
     */
    private float powerScale = 100.0f;
    private float speedScale = 100.0f;
    
    /**
     * Age in days and total ticks are separate counters. Both are saved, and nothing in this code
     * advances either one.
     */
    private int ageInDays = 0;
    private int totalTicks = 0;
    
    // ==================== 暗殺 ====================
    private int assassinationKills = 0;
    
    // ==================== モンスター討伐成長 ====================
    private int monsterKillCount = 0;
    
    // ==================== 人殺し成長 ====================
    private int humanKillCount = 0;
    
    // ==================== Demon Lord ====================
    /** 魔王ポイント */
    private int demonLordPoints = 0;
    
    // ==================== Hero ====================
    /** 勇者ポイント */
    private int heroPoints = 0;
    
    /** 勇者により 1HP にされた状態か */
    private boolean reducedTo1HPByHero = false;
    
    /** SBossを低体力状態で討伐したか */
    private boolean hasDefeatedSBossAtLowHealth = false;
    
    /** 勇者の一時的戦闘ブースト有効か */
    private boolean heroCombatBoostActive = false;
    
    /** ブースト残りtick数 */
    private int heroCombatBoostTicks = 0;
    
    /** 適用済みの各ステータスブースト値 */
    private int heroBoostMP = 0;
    /**
     * These per-stat boost amounts are saved individually together with the active flag and
     * remaining ticks, so a reload restores both whether a boost is running and how much it added
     * to each stat.
     */
    private int heroBoostSPYellow = 0;
    private int heroBoostSPRed = 0;
    private int heroBoostAttack = 0;
    private int heroBoostDefense = 0;
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    private int heroBoostHP = 0;
    private int heroBoostSpeed = 0;
    
    /** 勇者ブースト回復が必要か */
    private boolean needsHeroBoostHeal = false;
    
    // ==================== 毒 ====================
    private float totalPoisonDamageDealt = 0.0f;
    
    // ==================== 進化中状態 ====================
    private boolean isEvolving = false;
    /**
     * The timer and target id are saved even when isEvolving is false. The target therefore
     * round-trips as the empty string when no evolution is pending.
     */
    private int evolutionTimer = 0;
    private String targetEvolutionId = "";
    
    // ==================== 成長カウンター ====================
    private int hpGrowthCounter = 0;
    /**
     * Counters and their threshold flags come in pairs for HP, MP, yellow SP and red SP. The
     * counters are saved in one block and the flags in a later block of saveNBT.
     */
    private int mpGrowthCounter = 0;
    private int spYellowGrowthCounter = 0;
    private int spRedGrowthCounter = 0;
    private boolean hpThresholdReached = false;
    private boolean mpThresholdReached = false;
    private boolean spYellowThresholdReached = false;
    private boolean spRedThresholdReached = false;
    
    // ==================== 腐食 ====================
    private float rottedHP = 0.0f;
    /**
     * The rot timer is an int, while both rotted HP amounts are floats and are saved as floats.
     */
    private int rotTimer = 0;
    private float spaceRottedHP = 0.0f;
    private boolean magicPowerActive = false;
    
    // ==================== 過食 ====================
    private int foodOverEaten = 0;
    /**
     * The overeating counter and the four excess pools start at 0 and are saved among the
     * statistics counters, next to weight gain.
     */
    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;
    private int weightGain = 0;
    
    // ==================== 攻撃アクティブ状態 ====================
    private boolean hereticAttackActive = false;
    /**
     * Each elemental or status attack mode is an independent boolean. Several can be true at once,
     * and each is saved under its own AttackActive key.
     */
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
    
    /**
     * Writes every field of this record into nbt, overwriting keys that already exist. It returns
     * nothing and reads no state back. Conditional sections either remove their keys or skip them
     * when the state is absent.
     */
    public void saveNBT(CompoundTag nbt) {
        // Mode flags go first as booleans. Their order in the tag has no meaning, because each is
        // addressed by its own key.
        nbt.m_128379_("Initialized", initialized);
        nbt.m_128379_("RenderRaceModel", renderRaceModel);
        nbt.m_128379_("TrueUniqueMode", trueUniqueMode);
        nbt.m_128379_("LoseUniqueOnDeathMode", loseUniqueOnDeathMode);
        nbt.m_128379_("HasEliminatedSkills", hasEliminatedSkills);
        nbt.m_128359_("RaceId", raceId);
        // The evolution is saved by id string, not as an object, so loading must look the id back
        // up. Null becomes "none".
        nbt.m_128359_("Evolution", currentEvolution != null ? currentEvolution.getId() : "none");
        nbt.m_128405_("Level", level);
        nbt.m_128405_("Experience", experience);
        nbt.m_128405_("SPYellow", currentSPYellow);
        nbt.m_128405_("SPRed", currentSPRed);
        nbt.m_128405_("MP", currentMP);
        nbt.m_128405_("SHP", currentSHP);
        
        // SHP減少値（永続的な上限削減）の保存
        nbt.m_128405_("MaxSHPReduced", maxSHPReduced);
        
        // グラップル状態
        if (grappleAnchor != null) {
            // The three anchor coordinates and the grapple tick count are written only when an
            // anchor exists. Otherwise the four keys are deleted, so a missing GrappleX means no
            // anchor, even on a tag that held one before.
            nbt.m_128347_("GrappleX", grappleAnchor.f_82479_);
            nbt.m_128347_("GrappleY", grappleAnchor.f_82480_);
            nbt.m_128347_("GrappleZ", grappleAnchor.f_82481_);
            nbt.m_128405_("GrappleTicks", grappleTicks);
        } else {
            // 明示的にクリア（古いデータが残らないように）
            nbt.m_128473_("GrappleX");
            nbt.m_128473_("GrappleY");
            nbt.m_128473_("GrappleZ");
            nbt.m_128473_("GrappleTicks");
        }
        
        // Maximum pools and combat stats are written as ints, together with skill points and MA
        // energy.
        nbt.m_128405_("MaxSPYellow", maxSPYellow);
        nbt.m_128405_("MaxSPRed", maxSPRed);
        nbt.m_128405_("MaxHP", maxHP);
        nbt.m_128405_("MaxMP", maxMP);
        nbt.m_128405_("Attack", attack);
        nbt.m_128405_("Defense", defense);
        nbt.m_128405_("Magic", magic);
        nbt.m_128405_("Resistance", resistance);
        nbt.m_128405_("Speed", speed);
        nbt.m_128405_("SkillPoints", skillPoints);
        nbt.m_128405_("MAEnergy", maEnergy);
        
        // Scales use the float writer, unlike the integer stats around them.
        nbt.m_128350_("PowerScale", powerScale);
        nbt.m_128350_("SpeedScale", speedScale);
        
        nbt.m_128405_("AgeInDays", ageInDays);
        nbt.m_128405_("TotalTicks", totalTicks);
        
        // 毒ダメージ累計の保存
        nbt.m_128350_("TotalPoisonDamageDealt", totalPoisonDamageDealt);
        
        // 進化中状態
        nbt.m_128379_("IsEvolving", isEvolving);
        // The evolution timer and target id are written unconditionally alongside the isEvolving
        // flag.
        nbt.m_128405_("EvolutionTimer", evolutionTimer);
        nbt.m_128359_("TargetEvolutionId", targetEvolutionId);
        
        // 成長カウンター
        nbt.m_128405_("HPGrowthCounter", hpGrowthCounter);
        nbt.m_128405_("MPGrowthCounter", mpGrowthCounter);
        nbt.m_128405_("SPYellowGrowthCounter", spYellowGrowthCounter);
        nbt.m_128405_("SPRedGrowthCounter", spRedGrowthCounter);
        
        // 暗殺
        nbt.m_128405_("AssassinationKills", assassinationKills);
        
        // モンスター討伐成長
        nbt.m_128405_("MonsterKillCount", monsterKillCount);
        // 人殺し成長
        nbt.m_128405_("HumanKillCount", humanKillCount);
        
        // Demon Lord
        nbt.m_128405_("DemonLordPoints", demonLordPoints);
        
        // Hero
        nbt.m_128405_("HeroPoints", heroPoints);
        // Hero state flags and the remaining boost ticks are written together, so an interrupted
        // boost resumes with the ticks it had left.
        nbt.m_128379_("ReducedTo1HPByHero", reducedTo1HPByHero);
        nbt.m_128379_("HasDefeatedSBossAtLowHealth", hasDefeatedSBossAtLowHealth);
        nbt.m_128379_("HeroCombatBoostActive", heroCombatBoostActive);
        nbt.m_128405_("HeroCombatBoostTicks", heroCombatBoostTicks);
        nbt.m_128379_("NeedsHeroBoostHeal", needsHeroBoostHeal);
        // ブーストステータス
        nbt.m_128405_("HeroBoostHP", heroBoostHP);
        // The per-stat boost values follow the flags. HP is written first here even though its
        // field is declared last.
        nbt.m_128405_("HeroBoostMP", heroBoostMP);
        nbt.m_128405_("HeroBoostSPYellow", heroBoostSPYellow);
        nbt.m_128405_("HeroBoostSPRed", heroBoostSPRed);
        nbt.m_128405_("HeroBoostAttack", heroBoostAttack);
        nbt.m_128405_("HeroBoostDefense", heroBoostDefense);
        nbt.m_128405_("HeroBoostMagic", heroBoostMagic);
        nbt.m_128405_("HeroBoostResistance", heroBoostResistance);
        nbt.m_128405_("HeroBoostSpeed", heroBoostSpeed);
        
        // ステータス閾値到達フラグ
        nbt.m_128379_("HPThresholdReached", hpThresholdReached);
        nbt.m_128379_("MPThresholdReached", mpThresholdReached);
        nbt.m_128379_("SPYellowThresholdReached", spYellowThresholdReached);
        nbt.m_128379_("SPRedThresholdReached", spRedThresholdReached);
        
        // 腐食
        nbt.m_128350_("RottedHP", rottedHP);
        // Rotted HP values are floats and the rot timer is an int, so each uses the matching
        // writer.
        nbt.m_128405_("RotTimer", rotTimer);
        nbt.m_128350_("SpaceRottedHP", spaceRottedHP);
        nbt.m_128379_("MagicPowerActive", magicPowerActive);
        
        // 攻撃アクティブ状態
        nbt.m_128379_("HereticAttackActive", hereticAttackActive);
        // Every attack toggle is written whether true or false, so a loaded tag always carries an
        // explicit value for each.
        nbt.m_128379_("FireAttackActive", fireAttackActive);
        nbt.m_128379_("WaterAttackActive", waterAttackActive);
        nbt.m_128379_("IceAttackActive", iceAttackActive);
        nbt.m_128379_("WindAttackActive", windAttackActive);
        nbt.m_128379_("EarthAttackActive", earthAttackActive);
        nbt.m_128379_("LightningAttackActive", lightningAttackActive);
        nbt.m_128379_("LightAttackActive", lightAttackActive);
        nbt.m_128379_("DarkAttackActive", darkAttackActive);
        nbt.m_128379_("HeavyAttackActive", heavyAttackActive);
        nbt.m_128379_("PoisonAttackActive", poisonAttackActive);
        nbt.m_128379_("ParalysisAttackActive", paralysisAttackActive);
        nbt.m_128379_("RotAttackActive", rotAttackActive);
        nbt.m_128379_("AcidAttackActive", acidAttackActive);
        nbt.m_128379_("FlameAttackActive", flameAttackActive);
        nbt.m_128379_("BoltAttackActive", boltAttackActive);
        nbt.m_128379_("FloodAttackActive", floodAttackActive);
        nbt.m_128379_("FreezeAttackActive", freezeAttackActive);
        nbt.m_128379_("GaleAttackActive", galeAttackActive);
        nbt.m_128379_("DeadlyPoisonAttackActive", deadlyPoisonAttackActive);
        nbt.m_128379_("StrongAcidAttackActive", strongAcidAttackActive);
        nbt.m_128379_("EnhancedParalysisAttackActive", enhancedParalysisAttackActive);
        // The toggles from here to BattleDivinityActive come from fields held by the rest of the
        // class, and each is written the same way as the toggles above.
        nbt.m_128379_("HeavySuperAttackActive", heavySuperAttackActive);
        nbt.m_128379_("TerrainAttackActive", terrainAttackActive);
        nbt.m_128379_("HolyLightAttackActive", holyLightAttackActive);
        nbt.m_128379_("BlackAttackActive", blackAttackActive);
        nbt.m_128379_("EarthWyrmTerraWrapActive", earthWyrmTerraWrapActive);
        nbt.m_128379_("FireWyrmFlameWrapActive", fireWyrmFlameWrapActive);
        nbt.m_128379_("LightAttribute", lightAttribute);
        nbt.m_128379_("DarkAttribute", darkAttribute);
        // OwnerUUID is written as a string only when an owner is set. Unlike the grapple keys,
        // nothing removes it when the owner is null, so a value already in the tag stays.
        if (ownerUUID != null) nbt.m_128359_("OwnerUUID", ownerUUID.toString());
        nbt.m_128379_("EarthDragonModeActive", earthDragonModeActive);
        // The earth dragon mode is saved as an index int next to its active flag.
        nbt.m_128405_("EarthDragonSavedMode", savedEarthDragonModeIndex);
        nbt.m_128379_("HumanificationActive", humanificationActive);
        nbt.m_128379_("MagicWarfareActive", magicWarfareActive);
        nbt.m_128379_("MagicDivinityActive", magicDivinityActive);
        nbt.m_128379_("MentalWarfareActive", mentalWarfareActive);
        nbt.m_128379_("BattleDivinityActive", battleDivinityActive);

        // Super attack state is saved as a flag plus stack count, decay ticks and cooldown, so a
        // partly decayed stack resumes after reload.
        nbt.m_128379_("SuperAttackActive", superAttackActive);
        nbt.m_128405_("SuperAttackStacks", superAttackStacks);
        nbt.m_128405_("SuperAttackStackDecayTicks", superAttackStackDecayTicks);
        nbt.m_128405_("SuperAttackCooldown", superAttackCooldown);
        
        // スキルを保存
        CompoundTag skillsTag = new CompoundTag();
        // Gives each skill a sequential key. With three skills the entries are Skill0, Skill1 and
        // Skill2, assigned in HashMap iteration order, so which skill gets which number can change
        // between saves. The Name inside each entry is what identifies the skill.
        int i = 0;
        for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("Name", entry.getKey());
            skillTag.m_128405_("Level", entry.getValue().getLevel());
            skillTag.m_128405_("Experience", entry.getValue().getExperience());
            skillTag.m_128405_("Cooldown", entry.getValue().getCooldownTicks());
            skillTag.m_128405_("MaxCooldown", entry.getValue().getMaxCooldownTicks());
            // Each SkillInstance adds its own cooldown and, below, casting details into the same
            // per-skill tag. Those keys share the tag with Name, Level and the other fields.
            entry.getValue().saveCooldownState(skillTag);
            skillTag.m_128379_("Enabled", entry.getValue().isEnabled());
            // The skill type is stored by enum constant name, so renaming a constant changes what
            // is written.
            skillTag.m_128359_("Type", entry.getValue().getType().name());
            // 詠唱状態の保存
            entry.getValue().saveCastingState(skillTag);
            // Post-increment uses the current index and then advances it. The first skill is
            // stored as Skill0 and i ends equal to the number of skills.
            skillsTag.m_128365_("Skill" + (i++), skillTag);
        }
        nbt.m_128365_("Skills", skillsTag);
        
        // 耐性訓練の保存
        CompoundTag resistanceTag = new CompoundTag();
        // Resistance training follows the same pattern. Each map entry becomes a ProgressN sub-tag
        // holding the Key string and the float Damage.
        int r = 0;
        for (Map.Entry<String, Float> entry : resistanceTrainingDamage.entrySet()) {
            CompoundTag progressTag = new CompoundTag();
            progressTag.m_128359_("Key", entry.getKey());
            progressTag.m_128350_("Damage", entry.getValue());
            resistanceTag.m_128365_("Progress" + (r++), progressTag);
        }
        nbt.m_128365_("ResistanceTraining", resistanceTag);
        
        // 称号の保存
        CompoundTag titlesTag = new CompoundTag();
        // Each title is written as a plain string under TitleN, numbered in HashSet iteration
        // order.
        int j = 0;
        for (String title : titles) {
            titlesTag.m_128359_("Title" + (j++), title);
        }
        nbt.m_128365_("Titles", titlesTag);
        
        // アクティブトラップの保存
        CompoundTag trapsTag = new CompoundTag();
        int t = 0;
        // Traps keep list order, so TrapN matches index N in activeTraps, and any duplicate UUIDs
        // are written twice.
        for (UUID trapUuid : activeTraps) {
            trapsTag.m_128362_("Trap" + (t++), trapUuid);
        }
        nbt.m_128365_("ActiveTraps", trapsTag);
        
        // 統計データ
        nbt.m_128405_("HpNearDeathCount", hpNearDeathCount);
        nbt.m_128405_("MpConsumeTotal", mpConsumeTotal);
        nbt.m_128405_("MpRegenTotal", mpRegenTotal);
        nbt.m_128405_("HpLostTotal", hpLostTotal);
        nbt.m_128405_("SpConsumeTotal", spConsumeTotal);
        nbt.m_128405_("SpRedConsumeTotal", spRedConsumeTotal);
        nbt.m_128405_("PhysicalDamageDealtTotal", physicalDamageDealtTotal);
        nbt.m_128405_("PhysicalDamageTakenTotal", physicalDamageTakenTotal);
        nbt.m_128405_("MagicDamageDealtTotal", magicDamageDealtTotal);
        nbt.m_128405_("MagicDamageTakenTotal", magicDamageTakenTotal);
        nbt.m_128405_("MeleeAttackCount", meleeAttackCount);
        nbt.m_128405_("SpRestCycleCount", spRestCycleCount);
        nbt.m_128405_("SkillPointsHeldTicks", skillPointsHeldTicks);
        nbt.m_128405_("MpExhaustionCount", mpExhaustionCount);
        nbt.m_128405_("SpExhaustionCount", spExhaustionCount);
        nbt.m_128405_("HpHealedTotal", hpHealedTotal);
        nbt.m_128405_("ThrowableThrowCount", throwableThrowCount);
        nbt.m_128405_("SwimDistance", swimDistance);
        nbt.m_128405_("BlocksMovedCount", blocksMovedCount);
        nbt.m_128405_("BlocksExpConsumed", blocksExpConsumed);
        nbt.m_128405_("BloodRelativeMeatConsumedCount", bloodRelativeMeatConsumedCount);
        nbt.m_128405_("RottenFoodConsumedCount", rottenFoodConsumedCount);
        nbt.m_128405_("PainResistanceLowHPCount", painResistanceLowHPCount);
        nbt.m_128405_("ToxicFoodConsumedCount", toxicFoodConsumedCount);
        nbt.m_128405_("FoodOverEaten", foodOverEaten);
        nbt.m_128405_("ExcessHP", excessHP);
        nbt.m_128405_("ExcessMP", excessMP);
        nbt.m_128405_("ExcessSPYellow", excessSPYellow);
        nbt.m_128405_("ExcessSPRed", excessSPRed);
        nbt.m_128405_("WeightGain", weightGain);
        nbt.m_128405_("SnatchLootChestCount", snatchLootChestCount);
        // The HP and MP growth bonuses are written by two calls on the same line.
        nbt.m_128405_("HpGrowthBonus", hpGrowthBonus);        nbt.m_128405_("MpGrowthBonus", mpGrowthBonus);
        nbt.m_128405_("AttackGrowthBonus", attackGrowthBonus);
        nbt.m_128405_("DefenseGrowthBonus", defenseGrowthBonus);
        nbt.m_128405_("MagicGrowthBonus", magicGrowthBonus);
        nbt.m_128405_("ResistanceGrowthBonus", resistanceGrowthBonus);
        nbt.m_128405_("SpeedGrowthBonus", speedGrowthBonus);
        nbt.m_128405_("SpYellowGrowthBonus", spYellowGrowthBonus);
        nbt.m_128405_("SpRedGrowthBonus", spRedGrowthBonus);
        // The class name is written as a string next to the ogre magic and divinity field values.
        nbt.m_128359_("ClassName", className);
        nbt.m_128379_("OgreMagicCapable", ogreMagicCapable);
        nbt.m_128405_("DivinityField", divinityField);
        nbt.m_128405_("CurrentDivinityField", currentDivinityField);
        nbt.m_128405_("ThinkingSpeed", thinkingSpeed);
        nbt.m_128405_("ThinkingSpeedBonus", thinkingSpeedBonus);
nbt.m_128405_("ActivePerceptionSkillCount", activePerceptionSkillCount);
        nbt.m_128405_("ActiveDetectionModes", activeDetectionModes);
        // Spatial combat
        nbt.m_128405_("SpatialMagicMode1MaxRangeBlocks", spatialMagicMode1MaxRangeBlocks);
        // The Integer.MIN_VALUE sentinel in X alone decides the branch. With X set to 5, all four
        // box keys are written. With X at the sentinel, all four are removed, whatever Y and Z
        // hold.
        if (fixateBoxX != Integer.MIN_VALUE) {
            nbt.m_128405_("FixateBoxX", fixateBoxX);
            nbt.m_128405_("FixateBoxY", fixateBoxY);
            nbt.m_128405_("FixateBoxZ", fixateBoxZ);
            nbt.m_128405_("FixateBoxSize", fixateBoxSize);
        } else {
            nbt.m_128473_("FixateBoxX");
            nbt.m_128473_("FixateBoxY");
            nbt.m_128473_("FixateBoxZ");
            nbt.m_128473_("FixateBoxSize");
        }
        // The validation runs before serialization, so whatever it changes in the list is what
        // gets written.
        validateSpatialStorageSize();
        net.minecraft.nbt.ListTag storageTag = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : spatialStorageItems) {
            // Each stack is saved into its own fresh CompoundTag and appended to the ListTag, so
            // empty slots are written too and indices are preserved.
            storageTag.add(stack.m_41739_(new CompoundTag()));
        }
        nbt.m_128365_("SpatialStorageItems", storageTag);
        
        // マークデータ保存
        if (!markedEntities.isEmpty()) {
            // Marks are written only when at least one exists. With none, no MarkedEntities key is
            // written by this method.
            net.minecraft.nbt.ListTag marksTag = new net.minecraft.nbt.ListTag();
            for (MarkedEntity mark : markedEntities.values()) {
                marksTag.add(mark.save());
            }
            nbt.m_128365_("MarkedEntities", marksTag);
        }
        
        // 考慮対象の味方UUIDを保存
        if (!consideredTeammates.isEmpty()) {
            // Each teammate UUID is wrapped in a one-key compound under UUID, because the list
            // holds compounds rather than raw UUIDs.
            net.minecraft.nbt.ListTag teammatesTag = new net.minecraft.nbt.ListTag();
            for (UUID uuid : consideredTeammates) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.m_128362_("UUID", uuid);
                teammatesTag.add(uuidTag);
            }
            nbt.m_128365_("ConsideredTeammates", teammatesTag);
        }
    }
    
}
