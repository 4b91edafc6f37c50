/*
 * Holds per-player state for a spider-evolution progression: race and evolution, level and
 * experience, skills, stats, growth counters, mode and attack toggles, and several small bounded
 * subsystems. The spatial storage list is resized on every read or replace, to a slot count
 * derived from the "spatial_magic" skill level. The fixate box uses Integer.MIN_VALUE in its X
 * field to mean inactive, and every box query checks that value first. Changes reach a sync layer
 * through an atomic dirty flag: markDirty sets it and consumeDirty reads and clears it.
 * addExperience delegates to ExpManager and then pushes attributes for server players.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Implements SpiderEvolver and is bound to the single Player passed to the constructor; the
 * server-side effects below act on that player.
 */
public class PlayerSpiderData implements SpiderEvolver {

    /** Cosmetic 饰品所属玩家名称 */
    public static final String YANYAN_THE_SLIME_NAME = "PebbleFern";

    /** Cosmetic 饰品所属玩家 UUID */
    public static final UUID YANYAN_THE_SLIME_UUID = UUID.fromString("4b1d2c3e-5f60-4a7b-8c9d-0e1f2a3b4c5d");

    // ======================== 空间魔法模式 1 ========================

    /** 模式 1 的最大范围 (0-10 方块, 默认 10) */
    private int spatialMagicMode1MaxRangeBlocks = 10;

    // ======================== 固定魔法盒（Fixate）========================

    private int fixateBoxX = Integer.MIN_VALUE;
    /**
     * Only fixateBoxX equal to Integer.MIN_VALUE marks the box inactive, and Y and size carry no
     * activity meaning. clearFixateBox restores all of these fields together.
     */
    private int fixateBoxY = 0;
    private int fixateBoxZ = Integer.MIN_VALUE;
    private int fixateBoxSize = 3;
    /**
     * Fractional MP drain carried between calls. Callers add to it and subtract spent amounts
     * through the two methods below, and only clearFixateBox resets it to zero.
     */
    private float fixateMpDrainAccum = 0f;

    /**
     * 获取空间魔法模式 1 的最大传送范围（方块单位）
     */
    public int getSpatialMagicMode1MaxRangeBlocks() {
        return spatialMagicMode1MaxRangeBlocks;
    }

    /**
     * 设置空间魔法模式 1 的最大传送范围 (0-10 方块)
     */
    public void setSpatialMagicMode1MaxRangeBlocks(int rangeBlocks) {
        // 限制范围在 0-10 之间
        spatialMagicMode1MaxRangeBlocks = Math.max(0, Math.min(10, rangeBlocks));
    }

    // ======================== 空间魔法存储 ========================

    /**
     * 空间存储物品列表
     * 槽位数量由空间魔法等级决定：等级N → N * 9 个槽位
     */
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();

    /**
     * 根据空间魔法等级计算最大存储槽位数
     * 等级 1 = 9 槽, 等级 2 = 18 槽, 等级 3 = 27 槽, ...
     */
    public int getSpatialStorageMaxSlots() {
        // With no spatial_magic instance the level defaults to 1. The Math.max keeps at least 9
        // slots for level 0 or negative levels, so level 4 gives 36 slots and level 0 gives max(9,
        // 0) = 9.
        SkillInstance spatialMagic = getSkillInstance("spatial_magic");
        int level = spatialMagic != null ? spatialMagic.getLevel() : 1;
        return Math.max(9, level * 9);
    }

    /**
     * 验证并确保存储列表槽位数量正确
     */
    public void validateSpatialStorageSize() {
        int maxSlots = getSpatialStorageMaxSlots();
        // Pads with the shared ItemStack.f_41583_ constant up to the cap.
        while (spatialStorageItems.size() < maxSlots) {
            spatialStorageItems.add(ItemStack.f_41583_);
        }
        // Trims from the end, so after a level drop the stacks in slots past the new cap are
        // dropped from the list, not moved to earlier slots.
        while (spatialStorageItems.size() > maxSlots) {
            spatialStorageItems.remove(spatialStorageItems.size() - 1);
        }
    }

    /**
     * 获取空间存储物品列表
     */
    public List<ItemStack> getSpatialStorageItems() {
        // Because the list is resized before it is returned, its length always matches the current
        // skill level. The returned object is the field itself, not a copy, so callers that change
        // it change the stored contents.
        validateSpatialStorageSize();
        return spatialStorageItems;
    }

