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
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player evolution state held in memory. Only the PData helpers write through to the player's
 * persistent tag. The player field may be null, and those helpers and the headache code check for
 * it.
 */
public class PlayerSpiderData implements SpiderEvolver {

    public static final String YANYAN_THE_SLIME_NAME = "ExampleUser";
    public static final UUID YANYAN_THE_SLIME_UUID = UUID.fromString("00000000-0000-4000-8000-000000000001");
    private static final String KUMO_SERVER_DATA_KEY = "KumoServerData";

    /** 获取玩家持久数据中的服务端数据标签，不存在时创建 */
    private CompoundTag getServerDataTag() {
        // Without a player there is nowhere to store values: every PData getter then returns its
        // default and every setter does nothing.
        if (player == null) {
            return null;
        }
        CompoundTag persistent = player.getPersistentData();
        CompoundTag serverData = persistent.m_128469_(KUMO_SERVER_DATA_KEY);
        // An empty child tag is replaced by a new one that is put back into the persistent data,
        // so later writes land in a tag the persistent data actually holds. An existing but empty
        // tag is also swapped, which loses nothing.
        if (serverData.m_128456_()) {
            serverData = new CompoundTag();
            persistent.m_128365_(KUMO_SERVER_DATA_KEY, serverData);
        }
        return serverData;
    }

    /** 通用 int 读写 */
    private int getPDataInt(String key, int def) {
        CompoundTag data = getServerDataTag();
        // The default is returned both when the key is absent and when there is no player.
        return (data != null && data.m_128441_(key)) ? data.m_128451_(key) : def;
    }
    private void setPDataInt(String key, int val) {
        CompoundTag data = getServerDataTag();
        if (data != null) data.m_128405_(key, val);
    }
    /** 通用 float 读写 */
    private float getPDataFloat(String key, float def) {
        CompoundTag data = getServerDataTag();
        return (data != null && data.m_128441_(key)) ? data.m_128457_(key) : def;
    }
    private void setPDataFloat(String key, float val) {
        CompoundTag data = getServerDataTag();
        if (data != null) data.m_128350_(key, val);
    }
    /** 通用 boolean 读写 */
    private boolean getPDataBool(String key, boolean def) {
        CompoundTag data = getServerDataTag();
        return (data != null && data.m_128441_(key)) ? data.m_128471_(key) : def;
    }
    private void setPDataBool(String key, boolean val) {
        CompoundTag data = getServerDataTag();
        if (data != null) data.m_128379_(key, val);
    }
    /** 通用 String 读写 */
    private String getPDataString(String key, String def) {
        CompoundTag data = getServerDataTag();
        return (data != null && data.m_128441_(key)) ? data.m_128461_(key) : def;
    }
    private void setPDataString(String key, String val) {
        CompoundTag data = getServerDataTag();
        if (data != null) data.m_128359_(key, val);
    }
    // ==== 空间魔法模式1：范围上限（方块距离）====
    // 默认 10，范围 0 ~ 10
    private int spatialMagicMode1MaxRangeBlocks = 10;

    public int getSpatialMagicMode1MaxRangeBlocks() {
        return spatialMagicMode1MaxRangeBlocks;
    }
    public void setSpatialMagicMode1MaxRangeBlocks(int rangeBlocks) {
        // Clamped to 0..10: 15 becomes 10 and -3 becomes 0.
        this.spatialMagicMode1MaxRangeBlocks = Math.max(0, Math.min(10, rangeBlocks));
    }

    // ==== Fixate 注视框：最多只能存在一个 ====
// 存储为三个整数坐标
    private int fixateBoxX = Integer.MIN_VALUE; // 中心 X（Integer.MIN_VALUE 表示无效/未设置）
    private int fixateBoxY = 0;                 // 中心 Y
    private int fixateBoxZ = Integer.MIN_VALUE; // 中心 Z（Integer.MIN_VALUE 表示无效/未设置）
    private int fixateBoxSize = 3;              // 注视框尺寸

    /**
     * Carries the fractional part of the fixate MP drain between calls. It is reset only in
     * clearFixateBox.
     */
    private float fixateMpDrainAccum = 0f;

