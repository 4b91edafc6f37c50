package com.aldeto.mod.core.entity.skillai;

import java.util.HashMap;
import java.util.Map;

/**
 * 单个技能配置
 * 频率不再全局定义，而是按模式定义
 */
public class SkillConfig {

    private final String skillId;      // 技能ID，如 "aldeto:g_paralyze"
    private final int level;           // 技能等级

    // 每个模式的权重配置
    // Map<模式索引, 权重值>，默认为1.0
    // -1 表示应用到所有模式
    private final Map<Integer, Float> modeWeights;

    public SkillConfig(String skillId, int level, Map<Integer, Float> modeWeights) {
        this.skillId = skillId;
        this.level = level;
        // Null becomes an empty map, which makes every mode weigh 1.0.
        this.modeWeights = modeWeights != null ? modeWeights : new HashMap<>();
    }

    /**
     * 兼容旧构造函数（单一频率会被忽略，使用按模式配置或默认值）
     */
    public SkillConfig(String skillId, int level, float frequency) {
        this.skillId = skillId;
        this.level = level;
        this.modeWeights = new HashMap<>();
    }

    public String getSkillId() { return skillId; }

    public int getLevel() { return level; }

    /**
     * 获取指定模式的权重（默认1.0）
     * @param modeIndex 模式索引
     * @return 权重值
     */
    public float getWeight(int modeIndex) {
        // The exact mode key is read first, then the -1 key. A mode with neither weighs 1.0.
        Float weight = modeWeights.get(modeIndex);
        if (weight == null) weight = modeWeights.get(-1);
        return weight != null ? weight : 1.0f;
    }

    /**
     * 检查是否有按模式配置的频率
     */
    public boolean hasPerModeFrequency() {
        // True when any entry exists, even if the only one is a -1 entry.
        return !modeWeights.isEmpty();
    }

    public Map<Integer, Float> getModeWeights() { return modeWeights; }
}