    /**
     * 设置空间存储物品列表
     */
    public void setSpatialStorageItems(List<ItemStack> items) {
        // Replaces the contents and then resizes them. A longer input loses its tail items, and a
        // shorter one is padded with empty slots.
        spatialStorageItems.clear();
        spatialStorageItems.addAll(items);
        validateSpatialStorageSize();
    }

    // ======================== 种族与进化 ========================
    private String raceId = "human";
    /**
     * A new instance starts as the human race with the HUMAN evolution and no previous evolution.
     */
    private Evolution currentEvolution = com.aldeto.mod.core.evolution.human.HumanEvolution.HUMAN;
    private Evolution previousEvolution = null;

    // ======================== 等级与经验 ========================

    private int level = 1; // 游戏内等级
    private int experience = 0; // 经验值

    // ======================== 技能 ========================

    private final Map<String, SkillInstance> skills = new HashMap<>();

    // ======================== 抗性训练 ========================

    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();

    // ======================== 称号 ========================

    private final Set<String> titles = new HashSet<>();

    // ======================== 陷阱追踪 ========================

    private final List<UUID> activeTraps = new ArrayList<>();

    // ======================== 标记实体系统 ========================

    public static final int MAX_MARKED_ENTITIES = 10;

    /**
     * Keyed by the mark's uuid. The MAX_MARKED_ENTITIES cap is enforced only in addMark, and
     * updateMarkPosition swaps in a new value under the same key.
     */
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();

    // ======================== 队友追踪 ========================

    /**
     * 被视为队友的玩家
     * Insertion order is kept, so the teammate view iterates in the order teammates were added,
     * and re-adding an existing UUID changes nothing.
     */
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();

    // ======================== 定时检查计数器 ========================

    private int demonLordCheckCounter = 0;
    /**
     * Interval of 30 that pairs with demonLordCheckCounter; heroCheckCounter has its own interval
     * with the same value.
     */
    private static final int DEMON_LORD_CHECK_INTERVAL = 30;
    private int heroCheckCounter = 0;
    private static final int HERO_CHECK_INTERVAL = 30;

    private int skillPointsHeldTicks = 0;

    /**
     * Immutable set built with Set.of; membership is tested by the full namespaced id string.
     */
    private static final Set<String> S_RANK_BOSS_TYPES = Set.of(
            "aldeto:earth_dragon_araba"
    );

    // ======================== 技能点 ========================

    private int skillPoints = 0;

    // ======================== 初始化标志 ========================

    private boolean initialized = false;

    // ======================== 渲染与模式标志 ========================

    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private boolean loseUniqueOnDeathMode = false;
    private boolean hasEliminatedSkills = false;

    // ======================== 思考速度 ========================

    private int thinkingSpeed = 1;
    private int thinkingSpeedBonus = 0;
    private int activePerceptionSkillCount = 0;

    /**
     * True only when a skill instance exists and is enabled, so a learned but disabled skill
     * counts as inactive.
     */
    private static boolean isSkillActive(PlayerSpiderData data, String skillId) {
        SkillInstance inst = data.getSkillInstance(skillId);
        return inst != null && inst.isEnabled();
    }

    /**
     * The player argument is not read; the result depends only on this instance's "anger" skill.
     * The rage and wrath checks below follow the same pattern.
     */
    public boolean isAngerActive(net.minecraft.world.entity.player.Player player) {
        return isSkillActive(this, "anger");
    }

    public boolean isRageActive(net.minecraft.world.entity.player.Player player) {
        return isSkillActive(this, "rage");
    }

    public boolean isWrathActive(net.minecraft.world.entity.player.Player player) {
        return isSkillActive(this, "wrath");
    }

    public int getThinkingSpeed() {
        // Adds the bonus and floors the sum at 1, so a negative bonus cannot push the effective
        // speed below 1. For example, raw 2 with bonus -5 reports 1, while getRawThinkingSpeed
        // still reports 2.
        return Math.max(1, thinkingSpeed + thinkingSpeedBonus);
    }

    public int getRawThinkingSpeed() {
        return thinkingSpeed;
    }

    public void setThinkingSpeed(int speed) {
        // Floors at 1, which keeps the raw speed valid for the perception formula below.
        this.thinkingSpeed = Math.max(1, speed);
    }

    public void addThinkingSpeedBonus(int bonus) {
        // Accumulates without bounds, so repeated additions stack and a negative argument lowers
        // the bonus.
        this.thinkingSpeedBonus += bonus;
    }

