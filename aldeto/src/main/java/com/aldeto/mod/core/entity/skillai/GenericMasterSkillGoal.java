/*
 * Drives a mob's skill use as an AI goal. Each m_8036_ call lazily loads the mob's cooldown map
 * and MobSkillConfig, counts the global cooldown down, and builds the list of skill modes the mob
 * can afford and use against its target. It then picks one of them by weight, or picks a
 * debug-forced one. m_8056_ pays MP/SP and either executes at once or starts a cast countdown;
 * m_8037_ advances the countdown and then any hold-to-cast channel through the SkillExecutor
 * hooks, setting per-mode and global cooldowns when the skill completes. m_8041_ refunds costs if
 * the goal stops mid-cast, casting progress goes to nearby clients via MobCastingStatePacket, and
 * a static registry keyed by entity ID lets other code reach the goal for magic interrupts and
 * debug selection.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.earthdragon.goals.DebugForceable;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.network.MobCastingStatePacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 通用技能AI目标。
 *
 * 根据生物的技能配置和各 Skill 的属性进行技能选择、读条、蓄力与施放。
 */
public class GenericMasterSkillGoal extends Goal implements DebugForceable {

    // ==================== 常量 ====================
    private static final int SYNC_INTERVAL = 1;
    // 默认权重
    private static final float DEFAULT_FREQUENCY = 1.0f;

    // ==================== 跨实例注册表（按实体ID） ====================

    private static final Map<Integer, GenericMasterSkillGoal> GOAL_REGISTRY = new HashMap<>();

    // ==================== 实例变量 ====================

    private final AldetoMob mob;
    /**
     * Per-mode cooldowns keyed "skillId:modeIndex", taken from mob.getSkillCooldowns() on the
     * first m_8036_ call. This class writes and reads entries but never decrements them, and the
     * field stays null until that first call, which resetCooldown tolerates.
     */
    private Map<String, Integer> skillCooldowns;
    /**
     * Loaded lazily from MobSkillLoader by the mob's evolution ID. Every cost, cooldown,
     * casting-time and global-cooldown lookup goes through it, so m_8036_ returns false until it
     * is found.
     */
    private MobSkillConfig config;

    // 当前选中的技能（每次选择后执行）
    private SkillEntry selectedSkill = null;

    // 当前目标
    private LivingEntity cachedTarget = null;

    // 读条状态
    private boolean isCasting = false;
    /**
     * Counts down from castingTime once per m_8037_ call; the cast finishes when it reaches 0 or
     * below.
     */
    private int castingTicksRemaining = 0;
    /**
     * Kept alongside castingTicksRemaining so broadcastCastingState can report progress, e.g. 40
     * max and 30 remaining gives 10 elapsed.
     */
    private int maxCastingTicks = 0;
    /**
     * Ticks since the last progress packet; with SYNC_INTERVAL at 1, a packet goes out on every
     * casting tick.
     */
    private int ticksSinceSync = 0;

    // 长按蓄力状态
    private boolean isChanneling = false;
    /**
     * Incremented before each onHoldTick call, so the first tick passes 1.
     */
    private int channelTicks = 0;
    /**
     * Channel length drawn in executeSkill; the check uses >=, so the channel ends on the tick
     * channelTicks reaches it.
     */
    private int maxChannelTicks = 0;

    // 技能使用记忆（避免连续重复）
    private String lastUsedSkillId = null;

    // 全局CD
    private int globalCooldown = 0;

    // 调试：强制指定技能
    private boolean debugForced = false;
    /**
     * Debug-selected skill and mode. m_8036_ honours them only while debugForced is set and the
     * pair is in the current available list; otherwise the weighted pick runs.
     */
    private String forcedSkillId = null;
    /**
     * 1-based like every modeIndex; -1 means none chosen, and cycleModeForSkill reads it as the
     * current position.
     */
    private int forcedModeIndex = -1;

    // 最近一次计算出的可用技能列表缓存
    private java.util.List<SkillEntry> cachedAvailableSkills = null;

    // ==================== 内部数据类 ====================

    public static class SkillEntry {
        /**
         * Each entry is one skill mode with its costs and timings resolved when the list is built;
         * buildAllMobSkillEntries leaves mpCost, spCost and cooldown at 0, and only
         * buildAvailableSkills fills them.
         */
        final String skillId;
        final int modeIndex;
        final int skillLevel;
        /**
         * Relative weight for weightedRandomSelect; only its share of the summed weights matters.
         */
        final float frequency;
        final int mpCost;
        final int spCost;
        /**
         * Ticks written to skillCooldowns when the skill completes, not when it starts.
         */
        final int cooldown;
        final int castingTime;       // 读条时间（刻），0=即时施放，>0=需要读条
        final boolean holdToCast;    // 长按蓄力逻辑
        final SkillExecutor executor;
        final Skill skill;

        SkillEntry(String skillId, int modeIndex, int skillLevel, float frequency,
                   int mpCost, int spCost, int cooldown, int castingTime, boolean holdToCast, SkillExecutor executor, Skill skill) {
            this.skillId = skillId;
            this.modeIndex = modeIndex;
            this.skillLevel = skillLevel;
            this.frequency = frequency;
            this.mpCost = mpCost;
            this.spCost = spCost;
            this.cooldown = cooldown;
            this.castingTime = castingTime;
            this.holdToCast = holdToCast;
            this.executor = executor;
            this.skill = skill;
        }
        
