package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.other.DesireSkill;
import com.aldeto.mod.core.skill.impl.other.DignitySkill;
import com.aldeto.mod.core.skill.impl.other.PrideSkill;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * 玩家已学习技能的运行时实例。
 * <p>
 * 代表玩家在游戏过程中实际拥有的技能实例，包含技能的等级、经验、冷却和运行时状态。
 * 与 {@link Skill} 的区别：
 * <ul>
 *   <li><b>Skill</b> - 技能蓝图，定义技能的属性和逻辑，全局共享</li>
 *   <li><b>SkillInstance</b> - 玩家实例，存储具体数据，每个玩家独立</li>
 * </ul>
 *
 * <h3>核心功能</h3>
 * <ul>
 *   <li><b>等级系统</b> - 通过累积经验提升技能等级，解锁新能力</li>
 *   <li><b>冷却管理</b> - 追踪技能冷却时间，控制使用频率</li>
 *   <li><b>子模式选择</b> - 为多模式技能记录当前选择的子模式</li>
 *   <li><b>启用/禁用</b> - 控制技能是否可用，不影响已学习状态</li>
 * </ul>
 *
 * <h3>经验与等级</h3>
 * 技能通过获得经验来升级：
 * <pre>{@code
 * // 添加经验
 * int newLevel = skill.addExperience(100, player);
 * if (newLevel > 0) {
 *     // 升级时的处理（通知、解锁等）
 * }
 * 
 * // 检查进度
 * int currentExp = skill.getExperience();
 * int needed = skill.getRequiredExperience();
 * float progress = (float) currentExp / needed;
 * }</pre>
 *
 * <h3>冷却管理</h3>
 * 冷却时间按模式索引独立管理，每tick更新：
 * <pre>{@code
 * // 在技能使用时启动冷却
 * skill.startCooldown(100, 1); // 模式1的冷却，100tick
 * 
 * // 检查是否可用
 * if (!skill.isOnCooldown(1)) {
 *     // 可以使用模式1
 * }
 * 
 * // 每tick调用
 * skill.tick(); // 自动递减冷却时间
 * }</pre>
 *
 * <h3>使用示例</h3>
 * <pre>{@code
 * // 创建技能实例
 * SkillInstance fireball = new SkillInstance("fireball", 1);
 * 
 * // 添加经验并升级
 * fireball.addExperience(500, player); // 可能升到2级
 * 
 * // 使用技能
 * Skill skillDef = SkillManager.getSkill("fireball").orElse(null);
 * if (skillDef != null) {
 *     // 获取技能信息
 *     String skillName = SkillManager.getDisplayName(fireball.getName());
 *     int level = fireball.getLevel();
 *     
 *     // 检查冷却
 *     if (!fireball.isOnCooldown(1)) {
 *         // 执行技能逻辑
 *         // ...
 *         
 *         // 启动冷却
 *         fireball.startCooldown(100, 1);
 *     }
 * }
 * }</pre>
 *
 * @see Skill 技能定义类
 * @see SkillSlot 技能槽位类
 * @see SkillManager 技能管理器
 */
public class SkillInstance {
    /** 技能ID（与Skill.getId()一致） */
    private final String name;

    /** 缓存的技能定义对象，避免频繁查询 */
    private final Skill cachedSkillDef;

    /** 当前等级 */
    private int level;
    
    /** 当前经验值 */
    private int experience;
    
    /** 当前子模式索引（0=默认模式，1+=子模式索引） */
    private int subModeIndex = 0;
    
    /** 是否启用（独立于解锁状态） */
    private boolean enabled = true;
    
    /** 当前剩余冷却时间（tick） - 按模式索引分别存储，支持多模式独立冷却 */
    private final Map<Integer, Integer> cooldownTicksByMode = new HashMap<>();
    
    /** 最大冷却时间（tick） - 按模式索引分别存储，用于UI显示 */
    private final Map<Integer, Integer> maxCooldownTicksByMode = new HashMap<>();
    
    /** 运行时状态：蓄力剩余时间（tick）- total - charge = 已蓄力tick数 */
    private int castingTicks = 0;
    
    /** 运行时状态：蓄力最大时间（tick） */
    private int maxCastingTicks = 0;
    
    /** 运行时状态：等待执行的模式索引（蓄力完成/松手后执行） */
    private int pendingModeIndex = 0;

