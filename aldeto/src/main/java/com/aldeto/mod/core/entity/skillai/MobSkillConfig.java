/*
 * Holds one mob's parsed skill setup: a global cooldown, a list of SkillConfig entries, and four
 * per-skill override tables for MP cost, SP cost, cooldown and casting time. All four cost and
 * time getters resolve a value the same way. They look up the skill's table, try the exact mode
 * index, then fall back to the -1 key, and accept the value only if it is zero or more. Otherwise
 * they return the supplied Skill's own value. The list and maps passed in are stored as given, not
 * copied, so later changes to them show through.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.skill.Skill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生物技能配置（JSON格式）
 */
public class MobSkillConfig {

    private final String mobId;  // 演化生物ID，如 "aldeto:primordial_beast_conifer"
    private final int globalCooldown;  // 全局技能冷却（tick）

    // 技能列表
    private final List<SkillConfig> skills;

    // 可选：自定义各模式MP消耗
    // Map<技能ID, Map<模式索引, MP消耗>>
    private final Map<String, Map<Integer, Integer>> customMpCosts;

    // 可选：自定义各模式SP消耗
    // Map<技能ID, Map<模式索引, SP消耗>>
    private final Map<String, Map<Integer, Integer>> customSpCosts;

    // 可选：自定义各模式冷却时间（tick）
    // Map<技能ID, Map<模式索引, 冷却ticks>>
    // -1 表示使用技能默认冷却
    private final Map<String, Map<Integer, Integer>> customCooldowns;

    // 可选：自定义各模式吟唱时间（tick）
    // Map<技能ID, Map<模式索引, 吟唱ticks>>
    // -1 表示使用技能默认吟唱时间
    private final Map<String, Map<Integer, Integer>> customCastingTimes;

    /**
     * MobSkillLoader.parseConfig always passes a freshly built list here, which getSkillConfig
     * iterates directly. Each of the four maps is replaced by an empty HashMap when null, so the
     * getters never need a null check on the table itself.
     */
    public MobSkillConfig(String mobId, int globalCooldown,
                          List<SkillConfig> skills,
                          Map<String, Map<Integer, Integer>> customMpCosts,
                          Map<String, Map<Integer, Integer>> customSpCosts,
                          Map<String, Map<Integer, Integer>> customCooldowns,
                          Map<String, Map<Integer, Integer>> customCastingTimes) {
        this.mobId = mobId;
        this.globalCooldown = globalCooldown;
        this.skills = skills;
        this.customMpCosts = customMpCosts != null ? customMpCosts : new HashMap<>();
        this.customSpCosts = customSpCosts != null ? customSpCosts : new HashMap<>();
        this.customCooldowns = customCooldowns != null ? customCooldowns : new HashMap<>();
        this.customCastingTimes = customCastingTimes != null ? customCastingTimes : new HashMap<>();
    }

    public String getMobId() { return mobId; }

    public int getGlobalCooldown() { return globalCooldown; }

    public List<SkillConfig> getSkills() { return skills; }

    /**
     * 获取指定技能的配置
     */
    public SkillConfig getSkillConfig(String skillId) {
        // Linear scan by exact string match. If a skill ID appears twice, the first entry wins.
        // There is no namespace fallback here, so "g_paralyze" does not match "aldeto:g_paralyze".
        for (SkillConfig config : skills) {
            if (config.getSkillId().equals(skillId)) {
                return config;
            }
        }
        // Null when no entry has this skill ID, so callers must check before use.
        return null;
    }

    /**
     * 获取技能在特定模式下的MP消耗
     * 优先级：自定义MP消耗 > 技能默认MP消耗
     */
    public int getMpCost(String skillId, int modeIndex, Skill skill) {
        // 首先检查自定义MP消耗
        Map<Integer, Integer> overrides = customMpCosts.get(skillId);
        // No table for this skill means no override at all, and the skill default is used.
        if (overrides != null) {
            Integer cost = overrides.get(modeIndex);
            if (cost == null) {
                cost = overrides.get(-1);
            }
            // A value found under the exact mode blocks the -1 fallback even when it is negative.
            // With overrides {-1: 5, 2: -1}, mode 2 finds -1, fails the >= 0 test and falls
            // through to skill.getMpCost(), while mode 0 misses, finds 5 under -1 and returns 5.
            if (cost != null && cost >= 0) {
                return cost;
            }
        }

        // 使用技能默认MP消耗
        return skill.getMpCost();
    }

    /**
     * 获取技能在特定模式下的SP消耗
     * 优先级：自定义SP消耗 > 技能默认SP消耗
     */
    public int getSpCost(String skillId, int modeIndex, Skill skill) {
        // 首先检查自定义SP消耗
        Map<Integer, Integer> overrides = customSpCosts.get(skillId);
        // Resolved the same way as getMpCost. The default comes from getYellowSpCost.
        if (overrides != null) {
            Integer cost = overrides.get(modeIndex);
            if (cost == null) {
                cost = overrides.get(-1);
            }
            if (cost != null && cost >= 0) {
                return cost;
            }
        }

        // 使用技能默认SP消耗
        return skill.getYellowSpCost();
    }

    /**
     * 获取技能在特定模式和等级下的冷却时间（tick）
     * 优先级：自定义冷却 > 技能/模式冷却
     */
    public int getCooldown(String skillId, int modeIndex, int level, Skill skill) {
        // 首先检查自定义冷却
        Map<Integer, Integer> customCooldown = customCooldowns.get(skillId);
        // The override table is keyed only by mode, so an override applies at every level. Only
        // the default path passes level on to the skill.
        if (customCooldown != null) {
            Integer cd = customCooldown.get(modeIndex);
            if (cd == null) {
                cd = customCooldown.get(-1);
            }
            if (cd != null && cd >= 0) {
                return cd;
            }
        }

        // 使用技能/模式默认冷却
        return skill.getCooldown(modeIndex, level);
    }

    /**
     * 获取技能在特定模式和等级下的吟唱时间（tick）
     * 优先级：自定义吟唱时间 > 技能/模式吟唱时间
     */
    public int getCastingTime(String skillId, int modeIndex, int level, Skill skill) {
        // 首先检查自定义吟唱时间
        Map<Integer, Integer> customCastingTime = customCastingTimes.get(skillId);
        // Resolved the same way as getCooldown. Override values ignore level, while the fallback
        // asks the skill with both mode and level.
        if (customCastingTime != null) {
            Integer ct = customCastingTime.get(modeIndex);
            if (ct == null) {
                ct = customCastingTime.get(-1);
            }
            if (ct != null && ct >= 0) {
                return ct;
            }
        }

        // 使用技能/模式默认吟唱时间
        return skill.getCastingTime(modeIndex, level);
    }
}