        public String getSkillId() {
            return skillId;
        }
        
        public int getModeIndex() {
            return modeIndex;
        }
        
        public int getSkillLevel() {
            return skillLevel;
        }
    }

    // ==================== 构造 ====================

    public GenericMasterSkillGoal(AldetoMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
        LivingEntity entity = mob.asEntity();
        // Registers only when asEntity() returns an entity; a later goal built for the same entity
        // ID replaces this one in the map until unregisterGoal removes it.
        if (entity != null) {
            GOAL_REGISTRY.put(entity.m_19879_(), this);
        }
    }

    /**
     * Returns the goal last registered for an entity ID, or null for unknown IDs or after
     * unregisterGoal.
     */
    public static GenericMasterSkillGoal getGoal(Integer entityId) {
        return GOAL_REGISTRY.get(entityId);
    }

    // ==================== DebugForceable 接口实现 ====================

    @Override
    public void setDebugForced(boolean forced) {
        // Only toggles the flag; forced selection also needs a skill and mode from
        // setDebugForcedSkill.
        this.debugForced = forced;
    }

    @Override
    public boolean isDebugForced() {
        return debugForced;
    }

    @Override
    public void resetCooldown() {
        // Clears the global cooldown, every per-mode entry in the map from mob.getSkillCooldowns()
        // and the last-used memory, so neither the cooldown checks nor the repeat filter block any
        // mode afterwards. Before the first m_8036_ call the map is still null and only the other
        // two are reset.
        this.globalCooldown = 0;
        if (skillCooldowns != null) {
            skillCooldowns.clear();
        }
        this.lastUsedSkillId = null;
    }

    public void setDebugForcedSkill(String skillId, int modeIndex) {
        this.forcedSkillId = skillId;
        this.forcedModeIndex = modeIndex;
    }

    public String getDebugForcedSkillId() {
        return forcedSkillId;
    }

    public int getDebugForcedModeIndex() {
        return forcedModeIndex;
    }

    /**
     * Counts the list from the latest m_8036_ pass that reached buildAvailableSkills, so it is 0
     * before then and covers only modes that passed the cooldown, canUse, MP and SP checks at that
     * moment.
     */
    public int getSkillCount() {
        // 返回缓存的可用技能数量（基于 mob.getMobSkills() + SkillManager）
        return cachedAvailableSkills != null ? cachedAvailableSkills.size() : 0;
    }

    /**
     * Indexes the cached available list, which is unsorted and can differ from the sorted list
     * behind getSkillEntryName, so the same index can name different modes in the two methods.
     */
    public String getSkillName(int index) {
        if (cachedAvailableSkills != null && index >= 0 && index < cachedAvailableSkills.size()) {
            SkillEntry entry = cachedAvailableSkills.get(index);
            // 从 SkillManager 获取技能定义，返回实际的模式名称
            var skill = com.aldeto.mod.core.skill.SkillManager.getSkill(entry.skillId).orElse(null);
            if (skill != null) {
                var modes = skill.getModes();
                // modeIndex is 1-based, so mode 1 reads element 0. When the skill has no mode
                // names, getUnlockedModes still yields mode 1, the check 0 < 0 fails, and the text
                // "skillId mode 1" is returned instead.
                if (entry.modeIndex - 1 < modes.size()) {
                    return modes.get(entry.modeIndex - 1); // modeIndex 是 1-based
                }
            }
            // fallback
            return entry.skillId + " mode " + entry.modeIndex;
        }
        // Also returned for any index before the first m_8036_ pass has filled the cache.
        return "Unknown";
    }

    /**
     * 获取当前生物所有已支持的技能条目（不过滤CD/MP/SP/目标条件）。
     */
    public java.util.List<SkillEntry> buildAllMobSkillEntries() {
        java.util.List<SkillEntry> all = new java.util.ArrayList<>();
        if (mob == null) return all;

        // Applies the same level, SkillManager, executor and mob-mode filters as
        // buildAvailableSkills, but no cooldown, canUse, MP or SP checks. The list is rebuilt on
        // every call.
        for (var entry : mob.getMobSkills().entrySet()) {
            String skillId = entry.getKey();
            int skillLevel = entry.getValue();
            if (skillLevel <= 0) continue;

            Skill skill = SkillManager.getSkill(skillId).orElse(null);
            if (skill == null) continue;

            var executor = MobSkillExecutors.get(skillId);
            if (executor == null) continue;

            java.util.List<Integer> unlockedModes = getUnlockedModes(skill, skillLevel, executor);
            for (int modeIndex : unlockedModes) {
                if (!isMobMode(skillId, modeIndex)) continue;

                SkillConfig skillConfig = config != null ? config.getSkillConfig(skillId) : null;
                float frequency = getFrequency(skillConfig, modeIndex);
                // Casting time needs config, so every entry reports 0 before the first m_8036_
                // call loads it; mpCost, spCost and cooldown are always 0 in this list.
                int castingTime = config != null ? getEffectiveCastingTime(skillId, modeIndex, skillLevel, skill) : 0;
                boolean holdToCast = skill.isHoldToCast(modeIndex);

                all.add(new SkillEntry(skillId, modeIndex, skillLevel, frequency,
                        0, 0, 0, castingTime, holdToCast, executor, skill));
            }
        }
        // 按 skillId + modeIndex 排序，保证顺序稳定
        all.sort((a, b) -> {
            // Sorting by skillId and then modeIndex makes indices independent of the iteration
            // order of getMobSkills(), so the index-based helpers below agree with each other
            // between calls.
            int cmp = a.skillId.compareTo(b.skillId);
            if (cmp != 0) return cmp;
            return Integer.compare(a.modeIndex, b.modeIndex);
        });
        return all;
    }