    /** 获取注视框中心 */
    public BlockPos getFixateBoxCenter() {
        // Only X is checked, because X and Z are always set and cleared together. Y resets to 0,
        // which is a valid coordinate, so it cannot serve as the marker.
        if (fixateBoxX == Integer.MIN_VALUE) return null;
        return new BlockPos(fixateBoxX, fixateBoxY, fixateBoxZ);
    }

    /** 获取注视框尺寸 */
    public int getFixateBoxSize() { return fixateBoxSize; }

    /** 注视框是否激活 */
    public boolean isFixateActive() { return fixateBoxX != Integer.MIN_VALUE; }

    /**
     * 设置注视框。若传入 null，则视为清除注视框。
     * - size 限制在 3 ~ 10
     */
    public void setFixateBox(BlockPos center, int size) {
        if (center == null) {
            clearFixateBox();
            return;
        }
        this.fixateBoxX = center.m_123341_();
        this.fixateBoxY = center.m_123342_();
        this.fixateBoxZ = center.m_123343_();
        // Size is clamped to 3..10: 1 becomes 3 and 12 becomes 10.
        this.fixateBoxSize = Math.max(3, Math.min(10, size));
    }

    /** 清除注视框 */
    public void clearFixateBox() {
        // Also zeroes the drain accumulator, so a new box starts with no carried drain.
        this.fixateBoxX = Integer.MIN_VALUE;
        this.fixateBoxY = 0;
        this.fixateBoxZ = Integer.MIN_VALUE;
        this.fixateBoxSize = 3;
        this.fixateMpDrainAccum = 0f;
    }

    /** 注视框累计的部分 MP 损耗（小数部分） */
    public float getFixateMpDrainAccum() { return fixateMpDrainAccum; }
    public void addFixateMpDrainAccum(float v) { this.fixateMpDrainAccum += v; }
    /**
     * No clamp is applied, so draining more than was added leaves the accumulator negative.
     */
    public void drainFixateMpDrainAccum(float v) { this.fixateMpDrainAccum -= v; }