    /** 运行时状态：蓄力是否已完成（等待服务端执行） */
    private boolean castCompleted = false;

    /** 运行时状态：蓄力与子模式已锁定，等待玩家松开按键（单次蓄力技能） */
    private boolean awaitingRelease = false;

    /**
     * 蓄力时是否在服务端使用按住判定（长按或含有长按的组合技）。
     * 此标志持久化到NBT。
     */
    private boolean holdToCast = false;

    /**
     * 运动槽位按住激活标记（连续运动行为如奔跑/冲刺）。
     * 持久化到NBT。
     */
    private boolean channelingActive = false;

    /**
     * 创建技能实例。
     * <p>
     * 自动从SkillManager获取技能定义，验证等级范围（1到MaxLevel）。
     *
     * @param name 技能ID（必须与Skill.getId()对应）
     * @param level 初始等级（会被限制在1-MaxLevel范围内）
     * @param type 技能类型（ACTIVE或PASSIVE）
     */
    public SkillInstance(String name, int level, SkillType type) {
        this.name = name;

        // 缓存技能定义对象（等级上限依赖于它）
        this.cachedSkillDef = SkillManager.getSkill(name).orElse(null);

        // Example: requesting level 15 for an unregistered skill gives 10, and 0 gives 1. If the
        // definition's maximum is below 1, the result is still 1.
        this.level = Math.max(1, Math.min(level, getMaxLevelForSkill()));
        this.experience = 0;
        this.type = type;
    }

    /**
     * 创建技能实例（默认主动技能类型）。
     *
     * @param name 技能ID
     * @param level 初始等级
     */
    public SkillInstance(String name, int level) {
        this(name, level, SkillType.ACTIVE);
    }

    /**
     * 创建技能实例基础版（等级1）。
     *
     * @param name 技能ID
     */
    public SkillInstance(String name) {
        this(name, 1, SkillType.ACTIVE);
    }
    
    /**
     * 获取技能是否启用。
     * 独立于解锁状态，控制技能是否可用。
     * 
     * @return 如果启用返回true
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 设置技能启用状态。
     * 
     * @param enabled 是否启用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** 技能类型（主动/被动） */
    private final SkillType type;

    /**
     * 获取技能ID。
     *
     * @return 技能唯一标识符
     */
    public String getName() {
        return name;
    }
    
    /**
     * 获取技能类型。
     * 
     * @return 技能类型（ACTIVE或PASSIVE）
     */
    public SkillType getType() {
        return type;
    }
    
    /**
     * 检查是否为主动技能。
     * 
     * @return 如果是主动技能返回true
     */
    public boolean isActive() {
        return type == SkillType.ACTIVE;
    }
    
    /**
     * 检查是否为被动技能。
     * 
     * @return 如果是被动技能返回true
     */
    public boolean isPassive() {
        return type == SkillType.PASSIVE;
    }

    /**
     * 获取当前等级。
     *
     * @return 技能等级
     */
    public int getLevel() {
        return level;
    }

    /**
     * 获取技能的最大等级。
     * <p>
     * 从缓存的技能定义获取maxLevel，如果技能未注册则默认返回10。
     *
     * @return 技能能达到的最大等级
     */
    public int getMaxLevel() {
        return getMaxLevelForSkill();
    }

    /**
     * 获取当前经验值。
     *
     * @return 经验值
     */
    public int getExperience() {
        return experience;
    }

    /**
     * 获取当前剩余冷却时间（tick）。
     * <p>
     * 0表示可以立即使用。
     *
     * @return 默认模式的冷却tick数
     */
    public int getCooldownTicks() {
        // The no-argument cooldown and percent variants always address mode 1.
        return getCooldownTicks(1); // 默认获取模式1的冷却
    }

    /**
     * 获取特定模式的剩余冷却时间（tick）。
     * <p>
     * 每个模式独立管理冷却，支持不同模式有不同的冷却周期。
     *
     * @param modeIndex 模式索引（1-based）
     * @return 该模式的冷却tick数
     */
    public int getCooldownTicks(int modeIndex) {
        // A mode with no entry counts as 0 ticks, meaning ready.
        return cooldownTicksByMode.getOrDefault(modeIndex, 0);
    }