    public void clearThinkingSpeedBonus(int bonus) {
        // Subtracts and floors at 0, so removing more than was added resets the bonus to 0 instead
        // of making it negative. For example, bonus 3 and clearThinkingSpeedBonus(5) give 0.
        this.thinkingSpeedBonus = Math.max(0, this.thinkingSpeedBonus - bonus);
    }

    public int getThinkingSpeedBonus() {
        return thinkingSpeedBonus;
    }

    public int getMaxPerceptionSkillWithoutHeadache() {
        // Allows 3 skills at raw speed 1 and 2 more for each step above that. The temporary bonus
        // is ignored here because the raw field is used.
        int base = 3 + (thinkingSpeed - 1) * 2;
        SkillInstance arithmetic = getSkillInstance("arithmetic_processing");
        // arithmetic_processing adds half its level, rounded down, and high_speed_processing adds
        // its full level; each counts only while enabled. For example, raw speed 3, arithmetic
        // level 5 and high speed level 2 give 7 + 2 + 2 = 11.
        int arithmeticBonus = (arithmetic != null && arithmetic.isEnabled()) ? arithmetic.getLevel() / 2 : 0;
        SkillInstance highSpeed = getSkillInstance("high_speed_processing");
        int highSpeedBonus = (highSpeed != null && highSpeed.isEnabled()) ? highSpeed.getLevel() : 0;
        return base + arithmeticBonus + highSpeedBonus;
    }

    public int getActivePerceptionSkillCount() {
        return activePerceptionSkillCount;
    }

    public void setActivePerceptionSkillCount(int count) {
        // Floors at 0, so a negative count becomes 0.
        this.activePerceptionSkillCount = Math.max(0, count);
    }