    /** 检查生物是否在注视框内 */
    public boolean isEntityInFixateBox(LivingEntity entity) {
        if (!isFixateActive() || entity == null) return false;
        // Uses the same position test as the Entity overload.
        return isEntityInFixateBoxImpl(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    /** 检查实体位置是否在注视框内 */
    public boolean isEntityInFixateBox(Entity entity) {
        if (!isFixateActive() || entity == null) return false;
        return isEntityInFixateBoxImpl(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    // ==== 精准魔术操控（蓄力）样式 ====
    private int preciseMagicChargeMode = 0;
    // 百分比（1% = 0.01）
    private float preciseMagicChargePercent = 0.01f;
    // 固定数值 N
    private int preciseMagicChargeFlat = 10;

    // ==== 心灵感应 ====
    private boolean telepathyActive = false;
    /**
     * null means no direct-talk target is selected.
     */
    private java.util.UUID selectedDirectTalkTarget = null;

    // ==== 右键蓄力中 ====
    private boolean chargingRightClick = false;

    // ==== 空间储存 ====
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();
    // 储存的水量
    private int spatialStorageWaterAmount = 0;
    // 储存的熔岩量
    private int spatialStorageLavaAmount = 0;

    public int getSpatialStorageMaxSlots() {
        // 每级 12 格，至少 12 格
        SkillInstance inst = getSkillInstance("spatial_magic");
        int lv = inst != null ? inst.getLevel() : 1;
        // Twelve slots per level with a floor of 12. A missing skill counts as level 1, and level
        // 3 gives 36.
        return Math.max(12, lv * 12);
    }

    public int getSpatialStorageWaterAmount() {
        return spatialStorageWaterAmount;
    }
    public void setSpatialStorageWaterAmount(int amount) {
        // Negative amounts are stored as 0; there is no upper bound here.
        this.spatialStorageWaterAmount = Math.max(0, amount);
    }
    public int getSpatialStorageLavaAmount() {
        return spatialStorageLavaAmount;
    }
    public void setSpatialStorageLavaAmount(int amount) {
        this.spatialStorageLavaAmount = Math.max(0, amount);
    }

    public void validateSpatialStorageSize() {
        // Pads with empty stacks or removes from the end until the size equals the current
        // maximum. When the skill level falls, items past the new maximum are dropped from the
        // list.
        int max = getSpatialStorageMaxSlots();
        while (spatialStorageItems.size() < max) spatialStorageItems.add(ItemStack.f_41583_);
        while (spatialStorageItems.size() > max) spatialStorageItems.remove(spatialStorageItems.size() - 1);
    }

    public List<ItemStack> getSpatialStorageItems() {
        // Returns the live list after resizing it, so changes callers make to it change the stored
        // storage.
        validateSpatialStorageSize();
        return spatialStorageItems;
    }

    public void setSpatialStorageItems(List<ItemStack> items) {
        // Clear runs before addAll, so the list passed in must not be the one returned by
        // getSpatialStorageItems. A null list throws on addAll.
        spatialStorageItems.clear();
        spatialStorageItems.addAll(items);
        validateSpatialStorageSize();
    }

    // ==== 商人宝库 ====
    // 容量公式：
    //   1-3级: 9列×2N行（N=等级）
    //   4-6级: 14列×ceil(12N/14)行
    //   7级及以上: 18列×ceil(10N/18)行
    public int getMerchantStashMaxSlots() {
        SkillInstance inst = getSkillInstance("merchant");
        // Without the merchant skill the level counts as 1, giving 9 x 2 = 18 slots. Level 3 gives
        // 9 x 6 = 54.
        int lv = inst != null ? inst.getLevel() : 1;
        int columns;
        int rows;
        if (lv <= 3) {
            columns = 9;
            rows = lv * 2;
        } else if (lv <= 6) {
            columns = 14;
            // Tier 4–6 rounds rows up. Level 4 gives ceil(48/14.0) = 4 rows, so 56 slots; level 6
            // gives ceil(72/14.0) = 6 rows, so 84 slots.
            rows = (int) Math.ceil(12 * lv / 14.0);
        } else {
            columns = 18;
            // Level 7 gives ceil(70/18.0) = 4 rows, so 72 slots; level 10 gives ceil(100/18.0) = 6
            // rows, so 108 slots. The count is fed into validateMerchantStashSize, which trims
            // from the end.
            rows = (int) Math.ceil(10 * lv / 18.0);
        }
        return rows * columns;
    }

    private final List<ItemStack> merchantStashItems = new ArrayList<>();

    public List<ItemStack> getMerchantStashItems() {
        validateMerchantStashSize();
        return merchantStashItems;
    }

    public void setMerchantStashItems(List<ItemStack> items) {
        // Same ordering rule as setSpatialStorageItems: clear runs first, so the argument must be
        // a separate list.
        merchantStashItems.clear();
        merchantStashItems.addAll(items);
        validateMerchantStashSize();
    }

    public void validateMerchantStashSize() {
        int max = getMerchantStashMaxSlots();
        while (merchantStashItems.size() < max) merchantStashItems.add(ItemStack.f_41583_);
        while (merchantStashItems.size() > max) merchantStashItems.remove(merchantStashItems.size() - 1);
    }

    // ==== 种族与进化 ====
    private String raceId = "human";
    /**
     * The default evolution matches the default race id "human".
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    private Evolution previousEvolution = null;

    // ==== 等级与经验 ====
    private int level = 1;
    private int experience = 0;

    // ==== 技能 ====
    /** 主技能表 */
    private final Map<String, SkillInstance> skills = new HashMap<>();

    // ==== 技能名快照缓存 ====
    private String[] skillNamesSnapshot = new String[0];
    private boolean skillSnapshotDirty = true;

    // ==== 各属性的抵抗训练累计伤害量 ====
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();

    // ==== 称号系统 ====
    private final Set<String> titles = new HashSet<>();
    private final Set<String> temporaryTitles = new HashSet<>();

    // ==== 陷阱与钩子 ====
    private final List<UUID> activeTraps = new ArrayList<>();
    private UUID hookEntityId = null;

    // ==== 标记的实体 ====
    public static final int MAX_MARKED_ENTITIES = 10;
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();

    // ==== 灵魂标记 ====
    public static final int MAX_SOUL_MARKS = 10;
    private final Map<UUID, SoulMarkData> soulMarks = new HashMap<>();

    /**
     * Insertion order is kept, so iteration follows the order in which teammates were added.
     */
    private final java.util.Set<java.util.UUID> consideredTeammates = new java.util.LinkedHashSet<>();

    // ==== 魔王/勇者检查计数 ====
    private int demonLordCheckCounter = 0;
    private static final int DEMON_LORD_CHECK_INTERVAL = 30;
    private int heroCheckCounter = 0;
    private static final int HERO_CHECK_INTERVAL = 30;
    // S级 Boss 实体类型
    private static final Set<String> S_RANK_BOSS_TYPES = java.util.Set.of(
            "aldeto:earth_dragon_araba"
    );

    // ==== 技能点 ====
    private int skillPoints = 0;

    // ==== 计时器 ====
    private int skillPointsHeldTicks = 0;
    private int survivalTicks = 0;

    // ==== 状态标志 ====
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private boolean hasEliminatedSkills = false;

    // ==== 思考速度 ====
    private int thinkingSpeed = 1;

    // ==== 思考速度加成 ====
    private int thinkingSpeedBonus = 0;

    // ==== 同时发动的感知技能数（头痛机制用）====
    private int activePerceptionSkillCount = 0;

    // ==== 思考速度相关方法 ====

    private static boolean isSkillActive(PlayerSpiderData data, String skillId) {
        SkillInstance inst = data.getSkillInstance(skillId);
        return inst != null && inst.isEnabled();
    }

    /**
     * The result comes only from the enabled flag of the skill in this data's map, not from the
     * given player.
     */
    public boolean isAngerActive(Player player) { return isSkillActive(this, "anger"); }
    public boolean isRageActive(Player player) { return isSkillActive(this, "rage"); }
    public boolean isWrathActive(Player player) { return isSkillActive(this, "wrath"); }

    /** 获取总思考速度（基础 + 加成，最小为 1） */
    public int getThinkingSpeed() {
        // The bonus can be negative because addThinkingSpeedBonus does not clamp. The total never
        // drops below 1: speed 1 with bonus -3 gives 1.
        return Math.max(1, thinkingSpeed + thinkingSpeedBonus);
    }

    /** 获取原始思考速度（不含加成）*/
    public int getRawThinkingSpeed() {
        return thinkingSpeed;
    }

    public void setThinkingSpeed(int speed) {
        this.thinkingSpeed = Math.max(1, speed);
    }

    /** 添加思考速度加成 */
    public void addThinkingSpeedBonus(int bonus) {
        this.thinkingSpeedBonus += bonus;
    }

    /** 移除指定的思考速度加成 */
    public void clearThinkingSpeedBonus(int bonus) {
        // Subtracts and floors at 0. A bonus of 2 cleared by 5 becomes 0, not -3.
        this.thinkingSpeedBonus = Math.max(0, this.thinkingSpeedBonus - bonus);
    }

    public int getThinkingSpeedBonus() {
        return thinkingSpeedBonus;
    }

    /**
     * 获取头痛阈值：超过该数量的同时发动产生头痛
     * 基础 = 3
     * 思考速度每超过 1 点：+2
     * 算数处理（启用时）：每2级 +1
     * 高速思考（启用时）：每级 +1
     */
    public int getMaxPerceptionSkillWithoutHeadache() {
        // Uses the raw thinkingSpeed, so bonuses from addThinkingSpeedBonus do not raise the
        // threshold. Example: speed 3 gives a base of 7; arithmetic level 5 enabled adds 5/2 = 2;
        // high-speed level 3 enabled adds 3; the total is 12.
        int base = 3 + (thinkingSpeed - 1) * 2;
        SkillInstance arithmetic = getSkillInstance("arithmetic_processing");
        int arithmeticBonus = arithmetic != null && arithmetic.isEnabled()
                ? arithmetic.getLevel() / 2 : 0;
        SkillInstance highSpeed = getSkillInstance("high_speed_processing");
        int highSpeedBonus = highSpeed != null && highSpeed.isEnabled()
                ? highSpeed.getLevel() : 0;
        return base + arithmeticBonus + highSpeedBonus;
    }

    public int getActivePerceptionSkillCount() {
        return activePerceptionSkillCount;
    }

    public void setActivePerceptionSkillCount(int count) {
        this.activePerceptionSkillCount = Math.max(0, count);
    }

    /**
     * 切换技能启用状态后调用
     * 自动更新activePerceptionSkillCount并在服务端应用/移除头痛效果
     *
     * @param nowEnabled 技能现在是否处于启用状态
     */
    public void onPerceptionSkillToggled(boolean nowEnabled) {
        if (nowEnabled) {
            // No upper bound, and nothing checks the count against the skills that are really
            // enabled. Callers must pair each enable with a disable.
            activePerceptionSkillCount++;
        } else {
            activePerceptionSkillCount = Math.max(0, activePerceptionSkillCount - 1);
        }
        // The headache update runs only with a player present and with f_46443_ false on its
        // level. Elsewhere only the count changes.
        if (player != null && !player.m_9236_().f_46443_) {
            updateHeadacheEffect();
        }
    }

    /**
     * 切换探知模式后调用：探知整体从关到开计 9 个感知技能，从开到关减去 9 个
     */
    public void onDetectionModeToggled(int modeIndex, boolean newState) {
        // Only the transitions from no modes to some and from some to none change the count, by 9
        // either way. Toggling one mode while another stays on leaves the count unchanged.
        boolean anyActiveBefore = isDetectionSkillActive();
        setDetectionMode(modeIndex, newState);
        boolean anyActiveAfter = isDetectionSkillActive();
        if (!anyActiveBefore && anyActiveAfter) {
            activePerceptionSkillCount += 9;
        } else if (anyActiveBefore && !anyActiveAfter) {
            activePerceptionSkillCount = Math.max(0, activePerceptionSkillCount - 9);
        }
        if (player != null && !player.m_9236_().f_46443_) {
            updateHeadacheEffect();
        }
    }

    /** 超出头痛阈值时施加头痛效果（等级随超出数量提升，最高 3 级），否则移除 */
    private void updateHeadacheEffect() {
        // The guard is repeated here so the method stays side-restricted even when called
        // directly.
        if (player != null && !player.m_9236_().f_46443_) {
            int maxWithoutHeadache = getMaxPerceptionSkillWithoutHeadache();
            int excess = activePerceptionSkillCount - maxWithoutHeadache;
            if (excess > 0) {
                // The effect is cleared before being re-added, so its amplifier can drop as well
                // as rise.
                player.m_21195_(MobEffects.f_19604_);
                // Excess 1 gives amplifier 0, 2 gives 1, and 3 or more stays at 2. The 99999-tick
                // duration keeps the effect on until the next update changes it.
                int amplifier = Math.min(excess - 1, 2);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 99999, amplifier, false, false));
            } else {
                player.m_21195_(MobEffects.f_19604_);
            }
        }
    }

    // ================= 探知系 =================
    // 每个探知模式独立开关，bit 0..8
    private int activeDetectionModes = 0;

    public boolean isDetectionModeActive(int modeIndex) {
        // Indices outside 0..8 read as inactive rather than throwing.
        if (modeIndex < 0 || modeIndex >= 9) return false;
        return (activeDetectionModes & (1 << modeIndex)) != 0;
    }

    public void setDetectionMode(int modeIndex, boolean active) {
        // Out-of-range indices are ignored, which keeps writes to bits 0..8 only.
        if (modeIndex < 0 || modeIndex >= 9) return;
        if (active) {
            activeDetectionModes |= (1 << modeIndex);
        } else {
            activeDetectionModes &= ~(1 << modeIndex);
        }
    }

    /** 获取正在开启的探知模式数量 */
    public int getActiveDetectionModeCount() {
        // Counts the set bits, one per active mode, so the result is 0..9.
        return Integer.bitCount(activeDetectionModes);
    }

    /**
     * 探知技能是否激活（任何一个探知模式开启即视为激活）
     */
    public boolean isDetectionSkillActive() {
        return activeDetectionModes != 0;
    }

    /**
     * 清空所有探知模式
     */
    public void clearAllDetectionModes() {
        // Does not lower activePerceptionSkillCount. Go through onDetectionModeToggled when the
        // headache count must stay in step.
        activeDetectionModes = 0;
    }

    // ================= 五感系 =================
    // 每个五感模式独立开关，可同时开启 bit 0..4
    private int activeFiveSensesModes = 0;

    public boolean isFiveSensesModeActive(int modeIndex) {
        // Only bits 0..4 are used; other indices read as inactive.
        if (modeIndex < 0 || modeIndex >= 5) return false;
        return (activeFiveSensesModes & (1 << modeIndex)) != 0;
    }

    public void setFiveSensesMode(int modeIndex, boolean active) {
        // Out-of-range indices are ignored without error.
        if (modeIndex < 0 || modeIndex >= 5) return;
        if (active) {
            activeFiveSensesModes |= (1 << modeIndex);
        } else {
            activeFiveSensesModes &= ~(1 << modeIndex);
        }
    }

    public int getActiveFiveSensesModeCount() {
        return Integer.bitCount(activeFiveSensesModes);
    }

    public boolean isFiveSensesSkillActive() {
        return activeFiveSensesModes != 0;
    }

    public void clearAllFiveSensesModes() {
        activeFiveSensesModes = 0;
    }

    // =========================================================
    // 五感系 超级 — 每个超级模式独立开关，可同时开启 bit 0..4
    // =========================================================
    private int activeFiveSensesSuperModes = 0;

    public boolean isFiveSensesSuperModeActive(int modeIndex) {
        // Same 0..4 range as the normal five-senses bits, kept in a separate mask.
        if (modeIndex < 0 || modeIndex >= 5) return false;
        return (activeFiveSensesSuperModes & (1 << modeIndex)) != 0;
    }

    public void setFiveSensesSuperMode(int modeIndex, boolean active) {
        if (modeIndex < 0 || modeIndex >= 5) return;
        if (active) {
            activeFiveSensesSuperModes |= (1 << modeIndex);
        } else {
            activeFiveSensesSuperModes &= ~(1 << modeIndex);
        }
    }

    public int getActiveFiveSensesSuperModeCount() {
        return Integer.bitCount(activeFiveSensesSuperModes);
    }

    public boolean isFiveSensesSuperSkillActive() {
        return activeFiveSensesSuperModes != 0;
    }

    public void clearAllFiveSensesSuperModes() {
        activeFiveSensesSuperModes = 0;
    }

    // ==== 能力值 ====
    private final Player player;
    /**
     * The current pools start at 0, while their maxima start at 10.
     */
    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;
    private int maxSPYellow = 10;
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;

    // 基础属性（默认 10 点）
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;

    // ==== 饥饿系统跟踪 ====
    private int lastSyncFoodLevel = -1;
    /**
     * -1 lies outside the range of these values, so the first comparison against a real value
     * always differs.
     */
    private int lastSyncSPYellow = -1;
    private int lastSyncMP = -1;
    private int ticksSinceLastAction = 0;
    private float lastExhaustion = 0f;

    // MP 额外回复累积器
    private float mpRegenAccumulator = 0f;

    // ==== 魔王系统 ====
    private int demonLordPoints = 0;

    // ==== 勇者系统 ====
    private int heroPoints = 0;
    // 是否在低血量下击败过 S 级 Boss
    private boolean hasDefeatedSBossAtLowHealth = false;

    // 勇者战斗加成（持续 1200 tick）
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

    private boolean isEvolving = false;

    // 腐蚀的 HP
    private float rottedHP = 0f;
    // 空间腐蚀的 HP
    private float spaceRottedHP = 0f;

    // ==== 魔力開放状态 ====
    // 默认为false
    private boolean magicPowerActive = false;


    // ==== 暴食 ====
    // 累积的过量进食
    private int foodOverEaten = 0;

    // ==== 属性值缓存（值与计算时的 tick）====
    private int cachedMaxHP = 0;
    private int cachedMaxHPTick = -1;
    private int cachedMaxMP = 0;
    private int cachedMaxMTick = -1;
    private int cachedMaxSPYellow = 0;
    private int cachedMaxSPYellowTick = -1;
    private int cachedMaxSPRed = 0;
    private int cachedMaxSPRedTick = -1;
    private int cachedAttack = 0;
    private int cachedAttackTick = -1;
    private int cachedDefense = 0;
    private int cachedDefenseTick = -1;
    private int cachedMagic = 0;
    private int cachedMagicTick = -1;
    private int cachedResistance = 0;
    private int cachedResistanceTick = -1;
    private int cachedSpeed = 0;
    private int cachedSpeedTick = -1;

    // 最大属性值缓存
    private int cachedMaxStatHP = 0;
    private int cachedMaxStatHPTick = -1;
    private int cachedMaxStatMP = 0;
    private int cachedMaxStatMTick = -1;
    private int cachedMaxStatSPYellow = 0;
    private int cachedMaxStatSPYellowTick = -1;
    private int cachedMaxStatSPRed = 0;
    private int cachedMaxStatSPRedTick = -1;
    private int cachedMaxStatAttack = 0;
    private int cachedMaxStatAttackTick = -1;
    private int cachedMaxStatDefense = 0;
    private int cachedMaxStatDefenseTick = -1;
    private int cachedMaxStatMagic = 0;
    private int cachedMaxStatMagicTick = -1;
    private int cachedMaxStatResistance = 0;
    private int cachedMaxStatResistanceTick = -1;
    private int cachedMaxStatSpeed = 0;
    private int cachedMaxStatSpeedTick = -1;

    // ==== 溢出值 ====
    private int excessHP = 0;
    private int excessMP = 0;
    private int excessSPYellow = 0;
    private int excessSPRed = 0;

    // 异端攻击总开关
    private boolean hereticAttackActive = false;
    // 各属性攻击开关（fire / water / ice / wind / earth / lightning / light / dark）
    private boolean fireAttackActive = false;
    private boolean waterAttackActive = false;
    private boolean iceAttackActive = false;
    private boolean windAttackActive = false;
    private boolean earthAttackActive = false;
    private boolean lightningAttackActive = false;
    private boolean lightAttackActive = false;
    private boolean darkAttackActive = false;

    // 重攻击开关
    private boolean heavyAttackActive = false;

    // 毒攻击开关
    private boolean poisonAttackActive = false;

    // 麻痹/腐蚀/酸 攻击开关
    private boolean paralysisAttackActive = false;
    private boolean rotAttackActive = false;
    private boolean acidAttackActive = false;

    // 火焰攻击开关
    private boolean flameAttackActive = false;

    private boolean boltAttackActive = false;
    private boolean floodAttackActive = false;
    private boolean freezeAttackActive = false;

    private boolean galeAttackActive = false;

    // 剧毒/强酸 攻击开关
    private boolean deadlyPoisonAttackActive = false;
    private boolean strongAcidAttackActive = false;

    // 强化麻痹攻击开关
    private boolean enhancedParalysisAttackActive = false;

    // 超重攻击开关
    private boolean heavySuperAttackActive = false;

    // 地形攻击开关
    private boolean terrainAttackActive = false;

    // 圣光攻击开关
    private boolean holyLightAttackActive = false;

    // 黑暗攻击开关
    private boolean blackAttackActive = false;

    // 土龙/火龙 包裹（默认关闭）
    private boolean earthWyrmTerraWrapActive = false;

    private boolean fireWyrmFlameWrapActive = false;

    // 光/暗属性标志
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;

    // ==== 主人与龙模式 ====
    @Nullable
    private UUID ownerUUID = null;
    private boolean earthDragonModeActive = true;
    private int savedEarthDragonModeIndex = 1;
    private boolean fireDragonModeActive = true; // 火龍模式总开关（默认开启）
    private int savedFireDragonModeIndex = 1;    // 火龍攻击模式索引（默认 1）
    private boolean lightDragonModeActive = true; // 光龙模式总开关（默认开启）
    private int savedLightDragonModeIndex = 1;   // 光龙攻击模式索引（默认 1）

    private boolean humanificationActive = false;

    // ==== 状态追踪 ====
    // key=实体 UUID
    private final Map<UUID, Integer> freezeStacks = new HashMap<>();
    private final Map<UUID, Integer> poisonStacks = new HashMap<>();
    // 燃烧状态
    private final Map<UUID, Integer> burningTicks = new HashMap<>();
    // 致盲状态
    private final Map<UUID, Integer> blindnessTicks = new HashMap<>();

    // 钩爪：锚点位置和剩余 tick 数
    private net.minecraft.world.phys.Vec3 grappleAnchor = null;
    private int grappleTicks = 0;

    // ==== 脏标记 ====
    private final java.util.concurrent.atomic.AtomicBoolean dirty = new java.util.concurrent.atomic.AtomicBoolean(false);

    // 综合威胁等级缓存，-1.0 表示尚未计算
    private float cachedThreat = -1.0f;

    // 正在咏唱的魔法数量
    private int activeCastingCount = 0;
    private int wyrmKillCount = 0;
    /**
     * transient only affects Java serialization, and the flag starts as true.
     */
    private transient boolean wasAbovePainThreshold = true;
    private int snatchLootChestCount = 0;
    private final Set<String> forgemanshipUnlockedRecipes = new LinkedHashSet<>();
    private String pendingNaturalSkill = null;
    private String className = "";
    private boolean ogreMagicCapable = false;
    private int divinityField = 0;
    private int currentDivinityField = 0;

}