    /**
     * 获取最大冷却时间（tick）。
     * <p>
     * 用于计算冷却进度百分比。
     *
     * @return 默认模式的最大冷却tick数
     */
    public int getMaxCooldownTicks() {
        return getMaxCooldownTicks(1); // 默认获取模式1的最大冷却
    }

    /**
     * 获取特定模式的最大冷却时间（tick）。
     * <p>
     * 用于计算该模式的冷却进度百分比。
     *
     * @param modeIndex 模式索引（1-based）
     * @return 该模式的最大冷却tick数
     */
    public int getMaxCooldownTicks(int modeIndex) {
        return maxCooldownTicksByMode.getOrDefault(modeIndex, 0);
    }

    /**
     * 获取蓄力剩余时间（tick）。
     *
     * @return 剩余蓄力tick数
     */
    public int getCastingTicks() {
        return castingTicks;
    }

    /**
     * 获取蓄力最大持续时间（tick）。
     *
     * @return 总蓄力tick数
     */
    public int getMaxCastingTicks() {
        return maxCastingTicks;
    }

    /**
     * 获取等待执行的模式索引。
     *
     * @return 模式索引（1-based）
     */
    public int getPendingModeIndex() {
        return pendingModeIndex;
    }

    /**
     * 蓄力是否已结束并等待松开释放。
     *
     * @return 等待释放返回true
     */
    public boolean isAwaitingRelease() {
        return awaitingRelease;
    }

    /**
     * 当前蓄力是否走按住松手流程（长按技能或含长按模式的组合）。
     *
     * @return 按住蓄力时返回true
     */
    public boolean isHoldToCast() {
        return holdToCast;
    }

    /**
     * 连续运动槽位是否处于按住期间的激活状态。
     *
     * @return 激活时返回true
     */
    public boolean isChannelingActive() {
        return channelingActive;
    }

    /**
     * 获取蓄力已过时间（tick）。
     *
     * @return 已过蓄力tick数
     */
    public int getCastingElapsedTicks() {
        // Clamped so it never goes negative. After markAwaitingRelease, castingTicks is 0 while
        // maxCastingTicks is kept, so this returns the full charge length.
        return Math.max(0, maxCastingTicks - castingTicks);
    }

    /**
     * 获取蓄力已过时间（整秒，向下取整）。
     *
     * @return 已过蓄力秒数
     */
    public int getCastingElapsedSeconds() {
        // Whole seconds at 20 ticks each: 39 elapsed ticks give 1.
        return getCastingElapsedTicks() / 20;
    }

    /**
     * 获取本次蓄力完整所需时间（秒，向下取整）。
     *
     * @return 蓄力所需秒数
     */
    public int getCastingRequiredSeconds() {
        return Math.max(0, maxCastingTicks) / 20;
    }

    /**
     * 检查技能是否有任何模式仍在冷却。
     *
     * @return 存在未结束冷却返回true
     */
    public boolean isOnCooldown() {
        // True if any mode is cooling, not only the mode about to be used.
        for (int ticks : cooldownTicksByMode.values()) {
            if (ticks > 0) return true;
        }
        return false;
    }

    /**
     * 检查特定模式是否在冷却中。
     *
     * @param modeIndex 模式索引（1-based）
     * @return 如果冷却中返回true
     */
    public boolean isOnCooldown(int modeIndex) {
        return getCooldownTicks(modeIndex) > 0;
    }

    /**
     * 技能当前是否处于蓄力阶段。
     *
     * @return 正在蓄力返回true
     */
    public boolean isCasting() {
        return castingTicks > 0;
    }

    /**
     * 获取默认模式（1）的剩余冷却比例。
     * <p>
     * 1.0表示刚开始冷却，0.0表示可以使用。
     *
     * @return 剩余冷却比例（0.0~1.0）
     */
    public float getCooldownPercent() {
        return getCooldownPercent(1); // 默认获取模式1的冷却
    }

    /**
     * 获取特定模式的剩余冷却比例。
     * <p>
     * 计算：当前冷却 / 最大冷却。
     * <p>
     * 例如20tick冷却，当前10tick，结果为50%（0.5）。
     *
     * @param modeIndex 模式索引（1-based）
     * @return 该模式的剩余冷却比例（0.0~1.0）
     */
    public float getCooldownPercent(int modeIndex) {
        int maxTicks = getMaxCooldownTicks(modeIndex);
        // With no maximum recorded there is no cooldown, and the division by zero is avoided.
        if (maxTicks <= 0) return 0.0f;
        return (float) getCooldownTicks(modeIndex) / (float) maxTicks;
    }