    public void onPerceptionSkillToggled(boolean nowEnabled) {
        if (nowEnabled) {
            // The counter moves by one per toggle. Decrements stop at 0, so extra disable calls
            // cannot make it negative.
            this.activePerceptionSkillCount++;
        } else {
            this.activePerceptionSkillCount = Math.max(0, this.activePerceptionSkillCount - 1);
        }
        // The effect is updated only when a player is attached and the level flag check passes.
        // The counter itself changes on both sides.
        if (player != null && !player.m_9236_().f_46443_) {
            int maxWithoutHeadache = getMaxPerceptionSkillWithoutHeadache();
            int excess = this.activePerceptionSkillCount - maxWithoutHeadache;
            if (excess > 0) {
                // The old effect is removed before the new one is applied, so the amplifier can
                // drop as well as rise when the count changes.
                player.m_21195_(MobEffects.f_19604_);
                // The amplifier is the excess minus 1, capped at 2. For example, with a maximum of
                // 3, count 5 gives excess 2 and amplifier 1, and count 9 gives excess 6, which is
                // capped at 2.
                int amplifier = Math.min(excess - 1, 2);
                // Uses a fixed duration of 99999 with both boolean flags false; the effect lasts
                // until a later toggle removes it or the duration runs out.
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19604_,
                        99999, amplifier, false, false));
            } else {
                // At or below the limit the effect is only removed.
                player.m_21195_(MobEffects.f_19604_);
            }
        }
    }

    // ======================== 探知开关（位标志，支持多开）========================

    private int activeDetectionModes = 0;

    public boolean isDetectionModeActive(int modeIndex) {
        // Indices 0 to 8 map to the low nine bits of the mask. Reads outside that range return
        // false, and the setter ignores them, so no higher bit is ever set.
        if (modeIndex < 0 || modeIndex >= 9) return false;
        return (activeDetectionModes & (1 << modeIndex)) != 0;
    }

    public void setDetectionMode(int modeIndex, boolean active) {
        if (modeIndex < 0 || modeIndex >= 9) return;
        if (active) {
            // For example, turning on modes 0 and 3 gives mask 9, and getActiveDetectionModeCount
            // then returns 2.
            activeDetectionModes |= (1 << modeIndex);
        } else {
            activeDetectionModes &= ~(1 << modeIndex);
        }
    }

    public int getActiveDetectionModeCount() {
        return Integer.bitCount(activeDetectionModes);
    }

    public boolean isDetectionSkillActive() {
        // True when any of the nine bits is set, whatever the count.
        return activeDetectionModes != 0;
    }

    public void clearAllDetectionModes() {
        activeDetectionModes = 0;
    }

    // ======================== 玩家快捷引用 ========================

    private final Player player;

    // ======================== 当前数值 ========================

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;
    private int currentSHP;

    // ======================== 最大值 ========================

    private int maxSHPReduced = 0;

    /**
     * All the maximum and base stat fields below start at 10, except maEnergy, which starts at 0.
     */
    private int maxSPYellow = 10;
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;

    // ======================== 基础属性值 ========================

    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;
    private int maEnergy = 0;

    // ======================== 属性成长加成 ========================

    private int hpGrowthBonus = 0;
    private int mpGrowthBonus = 0;
    private int attackGrowthBonus = 0;
    private int defenseGrowthBonus = 0;
    private int magicGrowthBonus = 0;
    private int resistanceGrowthBonus = 0;
    private int speedGrowthBonus = 0;
    private int spYellowGrowthBonus = 0;
    private int spRedGrowthBonus = 0;

    // ======================== 同步追踪变量 ========================

    private int lastSyncFoodLevel = -1;
    private int lastSyncSPYellow = -1;
    private int lastSyncMP = -1;

    private int ticksSinceLastAction = 0;
    private float lastExhaustion = 0.0f;
    private float mpRegenAccumulator = 0.0f;

    // ======================== 能量/速度缩放 ========================

    private float powerScale = 100.0f;
    private float speedScale = 100.0f;

    // ======================== 时间追踪 ========================

    private int ageInDays = 0;
    private int totalTicks = 0;

    // ======================== 击杀计数与点数 ========================

    private int assassinationKills = 0;
    private int monsterKillCount = 0;
    private int humanKillCount = 0;
    private int demonLordPoints = 0;
    private int heroPoints = 0;

    private boolean reducedTo1HPByHero = false;
    private boolean hasDefeatedSBossAtLowHealth = false;
    private boolean heroCombatBoostActive = false;
    private int heroCombatBoostTicks = 0;
    private static final int HERO_COMBAT_BOOST_DURATION = 1200;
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

    private float totalPoisonDamageDealt = 0f;

    // ======================== 进化引擎字段 ========================

    private boolean isEvolving = false;
    private int evolutionTimer = 0;
    private String targetEvolutionId = "";

    // ======================== 成长累积器 ========================

    private int hpGrowthCounter = 0;
    private int mpGrowthCounter = 0;
    private int spYellowGrowthCounter = 0;
    private int spRedGrowthCounter = 0;

    private boolean hpThresholdReached = false;
    private boolean mpThresholdReached = false;
    private boolean spYellowThresholdReached = false;
    private boolean spRedThresholdReached = false;

    // ======================== SHP 腐烂系统字段 ========================

    private float rottedHP = 0;

    private int rotTimer = 0;

    private float spaceRottedHP = 0;

    // ======================== 魔力 ========================

    private boolean magicPowerActive = false;

    private int foodOverEaten = 0;

    // ======================== 重量训练字段 ========================

    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;
    private int weightGain = 0;

    // ======================== 属性攻击开关 ========================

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

    // ======================== 光/暗属性 ========================
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;

    // ======================== 驯化 ========================
    @javax.annotation.Nullable
    private java.util.UUID ownerUUID = null;

    // ======================== 地龙模式状态 ========================
    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;

    // ======================== 人化 ========================
    private boolean humanificationActive = false;

    // ======================== 战争/神性技能开关 ========================
    private boolean magicWarfareActive = false;
    private boolean magicDivinityActive = false;
    private boolean mentalWarfareActive = false;
    private boolean battleDivinityActive = false;

    // ======================== 临时效果追踪 ========================
    private final java.util.Map<java.util.UUID, Integer> freezeStacks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> poisonStacks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> burningTicks = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> blindnessTicks = new java.util.HashMap<>();

    private int holyLightInternalCooldown = 0;

    // ======================== 超级攻击系统追踪字段 ========================
    private boolean superAttackActive = false;
    private int superAttackStacks = 0;
    private int superAttackStackDecayTicks = 0;
    private int superAttackCooldown = 0;
    private int lastSuperAttackHitTick = -999;

    // ======================== super_grapple 拉拽追踪字段 ========================
    private net.minecraft.world.phys.Vec3 grappleAnchor = null;

    private int grappleTicks = 0;

    // ======================== 线程与缓存 ========================

    private final java.util.concurrent.atomic.AtomicBoolean dirty = new java.util.concurrent.atomic.AtomicBoolean(false);

    private float cachedThreat = -1f;

    // ======================== 自成长追踪字段 ========================

    private int activeCastingCount = 0;

    private int hpNearDeathCount = 0;

    private int mpConsumeTotal = 0;

    private int mpRegenTotal = 0;

    private int hpLostTotal = 0;

    private int spConsumeTotal = 0;

    private int spRedConsumeTotal = 0;

    private int physicalDamageDealtTotal = 0;

    private int physicalDamageTakenTotal = 0;

    private int magicDamageDealtTotal = 0;

    private int magicDamageTakenTotal = 0;

    private int meleeAttackCount = 0;

    private int bloodRelativeMeatConsumedCount = 0;

    private int painResistanceLowHPCount = 0;
    /**
     * transient only excludes the field from Java serialization. It starts true, meaning the
     * player begins above the pain threshold.
     */
    private transient boolean wasAbovePainThreshold = true;

    private int snatchLootChestCount = 0;

    private int rottenFoodConsumedCount = 0;

    private int toxicFoodConsumedCount = 0;

    private int spRestCycleCount = 0;

    private int mpExhaustionCount = 0;

    private int spExhaustionCount = 0;

    private String pendingNaturalSkill = null;

    // ======================== 扩展系统字段 ========================

    private String className = "";
    private boolean ogreMagicCapable = false;

    private int divinityField = 0;
    private int currentDivinityField = 0;

    /** 固定盒中心；未激活时为 null */
    public BlockPos getFixateBoxCenter() {
        // The sentinel check alone decides activity; Y and size are not consulted.
        if (fixateBoxX == Integer.MIN_VALUE) {
            return null;
        }
        // A new BlockPos is built on each call from the three stored ints.
        return new BlockPos(fixateBoxX, fixateBoxY, fixateBoxZ);
    }

    public int getFixateBoxSize() {
        return fixateBoxSize;
    }

    public boolean isFixateActive() {
        return fixateBoxX != Integer.MIN_VALUE;
    }

    /** 设置固定盒；center 为 null 时清除，尺寸限制在 3-10 */
    public void setFixateBox(BlockPos center, int size) {
        // A null center clears the box, including the MP drain accumulator, instead of storing a
        // position.
        if (center == null) {
            clearFixateBox();
            return;
        }
        fixateBoxX = center.m_123341_();
        fixateBoxY = center.m_123342_();
        fixateBoxZ = center.m_123343_();
        // Clamps the size to the range 3 to 10, so a request of 1 stores 3 and 15 stores 10.
        // Moving an already active box keeps fixateMpDrainAccum, because only clearing resets it.
        fixateBoxSize = Math.max(3, Math.min(10, size));
    }

    public void clearFixateBox() {
        fixateBoxX = Integer.MIN_VALUE;
        fixateBoxY = 0;
        fixateBoxZ = Integer.MIN_VALUE;
        fixateBoxSize = 3;
        fixateMpDrainAccum = 0f;
    }

    public float getFixateMpDrainAccum() {
        return fixateMpDrainAccum;
    }

    public void addFixateMpDrainAccum(float amount) {
        fixateMpDrainAccum += amount;
    }

    public void drainFixateMpDrainAccum(float amount) {
        fixateMpDrainAccum -= amount;
    }

    public boolean isEntityInFixateBox(LivingEntity entity) {
        // A null entity or an inactive box gives false. Otherwise the entity's position
        // coordinates are tested against the box bounds.
        if (isFixateActive() && entity != null) {
            return isEntityInFixateBoxImpl(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        }
        return false;
    }

    public boolean isEntityInFixateBox(Entity entity) {
        // Same test for any Entity. The LivingEntity overload is picked when the argument's static
        // type is LivingEntity.
        if (isFixateActive() && entity != null) {
            return isEntityInFixateBoxImpl(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        }
        return false;
    }

    // 水平方向以中心为准向两侧各延伸 size/2，垂直方向从中心高度向上延伸 size
    private boolean isEntityInFixateBoxImpl(double ex, double ey, double ez) {
        // The helper checks the sentinel again through the center getter, so it also returns false
        // when called while the box is inactive.
        BlockPos center = getFixateBoxCenter();
        if (center == null) {
            return false;
        }
        // Integer division makes half = size/2, so the horizontal span is half-open [c - half, c +
        // half + 1) and is size wide for odd sizes, while the vertical span is [c.y, c.y + size).
        // Example: center (0,64,0), size 3 gives x and z in [-1,2) and y in [64,67).
        int half = fixateBoxSize / 2;
        int minX = center.m_123341_() - half;
        int maxX = center.m_123341_() + half + 1;
        int minY = center.m_123342_();
        // Even sizes are not symmetric across the two axes. Size 4 gives half 2, so the horizontal
        // range is [c - 2, c + 3), which is 5 wide, while the vertical range is 4 tall. An entity
        // below the center's Y is always outside.
        int maxY = center.m_123342_() + fixateBoxSize;
        int minZ = center.m_123343_() - half;
        int maxZ = center.m_123343_() + half + 1;
        return ex >= minX && ex < maxX && ey >= minY && ey < maxY && ez >= minZ && ez < maxZ;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        // Null is stored as the empty string, so the getter never returns null.
        this.className = className != null ? className : "";
    }

    public boolean isOgreMagicCapable() {
        return ogreMagicCapable;
    }

    public void setOgreMagicCapable(boolean capable) {
        this.ogreMagicCapable = capable;
    }

    public int getDivinityField() {
        int base = divinityField;
        // Holding wrath, tested with hasSkill rather than the enabled check used by isWrathActive,
        // scales the base by 1.5 and truncates. For example, base 7 gives 10 and base 10 gives 15.
        if (hasSkill("wrath")) base = (int)(base * 1.5f);
        return base;
    }

    public void setDivinityField(int amount) {
        // Floors at 0. The current value is not adjusted here, so it can stay above a lowered
        // maximum until it is next set.
        this.divinityField = Math.max(0, amount);
    }

    public int getCurrentDivinityField() {
        return currentDivinityField;
    }

    public void setCurrentDivinityField(int amount) {
        // The cap is the wrath-scaled getDivinityField value. With divinityField 10 and wrath,
        // the getter reports 15 and current can reach 15.
        this.currentDivinityField = Math.max(0, Math.min(amount, getDivinityField()));
        // Any clamped result of 0 collapses the field on the server, including an explicit set to
        // 0 or a negative amount. The player takes Float.MAX_VALUE damage from a source obtained
        // from the player itself, and a ServerPlayer also gets a chat message.
        if (this.currentDivinityField <= 0 && player != null && !player.m_9236_().f_46443_) {
            // 神域崩塌时以最大伤害致死
            player.m_6469_(player.m_269291_().m_269425_(), Float.MAX_VALUE);
            if (player instanceof ServerPlayer sp) {
                sp.m_240418_(Component.m_237113_("Your Divinity Field collapsed").m_130940_(ChatFormatting.DARK_PURPLE), false);
            }
        }
    }

    public void addDivinityField(int amount) {
        // Adjusts the stored base by a delta with a floor of 0. As with the setter, the current
        // value is not re-clamped.
        this.divinityField = Math.max(0, this.divinityField + amount);
    }

    public boolean consumeDivinityField(int amount) {
        // Spends all or nothing: the amount must be fully available. The field is written
        // directly, so draining it to 0 here does not trigger the collapse in
        // setCurrentDivinityField.
        if (this.currentDivinityField >= amount) {
            this.currentDivinityField -= amount;
            return true;
        }
        return false;
    }

    private int hpHealedTotal = 0;
    private int throwableThrowCount = 0;
    private int swimDistance = 0;
    private double lastSwimX = Double.NaN;
    private double lastSwimZ = Double.NaN;
    private boolean healingFromSkill = false;
    private int blocksMovedCount = 0;
    private int blocksExpConsumed = 0;
    private double lastMoveX = Double.NaN;
    private double lastMoveZ = Double.NaN;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> lastDimension = null;

    private MobEffectInstance cachedBlindness;
    private MobEffectInstance cachedSlowness;
    private MobEffectInstance cachedWeakness;

    // ======================== 构造方法 ========================

    public PlayerSpiderData(Player player) {
        // The player may be null; the server-side branches above check for null before using it.
        this.player = player;
    }

    /**
     * The flag is atomic so the sync side can read it from another thread.
     */
    public void markDirty() { dirty.set(true); }

    /**
     * getAndSet returns the previous value and clears it in one step, so a mark made between the
     * read and the clear is not lost.
     */
    public boolean consumeDirty() { return dirty.getAndSet(false); }

    public void resetSyncTracking() {
        // The three last-sync values return to their initial -1, and the dirty flag is set, so the
        // next consumeDirty returns true.
        lastSyncFoodLevel = -1;
        lastSyncSPYellow = -1;
        lastSyncMP = -1;
        dirty.set(true);
    }

    @Override
    public void addExperience(int i) { ExpManager.addExperience(this, i);
        // ExpManager applies the experience first. Attributes are then synced only for a
        // ServerPlayer; for any other player only the experience changes.
        if (player instanceof ServerPlayer s) SpiderCapability.syncAttributes(s);
    }
    /** 是否正在进化中 */
    public boolean isEvolving() {
        return isEvolving;
    }
    
    /** 获取进化计时器 */
    public int getEvolutionTimer() {
        return evolutionTimer;
    }
    
    /** 获取所有已标记的实体(不可修改) */
    public Map<UUID, MarkedEntity> getMarkedEntities() {
        // An unmodifiable view of the live map, so it reflects later adds and removes without
        // allowing changes through it.
        return Collections.unmodifiableMap(markedEntities);
    }
    
    /** 根据 UUID 获取标记的实体 */
    public MarkedEntity getMarkedEntity(UUID uuid) {
        return markedEntities.get(uuid);
    }
    
    /** 检查实体是否已被标记 */
    public boolean hasMark(UUID uuid) {
        return markedEntities.containsKey(uuid);
    }
    
    /** 添加标记 */
    public boolean addMark(MarkedEntity entity) {
        // The cap is checked before the duplicate test, so a full map rejects every add.
        if (markedEntities.size() >= MAX_MARKED_ENTITIES) {
            return false; // 达到上限
        }
        // Re-marking an entity already in the map returns false and keeps the existing record
        // unchanged.
        if (markedEntities.containsKey(entity.uuid())) {
            return false; // 已经标记
        }
        // Stored under entity.uuid(), which is the key used by every lookup and update method.
        markedEntities.put(entity.uuid(), entity);
        return true;
    }
    
    /** 移除标记 */
    public void removeMark(UUID uuid) {
        markedEntities.remove(uuid);
    }
    
    /** 更新标记实体的位置 */
    public void updateMarkPosition(UUID uuid, net.minecraft.resources.ResourceKey<Level> dimension, net.minecraft.core.BlockPos pos) {
        MarkedEntity existing = markedEntities.get(uuid);
        if (existing != null) {
            // The record returned by withPosition replaces the old one under the same UUID.
            // Unknown UUIDs are ignored, so this never creates a new mark.
            markedEntities.put(uuid, existing.withPosition(dimension, pos));
        }
    }
    
    /** 获取已标记实体数量 */
    public int getMarkedEntityCount() {
        return markedEntities.size();
    }
    
    /** 检查是否还能标记更多实体 */
    public boolean canMarkMore() {
        // Mirrors only the cap test in addMark. A true result does not mean addMark will succeed
        // for an entity that is already marked.
        return markedEntities.size() < MAX_MARKED_ENTITIES;
    }
    /** 获取目标进化形态ID */
    public String getTargetEvolutionId() {
        return targetEvolutionId;
    }
    /**
     * 将一个玩家的 UUID 添加到该玩家的伙伴列表中
     * @param uuid 要添加的伙伴的 UUID
     * @return 如果伙伴被成功添加（即之前不在列表中），则返回 true；否则返回 false
     */
    public boolean addConsideredTeammate(UUID uuid) {
        // Re-adding an existing UUID returns false and keeps its original position in the
        // iteration order.
        return consideredTeammates.add(uuid);
    }

    /** 将一个玩家的 UUID 从该玩家的伙伴列表中移除 */
    public boolean removeConsideredTeammate(UUID uuid) {
        // Returns whether the UUID was present before removal.
        return consideredTeammates.remove(uuid);
    }

    /** 检查一个玩家是否被列为伙伴 */
    public boolean isConsideredTeammate(UUID uuid) {
        return consideredTeammates.contains(uuid);
    }

    /** 获取所有伙伴的 UUID 列表（不可修改） */
    public Set<UUID> getConsideredTeammates() {
        // Read-only view of the live set, iterated in insertion order.
        return Collections.unmodifiableSet(consideredTeammates);
    }

    /** 获取该玩家的伙伴数量 */
    public int getConsideredTeammateCount() {
        return consideredTeammates.size();
    }
}