    public int getAllSkillEntryCount() {
        // Rebuilds the whole list just to count it; each index helper below does the same, so a
        // caller looping over indices pays one rebuild per call.
        return buildAllMobSkillEntries().size();
    }

    public String getSkillEntryName(int index) {
        java.util.List<SkillEntry> all = buildAllMobSkillEntries();
        if (all.isEmpty() || index < 0 || index >= all.size()) return "Unknown";
        SkillEntry entry = all.get(index);
        var skill = SkillManager.getSkill(entry.skillId).orElse(null);
        if (skill != null) {
            var modes = skill.getModes();
            if (entry.modeIndex - 1 < modes.size()) {
                return modes.get(entry.modeIndex - 1);
            }
        }
        return entry.skillId + " mode " + entry.modeIndex;
    }

    public SkillEntry getSkillEntry(int index) {
        java.util.List<SkillEntry> all = buildAllMobSkillEntries();
        if (all.isEmpty() || index < 0 || index >= all.size()) return null;
        return all.get(index);
    }

    /**
     * 同skillId内切换mode。
     * @return 新的entry索引，如果不存在同skillId的其他entry则返回原索引
     */
    public int cycleModeForEntry(int entryIndex, boolean next) {
        java.util.List<SkillEntry> all = buildAllMobSkillEntries();
        if (all.isEmpty() || entryIndex < 0 || entryIndex >= all.size()) return entryIndex;

        SkillEntry current = all.get(entryIndex);
        String targetSkillId = current.skillId;

        java.util.List<Integer> sameSkillIndices = new java.util.ArrayList<>();
        // Collects the positions of all entries sharing the skillId; the sort makes them
        // contiguous. Example: for [a:1, b:1, b:2, b:3] and entryIndex 3 with next, positions are
        // [1,2,3], currentPos is 2, nextPos 3 wraps to 0, and index 1 (b:1) is returned.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).skillId.equals(targetSkillId)) {
                sameSkillIndices.add(i);
            }
        }

        // A skill with a single mode, like an out-of-range index above, gets the input index back
        // unchanged.
        if (sameSkillIndices.size() <= 1) return entryIndex;

        int currentPos = sameSkillIndices.indexOf(entryIndex);
        if (currentPos < 0) return entryIndex;

        int nextPos = next ? currentPos + 1 : currentPos - 1;
        if (nextPos >= sameSkillIndices.size()) nextPos = 0;
        if (nextPos < 0) nextPos = sameSkillIndices.size() - 1;

        return sameSkillIndices.get(nextPos);
    }

    /**
     * 在指定技能的各 mode 间循环，以 forcedModeIndex 为当前位置。
     * @return 新的 modeIndex，不存在该技能的条目时返回 -1
     */
    public int cycleModeForSkill(String skillId, boolean next) {
        java.util.List<SkillEntry> all = buildAllMobSkillEntries();
        if (all.isEmpty()) return -1;

        java.util.List<Integer> sameSkillIndices = new java.util.ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).skillId.equals(skillId)) {
                sameSkillIndices.add(i);
            }
        }
        if (sameSkillIndices.isEmpty()) return -1;
        // A single mode is returned whatever the direction; -1 above means the skill has no
        // supported entry.
        if (sameSkillIndices.size() == 1) return all.get(sameSkillIndices.get(0)).modeIndex;

        // 找到当前forcedModeIndex对应的位置
        int currentPos = -1;
        // Finds forcedModeIndex among this skill's modes. If it is absent (e.g. -1 or another
        // skill's mode), position 0 is assumed, so with modes 1, 2, 3 next gives 2 and previous
        // wraps to 3.
        for (int i = 0; i < sameSkillIndices.size(); i++) {
            if (all.get(sameSkillIndices.get(i)).modeIndex == forcedModeIndex) {
                currentPos = i;
                break;
            }
        }
        if (currentPos < 0) currentPos = 0;

        int nextPos = next ? currentPos + 1 : currentPos - 1;
        if (nextPos >= sameSkillIndices.size()) nextPos = 0;
        if (nextPos < 0) nextPos = sameSkillIndices.size() - 1;

        return all.get(sameSkillIndices.get(nextPos)).modeIndex;
    }

    // ==================== Goal 生命周期 ====================

    @Override
    public boolean m_8036_() {
        // Decides whether to start a skill, with side effects on every call. It loads the cooldown
        // map and config once and decrements the global cooldown before the other checks, so the
        // countdown advances even while there is no target. It returns false during a cast or
        // channel, when the target is null or fails m_6084_, or while the global cooldown is
        // positive.
        if (skillCooldowns == null) {
            skillCooldowns = mob.getSkillCooldowns();
            if (skillCooldowns == null) return false;
        }

        // 首次加载配置
        if (config == null) {
            config = MobSkillLoader.getConfig(mob.getMobEvolutionId());
            if (config == null) return false;
            // A fresh load starts the global cooldown at the config value. With 20, the decrement
            // on the same call leaves 19, and the 20th call is the first that can select.
            globalCooldown = config.getGlobalCooldown();
        }

        if (globalCooldown > 0) {
            globalCooldown--;
        }

        // 如果正在读条/蓄力，不重新选择
        if (isCasting || isChanneling) return false;

        LivingEntity target = null;
        // Any exception while reading the target makes this call return false instead of
        // propagating.
        try {
            target = getMobEntity().m_5448_();
        } catch (Exception e) {
            return false;
        }

        if (target == null || !target.m_6084_()) return false;

        // 全局CD检查
        if (globalCooldown > 0) return false;

        // 调试：优先选择强制指定的技能（仍需在可用列表中）
        java.util.List<SkillEntry> available = buildAvailableSkills(target);
        // Cached before the forced check so getSkillCount and getSkillName reflect this pass even
        // when a forced skill is chosen or the list is empty.
        this.cachedAvailableSkills = available;

        if (debugForced && forcedSkillId != null) {
            for (SkillEntry entry : available) {
                if (entry.skillId.equals(forcedSkillId) && entry.modeIndex == forcedModeIndex) {
                    this.selectedSkill = entry;
                    return true;
                }
            }
        }

        if (available.isEmpty()) return false;

        // Draws from the entity's own random source obtained through m_217043_.
        selectedSkill = weightedRandomSelect(available, mob.asEntity().m_217043_());
        return selectedSkill != null;
    }

    @Override
    public boolean m_8045_() {
        // Keeps running only while a cast countdown or channel is in progress; an instant skill
        // has already run in m_8056_ and leaves both flags false.
        return isCasting || isChanneling;
    }

    @Override
    public void m_8056_() {
        // Costs are paid here, before the cast starts, and are refunded only if m_8041_ runs while
        // still casting or channeling.
        if (selectedSkill == null) return;

        cachedTarget = getMobEntity().m_5448_();
        // The target is re-read rather than taken from m_8036_; if it now fails, the selection is
        // dropped before any cost is paid or cooldown set.
        if (cachedTarget == null || !cachedTarget.m_6084_()) {
            selectedSkill = null;
            return;
        }

        // 消耗 MP/SP
        if (selectedSkill.mpCost > 0) {
            mob.consumeMobMP(selectedSkill.mpCost);
        }
        if (selectedSkill.spCost > 0) {
            mob.consumeMobSP(selectedSkill.spCost);
        }

        // A casting skill that is also holdToCast runs the countdown first and enters the channel
        // from executeSkill when the countdown ends.
        if (selectedSkill.castingTime > 0) {
            // 有读条时间 → 进入读条动画 → 读条结束后再检查是否为holdToCast
            isCasting = true;
            castingTicksRemaining = selectedSkill.castingTime;
            maxCastingTicks = selectedSkill.castingTime;
            ticksSinceSync = 0;
            broadcastCastingState(true);
        } else {
            // 无读条时间（castingTime == 0）→ 立即施放
            executeSkill();
        }
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = getMobEntity().m_5448_();

        if (isCasting) {
            // 读条状态
            castingTicksRemaining--;
            ticksSinceSync++;

            if (ticksSinceSync >= SYNC_INTERVAL) {
                ticksSinceSync = 0;
                broadcastCastingState(true);
            }

            // 读条时施加缓慢
            mob.asEntity().m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 5, 1, false, false, false
            ));

            if (target != null && target.m_6084_()) {
                // The approach threshold scales with cast length: with castingTime 20, the mob is
                // sent toward the target (speed argument 0.5) only when the distance exceeds 16.
                double dist = mob.asEntity().m_20270_(target);
                // 如果距离太远，尝试移动靠近
                if (dist > selectedSkill.castingTime * 0.8) {
                    getMobEntity().m_21573_().m_5624_(target, 0.5);
                }
            }

            // The cast flag is cleared and the stop packet sent before executeSkill, because
            // executeSkill may immediately set isChanneling for holdToCast skills.
            if (castingTicksRemaining <= 0) {
                // 读条完成，执行技能
                isCasting = false;
                broadcastCastingState(false);
                // 重新确认目标是否仍然有效（施法期间目标可能已切换/消失）
                LivingEntity execTarget = getMobEntity().m_5448_();
                // Prefers the current target if it passes m_6084_, otherwise keeps the target from
                // m_8056_ if that one still does. With neither, costs stay spent, no per-mode
                // cooldown is set and only the global cooldown restarts.
                if (execTarget != null && execTarget.m_6084_()) {
                    cachedTarget = execTarget;
                }
                if (cachedTarget != null && cachedTarget.m_6084_()) {
                    executeSkill();
                } else {
                    // 无有效目标，放弃执行
                    selectedSkill = null;
                    globalCooldown = config.getGlobalCooldown();
                }
            }
        } else if (isChanneling) {
            // 长按蓄力状态
            if (selectedSkill == null) {
                // A channel without a selection just stops; no hooks or cooldowns run.
                isChanneling = false;
                return;
            }

            channelTicks++;

            // 蓄力时施加缓慢
            mob.asEntity().m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 5, 1, false, false, false
            ));

            // 执行持续效果
            if (selectedSkill.executor != null) {
                selectedSkill.executor.onHoldTick(mob, channelTicks);
            }

            // 检查是否到达结束时间（60-119 ticks）
            if (channelTicks >= maxChannelTicks) {
                // For a hold skill, cooldowns, global cooldown and last-used memory are set only
                // here, after onHoldEnd, so a channel cut short by m_8041_ or
                // interruptMagicCasting leaves the mode off cooldown.
                isChanneling = false;
                if (selectedSkill.executor != null) {
                    selectedSkill.executor.onHoldEnd(mob);
                }
                setSkillCooldown(selectedSkill.skillId, selectedSkill.modeIndex, selectedSkill.cooldown);
                globalCooldown = config.getGlobalCooldown();
                lastUsedSkillId = selectedSkill.skillId;
                selectedSkill = null;
            }
        }
    }

    @Override
    public void m_8041_() {
        // Refunds happen only while a cast or channel is still active, so a skill completed in
        // m_8037_ or executeSkill keeps its cost. The refund is capped, e.g. 90 MP plus a 20 cost
        // against a stat of 100 sets 100.
        if (isCasting || isChanneling) {
            broadcastCastingState(false);
            if (selectedSkill != null) {
                // 中断施放时返还 MP/SP
                if (selectedSkill.mpCost > 0) {
                    mob.setMobMP(Math.min(mob.getCurrentMP() + selectedSkill.mpCost, mob.getStatMP()));
                }
                if (selectedSkill.spCost > 0) {
                    mob.setMobSPYellow(Math.min(mob.getCurrentSPYellow() + selectedSkill.spCost, mob.getStatSPYellow()));
                }
                // 中断读条/蓄力 → 结束持续效果，不设置冷却，不触发全局CD
                if (isChanneling && selectedSkill.executor != null) {
                    selectedSkill.executor.onHoldEnd(mob);
                }
            }
        }
        // Resets every cast field whether or not anything was active, so the next m_8036_ call
        // starts with no selection.
        isCasting = false;
        isChanneling = false;
        castingTicksRemaining = 0;
        channelTicks = 0;
        selectedSkill = null;
        cachedTarget = null;
    }

    /**
     * 从注册表中移除该实体对应的目标
     */
    public static void unregisterGoal(LivingEntity entity) {
        // Removes the entry keyed by the entity's m_19879_ value; the static map holds each
        // registered goal until this is called.
        if (entity != null) {
            GOAL_REGISTRY.remove(entity.m_19879_());
        }
    }

    /**
     * 检查当前是否正在施放魔法技能
     */
    public boolean isMagicCastingActive() {
        // True only while casting or channeling a selected skill whose ID isMagicSkill accepts.
        if (!isCasting && !isChanneling) {
            return false;
        }
        if (selectedSkill == null) {
            return false;
        }
        return isMagicSkill(selectedSkill.skillId);
    }

    /**
     * 强制打断当前正在施放的魔法技能
     */
    public void interruptMagicCasting() {
        // 不在施放时，直接返回（不执行任何打断逻辑）
        if (!isCasting && !isChanneling) {
            return;
        }
        if (selectedSkill == null) {
            return;
        }
        // 如果不是魔法技能，不处理
        if (!isMagicSkill(selectedSkill.skillId)) {
            return;
        }

        // 广播停止施放状态
        if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Sends the stop state with zero progress directly, instead of through
            // broadcastCastingState.
            MobCastingStatePacket.broadcastToNearby(
                    serverLevel, mob.asEntity(), mob.asEntity().m_19879_(),
                    selectedSkill.skillId, 0, 0, false, selectedSkill.holdToCast, selectedSkill.modeIndex
            );
        }

        // 结束持续效果
        if (isChanneling && selectedSkill.executor != null) {
            selectedSkill.executor.onHoldEnd(mob);
        }

        // 重置内部状态
        isCasting = false;
        isChanneling = false;
        castingTicksRemaining = 0;
        channelTicks = 0;
        selectedSkill = null;
        cachedTarget = null;
    }

    /**
     * 判断技能ID是否为魔法技能
     */
    private boolean isMagicSkill(String skillId) {
        // Matches by ID only: any ID containing "magic" once lower-cased, or exactly "hades" or
        // "abyss". getEffectiveCastingTime tests the skill's category instead.
        if (skillId == null) {
            return false;
        }
        String normalized = skillId.toLowerCase();
        return normalized.contains("magic")
                || normalized.equals("hades")
                || normalized.equals("abyss");
    }

    // ==================== 技能选择 ====================

    private List<SkillEntry> buildAvailableSkills(LivingEntity target) {
        // Needs config loaded, which m_8036_ ensures before calling; entries follow the iteration
        // order of getMobSkills() and are not sorted.
        List<SkillEntry> available = new ArrayList<>();

        for (var entry : mob.getMobSkills().entrySet()) {
            String skillId = entry.getKey();
            int skillLevel = entry.getValue();
            if (skillLevel <= 0) continue;

            // 从 SkillManager 获取技能定义
            Skill skill = SkillManager.getSkill(skillId).orElse(null);
            if (skill == null) continue;

            // 获取技能执行器
            var executor = MobSkillExecutors.get(skillId);
            if (executor == null) continue;

            // 获取该技能的配置
            SkillConfig skillConfig = config.getSkillConfig(skillId);

            // 遍历所有解锁的mode（不止 mode 1）
            java.util.List<Integer> unlockedModes = getUnlockedModes(skill, skillLevel, executor);
            for (int modeIndex : unlockedModes) {
                // 跳过玩家专用的 mode
                if (!isMobMode(skillId, modeIndex)) continue;

                int cooldown = getEffectiveCooldown(skillId, modeIndex, skillLevel, skill);

                // CD检查
                if (getSkillCooldown(skillId, modeIndex) > 0) continue;
                // Checks run in order: stored mode cooldown, then the executor's canUse against
                // the target, then MP and SP after reduction skills, so a reduced cost can make an
                // otherwise unaffordable mode available.
                if (!executor.canUse(mob, target, skillLevel, modeIndex)) continue;

                // MP检查
                int mpCost = getEffectiveMpCost(skillId, modeIndex, skill);
                if (mpCost > 0 && mob.getCurrentMP() < mpCost) continue;

                // SP检查
                int spCost = getEffectiveSpCost(skillId, modeIndex, skill);
                if (spCost > 0 && mob.getCurrentSPYellow() < spCost) continue;

                float frequency = getFrequency(skillConfig, modeIndex);
                int castingTime = getEffectiveCastingTime(skillId, modeIndex, skillLevel, skill);
                boolean holdToCast = skill.isHoldToCast(modeIndex);
                available.add(new SkillEntry(skillId, modeIndex, skillLevel, frequency,
                        mpCost, spCost, cooldown, castingTime, holdToCast, executor, skill));
            }
        }
        return available;
    }

    /**
     * 获取指定技能在该等级下解锁的所有模式列表。
     * 如果技能没有配置任何模式，默认返回 [1]。
     * 如果执行器配置了 maxMode，会将结果限制在 maxMode 以内。
     */
    private java.util.List<Integer> getUnlockedModes(Skill skill, int level, SkillExecutor executor) {
        // Modes are numbered from 1 in getModes() order, and a maxMode of 0 or less means no cap.
        // Example: three modes, maxMode 2, and a level unlocking modes 1 and 3 gives [1]. If
        // nothing is unlocked, the result still falls back to [1], so mode 1 is offered even when
        // isModeUnlocked rejects it.
        var modes = skill.getModes();
        int maxMode = executor.getMaxMode();
        if (modes.isEmpty()) return java.util.List.of(1);  // 无模式的技能默认 mode 1

        java.util.List<Integer> unlocked = new java.util.ArrayList<>();
        for (int i = 0; i < modes.size(); i++) {
            int modeIndex = i + 1;  // mode 从 1 开始编号
            // 限制在 maxMode 以内
            if (maxMode > 0 && modeIndex > maxMode) continue;
            if (skill.isModeUnlocked(modeIndex, level)) {
                unlocked.add(modeIndex);
            }
        }
        return unlocked.isEmpty() ? java.util.List.of(1) : unlocked;
    }

    /**
     * 检查生物是否可使用指定模式。
     */
    private boolean isMobMode(String skillId, int modeIndex) {
        // Only spider_thread mode 4 is excluded; every other skill and mode passes.
        if ("spider_thread".equals(skillId) && modeIndex == 4) {
            return false;  // 蜘蛛 mode 4 是玩家专用
        }
        return true;
    }

    /**
     * Weighted random selection using the mob's random source.
     */
    private SkillEntry weightedRandomSelect(List<SkillEntry> entries, RandomSource random) {
        if (entries.isEmpty()) return null;
        if (entries.size() == 1) return entries.get(0);

        // 避免连续使用同一技能
        if (lastUsedSkillId != null) {
            // The repeat filter compares skillId only, so every mode of the last skill is dropped;
            // if all entries share that skill, the full list is kept.
            List<SkillEntry> different = new ArrayList<>();
            for (SkillEntry e : entries) {
                if (!e.skillId.equals(lastUsedSkillId)) {
                    different.add(e);
                }
            }
            if (!different.isEmpty()) {
                entries = different;
            }
        }

        float totalWeight = 0;
        for (SkillEntry entry : entries) {
            totalWeight += entry.frequency;
        }

        // Example: weights 1.0 and 3.0 give a total of 4.0; a roll of 2.5 is not below the first
        // bound 1.0 but is below 4.0, so the second entry wins.
        float roll = random.m_188501_() * totalWeight;
        float cumulative = 0;
        for (SkillEntry entry : entries) {
            cumulative += entry.frequency;
            if (roll < cumulative) {
                return entry;
            }
        }

        // Reached when rounding leaves the roll at or above the final sum, or when all weights are
        // 0, since a roll of 0 is never below a cumulative 0.
        return entries.get(entries.size() - 1);
    }

    // ==================== 应用技能效果修正 ====================

    private int getEffectiveMpCost(String skillId, int modeIndex, Skill skill) {
        // Base cost from config, then applyMpReduction; both effective-cost methods need config
        // loaded.
        int baseCost = config.getMpCost(skillId, modeIndex, skill);
        return applyMpReduction(baseCost);
    }

    private int getEffectiveSpCost(String skillId, int modeIndex, Skill skill) {
        int baseCost = config.getSpCost(skillId, modeIndex, skill);
        return applySpReduction(baseCost);
    }

    private int getEffectiveCooldown(String skillId, int modeIndex, int level, Skill skill) {
        return config.getCooldown(skillId, modeIndex, level, skill);
    }

    /**
     * 获取技能实际读条时间（ticks）。
     * 魔法类技能会按高速处理/简单计算减少读条，结果不低于技能的最小读条时间。
     */
    private int getEffectiveCastingTime(String skillId, int modeIndex, int level, Skill skill) {
        // Example for a magic-category skill: base 100, arithmetic_processing level 2 gives 2 + 4
        // = 6 and high_speed_processing level 1 gives 40, so 100 - 46 = 54. A base of 30 would
        // drop to the floor of 2, and minCastingTime may then raise it. Non-positive base times
        // return unchanged and skip that minimum.
        int castingTime = config.getCastingTime(skillId, modeIndex, level, skill);
        if (castingTime <= 0) return castingTime;

        // 判断是否为魔法类技能
        boolean isMagic = skill.getCategory().toLowerCase().contains("magic");
        if (isMagic) {
            // 计算读条减少值（简单计算：2 + (等级-1)*4 | 高速处理：40 + (等级-1)*40）
            int flatReduction = 0;
            Integer arithmeticLevel = mob.getMobSkills().get("arithmetic_processing");
            if (arithmeticLevel != null && arithmeticLevel > 0) {
                flatReduction += 2 + (arithmeticLevel - 1) * 4;
            }
            Integer highSpeedLevel = mob.getMobSkills().get("high_speed_processing");
            if (highSpeedLevel != null && highSpeedLevel > 0) {
                flatReduction += 40 + (highSpeedLevel - 1) * 40;
            }

            if (flatReduction > 0) {
                castingTime = Math.max(2, castingTime - flatReduction);
            }
        }

        // 不低于技能的最小读条时间
        castingTime = Math.max(skill.minCastingTime(null, modeIndex, 0, mob.asEntity()), castingTime);
        return castingTime;
    }

    private float getFrequency(SkillConfig skillConfig, int modeIndex) {
        // A weight exactly equal to 1.0 counts as unset. A mode weight of 1.0 with a skill-level
        // weight (mode -1) of 2.0 yields 2.0, so a mode cannot force 1.0 while the skill-level
        // weight differs.
        if (skillConfig == null) return DEFAULT_FREQUENCY;
        // 优先查询 mode 级别的 weight
        float modeWeight = skillConfig.getWeight(modeIndex);
        if (modeWeight != DEFAULT_FREQUENCY) return modeWeight;
        // 回退到技能级别的 weight (mode = -1)
        float allWeight = skillConfig.getWeight(-1);
        return allWeight != DEFAULT_FREQUENCY ? allWeight : DEFAULT_FREQUENCY;
    }

    /**
     * mp_minimized_consumption takes precedence: when its level is positive,
     * mp_lessened_consumption is ignored, and levels above 9 use the top rate. Example: base 10 at
     * minimized level 3 keeps 52%, which is 5.2, rounded up to 6; the result is never below 1.
     */
    private int applyMpReduction(int baseCost) {
        // mp_minimized_consumption：按等级减少 40%~75% 的 MP 消耗
        int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
        if (mpLevel > 0) {
            float reduction;
            switch (mpLevel) {
                case 1 -> reduction = 0.40f;  // 40%
                case 2 -> reduction = 0.44f;  // 44%
                case 3 -> reduction = 0.48f;  // 48%
                case 4 -> reduction = 0.52f;  // 52%
                case 5 -> reduction = 0.56f;  // 56%
                case 6 -> reduction = 0.60f;  // 60%
                case 7 -> reduction = 0.64f;  // 64%
                case 8 -> reduction = 0.68f;  // 68%
                case 9 -> reduction = 0.72f;  // 72%
                default -> reduction = 0.75f; // 75%
            }
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }

        // mp_lessened_consumption：按等级减少 5%~35% 的 MP 消耗
        int mpLessened = mob.getMobSkills().getOrDefault("mp_lessened_consumption", 0);
        if (mpLessened > 0) {
            float reduction;
            switch (mpLessened) {
                case 1 -> reduction = 0.05f;  // 5%
                case 2 -> reduction = 0.08f;  // 8%
                case 3 -> reduction = 0.11f;  // 11%
                case 4 -> reduction = 0.14f;  // 14%
                case 5 -> reduction = 0.17f;  // 17%
                case 6 -> reduction = 0.20f;  // 20%
                case 7 -> reduction = 0.23f;  // 23%
                case 8 -> reduction = 0.26f;  // 26%
                case 9 -> reduction = 0.30f;  // 30%
                default -> reduction = 0.35f; // 35%
            }
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }
        return baseCost;
    }

    /**
     * Mirrors applyMpReduction for SP, with sp_minimized_consumption taking precedence over
     * sp_lessened_consumption. Example: base 20 at lessened level 5 keeps 83%, which is 16.6,
     * rounded up to 17.
     */
    private int applySpReduction(int baseCost) {
        // sp_minimized_consumption：按等级减少 40%~75% 的 SP 消耗
        int spLevel = mob.getMobSkills().getOrDefault("sp_minimized_consumption", 0);
        if (spLevel > 0) {
            float reduction;
            switch (spLevel) {
                case 1 -> reduction = 0.40f;  // 40%
                case 2 -> reduction = 0.44f;  // 44%
                case 3 -> reduction = 0.48f;  // 48%
                case 4 -> reduction = 0.52f;  // 52%
                case 5 -> reduction = 0.56f;  // 56%
                case 6 -> reduction = 0.60f;  // 60%
                case 7 -> reduction = 0.64f;  // 64%
                case 8 -> reduction = 0.68f;  // 68%
                case 9 -> reduction = 0.72f;  // 72%
                default -> reduction = 0.75f; // 75%
            }
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }

        // sp_lessened_consumption：按等级减少 5%~35% 的 SP 消耗
        int spLessened = mob.getMobSkills().getOrDefault("sp_lessened_consumption", 0);
        if (spLessened > 0) {
            float reduction;
            switch (spLessened) {
                case 1 -> reduction = 0.05f;  // 5%
                case 2 -> reduction = 0.08f;  // 8%
                case 3 -> reduction = 0.11f;  // 11%
                case 4 -> reduction = 0.14f;  // 14%
                case 5 -> reduction = 0.17f;  // 17%
                case 6 -> reduction = 0.20f;  // 20%
                case 7 -> reduction = 0.23f;  // 23%
                case 8 -> reduction = 0.26f;  // 26%
                case 9 -> reduction = 0.30f;  // 30%
                default -> reduction = 0.35f; // 35%
            }
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }
        return baseCost;
    }

    // ==================== CD管理 ====================

    private int getSkillCooldown(String skillId, int modeIndex) {
        // Missing keys count as 0, so a mode never stored is never on cooldown; the key format
        // must match setSkillCooldown.
        return skillCooldowns.getOrDefault(skillId + ":" + modeIndex, 0);
    }

    private void setSkillCooldown(String skillId, int modeIndex, int ticks) {
        skillCooldowns.put(skillId + ":" + modeIndex, ticks);
    }

    // ==================== 执行 ====================

    private void executeSkill() {
        // For holdToCast skills, execute runs once at channel start and cooldowns wait for the
        // channel's end in m_8037_. Other skills get their cooldowns, global cooldown and
        // last-used memory at once. selectedSkill stays set during a channel because m_8037_ and
        // m_8041_ read it.
        if (selectedSkill == null) return;

        // 检查是否需要长按蓄力（holdToCast）
        if (selectedSkill.holdToCast) {
            isChanneling = true;
            channelTicks = 0;
            // 蓄力持续时间 60-119 ticks，随机生成
            maxChannelTicks = 60 + mob.asEntity().m_217043_().m_188503_(60);
            if (selectedSkill.executor != null) {
                selectedSkill.executor.execute(mob, cachedTarget, selectedSkill.skillLevel, selectedSkill.modeIndex);
            }
        } else {
            // 非蓄力模式
            if (selectedSkill.executor != null) {
                selectedSkill.executor.execute(mob, cachedTarget, selectedSkill.skillLevel, selectedSkill.modeIndex);
            }
            // 普通技能：直接设置CD和全局CD
            setSkillCooldown(selectedSkill.skillId, selectedSkill.modeIndex, selectedSkill.cooldown);
            globalCooldown = config.getGlobalCooldown();
            lastUsedSkillId = selectedSkill.skillId;
            selectedSkill = null;
        }
    }

    private Mob getMobEntity() {
        // Casts asEntity() to Mob because target lookup and navigation go through the Mob type.
        return (Mob) mob.asEntity();
    }

    // ==================== 网络同步 ====================

    private void broadcastCastingState(boolean casting) {
        // Skips when the level's f_46443_ flag is set, and sends only from a ServerLevel. Elapsed
        // is maxCastingTicks minus castingTicksRemaining, so it is 0 at the first broadcast from
        // m_8056_.
        if (mob.asEntity().m_9236_().f_46443_) return;
        if (mob.asEntity().m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            if (selectedSkill == null) return;
            int elapsed = maxCastingTicks - castingTicksRemaining;
            MobCastingStatePacket.broadcastToNearby(
                    serverLevel, mob.asEntity(), mob.asEntity().m_19879_(),
                    selectedSkill.skillId, elapsed, maxCastingTicks, casting, selectedSkill.holdToCast, selectedSkill.modeIndex
            );
        }
    }

}