    /**
     * 获取蓄力剩余比例。
     *
     * @return 剩余蓄力比例（0.0~1.0）
     */
    public float getCastingPercent() {
        if (maxCastingTicks <= 0) return 0.0f;
        // Remaining fraction, counting down: with 60 max and 15 left this is 0.25, not 0.75.
        return (float) castingTicks / (float) maxCastingTicks;
    }

    /**
     * 启动默认模式（1）的冷却。
     * <p>
     * 设置当前冷却和最大冷却为相同值。
     *
     * @param ticks 冷却时间（tick）
     */
    public void startCooldown(int ticks) {
        startCooldown(ticks, 1); // 默认为模式1启动冷却
    }

    /**
     * 启动特定模式的冷却。
     * <p>
     * 设置该模式的当前冷却和最大冷却为相同值。
     *
     * @param ticks 冷却时间（tick）
     * @param modeIndex 模式索引（1-based）
     */
    public void startCooldown(int ticks, int modeIndex) {
        // A non-positive duration clears the mode instead of storing it, so values set here are
        // always positive.
        if (ticks <= 0) {
            cooldownTicksByMode.remove(modeIndex);
            maxCooldownTicksByMode.remove(modeIndex);
            return;
        }
        cooldownTicksByMode.put(modeIndex, ticks);
        maxCooldownTicksByMode.put(modeIndex, ticks);
    }

    /**
     * 设置默认模式（1）的冷却值。
     * <p>
     * 与startCooldown不同，此方法可以设置不同的current和max值，
     * 常用于恢复保存的冷却状态。
     *
     * @param current 当前剩余冷却时间（tick）
     * @param max 最大冷却时间（tick）
     */
    public void setCooldown(int current, int max) {
        setCooldown(current, max, 1); // 默认为模式1设置冷却
    }

    /**
     * 设置特定模式的冷却值。
     * <p>
     * 与startCooldown不同，此方法可以设置不同的current和max值，
     * 常用于恢复保存的冷却状态。
     *
     * @param current 该模式的当前剩余冷却时间（tick）
     * @param max 该模式的最大冷却时间（tick）
     * @param modeIndex 模式索引（1-based）
     */
    public void setCooldown(int current, int max, int modeIndex) {
        // If either value is not positive the mode is cleared. Absent or zero NBT values therefore
        // load as no cooldown.
        if (current <= 0 || max <= 0) {
            cooldownTicksByMode.remove(modeIndex);
            maxCooldownTicksByMode.remove(modeIndex);
            return;
        }
        cooldownTicksByMode.put(modeIndex, current);
        maxCooldownTicksByMode.put(modeIndex, max);
    }

    /**
     * 开始蓄力。
     *
     * @param ticks 蓄力时长（tick）
     * @param modeIndex 最终执行模式
     * @param holdToCast 蓄力时是否执行服务端按住检查
     */
    public void startCasting(int ticks, int modeIndex, boolean holdToCast) {
        // Negative durations become 0. In that case isCasting is false at once, and tick() never
        // raises the completion flag for this cast.
        int clampedTicks = Math.max(0, ticks);
        this.castingTicks = clampedTicks;
        this.maxCastingTicks = clampedTicks;
        this.pendingModeIndex = modeIndex;
        this.holdToCast = holdToCast;
        this.awaitingRelease = false;
        this.castCompleted = false;
        // Starting a cast ends any channeling, and startChanneling ends any cast, so the two never
        // run together.
        this.channelingActive = false;
    }

    /**
     * 开始运动槽位的按住激活状态（连续运动行为如奔跑/冲刺）。
     * castingTicks/maxCastingTicks 被清零，isCasting() 因此返回false。
     * 技能通过 isChannelingActive() 获取激活状态。
     *
     * @param modeIndex 为该运动槽位执行的模式索引
     */
    public void startChanneling(int modeIndex) {
        // holdToCast is left as it was, unlike in startCasting.
        this.pendingModeIndex = modeIndex;
        this.castingTicks = 0;
        this.maxCastingTicks = 0;
        this.castCompleted = false;
        this.awaitingRelease = false;
        this.channelingActive = true;
    }

