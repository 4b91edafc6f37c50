/*
 * Holds one player's race, evolution, stats, skills, titles and tracked counters and flags, and
 * moves them between set-up, evolution and reset states. init stamps the race and evolution into
 * the player's persistent data and rolls base stats from RaceStats. It then refills every current
 * pool to its maximum, rolls the divinity field, grants base skills, rebuilds multipart parts and
 * checks titles. setCurrentEvolution accepts spider evolutions only. reset and fullReset first
 * release server-wide ownership of unique skills and titles, then wipe state, with fullReset
 * reaching far more fields, and the small accessor groups clamp or cap values as they store them.
 */
package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderStats;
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
import java.util.UUID;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class PlayerSpiderData implements SpiderEvolver {
    /**
     * Range in blocks for spatial magic mode 1; fullReset puts it back to this starting value of
     * 10.
     */
    private int spatialMagicMode1MaxRangeBlocks = 10;
    /**
     * Items kept in spatial storage; on the server side fullReset drops every non-empty stack at
     * the player, and the list is emptied on either side.
     */
    private final java.util.List<ItemStack> spatialStorageItems = new java.util.ArrayList<>();

    /**
     * Race id that init and setCurrentEvolution also write into the player's persistent data under
     * the key "KumoRace"; it starts as "human" to match the default evolution below.
     */
    private String raceId = "human";
    /**
     * Drives the three race checks through instanceof tests; setCurrentEvolution only ever
     * replaces it with a SpiderEvolution, while init accepts any Evolution.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;


    /**
     * Starts at 1, and both reset and fullReset return it to 1.
     */
    private int level = 1;
    private int experience = 0;


    // ============ スキルシステム ============
    /** 所持スキルマップ */
    private final java.util.Map<String, SkillInstance> skills = new java.util.HashMap<>();


    // ============ 耐性修業システム ============
    /** スキルごとの蓄積ダメージ */
    private final java.util.Map<String, Float> resistanceTrainingDamage = new java.util.HashMap<>();


    // ============ 称号システム ============
    /** 獲得済み称号のセット */
    private final java.util.Set<String> titles = new java.util.HashSet<>();

    // ============ 罠システム ============
    /** アクティブな罠のUUIDリスト */
    private final java.util.List<java.util.UUID> activeTraps = new java.util.ArrayList<>();

    // ============ マーキングシステム ============
    /** マーキングされたエンティティ（UUID -> MarkedEntity） */
    private final java.util.Map<java.util.UUID, MarkedEntity> markedEntities = new java.util.HashMap<>();

    // ============ スキルポイント条件付き加算システム ============
    /** スキルポイントを保持したtick数 */
    private int skillPointsHeldTicks = 0;



    // ============ SPスキル ============
    /** スキルポイント（未消費） */
    private int skillPoints = 0;


    // ============ 基本状態 ============
    private final Player player;

    /** 初期化フラグ */
    private boolean initialized = false;
    /** 種族モデルを描画するか */
    private boolean renderRaceModel = false;
    /** 真ユニークモード */
    private boolean trueUniqueMode = false;
    /**
     * Cleared only by fullReset, together with trueUniqueMode; reset leaves both modes as they
     * were.
     */
    private boolean loseUniqueOnDeathMode = false;

    // ============ ステータスシステム ============
    /** 現在の思考速度 */
    private int thinkingSpeed = 1;

    /** 思考速度ボーナス */
    private int thinkingSpeedBonus = 0;

    /** 現在の黄SP（現在値） */
    private int currentSPYellow;

    /** 現在の赤SP（現在値） */
    private int currentSPRed;

    /** 現在のMP（現在値） */
    private int currentMP;

    /** 現在のHP（SHP） */
    private int currentSHP;

    /** 最大SHP削減量 */
    private int maxSHPReduced = 0;

    // ============ 基礎ステータス ============
    /** 黄SP（最大値） */
    private int maxSPYellow = 10;

    /** 赤SP（最大値） */
    private int maxSPRed = 10;

    /** HP（最大値） */
    private int maxHP = 10;

    /** MP（最大値） */
    private int maxMP = 10;

    /** 攻撃 */
    private int attack = 10;

    /** 防御 */
    private int defense = 10;

    /** 魔法 */
    private int magic = 10;

    /** 抵抗 */
    private int resistance = 10;

    /** 速度 */
    private int speed = 10;

    /**
     * Starts at 0, is set to 1000 by init, and goes back to 0 in both reset and fullReset.
     */
    private int maEnergy = 0;


    // ============ 成長ボーナス ============
    /** HP成長ボーナス */
    private int hpGrowthBonus = 0;
    /**
     * These growth bonuses survive reset and are zeroed only by fullReset.
     */
    private int mpGrowthBonus = 0;
    private int attackGrowthBonus = 0;
    private int defenseGrowthBonus = 0;
    private int magicGrowthBonus = 0;
    private int resistanceGrowthBonus = 0;
    private int speedGrowthBonus = 0;
    private int spYellowGrowthBonus = 0;
    private int spRedGrowthBonus = 0;

    // ============ 内部ステータス（特殊加算用） ============

    /** パワー倍率 */
    private float powerScale = 100.0f;

    /** スピード倍率 */
    private float speedScale = 100.0f;

    // ============ 時間管理 ============

    /** 経過日数 */
    private int ageInDays = 0;

    /** 総ティック数 */
    private int totalTicks = 0;

    // ============ 暗殺システム ============
    /** 暗殺成功カウント */
    private int assassinationKills = 0;

    /**
     * Kill counts survive reset and are zeroed only by fullReset.
     */
    private int monsterKillCount = 0;
    private int humanKillCount = 0;

    // ============ プログレス ============
    private int demonLordPoints = 0;   // 魔王ポイント
    /**
     * Hero points and the two progress flags beside them survive reset; only fullReset zeroes or
     * clears them.
     */
    private int heroPoints = 0;   // 勇者ポイント
    private boolean reducedTo1HPByHero = false;  // 勇者により1HPにされたか
    private boolean hasDefeatedSBossAtLowHealth = false;  // Sランクボスを瀕死で倒したか



    // ============ 勇者戦ブースト管理 ============
    private boolean heroCombatBoostActive = false;
    /**
     * Duration and per-stat amounts of the hero combat boost; fullReset zeroes all of them and
     * clears the active flag.
     */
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

    /** 毒ダメージ累計 */
    private float totalPoisonDamageDealt = 0.0f;

    // ============ 進化アニメーション ============
    private boolean isEvolving = false;
    /**
     * Together with isEvolving, fullReset returns the timer to 0 and the target id to the empty
     * string.
     */
    private int evolutionTimer = 0;
    private String targetEvolutionId = "";

    // ============ 成長カウンタ ============
    private int hpGrowthCounter = 0;
    /**
     * Growth counters and their threshold flags are kept by reset and cleared only by fullReset.
     */
    private int mpGrowthCounter = 0;
    private int spYellowGrowthCounter = 0;
    private int spRedGrowthCounter = 0;
    private boolean hpThresholdReached = false;
    private boolean mpThresholdReached = false;
    private boolean spYellowThresholdReached = false;
    private boolean spRedThresholdReached = false;

    // ============ 腐食 ============
    private float rottedHP = 0.0f;
    /**
     * addRottedHP restarts this at 1200 on every positive hit, and both resets zero it.
     */
    private int rotTimer = 0;
    /**
     * Capped at the player's max health like rottedHP, but adding to it never touches rotTimer.
     */
    private float spaceRottedHP = 0.0f;

    // ============ 食欲/肥満 ============
    private int foodOverEaten = 0;
    /**
     * The four excess pools are held in the range 0 to 99999 by their setters and adders.
     */
    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;
    /**
     * Never pushed below 0 by its setter or adder, and it has no upper cap; drainExcessSPYellow
     * lowers it by the amount drained.
     */
    private int weightGain = 0;

    // ============ 属性・形態 ============
    private boolean earthWyrmTerraWrapActive = false;
    private boolean fireWyrmFlameWrapActive = false;
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;
    /**
     * Defaults to active with saved index 1, and fullReset restores exactly these defaults rather
     * than false and 0.
     */
    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;
    private boolean humanificationActive = false;

    // ============ 戦士の特性 ============
    private boolean magicWarfareActive = false;
    private boolean magicDivinityActive = false;
    private boolean mentalWarfareActive = false;
    private boolean battleDivinityActive = false;

    // ============ 状態異常スタック ============
    private final java.util.Map<java.util.UUID, Integer> freezeStacks = new java.util.HashMap<>();
    /**
     * Per-entity stacks and tick counts keyed by UUID; fullReset clears all four maps and the holy
     * light cooldown.
     */
    private final java.util.Map<java.util.UUID, Integer> poisonStacks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> burningTicks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> blindnessTicks = new java.util.HashMap<>();
    private int holyLightInternalCooldown = 0;

    // ============ スーパーアタック・グラップル ============
    private boolean superAttackActive = false;
    private int superAttackStacks = 0;
    private int superAttackStackDecayTicks = 0;
    private int superAttackCooldown = 0;
    /**
     * Starting value -999, which fullReset restores along with the other super attack fields.
     */
    private int lastSuperAttackHitTick = -999;
    /**
     * Null while no anchor is set; setGrappleAnchor always sets it together with grappleTicks.
     */
    private Vec3 grappleAnchor = null;
    private int grappleTicks = 0;

    /**
     * Starts at -1.0 and fullReset restores -1.0; activeCastingCount beside it is zeroed there
     * too.
     */
    private float cachedThreat = -1.0f;
    private int activeCastingCount = 0;
    private int hpNearDeathCount = 0;
    private int mpConsumeTotal = 0;

    // ============ 神力場 ============
    private int divinityField = 0;
    /**
     * Both start at 0 until init rolls divinityField and copies it here; fullReset zeroes both.
     */
    private int currentDivinityField = 0;

    private int activePerceptionSkillCount = 0;

    /**
     * Replaces the evolution and all base stats but clears only the resistance training map;
     * skills and titles already held are kept, with base skills granted on top.
     */
    public void init(Evolution evolution) {
        this.currentEvolution = evolution;
        this.raceId = evolution.getRaceId();
        if (player != null) {
            player.getPersistentData().m_128359_("KumoRace", raceId);
            player.getPersistentData().m_128359_("KumoEvolution", evolution.getId());
        }
        this.resistanceTrainingDamage.clear();

        // Uses the player's random source when a player exists, otherwise a fresh RandomSource, so
        // stats and the divinity field are still rolled without a player.
        RandomSource rand = player != null ? player.m_217043_() : RandomSource.m_216327_();
        // The same random source feeds the stat roll and the divinity roll below.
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

        // The current values copy the maxima just assigned above, so this step must follow the
        // stat assignments or the pools would be filled to the old maxima.
        this.currentSPYellow = this.maxSPYellow;
        this.currentSPRed = this.maxSPRed;
        this.currentMP = this.maxMP;
        this.currentSHP = this.maxHP;
        this.maEnergy = 1000;

        // ============ 神力場初期化 ============
        this.divinityField = rand.m_188503_(7001) + 3000;
        this.currentDivinityField = this.divinityField;

        // Base skills are granted through RaceSkillInstances after the evolution is set, because
        // the grant reads currentEvolution.
        initializeBaseSkills();
        // Parts are rebuilt for the new evolution before the player's size is refreshed, so the
        // refresh sees the new parts.
        PlayerMultipartHandler.refreshParts(this.player, this.currentEvolution);
        if (this.player != null) this.player.m_6210_();

        // 初期化時に獲得可能な称号をチェック
        checkAcquirableTitles();
    }


    /**
     * Delegates straight to init with the given spider evolution.
     */
    public void initSpider(SpiderEvolution evolution) {
        init(evolution);
    }

    /**
     * Always initialises as HumanEvolution.HUMAN through init.
     */
    public void initHuman(RandomSource rand) {
        init(HumanEvolution.HUMAN);
    }

    /**
     * リセット処理
     * - スキルをすべて消す
     * - 称号をすべて消す
     * - ステータスを初期値へ戻す
     */
    public void reset() {
        // Clears skills, titles, pools, rot, traps and excess food data, but keeps growth bonuses,
        // kill counts, hero and demon lord progress, modes, flags and spatial storage, which only
        // fullReset wipes.
        this.experience = 0;
        // 【重要】ユニークスキル・ユニーク称号の所有権を先に解放してから skills / titles をクリア。
        // クリア後では所有権を解放できなくなるため、この順番が必須。
        if (player != null && !player.m_9236_().f_46443_ && player.m_9236_().m_7654_() != null) {
            // ── ユニークスキルの所有権解放 ──
            player.m_20148_();
            // Ownership is looked up from the server, and each held skill that is unique and
            // currently has an owner has that owner cleared.
            UniqueSkillOwnershipData skillOwnership = UniqueSkillOwnershipData.get(player.m_9236_().m_7654_());
            for (String skillId : skills.keySet()) {
                if (SkillManager.isUniqueSkill(skillId) && skillOwnership.hasOwner(skillId)) {
                    skillOwnership.clearSkillOwner(skillId);
                }
            }

            // ── ユニーク称号の所有権解放 ──
            UniqueTitleOwnershipData titleOwnership = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
            // Titles unknown to TitleRegistry resolve to null and are skipped; only unique titles
            // with a recorded owner are released.
            for (String titleName : titles) {
                TitleDefinition def = TitleRegistry.get(titleName).orElse(null);
                if (def != null && def.isUnique() && titleOwnership.hasOwner(titleName)) {
                    titleOwnership.clearTitleOwner(titleName);
                }
            }
        }

        // 上位要素を削除
        this.skills.clear();
        // Runs after the ownership release above, which iterates these same collections.
        this.resistanceTrainingDamage.clear();
        this.titles.clear();

        this.skillPoints = 0;
        this.initialized = false;
        this.level = 1; // 基本レベルへ戻す

        // HP/MP等の基本ステータスを初期値へ戻す
        this.maxHP = 20;
        this.maxMP = 20;
        this.maxSPYellow = 20;
        this.maxSPRed = 20;
        this.currentMP = this.maxMP;
        this.currentSHP = this.maxHP;
        this.currentSPYellow = this.maxSPYellow;
        this.currentSPRed = this.maxSPRed;

        // The combat stats return to the same value of 10 that the fields start with.
        this.attack = 10;
        this.defense = 10;
        this.magic = 10;
        this.resistance = 10;
        this.speed = 10;
        this.maEnergy = 0;

        // 腐食ダメージ/設置罠のクリア
        this.rottedHP = 0.0f;
        this.rotTimer = 0;
        this.spaceRottedHP = 0.0f;
        // Only the stored trap UUIDs are dropped here.
        this.activeTraps.clear();

        // 食欲/肥満データをリセット
        this.foodOverEaten = 0;
        this.excessHP = 0;
        this.excessMP = 0;
        this.excessSPYellow = 0;
        this.excessSPRed = 0;
        this.weightGain = 0;

        if (this.player != null) {
            // マルチパーツをクリア
            PlayerMultipartHandler.refreshParts(this.player, null);
            this.player.m_6210_();
        }
    }


    /**
     * 完全リセット処理
     * reset()の処理に加え、成長ボーナス・戦闘統計・各種フラグなど
     * 全フィールドをリセット
     */
    public void fullReset() {
        // Performs the same ownership release and clearing as reset, then zeroes every tracked
        // field, restores modes and flags to their defaults, drops spatial storage and clears
        // parts.
        this.experience = 0;
        // 【重要】ユニークスキル・ユニーク称号の所有権を先に解放してから skills / titles をクリア。
        if (player != null && !player.m_9236_().f_46443_ && player.m_9236_().m_7654_() != null) {
            player.m_20148_();
            UniqueSkillOwnershipData skillOwnership = UniqueSkillOwnershipData.get(player.m_9236_().m_7654_());
            for (String skillId : skills.keySet()) {
                if (SkillManager.isUniqueSkill(skillId) && skillOwnership.hasOwner(skillId)) {
                    skillOwnership.clearSkillOwner(skillId);
                }
            }
            UniqueTitleOwnershipData titleOwnership = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
            for (String titleName : titles) {
                TitleDefinition def = TitleRegistry.get(titleName).orElse(null);
                if (def != null && def.isUnique() && titleOwnership.hasOwner(titleName)) {
                    titleOwnership.clearTitleOwner(titleName);
                }
            }
        }

        // ===== 基本状態 =====
        this.skills.clear();
        this.resistanceTrainingDamage.clear();
        this.titles.clear();
        this.skillPoints = 0;
        this.initialized = false;
        this.level = 1;
        this.renderRaceModel = false;
        this.trueUniqueMode = false;    // ユニークモード解除
        this.loseUniqueOnDeathMode = false;

        // ===== ステータス =====
        this.maxHP = 20;
        this.maxMP = 20;
        this.maxSPYellow = 20;
        this.maxSPRed = 20;
        // Current values are set to the literal 20 instead of copying the maxima, which here gives
        // the same result.
        this.currentMP = 20;
        this.currentSHP = 20;
        // Only fullReset clears the max SHP reduction; reset leaves it in place.
        this.maxSHPReduced = 0;        // 最大SHP削減もリセット
        this.currentSPYellow = 20;
        this.currentSPRed = 20;
        this.attack = 10;
        this.defense = 10;
        this.magic = 10;
        this.resistance = 10;
        this.speed = 10;
        this.maEnergy = 0;

        // ===== 腐食・罠状態 =====
        this.rottedHP = 0.0f;
        this.rotTimer = 0;
        this.spaceRottedHP = 0.0f;
        this.activeTraps.clear();

        // ===== 神力場（Divinity Field）=====
        this.divinityField = 0;
        this.currentDivinityField = 0;

        // ===== 成長ボーナス =====
        this.hpGrowthBonus = 0;
        this.mpGrowthBonus = 0;
        this.attackGrowthBonus = 0;
        this.defenseGrowthBonus = 0;
        this.magicGrowthBonus = 0;
        this.resistanceGrowthBonus = 0;
        this.speedGrowthBonus = 0;
        this.spYellowGrowthBonus = 0;
        this.spRedGrowthBonus = 0;
        this.hpGrowthCounter = 0;
        this.mpGrowthCounter = 0;
        this.spYellowGrowthCounter = 0;
        this.spRedGrowthCounter = 0;
        this.hpThresholdReached = false;
        this.mpThresholdReached = false;
        this.spYellowThresholdReached = false;
        this.spRedThresholdReached = false;

        // ===== 戦闘統計 =====
        this.hpNearDeathCount = 0;
        this.mpConsumeTotal = 0;
        this.mpRegenTotal = 0;
        this.hpLostTotal = 0;
        this.spConsumeTotal = 0;
        this.spRedConsumeTotal = 0;
        this.physicalDamageDealtTotal = 0;
        this.physicalDamageTakenTotal = 0;
        this.magicDamageDealtTotal = 0;
        this.magicDamageTakenTotal = 0;
        this.meleeAttackCount = 0;

        // ===== 自然習得スキル用カウンタ =====
        this.bloodRelativeMeatConsumedCount = 0;
        this.rottenFoodConsumedCount = 0;
        this.toxicFoodConsumedCount = 0;
        this.spRestCycleCount = 0;
        this.skillPointsHeldTicks = 0;
        this.mpExhaustionCount = 0;
        this.spExhaustionCount = 0;
        this.pendingNaturalSkill = null;
        this.snatchLootChestCount = 0;
        this.hpHealedTotal = 0;
        this.throwableThrowCount = 0;
        this.swimDistance = 0;
        // Last known positions are set to NaN rather than to 0.
        this.lastSwimX = Double.NaN;
        this.lastSwimZ = Double.NaN;
        this.healingFromSkill = false;
        this.blocksMovedCount = 0;
        this.blocksExpConsumed = 0;
        this.lastMoveX = Double.NaN;
        this.lastMoveZ = Double.NaN;
        this.lastDimension = null;

        // ===== 暗殺・討伐数 =====
        this.assassinationKills = 0;
        this.monsterKillCount = 0;
        this.humanKillCount = 0;

        // ===== 魔王・勇者ポイント =====
        this.demonLordPoints = 0;
        this.heroPoints = 0;
        this.reducedTo1HPByHero = false;
        this.hasDefeatedSBossAtLowHealth = false;

        // ===== 勇者戦ブースト =====
        this.heroCombatBoostActive = false;
        this.heroCombatBoostTicks = 0;
        this.heroBoostHP = 0;
        this.heroBoostMP = 0;
        this.heroBoostSPYellow = 0;
        this.heroBoostSPRed = 0;
        this.heroBoostAttack = 0;
        this.heroBoostDefense = 0;
        this.heroBoostMagic = 0;
        this.heroBoostResistance = 0;
        this.heroBoostSpeed = 0;

        // ===== 毒ダメージ累計 =====
        this.totalPoisonDamageDealt = 0.0f;

        // ===== 時間管理 =====
        this.ageInDays = 0;
        this.totalTicks = 0;

        // ===== ステータス倍率 =====
        this.powerScale = 100.0f;
        this.speedScale = 100.0f;

        // 種族由来のスキル系フラグ（未取得の状態へ戻す）
        this.className = "";
        this.ogreMagicCapable = false;

        // ===== 思考速度・パッシブ系 =====
        this.thinkingSpeed = 1;
        this.thinkingSpeedBonus = 0;
        this.activePerceptionSkillCount = 0;

        // 攻撃エフェクトを全解除
        disableAllAttackEffects();

        // 属性ラップを解除
        this.earthWyrmTerraWrapActive = false;
        this.fireWyrmFlameWrapActive = false;

        // ===== 光・闇属性 =====
        this.lightAttribute = false;
        this.darkAttribute = false;

        // ===== 竜モード・人間化 =====
        // デフォルトに戻す
        this.earthDragonModeActive     = true;
        this.savedEarthDragonModeIndex = 1;
        this.humanificationActive      = false;

        // ===== 進化アニメーション中フラグ解除 =====
        this.isEvolving         = false;
        this.evolutionTimer     = 0;
        this.targetEvolutionId  = "";

        // ===== 戦士の特性 =====
        this.magicWarfareActive = false;
        this.magicDivinityActive = false;
        this.mentalWarfareActive = false;
        this.battleDivinityActive = false;

        // ===== 状態異常スタック・カウンター =====
        this.freezeStacks.clear();
        this.poisonStacks.clear();
        this.burningTicks.clear();
        this.blindnessTicks.clear();
        this.holyLightInternalCooldown = 0;

        // ===== スーパーアタック・グラップル =====
        this.superAttackActive = false;
        this.superAttackStacks = 0;
        this.superAttackStackDecayTicks = 0;
        this.superAttackCooldown = 0;
        this.lastSuperAttackHitTick = -999;
        this.grappleAnchor = null;
        this.grappleTicks = 0;

        // ===== 食欲/肥満データ =====
        this.foodOverEaten = 0;
        this.excessHP = 0;
        this.excessMP = 0;
        this.excessSPYellow = 0;
        this.excessSPRed = 0;
        this.weightGain = 0;

        // ===== 検出モードをリセット =====
        clearAllDetectionModes();

        // ===== 空間魔法の射程をリセット =====
        this.spatialMagicMode1MaxRangeBlocks = 10;

        // ===== 固定ボックス =====
        clearFixateBox();

        // ===== 亜空間収納の中身をドロップ =====
        if (this.player != null && !this.player.m_9236_().f_46443_) {
            // Runs only on the server side; empty stacks are skipped, and each remaining stack is
            // dropped through the player.
            for (ItemStack stack : spatialStorageItems) {
                if (!stack.m_41619_()) {
                    this.player.m_7197_(stack, false, true);
                }
            }
        }
        // Emptied on both sides, so a client-side copy of the list is cleared even though nothing
        // is dropped there.
        this.spatialStorageItems.clear();

        // ===== マーキング =====
        this.markedEntities.clear();

        // ===== 詠唱 =====
        cancelAllCasting();

        // ===== エフェクトキャッシュ =====
        this.cachedBlindness = null;
        this.cachedSlowness  = null;
        this.cachedWeakness  = null;

        // ===== 同期差分追跡をリセット =====
        resetSyncTracking();

        // ===== 脅威値キャッシュリセット =====
        this.cachedThreat = -1.0f;
        // Zeroed after cancelAllCasting has run.
        this.activeCastingCount = 0;

        // ===== SP/MP消費強化の累積カウンタをリセット =====
        this.spReductionEvents = 0;
        this.mpReductionEvents = 0;

        // マルチパーツをクリア（種族未設定状態へ）
        if (this.player != null) {
            // As in reset, parts are cleared with a null evolution before the size refresh.
            PlayerMultipartHandler.refreshParts(this.player, null);
            this.player.m_6210_();
        }
    }


    // ========================================================
    // 腐食システム
    // ========================================================

    public float getRottedHP() { return rottedHP; }

    /**
     * Stores the value as given, with no cap and no effect on rotTimer.
     */
    public void setRottedHP(float hp) { this.rottedHP = hp; }

    // ========================================================
    // 肥満システム（過食・余剰リソース・体重増加）
    // ========================================================

    public int getFoodOverEaten() { return foodOverEaten; }

    /**
     * Each call adds to the running total and passes "overeating", 100 and the new total to
     * tryGrantNaturalSkill; setFoodOverEaten stores a value without that call.
     */
    public void addFoodOverEaten(int amount) {
        this.foodOverEaten += amount;
        tryGrantNaturalSkill("overeating", 100, this.foodOverEaten);
    }

    public void setFoodOverEaten(int amount) { this.foodOverEaten = amount; }

    public int getExcessHP() { return excessHP; }

    /**
     * Clamps into 0..99999, so setExcessHP(-5) stores 0 and setExcessHP(150000) stores 99999.
     */
    public void setExcessHP(int amount) { this.excessHP = Math.min(Math.max(0, amount), 99999); }

    /**
     * Adds and then clamps, so 99990 plus 20 stores 99999, and a negative amount can lower the
     * pool down to 0 but not past it.
     */
    public void addExcessHP(int amount) { this.excessHP = Math.min(Math.max(0, this.excessHP + amount), 99999); }

    public int getExcessMP() { return excessMP; }

    public void setExcessMP(int amount) { this.excessMP = Math.min(Math.max(0, amount), 99999); }

    public void addExcessMP(int amount) { this.excessMP = Math.min(Math.max(0, this.excessMP + amount), 99999); }

    public int getExcessSPYellow() { return excessSPYellow; }

    public void setExcessSPYellow(int amount) { this.excessSPYellow = Math.min(Math.max(0, amount), 99999); }

    public void addExcessSPYellow(int amount) { this.excessSPYellow = Math.min(Math.max(0, this.excessSPYellow + amount), 99999); }

    /**
     * 余剰黄SPを消費し、消費した分だけ体重増加も減らす
     */
    public int drainExcessSPYellow(int amount) {
        // Takes at most what is stored: with 30 excess and a request of 50, drained is 30, excess
        // becomes 0 and a weight gain of 40 drops to 10; a weight gain of 20 would stop at 0.
        int drained = Math.min(this.excessSPYellow, amount);
        this.excessSPYellow -= drained;
        if (drained > 0 && this.weightGain > 0) {
            this.weightGain = Math.max(0, this.weightGain - drained);
        }
        return drained;
    }

    public int getExcessSPRed() { return excessSPRed; }

    public void setExcessSPRed(int amount) { this.excessSPRed = Math.min(Math.max(0, amount), 99999); }

    public void addExcessSPRed(int amount) { this.excessSPRed = Math.min(Math.max(0, this.excessSPRed + amount), 99999); }

    public int getWeightGain() { return weightGain; }

    /**
     * Floors at 0 with no upper cap, unlike the excess pools.
     */
    public void setWeightGain(int amount) { this.weightGain = Math.max(0, amount); }

    public void addWeightGain(int amount) { this.weightGain = Math.max(0, this.weightGain + amount); }

    public int getRotTimer() { return rotTimer; }

    public void setRotTimer(int timer) { this.rotTimer = timer; }

    // ========================================================
    // グラップル・罠
    // ========================================================

    public Vec3 getGrappleAnchor() { return grappleAnchor; }

    public int getGrappleTicks() { return grappleTicks; }

    /**
     * Anchor and tick count are always written together; passing a null anchor clears the anchor.
     */
    public void setGrappleAnchor(Vec3 anchor, int ticks) {
        this.grappleAnchor = anchor;
        this.grappleTicks = ticks;
    }

    /**
     * Returns the stored list itself, so changes made by a caller change this data.
     */
    public List<UUID> getActiveTraps() { return activeTraps; }

    /** 腐食HPを加算（最大HPが上限）し、腐食タイマーを再設定 */
    public void addRottedHP(float amount) {
        // Ignores zero or negative amounts and does nothing without a player, since the cap comes
        // from the player's max health.
        if (amount <= 0.0f || this.player == null) return;
        float currentMaxHP = this.player.m_21233_();
        // Capped at the player's max health: with a max of 20, a stored 15 plus 10 gives 20.
        this.rottedHP = Math.min(currentMaxHP, this.rottedHP + amount);
        // The timer restarts at 1200 on every positive hit, even when the cap stops the value from
        // rising.
        this.rotTimer = 1200;
    }

    public float getSpaceRottedHP() { return spaceRottedHP; }

    public void setSpaceRottedHP(float hp) { this.spaceRottedHP = hp; }

    /** 空間腐食HPを加算（最大HPが上限） */
    public void addSpaceRottedHP(float amount) {
        // Same guard and cap as addRottedHP, but without resetting rotTimer.
        if (amount <= 0.0f || this.player == null) return;
        float currentMaxHP = this.player.m_21233_();
        this.spaceRottedHP = Math.min(currentMaxHP, this.spaceRottedHP + amount);
    }


    // ============ 種族判定メソッド ============

    /** 蜘蛛系種族 */
    public boolean isSpiderRace() { return currentEvolution instanceof SpiderEvolution; }
    /** 人間系種族 */
    public boolean isHumanRace()  { return currentEvolution instanceof HumanEvolution; }
    /** ゴブリン系種族 */
    public boolean isGoblinRace() { return currentEvolution instanceof GoblinEvolution; }

    // ========================================================
    // Evolutionシステム
    // ========================================================

    @Override
    public Evolution getCurrentEvolution() {
        // Returns the stored evolution; after init this is whatever evolution was passed there,
        // including non-spider ones.
        return currentEvolution;
    }

    /**
     * Only a SpiderEvolution is applied; any other evolution returns at once and leaves every
     * field and the persistent data unchanged.
     */
    @Override
    public void setCurrentEvolution(Evolution evolution) {
        if (!(evolution instanceof SpiderEvolution se)) return;
        this.currentEvolution = evolution;
        if (this.player != null) {
            this.player.getPersistentData().m_128359_("KumoRace", evolution.getRaceId());
            this.player.getPersistentData().m_128359_("KumoEvolution", evolution.getId());
        }
        SpiderEvolution evo = se;
        // ARACHNE keeps the current stats and pools, but still receives bonus points, evolution
        // bonuses and a part refresh below.
        if (evo != SpiderEvolution.ARACHNE) {
            SpiderStats stats = SpiderStats.getStatsForEvolution(evo);
            // アラクネ以外の進化でステータスを反映
            this.maxHP = stats.getBaseHP();
            this.maxMP = stats.getBaseMP();
            this.attack = stats.getBaseAttack();
            this.defense = stats.getBaseDefense();
            this.magic = stats.getBaseMagic();
            this.resistance = stats.getBaseResistance();
            this.speed = stats.getBaseSpeed();
            this.maxSPYellow = stats.getBaseSPYellow();
            this.maxSPRed = stats.getBaseSPRed();

            // 最大値が変わったので、現在値も最大値に回復させる
            this.currentSPYellow = this.maxSPYellow;
            this.currentSPRed = this.maxSPRed;
            this.currentMP = this.maxMP;
            this.currentSHP = this.maxHP;
        }
        // Evolution bonus points are added first, and then RaceSkillInstances grants the
        // evolution's bonuses.
        addSkillPoints(evo.getEvolutionBonusPoints());
        grantEvolutionBonuses(evo);
        if (this.player != null) {
            PlayerMultipartHandler.refreshParts(this.player, evolution);
        }
    }

    /**
     * 基礎スキルを初期化
     */
    private void initializeBaseSkills() {
        // Without an evolution there is nothing to grant from, so the call returns.
        if (this.currentEvolution == null) return;
        RaceSkillInstances.grantBaseSkills(this.currentEvolution, this);
    }

    private void grantEvolutionBonuses(Evolution evolution) {
        // Hands the evolution and this data object to RaceSkillInstances, which applies the
        // evolution's bonuses.
        RaceSkillInstances.grantEvolutionBonuses(evolution, this);
    }

    // ========================================================
    // スキルシステム（Evolution対応）
    // ========================================================

    @Override
    public void addSkill(String skill) {
        // The one-argument form passes 1 as the second argument to the two-argument addSkill.
        addSkill(skill, 1);
    }

}
