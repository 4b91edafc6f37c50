package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.events.KumoEvolutionEvent;
import com.aldeto.mod.core.events.KumoPreEvolutionEvent;
import com.aldeto.mod.core.events.KumoPreSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoPreTitleAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.StatGlitchManager;
import com.aldeto.mod.core.logic.effect.FearStatCalculator;
import com.aldeto.mod.core.logic.effect.MadnessStatCalculator;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillBanConfig;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.skill.impl.active.WyrmBarrierSkill;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.DivinityExpansionSkill;
import com.aldeto.mod.core.skill.impl.other.HeightOfOccultismSkill;
import com.aldeto.mod.core.skill.impl.other.PerseveranceSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.other.SoulMarkRegistry;
import com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill;
import com.aldeto.mod.core.skill.impl.passive.HardArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HitSkill;
import com.aldeto.mod.core.skill.impl.passive.OreBodySkill;
import com.aldeto.mod.core.skill.impl.passive.ShellSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
import com.aldeto.mod.core.skill.impl.stat.DevaSkill;
import com.aldeto.mod.core.skill.impl.stat.FortitudeSkill;
import com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.LifeSkill;
import com.aldeto.mod.core.skill.impl.stat.LongevitySkill;
import com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicMassSkill;
import com.aldeto.mod.core.skill.impl.stat.MonkSkill;
import com.aldeto.mod.core.skill.impl.stat.MpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.MpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.ProtectionSkill;
import com.aldeto.mod.core.skill.impl.stat.SanctumSkill;
import com.aldeto.mod.core.skill.impl.stat.SoliditySkill;
import com.aldeto.mod.core.skill.impl.stat.SpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.StrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.StrongholdSkill;
import com.aldeto.mod.core.skill.impl.stat.SturdySkill;
import com.aldeto.mod.core.skill.impl.stat.TalismanSkill;
import com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;


/**
 * Per-player evolution state held in memory. Only the PData helpers write through to the player's
 * persistent tag. The player field may be null, and those helpers and the headache code check for
 * it.
 *
 * Per-player race, evolution, skills and resource pools. Growth counters, latches and blood
 * stockpiles live in player data keys rather than fields.
 *
 * Player state for the spider evolution line. Some values live in fields on this object, while
 * others are read and written through the getPData and setPData helpers under string keys, so
 * renaming a key string makes previously stored values unreadable under the new key.
 *
 * 蜘蛛玩家数据实现
 * 
 * 职责：
 * - 蜘蛛状态相关逻辑（SP、MP、HP、技能、称号等）
 *
 * Holds one player's base stats and MP, and derives the final attack and defense values from
 * skills, titles, team size and status effects.
 *
 * Per-player spider stats. Defense, magic, resistance and speed are stored as raw values, and the
 * getters stack skill, title and modifier bonuses on top of them. Capacity skills form priority
 * chains where only the first enabled skill counts.
 *
 * Per-player spider state: current pools, raw capacity bases, per-tick stat caches and counters.
 * Counters persist through getPDataInt and setPDataInt under the "Kumo..." keys; the plain fields
 * do not.
 *
 * Per-player race, stats, skills and ability state. Many values are also mirrored into player data
 * under string keys through the setPData helpers. Several paths skip player-side work when player
 * is null.
 *
 * Per-player skill, title and attribute state. Skills are keyed by id, and the cached name array
 * must be marked stale on every change to that key set.
 *
 * Per-player data behind SpiderEvolver: evolution, skills, titles, learning counters and the Hero
 * boost. Many counters live in the PData store through getPDataInt/setPDataInt rather than in
 * fields, so resets must use the same keys.
 *
 * Holds one player's evolution state and stats. startEvolution begins a change and
 * finalizeEvolution applies it, either at once in creative or later for other players.
 *
 * Per-player race, evolution, stat, skill and toggle state, with saveNBT writing all of it into
 * one CompoundTag. A new instance starts as a level 1 human with every base stat at 10.
 *
 * Per-player race, evolution, stat, skill and title state, restored from a saved tag by loadNBT.
 */
public class PlayerSpiderData implements SpiderEvolver {

    public static final String YANYAN_THE_SLIME_NAME = "ExampleUser";
    // ===== Special unique player =====
    // On online-mode dedicated servers and in single player, identified by this UUID;
    // on offline-mode dedicated servers, identified by display name.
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
    // Max range in blocks for spatial magic mode 1.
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
    // Fixate box. X=Integer.MIN_VALUE means not set.
    // Integer.MIN_VALUE in X/Z marks that no fixate box is set
    private int fixateBoxX = Integer.MIN_VALUE; // 中心 X（Integer.MIN_VALUE 表示无效/未设置）
    /**
     * X at Integer.MIN_VALUE means no fixate box. Y, Z and size are only meaningful when X is set,
     * and they are saved or removed together with it.
     */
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
    // Precise magic charge mode
    private int preciseMagicChargeMode = 0;
    // 百分比（1% = 0.01）
    // CUSTOM precise charge percentage
    private float preciseMagicChargePercent = 0.01f;
    // 固定数值 N
    // CUSTOM precise charge flat amount
    private int preciseMagicChargeFlat = 10;

    // ==== 心灵感应 ====
    private boolean telepathyActive = false;
    /**
     * null means no direct-talk target is selected.
     *
     * Null means no direct talk target. It is saved only when set.
     */
    private java.util.UUID selectedDirectTalkTarget = null;

    // ==== 右键蓄力中 ====
    private boolean chargingRightClick = false;