    /**
     * 清除按住激活状态（运动释放时调用）。
     */
    public void clearChanneling() {
        this.channelingActive = false;
    }

    /**
     * 清除蓄力状态。
     */
    public void clearCasting() {
        this.castingTicks = 0;
        this.maxCastingTicks = 0;
        this.pendingModeIndex = 0;
        this.castCompleted = false;
        this.awaitingRelease = false;
        this.holdToCast = false;
        this.channelingActive = false;
    }

    /**
     * 标记进入等待松开阶段（单次蓄力）。
     */
    public void markAwaitingRelease() {
        // Only the remaining ticks are zeroed. maxCastingTicks and pendingModeIndex stay, so the
        // pending mode can still run on release.
        this.castingTicks = 0;
        this.awaitingRelease = true;
        this.castCompleted = false;
    }

    /**
     * 读取并清除蓄力完成标记。
     *
     * @return 本tick是否为蓄力刚完成
     */
    public boolean pollCastCompleted() {
        // Read-and-clear, so a completed cast is reported to at most one caller.
        if (!castCompleted) return false;
        castCompleted = false;
        return true;
    }

    /**
     * 检查是否有待处理的蓄力完成标记。
     *
     * @return 有完成标记返回true
     */
    public boolean hasPendingCastCompletion() {
        return castCompleted;
    }

    /**
     * 每tick更新冷却和运行时状态。
     * <p>
     * 每tick将所有模式的冷却时间减1，直到0为止。
     */
    public void tick() {
        // An explicit iterator lets expired entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Integer>> iterator = cooldownTicksByMode.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            int next = entry.getValue() - 1;
            // A value of 1 expires on this tick. The mode's maximum is dropped with it, so the
            // percentage reads 0.
            if (next <= 0) {
                iterator.remove();
                maxCooldownTicksByMode.remove(entry.getKey());
                continue;
            }
            entry.setValue(next);
        }

        // The completion flag is raised only on the tick the counter goes from 1 to 0, and only
        // for a cast with a nonzero length.
        if (castingTicks > 0) {
            castingTicks--;
            if (castingTicks == 0 && maxCastingTicks > 0) {
                castCompleted = true;
            }
        }
    }

    /**
     * 保存蓄力状态到 NBT。
     *
     * @param tag 目标 NBT
     */
    public void saveCastingState(CompoundTag tag) {
        // Cooldowns are not written here; saveCooldownState writes them separately.
        tag.m_128405_("CastingTicks", castingTicks);
        tag.m_128405_("MaxCastingTicks", maxCastingTicks);
        tag.m_128405_("PendingModeIndex", pendingModeIndex);
        tag.m_128379_("CastCompleted", castCompleted);
        tag.m_128379_("AwaitingRelease", awaitingRelease);
        tag.m_128379_("HoldToCast", holdToCast);
        tag.m_128379_("ChannelingActive", channelingActive);
    }

    /**
     * 从 NBT 加载蓄力状态。
     *
     * @param tag 源 NBT
     */
    public void loadCastingState(CompoundTag tag) {
        // Missing keys fall back to 0 or false, so tags that lack any of these keys still load.
        this.castingTicks = tag.m_128441_("CastingTicks") ? tag.m_128451_("CastingTicks") : 0;
        this.maxCastingTicks = tag.m_128441_("MaxCastingTicks") ? tag.m_128451_("MaxCastingTicks") : 0;
        this.pendingModeIndex = tag.m_128441_("PendingModeIndex") ? tag.m_128451_("PendingModeIndex") : 0;
        this.castCompleted = tag.m_128441_("CastCompleted") && tag.m_128471_("CastCompleted");
        this.awaitingRelease = tag.m_128441_("AwaitingRelease") && tag.m_128471_("AwaitingRelease");
        this.holdToCast = tag.m_128441_("HoldToCast") && tag.m_128471_("HoldToCast");
        this.channelingActive = tag.m_128441_("ChannelingActive") && tag.m_128471_("ChannelingActive");
        // This also replaces every cooldown from the same tag. If the tag holds no cooldown data,
        // all cooldowns end up cleared.
        loadCooldownState(tag);
    }

    /**
     * 保存冷却状态到 NBT。
     *
     * @param tag 目标 NBT
     */
    public void saveCooldownState(CompoundTag tag) {
        CompoundTag cooldownsTag = new CompoundTag();
        for (Map.Entry<Integer, Integer> entry : cooldownTicksByMode.entrySet()) {
            int modeIndex = entry.getKey();
            int current = entry.getValue();
            // Falls back to the current value when no maximum is recorded, so every saved pair has
            // a maximum.
            int max = maxCooldownTicksByMode.getOrDefault(modeIndex, current);

            CompoundTag modeTag = new CompoundTag();
            modeTag.m_128405_("Current", current);
            modeTag.m_128405_("Max", max);
            // Keys look like "Mode1" and "Mode2"; loadCooldownState parses the number after the
            // four-letter prefix.
            cooldownsTag.m_128365_("Mode" + modeIndex, modeTag);
        }
        tag.m_128365_("Cooldowns", cooldownsTag);
    }

    /**
     * 从 NBT 加载冷却状态，支持新旧格式兼容。
     *
     * @param tag 源 NBT
     */
    public void loadCooldownState(CompoundTag tag) {
        // Both maps are cleared first, so modes absent from the tag lose any cooldown they had.
        cooldownTicksByMode.clear();
        maxCooldownTicksByMode.clear();

        if (tag.m_128441_("Cooldowns")) {
            CompoundTag cooldownsTag = tag.m_128469_("Cooldowns");
            for (String key : cooldownsTag.m_128431_()) {
                if (!key.startsWith("Mode")) {
                    continue;
                }
                int modeIndex;
                try {
                    // A key whose suffix is not a number, such as "ModeX", is skipped instead of
                    // failing the whole load.
                    modeIndex = Integer.parseInt(key.substring(4));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                CompoundTag modeTag = cooldownsTag.m_128469_(key);
                setCooldown(modeTag.m_128451_("Current"), modeTag.m_128451_("Max"), modeIndex);
            }
            return;
        }

        // Older format: a single flat cooldown pair, mapped to mode 1.
        setCooldown(tag.m_128451_("Cooldown"), tag.m_128451_("MaxCooldown"), 1);
    }

    /**
     * 增加技能经验。
     * <p>
     * 自动检查是否达到升级条件，满足条件时自动升级并保留溢出经验。
     * 经验会被限制在当前等级所需经验以内。
     *
     * @param exp 要增加的经验值
     * @return 升级后的新等级（0表示未升级）
     */
    public int addExperience(int exp) {
        int oldLevel = level;
        // Example with the default curve (level * 100): at level 3 with 0 experience, adding 350
        // spends 300 to reach level 4. That leaves 50, under the 400 needed next.
        int maxLevel = getMaxLevelForSkill();

        // 验证经验值
        if (exp < 0) exp = 0;

        // 安全地累加经验，防止溢出
        int oldExp = experience;
        experience += exp;
        // Int overflow wraps to a negative number. In that case the whole gain is discarded rather
        // than partly applied.
        if (experience < 0) {  // 溢出保护
            experience = oldExp;
        }

        // 在有经验累积时检查等级提升
        // 如果未达到最大等级 OR 当前是满等级但可以进化
        if (oldLevel < maxLevel || (oldLevel == maxLevel && canSkillEvolve())) {
            // At max level without evolution no level-up is attempted, and the cap below limits
            // experience to the current requirement.
            checkLevelUp();
        }

        // 确保经验不超过限制
        if (getRequiredExperience() < experience) {
            // Experience never stays above the current requirement, so progress is at most 1.0;
            // anything beyond it is lost.
            experience = getRequiredExperience();
        }

        // Returns 0, not the current level, when no level was gained. A jump of several levels
        // returns only the final level.
        return level > oldLevel ? level : 0;
    }

    /**
     * 增加技能经验（带玩家上下文）。
     * <p>
     * 应用Pride/Dignity/Desire等技能经验加成类技能的加成，
     * 升级时发送通知、解锁新模式、给予玩家奖励。
     * <p>
     * 升级触发的操作：
     * <ul>
     *   <li>显示升级通知（聊天栏）</li>
     *   <li>新模式解锁时显示actionbar通知</li>
     *   <li>调用onLevelUp回调</li>
     *   <li>给予玩家0-50的随机技能点</li>
     * </ul>
     * 只要玩家不为null，都会将蜘蛛数据标记为脏。
     *
     * @param exp 基础经验值
     * @param player 获得经验的玩家（用于计算加成和发送通知）
     * @return 升级后的新等级（0表示未升级）
     */
    public int addExperience(int exp, Player player) {
        // 计算经验加成 - 优先级：Pride > Dignity > Desire
        // 只应用最高优先级的加成，不叠加
        if (player != null) {
            // Only the first multiplier above 1.0 is applied, checked in order Pride, Dignity,
            // Desire. The product is truncated: 15 experience at 1.5 gives 22.
            float expMultiplier = PrideSkill.getSkillExpMultiplier(player);
            if (expMultiplier > 1.0f) {
                exp = (int) (exp * expMultiplier);
            } else {
                expMultiplier = DignitySkill.getSkillExpMultiplier(player);
                if (expMultiplier > 1.0f) {
                    exp = (int) (exp * expMultiplier);
                } else {
                    expMultiplier = DesireSkill.getDesireMultiplier(player);
                    if (expMultiplier > 1.0f) {
                        exp = (int) (exp * expMultiplier);
                    }
                }
            }
        }

        // 记录升级前的等级，用于通知
        int oldLevel = level;

        // 调用基础实现
        int newLevel = addExperience(exp);

        // 如果升级了，处理通知和回调
        if (player != null && newLevel > 0) {
            // oldLevel was captured before the base call, so one message covers the whole jump,
            // e.g. LV. 3 to LV. 5.
            sendLevelUpNotification(player, oldLevel, newLevel);

            // 调用技能自己的升级回调
            Skill skillDef = SkillManager.getSkill(name).orElse(null);
            if (skillDef != null) {
                // The callback runs once per call with both ends of the jump, not once per level
                // gained.
                skillDef.onLevelUp(player, oldLevel, newLevel);
            }

            // 升级时给予玩家随机技能点奖励 (0-50)
            int spReward = player.m_217043_().m_188503_(51);
            // A zero roll leaves the spider data untouched.
            if (spReward > 0) {
                SpiderCapability.getSpiderData(player).ifPresent((PlayerSpiderData data) -> {
                    data.addSkillPoints(spReward);
                });
            }
        }

        // 标记数据已修改
        if (player != null) {
            // Marked for any non-null player, even when no level was gained or no experience was
            // added.
            SpiderCapability.markDirty(player);
        }

        return newLevel;
    }

    /**
     * 获取当前等级升级所需的经验值。
     * <p>
     * 优先使用Skill的getExpToLevelUp()方法，确保技能特定的升级曲线被正确应用。
     * 如果技能未注册，使用默认公式（level * 100）。
     *
     * @return 升级所需经验值
     */
    public int getRequiredExperience() {
        if (cachedSkillDef != null) {
            return cachedSkillDef.getExpToLevelUp(level);
        }
        // Default curve for unregistered skills: level 1 needs 100, level 5 needs 500.
        return level * 100;  // 默认公式：等级*100
    }

    /**
     * 检查等级升级条件。
     * <p>
     * 在有经验累积时被调用。
     */
    private void checkLevelUp() {
        int expNeeded = getRequiredExperience();
        int maxLevel = getMaxLevelForSkill();

        // 在有可用经验且未达满等级时循环升级
        while (experience >= expNeeded && level < maxLevel) {
            experience -= expNeeded;
            level++;
            expNeeded = getRequiredExperience();
        }
    }

    /**
     * 检查技能是否可以进化。
     * <p>
     * 由技能定义的canEvolve()决定；技能未注册时返回false。
     *
     * @return 如果该技能可以进化返回true
     */
    public boolean canSkillEvolve() {
        if (cachedSkillDef != null) {
            return cachedSkillDef.canEvolve();
        }
        return false;
    }

    /**
     * 设置技能等级。
     * <p>
     * 等级会被限制在1到getMaxLevelForSkill()范围内。
     *
     * @param level 目标等级
     */
    public void setLevel(int level) {
        // Same clamp as the constructor; experience is not adjusted to the new level's
        // requirement.
        this.level = Math.max(1, Math.min(level, getMaxLevelForSkill()));
    }

    /**
     * 设置技能经验值。
     * <p>
     * 经验值不会为负值。
     *
     * @param experience 目标经验值
     */
    public void setExperience(int experience) {
        this.experience = Math.max(0, experience);
    }

    /**
     * 检查技能是否达到满等级。
     *
     * @return 如果等级≥getMaxLevelForSkill()返回true
     */
    public boolean isMaxLevel() {
        return level >= getMaxLevelForSkill();
    }

    /**
     * 获取用于显示的技能名称（包含等级）。
     * <p>
     * 格式：{SkillID} LV{Level}
     *
     * @return 显示名称，如 "fireball LV5"
     */
    public String getDisplayName() {
        // Uses the raw ID, not the display name used in the level-up message.
        return name + " LV" + level;
    }

    /**
     * 在聊天栏发送技能升级通知。
     * <p>
     * 包括基本的升级信息、新解锁的模式等。
     *
     * @param player 升级的玩家
     * @param oldLevel 升级前的等级
     * @param newLevel 升级后的等级
     */
    private void sendLevelUpNotification(Player player, int oldLevel, int newLevel) {
        // 获取技能显示名称
        String skillDisplayName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(this.name);

        // 构造分隔线
        Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

        // 第一行：SKILL PROFICIENCY REACHED (绿色)
        Component reached = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(ChatFormatting.GREEN);

        // 第二行：SKILL [名称: LV.x] HAS BECOME [名称: LV.y]
        // "SKILL" 部分为白色，[名称: LV.x] 部分为黄色，[名称: LV.y] 部分为绿色
        Component levelUpInfo = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_(skillDisplayName + ": LV. " + oldLevel)
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS BECOME "))
                .m_7220_(Component.m_237113_("[" + skillDisplayName + ": LV. " + newLevel + "]")
                        .m_130940_(ChatFormatting.GREEN));

        // 发送升级消息
        player.m_213846_(separator);
        player.m_213846_(reached);
        player.m_213846_(levelUpInfo);
        player.m_213846_(separator);

        // 检查新解锁的模式并显示actionbar通知
        Skill skillDef = cachedSkillDef;
        if (skillDef != null && !skillDef.getModes().isEmpty()) {
            List<String> modes = skillDef.getModes();
            // Mode indices are 1-based while the list is 0-based, hence the minus one below. A
            // mode is announced only if it was locked at the old level and unlocked at the new
            // one, so it appears once even across several levels.
            for (int modeIndex = 1; modeIndex <= modes.size(); modeIndex++) {
                if (!skillDef.isModeUnlocked(modeIndex, oldLevel) && skillDef.isModeUnlocked(modeIndex, newLevel)) {
                    String newModeName = modes.get(modeIndex - 1);
                    Component modeUnlockMsg = Component.m_237113_("Skill [")
                            .m_7220_(Component.m_237113_(skillDisplayName).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has unlocked a new mode: "))
                            .m_7220_(Component.m_237113_("[" + newModeName + "]").m_130940_(ChatFormatting.AQUA));
                    // 使用actionbar通知显示每个新解锁的模式
                    player.m_5661_(modeUnlockMsg, true);
                }
            }
        }
    }

    /**
     * 检查两个技能对象是否相等。
     * <p>
     * 基于技能ID，每个技能ID唯一代表一个技能。
     *
     * @param obj 要比较的对象
     * @return 如果为同一技能返回true
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SkillInstance skill = (SkillInstance) obj;
        // Equality and hash use only the ID. Two instances with different levels or cooldowns are
        // equal and collide in sets and maps.
        return name.equals(skill.name);
    }

    /**
     * 获取技能的哈希码。
     *
     * @return 基于技能ID的哈希码
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * 从缓存的技能定义获取技能的最大等级。
     * <p>
     * 如果技能未注册，默认返回10。
     *
     * @return 技能的最大等级
     */
    private int getMaxLevelForSkill() {
        if (cachedSkillDef != null) {
            return cachedSkillDef.getMaxLevel();
        }
        // Fallback cap for unregistered skills; it also bounds the clamps in the constructor and
        // setLevel.
        return 10;  // 默认最大等级
    }

    /**
     * 获取当前子模式索引。
     * <p>
     * 0表示默认模式，1+表示子模式索引。
     * 对于多模式技能，这个值决定当前生效的模式效果。
     *
     * @return 子模式索引（0=默认，1+=子模式）
     */
    public int getSubModeIndex() {
        return subModeIndex;
    }

    /**
     * 设置当前子模式索引。
     *
     * @param modeIndex 目标模式索引
     */
    public void setSubModeIndex(int modeIndex) {
        this.subModeIndex = modeIndex;
    }
}