    // ==== 空间储存 ====
    // persisted in NBT.
    private final List<ItemStack> spatialStorageItems = new ArrayList<>();
    // 储存的水量
    // Storage Scroll: water amount.
    private int spatialStorageWaterAmount = 0;
    // 储存的熔岩量
    // Storage Scroll: lava amount.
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
            // empty slots from the end.
            rows = (int) Math.ceil(10 * lv / 18.0);
        }
        return rows * columns;
    }

    // Merchant stash items.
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
        while (merchantStashItems.size() > max && merchantStashItems.get(merchantStashItems.size() - 1).m_41619_()) merchantStashItems.remove(merchantStashItems.size() - 1);
    }

    // ==== 种族与进化 ====
    // ── Race and evolution ──────────────────────────────────────────────────
    /**
     * New data starts as a human with the human evolution.
     *
     * loadNBT replaces this with "spider" when the saved RaceId is empty.
     */
    private String raceId = "human";
    // === ФИЗИОЛОГИЧЕСКИЕ ПРОГРЕССИИ ===
    /**
     * The default evolution matches the default race id "human".
     *
     * Every player starts in the HUMAN evolution.
     *
     * Kept in step with raceId by init, both resets and setCurrentEvolution.
     *
     * Every player starts as HUMAN; canEvolveTo returns false if this is ever null.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    /**
     * Stays null until the first non-class evolution starts. Class switches never set it.
     */
    private Evolution previousEvolution = null;

    // ==== 等级与经验 ====
    // ── Progression ─────────────────────────────────────────────────────────
    private int level = 1;
    private int experience = 0;

    // ==== 技能 ====
    /** 主技能表 */
    /**
     * Keyed by skill name. saveNBT stores this key as each skill's "Name".
     */
    private final Map<String, SkillInstance> skills = new HashMap<>();

    // ==== 技能名快照缓存 ====
    private String[] skillNamesSnapshot = new String[0];
    private boolean skillSnapshotDirty = true;

    // ==== 各属性的抵抗训练累计伤害量 ====
    // Resistance training progress (damage-based).
    /**
     * Накопленный урон по типу резистенции — сбрасывается при эволюции.
     */
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();

    // ==== 称号系统 ====
    /**
     * Holds both permanent and temporary titles, so hasTitle, getTitles and hasAnyRulerTitle all
     * count Possession titles while they last.
     */
    private final Set<String> titles = new HashSet<>();
    /** Temporary titles granted by Possession — also held in {@link #titles} until removed. */
    // Temporary titles
    private final Set<String> temporaryTitles = new HashSet<>();

    // ==== 陷阱与钩子 ====
    /**
     * A List rather than a Set, so order is preserved and the same UUID may appear more than once.
     */
    private final List<UUID> activeTraps = new ArrayList<>();
    private UUID hookEntityId = null;

    // ==== 标记的实体 ====
    public static final int MAX_MARKED_ENTITIES = 10;
    private final Map<UUID, MarkedEntity> markedEntities = new HashMap<>();

    // ==== 灵魂标记 ====
    public static final int MAX_SOUL_MARKS = 10;
    /**
     * Keyed by UUID, but only the values are persisted.
     */
    // Soul mark tracking
    private final Map<UUID, SoulMarkData> soulMarks = new HashMap<>();

    // Teammates
    // ==================================================
    // 队友考虑列表
    /** 考虑队友列表 UUID */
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
    // ===== S-Rank Bosses =====
    // Entity type IDs treated as S-rank bosses.
    private static final Set<String> S_RANK_BOSS_TYPES = java.util.Set.of(
            "aldeto:earth_dragon_araba"
    );

    // ==== 技能点 ====
    private int skillPoints = 0;

    // ==== 计时器 ====
    // Self Restraint: natural learning progress counter
    // Tracking timer
    private int skillPointsHeldTicks = 0;
    // Grit: survival ticks counter
    private int survivalTicks = 0;

    // ==== 状态标志 ====
    private boolean initialized = false;
    private boolean renderRaceModel = false;
    // True Unique mode toggle
    private boolean trueUniqueMode = false;
    private boolean hasEliminatedSkills = false;

    // ==== 思考速度 ====
    // Thinking speed level.
    private int thinkingSpeed = 1;

    // ==== 思考速度加成 ====
    // Bonus added to thinking speed.
    private int thinkingSpeedBonus = 0;

    // ==== 同时发动的感知技能数（头痛机制用）====
    // Number of active perception skills.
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
    // Active detection modes.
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
    // Active five senses modes.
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
    // Active five senses super modes.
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
    // ===== Core Player Data =====
    private final Player player;
    // SP 相关数据
    // SP (Skill Points), yellow gauge
    // SP and MP
    /**
     * The current pools start at 0, while their maxima start at 10.
     *
     * Current SP and MP have no initializer, so they start at 0 until loaded.
     */
    private int currentSPYellow;
    private int currentSPRed;
    // MP (Magic Points)
    private int currentMP;
    // Base Stats
    // 黄SP上限
    private int maxSPYellow = 10;
    // 红SP上限
    private int maxSPRed = 10;
    // HP/MP
    private int maxHP = 10;
    private int maxMP = 10;

    // 基础属性（默认 10 点）
    private int attack = 10;
    /**
     * All four raw stats start at 10. The setters replace them outright, and the growth
     * corrections only ever add to them.
     */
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
    // Demon Lord / Hero awakening progress
    // Tracking for Hero Points
    private int demonLordPoints = 0;

    // ==== 勇者系统 ====
    private int heroPoints = 0;
    // 是否在低血量下击败过 S 级 Boss
    /**
     * Only the Hero conditions read this flag; once set, it stays set until
     * setDefeatedSBossAtLowHealth(false) is called.
     */
    private boolean hasDefeatedSBossAtLowHealth = false;

    // 勇者战斗加成（持续 1200 tick）
    private static final int HERO_COMBAT_BOOST_DURATION = 1200;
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
    /**
     * Hero boosts act as floors in the getters through Math.max and are never added. The default 0
     * leaves any positive stat unchanged.
     */
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    // Hero timed combat boost — gains are halved unless true_unique is on; lasts 1200 ticks.
    /**
     * Used only as a lower bound on getMaxHP. The same holds for heroBoostMP in getMaxMP.
     */
    private int heroBoostHP = 0;
    private int heroBoostSpeed = 0;

    // Evolution lock
    /**
     * True from startEvolution until finalizeEvolution completes. finalizeEvolution does nothing
     * while this is false.
     */
    private boolean isEvolving = false;

    // 腐蚀的 HP
    // Rot effect tracking
    private float rottedHP = 0f;
    // 空间腐蚀的 HP
    // Rot from attacks in space.
    private float spaceRottedHP = 0f;

    // ==== 魔力開放状态 ====
    // 默认为false
    // Magic Power active state
    /**
     * These toggles are plain fields; their setters do not mark the capability dirty.
     */
    private boolean magicPowerActive = false;


    // ==== 暴食 ====
    // 累积的过量进食
    // Overeating — accumulated excess food counter
    // Food over-eaten tracking
    private int foodOverEaten = 0;

    // ==== 属性值缓存（值与计算时的 tick）====
    // ===== HP System =====
    private int cachedMaxHP = 0;
    private int cachedMaxHPTick = -1;
    private int cachedMaxMP = 0;
    // Per-tick caches of computed stats (tick -1 = invalidated)
    private int cachedMaxMPTick = -1;
    private int cachedMaxSPYellow = 0;
    private int cachedMaxSPYellowTick = -1;
    private int cachedMaxSPRed = 0;
    private int cachedMaxSPRedTick = -1;
    private int cachedAttack = 0;
    private int cachedAttackTick = -1;
    private int cachedDefense = 0;
    private int cachedDefenseTick = -1;
    // パフォーマンス最適化: 1tick内での計算結果をキャッシュ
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
    private int cachedMaxStatMPTick = -1;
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
    // Stat storage for overflow mechanic
    private int excessHP = 0;
    /**
     * Spent before currentMP in consumeMP.
     *
     * Surplus pools. finalizeEvolution spends them before it takes anything from current MP or red
     * SP.
     *
     * Overflow amounts for the stat storage mechanic, persisted one by one beside the max values.
     */
    private int excessMP = 0;
    /**
     * This is subtracted from speed only for human or vampire races, only when positive, and only
     * after every multiplier has been applied.
     */
    private int excessSPYellow = 0;
    private int excessSPRed = 0;

    // 异端攻击总开关
    // Attack-type toggle flags.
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
    // Earth Wyrm Terra Wrap toggle.
    private boolean earthWyrmTerraWrapActive = false;

    // Fire Wyrm Flame Wrap toggle.
    private boolean fireWyrmFlameWrapActive = false;

    // 光/暗属性标志
    // Light Attribute / Dark Attribute toggles.
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;

    // ==== 主人与龙模式 ====
    // Pet System
    // ownerUUID: UUID of the owning player; null = no owner
    @Nullable
    private UUID ownerUUID = null;
    // Earth Dragon mode
    /**
     * The dragon modes start switched on, each with saved index 1.
     *
     * Dragon modes default to active with index 1. Only fullReset restores these; reset leaves
     * them alone.
     */
    private boolean earthDragonModeActive = true;
    // Saved Earth Dragon mode index
    private int savedEarthDragonModeIndex = 1;
    // Fire Dragon mode
    private boolean fireDragonModeActive = true; // 火龍模式总开关（默认开启）
    /**
     * Dragon modes start active with saved index 1, so a new player already has a stored mode
     * index for each dragon.
     */
    private int savedFireDragonModeIndex = 1;    // 火龍攻击模式索引（默认 1）
    // Light Dragon mode
    private boolean lightDragonModeActive = true; // 光龙模式总开关（默认开启）
    private int savedLightDragonModeIndex = 1;   // 光龙攻击模式索引（默认 1）

    // Whether the humanification effect is active.
    private boolean humanificationActive = false;

    // ==== 状态追踪 ====
    // key=实体 UUID
    /**
     * These per-target counters are keyed by entity UUID and kept in memory on this object, not
     * through the getPData and setPData helpers. An entry stays until it is removed or
     * overwritten.
     */
    private final Map<UUID, Integer> freezeStacks = new HashMap<>();
    private final Map<UUID, Integer> poisonStacks = new HashMap<>();
    // 燃烧状态
    private final Map<UUID, Integer> burningTicks = new HashMap<>();
    // 致盲状态
    private final Map<UUID, Integer> blindnessTicks = new HashMap<>();

    // 钩爪：锚点位置和剩余 tick 数
    // Grapple target; null = no active grapple.
    private net.minecraft.world.phys.Vec3 grappleAnchor = null;
    /**
     * Ticks of the current grapple. It is persisted only while grappleAnchor is non-null.
     */
    private int grappleTicks = 0;

    // ==== 脏标记 ====
    private final java.util.concurrent.atomic.AtomicBoolean dirty = new java.util.concurrent.atomic.AtomicBoolean(false);

    // 综合威胁等级缓存，-1.0 表示尚未计算
    /**
     * -1.0 is both the start value and the value fullReset restores.
     */
    private float cachedThreat = -1.0f;

    // 正在咏唱的魔法数量
    private int activeCastingCount = 0;
    // Number of Wyrms the player has killed. Persists in NBT under "WyrmKillCount".
    private int wyrmKillCount = 0;
    /**
     * transient only affects Java serialization, and the flag starts as true.
     */
    private transient boolean wasAbovePainThreshold = true;
    // Snatch — loot chest open count
    private int snatchLootChestCount = 0;
    // Forgemanship — unlocked recipe IDs
    /**
     * Insertion order of unlocked recipes is kept.
     */
    private final Set<String> forgemanshipUnlockedRecipes = new LinkedHashSet<>();
    // Natural skill waiting to be granted
    private String pendingNaturalSkill = null;
    // Class-system: id of the chosen class, or "" if none.
    /**
     * An empty string means no class has been chosen yet. startEvolution uses that to tell a first
     * choice from a class change.
     */
    private String className = "";
    private boolean ogreMagicCapable = false;
    private int divinityField = 0;
    private int currentDivinityField = 0;

    /**
     * Bounds are half-open and measured from the centre's floor. With size 3 and centre (10, 64,
     * 10), x and z run from 9 inclusive to 12 exclusive, and y from 64 to 67 exclusive. With no
     * centre set, nothing is inside.
     */
    private boolean isEntityInFixateBoxImpl(double ex, double ey, double ez) {
        BlockPos center = getFixateBoxCenter();
        if (center == null) return false;
        int half = fixateBoxSize / 2;
        int minX = center.m_123341_() - half;
        int maxX = center.m_123341_() + half + 1;
        int minY = center.m_123342_();
        int maxY = center.m_123342_() + fixateBoxSize;
        int minZ = center.m_123343_() - half;
        int maxZ = center.m_123343_() + half + 1;
        return ex >= minX && ex < maxX && ey >= minY && ey < maxY && ez >= minZ && ez < maxZ;
    }

    public String getClassName() { return className; }

    public void setClassName(String className) {
        this.className = className != null ? className : "";
    }

    public boolean isOgreMagicCapable() { return ogreMagicCapable; }

    public void setOgreMagicCapable(boolean capable) { this.ogreMagicCapable = capable; }

    /**
     * Each multiplier is applied and truncated in turn, so order matters. For example, base 7 with
     * wrath gives (int)10.5 = 10 before any further multiplier.
     */
    public int getDivinityField() {
        int base = divinityField;
        
        if (this.hasSkill("wrath")) {
            base = (int)(base * 1.5f);
        }
        
        SkillInstance divinityExpansion = this.getSkillInstance("divinity_expansion");
        if (divinityExpansion != null && divinityExpansion.isEnabled()) {
            float multiplier = DivinityExpansionSkill.getMultiplier(divinityExpansion.getLevel());
            base = (int)(base * multiplier);
        }
        
        SkillInstance perseverance = this.getSkillInstance("perseverance");
        if (perseverance != null && perseverance.isEnabled()) {
            base = (int)(base * PerseveranceSkill.getDivinityFieldMultiplier());
        }
        
        return base;
    }

    public void setDivinityField(int amount) {
        this.divinityField = Math.max(0, amount);
    }

    public int getCurrentDivinityField() { return currentDivinityField; }

    public void setCurrentDivinityField(int amount) {
        // The clamp uses the boosted getDivinityField() value, the maximum the get command shows.
        // Because clamping comes before the check below, a negative request also lands on zero
        // and collapses the field.
        this.currentDivinityField = Math.max(0, Math.min(amount, getDivinityField()));
        
        // An emptied divinity field kills the player on the server side
        if (currentDivinityField <= 0 && player != null && !player.m_9236_().f_46443_) {
            DamageSource source = DamageTypeRegistry.heresy(player, null);
            if (source == null) {
                source = player.m_269291_().m_269425_();
            }
            // Float.MAX_VALUE is used so the hit is lethal whatever the health or armour. The
            // generic source is a fallback when the heresy source cannot be built.
            player.m_6469_(source, Float.MAX_VALUE);
            
            if (player instanceof ServerPlayer sp) {
                sp.m_240418_(Component.m_237113_("Your Divinity Field collapsed")
                        .m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE), false);
            }
        }
    }

    public void addDivinityField(int amount) {
        this.divinityField = Math.max(0, this.divinityField + amount);
    }

    /**
     * This writes the field directly and bypasses setCurrentDivinityField, so draining it to
     * exactly zero here does not trigger the collapse kill.
     */
    public boolean consumeDivinityField(int amount) {
        if (currentDivinityField >= amount) {
            currentDivinityField -= amount;
            return true;
        }
        return false;
    }

    /**
     * NaN marks that no previous position exists yet. Any arithmetic with NaN stays NaN, so a
     * distance must not be added up until a real position has been stored. fullReset restores NaN.
     */
    private double lastSwimX = Double.NaN, lastSwimZ = Double.NaN;
    private boolean healingFromSkill = false;
    private double lastMoveX = Double.NaN, lastMoveZ = Double.NaN;
    private ResourceKey<Level> lastDimension = null;

    private MobEffectInstance cachedBlindness;
    private MobEffectInstance cachedSlowness;
    private MobEffectInstance cachedWeakness;

    public PlayerSpiderData(Player player) {
        this.player = player;
    }

    public void markDirty() { dirty.set(true); }

    /**
     * The atomic get-and-clear means a markDirty racing with this call is either returned now or
     * kept for the next call, never lost.
     */
    public boolean consumeDirty() { return dirty.getAndSet(false); }

    /**
     * The -1 values make the next server tick see every tracked value as changed, so the full
     * state is resent.
     */
    public void resetSyncTracking() {
        lastSyncFoodLevel = -1;
        lastSyncSPYellow = -1;
        lastSyncMP = -1;
        dirty.set(true);
    }

    public void tick() {
        boolean needsTickSync = false;

        // Grant a natural skill queued earlier and announce it to the player
        if (pendingNaturalSkill != null && !pendingNaturalSkill.isEmpty()) {
            String skillToGrant = pendingNaturalSkill;
            // The queue is cleared before granting, so a skill is attempted once and is not
            // retried if granting fails.
            pendingNaturalSkill = null;
            
            if (!hasSkill(skillToGrant)) {
                addSkill(skillToGrant, 1);
                SkillInstance inst = getSkillInstance(skillToGrant);
                if (inst != null) {
                    inst.setEnabled(true);
                }

                if (player instanceof ServerPlayer sp && !player.m_9236_().f_46443_) {
                    String skillName = SkillManager.getDisplayName(skillToGrant);
                    
                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                    
                    Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(Component.m_237113_(skillName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(net.minecraft.ChatFormatting.WHITE));
                    
                    sp.m_213846_(separator);
                    sp.m_213846_(msg);
                    sp.m_213846_(separator);
                    
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    
                    needsTickSync = true;
                }
            }
        }

        if (player != null && !player.m_9236_().f_46443_ && !hasSkill("cooperation")) {
            // The cooperation condition is met at 10 considered teammates.
            tryGrantNaturalSkill("cooperation", 10, consideredTeammates.size());
        }

        if (player != null && !player.m_9236_().f_46443_) {
            if (isEvolving) {
                setEvolutionTimer(getEvolutionTimer() - 1);

                // While evolving the player is kept blinded, slowed and weakened unless immune
                boolean hasNullification = hasSkill("exhaustion_nullification")
                                        || hasSkill("status_condition_nullification");
                if (!hasNullification) {
                    boolean needsReapply = false;
                    int blindnessRemaining = player.m_21124_(MobEffects.f_19610_) != null
                                             ? player.m_21124_(MobEffects.f_19610_).m_19557_() : -1;
                    int slownessRemaining = player.m_21124_(MobEffects.f_19597_) != null
                                             ? player.m_21124_(MobEffects.f_19597_).m_19557_() : -1;
                    int weaknessRemaining = player.m_21124_(MobEffects.f_19613_) != null
                                             ? player.m_21124_(MobEffects.f_19613_).m_19557_() : -1;

                    // A missing effect reads as -1, so a cleared or never-applied effect also
                    // triggers a reapply. All three are refreshed together once any one has 5
                    // ticks or fewer left.
                    if (blindnessRemaining <= 5 || slownessRemaining <= 5 || weaknessRemaining <= 5) {
                        needsReapply = true;
                    }

                    if (needsReapply) {
                        // These instances are built once per evolution and reused on each reapply.
                        // They are dropped after finalizeEvolution so the next evolution starts
                        // from fresh instances.
                        if (cachedBlindness == null) {
                            cachedBlindness = new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false);
                            // The empty curative list means items such as milk cannot strip these
                            // effects during evolution.
                            cachedBlindness.setCurativeItems(java.util.Collections.emptyList());
                            cachedSlowness = new MobEffectInstance(MobEffects.f_19597_, 40, 255, false, false);
                            cachedSlowness.setCurativeItems(java.util.Collections.emptyList());
                            cachedWeakness = new MobEffectInstance(MobEffects.f_19613_, 40, 255, false, false);
                            cachedWeakness.setCurativeItems(java.util.Collections.emptyList());
                        }
                        player.m_7292_(new MobEffectInstance(cachedBlindness));
                        player.m_7292_(new MobEffectInstance(cachedSlowness));
                        player.m_7292_(new MobEffectInstance(cachedWeakness));
                    }

                    player.m_20124_(Pose.SLEEPING);
                }

                // The evolution finishes on the tick the timer reaches zero.
                if (getEvolutionTimer() <= 0) {
                    this.finalizeEvolution();

                    cachedBlindness = null;
                    cachedSlowness = null;
                    cachedWeakness = null;
                }
            }

            // Rotted HP only lives while the timer runs. It is zeroed on the tick the timer
            // expires, and also whenever no timer is running.
            int rotTimer = getPDataInt("KumoRotTimer", 0);
            if (rotTimer > 0) {
                rotTimer--;
                setPDataInt("KumoRotTimer", rotTimer);
                if (rotTimer <= 0) {
                    rottedHP = 0.0f;
                }
            } else if (rotTimer <= 0 && rottedHP > 0) {
                rottedHP = 0.0f;
            }

            if (grappleTicks > 0) {
                grappleTicks--;
                if (grappleTicks == 0) {
                    grappleAnchor = null;
                    needsTickSync = true;
                }
            }

            IFoodData internalFood = (IFoodData) player.m_36324_();
            float currentExhaustion = internalFood.aldeto$getExhaustionLevel();

            // Any rise in vanilla exhaustion is treated as player activity.
            if (currentExhaustion > lastExhaustion) {
                onAction();
            }
            lastExhaustion = currentExhaustion;

            // Fractional regen is carried over between ticks. At 3 MP/s, 0.15 is added per tick,
            // so 1 MP is granted on the 7th tick and 0.05 carries forward.
            float mpRegenPerTick = getMPRegenPerSecond() / 20.0f;
            mpRegenAccumulator += mpRegenPerTick;
            if (mpRegenAccumulator >= 1.0f) {
                int toRegen = (int) mpRegenAccumulator;
                mpRegenAccumulator -= toRegen;
                regenerateMP(toRegen);
            }

            tickHolyLightCooldown();

            int superAttackCooldown = getPDataInt("KumoSuperCD", 0);
            if (superAttackCooldown > 0) setPDataInt("KumoSuperCD", superAttackCooldown - 1);
            if (isSuperAttackActive() && getSuperAttackStacks() > 0) {
                int superAttackStackDecayTicks = getPDataInt("KumoSuperDecay", 0) + 1;
                setPDataInt("KumoSuperDecay", superAttackStackDecayTicks);
                SkillInstance superSkill = getSkillInstance("magic_power_super_attack");
                // The interval is 40 ticks at level 1 and grows by 2 per level, so level 5 loses
                // one stack every 48 ticks.
                int decayInterval = 40;
                if (superSkill != null) {
                    decayInterval = 40 + 2 * (superSkill.getLevel() - 1);
                }
                if (superAttackStackDecayTicks >= decayInterval) {
                    setPDataInt("KumoSuperDecay", 0);
                    setSuperAttackStacks(getSuperAttackStacks() - 1);
                }
            }

            checkStatsGrowth();
            trackMovement();

            // Too many active perception skills cause headaches, and far too many cause heresy damage
            int maxWithoutHeadache = getMaxPerceptionSkillWithoutHeadache();
            int excess = activePerceptionSkillCount - maxWithoutHeadache;
            
            if (excess > 0) {
                // The amplifier grows with the excess and caps at 2: one skill over gives
                // amplifier 0, and four or more over gives 2.
                int amplifier = Math.min(excess - 1, 2);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 99999, amplifier, false, false));
            }
            
            // The threshold is truncated. With a limit of 4 it is 6, so 6 active skills deal no
            // damage and 8 deal 4.
            int overloadThreshold = (int)(maxWithoutHeadache * 1.5f);
            if (activePerceptionSkillCount >= overloadThreshold) {
                int heresyDamage = (activePerceptionSkillCount - overloadThreshold) * 2;
                if (heresyDamage > 0) {
                    DamageSource heresySource = DamageTypeRegistry.fromElement(DamageElement.HERESY, player, null);
                    if (heresySource != null) {
                        player.m_6469_(heresySource, (float) heresyDamage);
                    }
                }
            }
            
            // Anger-line skills keep the madness effect applied
            SkillInstance angerTickInst = getSkillInstance("anger");
            if (angerTickInst != null && angerTickInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int angerBoost = AngerSkill.getStatBoostPercent(angerTickInst.getLevel());
                // A boost of 30% gives amplifier 2. The value caps at 9, and a negative effective
                // amplifier skips the effect.
                int baseAmplifier = Math.min((angerBoost - 10) / 10, 9);
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, baseAmplifier);
                if (effectiveAmplifier >= 0) {
                player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
                }
            }
            
            SkillInstance rageTickInst = getSkillInstance("rage");
            if (rageTickInst != null && rageTickInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int rageBoost = RageSkill.getStatBoostPercent(rageTickInst.getLevel());
                // A boost of 50% maps to amplifier 4 and each further 10% adds one, for example
                // 80% gives 7, capped at 9.
                int baseAmplifier = Math.min(4 + (rageBoost - 50) / 10, 9);
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, baseAmplifier);
                if (effectiveAmplifier >= 0) {
                player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
                }
            }
            
            SkillInstance wrathTickInst = getSkillInstance("wrath");
            if (wrathTickInst != null && wrathTickInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, 9);
                if (effectiveAmplifier >= 0) {
                player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
                }
            }

            // Once per second
            if (player.f_19797_ % 20 == 0) {
                recalculateThreat();

                MobEffectInstance madnessEffect = player.m_21124_(EffectRegistry.MADNESS.get());
                if (madnessEffect != null) {
                    int madnessLevel = madnessEffect.m_19564_() + 1;
                }

                // Game rules are polled once per second, and the setters are only called on
                // change.
                boolean currentRule = player.m_9236_().m_46469_().m_46207_(
                    com.aldeto.mod.core.ModGameRules.RENDER_RACE_MODEL);
                if (this.renderRaceModel != currentRule) {
                    setRenderRaceModel(currentRule);
                }

                boolean currentTrueUnique = player.m_9236_().m_46469_().m_46207_(
                    com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE);
                if (this.trueUniqueMode != currentTrueUnique) {
                    setTrueUniqueMode(currentTrueUnique);
                }

                // In true unique mode, periodically make sure an unowned Demon Lord title gets a candidate
                if (currentTrueUnique && player.m_9236_().m_7654_() != null) {
                    demonLordCheckCounter++;
                    // This counter only advances once per second, so the ownership check runs
                    // every 30 seconds per online player. With several players it runs more often.
                    if (demonLordCheckCounter >= DEMON_LORD_CHECK_INTERVAL) {
                        demonLordCheckCounter = 0;
                        UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
                        if (!ownershipData.hasOwner("Demon Lord")) {
                            ownershipData.cleanupDemonLordCandidates((ServerLevel) player.m_9236_());
                            if (ownershipData.getPendingDemonLordSelection() == null) {
                                ownershipData.selectNextDemonLordCandidate((ServerLevel) player.m_9236_());
                            }
                        }
                    }
                }

                // Same for the Hero title
                if (currentTrueUnique && player.m_9236_().m_7654_() != null) {
                    heroCheckCounter++;
                    if (heroCheckCounter >= HERO_CHECK_INTERVAL) {
                        heroCheckCounter = 0;
                        UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
                        if (!ownershipData.hasOwner("Hero")) {
                            ownershipData.cleanupHeroCandidates((ServerLevel) player.m_9236_());
                            if (ownershipData.getPendingHeroSelection() == null) {
                                ownershipData.selectNextHeroCandidate((ServerLevel) player.m_9236_());
                            }
                        }
                    }
                }
            }
        }

        tickHeroCombatBoost();

        // After a rest period, yellow SP slowly refills while red SP remains
        ticksSinceLastAction++;
        // After 600 idle ticks (30 s), yellow SP gains 1 every 2 ticks while below max, but only
        // if red SP is above zero. This block also runs on the client.
        if (ticksSinceLastAction >= 600) {
            int maxYellow = getMaxSPYellow();
            if (currentSPYellow >= maxYellow) {
            } else if (ticksSinceLastAction % 2 == 0 && currentSPRed > 0) {
                currentSPYellow = Math.min(maxYellow, currentSPYellow + 1);
                
                if (player != null && !player.m_9236_().f_46443_) {
                    // Every 40 ticks of refilling counts one rest cycle, and 30 cycles qualify for
                    // sp_recovery_speed.
                    if (ticksSinceLastAction % 40 == 0) {
                        int spRestCycleCount = getPDataInt("KumoSpRestCycles", 0) + 1;
                        setPDataInt("KumoSpRestCycles", spRestCycleCount);

                        if (!hasSkill("sp_rapid_recovery")) {
                            tryGrantNaturalSkill("sp_recovery_speed", 30, spRestCycleCount);
                        }
                    }
                }
            }
        }

        if (player != null && !player.m_9236_().f_46443_ && skillPoints >= 5000) {
            // This counter only grows while 5000 or more points are held. It keeps its value when
            // points drop below, so 72000 ticks (one hour at 20 TPS) may accumulate across
            // separate periods.
            skillPointsHeldTicks++;
            tryGrantNaturalSkill("self_restraint", 72000, skillPointsHeldTicks);
        }

        if (player != null && !player.m_9236_().f_46443_) {
            survivalTicks++;
            tryGrantNaturalSkill("grit", 24000, survivalTicks);
        }

        if (player != null && !player.m_9236_().f_46443_ && !hasSkill("merchant") && hasGreedLineSkill()) {
            // The merchant condition compares the total skill count against 30 and needs a
            // greed-line skill.
            tryGrantNaturalSkill("merchant", 30, getSkills().size());
        }

        if (player != null && !player.m_9236_().f_46443_) {
            // Red SP mirrors the vanilla food level. A drop since the last tick is counted as red
            // SP consumed before the mirror is updated.
            int newFoodLevel = player.m_36324_().m_38702_();
            if (newFoodLevel < currentSPRed) {
                int spRedConsumed = currentSPRed - newFoodLevel;
                awardSpRedCapacityConsumeExp(spRedConsumed);
            }
            currentSPRed = newFoodLevel;

            // Vampires refill red SP from stockpiled blood, human blood first
            SkillInstance vampireInst = getSkillInstance("vampire");
            // Human blood is drawn first, then monster blood. For example, with max 20, food 14, 4
            // human and 10 monster, 4 human and 2 monster are used.
            if (vampireInst != null && newFoodLevel < getMaxSPRed()) {
                int foodNeeded = getMaxSPRed() - newFoodLevel;
                int foodToAdd = 0;
                if (getHumanBloodStockpile() > 0) {
                    int fromHuman = Math.min(getHumanBloodStockpile(), foodNeeded);
                    setHumanBloodStockpile(getHumanBloodStockpile() - fromHuman);
                    foodToAdd += fromHuman;
                }
                if (foodToAdd < foodNeeded && getMonsterBloodStockpile() > 0) {
                    int fromMonster = Math.min(getMonsterBloodStockpile(), foodNeeded - foodToAdd);
                    setMonsterBloodStockpile(getMonsterBloodStockpile() - fromMonster);
                    foodToAdd += fromMonster;
                }
                if (foodToAdd > 0) {
                    player.m_36324_().m_38707_(foodToAdd, 0.0f);
                    // Red SP is re-read from the food data so it matches what was actually stored.
                    currentSPRed = player.m_36324_().m_38702_();
                }
            }

            if (this.currentSPRed  != lastSyncFoodLevel ||
                this.currentSPYellow != lastSyncSPYellow ||
                this.currentMP     != lastSyncMP) {
                needsTickSync = true;
                lastSyncFoodLevel  = this.currentSPRed;
                lastSyncSPYellow = this.currentSPYellow;
                lastSyncMP     = this.currentMP;
            }

            // Humans age one day per 24000 ticks and may gain skill points from it
            if ("human".equals(raceId)) {
                int totalTicks = getPDataInt("KumoTotalTicks", 0) + 1;
                setPDataInt("KumoTotalTicks", totalTicks);
                // Every 24000 ticks as a human counts as one day of age. The tick counter
                // restarts, and the day count may earn an aging bonus.
                if (totalTicks >= 24000) {
                    setPDataInt("KumoTotalTicks", 0);
                    int ageInDays = getPDataInt("KumoAgeDays", 0) + 1;
                    setPDataInt("KumoAgeDays", ageInDays);
                    int bonus = calculateAgingBonus(ageInDays);
                    if (bonus > 0) {
                        skillPoints += bonus;
                    }
                }
            }

            // Only server players carry the capability sync, so the flag is ignored otherwise.
            if (needsTickSync && player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

    // A stat that drops to 10% of its maximum counts one growth cycle (once per refill);
    // every 10 cycles the raw maximum grows by 1% (plus 1 while below 100).
    private void checkStatsGrowth() {
        if (player == null) return;
        boolean needsSync = false;

        float hp = player.m_21223_();
        int maxHP = getRawMaxHP();
        int effectiveMaxHP = getMaxHP();
        // The threshold uses the effective maximum, but growth below is computed from the raw
        // maximum, so bonuses on top of the raw value never feed into growth.
        if (hp <= effectiveMaxHP * 0.1f) {
            // The latch counts a cycle once per dip below 10%; without it every tick spent below
            // the threshold would add a cycle. It clears only when HP is back to full, so hovering
            // between 10% and full never recounts.
            if (!getPDataBool("KumoHpThresh", false)) {
                int g = getPDataInt("KumoHpGrow", 0) + 1;
                setPDataInt("KumoHpGrow", g);
                setPDataBool("KumoHpThresh", true);
                awardLifeCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoHpGrow", 0);
                    // The message shows effective values before and after, which may differ from
                    // the raw change when other modifiers apply.
                    int old = effectiveMaxHP;
                    // 1% of the raw maximum, truncated, plus 1 while under 100. Raw 99 gives 0 + 1
                    // = 1, raw 100 gives 1 + 0 = 1, raw 250 gives 2. Growth is therefore always at
                    // least 1.
                    int growth = (int)(maxHP * 0.01F) + (maxHP < 100 ? 1 : 0);
                    setMaxHP(maxHP + growth);
                    int nu = getMaxHP();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max HP increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (hp >= effectiveMaxHP) {
            setPDataBool("KumoHpThresh", false);
        }

        int maxMP = getRawMaxMP();
        int effectiveMaxMP = getMaxMP();
        if (currentMP <= effectiveMaxMP * 0.1f) {
            if (!getPDataBool("KumoMpThresh", false)) {
                int g = getPDataInt("KumoMpGrow", 0) + 1;
                setPDataInt("KumoMpGrow", g);
                setPDataBool("KumoMpThresh", true);
                // Unlike the grow counter, the exhaustion count is never reset here. It keeps
                // rising with every exhaustion and is passed as the running total with 15 to the
                // natural skill grant.
                int exhaust = getPDataInt("KumoMpExhaust", 0) + 1;
                setPDataInt("KumoMpExhaust", exhaust);
                // No lesser consumption skill is offered once the minimized one is owned.
                if (!hasSkill("mp_minimized_consumption"))
                    tryGrantNaturalSkill("mp_lessened_consumption", 15, exhaust);
                awardMagicCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoMpGrow", 0);
                    int old = effectiveMaxMP;
                    int growth = (int)(maxMP * 0.01F) + (maxMP < 100 ? 1 : 0);
                    setMaxMP(maxMP + growth);
                    int nu = getMaxMP();
                    // Only MP earns an extra bonus award when a growth step completes; the other
                    // stats earn only the per-cycle award.
                    awardMagicCapacityGrowthBonusExp();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max MP increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (currentMP >= effectiveMaxMP) {
            setPDataBool("KumoMpThresh", false);
        }

        int maxSPY = getRawMaxSPYellow();
        int effectiveMaxSPY = getMaxSPYellow();
        if (currentSPYellow <= effectiveMaxSPY * 0.1f) {
            if (!getPDataBool("KumoSpYThresh", false)) {
                int g = getPDataInt("KumoSpYGrow", 0) + 1;
                setPDataInt("KumoSpYGrow", g);
                setPDataBool("KumoSpYThresh", true);
                int exhaust = getPDataInt("KumoSpExhaust", 0) + 1;
                setPDataInt("KumoSpExhaust", exhaust);
                if (!hasSkill("sp_minimized_consumption"))
                    tryGrantNaturalSkill("sp_lessened_consumption", 15, exhaust);
                awardSpCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoSpYGrow", 0);
                    int old = effectiveMaxSPY;
                    int growth = (int)(maxSPY * 0.01F) + (maxSPY < 100 ? 1 : 0);
                    setMaxSPYellow(maxSPY + growth);
                    int nu = getMaxSPYellow();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max SP (Yellow) increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (currentSPYellow >= effectiveMaxSPY) {
            setPDataBool("KumoSpYThresh", false);
        }

        int maxSPR = getRawMaxSPRed();
        int effectiveMaxSPR = getMaxSPRed();
        // Red SP has no exhaustion counter and no natural skill grant, unlike MP and yellow SP.
        if (currentSPRed <= effectiveMaxSPR * 0.1f) {
            if (!getPDataBool("KumoSpRThresh", false)) {
                int g = getPDataInt("KumoSpRGrow", 0) + 1;
                setPDataInt("KumoSpRGrow", g);
                setPDataBool("KumoSpRThresh", true);
                awardSpRedCapacityGrowthCycleExp();

                if (g >= 10) {
                    setPDataInt("KumoSpRGrow", 0);
                    int old = effectiveMaxSPR;
                    int growth = (int)(maxSPR * 0.01F) + (maxSPR < 100 ? 1 : 0);
                    setMaxSPRed(maxSPR + growth);
                    int nu = getMaxSPRed();
                    if (player instanceof ServerPlayer sp)
                        sp.m_240418_(Component.m_237113_("§d[W System] §fTraining complete! Max SP (Red) increased: §a" + old + " -> " + nu), false);
                    needsSync = true;
                }
            }
        } else if (currentSPRed >= effectiveMaxSPR) {
            setPDataBool("KumoSpRThresh", false);
        }

        // Sync is requested only when a maximum changed. Counter and latch updates alone do not
        // mark the capability dirty.
        if (needsSync && player instanceof ServerPlayer sp)
            SpiderCapability.markDirty(sp);
    }

    /**
     * Resets the idle counter.
     */
    public void onAction() {
        ticksSinceLastAction = 0;
    }

    public int getTicksSinceLastAction() {
        return ticksSinceLastAction;
    }

    public void regenerateMP() {
        regenerateMP(getMPRegenPerSecond());
    }

    public void regenerateMP(int amount) {
        // Does nothing when amount is not positive or MP is already at the effective maximum.
        if (amount > 0 && currentMP < getMaxMP()) {
            int before = currentMP;
            setMP(currentMP + amount);
            // The gain is measured from the stored value after setMP rather than from amount, so
            // only MP actually gained adds to the regen total.
            int actualRegen = Math.max(0, currentMP - before);
            // Regenerated MP counts towards the natural recovery-speed skill (server side only)
            if (actualRegen > 0 && player != null && !player.m_9236_().f_46443_) {
                // This is a lifetime running total that is never reset here. It is passed with
                // 4000 to the recovery-speed skill grant.
                int regenTotal = getPDataInt("KumoMpRegen", 0) + actualRegen;
                setPDataInt("KumoMpRegen", regenTotal);
                if (!hasSkill("mp_rapid_recovery"))
                    tryGrantNaturalSkill("mp_recovery_speed", 4000, regenTotal);
            }
        }
    }

    private static final ResourceKey<Level> LABYRINTH_KEY =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    // Nether, End and the labyrinth are magic-rich dimensions
    public int getChunkMagicLevel() {
        // The client side always reports the base level, so only the server sees the dimension
        // boost.
        if (player == null || player.m_9236_().f_46443_)
            return 100;
        // Dimension keys are compared by identity, which relies on ResourceKey instances being
        // interned.
        if (player.m_9236_().m_46472_() == Level.f_46429_
                || player.m_9236_().m_46472_() == Level.f_46430_
                || player.m_9236_().m_46472_() == LABYRINTH_KEY)
            return 500;
        return 100;
    }

    public int getMPRegenPerSecond() {
        // A level of 100 gives 5 MP per second and 500 gives 25. The floor of 1 keeps regeneration
        // going for any level below 20.
        return Math.max(1, getChunkMagicLevel() / 20);
    }

    public boolean hasCastingSkill() {
        for (SkillInstance skill : skills.values()) {
            if (skill.isCasting() || skill.isAwaitingRelease() || skill.isChannelingActive()) {
                return true;
            }
        }
        return false;
    }

    public SkillInstance getCastingSkillInstance() {
        // Skills are stored in a HashMap, so if several are casting at once, which one is returned
        // is unspecified.
        for (SkillInstance skill : skills.values()) {
            if (skill.isCasting() || skill.isAwaitingRelease() || skill.isChannelingActive()) {
                return skill;
            }
        }
        return null;
    }

    public void cancelAllCasting() {
        // Clears both casting and channeling on every skill, magic or not.
        skills.values().forEach(skill -> {
            skill.clearCasting();
            skill.clearChanneling();
        });
    }

    public boolean hasActiveMagicCastingSkill() {
        // Only skills whose key counts as magic are considered.
        for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
            if (!isMagicSkill(entry.getKey())) {
                continue;
            }
            SkillInstance inst = entry.getValue();
            if (inst.isCasting() || inst.isAwaitingRelease() || inst.isChannelingActive()) {
                return true;
            }
        }
        return false;
    }

    public void cancelMagicCasting() {
        for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
            if (!isMagicSkill(entry.getKey())) {
                continue;
            }
            SkillInstance inst = entry.getValue();
            inst.clearCasting();
            inst.clearChanneling();
        }
    }

    public boolean isCurrentlyCasting() {
        return hasCastingSkill();
    }

    public float getCurrentCastingTicks() {
        SkillInstance castingSkill = getCastingSkillInstance();
        return castingSkill != null ? castingSkill.getCastingElapsedTicks() : 0.0F;
    }

    public float getMaxCastingTicks() {
        SkillInstance castingSkill = getCastingSkillInstance();
        return castingSkill != null ? castingSkill.getMaxCastingTicks() : 0.0F;
    }

    public float getResistanceTrainingDamage(String elementKey) {
        return resistanceTrainingDamage.getOrDefault(elementKey, 0F);
    }

    public void addResistanceTrainingDamage(String elementKey, float amount) {
        // Null or empty keys and non-positive amounts are ignored, so the total never decreases
        // here.
        if (elementKey == null || elementKey.isEmpty() || amount <= 0) return;
        float next = getResistanceTrainingDamage(elementKey) + amount;
        resistanceTrainingDamage.put(elementKey, next);
    }

    public void setResistanceTrainingDamage(String elementKey, float amount) {
        if (elementKey == null || elementKey.isEmpty()) return;
        // Zero or negative amounts remove the entry, so the map only ever holds positive totals
        // and reads of missing keys yield 0.
        if (amount <= 0F) {
            resistanceTrainingDamage.remove(elementKey);
        } else {
            resistanceTrainingDamage.put(elementKey, amount);
        }
    }

    public void clearResistanceTrainingDamage(String elementKey) {
        if (elementKey == null) return;
        resistanceTrainingDamage.remove(elementKey);
    }

    public Player getPlayer() { return player; }
    @Override
    public String getRaceId() { return raceId; }
    @Override
    public String getEvolutionName() { return currentEvolution != null ? currentEvolution.getName() : raceId; }

    public boolean isRenderRaceModel() {
        // Humanification hides the race model without changing the stored flag, so the flag takes
        // effect again once humanification ends.
        if (humanificationActive) return false;
        return renderRaceModel;
    }
    public void setRenderRaceModel(boolean value) {
        // Work is done only on an actual change. On the server this marks the data dirty,
        // recomputes the player's size and rebuilds the multipart parts for the current evolution.
        if (this.renderRaceModel != value) {
            this.renderRaceModel = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
                sp.m_6210_();
                Evolution evo = getCurrentEvolution();
                if (evo != null)
                    PlayerMultipartHandler.refreshParts(sp, evo);
            }
        }
    }

    public boolean isTrueUniqueMode() { return trueUniqueMode; }

    public void setTrueUniqueMode(boolean value) {
        // Only a real change on the server marks the capability dirty.
        if (this.trueUniqueMode != value) {
            this.trueUniqueMode = value;
            if (player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

    public boolean hasEliminatedSkills() { return hasEliminatedSkills; }
    public void setHasEliminatedSkills(boolean hasEliminatedSkills) { this.hasEliminatedSkills = hasEliminatedSkills; }

    public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean i) { initialized = i; }

    public boolean isMagicPowerActive() { return magicPowerActive; }
    public void setMagicPowerActive(boolean v) { magicPowerActive = v; }
    public boolean isHereticAttackActive() { return hereticAttackActive; }
    public void setHereticAttackActive(boolean v) { hereticAttackActive = v; }
    public boolean isFireAttackActive() { return fireAttackActive; }
    public void setFireAttackActive(boolean v) { fireAttackActive = v; }
    public boolean isWaterAttackActive() { return waterAttackActive; }
    public void setWaterAttackActive(boolean v) { waterAttackActive = v; }
    public boolean isIceAttackActive() { return iceAttackActive; }
    public void setIceAttackActive(boolean v) { iceAttackActive = v; }
    public boolean isWindAttackActive() { return windAttackActive; }
    public void setWindAttackActive(boolean v) { windAttackActive = v; }
    public boolean isEarthAttackActive() { return earthAttackActive; }
    public void setEarthAttackActive(boolean v) { earthAttackActive = v; }
    public boolean isLightningAttackActive() { return lightningAttackActive; }
    public void setLightningAttackActive(boolean v) { lightningAttackActive = v; }
    public boolean isLightAttackActive() { return lightAttackActive; }
    public void setLightAttackActive(boolean v) { lightAttackActive = v; }
    public boolean isDarkAttackActive() { return darkAttackActive; }
    public void setDarkAttackActive(boolean v) { darkAttackActive = v; }
    public boolean isHeavyAttackActive() { return heavyAttackActive; }
    public void setHeavyAttackActive(boolean v) { heavyAttackActive = v; }
    public boolean isPoisonAttackActive() { return poisonAttackActive; }
    public void setPoisonAttackActive(boolean v) { poisonAttackActive = v; }
    public boolean isParalysisAttackActive() { return paralysisAttackActive; }
    public void setParalysisAttackActive(boolean v) { paralysisAttackActive = v; }
    public boolean isRotAttackActive() { return rotAttackActive; }
    public void setRotAttackActive(boolean v) { rotAttackActive = v; }
    public boolean isAcidAttackActive() { return acidAttackActive; }
    public void setAcidAttackActive(boolean v) { acidAttackActive = v; }
    public boolean isFlameAttackActive() { return flameAttackActive; }
    public void setFlameAttackActive(boolean v) { flameAttackActive = v; }
    public boolean isBoltAttackActive() { return boltAttackActive; }
    public void setBoltAttackActive(boolean v) { boltAttackActive = v; }
    public boolean isFloodAttackActive() { return floodAttackActive; }
    public void setFloodAttackActive(boolean v) { floodAttackActive = v; }
    public boolean isFreezeAttackActive() { return freezeAttackActive; }
    public void setFreezeAttackActive(boolean v) { freezeAttackActive = v; }
    public boolean isGaleAttackActive() { return galeAttackActive; }
    public void setGaleAttackActive(boolean v) { galeAttackActive = v; }
    public boolean isDeadlyPoisonAttackActive() { return deadlyPoisonAttackActive; }
    public void setDeadlyPoisonAttackActive(boolean v) { deadlyPoisonAttackActive = v; }
    public boolean isStrongAcidAttackActive() { return strongAcidAttackActive; }
    public void setStrongAcidAttackActive(boolean v) { strongAcidAttackActive = v; }
    public boolean isEnhancedParalysisAttackActive() { return enhancedParalysisAttackActive; }
    public void setEnhancedParalysisAttackActive(boolean v) { enhancedParalysisAttackActive = v; }
    public boolean isHeavySuperAttackActive() { return heavySuperAttackActive; }
    public void setHeavySuperAttackActive(boolean v) { heavySuperAttackActive = v; }
    public boolean isTerrainAttackActive() { return terrainAttackActive; }
    public void setTerrainAttackActive(boolean v) { terrainAttackActive = v; }
    public boolean isHolyLightAttackActive() { return holyLightAttackActive; }
    public void setHolyLightAttackActive(boolean v) { holyLightAttackActive = v; }
    public boolean isBlackAttackActive() { return blackAttackActive; }
    public void setBlackAttackActive(boolean v) { blackAttackActive = v; }
    public boolean isEarthWyrmTerraWrapActive() { return earthWyrmTerraWrapActive; }
    public void setEarthWyrmTerraWrapActive(boolean v) { earthWyrmTerraWrapActive = v; }

    /**
     * While fire_wyrm is present and enabled, this adds 15% capped at 150. For example, 400
     * becomes 460, and 2000 becomes 2150 because the 300 is capped.
     */
    public int getFireWyrmHeatWrapSpeedBonus(int baseCastTime) {
        SkillInstance fireWyrm = getSkillInstance("fire_wyrm");
        if (fireWyrm == null || !fireWyrm.isEnabled()) {
            return baseCastTime;
        }
        int bonus = Math.min(150, (int)(baseCastTime * 0.15F));
        return baseCastTime + bonus;
    }

    public int getFireWyrmFlameWrapAttackBonus(int baseDamage) {
        // Both the wrap flag and the fire_wyrm skill are required; otherwise the input is returned
        // unchanged.
        if (!fireWyrmFlameWrapActive) {
            return baseDamage;
        }
        SkillInstance fireWyrm = getSkillInstance("fire_wyrm");
        if (fireWyrm == null) {
            return baseDamage;
        }
        int skillLevel = fireWyrm.getLevel();
        // The bonus is base × level × 1.2%, truncated and capped at 120. Base 50 at level 10 gives
        // 6, for 56.
        int bonus = Math.min(120, (int)(baseDamage * skillLevel * 1.2F / 100.0F));
        return baseDamage + bonus;
    }

    public int getFireWyrmFlameWrapDefenseBonus(int baseDR) {
        if (!fireWyrmFlameWrapActive) {
            return baseDR;
        }
        SkillInstance fireWyrm = getSkillInstance("fire_wyrm");
        if (fireWyrm == null) {
            return baseDR;
        }
        int skillLevel = fireWyrm.getLevel();
        // The bonus is base × level × 0.8%, truncated and capped at 80. Base 20 at level 10 gives
        // 1.6 → 1, for 21.
        int bonus = Math.min(80, (int)(baseDR * skillLevel * 0.8F / 100.0F));
        return baseDR + bonus;
    }

    public boolean isFireWyrmFlameWrapActive() { return fireWyrmFlameWrapActive; }
    public void setFireWyrmFlameWrapActive(boolean v) { fireWyrmFlameWrapActive = v; }
    public boolean isLightAttribute() { return lightAttribute; }
    public void setLightAttribute(boolean v) { lightAttribute = v; }
    public boolean isDarkAttribute() { return darkAttribute; }
    public void setDarkAttribute(boolean v) { darkAttribute = v; }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID v) { ownerUUID = v; }

    @Nullable
    public LivingEntity getOwner() {
        // Returns null when there is no owner UUID, no player or no level.
        if (ownerUUID == null || player == null || player.m_9236_() == null) return null;
        return player.m_9236_().m_46003_(ownerUUID);
    }

    public boolean isOwnedBy(Entity entity) {
        // Ownership is decided purely by UUID equality, so a null entity or an unset owner is
        // never an owner.
        if (ownerUUID == null || entity == null) return false;
        return ownerUUID.equals(entity.m_20148_());
    }

    public int getMonsterBloodStockpile() {
        return getPDataInt("KumoMonsterBlood", 0);
    }

    public void setMonsterBloodStockpile(int v) {
        int cap = getMaxMonsterBlood();
        // Stockpiles stay within 0 and the current cap, so adding a negative amount stops at 0 and
        // an overflowing add stops at the cap.
        v = Math.max(0, Math.min(v, cap));
        setPDataInt("KumoMonsterBlood", v);
    }

    public void addMonsterBlood(int amount) {
        setMonsterBloodStockpile(getMonsterBloodStockpile() + amount);
    }

    public int getHumanBloodStockpile() {
        return getPDataInt("KumoHumanBlood", 0);
    }

    public void setHumanBloodStockpile(int v) {
        int cap = getMaxHumanBlood();
        v = Math.max(0, Math.min(v, cap));
        setPDataInt("KumoHumanBlood", v);
    }

    public void addHumanBlood(int amount) {
        setHumanBloodStockpile(getHumanBloodStockpile() + amount);
    }

    public int getMaxMonsterBlood() {
        return getPDataInt("KumoMaxMonsterBlood", 100);
    }

    public int getMaxHumanBlood() {
        return getPDataInt("KumoMaxHumanBlood", 50);
    }

    public int getLastHumanBloodDrinkTick() {
        // Integer.MIN_VALUE is returned when no drink tick was ever recorded.
        return getPDataInt("KumoLastHumanBloodTick", Integer.MIN_VALUE);
    }

    public void setLastHumanBloodDrinkTick(int tick) {
        setPDataInt("KumoLastHumanBloodTick", tick);
    }

    // Capacities scale with the vampire level; current stockpiles are re-clamped to them
    public void updateBloodCapacity(int vampireLevel) {
        // Level 3 gives caps of 130 monster and 65 human. The caps are written before the
        // re-clamp, so a lower level also shrinks the current stockpiles.
        int maxMonster = 100 + vampireLevel * 10;
        setPDataInt("KumoMaxMonsterBlood", maxMonster);
        int maxHuman = 50 + vampireLevel * 5;
        setPDataInt("KumoMaxHumanBlood", maxHuman);
        setMonsterBloodStockpile(getMonsterBloodStockpile());
        setHumanBloodStockpile(getHumanBloodStockpile());
    }

    // --- 地龍モード ---

    public boolean isEarthDragonModeActive() { return earthDragonModeActive; }

    public void setEarthDragonModeActive(boolean active) { this.earthDragonModeActive = active; }

    public int getSavedEarthDragonModeIndex() { return savedEarthDragonModeIndex; }

    public void setSavedEarthDragonModeIndex(int index) { this.savedEarthDragonModeIndex = index; }

    // --- 火龍モード ---

    public boolean isFireDragonModeActive() { return fireDragonModeActive; }

    public void setFireDragonModeActive(boolean active) { this.fireDragonModeActive = active; }

    public int getSavedFireDragonModeIndex() { return savedFireDragonModeIndex; }

    public void setSavedFireDragonModeIndex(int index) { this.savedFireDragonModeIndex = index; }

    // --- 光龍モード ---

    public boolean isLightDragonModeActive() { return lightDragonModeActive; }

    public void setLightDragonModeActive(boolean active) { this.lightDragonModeActive = active; }

    public int getSavedLightDragonModeIndex() { return savedLightDragonModeIndex; }

    public void setSavedLightDragonModeIndex(int index) { this.savedLightDragonModeIndex = index; }

    // --- 擬人化 ---

    public boolean isHumanForm() { return humanificationActive; }

    public void setHumanForm(boolean active) {
        // Only a real change marks the player dirty and refreshes the parts. On a Player that is
        // not a ServerPlayer, only the flag flips.
        if (humanificationActive != active) {
            humanificationActive = active;
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
                sp.m_6210_();
                Evolution evo = getCurrentEvolution();
                // Without an evolution there are no parts to rebuild, so the refresh is skipped.
                if (evo != null) {
                    PlayerMultipartHandler.refreshParts(sp, evo);
                }
            }
        }
    }

    // --- アースワームモード ---

    public int getEarthWyrmTerraWrapDefenseBonus(int base) {
        if (!earthWyrmTerraWrapActive) return base;
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null) return base;
        int l = skill.getLevel();
        // The bonus is 3% of base per skill level, truncated and capped at +300. With base 100 and
        // level 5: 100 * 5 * 3 / 100 = 15, giving 115. If the mode is off or the skill is absent,
        // base is returned unchanged.
        return base + Math.min(300, (int) (base * l * 3.0F / 100.0F));
    }

    public int getEarthWyrmTerraWrapResistBonus(int base) {
        if (!earthWyrmTerraWrapActive) return base;
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null) return base;
        int l = skill.getLevel();
        // The bonus is 2% of base per level, capped at +200. With base 100 and level 5 the result
        // is 110.
        return base + Math.min(200, (int) (base * l * 2.0F / 100.0F));
    }

    public int getEarthWyrmSpeedBonus(int base) {
        SkillInstance skill = getSkillInstance("earth_wyrm");
        if (skill == null || !skill.isEnabled()) return base;
        // The bonus is a tenth of base by integer division, capped at +100 from base 1000 upward.
        // A base below 10 gains nothing.
        return base + Math.min(100, base / 10);
    }

    // --- マジックモード ---

    public boolean isMagicWarfareActive() {
        return getPDataBool("KumoMagicWarfare", false);
    }

    public void setMagicWarfareActive(boolean active) {
        setPDataBool("KumoMagicWarfare", active);
    }

    public boolean isMagicDivinityActive() {
        return getPDataBool("KumoMagicDivinity", false);
    }

    public void setMagicDivinityActive(boolean active) {
        setPDataBool("KumoMagicDivinity", active);
    }

    public boolean isUndyingBodyActive() {
        return getPDataBool("KumoUndyingBodyActive", false);
    }

    public void setUndyingBodyActive(boolean active) {
        setPDataBool("KumoUndyingBodyActive", active);
    }

    public int getUndyingBodyExpiryTick() {
        return getPDataInt("KumoUndyingBodyExpiry", 0);
    }

    public void setUndyingBodyExpiryTick(int tick) {
        setPDataInt("KumoUndyingBodyExpiry", tick);
    }

    public int getUndyingBodyLastUseDay() {
        return getPDataInt("KumoUndyingBodyLastDay", -1);
    }

    public void setUndyingBodyLastUseDay(int day) {
        setPDataInt("KumoUndyingBodyLastDay", day);
    }

    /**
     * Returns true if Undying Body has not been used on the current in-game day.
     * @param currentTick the current server game time
     */
    public boolean canUseUndyingBodySurvival(int currentTick) {
        // An in-game day is 24000 ticks, so tick 50000 falls on day 2. The stored default of -1
        // never equals a day from a non-negative tick, so a player who has never used the skill
        // can always use it.
        int currentDay = currentTick / 24000;
        return getUndyingBodyLastUseDay() != currentDay;
    }

    public boolean isMentalWarfareActive() {
        return getPDataBool("KumoMentalWarfare", false);
    }

    public void setMentalWarfareActive(boolean active) {
        setPDataBool("KumoMentalWarfare", active);
    }

    public boolean isBattleDivinityActive() {
        return getPDataBool("KumoBattleDivinity", false);
    }

    public void setBattleDivinityActive(boolean active) {
        setPDataBool("KumoBattleDivinity", active);
    }

    public boolean isKinControlActive() {
        return getPDataBool("KumoKinControl", false);
    }

    public void setKinControlActive(boolean active) {
        setPDataBool("KumoKinControl", active);
    }

    /**
     * Returns the stat bonus given by magic_warfare: 10 per skill level.
     * Returns 0 if the mode is off or the skill is missing.
     */
    public int getMagicWarfareStatBonus() {
        if (!isMagicWarfareActive()) return 0;
        SkillInstance skill = getSkillInstance("magic_warfare");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 10;
    }

    /**
     * Returns the stat bonus given by magic_divinity: 100 per skill level.
     * Returns 0 if the mode is off or the skill is missing.
     */
    public int getMagicDivinityStatBonus() {
        if (!isMagicDivinityActive()) return 0;
        SkillInstance skill = getSkillInstance("magic_divinity");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 100;
    }

    /**
     * Returns the growth multiplier given by magic_divinity: 0.05 per skill level.
     * Returns 0 if the mode is off or the skill is missing.
     */
    public float getMagicDivinityGrowthMultiplier() {
        if (!isMagicDivinityActive()) return 0.0F;
        SkillInstance skill = getSkillInstance("magic_divinity");
        if (skill == null) return 0.0F;
        return skill.getLevel() * 0.05F;
    }

    /**
     * Returns the stat bonus from mental_warfare (10 per level).
     */
    public int getMentalWarfareStatBonus() {
        if (!isMentalWarfareActive()) return 0;
        SkillInstance skill = getSkillInstance("mental_warfare");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 10;
    }

    /**
     * Returns the stat bonus from battle_divinity (100 per level).
     */
    public int getBattleDivinityStatBonus() {
        if (!isBattleDivinityActive()) return 0;
        SkillInstance skill = getSkillInstance("battle_divinity");
        if (skill == null) return 0;
        int l = skill.getLevel();
        return l * 100;
    }

    /**
     * Unlike the mode bonuses above, this bonus depends only on the skill being present and
     * enabled, with no separate mode flag.
     */
    public int getWyrmPowerStatBonus() {
        SkillInstance skill = getSkillInstance("wyrm_power");
        if (skill == null || !skill.isEnabled()) return 0;
        int l = skill.getLevel();
        return l * 150;
    }

    public boolean isEarthBoundActive() {
        return getPDataBool("KumoEarthBound", false);
    }

    public void setEarthBoundActive(boolean active) {
        setPDataBool("KumoEarthBound", active);
    }

    public int getDragonPowerStatBonus() {
        SkillInstance skill = getSkillInstance("dragon_power");
        if (skill == null || !skill.isEnabled()) return 0;
        int l = skill.getLevel();
        return 3000 + (l - 1) * 111; // lvl 1: 3000 ... lvl 10: 3999
    }

    // =========================================================================
    // State-Tracking Wrappers
    // =========================================================================

    public int getFreezeStacks(UUID targetId) {
        // A target with no entry reads as 0.
        return freezeStacks.getOrDefault(targetId, 0);
    }
    public void setFreezeStacks(UUID targetId, int stacks) {
        freezeStacks.put(targetId, stacks);
    }
    public void clearFreezeStacks(UUID targetId) {
        freezeStacks.remove(targetId);
    }

    public int getPoisonStacks(UUID targetId) {
        return poisonStacks.getOrDefault(targetId, 0);
    }
    public void setPoisonStacks(UUID targetId, int stacks) {
        poisonStacks.put(targetId, stacks);
    }
    public void clearPoisonStacks(UUID targetId) {
        poisonStacks.remove(targetId);
    }

    public int getBurningTicks(UUID targetId) {
        return burningTicks.getOrDefault(targetId, 0);
    }
    public void setBurningTicks(UUID targetId, int ticks) {
        burningTicks.put(targetId, ticks);
    }

    public int getBlindnessTicks(UUID targetId) {
        return blindnessTicks.getOrDefault(targetId, 0);
    }
    public void setBlindnessTicks(UUID targetId, int ticks) {
        blindnessTicks.put(targetId, ticks);
    }

    public int getHolyLightInternalCooldown() { return getPDataInt("KumoHolyCD", 0); }
    public void setHolyLightInternalCooldown(int ticks) { setPDataInt("KumoHolyCD", ticks); }
    public void tickHolyLightCooldown() {
        // The cooldown stops at 0 and never goes negative. Each call removes one tick.
        int cd = getPDataInt("KumoHolyCD", 0);
        if (cd > 0) setPDataInt("KumoHolyCD", cd - 1);
    }

    /**
     * Returns the currently active Tier-2 elemental attack, or null if none.
     */
    public DamageElement getActiveTier2ElementalAttack() {
        // When several flags are set, the first one in this order wins, so flame takes priority
        // over every other tier-2 attack.
        if (flameAttackActive) return DamageElement.FIRE;
        if (boltAttackActive) return DamageElement.LIGHTNING;
        if (floodAttackActive) return DamageElement.WATER;
        if (freezeAttackActive) return DamageElement.ICE;
        if (galeAttackActive) return DamageElement.WIND;
        if (deadlyPoisonAttackActive) return DamageElement.POISON;
        if (strongAcidAttackActive) return DamageElement.ACID;
        if (enhancedParalysisAttackActive) return DamageElement.PARALYSIS;
        if (heavySuperAttackActive) return DamageElement.HEAVY;
        if (terrainAttackActive) return DamageElement.EARTH;
        if (holyLightAttackActive) return DamageElement.LIGHT;
        if (blackAttackActive) return DamageElement.DARK;
        return null;
    }

    /** Returns true if any Tier-2 elemental attack is active. */
    public boolean isAnyTier2AttackActive() {
        return getActiveTier2ElementalAttack() != null;
    }

    /** Returns the skill-ID of the currently active Tier-2 attack, or null. */
    public String getActiveTier2SkillId() {
        DamageElement elem = getActiveTier2ElementalAttack();
        if (elem == null) return null;
        return switch (elem) {
            case FIRE       -> "flame_attack";
            case WATER      -> "flood_attack";
            case ICE        -> "freeze_attack";
            case WIND       -> "gale_attack";
            case EARTH      -> "terrain_attack";
            case LIGHTNING  -> "bolt_attack";
            case LIGHT      -> "holy_light_attack";
            case DARK       -> "black_attack";
            case POISON     -> "deadly_poison_attack";
            case ACID       -> "strong_acid_attack";
            case PARALYSIS  -> "enhanced_paralysis_attack";
            case HEAVY      -> "heavy_super_attack";
            // This branch is reached only for elements that getActiveTier2ElementalAttack never
            // returns. It builds the ID from the lowercased enum name plus "_super_attack".
            default         -> elem.name().toLowerCase() + "_super_attack";
        };
    }

    /** Disables all Tier-2 elemental attacks at once. */
    public void disableAllTier2AttackEffects() {
        flameAttackActive = false;
        boltAttackActive = false;
        floodAttackActive = false;
        freezeAttackActive = false;
        galeAttackActive = false;
        deadlyPoisonAttackActive = false;
        strongAcidAttackActive = false;
        enhancedParalysisAttackActive = false;
        heavySuperAttackActive = false;
        terrainAttackActive = false;
        holyLightAttackActive = false;
        blackAttackActive = false;
    }

    /**
     * Returns the currently active Tier-1 elemental attack, or null if none.
     */
    public DamageElement getActiveElementalAttack() {
        // Heresy is checked first, so it takes priority over every other tier-1 flag.
        if (hereticAttackActive) return DamageElement.HERESY;
        if (fireAttackActive) return DamageElement.FIRE;
        if (waterAttackActive) return DamageElement.WATER;
        if (iceAttackActive) return DamageElement.ICE;
        if (windAttackActive) return DamageElement.WIND;
        if (earthAttackActive) return DamageElement.EARTH;
        if (lightningAttackActive) return DamageElement.LIGHTNING;
        if (lightAttackActive) return DamageElement.LIGHT;
        if (darkAttackActive) return DamageElement.DARK;
        if (heavyAttackActive) return DamageElement.HEAVY;
        if (poisonAttackActive) return DamageElement.POISON;
        if (paralysisAttackActive) return DamageElement.PARALYSIS;
        if (rotAttackActive) return DamageElement.ROT;
        if (acidAttackActive) return DamageElement.ACID;
        return null;
    }

    /**
     * Returns true if any elemental attack is currently active.
     */
    public boolean isAnyElementalAttackActive() {
        return getActiveElementalAttack() != null;
    }

    /**
     * Disables all attack effect types at once.
     */
    public void disableAllAttackEffects() {
        magicPowerActive = false;
        // Unlike the fields around it, the super attack flag goes through persistent data.
        setSuperAttackActive(false);
        hereticAttackActive = false;
        fireAttackActive = false;
        waterAttackActive = false;
        iceAttackActive = false;
        windAttackActive = false;
        earthAttackActive = false;
        lightningAttackActive = false;
        lightAttackActive = false;
        darkAttackActive = false;
        heavyAttackActive = false;
        poisonAttackActive = false;
        paralysisAttackActive = false;
        rotAttackActive = false;
        acidAttackActive = false;
        // The tier-2 flags are cleared too, so after this call both getters return null.
        disableAllTier2AttackEffects();
    }

    public boolean isSuperAttackActive() {
        return getPDataBool("KumoSuperAttackActive", false);
    }

    public void setSuperAttackActive(boolean active) {
        setPDataBool("KumoSuperAttackActive", active);
    }

    /** スーパーアタックのスタック数（0未満にはならない） */
    public int getSuperAttackStacks() {
        return getPDataInt("KumoSuperAttackStacks", 0);
    }

    public void setSuperAttackStacks(int stacks) {
        // Negative input is stored as 0, which keeps the getter's promise.
        setPDataInt("KumoSuperAttackStacks", Math.max(0, stacks));
    }

    /** スタック排出用タイマー(ティック) */
    public int getSuperAttackStackDecayTicks() {
        return getPDataInt("KumoSuperDecay", 0);
    }

    public void setSuperAttackStackDecayTicks(int ticks) {
        setPDataInt("KumoSuperDecay", ticks);
    }

    /** スーパーアタックのクールダウン(ティック) */
    public int getSuperAttackCooldown() {
        return getPDataInt("KumoSuperCD", 0);
    }

    public void setSuperAttackCooldown(int cooldown) {
        // Cooldown is clamped to be non-negative, as the stack count is.
        setPDataInt("KumoSuperCD", Math.max(0, cooldown));
    }

    /** Tick at which super attack last dealt hit damage */
    public int getLastSuperAttackHitTick() {
        // The default of -999 lies before any non-negative game tick.
        return getPDataInt("KumoSuperLastHit", -999);
    }

    public void setLastSuperAttackHitTick(int tick) {
        setPDataInt("KumoSuperLastHit", tick);
    }

    @Override public int getLevel() { return level; }

    @Override public void setLevel(int level) {
        // The level is clamped to 1..getMaxLevel(). With a max of 20, 25 becomes 20 and 0 becomes
        // 1. Because max(1, …) is applied last, the result is never below 1, even if getMaxLevel()
        // is lower. With no evolution, only the lower bound applies.
        this.level = Math.max(1, Math.min(level, currentEvolution != null ? currentEvolution.getMaxLevel() : level));
    }

    // 現在のレベルが持つ経験値
    @Override public int getExperience() { return experience; }

    // 現在のレベルが持つ経験値を設定
    public void setExperience(int experience) { this.experience = experience; }

    public int getSkillPoints() { return skillPoints; }
    public void setSkillPoints(int points) { this.skillPoints = points; }
    public void addSkillPoints(int points) { this.skillPoints += points; }

    public boolean consumeSkillPoints(int points) {
        // Points are deducted only when the full amount is available, and only a successful spend
        // resets the held-ticks counter.
        if (this.skillPoints >= points) {
            this.skillPoints -= points;
            this.skillPointsHeldTicks = 0;
            return true;
        }
        return false;
    }

    public int getSkillPointsHeldTicks() { return skillPointsHeldTicks; }
    public void setSkillPointsHeldTicks(int ticks) { this.skillPointsHeldTicks = ticks; }

    public int getSurvivalTicks() { return survivalTicks; }
    public void setSurvivalTicks(int ticks) { this.survivalTicks = ticks; }
    public void resetSurvivalTicks() { this.survivalTicks = 0; }

    /** assiduity: ブロック使用サイクル数 */
    public int getAssiduityBlockCycles() { return getPDataInt("KumoAssiduityBlockCycles", 0); }
    public void setAssiduityBlockCycles(int cycles) { setPDataInt("KumoAssiduityBlockCycles", cycles); }
    public void addAssiduityBlockCycle() { setAssiduityBlockCycles(getAssiduityBlockCycles() + 1); }
    public void resetAssiduityBlockCycles() { setAssiduityBlockCycles(0); }

    private int calculateIntegrationExp(String skillName, int grantLv) {
        return calculateIntegrationExp(skillName, grantLv, 1);
    }

    /** 基本50に、付与レベルまでに必要な経験値の合計を加える。いずれも divisor で割る。 */
    private int calculateIntegrationExp(String skillName, int grantLv, int divisor) {
        int bonus = 50 / divisor;
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isPresent()) {
            Skill skill = skillOpt.get();
            for (int l = 1; l < grantLv; l++) {
                // Each step's experience is divided separately, so truncation happens per level.
                // With divisor 2, costs 30 and 45 and grantLv 3, the result is 25 + 15 + 22 = 62.
                // A grantLv of 1 or less, or an unknown skill, leaves only 50 / divisor, and a
                // divisor of 0 throws ArithmeticException.
                bonus += skill.getExpToLevelUp(l) / divisor;
            }
        }
        return bonus;
    }

    public void addPoisonDamageDealt(float amount) {
        // Zero or negative amounts are ignored. Each positive amount adds to the running total and
        // then checks for titles.
        if (amount <= 0) return;
        setPDataFloat("KumoPoisonDmg", getPDataFloat("KumoPoisonDmg", 0f) + amount);
        checkAcquirableTitles();
    }
    public float getTotalPoisonDamageDealt() {
        return getPDataFloat("KumoPoisonDmg", 0f);
    }

    /** aging: 毎日 +1、10の倍数日で更に +10、100の倍数日で更に +50
     *  500日を超えると半減 */
    private int calculateAgingBonus(int day) {
        int bonus = 1;
        // Day 0 also satisfies both modulo checks, so it gets 61.
        if (day % 10 == 0) bonus += 10; // 10, 20, ..., 100, 110, ..., 500
        if (day % 100 == 0) bonus += 50;
        // 500日を超えると半減
        if (day > 500) {
            bonus = Math.max(1, bonus / 2);
        }
        return bonus;
    }

    /** 現在の副耐久ポイント (getPDataInt, デフォルト=MaxHP) */
    public int getCurrentSHP() {
        return getPDataInt("KumoCurrentSHP", getMaxHP());
    }

    public void setCurrentSHP(int shp) {
        int max = getMaxSHP();
        // Stored SHP always stays within 0..getMaxSHP().
        int clamped = Math.max(0, Math.min(shp, max));
        setPDataInt("KumoCurrentSHP", clamped);
    }

    /** 最大副耐久 = MaxHP - MaxSHPReduced (最小1) */
    public int getMaxSHP() {
        // The floor of 1 holds even when the reduction exceeds max HP. With max HP 200 and a
        // reduction of 250, the result is 1.
        return Math.max(1, getMaxHP() - getMaxSHPReduced());
    }

    /** 最大副耐久上限が減少した量 */
    public int getMaxSHPReduced() {
        return getPDataInt("KumoMaxSHPReduced", 0);
    }

    public void setMaxSHPReduced(int reduced) {
        int newReduced = Math.max(0, reduced);
        setPDataInt("KumoMaxSHPReduced", newReduced);
        // SHP上限が下がったら現在SHPもクランプ
        int max = getMaxSHP();
        int current = getCurrentSHP();
        if (current > max) {
            setPDataInt("KumoCurrentSHP", max);
        }
    }

    public void addMaxSHPReduced(int amount) {
        setMaxSHPReduced(getMaxSHPReduced() + amount);
    }

    // ---- SP Yellow / SP Red ----

    public int getSPYellow() { return currentSPYellow; }
    /**
     * The stored yellow SP always stays within 0..getMaxSPYellow().
     */
    public void setSPYellow(int spYellow) { this.currentSPYellow = Math.max(0, Math.min(spYellow, getMaxSPYellow())); }

    /** SP Yellowを消費する。
     *  excessSPYellow を優先消費し、残りは通常のSP Yellowから減算 */
    public boolean consumeSPYellow(int amount) {
        // A zero or negative cost always succeeds: it marks the player dirty but skips the
        // reduction, onAction() and experience. The cast means player must be a ServerPlayer here,
        // or a ClassCastException is thrown.
        if (amount <= 0) {
            SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
            return true;
        }
        // The reduction is applied once, before any pool is touched, so every pool below sees the
        // reduced amount.
        amount = applySpConsumptionReduction(amount);
        // まず excessSPYellow から消費
        if (excessSPYellow > 0) {
            int fromExcess = drainExcessSPYellow(amount);
            amount -= fromExcess;
            // When excess yellow covers the whole cost, the method returns here, so onAction() and
            // awardSpCapacityConsumeExp are not called.
            if (amount <= 0) {
                SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
                return true;
            }
        }
        // excessSPYellowで足りなかった場合、通常のSP Yellowから消費
        if (currentSPYellow < amount) {
            // 不足したらSP Redからも補完 (excessSPRedを優先)
            int shortfall = amount - currentSPYellow;
            int totalAvailable = currentSPRed + excessSPRed;
            // Yellow plus all red sources must cover the cost in full, otherwise nothing more is
            // taken from the yellow or red pools and the call fails.
            if (totalAvailable >= shortfall) {
                // excessSPRedを優先消費
                int remaining = shortfall;
                if (excessSPRed > 0) {
                    int fromExcess = Math.min(excessSPRed, remaining);
                    excessSPRed -= fromExcess;
                    remaining -= fromExcess;
                }
                if (remaining > 0 && this.player != null) {
                    // The part of the shortfall that excess red could not cover is passed to
                    // m_36324_().m_38705_ as currentSPRed minus that remainder. The currentSPRed
                    // field itself is not changed on this path.
                    this.player.m_36324_().m_38705_(currentSPRed - remaining);
                }
                // On this path the yellow pool is emptied whatever it held, and no
                // capacity-consume experience is awarded.
                currentSPYellow = 0;
                onAction();
                SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
                return true;
            }
            return false;
        }
        currentSPYellow -= amount;
        onAction();
        // capacity_consume: 消費量に応じて経験値を付与
        awardSpCapacityConsumeExp(amount);
        SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
        return true;
    }

    /** SP Redを消費 (excessSPRedからも消費可能) */
    public boolean consumeSPRed(int amount) {
        if (amount <= 0) {
            SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
            return true;
        }
        amount = applySpConsumptionReduction(amount);
        // Experience is based on the reduced amount, counted before excess red drains it, so
        // spending taken from excess red still earns experience.
        int originalAmount = amount;
        // excessSPRed を優先消費
        int totalAvailable = excessSPRed + currentSPRed;
        // Availability is checked before anything changes, so a failed call leaves both red pools
        // untouched.
        if (totalAvailable < amount) return false;
        if (excessSPRed > 0) {
            int fromExcess = Math.min(excessSPRed, amount);
            excessSPRed -= fromExcess;
            amount -= fromExcess;
        }
        currentSPRed -= amount;
        // 食料レベルへ同期
        if (this.player != null) {
            this.player.m_36324_().m_38705_(currentSPRed);
        }
        onAction();
        // capacity_consume: 消費量に応じて経験値を付与
        awardSpRedCapacityConsumeExp(originalAmount);
        SpiderCapability.markDirty((net.minecraft.server.level.ServerPlayer) player);
        return true;
    }

    /** SP消費削減イベント数 */
    private int spReductionEvents = 0;

    /**
     * 記録されたSP消費削減イベント数を返し、カウンタをリセットする。
     */
    public int consumeSpReductionEvents() {
        // Reading the count also resets it, so each event is reported at most once.
        int events = spReductionEvents;
        spReductionEvents = 0;
        return events;
    }

    private int mpReductionEvents = 0;
    
    /**
     * Only one tier applies: Minimized takes precedence, and Lessened is used only when Minimized
     * is missing or disabled.
     */
    private int applySpConsumptionReduction(int amount) {
        SkillInstance sl = getSkillInstance("sp_minimized_consumption");
        float reduction;
        if (sl != null && sl.isEnabled()) {
            reduction = SpMinimizedConsumptionSkill.getReductionPercent(sl.getLevel());
        } else {
            sl = getSkillInstance("sp_lessened_consumption");
            if (sl == null || !sl.isEnabled()) return amount;
            reduction = SpLessenedConsumptionSkill.getReductionPercent(sl.getLevel());
        }
        // Rounds up and never goes below 1, so a cost of 0 or less with a reduction skill enabled
        // still costs 1. Example: 10 at 25% off gives ceil(7.5) = 8.
        int reduced = Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
        // An event is counted only when the cost actually dropped; rounding up can leave small
        // costs unchanged.
        if (reduced < amount) spReductionEvents++;
        return reduced;
    }
    
    /** 获取当前红色 SP */
    public int getSPRed() {
        return currentSPRed;
    }
    
    /**
     * 获取最大Stat HP
     * Snapshot: Base + Skills + Titles
     */
    public int getMaxStatHP() {
        // Results are cached per game tick: later calls in the same tick reuse the first result,
        // so a skill or title change shows from the next tick unless a setter clears the stamp.
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatHPTick) return cachedMaxStatHP;
        
        int base = maxHP + getLifeCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        
        // Ruler of Greed: +10% HP
        if (hasTitle("Ruler of Greed")) {
            // Greed and Gluttony compound: 100 becomes 110, then 121. Each step rounds, so 15
            // gains round(1.5) = 2.
            base += Math.round(base * 10 / 100f);
        }
        
        // Ruler of Gluttony: +10% HP
        if (hasTitle("Ruler of Gluttony")) {
            base += Math.round(base * 10 / 100f);
        }

        // Global HP cap
        base = Math.min(base, 99999);
        
        cachedMaxStatHPTick = tick;
        cachedMaxStatHP = base;
        return base;
    }
    
    /** 获取最大Stat MP（出力值：基础×(1+大师称号加成)） */
    public int getMaxStatMP() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatMPTick) return cachedMaxStatMP;
        
        int base = maxMP + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) titleBonus += 10;
        if (hasTitle("Ruler of Wisdom")) titleBonus += 10;
        if (hasTitle("Ruler of Gluttony")) titleBonus += 10;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Diligence")) titleBonus += 10;
        
        // Master titles add up rather than compound: two titles on 200 give +20%, which is 240.
        // All five give +50%.
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }
        
        // Wrath: ×10
        var wrathInst = getSkillInstance("wrath");
        // Wrath multiplies after the title bonus, then the glitch multiplier applies, and the
        // 99999 cap comes last.
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        
        // StatGlitch: multiplier
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        
        cachedMaxStatMPTick = tick;
        cachedMaxStatMP = base;
        return base;
    }
    
    /** 获取最大Stat 黄色SP（出力值） */
    public int getMaxStatSPYellow() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatSPYellowTick) return cachedMaxStatSPYellow;
        
        // Yellow SP takes no title bonus, only Wrath and the glitch multiplier.
        int base = maxSPYellow + getSpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // Wrath: ×10 — 与MP同理
        var wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        // StatGlitch: multiplier
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        
        cachedMaxStatSPYellowTick = tick;
        cachedMaxStatSPYellow = base;
        return base;
    }
    
    /** 获取最大Stat 红色SP（出力值：基础×(1+大师称号加成)） */
    public int getMaxStatSPRed() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatSPRedTick) return cachedMaxStatSPRed;
        
        // Red SP takes only the Gluttony and Diligence bonuses, compounded like HP, with no Wrath
        // or glitch multiplier.
        int base = maxSPRed + getSpRedCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        if (hasTitle("Ruler of Gluttony")) {
            base += Math.round(base * 10 / 100f);
        }
        if (hasTitle("Ruler of Diligence")) {
            base += Math.round(base * 10 / 100f);
        }

        // Global SP red cap
        base = Math.min(base, 99999);

        cachedMaxStatSPRedTick = tick;
        cachedMaxStatSPRed = base;
        return base;
    }
    
    /** 获取最大Stat 攻击 */
    public int getMaxStatAttack() {
        return getMaxAttack();
    }
    
    /** 获取最大Stat 防御 */
    public int getMaxStatDefense() {
        return getMaxDefense();
    }
    
    /** 获取最大Stat 魔力 */
    public int getMaxStatMagic() {
        return getMaxMagic();
    }
    
    /** 获取最大Stat 抗性 */
    public int getMaxStatResistance() {
        return getMaxResistance();
    }
    
    /** 获取最大Stat 速度（出力值） */
    public int getMaxStatSpeed() {
        return getMaxSpeed();
    }
    
    /** 设置红色SP */
    public void setSPRed(int spRed) {
        this.currentSPRed = spRed;
    }
    
    /** 设置最大黄色SP */
    public void setMaxSPYellow(int max) {
        this.maxSPYellow = max;
        
        // Both stamps are cleared before the clamp, so the max it reads is not a value cached from
        // before this change.
        this.cachedMaxSPYellowTick = -1;
        this.cachedMaxStatSPYellowTick = -1;
        // Clamp current value to the new maximum
        this.currentSPYellow = Math.min(this.currentSPYellow, getMaxSPYellow());
    }

    /** 设置最大红色SP */
    public void setMaxSPRed(int max) {
        this.maxSPRed = max;
        
        this.cachedMaxSPRedTick = -1;
        this.cachedMaxStatSPRedTick = -1;
    }
    
    /** 获取当前 MP */
    public int getMP() {
        return currentMP;
    }
    
    /** 设置 MP（限制在 0 到最大值之间） */
    public void setMP(int mp) {
        // The clamp uses getMaxMP, so Wrath, glitch and hero boost all widen the range.
        this.currentMP = Math.max(0, Math.min(mp, getMaxMP()));
    }
    
    /**
     * 消耗 MP。先扣溢出池，再扣当前MP，不足时从魔力存储物品补充。
     * 返回true=消耗成功；false=MP不足。
     */
    public boolean consumeMP(int amount) {
        if (amount <= 0) return true;
        int origAmount = amount;
        // The consumption reduction is applied before anything is spent, so the excess pool,
        // current MP and item storage all see the reduced cost. Only consumeMP counts a reduction
        // event; calling applyMpConsumptionReduction directly does not.
        int reduced = applyMpConsumptionReduction(amount);
        if (reduced < origAmount) mpReductionEvents++;
        amount = reduced;
        // Nothing is spent when the excess pool, current MP and item storage together fall short.
        if (excessMP + currentMP + countMagicStorageItems() < amount) return false;
        // 先用溢出池兜底差额
        if (excessMP > 0) {
            int useExcess = Math.min(excessMP, amount);
            excessMP -= useExcess;
            amount -= useExcess;
            // Returns as soon as the excess pool covers the cost. MP taken from the pool adds
            // nothing to KumoMpConsume or to magic capacity exp.
            if (amount <= 0) {
                // The cast means this method expects a ServerPlayer.
                SpiderCapability.markDirty((ServerPlayer) player);
                return true;
            }
        }

        if (currentMP >= amount) {
            currentMP -= amount;
            // consumed MP counts toward magic_mass progress
            int cConsume = getPDataInt("KumoMpConsume", 0) + amount;
            setPDataInt("KumoMpConsume", cConsume);
            int cRegen = getPDataInt("KumoMpRegen", 0);
            if (!hasSkill("mp_rapid_recovery")) tryGrantNaturalSkill("mp_recovery_speed", 4000, cRegen);
            // magic_mass is not granted once any higher MP capacity tier is held.
            if (!hasSkill("magic_hoard") && !hasSkill("ultimate_magic") && !hasSkill("celestial_power")) {
                tryGrantNaturalSkill("magic_mass", 2000, cConsume);
            }
            awardMagicCapacityConsumeExp(amount);
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }

        // Magic Storage items supplement player MP when no overflow left
        int deficit = amount - currentMP;
        int drained = drainMagicStorageItems(deficit);
        if (drained >= deficit) {
            currentMP = 0;
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }

        // MP不足
        return false;
    }
    
    /** 返回并清零MP消耗减免事件计数 */
    public int consumeMpReductionEvents() {
        // Read-and-reset: each event is reported once.
        int n = mpReductionEvents; mpReductionEvents = 0; return n;
    }
    
    /** MP consumption reduction — multi-tier. Height of Occultism takes precedence over Minimized, then Lessened. */
    public int applyMpConsumptionReduction(int amount) {
        SkillInstance occ = getSkillInstance("height_of_occultism");
        if (occ != null && occ.isEnabled()) {
            float reduction = HeightOfOccultismSkill.getMpConsumptionReductionPercent(occ.getLevel());
            return Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
        }
        SkillInstance min = getSkillInstance("mp_minimized_consumption");
        if (min != null && min.isEnabled()) {
            float reduction = MpMinimizedConsumptionSkill.getReductionPercent(min.getLevel());
            return Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
        }
        SkillInstance ml = getSkillInstance("mp_lessened_consumption");
        if (ml == null || !ml.isEnabled()) return amount;
        float reduction = MpLessenedConsumptionSkill.getReductionPercent(ml.getLevel());
        return Math.max(1, (int)Math.ceil(amount * (1.0f - reduction)));
    }
    
    /** MP held by the Magic Storage items that drainMagicStorageItems would drain. */
    private long countMagicStorageItems() {
        long total = 0;
        for (CompoundTag aldetoTag : magicStorageTags()) {
            total += Math.max(0, aldetoTag.m_128451_("StoredMP"));
        }
        return total;
    }

    /** The AldetoWeaponData tags of the player's equipment, in EquipmentSlot declaration order. */
    private List<CompoundTag> magicStorageTags() {
        List<CompoundTag> tags = new ArrayList<>();
        if (player == null) return tags;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41782_()) continue;
            CompoundTag tag = stack.m_41783_();
            if (tag.m_128441_("AldetoWeaponData")) tags.add(tag.m_128469_("AldetoWeaponData"));
        }
        return tags;
    }

    /**
     * Drain MP from Magic Storage items in player's equipment slots.
     * Iterates all equipment slots looking for items with AldetoWeaponData.StoredMP.
     * @return amount of MP actually drained
     */
    private int drainMagicStorageItems(int deficit) {
        if (player == null || deficit <= 0) return 0;
        int remaining = deficit;
        // Slots are drained in EquipmentSlot declaration order, so earlier slots empty first.
        // Example: a deficit of 30, with 20 stored in the first slot and 50 in a later one, takes
        // 20 then 10, leaving 40.
        for (CompoundTag aldetoTag : magicStorageTags()) {
            if (remaining <= 0) break;
            int stored = aldetoTag.m_128451_("StoredMP");
            if (stored <= 0) continue;
            int drain = Math.min(remaining, stored);
            aldetoTag.m_128405_("StoredMP", stored - drain);
            remaining -= drain;
        }
        // The result never exceeds the deficit and is 0 when no slot holds StoredMP.
        return deficit - remaining;
    }
    
    /** 获取偷袭击杀次数 */
    public int getAssassinationKills() {
        return getPDataInt("KumoAssassinationKills", 0);
    }
    
    /** 增加偷袭击杀 */
    public void incrementAssassinationKills() {
        setPDataInt("KumoAssassinationKills", getAssassinationKills() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取怪物击杀次数 */
    public int getMonsterKillCount() {
        return getPDataInt("KumoMonsterKills", 0);
    }
    
    /** 增加怪物击杀次数 */
    public void incrementMonsterKillCount() {
        setPDataInt("KumoMonsterKills", getMonsterKillCount() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取人类击杀次数 */
    public int getHumanKillCount() {
        return getPDataInt("KumoHumanKills", 0);
    }
    
    /** 增加人类击杀次数 */
    public void incrementHumanKillCount() {
        setPDataInt("KumoHumanKills", getHumanKillCount() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取Wyrm击杀数 */
    public int getWyrmKillCount() {
        return wyrmKillCount;
    }
    
    /** 增加Wyrm击杀数 */
    public void incrementWyrmKillCount() {
        // This counter lives in a field rather than in persistent data, which is why it marks the
        // data dirty itself.
        wyrmKillCount++;
        checkAcquirableTitles();
        markDirty();
    }
    
    /** 获取龙击杀数 */
    public int getDragonKillCount() {
        return getPDataInt("KumoDragonKills", 0);
    }
    
    /** 增加龙击杀数 */
    public void incrementDragonKillCount() {
        setPDataInt("KumoDragonKills", getDragonKillCount() + 1);
        checkAcquirableTitles();
    }
    
    /** 获取吸血鬼转化次数 */
    public int getVampireConvertCount() {
        return getPDataInt("KumoVampireConverts", 0);
    }
    
    /** 增加吸血鬼转化次数 */
    public void incrementVampireConvertCount() {
        setPDataInt("KumoVampireConverts", getVampireConvertCount() + 1);
        checkAcquirableTitles();
    }
    
    // ===== Demon Lord System =====

    
    public int getDemonLordPoints() {
        return demonLordPoints;
    }
    
    public void setDemonLordPoints(int points) {
        this.demonLordPoints = points;
        markDirty();
    }
    
    /**
     * The running total is passed to the grant check, not the increment. setDemonLordPoints skips
     * both title and skill checks.
     */
    public void addDemonLordPoints(int points) {
        this.demonLordPoints += points;
        checkAcquirableTitles();
        tryGrantNaturalSkill("demon_lord", 10000, this.demonLordPoints);
        markDirty();
    }
    
    /** Demon Lord stat bonus: +100 per demon_lord level, or +1000 per great_demon_lord level (great_demon_lord takes precedence) */
    public int getDemonLordStatBonus() {
        // great_demon_lord replaces demon_lord rather than adding to it. Example: great level 3
        // gives 3000, while demon_lord level 3 gives 300.
        var greatInst = getSkillInstance("great_demon_lord");
        if (greatInst != null && greatInst.isEnabled()) return greatInst.getLevel() * 1000;
        var inst = getSkillInstance("demon_lord");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 100;
        return 0;
    }
    
    public float getDemonLordResistanceBonus() {
        var greatInst = getSkillInstance("great_demon_lord");
        // Example: great_demon_lord level 2 gives 500 + 100 = 600.
        if (greatInst != null && greatInst.isEnabled()) return 500.0f + greatInst.getLevel() * 50.0f;
        var inst = getSkillInstance("demon_lord");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 50.0f;
        return 0.0f;
    }
    
    // ===== Hero System =====
    
    public int getHeroPoints() {
        return heroPoints;
    }
    
    public void setHeroPoints(int points) {
        this.heroPoints = points;
        markDirty();
    }
    
    /**
     * Same as demon lord points: only adding points triggers the title and skill checks.
     */
    public void addHeroPoints(int points) {
        this.heroPoints += points;
        checkAcquirableTitles();
        tryGrantNaturalSkill("hero", 10000, this.heroPoints);
        markDirty();
    }
    
    /** Hero stat bonus: +100 per hero level, or +1000 per great_hero level (great_hero takes precedence) */
    public int getHeroStatBonus() {
        var greatInst = getSkillInstance("great_hero");
        if (greatInst != null && greatInst.isEnabled()) return greatInst.getLevel() * 1000;
        var inst = getSkillInstance("hero");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 100;
        return 0;
    }
    
    public float getHeroResistanceBonus() {
        var greatInst = getSkillInstance("great_hero");
        // Same precedence as demon lord: great_hero level 2 gives 600, and hero level 2 gives 100.
        if (greatInst != null && greatInst.isEnabled()) return 500.0f + greatInst.getLevel() * 50.0f;
        var inst = getSkillInstance("hero");
        if (inst != null && inst.isEnabled()) return inst.getLevel() * 50.0f;
        return 0.0f;
    }
    
    public boolean isReducedTo1HPByHero() {
        return getPDataBool("KumoReducedHero", false);
    }
    
    public void setReducedTo1HPByHero(boolean v) {
        setPDataBool("KumoReducedHero", v);
        markDirty();
    }
    
    public boolean hasConsumedBloodRelativeMeat() {
        return getPDataInt("KumoBloodMeat", 0) > 0;
    }
    
    public void incrementBloodRelativeMeatConsumedCount() {
        setPDataInt("KumoBloodMeat", getPDataInt("KumoBloodMeat", 0) + 1);
        checkAcquirableTitles();
    }
    
    /** 获取最大HP（含技能+称号加成） */
    public int getMaxHP() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxHPTick) return cachedMaxHP;

        int base = maxHP + getLifeCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Gluttony")) base += Math.round(base * 10 / 100f);
        // heroBoostHP acts as a floor after title bonuses and before the cap. getMaxStatHP has no
        // such floor.
        base = Math.max(base, heroBoostHP);
        base = Math.min(base, 99999);
        cachedMaxHPTick = tick;
        cachedMaxHP = base;
        return base;
    }

    /** 获取原始最大HP存储值 */
    public int getRawMaxHP() {
        return maxHP;
    }

    /**
     * Tiers are exclusive. The highest enabled tier supplies the whole bonus, so they never add
     * together.
     */
    private int getLifeCapacityBonus() {
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) return UltimateLifeSkill.getHpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("longevity");
        if (inst != null && inst.isEnabled()) return LongevitySkill.getHpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("life");
        if (inst != null && inst.isEnabled()) return LifeSkill.getHpPlusCorrection(inst.getLevel());
        return 0;
    }

    public void awardLifeCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_ || damage <= 0f) return;
        // Damage is rounded up before counting, so a 0.2 hit records 1 lost HP.
        int c = getPDataInt("KumoHpLost", 0) + (int)Math.ceil(damage);
        setPDataInt("KumoHpLost", c);
        // life is granted from the running lost-HP total unless longevity or ultimate_life is
        // already held.
        if (!hasSkill("longevity") && !hasSkill("ultimate_life")) tryGrantNaturalSkill("life", 2000, c);

        // Exp goes only to the highest enabled tier: ultimate_life, then longevity, then life.
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) { UltimateLifeSkill.awardDamageExp(player, inst, damage); return; }
        inst = getSkillInstance("longevity");
        if (inst != null && inst.isEnabled()) { LongevitySkill.awardDamageExp(player, inst, damage); return; }
        inst = getSkillInstance("life");
        if (inst != null && inst.isEnabled()) { LifeSkill.awardDamageExp(player, inst, damage); return; }
    }

    private void awardLifeCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) { UltimateLifeSkill.awardGrowthCycleExp(player, inst); return; }
        inst = getSkillInstance("longevity");
        if (inst != null && inst.isEnabled()) { LongevitySkill.awardGrowthCycleExp(player, inst); return; }
        inst = getSkillInstance("life");
        if (inst != null && inst.isEnabled()) { LifeSkill.awardGrowthCycleExp(player, inst); return; }
    }

    /**
     * Applies life growth correction permanently to base HP.
     */
    public void applyLifeGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int correction = 0;
        var inst = getSkillInstance("ultimate_life");
        if (inst != null && inst.isEnabled()) correction = UltimateLifeSkill.getGrowthCorrection(inst.getLevel());
        else { inst = getSkillInstance("longevity"); if (inst != null && inst.isEnabled()) correction = LongevitySkill.getGrowthCorrection(inst.getLevel()); }
        // maxHP grows permanently, but the HP caches are not cleared here, so getMaxHP and
        // getMaxStatHP can return the old value until the tick changes. The plain life skill gives
        // no growth correction.
        if (correction > 0) maxHP += correction;
    }

    public void setMaxHP(int hp) {
        this.maxHP = hp;
        this.cachedMaxHPTick = -1;
        this.cachedMaxStatHPTick = -1;
    }

    /**
     * Returns exactly 1.0 when the player is not glitched, so callers can skip the multiply.
     */
    private float getGlitchModifier() {
        Player p = getPlayer();
        if (p != null && StatGlitchManager.isGlitched(p)) {
            return StatGlitchManager.getModifier(p);
        }
        return 1.0f;
    }
    
    /** 获取最大MP（含技能+称号加成） */
    public int getMaxMP() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxMPTick) return cachedMaxMP;
        
        int base = maxMP + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) titleBonus += 10;
        if (hasTitle("Ruler of Wisdom")) titleBonus += 10;
        if (hasTitle("Ruler of Gluttony")) titleBonus += 10;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Diligence")) titleBonus += 10;
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }
        // The heroBoostHP-style floor for MP is applied before Wrath and the glitch multiplier, so
        // the boost is multiplied too. Example: with heroBoostMP 300 and Wrath on, a computed 200
        // becomes 300 and then 3000.
        base = Math.max(base, heroBoostMP);
        // Wrath: ×10
        var wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        // StatGlitch: multiplier
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        cachedMaxMPTick = tick;
        cachedMaxMP = base;
        return base;
    }

    /** 获取原始最大MP存储值 */
    public int getRawMaxMP() {
        return maxMP;
    }


    /**
     * Exclusive tiers, from highest to lowest: celestial_power, ultimate_magic, magic_hoard,
     * magic_mass.
     */
    private int getMpCapacityBonus() {
        var inst = getSkillInstance("celestial_power");
        if (inst != null && inst.isEnabled()) return CelestialPowerSkill.getMpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("ultimate_magic");
        if (inst != null && inst.isEnabled()) return UltimateMagicSkill.getMpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("magic_hoard");
        if (inst != null && inst.isEnabled()) return MagicHoardSkill.getMpPlusCorrection(inst.getLevel());
        inst = getSkillInstance("magic_mass");
        if (inst != null && inst.isEnabled()) return MagicMassSkill.getMpPlusCorrection(inst.getLevel());
        return 0;
    }

    private void awardMagicCapacityConsumeExp(int mpSpent) {
        // Exp goes only to the highest enabled skill, never to more than one. If none is enabled,
        // nothing is awarded.
        if (player == null || player.m_9236_().f_46443_) return;
        // Priority: Ultimate Magic > Magic Hoard > Magic Mass
        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateMagicSkill.awardConsumeExp(player, ultimate, mpSpent);
            return;
        }
        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            MagicHoardSkill.awardConsumeExp(player, hoard, mpSpent);
            return;
        }
        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            MagicMassSkill.awardConsumeExp(player, mass, mpSpent);
        }
    }
    private void awardMagicCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Priority: Ultimate Magic > Magic Hoard > Magic Mass
        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateMagicSkill.awardGrowthCycleExp(player, ultimate);
            return;
        }
        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            MagicHoardSkill.awardGrowthCycleExp(player, hoard);
            return;
        }
        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            MagicMassSkill.awardGrowthCycleExp(player, mass);
        }
    }
    private void awardMagicCapacityGrowthBonusExp() {
        // Same priority as the other magic capacity awards: Ultimate Magic > Magic Hoard > Magic
        // Mass.
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance ultimate = getSkillInstance("ultimate_magic");
        if (ultimate != null && ultimate.isEnabled()) {
            UltimateMagicSkill.awardGrowthBonusExp(player, ultimate);
            return;
        }
        SkillInstance hoard = getSkillInstance("magic_hoard");
        if (hoard != null && hoard.isEnabled()) {
            MagicHoardSkill.awardGrowthBonusExp(player, hoard);
            return;
        }
        SkillInstance mass = getSkillInstance("magic_mass");
        if (mass != null && mass.isEnabled()) {
            MagicMassSkill.awardGrowthBonusExp(player, mass);
        }
    }
    // Extra speed on growth: Skanda gives 10 per level, Acceleration gives 1
    public void applySpeedGrowthCorrection() {
        // Both bonuses stack. Skanda level 3 plus Acceleration gives 30 + 1 = 31.
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) bonus += skanda.getLevel() * 10;
        SkillInstance acceleration = getSkillInstance("acceleration");
        if (acceleration != null && acceleration.isEnabled()) bonus++;
        // This changes the stored base speed permanently. It is meant to run once per growth, not
        // per tick.
        if (bonus > 0) { speed += bonus; addSpeedGrowthBonus(bonus); }
    }
    public void applyMagicCapacityGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Only the highest skill applies:
        // Celestial Power > Ultimate Magic > Magic Hoard
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance ultimate = getSkillInstance("ultimate_magic");
            if (ultimate != null && ultimate.isEnabled()) {
                bonus = UltimateMagicSkill.getGrowthCorrection(ultimate.getLevel());
            } else {
                SkillInstance hoard = getSkillInstance("magic_hoard");
                if (hoard != null && hoard.isEnabled()) {
                    bonus = MagicHoardSkill.getGrowthCorrection(hoard.getLevel());
                }
            }
        }
        // Magic Mass gives no growth correction. Only the three skills above are checked.
        if (bonus > 0) maxMP += bonus;
    }
    // ===== Growth System =====
    public void setMaxMP(int mp) { maxMP = mp; cachedMaxMPTick = -1; cachedMaxStatMPTick = -1; currentMP = Math.min(currentMP, getMaxMP()); }
    // ===== Team Boost (Cooperation) =====
    private float getTeamBoostMultiplier() {
        if (player == null) return 0f;
        Set<UUID> members = CooperationSkill.getTeamMembers(player);
        // A team of one, or a null set, gives no boost.
        if (members != null && members.size() > 1) {
            int otherMembers = members.size() - 1;
            // E.g. 4 members gives 3%.
            return 0.01f * otherMembers; // 1% per other member
        }
        return 0f;
    }
    private int applyTeamBoost(int baseValue) {
        // Zero or negative values are returned unchanged.
        if (baseValue <= 0) return baseValue;
        float multiplier = getTeamBoostMultiplier();
        if (multiplier <= 0f) return baseValue;
        // Rounded, e.g. 200 at 3% gives 206.
        return baseValue + Math.round(baseValue * multiplier);
    }
    // ===== Attack =====
    public int getAttack() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedAttackTick) return cachedAttack;
        // Order matters. Flat bonuses, then the flame wrap, then the hero floor, then the
        // percentage boosts. Each percentage step works on the result of the one before it.
        int base = attack + getAttackCapacityBonus() + getDestructionEnhancementAttackBonus()
                 + getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus()
                 + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        base = getFireWyrmFlameWrapAttackBonus(base);
        // heroBoostAttack is a floor, not an addition. With base 80 and heroBoostAttack 120, base
        // becomes 120.
        base = Math.max(base, heroBoostAttack);
        // Ruler titles: +10% each
        if (hasTitle("Ruler of Wrath")) base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100f);
        // Anger: percentage boost, capped
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            // Truncated before the cap, e.g. 155 at 10% gives 15. Anger runs before Rage, so Rage
            // scales the Anger-boosted value.
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Rage: percentage boost, capped
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Team boost, fear and blight blood come after all boosts and before Wrath, so Wrath
        // multiplies the penalized value.
        int withTeamBoost = applyTeamBoost(base);
        int finalAttack = FearStatCalculator.applyFearToStat(player, withTeamBoost);
        finalAttack = applyBlightBloodToStat(finalAttack);
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            finalAttack *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) finalAttack = Math.round(finalAttack * glitchMod);
        // Cap at 99999
        finalAttack = Math.min(finalAttack, 99999);
        cachedAttackTick = tick;
        cachedAttack = finalAttack;
        return finalAttack;
    }
    public int getMaxAttack() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatAttackTick) return cachedMaxStatAttack;
        // Same pipeline as getAttack, but without the heroBoostAttack floor, team boost, fear or
        // blight blood. It is the unpenalized ceiling, not the current value.
        int base = attack + getAttackCapacityBonus() + getDestructionEnhancementAttackBonus()
                 + getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus()
                 + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        base = getFireWyrmFlameWrapAttackBonus(base);
        if (hasTitle("Ruler of Wrath")) base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Greed")) base += Math.round(base * 10 / 100f);
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        cachedMaxStatAttackTick = tick;
        cachedMaxStatAttack = base;
        return base;
    }
    public int getRawAttack() { return attack; }
    // Vampires suffer a 20% stat penalty unless they are the Progenitor, have stockpiled human blood,
    // or drank human blood within the last 1200 ticks. Server side only.
    private double getBlightBloodMultiplier() {
        if (player == null || player.m_9236_().f_46443_) return 1.0;
        SkillInstance vampireInst = getSkillInstance("vampire");
        if (vampireInst == null) return 1.0;
        if (hasTitle("Progenitor")) return 1.0;
        if (getHumanBloodStockpile() > 0) return 1.0;
        // Never drank human blood
        if (getLastHumanBloodDrinkTick() == Integer.MIN_VALUE) return 0.8;
        int ticksSinceLast = player.f_19797_ - getLastHumanBloodDrinkTick();
        // 1200 ticks is one minute at 20 ticks per second.
        if (ticksSinceLast < 1200) return 1.0;
        return 0.8;
    }
    private int applyBlightBloodToStat(int baseStat) {
        double multiplier = getBlightBloodMultiplier();
        // The result is truncated, e.g. 99 * 0.8 = 79.2 becomes 79.
        return (int)(baseStat * multiplier);
    }
    // Attack bonus from the highest capacity skill (Fortitude > Herculean Strength > Strength)
    private int getAttackCapacityBonus() {
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) return FortitudeSkill.getAttackPlusCorrection(fort.getLevel());
        SkillInstance hercStr = getSkillInstance("herculean_strength");
        if (hercStr != null && hercStr.isEnabled()) return HerculeanStrengthSkill.getAttackPlusCorrection(hercStr.getLevel());
        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) return StrengthSkill.getAttackPlusCorrection(str.getLevel());
        return 0;
    }
    public int getDestructionEnhancementAttackBonus() {
        return EnhancementSkills.getDestructionAttackBonus(this);
    }
    /** Awards attack capacity skill exp for dealt damage and tracks KumoPhysDmgDealt / KumoMeleeAttacks. */
    public void awardAttackCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (damage <= 0) return;
        int totalInt = getPDataInt("KumoPhysDmgDealt", 0);
        // Each hit adds at least 1 to the total, e.g. 0.2 damage counts as 1.
        int newTotal = totalInt + (int) Math.ceil(damage);
        setPDataInt("KumoPhysDmgDealt", newTotal);
        int hitCount = getPDataInt("KumoMeleeAttacks", 0) + 1;
        setPDataInt("KumoMeleeAttacks", hitCount);
        // Hit is offered at 100 melee attacks. Strength is offered at 2000 total physical damage.
        // Both counters keep growing after the skill is granted.
        if (!hasSkill("hit")) tryGrantNaturalSkill("hit", 100, hitCount);
        // Strength is only granted naturally if no higher attack capacity skill is owned
        if (!hasSkill("herculean_strength") && !hasSkill("fortitude")) {
            tryGrantNaturalSkill("strength", 2000, newTotal);
        }
        SkillInstance hitInst = getSkillInstance("hit");
        if (hitInst != null && hitInst.isEnabled()) {
            HitSkill.awardDamageExp(this, hitInst, damage);
        }
        // Priority: Fortitude > Herculean Strength > Strength
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) {
            FortitudeSkill.awardDamageExp(player, fort, damage);
            return;
        }
        SkillInstance herc = getSkillInstance("herculean_strength");
        if (herc != null && herc.isEnabled()) {
            HerculeanStrengthSkill.awardDamageExp(player, herc, damage);
            return;
        }
        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) {
            StrengthSkill.awardDamageExp(player, str, damage);
        }
    }
    public void awardAttackCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) {
            FortitudeSkill.awardCombatGrowthExp(player, fort);
            return;
        }
        SkillInstance herc = getSkillInstance("herculean_strength");
        if (herc != null && herc.isEnabled()) {
            HerculeanStrengthSkill.awardCombatGrowthExp(player, herc);
            return;
        }
        SkillInstance str = getSkillInstance("strength");
        if (str != null && str.isEnabled()) {
            StrengthSkill.awardCombatGrowthExp(player, str);
        }
    }
    public void applyAttackGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Strength has no growth correction here. Only Fortitude or Herculean Strength adds to the
        // stored attack.
        int bonus = 0;
        SkillInstance fort = getSkillInstance("fortitude");
        if (fort != null && fort.isEnabled()) bonus = FortitudeSkill.getGrowthCorrection(fort.getLevel());
        else {
            SkillInstance herc = getSkillInstance("herculean_strength");
            if (herc != null && herc.isEnabled()) {
                bonus = HerculeanStrengthSkill.getGrowthCorrection(herc.getLevel());
            }
        }
        // This writes the base attack directly without resetting the caches. The new value shows
        // from the next tick on.
        if (bonus > 0) { attack += bonus; addAttackGrowthBonus(bonus); }
    }
    /**
     * Both attack caches are reset, so the new base is seen in the same tick.
     */
    public void setAttack(int baseAttack) { attack = baseAttack; cachedAttackTick = -1; cachedMaxStatAttackTick = -1; }
    // ===== Defense =====
    public int getDefense() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedDefenseTick) return cachedDefense;
        int base = defense + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getWyrmBarrierBonus();
        base = getEarthWyrmTerraWrapDefenseBonus(base);
        base = getFireWyrmFlameWrapDefenseBonus(base);
        // These stat bonuses are added after the wrap calls, so those calls see only the base,
        // capacity and armor part.
        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        base = Math.max(base, heroBoostDefense);
        // Anger
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Ruler titles: +10% each
        int titleBonus = 0;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Perseverance")) titleBonus += 10;
        // Unlike attack, the defense titles are summed and applied once. With both titles, 100 ->
        // 120, not 121.
        if (titleBonus > 0) base += Math.round(base * titleBonus / 100f);
        // Rage
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        int withTeamBoost = applyTeamBoost(base);
        int finalDefense = FearStatCalculator.applyFearToStat(player, withTeamBoost);
        finalDefense = applyBlightBloodToStat(finalDefense);
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            finalDefense *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) finalDefense = Math.round(finalDefense * glitchMod);
        // Cap.
        finalDefense = Math.min(finalDefense, 99999);
        cachedDefenseTick = tick;
        cachedDefense = finalDefense;
        return finalDefense;
    }
    public int getMaxDefense() {
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMaxStatDefenseTick) return cachedMaxStatDefense;
        // Same pipeline as getDefense, but without the heroBoostDefense floor, team boost, fear or
        // blight blood.
        int base = defense + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getWyrmBarrierBonus();
        base = getEarthWyrmTerraWrapDefenseBonus(base);
        base = getFireWyrmFlameWrapDefenseBonus(base);
        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() + getMentalWarfareStatBonus() + getBattleDivinityStatBonus() + getDemonLordStatBonus() + getHeroStatBonus() + getWyrmPowerStatBonus() + getDragonPowerStatBonus();
        SkillInstance angerInst = getSkillInstance("anger");
        if (angerInst != null && angerInst.isEnabled()) {
            int boost = (int)(base * AngerSkill.getStatBoostPercent(angerInst.getLevel()) / 100f);
            int cap = AngerSkill.getCapValue(angerInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        int titleBonus = 0;
        if (hasTitle("Ruler of Temperance")) titleBonus += 10;
        if (hasTitle("Ruler of Perseverance")) titleBonus += 10;
        if (titleBonus > 0) base += Math.round(base * titleBonus / 100f);
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }
        // Wrath: x10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99999);
        cachedMaxStatDefenseTick = tick;
        cachedMaxStatDefense = base;
        return base;
    }
    // Defense bonus from the highest armor skill (heavy > hard > shell)
    private int getShellArmorBonus() {
        SkillInstance heavy = getSkillInstance("heavy_armor");
        if (heavy != null && heavy.isEnabled()) return HeavyArmorSkill.getDefensePlusCorrection(heavy.getLevel());
        SkillInstance hard = getSkillInstance("hard_armor");
        if (hard != null && hard.isEnabled()) return HardArmorSkill.getDefensePlusCorrection(hard.getLevel());
        SkillInstance shell = getSkillInstance("shell");
        if (shell != null && shell.isEnabled()) return ShellSkill.getDefensePlusCorrection(shell.getLevel());
        return 0;
    }
    private int getOreBodyDefenseBonus() {
        return OreBodySkill.getActiveOreBodyDefenseBonus(player);
    }
    private int getDragonScalesBonus() {
        return DragonScalesSkill.getActiveDragonScalesBonus(player);
    }
    private int getWyrmBarrierBonus() {
        return WyrmBarrierSkill.getActiveWyrmBarrierBonus(player);
    }
    public int getRawDefense() { return defense; }
    // Defense bonus from the highest capacity skill (Stronghold > Sturdy > Solidity)
    private int getDefenseCapacityBonus() {
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) return StrongholdSkill.getDefensePlusCorrection(sh.getLevel());
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) return SturdySkill.getDefensePlusCorrection(sturdy.getLevel());
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) return SoliditySkill.getDefensePlusCorrection(sol.getLevel());
        return 0;
    }

    public void awardDefenseCapacityDamageExp(float damage) {
        // Nothing is recorded when there is no player, when player.m_9236_().f_46443_ is set, or
        // when damage is zero or negative.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // 累積被物理ダメージを集計
        int physicalDamageTakenTotal = getPDataInt("KumoPhysDmgTaken", 0) + (int) Math.ceil(damage);
        setPDataInt("KumoPhysDmgTaken", physicalDamageTakenTotal);
        // 2,000以上蓄積 + sturdy/stronghold未習得 → solidity自然習得チェック
        if (!hasSkill("sturdy") && !hasSkill("stronghold")) {
            // hasSkill counts owned skills even when they are disabled, so a disabled sturdy or
            // stronghold still blocks this grant. The running total is rechecked on every hit.
            tryGrantNaturalSkill("solidity", 2000, physicalDamageTakenTotal);
        }
        // 防御キャパシティ系スキルの被ダメージ訓練
        // 優先順位: stronghold > sturdy > solidity（有効な上位スキルがあれば下位の経験値を付与しない）
        SkillInstance sh = getSkillInstance("stronghold");
        // The early returns give experience to exactly one skill. A higher skill that is owned but
        // disabled falls through to the next one.
        if (sh != null && sh.isEnabled()) {
            StrongholdSkill.awardDamageExp(player, sh, damage);
            return;
        }
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) {
            SturdySkill.awardDamageExp(player, sturdy, damage);
            return;
        }
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) {
            SoliditySkill.awardDamageExp(player, sol, damage);
        }
    }

    /**
     * This uses the same stronghold > sturdy > solidity chain as damage experience, with one
     * recipient at most.
     */
    public void awardDefenseCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) {
            StrongholdSkill.awardCombatGrowthExp(player, sh);
            return;
        }
        SkillInstance sturdy = getSkillInstance("sturdy");
        if (sturdy != null && sturdy.isEnabled()) {
            SturdySkill.awardCombatGrowthExp(player, sturdy);
            return;
        }
        SkillInstance sol = getSkillInstance("solidity");
        if (sol != null && sol.isEnabled()) {
            SoliditySkill.awardCombatGrowthExp(player, sol);
        }
    }

    /**
     * Only stronghold and sturdy supply a growth correction; solidity gives none. A zero or
     * negative bonus leaves defense unchanged.
     */
    public void applyDefenseGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance sh = getSkillInstance("stronghold");
        if (sh != null && sh.isEnabled()) {
            bonus = StrongholdSkill.getGrowthCorrection(sh.getLevel());
        } else {
            SkillInstance sturdy = getSkillInstance("sturdy");
            if (sturdy != null && sturdy.isEnabled()) {
                bonus = SturdySkill.getGrowthCorrection(sturdy.getLevel());
            }
        }
        if (bonus > 0) { defense += bonus; addDefenseGrowthBonus(bonus); }
    }

    /**
     * Setting a tick to -1 makes the next getter call recompute, even within the same tick, as
     * long as the player's tick differs from -1.
     */
    public void setDefense(int defense) {
        this.defense = defense;
        // キャッシュ無効化
        cachedDefenseTick = -1;
        cachedMaxStatDefenseTick = -1;
    }

    /**
     * The order is capacity bonus, title percent, flat stat bonuses, hero floor, Rage, team boost,
     * fear, Blight Blood, Wrath, glitch, then the 99999 cap. Reordering changes results, because
     * each percent step scales everything before it.
     */
    public int getMagic() {
        // パフォーマンス最適化: 同一tick内での再計算を防止
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedMagicTick) return cachedMagic;

        int base = magic + getMagicCapacityBonus();

        // 称号ボーナス: 各+10%（合算して一度に適用）
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            // Titles are summed and applied once. For example, base 200 with Pride and Wisdom
            // gives +20%, which is Math.round(40) = 40, so the result is 240.
            base += Math.round(base * titleBonus / 100f);
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // The hero floor is applied before Rage, so Rage scales the floored value.
        base = Math.max(base, heroBoostMagic);

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // The boost is truncated toward zero and then capped. For example, base 500 at 20%
            // gives 100, reduced to the cap if the cap is lower.
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // チームブースト → 恐怖補正
        int fearFinal = applyTeamBoost(base);
        // Fear receives the value after the team boost, not the raw base.
        fearFinal = FearStatCalculator.applyFearToStat(player, fearFinal);

        fearFinal = applyBlightBloodToStat(fearFinal);

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            // Wrath multiplies before the glitch modifier and the cap. For example, 12000 becomes
            // 120000, which the cap then cuts to 99999.
            fearFinal *= 10;
        }

        float glitchMod = getGlitchModifier();
        // Rounding is skipped when the modifier is exactly 1.0, so the value passes through
        // untouched.
        if (glitchMod != 1.0f) fearFinal = Math.round(fearFinal * glitchMod);
        fearFinal = Math.min(fearFinal, 99999);

        // The cache holds the final capped value, so later calls in the same tick skip every step
        // above.
        cachedMagicTick = tick;
        cachedMagic = fearFinal;
        return fearFinal;
    }

    /**
     * 最大ステータス計算: キャッシュ、英雄ブースト、チームブースト、恐怖補正、Blight Bloodを適用しない。
     */
    public int getMaxMagic() {
        // Here Rage scales the value before the flat stat bonuses are added, so those bonuses are
        // not scaled by Rage. This method has no cache and reruns every lookup on each call.
        int base = magic + getMagicCapacityBonus();

        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        return Math.min(base, 99999);
    }

    public int getRawMagic() {
        return magic;
    }

    // 魔力キャパシティ補正: celestial_power > deva > monk > technique_user の優先順で最初に有効なもの
    private int getMagicCapacityBonus() {
        // Only the first enabled skill contributes; bonuses from lower skills never stack with it.
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            return CelestialPowerSkill.getMagicPlusCorrection(celestial.getLevel());
        }
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) {
            return DevaSkill.getMagicPlusCorrection(deva.getLevel());
        }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) {
            return MonkSkill.getMagicPlusCorrection(monk.getLevel());
        }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) {
            return TechniqueUserSkill.getMagicPlusCorrection(tu.getLevel());
        }
        return 0;
    }

    /**
     * 魔法キャパシティ系スキルのダメージ経験値を付与。
     * 優先順位: deva > monk > technique_user（有効な上位スキルがあれば下位の経験値を付与しない）
     */
    public void awardMagicCapacityDamageExp(float damage) {
        // The guard and the ceil rounding match the physical-damage version: 0.2 damage adds 1 to
        // the total.
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // 累積与魔法ダメージを集計
        // 2,000以上蓄積 + monk/deva/celestial_power未習得 → technique_user自然習得チェック
        int magicDamageDealtTotal = getPDataInt("KumoMagicDmgDealt", 0) + (int) Math.ceil(damage);
        setPDataInt("KumoMagicDmgDealt", magicDamageDealtTotal);
        // Owning celestial_power blocks the technique_user grant, even though celestial_power has
        // no branch in the experience chain below.
        if (!hasSkill("monk") && !hasSkill("deva") && !hasSkill("celestial_power")) {
            tryGrantNaturalSkill("technique_user", 2000, magicDamageDealtTotal);
        }
        // 優先順位: deva > monk > technique_user
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) {
            DevaSkill.awardDamageExp(player, deva, damage);
            return;
        }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) {
            MonkSkill.awardDamageExp(player, monk, damage);
            return;
        }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) {
            TechniqueUserSkill.awardDamageExp(player, tu, damage);
        }
    }

    public void awardMagicCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance deva = getSkillInstance("deva");
        if (deva != null && deva.isEnabled()) {
            DevaSkill.awardCombatGrowthExp(player, deva);
            return;
        }
        SkillInstance monk = getSkillInstance("monk");
        if (monk != null && monk.isEnabled()) {
            MonkSkill.awardCombatGrowthExp(player, monk);
            return;
        }
        SkillInstance tu = getSkillInstance("technique_user");
        if (tu != null && tu.isEnabled()) {
            TechniqueUserSkill.awardCombatGrowthExp(player, tu);
        }
    }

    /**
     * technique_user supplies no growth correction; only celestial_power, deva and monk do.
     */
    public void applyMagicGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Celestial Power > Deva > Monk の成長補正（加算的補正）
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance deva = getSkillInstance("deva");
            if (deva != null && deva.isEnabled()) {
                bonus = DevaSkill.getGrowthCorrection(deva.getLevel());
            } else {
                SkillInstance monk = getSkillInstance("monk");
                if (monk != null && monk.isEnabled()) {
                    bonus = MonkSkill.getGrowthCorrection(monk.getLevel());
                }
            }
        }
        // MagicDivinity: 成長補正に倍率を適用
        SkillInstance divinity = getSkillInstance("magic_divinity");
        if (divinity != null && divinity.isEnabled() && bonus > 0) {
            // The multiplier is applied only to a positive bonus and is truncated. For example, a
            // bonus of 5 with a 0.5 growth multiplier gives (int)(5 × 1.5) = 7.
            float multiplier = 1f + getMagicDivinityGrowthMultiplier();
            if (multiplier > 1f) {
                bonus = (int)(bonus * multiplier);
            }
        }
        if (bonus > 0) { magic += bonus; addMagicGrowthBonus(bonus); }
    }

    public void setMagic(int magic) {
        this.magic = magic;
        // キャッシュ無効化
        cachedMagicTick = -1;
        cachedMaxStatMagicTick = -1;
    }

    public int getResistance() {
        // パフォーマンス最適化: 同一tick内での再計算を防止
        int tick = (player != null) ? player.f_19797_ : -1;
        if (tick == cachedResistanceTick) return cachedResistance;

        // The flat capacity, dragon scales and wyrm barrier bonuses come first, so the terra wrap
        // and title percentages scale them.
        int base = resistance + getResistanceCapacityBonus()
                + getDragonScalesBonus() + getWyrmBarrierBonus();

        // This takes the whole running value and returns a new one rather than returning an
        // addend.
        base = getEarthWyrmTerraWrapResistBonus(base);

        // 称号ボーナス: 各+10%（合算して一度に適用）
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Temperance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Perseverance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Diligence")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            // Five titles can apply here, for up to +50%. For example, base 150 with all five
            // gives +75, so the result is 225.
            base += Math.round(base * titleBonus / 100f);
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        base = Math.max(base, heroBoostResistance);

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        // チームブースト → 恐怖補正
        int fearFinal = applyTeamBoost(base);
        fearFinal = FearStatCalculator.applyFearToStat(player, fearFinal);

        fearFinal = applyBlightBloodToStat(fearFinal);

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            fearFinal *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) fearFinal = Math.round(fearFinal * glitchMod);
        fearFinal = Math.min(fearFinal, 99999);

        cachedResistanceTick = tick;
        cachedResistance = fearFinal;
        return fearFinal;
    }

    /**
     * 最大ステータス計算: キャッシュ、英雄ブースト、チームブースト、恐怖補正、Blight Bloodを適用しない。
     */
    public int getMaxResistance() {
        int base = resistance + getResistanceCapacityBonus()
                + getDragonScalesBonus() + getWyrmBarrierBonus();
        base = getEarthWyrmTerraWrapResistBonus(base);
        int titleBonus = 0;
        if (hasTitle("Ruler of Pride")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Wisdom")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Temperance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Perseverance")) {
            titleBonus += 10;
        }
        if (hasTitle("Ruler of Diligence")) {
            titleBonus += 10;
        }
        if (titleBonus > 0) {
            base += Math.round(base * titleBonus / 100f);
        }

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(base * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            base += boost;
        }

        base += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            base *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        return Math.min(base, 99999);
    }

    public int getRawResistance() {
        return resistance;
    }

    // 抵抗キャパシティ補正: celestial_power > sanctum > talisman > protection の優先順で最初に有効なもの
    private int getResistanceCapacityBonus() {
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            return CelestialPowerSkill.getResistancePlusCorrection(celestial.getLevel());
        }
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) {
            return SanctumSkill.getResistancePlusCorrection(sanctum.getLevel());
        }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) {
            return TalismanSkill.getResistancePlusCorrection(talisman.getLevel());
        }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) {
            return ProtectionSkill.getResistancePlusCorrection(prot.getLevel());
        }
        return 0;
    }

    /**
     * 抵抗キャパシティ系スキルの被ダメージトレーニング経験値を付与。
     * 優先順位: sanctum > talisman > protection（有効な上位スキルがあれば下位の経験値を付与しない）
     */
    public void awardResistanceCapacityDamageExp(float damage) {
        if (player == null || player.m_9236_().f_46443_ || damage <= 0) return;
        // 累積被魔法ダメージを集計
        int magicDamageTakenTotal = getPDataInt("KumoMagicDmgTaken", 0) + (int) Math.ceil(damage);
        setPDataInt("KumoMagicDmgTaken", magicDamageTakenTotal);
        // 2,000以上蓄積 + talisman/sanctum/celestial_power未習得 → protection自然習得チェック
        if (!hasSkill("talisman") && !hasSkill("sanctum") && !hasSkill("celestial_power")) {
            tryGrantNaturalSkill("protection", 2000, magicDamageTakenTotal);
        }
        // 優先順位: sanctum > talisman > protection
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) {
            SanctumSkill.awardDamageExp(player, sanctum, damage);
            return;
        }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) {
            TalismanSkill.awardDamageExp(player, talisman, damage);
            return;
        }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) {
            ProtectionSkill.awardDamageExp(player, prot, damage);
        }
    }

    public void awardResistanceCapacityCombatGrowthExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance sanctum = getSkillInstance("sanctum");
        if (sanctum != null && sanctum.isEnabled()) {
            SanctumSkill.awardCombatGrowthExp(player, sanctum);
            return;
        }
        SkillInstance talisman = getSkillInstance("talisman");
        if (talisman != null && talisman.isEnabled()) {
            TalismanSkill.awardCombatGrowthExp(player, talisman);
            return;
        }
        SkillInstance prot = getSkillInstance("protection");
        if (prot != null && prot.isEnabled()) {
            ProtectionSkill.awardCombatGrowthExp(player, prot);
        }
    }

    public void applyResistanceGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Celestial Power > Sanctum > Talisman の成長補正（加算的補正）
        int bonus = 0;
        SkillInstance celestial = getSkillInstance("celestial_power");
        if (celestial != null && celestial.isEnabled()) {
            bonus = CelestialPowerSkill.getGrowthCorrection(celestial.getLevel());
        } else {
            SkillInstance sanctum = getSkillInstance("sanctum");
            if (sanctum != null && sanctum.isEnabled()) {
                bonus = SanctumSkill.getGrowthCorrection(sanctum.getLevel());
            } else {
                SkillInstance talisman = getSkillInstance("talisman");
                if (talisman != null && talisman.isEnabled()) {
                    bonus = TalismanSkill.getGrowthCorrection(talisman.getLevel());
                }
            }
        }
        if (bonus > 0) { resistance += bonus; addResistanceGrowthBonus(bonus); }
    }

    public void setResistance(int resistance) {
        this.resistance = resistance;
        // キャッシュ無効化
        cachedResistanceTick = -1;
        cachedMaxStatResistanceTick = -1;
    }

    // Speed getter (raw, without skill bonuses)
    public int getRawSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        // キャッシュ無効化
        cachedSpeedTick = -1;
        cachedMaxStatSpeedTick = -1;
    }

    // Speed (with Running, Acceleration, Skanda, Wyrm bonuses and modifiers)
    public int getSpeed() {
        int baseSpeed = getRawSpeed();

        // Running skill: +1/level
        SkillInstance running = getSkillInstance("running");
        if (running != null && running.isEnabled()) {
            // For example, running level 5 adds 5.
            baseSpeed += running.getLevel();
        }

        // Acceleration skill: +10/level
        SkillInstance accel = getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) {
            // For example, acceleration level 2 adds 20, and skanda level 1 below adds 100.
            baseSpeed += accel.getLevel() * 10;
        }

        // Skanda skill: +100/level
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) {
            baseSpeed += skanda.getLevel() * 100;
        }

        // Earth Wyrm speed bonus
        baseSpeed = getEarthWyrmSpeedBonus(baseSpeed);

        // Fire Wyrm heat wrap speed bonus
        baseSpeed = getFireWyrmHeatWrapSpeedBonus(baseSpeed);

        // Ruler of Wrath: +10% speed (status title)
        if (hasTitle("Ruler of Wrath")) {
            // For example, speed 250 gains Math.round(25.0) = 25, giving 275. The Earth and Fire
            // Wyrm results are included in the value that gets scaled.
            baseSpeed += Math.round(baseSpeed * 10 / 100f);
        }

        baseSpeed += getMagicWarfareStatBonus() + getMagicDivinityStatBonus() +
                getMentalWarfareStatBonus() + getBattleDivinityStatBonus() +
                getDemonLordStatBonus() + getHeroStatBonus() +
                getWyrmPowerStatBonus() + getDragonPowerStatBonus();

        baseSpeed = Math.max(baseSpeed, heroBoostSpeed);

        // Rage: レベルに応じた割合ブースト（上限あり）
        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            int boost = (int)(baseSpeed * RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            baseSpeed += boost;
        }

        // チームブースト → 恐怖補正
        int fearFinal = applyTeamBoost(baseSpeed);
        fearFinal = FearStatCalculator.applyFearToStat(player, fearFinal);

        fearFinal = applyBlightBloodToStat(fearFinal);

        // 憤怒スキル: ステータス×10
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) {
            fearFinal *= 10;
        }

        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) fearFinal = Math.round(fearFinal * glitchMod);

        // 人間・吸血鬼: 超過SP分だけ速度を減算（最低1）
        if (excessSPYellow > 0 && (isHumanRace() || isVampireRace())) {
            fearFinal = Math.max(1, fearFinal - excessSPYellow);
        }

        // The cap comes after the penalty, so a value above 99999 is first reduced and then
        // capped.
        fearFinal = Math.min(fearFinal, 99999);

        return fearFinal;
    }

    /**
     * The order of bonuses changes the result. Flat skill bonuses come first, then the wyrm
     * adjustments, the percentage title, flat stat bonuses, rage, then the ×10 of wrath, and the
     * 99,999 clamp last.
     */
    public int getMaxSpeed() {
        int tick = player != null ? player.f_19797_ : -1;
        // The cache is keyed on player.f_19797_, so each key value computes this only once.
        if (tick == cachedMaxStatSpeedTick) return cachedMaxStatSpeed;

        int baseSpeed = getRawSpeed();
        SkillInstance running = getSkillInstance("running");
        if (running != null && running.isEnabled()) baseSpeed += running.getLevel();
        SkillInstance accel = getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) baseSpeed += accel.getLevel() * 10;
        SkillInstance skanda = getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) baseSpeed += skanda.getLevel() * 100;

        baseSpeed = getEarthWyrmSpeedBonus(baseSpeed);
        baseSpeed = getFireWyrmHeatWrapSpeedBonus(baseSpeed);

        // Integer multiply, then float divide and round. For example 155 → 1550 / 100f = 15.5 →
        // 16, giving 171.
        if (hasTitle("Ruler of Wrath"))
            baseSpeed += Math.round(baseSpeed * 10 / 100f);

        baseSpeed += getMagicWarfareStatBonus()
                + getMagicDivinityStatBonus()
                + getMentalWarfareStatBonus()
                + getBattleDivinityStatBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus()
                + getWyrmPowerStatBonus()
                + getDragonPowerStatBonus();

        SkillInstance rageInst = getSkillInstance("rage");
        if (rageInst != null && rageInst.isEnabled()) {
            // Rage scales the sum built so far, so every earlier bonus raises it, but the added
            // amount never exceeds the level cap.
            int boost = (int) (baseSpeed * com.aldeto.mod.core.skill.impl.other.RageSkill.getStatBoostPercent(rageInst.getLevel()) / 100f);
            int cap = com.aldeto.mod.core.skill.impl.other.RageSkill.getCapValue(rageInst.getLevel());
            boost = Math.min(boost, cap);
            baseSpeed += boost;
        }

        SkillInstance wrathInst = getSkillInstance("wrath");
        // Wrath multiplies after rage, so the clamp below often decides the result. For example
        // 12,000 × 10 = 120,000 becomes 99,999.
        if (wrathInst != null && wrathInst.isEnabled()) baseSpeed *= 10;
        baseSpeed = Math.min(baseSpeed, 99_999);
        cachedMaxStatSpeedTick = tick;
        cachedMaxStatSpeed = baseSpeed;
        return baseSpeed;
    }

    public boolean isHealingFromSkill() { return healingFromSkill; }

    public void setHealingFromSkill(boolean v) { healingFromSkill = v; }

    public int getHpHealedTotal() { return getPDataInt("KumoHpHealed", 0); }

    /**
     * Skill-driven healing is excluded, and so is any non-positive amount. Fractions round up, so
     * 0.2 HP adds 1.
     */
    public void addHpHealedTotal(float amount) {
        if (healingFromSkill || amount <= 0f) return;
        int hpHealedTotal = getPDataInt("KumoHpHealed", 0) + (int)Math.ceil(amount);
        setPDataInt("KumoHpHealed", hpHealedTotal);

        // The total is still recorded when a higher recovery skill is held; only the grant attempt
        // is skipped.
        if (hasSkill("hp_rapid_recovery") || hasSkill("hp_ultra_fast_recovery")) return;
        tryGrantNaturalSkill("hp_auto_recovery", 200, hpHealedTotal);
    }

    public int getBlocksMovedCount() { return getPDataInt("KumoBlocksMoved", 0); }

    /**
     * Position tracking is kept here. Only the swim anchor is cleared, and resetPositionTracking
     * handles the move anchor.
     */
    public void resetMovementCounters() {
        setPDataInt("KumoBlocksMoved", 0);
        setPDataInt("KumoBlocksExp", 0);
        setPDataInt("KumoSwimDist", 0);
        lastSwimX = Double.NaN;
    }

    public void resetPositionTracking() { lastMoveX = Double.NaN; lastMoveZ = Double.NaN; }

    public void incrementThrowableThrowCount() {
        int throwableThrowCount = getPDataInt("KumoThrowCount", 0) + 1;
        setPDataInt("KumoThrowCount", throwableThrowCount);

        if (hasSkill("throw")) return;
        tryGrantNaturalSkill("throw", 100, throwableThrowCount);
    }

    public void incrementRottenFoodConsumedCount() {
        int rottenFoodConsumedCount = getPDataInt("KumoRottenFood", 0) + 1;
        setPDataInt("KumoRottenFood", rottenFoodConsumedCount);
        tryGrantNaturalSkill("taste_enhancement", 100, rottenFoodConsumedCount);
    }

    /**
     * This runs on every low-HP hit. The counter rises only once per dip, and skill experience is
     * given on every hit.
     */
    public void onLowHPTakeDamage(float currentHPRatio) {
        if (player == null || player.m_9236_().f_46443_) return;

        // The latch re-arms only when tickPainResistanceHPTracking sees the ratio above 0.30. It
        // starts true and is transient, so it is not saved.
        if (wasAbovePainThreshold) {
            wasAbovePainThreshold = false;
            int painResistanceLowHPCount = getPDataInt("KumoPainLowHP", 0) + 1;
            setPDataInt("KumoPainLowHP", painResistanceLowHPCount);
            tryGrantNaturalSkill("pain_resistance", 15, painResistanceLowHPCount);
        }

        if (!hasSkill("pain_nullification")) {
            SkillInstance superRes = getSkillInstance("pain_super_resistance");
            SkillInstance res      = getSkillInstance("pain_resistance");
            // The super variant is chosen whenever present. If it is disabled, nothing is awarded
            // and there is no fallback to the base skill.
            SkillInstance target   = superRes != null ? superRes : res;
            if (target != null && target.isEnabled()) {
                float baseGain     = 2.0f;
                // Experience shrinks with level but is never below 1. Level 1 gives 2/1.0 = 2,
                // level 3 gives 2/1.3 ≈ 1.54 → 2, and level 5 gives 2/1.6 = 1.25 → 1.
                float levelPenalty = 1.0f + (target.getLevel() - 1) * 0.15f;
                int exp = Math.max(1, Math.round(baseGain / levelPenalty));
                target.addExperience(exp, player);
            }
        }
    }

    public void tickPainResistanceHPTracking(float currentHPRatio) {
        if (currentHPRatio > 0.30f) wasAbovePainThreshold = true;
    }

    public int getPainResistanceLowHPCount() { return getPDataInt("KumoPainLowHP", 0); }

    public void setPainResistanceLowHPCount(int count) { setPDataInt("KumoPainLowHP", count); }

    public int getToxicFoodConsumedCount() { return getPDataInt("KumoToxicFood", 0); }

    public void incrementToxicFoodConsumedCount() {
        int toxicFoodConsumedCount = getPDataInt("KumoToxicFood", 0) + 1;
        setPDataInt("KumoToxicFood", toxicFoodConsumedCount);

        checkAcquirableTitles();
    }

    /**
     * Drops one per call and stops at zero.
     */
    public void tickToxicFoodDecay() {
        int toxicFoodConsumedCount = getPDataInt("KumoToxicFood", 0);
        if (toxicFoodConsumedCount <= 0) return;
        setPDataInt("KumoToxicFood", Math.max(0, toxicFoodConsumedCount - 1));
    }

    public int getThrowableThrowCount() { return getPDataInt("KumoThrowCount", 0); }

    public void addSwimDistance(int distance) {
        if (distance <= 0) return;
        int swimDistance = getPDataInt("KumoSwimDist", 0) + distance;
        setPDataInt("KumoSwimDist", swimDistance);

        if (hasSkill("swim") || hasSkill("high_speed_swimming")) return;
        tryGrantNaturalSkill("swim", 100, swimDistance);
    }

    public int getSwimDistance() { return getPDataInt("KumoSwimDist", 0); }

    public int getBlocksExpConsumed() { return getPDataInt("KumoBlocksExp", 0); }

    public void setBlocksExpConsumed(int v) { setPDataInt("KumoBlocksExp", v); }

    /**
     * Horizontal distance only; vertical motion never counts. Returns early when player is null or
     * player.m_9236_().f_46443_ is set.
     */
    private void trackMovement() {
        if (player == null || player.m_9236_().f_46443_) return;
        var currentDimension = player.m_9236_().m_46472_();
        // A dimension change drops the saved position, so a portal jump is never counted as
        // distance.
        if (lastDimension != null && !lastDimension.equals(currentDimension)) {
            // Dimension changed: restart position tracking
            lastMoveX = Double.NaN;
            lastMoveZ = Double.NaN;
            lastDimension = currentDimension;
            return;
        }
        if (lastDimension == null) lastDimension = currentDimension;

        double px = player.m_20185_();
        double pz = player.m_20189_();

        // The first sample after a reset only seeds the position.
        if (Double.isNaN(lastMoveX)) {
            lastMoveX = px;
            lastMoveZ = pz;
            return;
        }

        double dx = px - lastMoveX;
        double dz = pz - lastMoveZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Steps of 0.5 or less keep the old anchor, so slow movement builds up until it passes
        // 0.5.
        if (dist > 0.5) {
            // Floor drops the fraction, and the anchor moves anyway. A 0.9 step adds 0, while a
            // 2.7 step adds 2.
            int blocksMovedCount = getPDataInt("KumoBlocksMoved", 0) + (int) Math.floor(dist);
            setPDataInt("KumoBlocksMoved", blocksMovedCount);

            if (!hasSkill("acceleration") && !hasSkill("skanda"))
                tryGrantNaturalSkill("running", 2000, blocksMovedCount);
        }
        lastMoveX = px;
        lastMoveZ = pz;
    }

    public float getPowerScale() {
        return getPDataFloat("KumoPowerScale", 100.0f);
    }

    public void setPowerScale(float scale) {
        // Stored within 0.01 to 100. A missing key reads back as 100.
        float clamped = Math.max(0.01f, Math.min(100.0f, scale));
        setPDataFloat("KumoPowerScale", clamped);
    }

    public float getSpeedScale() {
        return getPDataFloat("KumoSpeedScale", 100.0f);
    }

    public void setSpeedScale(float scale) {
        float clamped = Math.max(0.01f, Math.min(100.0f, scale));
        setPDataFloat("KumoSpeedScale", clamped);
    }

    public int getMaEnergy() {
        return getPDataInt("KumoMAEnergy", 0);
    }

    public void setMaEnergy(int maEnergy) {
        setPDataInt("KumoMAEnergy", maEnergy);
    }

    public int getLastSyncFoodLevel() { return lastSyncFoodLevel; }
    public void setLastSyncFoodLevel(int level) { lastSyncFoodLevel = level; }

    public float getCachedThreat() {
        // A negative value means not yet computed. With no player it stays -1, and every call
        // retries.
        if (cachedThreat < 0) recalculateThreat();
        return cachedThreat;
    }

    public void recalculateThreat() {
        if (player == null) return;
        cachedThreat = ExpManager.getThreat(player);
    }

    public int getMaxSPRed() {
        int tick = player != null ? player.f_19797_ : -1;
        if (tick == cachedMaxSPRedTick) return cachedMaxSPRed;
        int base = maxSPRed + getSpRedCapacityBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus()
                + getWyrmPowerStatBonus()
                + getDragonPowerStatBonus();
        // The two titles compound: 100 → 110 → 121.
        if (hasTitle("Ruler of Gluttony"))
            base += Math.round(base * 10 / 100f);
        if (hasTitle("Ruler of Diligence"))
            base += Math.round(base * 10 / 100f);
        // The hero boost acts as a floor after the titles, and the clamp still caps it at 99,999.
        base = Math.max(base, heroBoostSPRed);
        base = Math.min(base, 99_999);
        cachedMaxSPRedTick = tick;
        cachedMaxSPRed = base;
        return base;
    }

    public int getRawMaxSPRed() { return maxSPRed; }

    /**
     * Only the first enabled skill in fortune, endurance, persistent order contributes; the
     * bonuses are not summed.
     */
    private int getSpRedCapacityBonus() {
        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.FortuneSkill.getSpRedPlusCorrection(fort.getLevel());
        SkillInstance endur = getSkillInstance("endurance");
        if (endur != null && endur.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.getSpRedPlusCorrection(endur.getLevel());
        SkillInstance pers = getSkillInstance("persistent");
        if (pers != null && pers.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.PersistentSkill.getSpRedPlusCorrection(pers.getLevel());
        return 0;
    }

    /**
     * The consumed total grows even when no capacity skill is held. Experience goes only to the
     * first enabled skill in priority order.
     */
    public void awardSpRedCapacityConsumeExp(int spRedSpent) {
        if (player == null || player.m_9236_().f_46443_ || spRedSpent <= 0) return;
        int spRedConsumeTotal = getPDataInt("KumoSpRedConsume", 0) + spRedSpent;
        setPDataInt("KumoSpRedConsume", spRedConsumeTotal);

        // Persistent is granted only while neither higher skill is owned, whether enabled or not.
        if (!hasSkill("endurance") && !hasSkill("fortune"))
            tryGrantNaturalSkill("persistent", 2000, spRedConsumeTotal);

        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.FortuneSkill.awardConsumeExp(player, fort, spRedSpent); return; }
        SkillInstance endur = getSkillInstance("endurance");
        if (endur != null && endur.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.awardConsumeExp(player, endur, spRedSpent); return; }
        SkillInstance pers = getSkillInstance("persistent");
        if (pers != null && pers.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.PersistentSkill.awardConsumeExp(player, pers, spRedSpent); }
    }

    private void awardSpRedCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.FortuneSkill.awardGrowthCycleExp(player, fort); return; }
        SkillInstance endur = getSkillInstance("endurance");
        if (endur != null && endur.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.awardGrowthCycleExp(player, endur); return; }
        SkillInstance pers = getSkillInstance("persistent");
        if (pers != null && pers.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.PersistentSkill.awardGrowthCycleExp(player, pers); }
    }

    /**
     * Persistent gives no growth here. The bonus is added to the saved base maxSPRed, so each call
     * raises it for good.
     */
    public void applySpRedGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance fort = getSkillInstance("fortune");
        if (fort != null && fort.isEnabled()) {
            bonus = com.aldeto.mod.core.skill.impl.stat.FortuneSkill.getGrowthCorrection(fort.getLevel());
        } else {
            SkillInstance endur = getSkillInstance("endurance");
            if (endur != null && endur.isEnabled())
                bonus = com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.getGrowthCorrection(endur.getLevel());
        }
        if (bonus > 0) maxSPRed += bonus;
    }

    /**
     * The hero floor applies before the wrath ×10 and the glitch modifier, so both scale a boosted
     * value.
     */
    public int getMaxSPYellow() {
        int tick = player != null ? player.f_19797_ : -1;
        if (tick == cachedMaxSPYellowTick) return cachedMaxSPYellow;
        int base = maxSPYellow + getSpCapacityBonus()
                + getDemonLordStatBonus()
                + getHeroStatBonus()
                + getWyrmPowerStatBonus()
                + getDragonPowerStatBonus();
        base = Math.max(base, heroBoostSPYellow);
        SkillInstance wrathInst = getSkillInstance("wrath");
        if (wrathInst != null && wrathInst.isEnabled()) base *= 10;
        // Skipped at exactly 1.0 so the common case avoids rounding.
        float glitchMod = getGlitchModifier();
        if (glitchMod != 1.0f) base = Math.round(base * glitchMod);
        base = Math.min(base, 99_999);
        cachedMaxSPYellowTick = tick;
        cachedMaxSPYellow     = base;
        return base;
    }

    public int getRawMaxSPYellow() { return maxSPYellow; }

    /**
     * The same priority rule as the red bonus: ultimate_movement, then instant_body, then
     * instantaneous.
     */
    private int getSpCapacityBonus() {
        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.getSpPlusCorrection(ult.getLevel());
        SkillInstance body = getSkillInstance("instant_body");
        if (body != null && body.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.getSpPlusCorrection(body.getLevel());
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled())
            return com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.getSpPlusCorrection(inst.getLevel());
        return 0;
    }

    /**
     * The total always grows. Instantaneous is granted only without the two higher skills, and
     * experience goes to the first enabled skill only.
     */
    public void awardSpCapacityConsumeExp(int spSpent) {
        if (player == null || player.m_9236_().f_46443_ || spSpent <= 0) return;
        int spConsumeTotal = getPDataInt("KumoSpConsume", 0) + spSpent;
        setPDataInt("KumoSpConsume", spConsumeTotal);

        if (!hasSkill("instant_body") && !hasSkill("ultimate_movement"))
            tryGrantNaturalSkill("instantaneous", 2000, spConsumeTotal);

        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.awardConsumeExp(player, ult, spSpent); return; }
        SkillInstance body = getSkillInstance("instant_body");
        if (body != null && body.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.awardConsumeExp(player, body, spSpent); return; }
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.awardConsumeExp(player, inst, spSpent); }
    }

    private void awardSpCapacityGrowthCycleExp() {
        if (player == null || player.m_9236_().f_46443_) return;
        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.awardGrowthCycleExp(player, ult); return; }
        SkillInstance body = getSkillInstance("instant_body");
        if (body != null && body.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.awardGrowthCycleExp(player, body); return; }
        SkillInstance inst = getSkillInstance("instantaneous");
        if (inst != null && inst.isEnabled()) { com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.awardGrowthCycleExp(player, inst); }
    }

    /**
     * Instantaneous gives no growth here. The bonus is added to maxSPYellow permanently.
     */
    public void applySpGrowthCorrection() {
        if (player == null || player.m_9236_().f_46443_) return;
        int bonus = 0;
        SkillInstance ult = getSkillInstance("ultimate_movement");
        if (ult != null && ult.isEnabled()) {
            bonus = com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.getGrowthCorrection(ult.getLevel());
        } else {
            SkillInstance body = getSkillInstance("instant_body");
            if (body != null && body.isEnabled())
                bonus = com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.getGrowthCorrection(body.getLevel());
        }
        if (bonus > 0) maxSPYellow += bonus;
    }

    /**
     * A max of 0 or less yields 0 instead of dividing by it. Current values above max give results
     * over 1.
     */
    public float getYellowSPPercent() { int max = getMaxSPYellow(); return max > 0 ? (float) currentSPYellow / max : 0; }

    public float getRedSPPercent() { int max = getMaxSPRed(); return max > 0 ? (float) currentSPRed / max : 0; }

    public float getMPPercent() { int max = getMaxMP(); return max > 0 ? (float) currentMP / max : 0; }

    /**
     * Setting the tick stamps to -1 forces the next getter call to recompute. The cached values
     * stay in place until then.
     */
    private void clearAllStatCaches() {
        cachedMaxHPTick = cachedMaxMPTick = cachedMaxSPYellowTick = cachedMaxSPRedTick = -1;
        cachedAttackTick = cachedDefenseTick = cachedMagicTick = cachedResistanceTick = cachedSpeedTick = -1;
        cachedMaxStatHPTick = cachedMaxStatMPTick = cachedMaxStatSPYellowTick = cachedMaxStatSPRedTick = -1;
        cachedMaxStatAttackTick = cachedMaxStatDefenseTick = cachedMaxStatMagicTick = cachedMaxStatResistanceTick = cachedMaxStatSpeedTick = -1;
    }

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
        attackGrowthBonus = 0;
        defenseGrowthBonus = 0;
        magicGrowthBonus = 0;
        resistanceGrowthBonus = 0;
        speedGrowthBonus = 0;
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

    // ========================================================================
    //  스킬 메서드
    // ========================================================================

    public void addSkill(String skill, int level) {
        // Levels below 1 are raised to 1, so addSkill("x", 0) and addSkill("x", -3) both store
        // level 1.
        level = Math.max(1, level);
        // A skill already held only has its level raised, never lowered. That path fires no events
        // and leaves the snapshot alone, because the key set does not change.
        if (!skills.containsKey(skill)) {
            //  Pre-Hook
            Event preEvent = new KumoPreSkillAcquiredEvent(this.player, skill, level);

            // A listener cancelling the pre-event stops the grant before anything is stored, so no
            // removals, titles or post-event follow.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(preEvent)) {
                return;
            }

            skills.put(skill, new SkillInstance(skill, level, SkillManager.getType(skill)));
            // The new key must be in the map before the checks below, because the perception check
            // reads hasSkill for this very skill.
            markSkillSnapshotDirty();

            // Gaining this skill removes each listed lower skill the player holds. Skills not held
            // are skipped without a message.
            if ("celestial_power".equals(skill)) {
                removeLowerTierSkill("magic_mass", skill);
                removeLowerTierSkill("magic_hoard", skill);
                removeLowerTierSkill("ultimate_magic", skill);
                removeLowerTierSkill("technique_user", skill);
                removeLowerTierSkill("monk", skill);
                removeLowerTierSkill("deva", skill);
                removeLowerTierSkill("protection", skill);
                removeLowerTierSkill("talisman", skill);
                removeLowerTierSkill("sanctum", skill);
            }

            if ("height_of_occultism".equals(skill)) {
                removeLowerTierSkill("mp_recovery_speed", skill);
                removeLowerTierSkill("mp_rapid_recovery", skill);
                removeLowerTierSkill("mp_lessened_consumption", skill);
                removeLowerTierSkill("mp_minimized_consumption", skill);
            }

            // This may re-enter addSkill for "detection". That inner call runs its own title check
            // and post-event before this call reaches its own. It cannot loop, because "detection"
            // is not a perception skill.
            if (isPerceptionSkill(skill)) {
                checkAndGrantFreeDetection();
            }

            if ("wrath".equals(skill)) {
                // Scales by 1.5 and truncates toward zero, only on first gain. For example 7
                // becomes 10 (10.5 truncated), and 0 stays 0.
                currentDivinityField =(int)(currentDivinityField * 1.5f);
            }

            // Runs after the tier removals and any free detection grant, so it sees the skill set
            // as it stands after them.
            checkAcquirableTitles();

            // Post-Hook
            Event event = new KumoSkillAcquiredEvent(this.player, skill, level);
            // The post-event result is ignored. By now the skill is stored and cannot be vetoed.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        } else {
            SkillInstance existing = skills.get(skill);
            if (existing.getLevel() < level) {
                existing.setLevel(level);
            }
        }
    }

    /**
     * Returns null when a higher tier is already held, or when the skill ends up not stored. If
     * the skill was already held, it returns the existing instance.
     */
    public SkillInstance addSkillWithChainCheck(String skillId, int level) {
        if (hasHigherTierSkill(skillId)) return null;
        if (player instanceof ServerPlayer serverPlayer) {
            removeLowerChainSkills(skillId, serverPlayer);
        }
        addSkill(skillId, level);
        return getSkillInstance(skillId);
    }

    private boolean isPerceptionSkill(String skillId) {
        // This list has nine ids and includes "magic_power_perception", which
        // INTEGRATED_PERCEPTION_SKILLS leaves out.
        return skillId.equals("magic_power_perception")
                || skillId.equals("technique_perception")
                || skillId.equals("material_perception")
                || skillId.equals("presence_perception")
                || skillId.equals("danger_perception")
                || skillId.equals("motion_perception")
                || skillId.equals("heat_perception")
                || skillId.equals("reaction_perception")
                || skillId.equals("space_perception");
    }

    /**
     * These eight are folded into "detection". "magic_power_perception" is absent, so it is kept
     * after integration.
     */
    private static final String[] INTEGRATED_PERCEPTION_SKILLS = new String[] {
            "technique_perception",
            "material_perception",
            "presence_perception",
            "danger_perception",
            "motion_perception",
            "heat_perception",
            "reaction_perception",
            "space_perception"
    };

    /**
     * Grants "detection" only when it is missing, not banned, and all nine perception skills are
     * held.
     */
    private void checkAndGrantFreeDetection() {
        if (hasSkill("detection")) return;

        if (com.aldeto.mod.core.skill.SkillBanConfig.isSkillBanned("detection")) return;

        boolean hasAllPerceptions =
                hasSkill("magic_power_perception")
                        && hasSkill("technique_perception")
                        && hasSkill("material_perception")
                        && hasSkill("presence_perception")
                        && hasSkill("danger_perception")
                        && hasSkill("motion_perception")
                        && hasSkill("heat_perception")
                        && hasSkill("reaction_perception")
                        && hasSkill("space_perception");

        if (!hasAllPerceptions) return;

        addSkill("detection", 1);
        SkillInstance detectionInstance = getSkillInstance("detection");
        // The instance is null when the grant did not store the skill, for example when the
        // pre-event was cancelled.
        if (detectionInstance != null) {
            // The granted skill starts disabled.
            detectionInstance.setEnabled(false);
        }

        // Chat text and sound go only to a server-side player. The integration below still runs
        // either way.
        if (player instanceof ServerPlayer serverPlayer) {
            String detectionName = SkillManager.getDisplayName("detection");

            net.minecraft.network.chat.MutableComponent separator =
                    net.minecraft.network.chat.Component
                            .m_237113_("----------------------------------------")
                            .m_130944_(
                                    net.minecraft.ChatFormatting.DARK_GRAY,
                                    net.minecraft.ChatFormatting.STRIKETHROUGH
                            );

            net.minecraft.network.chat.MutableComponent msg =
                    net.minecraft.network.chat.Component
                            .m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_(detectionName)
                                            .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                            )
                            .m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_("] has been acquired.>")
                                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            );

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(msg);
            serverPlayer.m_213846_(separator);

            serverPlayer.m_9236_().m_6263_(
                    null,
                    serverPlayer.m_20185_(),
                    serverPlayer.m_20186_(),
                    serverPlayer.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11871_,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );
        }

        // The eight listed perceptions are removed only after "detection" has been added and
        // announced.
        integratePerceptionSkills(player);
    }

    public void integratePerceptionSkills(net.minecraft.world.entity.player.Player player) {
        // Does nothing without a player, on the client-side level, or when "detection" is not
        // held.
        if (player == null || player.m_9236_().f_46443_) return;
        if (!hasSkill("detection")) return;

        SkillInstance detectionInstance = getSkillInstance("detection");
        if (detectionInstance == null) return;

        int totalIntegrationExp = 0;
        java.util.List<String> integratedSkills = new java.util.ArrayList<>();

        // Iterates the fixed array rather than the map, so removing entries inside the loop is
        // allowed.
        for (String skillId : INTEGRATED_PERCEPTION_SKILLS) {
            SkillInstance original = getSkillInstance(skillId);
            if (original == null) continue;

            int level = original.getLevel();
            // Skills with level 0 or less stay in the map and add no experience.
            if (level <= 0) continue;

            // 통합 경험치 계산
            int bonusExp = calculateIntegrationExp(skillId, level, 8);
            // The summed experience of all integrated skills is added below as a single amount.
            totalIntegrationExp += bonusExp;

            // 스킬 제거
            integratedSkills.add(skillId);
            this.skills.remove(skillId);
            markSkillSnapshotDirty();
        }

        // Detection에 모든 경험치 한 번에 추가 (1회만 레벨업 체크)
        if (totalIntegrationExp > 0 && player instanceof ServerPlayer serverPlayer) {
            // Experience, messages, sound and sync happen only when the total is positive and the
            // player is server-side.
            detectionInstance.addExperience(totalIntegrationExp, serverPlayer);

            // 통합 메시지 출력
            String detectionName = SkillManager.getDisplayName("detection");
            for (String skillId : integratedSkills) {
                Optional<Skill> skillOpt = SkillManager.getSkill(skillId);
                // Falls back to the raw id when the skill is not registered.
                String display = skillOpt.isPresent() ? skillOpt.get().getDisplayName().getString() : skillId;
                net.minecraft.network.chat.MutableComponent integrateMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("<Skill [")
                                .m_130940_(net.minecraft.ChatFormatting.WHITE)
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_(display).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [").m_130940_(net.minecraft.ChatFormatting.WHITE))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_(detectionName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE));
                serverPlayer.m_213846_(integrateMsg);
            }

            serverPlayer.m_9236_().m_6263_(
                    null,
                    serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11871_,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0F, 1.0F
            );

            // The sync runs once, after every removal and the experience change.
            SpiderCapability.sync(serverPlayer);
        }
    }

    @Override
    public void removeSkill(String skill) {
        // Marks the snapshot stale even when the skill was absent. That only causes one extra
        // rebuild.
        skills.remove(skill);
        markSkillSnapshotDirty();
    }

    /**
     * The lower tiers come from SkillManager. Each one held is also removed from the capability
     * through PlayerEventHandler, and the player is told which skill absorbed it.
     */
    private void removeLowerChainSkills(String skillId, ServerPlayer serverPlayer) {
        for (String lowerSkill : SkillManager.getLowerTierSkills(skillId)) {
            if (this.skills.containsKey(lowerSkill)) {
                this.skills.remove(lowerSkill);
                markSkillSnapshotDirty(); // ★ 변경 마킹
                PlayerEventHandler.removeSkillFromCapability(serverPlayer, lowerSkill);

                String lowerName = SkillManager.getDisplayName(lowerSkill);
                String higherName = SkillManager.getDisplayName(skillId);

                serverPlayer.m_213846_(
                        Component.m_237113_("<Skill [")
                                .m_130940_(ChatFormatting.WHITE)
                                .m_7220_(Component.m_237113_(lowerName).m_130940_(ChatFormatting.RED))
                                .m_7220_(Component.m_237113_("] has been integrated into [").m_130940_(ChatFormatting.WHITE))
                                .m_7220_(Component.m_237113_(higherName).m_130940_(ChatFormatting.GREEN))
                                .m_7220_(Component.m_237113_("].>").m_130940_(ChatFormatting.WHITE))
                );
            }
        }
    }

    /**
     * Removes from this object only. Unlike removeLowerChainSkills, it does not call
     * PlayerEventHandler.removeSkillFromCapability.
     */
    private void removeLowerTierSkill(String skillId, String parentSkillId) {
        if (skills.containsKey(skillId)) {
            skills.remove(skillId);
            markSkillSnapshotDirty();
            if (player instanceof ServerPlayer sp) {
                String skillName = SkillManager.getDisplayName(skillId);
                String parentSkillName = SkillManager.getDisplayName(parentSkillId);
                sp.m_213846_(Component.m_237113_("<Skill [")
                        .m_130940_(ChatFormatting.WHITE)
                        .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.RED))
                        .m_7220_(Component.m_237113_("] has been integrated into [").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(parentSkillName).m_130940_(ChatFormatting.GREEN))
                        .m_7220_(Component.m_237113_("].>").m_130940_(ChatFormatting.WHITE))
                );
            }
        }
    }

    public SkillInstance getSkillInstance(String skillName) {
        return skills.get(skillName);
    }

    @Override
    public boolean hasSkill(String skill) {
        return skills.containsKey(skill);
    }

    @Override
    public Set<String> getSkills() {
        // A read-only live view of the keys: later adds and removes show through it. Iterating it
        // while skills change throws, so loops that may change skills use getSkillNamesSnapshot
        // instead.
        return Collections.unmodifiableSet(skills.keySet());
    }

    /** A read-only live view of the skill instances, like getSkills for the ids. */
    public java.util.Collection<SkillInstance> getSkillInstances() {
        return Collections.unmodifiableCollection(skills.values());
    }

    private void markSkillSnapshotDirty() {
        this.skillSnapshotDirty = true;
    }

    private void rebuildSkillSnapshot() {
        // Rebuilds only after a key-set change. Level or experience changes never require it.
        if (!skillSnapshotDirty) return;
        skillNamesSnapshot = skills.keySet().toArray(new String[0]);
        skillSnapshotDirty = false;
    }

    public String[] getSkillNamesSnapshot() {
        rebuildSkillSnapshot();
        // Returns the shared cached array, so callers must not modify it.
        return skillNamesSnapshot;
    }

    public void applyPendingCooldownsToClient() {
        // Iterating the snapshot lets skills be added or removed during the loop without breaking
        // it.
        for (String skillName : getSkillNamesSnapshot()) {
            SkillInstance inst = getSkillInstance(skillName);
            // A name in the snapshot may have been removed during the loop, hence the null check.
            if (inst != null) inst.applyPendingCooldownsToClient();
        }
    }

    // ========================================================================
    //  칭호 메서드
    // ========================================================================

    @Override
    public void addTitle(String title) {

        // 1. Pre-Hook 실행
        Event preEvent = new KumoPreTitleAcquiredEvent(this.player, title);
        // A cancelled pre-event returns before any unique-title claim is made.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(preEvent)) {
            return;
        }

        // 트루 유니크 칭호: 다른 플레이어 보유 여부 검증 후 선점
        java.util.Optional<TitleDefinition> titleDef = TitleRegistry.get(title);
        // The single-owner check applies only to unique titles, outside the client-side level, and
        // while the TRUE_UNIQUE game rule holds. Otherwise any number of players may hold the
        // title.
        if (titleDef.isPresent() && titleDef.get().isUnique()) {
            if (this.player != null && !this.player.m_9236_().f_46443_ &&
                    this.player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)) {
                UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(this.player.m_20194_());
                if (ownershipData.isOwnedByAnother(title, this.player.m_20148_())) {
                    return; // 이미 다른 사람이 보유 중 → 획득 차단
                }
                // The claim happens before the title is stored, including when this player already
                // holds it.
                ownershipData.claimForPlayer(title, this.player.m_20148_());
            }
        }

        // 2-1. 실제 데이터 저장 시도 - true(새로 획득 성공)일 때만 Post-Hook 실행
        if (titles.add(title)) {

            // 3. 세부 로직 (스킬 지급, 메시지 출력 등)
            if ((title.equals("Ruler of Pride") || title.equals("Ruler of Sloth") ||
                    title.equals("Ruler of Gluttony") || title.equals("Ruler of Wrath") ||
                    title.equals("Ruler of Greed") || title.equals("Ruler of Lust") ||
                    title.equals("Ruler of Envy") || title.equals("Ruler of Diligence") ||
                    title.equals("Ruler of Perseverance") || title.equals("Ruler of Mercy") ||
                    title.equals("Ruler of Humility") || title.equals("Ruler of Temperance") ||
                    title.equals("Ruler of Charity") || title.equals("Ruler of Chastity"))
                    && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {

                // Each Ruler title raises "taboo" by 2, capped at 10, and resets its experience.
                // For example 7 becomes 9, and 9 becomes 10. At level 10 nothing changes. If the
                // title's grants also list "taboo", the loop below adds one more level.
                SkillInstance existingTaboo = getSkillInstance("taboo");
                if (existingTaboo == null) {
                    // Here the lower chain is removed after "taboo" is added. In the generic grant
                    // path it is removed before.
                    addSkill("taboo", 2);
                    removeLowerChainSkills("taboo", serverPlayer);
                } else if (existingTaboo.getLevel() < 10) {
                    int oldLevel = existingTaboo.getLevel();
                    existingTaboo.setLevel(oldLevel + 2 > 10 ? 10 : oldLevel + 2);
                    existingTaboo.setExperience(0);
                }
            }

            // The dark attribute is set only for a server-side player. Subordinates are updated
            // before the advancement is awarded.
            if ("Demon Lord".equals(title) && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                this.darkAttribute = true;

                net.minecraft.network.chat.MutableComponent darkAttrSep =
                        net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                net.minecraft.network.chat.MutableComponent darkAttrMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("You have obtained the [")
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("Dark Attribute")
                                        .m_130940_(net.minecraft.ChatFormatting.DARK_RED))
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("]!")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
                serverPlayer.m_213846_(darkAttrSep);
                serverPlayer.m_213846_(darkAttrMsg);

                propagateDarkAttributeToSubordinates(serverPlayer);

                // 프로그레스 어드밴스먼트 지급 처리
                net.minecraft.advancements.Advancement adv = serverPlayer.f_8924_.m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("aldeto", "become_demon_lord"));
                // The advancement is awarded only when it is registered.
                if (adv != null) {
                    serverPlayer.m_8960_().m_135988_(adv, "become_demon_lord");
                }
            }

            if ("Hero".equals(title) && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // The light attribute follows the same rules as the dark one: server-side only,
                // and only on first gain.
                this.lightAttribute = true;

                net.minecraft.network.chat.MutableComponent lightAttrSep =
                        net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                net.minecraft.network.chat.MutableComponent lightAttrMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("You have obtained the [")
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("Light Attribute")
                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("]!")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
                serverPlayer.m_213846_(lightAttrSep);
                serverPlayer.m_213846_(lightAttrMsg);

                propagateLightAttributeToSubordinates(serverPlayer);

                // 프로그레스 어드밴스먼트 지급 처리
                net.minecraft.advancements.Advancement adv = serverPlayer.f_8924_.m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("aldeto", "become_hero"));
                if (adv != null) {
                    serverPlayer.m_8960_().m_135988_(adv, "become_hero");
                }
            }

            // Only a server-side player gets tier checks, "taboo" stepping and experience for
            // duplicate grants. The else branch just calls addSkill for each grant.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                net.minecraft.network.chat.MutableComponent separator =
                        net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(
                                        net.minecraft.ChatFormatting.DARK_GRAY,
                                        net.minecraft.ChatFormatting.STRIKETHROUGH
                                );

                net.minecraft.network.chat.MutableComponent acqMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("<The conditions have been met. The title [")
                                .m_7220_(
                                        net.minecraft.network.chat.Component
                                                .m_237113_(title)
                                                .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                                )
                                .m_7220_(
                                        net.minecraft.network.chat.Component
                                                .m_237113_("] has been obtained.>")
                                                .m_130940_(net.minecraft.ChatFormatting.WHITE)
                                );

                serverPlayer.m_213846_(separator);
                serverPlayer.m_213846_(acqMsg);

                TitleRegistry.get(title).ifPresent(def -> {
                    java.util.List<com.aldeto.mod.core.title.SkillGrant> grants = def.getGrantedSkills();
                    // An empty grant list returns early, but the closing separator below is still
                    // sent.
                    if (grants.isEmpty()) return;

                    java.util.List<com.aldeto.mod.core.title.SkillGrant> newlyAcquiredGrants = new java.util.ArrayList<>();
                    java.util.List<net.minecraft.network.chat.MutableComponent> integratedSkillMsgs = new java.util.ArrayList<>();

                    for (int i = 0; i < grants.size(); i++) {
                        com.aldeto.mod.core.title.SkillGrant grant = grants.get(i);
                        String skillName = grant.getSkillName();
                        int grantLv = grant.getLevel();

                        if ("taboo".equals(skillName)) {
                            SkillInstance existingTaboo = getSkillInstance("taboo");
                            if (existingTaboo == null) {
                                addSkill("taboo", 1);
                                removeLowerChainSkills("taboo", (net.minecraft.server.level.ServerPlayer) player);
                                newlyAcquiredGrants.add(grant);
                            } else if (existingTaboo.getLevel() < 10) {
                                int oldLevel = existingTaboo.getLevel();
                                // Stays at most 10 because of the guard above, so 9 becomes 10.
                                existingTaboo.setLevel(oldLevel + 1);
                                existingTaboo.setExperience(0);

                                String tabooName = SkillManager.getDisplayName("taboo");
                                net.minecraft.network.chat.Component tabooSeparator =
                                        net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                                                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                                net.minecraft.network.chat.Component tabooTitle =
                                        net.minecraft.network.chat.Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                                .m_130940_(ChatFormatting.GREEN);
                                net.minecraft.network.chat.Component tabooChange =
                                        net.minecraft.network.chat.Component.m_237113_("SKILL [")
                                                .m_7220_(net.minecraft.network.chat.Component.m_237113_(tabooName + ": LV. " + oldLevel)
                                                        .m_130940_(ChatFormatting.YELLOW))
                                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS BECOME "))
                                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + tabooName + ": LV. " + existingTaboo.getLevel() + "]")
                                                        .m_130940_(ChatFormatting.GREEN));

                                serverPlayer.m_213846_(tabooSeparator);
                                serverPlayer.m_213846_(tabooTitle);
                                serverPlayer.m_213846_(tabooChange);
                                serverPlayer.m_213846_(tabooSeparator);
                            }
                        } else {
                            // A skill already held gets experience instead of a new level. The
                            // message shows the granted level and the level after the experience.
                            if (hasSkill(skillName)) {
                                SkillInstance existing = getSkillInstance(skillName);

                                // 이미 보유한 스킬은 통합 경험치로 보상
                                int bonusExp = calculateIntegrationExp(skillName, grantLv);

                                existing.addExperience(bonusExp, serverPlayer);
                                int newLv = existing.getLevel();
                                String rawName = skillName;
                                com.aldeto.mod.core.skill.Skill skill = com.aldeto.mod.core.skill.SkillManager.getSkill(skillName).orElse(null);
                                if (skill != null) {
                                    rawName = skill.getDisplayName().getString();
                                }

                                net.minecraft.network.chat.MutableComponent lineMsg = net.minecraft.network.chat.Component.m_237113_("<Skill [")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE);

                                lineMsg.m_7220_(net.minecraft.network.chat.Component.m_237113_(rawName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" LV " + grantLv).m_130940_(net.minecraft.ChatFormatting.GOLD))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [").m_130940_(net.minecraft.ChatFormatting.WHITE))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(rawName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" LV " + newLv).m_130940_(net.minecraft.ChatFormatting.GOLD))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE));

                                integratedSkillMsgs.add(lineMsg);
                            } else if (!hasHigherTierSkill(skillName)) {
                                removeLowerChainSkills(skillName, (net.minecraft.server.level.ServerPlayer) player);
                                // The grant is listed as learned before addSkill runs.
                                newlyAcquiredGrants.add(grant);
                                // SkillInstance를 통해 Pre-hook를 타기 위해 addSkill에 위임
                                addSkill(skillName, grantLv);
                            }
                        }
                    }

                    // Joins the grants with " and ", for example "[A LV 1] and [B LV 2] and [C LV
                    // 3]". The listed level is the granted one, even when addSkill clamped it.
                    if (!newlyAcquiredGrants.isEmpty()) {
                        net.minecraft.network.chat.MutableComponent skillMsg =
                                net.minecraft.network.chat.Component.m_237113_("<Due to the effects of title [")
                                        .m_7220_(
                                                net.minecraft.network.chat.Component
                                                        .m_237113_(title)
                                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                                        )
                                        .m_130946_("] The skills ")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE);

                        for (int k = 0; k < newlyAcquiredGrants.size(); k++) {
                            com.aldeto.mod.core.title.SkillGrant g = newlyAcquiredGrants.get(k);
                            String skillId = g.getSkillName();
                            String displayName = skillId;
                            com.aldeto.mod.core.skill.Skill skill = com.aldeto.mod.core.skill.SkillManager.getSkill(skillId).orElse(null);
                            if (skill != null) {
                                displayName = skill.getDisplayName().getString();
                            }

                            skillMsg.m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_("[" + displayName + " LV " + g.getLevel() + "]")
                                            .m_130940_(net.minecraft.ChatFormatting.GOLD)
                            );

                            if (k < newlyAcquiredGrants.size() - 1) {
                                skillMsg.m_130946_(" and ");
                            }
                        }

                        skillMsg.m_130946_(" have been learned.>")
                                .m_130940_(net.minecraft.ChatFormatting.WHITE);

                        serverPlayer.m_213846_(skillMsg);
                    }

                    // Messages for integrated skills follow the learned-skills message.
                    if (!integratedSkillMsgs.isEmpty()) {
                        for (net.minecraft.network.chat.MutableComponent lineMsg : integratedSkillMsgs) {
                            serverPlayer.m_213846_(lineMsg);
                        }
                    }
                });

                serverPlayer.m_213846_(separator);
            } else {
                // A player that is not server-side gets grants without chain removal, "taboo"
                // stepping or messages. Skills already held only have their level raised.
                TitleRegistry.get(title).ifPresent(def -> {
                    def.getGrantedSkills().forEach(grant ->
                            addSkill(grant.getSkillName(), grant.getLevel())
                    );
                });
            }

            // 4. Post-Hook 실행
            Event titleEvent = new KumoTitleAcquiredEvent(this.player, title);
            // Fires only when the title was newly stored. Adding a title already held fires no
            // post-event.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(titleEvent);
        }
    }

    /** Subordinate propagation: spread the Dark attribute to owned mobs/players within 100 blocks. */
    private void propagateDarkAttributeToSubordinates(ServerPlayer owner) {
        // Walks every entity in the owner's level and filters by distance, so the cost grows with
        // the level's entity count, not with the range.
        ServerLevel serverLevel = (ServerLevel) owner.m_9236_();
        double range = 100.0;
        for (Entity entity : serverLevel.m_8583_()) {
            // Only a strictly greater value skips, so an entity at exactly 100.0 is still
            // included.
            if (entity.m_20270_(owner) > range) continue;
            if (entity instanceof GenericAldetoMob aldetoMob) {
                // Mobs only get the flag; unlike players they are not synced and get no message.
                if (aldetoMob.m_21824_() && aldetoMob.m_21830_(owner)) {
                    aldetoMob.setDarkAttribute(true);
                }
            } else if (entity instanceof ServerPlayer subordinate
                    && subordinate != owner) {
                PlayerSpiderData subordinateData = SpiderCapability.get(subordinate);
                if (subordinateData != null && subordinateData.isOwnedBy(owner)) {
                    subordinateData.setDarkAttribute(true);
                    // Sync after setting the flag so the subordinate's client sees the new
                    // attribute.
                    SpiderCapability.sync(subordinate);
                    MutableComponent darkAttrSep =
                            Component.m_237113_(
                                    "----------------------------------------")
                                    .m_130944_(
                                            ChatFormatting.DARK_GRAY,
                                            ChatFormatting.STRIKETHROUGH);
                    MutableComponent darkAttrMsg =
                            Component.m_237113_("You have obtained the [")
                                    .m_7220_(Component.m_237113_("Dark Attribute")
                                            .m_130940_(ChatFormatting.DARK_RED))
                                    .m_7220_(Component.m_237113_("]!")
                                            .m_130940_(ChatFormatting.WHITE));
                    subordinate.m_213846_(darkAttrSep);
                    subordinate.m_213846_(darkAttrMsg);
                }
            }
        }
    }

    /** Subordinate propagation: spread the Light attribute to owned mobs/players within 100 blocks. */
    private void propagateLightAttributeToSubordinates(ServerPlayer owner) {
        ServerLevel serverLevel = (ServerLevel) owner.m_9236_();
        double range = 100.0;
        // Same pass as the Dark version: the range is inclusive and the owner is skipped.
        for (Entity entity : serverLevel.m_8583_()) {
            if (entity.m_20270_(owner) > range) continue;
            if (entity instanceof GenericAldetoMob aldetoMob) {
                if (aldetoMob.m_21824_() && aldetoMob.m_21830_(owner)) {
                    aldetoMob.setLightAttribute(true);
                }
            } else if (entity instanceof ServerPlayer subordinate
                    && subordinate != owner) {
                PlayerSpiderData subordinateData = SpiderCapability.get(subordinate);
                if (subordinateData != null && subordinateData.isOwnedBy(owner)) {
                    subordinateData.setLightAttribute(true);
                    SpiderCapability.sync(subordinate);
                    MutableComponent lightAttrSep =
                            Component.m_237113_(
                                    "----------------------------------------")
                                    .m_130944_(
                                            ChatFormatting.DARK_GRAY,
                                            ChatFormatting.STRIKETHROUGH);
                    MutableComponent lightAttrMsg =
                            Component.m_237113_("You have obtained the [")
                                    .m_7220_(Component.m_237113_("Light Attribute")
                                            .m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_("]!")
                                            .m_130940_(ChatFormatting.WHITE));
                    subordinate.m_213846_(lightAttrSep);
                    subordinate.m_213846_(lightAttrMsg);
                }
            }
        }
    }

    public boolean canAcquireTitle(String title) {
        return TitleRegistry.canAcquire(this, title);
    }

    /**
     * Grants every registered title the player does not hold yet and currently qualifies for.
     * Demon Lord and Hero are only granted when true_unique is off and no ruler title is held;
     * with true_unique on, unique titles owned by another player are skipped.
     */
    public void checkAcquirableTitles() {
        if (this.player == null) return;
        if (this.player.m_9236_().f_46443_) return;

        // Unique title ownership is only tracked when true_unique is on
        UniqueTitleOwnershipData uniqueTitleData = null;
        // Read once here; while this is false, uniqueTitleData stays null and the ownership check
        // below is skipped.
        boolean uniqueEnabled = this.player.m_9236_().m_46469_()
                .m_46207_(ModGameRules.TRUE_UNIQUE);

        if (uniqueEnabled) {
            uniqueTitleData = UniqueTitleOwnershipData.get(this.player.m_20194_());
        }

        // Titles are checked in registry order. If Demon Lord is granted first in the same pass,
        // Hero then fails because meetsHeroCondition rejects a Demon Lord holder.
        for (TitleDefinition def : TitleRegistry.getAll()) {
            String titleName = def.getName();
            // Held titles, including temporary ones, are skipped, so a Possession title is never
            // granted again as permanent here.
            if (this.hasTitle(titleName)) continue;

            // ===== Demon Lord =====
            if ("Demon Lord".equals(titleName)) {
                // Demon Lord skips canAcquireTitle and the unique-ownership check. Its gate is
                // true_unique off, the offer conditions, and no ruler title.
                if (!this.player.m_9236_().m_46469_()
                        .m_46207_(ModGameRules.TRUE_UNIQUE)
                        && this.canDemonLordBeOffered()
                        && !this.hasAnyRulerTitle()) {
                    this.addTitle(titleName);
                }
                // Always continue, so Demon Lord never falls through to the generic path, even
                // when not granted.
                continue;
            }
            // ===== Hero =====
            if ("Hero".equals(titleName)) {
                if (!this.player.m_9236_().m_46469_()
                        .m_46207_(ModGameRules.TRUE_UNIQUE)
                        && this.canHeroBeOffered()
                        && !this.hasAnyRulerTitle()) {
                    this.addTitle(titleName);
                }
                continue;
            }

            // Generic titles must pass TitleRegistry before the uniqueness check is applied.
            if (!this.canAcquireTitle(titleName)) continue;

            // True Unique check
            if (uniqueTitleData != null
                    && def.isUnique()
                    && uniqueTitleData.isOwnedByAnother(titleName, this.player.m_20148_())) {
                continue;
            }

            this.addTitle(titleName);
        }
    }

    /**
     * Records one loot-chest opening toward learning the Snatch skill.
     */
    public void awardLootChestOpen() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Counts even when snatch is banned or already known; tryGrantNaturalSkill does the
        // filtering.
        this.snatchLootChestCount++;
        // Queued from the 100th chest on; each later chest re-queues snatch until it is learned.
        tryGrantNaturalSkill("snatch", 100, this.snatchLootChestCount);
    }

    /** Returns the total number of loot chests opened by this player. */
    public int getSnatchLootChestCount() {
        return this.snatchLootChestCount;
    }

    /** Returns the stored Sharp Claw mined-block count. */
    public int getSharpClawBlocksMined() {
        return this.getPDataInt("SharpClawBlocksMined", 0);
    }

    /** Increments the stored Sharp Claw mined-block count by one. */
    public void incrementSharpClawBlocksMined() {
        // Read-modify-write on the stored value; a missing key counts as 0, so the first call
        // stores 1.
        this.setPDataInt("SharpClawBlocksMined", this.getSharpClawBlocksMined() + 1);
    }

    /** Records one Forgemanship craft. */
    public void incrementForgemanshipCraftCount() {
        this.setPDataInt("ForgemanshipCraftCount", this.getPDataInt("ForgemanshipCraftCount", 0) + 1);
    }

    /** Returns the cumulative Forgemanship craft count. */
    public int getForgemanshipCraftCount() {
        return this.getPDataInt("ForgemanshipCraftCount", 0);
    }

    /** Registers an unlocked Forgemanship recipe ID; null or empty IDs are ignored. */
    public void addForgemanshipRecipe(String recipeId) {
        if (recipeId != null && !recipeId.isEmpty()) {
            // The set drops duplicates and keeps unlock order.
            this.forgemanshipUnlockedRecipes.add(recipeId);
        }
    }

    /** Returns true if the player has unlocked the given Forgemanship recipe. */
    public boolean isForgemanshipRecipeUnlocked(String recipeId) {
        return recipeId != null && this.forgemanshipUnlockedRecipes.contains(recipeId);
    }

    /** Returns an unmodifiable view of all unlocked Forgemanship recipe IDs. */
    public Set<String> getForgemanshipRecipes() {
        return Collections.unmodifiableSet(this.forgemanshipUnlockedRecipes);
    }

    // ===== Skill Natural Learning =====

    /**
     * Queues a skill as the pending natural skill if all conditions are met:
     *   - player has not already learned the exact skill
     *   - skill not banned
     *   - no same-line higher-tier skill already acquired
     *   - caller-supplied counter >= threshold
     */
    public void tryGrantNaturalSkill(String skillId, int threshold, int currentCount) {
        // Cheapest rejections come first; the counter check is last, so a skill already learned,
        // banned or outclassed is never queued.
        if (player == null || player.m_9236_().f_46443_) return;
        if (this.hasSkill(skillId)) return;
        if (SkillBanConfig.isSkillBanned(skillId)) return;
        if (hasHigherTierSkill(skillId)) return;
        // The check is >=, so with threshold 100 a count of 100 qualifies and 99 does not.
        if (currentCount < threshold) return;
        // There is a single pending slot: a later qualifying skill replaces one still waiting.
        this.pendingNaturalSkill = skillId;
    }

    /** Greed line (snatch / usurp / greed). */
    private boolean hasGreedLineSkill() {
        return this.hasSkill("snatch")
                || this.hasSkill("usurp")
                || this.hasSkill("greed");
    }

    /**
     * Resets the natural learning progress for a skill, its evolution chain and its
     * lower-tier skills, and clears it as the pending natural skill.
     */
    public void resetNaturalLearningProgress(String skillId) {
        if (skillId == null) return;
        // Clear deferred pending if this is the queued skill
        if (skillId.equals(pendingNaturalSkill)) {
            pendingNaturalSkill = null;
        }
        if (player != null && !player.m_9236_().f_46443_) {
            // Collect all skill IDs that need a progress reset
            Set<String> chainSkills = new LinkedHashSet<>();
            // A LinkedHashSet removes duplicates when the evolution chain and lower tiers overlap.
            chainSkills.add(skillId);
            chainSkills.addAll(SkillManager.getEvolutionChainSkills(skillId));
            chainSkills.addAll(SkillManager.getLowerTierSkills(skillId));

            for (String sid : chainSkills) {
                // IDs without a case have no tracked counter and are left as they are.
                switch (sid) {
                    case "snatch" -> { this.snatchLootChestCount = 0; }
                    case "self_restraint" -> { this.skillPointsHeldTicks = 0; }
                    case "grit" -> { this.survivalTicks = 0; }
                    case "overeating" -> { this.foodOverEaten = 0; }
                    case "sp_recovery_speed" -> { this.setPDataInt("KumoSpRestCycles", 0); }
                    case "mp_lessened_consumption" -> { this.setPDataInt("KumoMpExhaust", 0); }
                    case "sp_lessened_consumption" -> { this.setPDataInt("KumoSpExhaust", 0); }
                    case "mp_recovery_speed" -> { this.setPDataInt("KumoMpRegen", 0); }
                    case "magic_mass" -> { this.setPDataInt("KumoMpConsume", 0); }
                    case "life" -> { this.setPDataInt("KumoHpLost", 0); }
                    case "hit" -> { this.setPDataInt("KumoMeleeAttacks", 0); }
                    case "strength" -> { this.setPDataInt("KumoPhysDmgDealt", 0); }
                    case "solidity" -> { this.setPDataInt("KumoPhysDmgTaken", 0); }
                    case "technique_user" -> { this.setPDataInt("KumoMagicDmgDealt", 0); }
                    case "protection" -> { this.setPDataInt("KumoMagicDmgTaken", 0); }
                    case "hp_auto_recovery" -> { this.setPDataInt("KumoHpHealed", 0); }
                    case "throw" -> { this.setPDataInt("KumoThrowCount", 0); }
                    case "taste_enhancement" -> { this.setPDataInt("KumoRottenFood", 0); }
                    case "swim" -> { this.setPDataInt("KumoSwimDist", 0); }
                    case "swordsmanship" -> { this.setPDataInt("KumoSwordsmanshipDamageDealt", 0); }
                    case "threadsmanship" -> { this.setPDataInt("KumoThreadsmanshipDamageDealt", 0); }
                    case "running" -> { this.setPDataInt("KumoBlocksMoved", 0); }
                    case "persistent" -> { this.setPDataInt("KumoSpRedConsume", 0); }
                    case "instantaneous" -> { this.setPDataInt("KumoSpConsume", 0); }
                    // Resetting demon_lord or hero also clears the awakening points.
                    case "demon_lord" -> { this.demonLordPoints = 0; }
                    case "hero" -> { this.heroPoints = 0; }
                }
            }
            return;
        }
    }

    /**
     * Returns true if the player has already acquired a skill that is a higher-tier
     * evolution of the given skillId.
     */
    private boolean hasHigherTierSkill(String skillId) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillId);
        // An unknown skill ID has no chain and so never counts as outclassed.
        if (skillOpt.isEmpty()) return false;
        List<String> evolutionChain = skillOpt.get().getEvolutionChain();
        // Any skill from the evolution chain that is already held is enough; the order of the list
        // does not matter.
        for (String higherTierSkill : evolutionChain) {
            if (this.hasSkill(higherTierSkill)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to acquire the given title.
     * Conditions: title not already held, and {@link #canAcquireTitle(String)} allows it.
     *
     * @param title Title name
     * @return true if acquired successfully
     */
    public boolean tryAcquireTitle(String title) {
        // Same checks as the generic path in checkAcquirableTitles, minus the true_unique
        // ownership check.
        if (this.hasTitle(title)) {
            return false;
        }
        if (!this.canAcquireTitle(title)) {
            return false;
        }
        this.addTitle(title);
        return true;
    }

    /** Removes the given title. */
    @Override
    public void removeTitle(String title) {
        this.titles.remove(title);
    }

    /** Returns true if the player holds the given title. */
    @Override
    public boolean hasTitle(String title) {
        return this.titles.contains(title);
    }

    /** Returns true if the player holds any territory ruler title. */
    public boolean hasAnyRulerTitle() {
        for (String t : this.titles) {
            // A prefix match, so every title starting with "Ruler of" counts, including temporary
            // ones.
            if (t.startsWith("Ruler of")) return true;
        }
        return false;
    }

    /** Returns true if the player holds the Ruler of E44OR title. */
    public boolean hasRulerOfE44OR() {
        return this.titles.contains("Ruler of E44OR");
    }

    /**
     * Checks whether this player is the special unique player.
     *
     * <p>Online-mode dedicated server and integrated server: matched by UUID.
     * <p>Offline-mode dedicated server: matched by display name.
     */
    public boolean isYanYanTheSlime() {
        if (this.player == null) return false;
        // Any server that is not a DedicatedServer, including a null server, falls through to the
        // UUID check.
        MinecraftServer server = this.player.m_20194_();
        if (server instanceof DedicatedServer ds) {
            // Online mode: compare UUID
            if (ds.m_7913_().f_139728_) {
                return YANYAN_THE_SLIME_UUID.equals(this.player.m_20148_());
            }
            // Offline mode: compare display name
            return "SamplePlayer".equals(this.player.m_7755_().getString());
        }
        // Integrated server: compare UUID
        return YANYAN_THE_SLIME_UUID.equals(this.player.m_20148_());
    }

    /** Returns an unmodifiable view of all titles. */
    @Override
    public Set<String> getTitles() {
        return Collections.unmodifiableSet(this.titles);
    }

    /** Returns true if the given temporary title is currently active via Possession. */
    public boolean hasTemporaryTitle(String title) {
        return temporaryTitles.contains(title);
    }

    /**
     * Adds a temporary title (from Possession). Returns false if already present as
     * temporary or already owned.
     */
    public boolean addTemporaryTitle(String title) {
        // A title already held as temporary or permanent is rejected. This keeps every temporary
        // title in titles, and removeTemporaryTitles never strips a permanent title.
        if (temporaryTitles.contains(title)) return false;
        if (titles.contains(title)) return false; // already owned permanently — don't overwrite
        temporaryTitles.add(title);
        titles.add(title);
        return true;
    }

    /** Removes all temporary titles and tells the player which were lost. */
    public void removeTemporaryTitles(ServerPlayer serverPlayer) {
        if (temporaryTitles.isEmpty()) return;
        // Copied before clearing so the message can still list the names.
        List<String> removed = new ArrayList<>(temporaryTitles);
        // Removal must come before clear(), since removeAll uses temporaryTitles as the set to
        // remove.
        titles.removeAll(temporaryTitles);
        temporaryTitles.clear();
        if (!removed.isEmpty()) {
            serverPlayer.m_213846_(Component.m_237113_(
                    "\u00a7c\u00a7o[Possession] Lost temporary titles: \u00a7f"
                    + String.join(", ", removed)).m_130940_(ChatFormatting.ITALIC));
        }
    }

    /** Returns an unmodifiable view of currently active temporary titles. */
    public Set<String> getTemporaryTitles() {
        return Collections.unmodifiableSet(temporaryTitles);
    }

    // ===== Stat System Implementation =====

    /**
     * Retrieves the player's stat value by stat name (case-insensitive).
     * @param statName hp, maxhp, max_hp, mp, maxmp, max_mp, attack, defense, defence, magic, resistance, speed, average
     * @return Current stat value, or 0 if invalid name
     */
    @Override
    public int getStat(String statName) {
        if (statName == null) return 0;
        // Matching is case-insensitive. "hp" and "mp" return the maximums, not the current values.
        return switch (statName.toLowerCase()) {
            case "hp", "maxhp", "max_hp" -> this.getMaxHP();
            case "mp", "maxmp", "max_mp" -> this.getMaxMP();
            case "attack" -> this.getAttack();
            case "defense", "defence" -> this.getDefense();
            case "magic" -> this.getMagic();
            case "resistance" -> this.getResistance();
            case "speed" -> this.getSpeed();
            case "average" -> this.getAverageStats();
            // An unknown name yields 0, so meetsStatRequirement passes for it whenever threshold
            // is 0 or less.
            default -> 0;
        };
    }

    @Override
    public boolean meetsStatRequirement(String statName, int threshold) {
        // Inclusive: a stat equal to the threshold meets it.
        return this.getStat(statName) >= threshold;
    }

    /**
     * Average of the seven stats (max HP, max MP, attack, defense, magic, resistance, speed).
     */
    private int getAverageStats() {
        int total = this.getMaxHP() + this.getMaxMP()
                + this.getAttack() + this.getDefense()
                + this.getMagic() + this.getResistance()
                + this.getSpeed();
        // Integer division truncates: a total of 34999 averages to 4999 and fails the 5000 Demon
        // Lord gate.
        return total / 7;
    }

    // ===== Demon Lord / Hero Awakening System =====

    /**
     * Demon Lord conditions:
     * - Hero title NOT held
     * - average stats at least 5000
     * - has Demon Lord or Great Demon Lord skill
     * - Taboo at level 10 or higher
     */
    public boolean meetsDemonLordCondition() {
        // Mutual exclusion
        if (this.hasTitle("Hero")) return false;

        // Stats gate
        if (this.getAverageStats() < 5000) return false;

        // Skill line presence
        if (!this.hasSkill("demon_lord") && !this.hasSkill("great_demon_lord")) return false;

        SkillInstance taboo = this.getSkillInstance("taboo");
        // Unlike Hero, Demon Lord needs Taboo to be present; without it the result is false.
        if (taboo != null && taboo.getLevel() >= 10) return true;
        return false;
    }

    /**
     * Returns true if the player is eligible to be offered the Demon Lord title.
     */
    public boolean canDemonLordBeOffered() {
        if (this.hasTitle("Demon Lord")) return false;
        return this.meetsDemonLordCondition();
    }

    /**
     * Hero conditions:
     * - Demon Lord title NOT held
     * - human race
     * - Taboo absent or at most level 2
     * - has Hero or Great Hero skill
     * - has defeated an S-class boss at low health
     */
    public boolean meetsHeroCondition() {
        // Mutual exclusion: cannot acquire Hero if already Demon Lord
        if (this.hasTitle("Demon Lord")) return false;

        // Human race only
        if (!this.isHumanRace()) return false;

        // Taboo must be absent or at most level 2
        SkillInstance tabooInst = this.getSkillInstance("taboo");
        // A missing Taboo passes, and levels 0 to 2 pass.
        if (tabooInst != null && tabooInst.getLevel() > 2) return false;

        // Must have Hero or Great Hero skill
        if (!this.hasSkill("hero") && !this.hasSkill("great_hero")) return false;

        // S-class boss defeated at low health
        if (!this.hasDefeatedSBossAtLowHealth) return false;

        return true;
    }

    /**
     * Returns true if the player is eligible to be offered the Hero title.
     */
    public boolean canHeroBeOffered() {
        if (this.hasTitle("Hero")) return false;
        return this.meetsHeroCondition();
    }

    /**
     * Returns true if the player has defeated an S-class boss at low health.
     */
    public boolean hasDefeatedSBossAtLowHealth() {
        return this.hasDefeatedSBossAtLowHealth;
    }

    /**
     * Sets whether the player has defeated an S-class boss at low health.
     */
    public void setDefeatedSBossAtLowHealth(boolean value) {
        this.hasDefeatedSBossAtLowHealth = value;
        this.markDirty();
    }

    /**
     * Returns true if the given entity is one of the S-rank bosses registered in {@link #S_RANK_BOSS_TYPES}.
     */
    public static boolean isSRankBoss(Entity entity) {
        // Matches the full namespaced ID; an entity type with no registry key is never a boss.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && S_RANK_BOSS_TYPES.contains(key.toString());
    }

    /** Returns true if the hero timed combat boost is currently active. */
    public boolean hasHeroCombatBoost() {
        return this.getPDataBool("KumoHeroBoost", false);
    }

    /**
     * Returns the current hero combat boost amounts per stat.
     */
    public int getHeroBoostHP() {return this.heroBoostHP;}
    public int getHeroBoostMP() {return this.heroBoostMP;}
    public int getHeroBoostSPYellow() {return this.heroBoostSPYellow;}
    public int getHeroBoostSPRed() {return this.heroBoostSPRed;}
    public int getHeroBoostAttack() {return this.heroBoostAttack;}
    public int getHeroBoostDefense() {return this.heroBoostDefense;}
    public int getHeroBoostMagic() {return this.heroBoostMagic;}
    public int getHeroBoostResistance() {return this.heroBoostResistance;}
    public int getHeroBoostSpeed() {return this.heroBoostSpeed;}

    // ===== Hero Boost Setters =====
    public void setHeroBoostHP(int v) {this.heroBoostHP = v;}
    public void setHeroBoostMP(int v) {this.heroBoostMP = v;}
    public void setHeroBoostSPYellow(int v) {this.heroBoostSPYellow = v;}
    public void setHeroBoostSPRed(int v) {this.heroBoostSPRed = v;}
    public void setHeroBoostAttack(int v) {this.heroBoostAttack = v;}
    public void setHeroBoostDefense(int v) {this.heroBoostDefense = v;}
    public void setHeroBoostMagic(int v) {this.heroBoostMagic = v;}
    public void setHeroBoostResistance(int v) {this.heroBoostResistance = v;}
    public void setHeroBoostSpeed(int v) {this.heroBoostSpeed = v;}

    /**
     * The appraisal level in effect: the Appraisal skill's level, 1 without the skill (add-ons may
     * raise it).
     */
    public int getEffectiveAppraisalLevel() {
        SkillInstance appraisal = getSkillInstance("appraisal");
        return appraisal != null ? appraisal.getLevel() : 1;
    }

    // Stat growth (combat growth and the growth corrections): running totals of what each stat
    // gained, saved with the data and cleared by fullReset.
    private int attackGrowthBonus = 0;
    private int defenseGrowthBonus = 0;
    private int magicGrowthBonus = 0;
    private int resistanceGrowthBonus = 0;
    private int speedGrowthBonus = 0;

    /**
     * Zero and negative amounts are ignored, so growth bonuses only ever rise through these
     * adders.
     */
    public void addAttackGrowthBonus(int amount) { if (amount > 0) attackGrowthBonus += amount; }
    public void addDefenseGrowthBonus(int amount) { if (amount > 0) defenseGrowthBonus += amount; }
    public void addMagicGrowthBonus(int amount) { if (amount > 0) magicGrowthBonus += amount; }
    public void addResistanceGrowthBonus(int amount) { if (amount > 0) resistanceGrowthBonus += amount; }
    public void addSpeedGrowthBonus(int amount) { if (amount > 0) speedGrowthBonus += amount; }

    /**
     * Activates or refreshes the Hero timed combat boost. Each stored boost becomes the
     * larger of its current value and the given delta (halved unless true_unique is on).
     * The timer is reset to 1200 ticks; a full heal is armed only on a fresh activation.
     */
    public void applyHeroCombatBoost(int dlHP, int dlMP, int dlSPYellow, int dlSPRed,
                                     int dlAttack, int dlDefense, int dlMagic,
                                     int dlResistance, int dlSpeed) {
        boolean isTrueUnique = this.player != null
                && this.player.m_9236_().m_46469_()
                .m_46207_(ModGameRules.TRUE_UNIQUE);
        // With mult 1, only div changes the result: the delta is halved without true_unique and
        // kept whole with it.
        int mult = 1;
        int div = isTrueUnique ? 1 : 2;
        // Keep the larger of the existing boost and the new one.
        this.heroBoostHP = Math.max(this.heroBoostHP, dlHP * mult / div);
        this.heroBoostMP = Math.max(this.heroBoostMP, dlMP * mult / div);
        this.heroBoostSPYellow = Math.max(this.heroBoostSPYellow, dlSPYellow * mult / div);
        this.heroBoostSPRed = Math.max(this.heroBoostSPRed, dlSPRed * mult / div);
        this.heroBoostAttack = Math.max(this.heroBoostAttack, dlAttack * mult / div);
        this.heroBoostDefense = Math.max(this.heroBoostDefense, dlDefense * mult / div);
        this.heroBoostMagic = Math.max(this.heroBoostMagic, dlMagic * mult / div);
        this.heroBoostResistance = Math.max(this.heroBoostResistance, dlResistance * mult / div);
        this.heroBoostSpeed = Math.max(this.heroBoostSpeed, dlSpeed * mult / div);
        // Read before setting the flag; reading after would always give true and never arm the
        // heal.
        boolean wasBoost = this.getPDataBool("KumoHeroBoost", false);
        this.setPDataBool("KumoHeroBoost", true);
        // 60 * 20 = 1200 ticks, 60 seconds at 20 ticks per second. Every refresh resets the timer
        // to the full length.
        this.setPDataInt("KumoHeroTicks", HERO_COMBAT_BOOST_DURATION);
        // Arm the full heal only when the boost was not already active.
        if (!wasBoost) {
            // A refresh while the boost is active leaves the heal disarmed, so the full heal
            // happens once per activation.
            this.setPDataBool("KumoHeroHeal", true);
        }
        this.markDirty();
    }

    /**
     * Per-tick counter: decrements the ticks remaining and removes the boost
     * when the timer reaches zero.
     * On the first tick after activation (KumoHeroHeal=true) the player is
     * fully healed and MP and yellow SP are refilled once.
     */
    public void tickHeroCombatBoost() {
        // Nothing happens, not even the heal, unless the boost flag is set.
        if (!this.getPDataBool("KumoHeroBoost", false)) return;
        // Full-heal once on the first tick after activation
        if (this.getPDataBool("KumoHeroHeal", false) && this.player != null) {
            // Cleared before healing so the heal cannot repeat on later ticks. If player is null
            // the flag stays armed.
            this.setPDataBool("KumoHeroHeal", false);
            float healAmount = this.player.m_21233_() - this.player.m_21223_();
            if (healAmount > 0) {
                // Mark the heal as skill-driven while it is applied.
                this.setHealingFromSkill(true);
                this.player.m_5634_(healAmount);
                this.setHealingFromSkill(false);
            }
            // Also restore MP & SP to full so the heal is a complete recovery.
            this.currentMP = this.getMaxMP();
            this.currentSPYellow = this.getMaxSPYellow();
        }
        // A missing timer reads as 0, giving -1, so the boost ends on this tick. From 1200, it
        // ends on the 1200th tick.
        int t = this.getPDataInt("KumoHeroTicks", 0) - 1;
        this.setPDataInt("KumoHeroTicks", t);
        if (t <= 0) {
            // removeHeroCombatBoost also zeroes every stored amount, so the next activation starts
            // from 0 and heals again.
            this.removeHeroCombatBoost();
        }
    }

    /**
     * Ends the Hero timed combat boost: clears its flags and timer and resets
     * all stored boost amounts to zero.
     */
    public void removeHeroCombatBoost() {
        this.setPDataBool("KumoHeroBoost", false);
        this.setPDataInt("KumoHeroTicks", 0);
        this.setPDataBool("KumoHeroHeal", false);
        this.heroBoostHP = 0;
        this.heroBoostMP = 0;
        this.heroBoostSPYellow = 0;
        this.heroBoostSPRed = 0;
        this.heroBoostAttack = 0;
        this.heroBoostDefense = 0;
        this.heroBoostMagic = 0;
        this.heroBoostResistance = 0;
        this.heroBoostSpeed = 0;
        this.markDirty();
    }

    // ===== Helper Methods =====

    /** Checks if the player has any magic-type skill (see {@link #isMagicSkill(String)}). */
    private boolean hasMagicTypeSkill() {
        return this.skills.keySet().stream().anyMatch(this::isMagicSkill);
    }

    /** Checks whether a skill name is considered magic-based. */
    private boolean isMagicSkill(String skillName) {
        if (skillName == null) return false;
        String normalized = skillName.toLowerCase();
        // Any name containing "magic" counts, such as "magic_mass", plus exactly "hades" and
        // "abyss"; the match ignores case.
        return normalized.contains("magic") || normalized.equals("hades") || normalized.equals("abyss");
    }

    /** Checks whether a skill name is considered magic-based (instance). */
    public boolean isMagicSkillFor(String skillName) {
        return isMagicSkill(skillName);
    }

    // ===== Evolution system =====

    @Override
    public boolean canEvolveTo(Evolution target) {
        // A null target or a null current evolution means no evolution is possible.
        if (target == null || currentEvolution == null) return false;
        return currentEvolution.getPossibleEvolutions(this).contains(target);
    }

    @Override
    public void evolve(Evolution target) {
        this.startEvolution(target);
    }

    public void startEvolution(Evolution target) {
        // A target that fails canEvolveTo is dropped silently, and no event is posted.
        if (!canEvolveTo(target)) return;

        String oldEvoId = currentEvolution != null ? currentEvolution.getId() : "";

        // --- KumoPreEvolutionEvent: можно отменить ---
        var preEvent = new KumoPreEvolutionEvent(player, oldEvoId, target.getId());
        // If a listener cancels the pre-event, the method returns before any state changes, the
        // class switch included.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(preEvent)) return;

        // === ОСОБАЯ ЛОГИКА ДЛЯ КЛАССОВ (Моментальное переключение) ===
        if (target instanceof HumanEvolution he && he.isClass()) {
            String oldClassName = this.className;
            // A class switch only replaces className. Level, experience, stats and
            // previousEvolution are left as they are.
            this.className = target.getId();
            
            // Отправка уведомления о смене класса
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                net.minecraft.network.chat.MutableComponent separator = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                
                if (oldClassName.isEmpty()) {
                    // Первый выбор
                    net.minecraft.network.chat.MutableComponent classMsg = net.minecraft.network.chat.Component.m_237113_("You have chosen the ")
                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(target.getName())
                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" class!")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE));
                    
                    // Any class not listed gets an empty focus text, but the gray line is still
                    // sent.
                    String focusText = switch (he) {
                        case HUMAN_FIGHTER -> "Growth focus: Attack, HP";
                        case HUMAN_RANGER -> "Growth focus: Attack, Speed";
                        case HUMAN_MAGE -> "Growth focus: MP, Magic";
                        case HUMAN_TANKER -> "Growth focus: HP, Defense, Resistance";
                        default -> "";
                    };
                    net.minecraft.network.chat.MutableComponent focusMsg = net.minecraft.network.chat.Component.m_237113_(focusText).m_130940_(net.minecraft.ChatFormatting.GRAY);
                    
                    serverPlayer.m_213846_(separator);
                    serverPlayer.m_213846_(classMsg);
                    serverPlayer.m_213846_(focusMsg);
                    serverPlayer.m_213846_(separator);
                } else {
                    // Смена класса
                    String oldName = HumanEvolution.fromId(oldClassName) != null 
                            ? HumanEvolution.fromId(oldClassName).getName() 
                            : oldClassName;
                    net.minecraft.network.chat.MutableComponent switchMsg = net.minecraft.network.chat.Component.m_237113_("Changed class from ")
                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(oldName)
                                    .m_130940_(net.minecraft.ChatFormatting.RED))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" to ")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(target.getName())
                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_("!")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE));
                    
                    String focusText = switch (he) {
                        case HUMAN_FIGHTER -> "Growth focus: Attack, HP";
                        case HUMAN_RANGER -> "Growth focus: Attack, Speed";
                        case HUMAN_MAGE -> "Growth focus: MP, Magic";
                        case HUMAN_TANKER -> "Growth focus: HP, Defense, Resistance";
                        default -> "";
                    };
                    net.minecraft.network.chat.MutableComponent focusMsg = net.minecraft.network.chat.Component.m_237113_(focusText).m_130940_(net.minecraft.ChatFormatting.GRAY);
                    
                    serverPlayer.m_213846_(separator);
                    serverPlayer.m_213846_(switchMsg);
                    serverPlayer.m_213846_(focusMsg);
                    serverPlayer.m_213846_(separator);
                }
                SpiderCapability.sync(serverPlayer);
            }
            // Returns without setting isEvolving, so finalizeEvolution will never pick up a class
            // target started here.
            return; // Для классов эволюцию не запускаем
        }

        // Сохраняем прежнюю форму
        previousEvolution = currentEvolution;

        isEvolving = true;
        setTargetEvolutionId(target.getId());
        // 1..2 минуты (1200 тиков + random(0..1200))
        setEvolutionTimer(1200 + player.m_217043_().m_188503_(1201));

        boolean isCreative = player.m_7500_();
        // Creative players get no sleep effects, and their evolution finishes right away at the
        // end of this method.
        if (!isCreative) {
            applyEvolutionSleepEffects();
        }

        // Individual evolution message — sent to the evolving player
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // Берем имя ПРЕЖДЕ текущей формы (ИНДИВИДУАЛЬНОСТЬ)
            if (previousEvolution != null) {
                String oldName = previousEvolution.getName().toUpperCase();
                String newName = target.getName().toUpperCase();

                net.minecraft.network.chat.Component separator = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);

                net.minecraft.network.chat.Component change = net.minecraft.network.chat.Component.m_237113_("INDIVIDUAL [").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(oldName).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] EVOLVES INTO ")).m_130940_(ChatFormatting.WHITE)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + newName + "]").m_130940_(ChatFormatting.GREEN));

                serverPlayer.m_213846_(separator);
                serverPlayer.m_213846_(change);
                serverPlayer.m_213846_(separator);
            }

            // Sent whenever the player is a ServerPlayer, even when there is no previous form to
            // announce.
            SpiderCapability.sync(serverPlayer); // Принудительное обновление после мутации
        }

        if (isCreative) {
            finalizeEvolution();
        }
    }

    /**
     * Накладывает эффекты сна эволюции (слепота, полная медлительность и слабость).
     * Не накладывается, если у игрока есть навык "status_condition_nullification" или "exhaustion_nullification".
     */
    private void applyEvolutionSleepEffects() {
        if (player == null) return;

        // Если есть нужные навыки - не накладываем эффект СОН
        boolean hasNullification = hasSkill("exhaustion_nullification") || hasSkill("status_condition_nullification");
        if (hasNullification) return;

        // Используем закэшированные экземпляры как шаблоны
        if (cachedBlindness == null) {
            // Слепота (на 5 секунд)
            cachedBlindness = new MobEffectInstance(MobEffects.f_19610_, 100, 0, false, false);
            cachedBlindness.setCurativeItems(java.util.Collections.emptyList()); // Запрет на молоко

            // Полная медлительность (255 уровень)
            cachedSlowness = new MobEffectInstance(MobEffects.f_19597_, 40, 255, false, false);
            cachedSlowness.setCurativeItems(java.util.Collections.emptyList());

            // Слабость (не позволяет бить)
            cachedWeakness = new MobEffectInstance(MobEffects.f_19613_, 40, 255, false, false);
            cachedWeakness.setCurativeItems(java.util.Collections.emptyList());
        }

        // Копии, чтобы тики эффекта не расходовали длительность шаблона
        player.m_7292_(new MobEffectInstance(cachedBlindness));
        player.m_7292_(new MobEffectInstance(cachedSlowness));
        player.m_7292_(new MobEffectInstance(cachedWeakness));
    }

    private void finalizeEvolution() {
        // Needs both an active evolution and a non-empty target id. Otherwise the call is a no-op.
        if (isEvolving && !getTargetEvolutionId().isEmpty()) {
            Evolution target = Evolution.fromId(getTargetEvolutionId());
            // An id that no longer resolves ends the evolving state without changing form or
            // stats.
            if (target == null) {
                this.isEvolving = false;
                return;
            }

            // Read before currentEvolution is overwritten, so the post-evolution event carries the
            // old id.
            String oldEvoId = currentEvolution != null ? currentEvolution.getId() : "";

            // Если это класс и мы случайно попали сюда (хотя не должны), 
            // просто завершаем без мутации
            if (target instanceof HumanEvolution he && he.isClass()) {
                this.isEvolving = false;
                setEvolutionTimer(0);
                setTargetEvolutionId("");
                return;
            }

            this.currentEvolution = target;
            
            if (player != null) {
                setPDataString("KumoRace", target.getRaceId());
                setPDataString("KumoEvolution", target.getId());
            }
            
            // HumanEvolution classes have already returned above, so only other evolution types
            // can set className here.
            if (target.isClass()) {
                this.className = target.getId();
            }
            // Every completed evolution restarts progression at level 1 with zero experience.
            this.level = 1;
            this.experience = 0;
            this.resistanceTrainingDamage.clear(); // сброс накопленного урона при смене расы
            this.isEvolving = false;
            setEvolutionTimer(0);
            setTargetEvolutionId("");
            this.rottedHP = 0.0f; this.spaceRottedHP = 0.0f; this.setRotTimer(0);

            // При эволюции в этих драконов теряются навык вирма и титул Wyrm
            if (target instanceof EarthDragonEvolution ag && ag == EarthDragonEvolution.EARTH_DRAGON_ARABA) {
                removeSkill("earth_wyrm");
                removeTitle("Wyrm");
            }
            if (target instanceof FireDragonEvolution rd && rd == FireDragonEvolution.FIRE_DRAGON_REND) {
                removeSkill("fire_wyrm");
                removeTitle("Wyrm");
            }
            if (target instanceof LightDragonEvolution bk && bk == LightDragonEvolution.LIGHT_DRAGON_BYAKU) {
                removeSkill("light_wyrm");
                removeTitle("Wyrm");
            }

            // Случайное определение ogreMagicCapable при первой эволюции до ogre
            if (target instanceof GoblinEvolution gev) {
                boolean isOgreLine = gev == GoblinEvolution.OGRE || gev == GoblinEvolution.OGRE_SHAMAN
                    || gev == GoblinEvolution.HIGH_OGRE || gev == GoblinEvolution.OGRE_GENERAL
                    || gev == GoblinEvolution.OGRE_KING || gev == GoblinEvolution.ONI;
                // A true result is kept for good. A false result is rolled again on each later
                // evolution into the ogre line.
                if (isOgreLine && !ogreMagicCapable) {
                    // Если класс goblin_shaman - гарантированно 100% магический,
                    // иначе 30% шанс
                    if ("goblin_shaman".equals(className)) {
                        ogreMagicCapable = true;
                    } else {
                        net.minecraft.util.RandomSource rand = player != null ? player.m_217043_() : net.minecraft.util.RandomSource.m_216327_();
                        ogreMagicCapable = rand.m_188501_() < 0.30f;
                    }
                }
            }

            // Прирост при эволюции (через RaceGrowth)
            RaceGrowth.StatDelta evoBonus = RaceGrowth.getDelta1(target, this.className, this.ogreMagicCapable);
            this.maxHP += evoBonus.hp(); this.maxMP += evoBonus.mp();
            this.maxSPYellow += evoBonus.spY(); this.maxSPRed += evoBonus.spR();
            this.attack += evoBonus.atk(); this.defense += evoBonus.def();
            this.magic += evoBonus.mag();
            this.resistance += evoBonus.res(); this.speed += evoBonus.spd();
            applySpeedGrowthCorrection(); applyMagicCapacityGrowthCorrection();
            applyLifeGrowthCorrection(); applySpGrowthCorrection(); applySpRedGrowthCorrection();
            applyAttackGrowthCorrection(); applyDefenseGrowthCorrection(); applyMagicGrowthCorrection();

            // The pools are filled only after the corrections, so they start full at the corrected
            // maximums.
            this.currentSPYellow = this.maxSPYellow;
            this.currentSPRed = this.maxSPRed;
            this.currentMP = this.maxMP;
            
            // Вычитаем накопленное излишнее восстановление (только для игроков, не криатив)
            if (player != null && !player.m_7500_()) {
                net.minecraft.util.RandomSource rand = player.m_217043_();
                // These locals read the corrected maximums through the getters and hide the fields
                // of the same names.
                int maxMP = getMaxMP();
                int maxSPRed = getMaxSPRed();
                
                // Случайно вычитаем 1-100% от максимального значения
                int mpPercent = 1 + rand.m_188503_(100); // 1-100%
                int spPercent = 1 + rand.m_188503_(100); // 1-100%
                
                // This is ceiling division with a floor of 1. For example, maxMP 37 at 10% gives
                // (370 + 99) / 100 = 4, and a maxMP of 0 still costs 1.
                int mpToConsume = Math.max(1, (maxMP * mpPercent + 99) / 100); // ceil division
                int spToConsume = Math.max(1, (maxSPRed * spPercent + 99) / 100); // ceil division
                
                // Вычитаем сначала накопленный избыток, потом из текущих значений
                int mpFromExcess = Math.min(excessMP, mpToConsume);
                int spFromExcess = Math.min(excessSPRed, spToConsume);
                
                int mpRemaining = mpToConsume - mpFromExcess;
                int spRemaining = spToConsume - spFromExcess;
                
                excessMP -= mpFromExcess;
                excessSPRed -= spFromExcess;
                
                if (mpRemaining > 0) {
                    // The deduction never takes a pool below 1.
                    this.setMP(Math.max(1, getMP() - mpRemaining));
                }
                if (spRemaining > 0) {
                    this.setSPRed(Math.max(1, getSPRed() - spRemaining));
                }
            }

            if (player != null) {
                player.m_6210_();
                // Runs for every non-null player, so the body parts always match the new form.
                com.aldeto.mod.core.evolution.PlayerMultipartHandler.refreshParts(player, target);

                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    // Звук эволюции
                    serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), net.minecraft.sounds.SoundEvents.f_12496_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);

                    serverPlayer.m_213846_(net.minecraft.network.chat.Component.m_237113_("Evolution complete!").m_130940_(ChatFormatting.GREEN));

                    // Награда при эволюции: случайный опыт мастерства всем навыкам
                    for (SkillInstance skill : this.skills.values()) {
                        int req = skill.getRequiredExperience();
                        if (req > 0) {
                            // The bound of req + 1 gives a roll from 0 to req inclusive. A skill
                            // can gain nothing or a full requirement's worth. Skills reporting no
                            // positive requirement are skipped.
                            int rngExp = player.m_217043_().m_188503_(req + 1);
                            skill.addExperience(rngExp, player);
                        }
                    }

                    // Даём очки за саму эволюцию
                    this.addSkillPoints(target.getEvolutionBonusPoints());

                    // Выдаём бонусы эволюции
                    grantEvolutionBonuses(target);
                    
                    SpiderCapability.sync(serverPlayer);
                }

                // Заполняем шкалы (при эволюции всё хил)
                player.m_21153_(getMaxHP());
                // Uses red SP as it stands after the deduction, not its maximum.
                player.m_36324_().m_38705_(getSPRed());

                // Снимаем эффекты сна эволюции
                player.m_21195_(MobEffects.f_19610_);
                player.m_21195_(MobEffects.f_19597_);
                player.m_21195_(MobEffects.f_19613_);

                // --- KumoEvolutionEvent: уведомляет моды после успешной эволюции ---
                var evoEvent = new KumoEvolutionEvent(player, oldEvoId, target.getId());
                // Posted last, once all state is final. The result is ignored, so listeners cannot
                // undo the evolution.
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(evoEvent);
            }
        }
    }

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
        tag.m_128405_("AttackGrowthBonus", attackGrowthBonus);
        tag.m_128405_("DefenseGrowthBonus", defenseGrowthBonus);
        tag.m_128405_("MagicGrowthBonus", magicGrowthBonus);
        tag.m_128405_("ResistanceGrowthBonus", resistanceGrowthBonus);
        tag.m_128405_("SpeedGrowthBonus", speedGrowthBonus);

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

        // Load stat growth bonuses
        attackGrowthBonus = nbt.m_128451_("AttackGrowthBonus");
        defenseGrowthBonus = nbt.m_128451_("DefenseGrowthBonus");
        magicGrowthBonus = nbt.m_128451_("MagicGrowthBonus");
        resistanceGrowthBonus = nbt.m_128451_("ResistanceGrowthBonus");
        speedGrowthBonus = nbt.m_128451_("SpeedGrowthBonus");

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

    public void setSwordsmanshipDamageDealt(int v) { setPDataInt("KumoSwordsmanshipDamageDealt", v); }
    public int getThreadsmanshipDamageDealt() { return getPDataInt("KumoThreadsmanshipDamageDealt", 0); }
    public void setThreadsmanshipDamageDealt(int v) { setPDataInt("KumoThreadsmanshipDamageDealt", v); }

    public Map<UUID, MarkedEntity> getMarkedEntities() {
        return Collections.unmodifiableMap(markedEntities);
    }

    public MarkedEntity getMarkedEntity(UUID uuid) {
        return markedEntities.get(uuid);
    }

    public boolean hasMark(UUID uuid) {
        return markedEntities.containsKey(uuid);
    }

    public boolean addMark(MarkedEntity mark) {
        // At most 10 marks; an already marked uuid is rejected rather than replaced, and both
        // cases return false.
        if (markedEntities.size() >= MAX_MARKED_ENTITIES) return false;
        if (markedEntities.containsKey(mark.uuid())) return false;
        markedEntities.put(mark.uuid(), mark);
        return true;
    }

    public void removeMark(UUID uuid) {
        markedEntities.remove(uuid);
    }

    public void updateMarkPosition(UUID uuid, ResourceKey<Level> dimension, BlockPos position) {
        MarkedEntity existing = markedEntities.get(uuid);
        if (existing != null) {
            // Only moves an existing mark; an unknown uuid never adds one, so the limit of 10
            // holds.
            markedEntities.put(uuid, existing.withPosition(dimension, position));
        }
    }

    public int getMarkedEntityCount() {
        return markedEntities.size();
    }

    public boolean canMarkMore() {
        return markedEntities.size() < MAX_MARKED_ENTITIES;
    }

    public Map<UUID, SoulMarkData> getSoulMarks() {
        return Collections.unmodifiableMap(soulMarks);
    }

    public SoulMarkData getSoulMark(UUID uuid) {
        return soulMarks.get(uuid);
    }

    public boolean hasSoulMark(UUID uuid) {
        return soulMarks.containsKey(uuid);
    }

    public boolean addSoulMark(SoulMarkData mark, UUID ownerUuid) {
        if (soulMarks.size() >= MAX_SOUL_MARKS) return false;
        if (soulMarks.containsKey(mark.uuid())) return false;
        soulMarks.put(mark.uuid(), mark);
        // The registry entry is made only once the mark is stored; the one-argument overload
        // passes a null owner through.
        SoulMarkRegistry.registerOwner(mark.uuid(), ownerUuid);
        return true;
    }

    public boolean addSoulMark(SoulMarkData mark) {
        return addSoulMark(mark, null);
    }

    public void removeSoulMark(UUID uuid) {
        removeSoulMark(uuid, null);
    }

    public void removeSoulMark(UUID markedUuid, UUID ownerUuid) {
        soulMarks.remove(markedUuid);
        // Without an owner, only the local entry is dropped and the registry is left as is.
        if (ownerUuid != null) {
            SoulMarkRegistry.unregisterOwner(markedUuid, ownerUuid);
        }
    }

    public void updateSoulMarkPosition(UUID uuid, ResourceKey<Level> dimension, BlockPos position) {
        SoulMarkData existing = soulMarks.get(uuid);
        if (existing != null) {
            soulMarks.put(uuid, existing.withPosition(dimension, position));
        }
    }

    public int getSoulMarkCount() {
        return soulMarks.size();
    }

    public boolean canMarkMoreSouls() {
        return soulMarks.size() < MAX_SOUL_MARKS;
    }

    // ==================================================
    // 精密魔力蓄力状态
    // ==================================================

    public int getPreciseMagicChargeMode() { return preciseMagicChargeMode; }
    public void setPreciseMagicChargeMode(int mode) { this.preciseMagicChargeMode = mode; }

    public float getPreciseMagicChargePercent() { return preciseMagicChargePercent; }
    /**
     * Clamped to 0.001..1.0, so the share is never zero or above the whole stat.
     */
    public void setPreciseMagicChargePercent(float p) { this.preciseMagicChargePercent = Math.max(0.001f, Math.min(1.0f, p)); }

    public int getPreciseMagicChargeFlat() { return preciseMagicChargeFlat; }
    /**
     * Clamped to 1..99999, so flat mode never charges zero.
     */
    public void setPreciseMagicChargeFlat(int flat) { this.preciseMagicChargeFlat = Math.max(1, Math.min(99999, flat)); }

    // ==================================================
    // 思念波状态
    // ==================================================

    public boolean isTelepathyActive() { return telepathyActive; }
    public void setTelepathyActive(boolean active) { this.telepathyActive = active; }

    @Nullable
    public UUID getSelectedDirectTalkTarget() { return selectedDirectTalkTarget; }
    public void setSelectedDirectTalkTarget(@Nullable UUID uuid) { this.selectedDirectTalkTarget = uuid; }

    /**
     * 获取精密魔力在特定等级下的实际蓄力速度。
     * 精密等级1~9且没有 height_of_occultism 技能时，速度受缓冲区上限约束。
     *
     * @param preciseLv 精密等级
     * @return 蓄力速度 MP/s
     */
    public int getEffectiveMagicChargeMpPerSec(int preciseLv) {
        if (preciseLv <= 0) return 0;
        boolean hasHeightOfCognition = hasSkill("height_of_occultism");
        // Level 10 and up, or the height_of_occultism skill, lifts the cap; this must stay in step
        // with getMagicChargeMaxMp.
        boolean bypassCap = preciseLv >= 10 || hasHeightOfCognition;
        int magicStat = getMagic();
        // Buffer cap is a tenth of the magic stat per precise level, truncated: magic 500 at level
        // 3 gives 150 MP.
        int maxMp = (int) (magicStat * 0.1f * preciseLv);

        // 基础速度：按比例或绝对值
        int baseSpeed;
        if (preciseMagicChargeMode == 0) {
            // Mode 0 takes a share of the magic stat (0.01 of 500 gives 5); every other mode value
            // uses the flat amount.
            baseSpeed = (int) (preciseMagicChargePercent * magicStat);
        } else {
            baseSpeed = preciseMagicChargeFlat;
        }

        // 上限约束：精密等级1~9 且 无认知特性 时，速度≤缓冲区上限
        if (!bypassCap && maxMp > 0) {
            baseSpeed = Math.min(baseSpeed, maxMp);
        }

        // Any positive level charges at least 1 MP/s, even when the percent share truncates to 0.
        return Math.max(1, baseSpeed);
    }

    /**
     * 获取精密魔力缓冲区上限 MP。
     */
    public int getMagicChargeMaxMp(int preciseLv) {
        if (preciseLv <= 0) return 0;
        boolean hasHeightOfCognition = hasSkill("height_of_occultism");
        // Integer.MAX_VALUE stands for no cap; adding to it overflows int.
        if (hasHeightOfCognition || preciseLv >= 10) return Integer.MAX_VALUE;
        return (int) (getMagic() * 0.1f * preciseLv);
    }

    /** 默认蓄力速度 */
    public int getDefaultChargeMpPerSec() {
        int magicStat = getMagic();
        // Same as percent mode at 0.01, floored at 1: magic 50 gives 1.
        return Math.max(1, (int) (magicStat * 0.01f));
    }

    /** 默认蓄力上限 */
    public int getDefaultChargeMaxMp() {
        int magicStat = getMagic();
        // Same as the level 1 cap, floored at 1.
        return Math.max(1, (int) (magicStat * 0.1f));
    }

    /** 是否正在右键蓄力。 */
    public boolean isChargingRightClick() { return chargingRightClick; }
    public void setChargingRightClick(boolean charging) { this.chargingRightClick = charging; }

    public boolean addConsideredTeammate(UUID uuid) {
        return consideredTeammates.add(uuid);
    }

    public boolean removeConsideredTeammate(UUID uuid) {
        return consideredTeammates.remove(uuid);
    }

    public boolean isConsideredTeammate(UUID uuid) {
        return consideredTeammates.contains(uuid);
    }

    /**
     * Read-only view in insertion order that reflects later adds and removes.
     */
    public java.util.Set<UUID> getConsideredTeammates() {
        return java.util.Collections.unmodifiableSet(consideredTeammates);
    }

    public int getConsideredTeammateCount() {
        return consideredTeammates.size();
    }

}
