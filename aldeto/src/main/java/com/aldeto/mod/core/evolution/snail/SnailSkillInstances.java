/*
 * Keeps a fixed table from snail form to its innate skill entries, built once in a static block.
 * It answers lookups for base skills and evolution-bonus skills, and supplies a default
 * RaceSkillInstances.
 */
package com.aldeto.mod.core.evolution.snail;

import com.aldeto.mod.core.evolution.RaceSkillInstances;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蜗牛族技能实例管理器
 * 管理所有蜗牛族进化形态的技能配置
 */
public class SnailSkillInstances {

    /** 进化形态 -> 固有技能列表（只包含技能名称和等级） */
    private static final Map<SnailEvolution, List<RaceSkillInstances.SkillEntry>> BASE_SKILLS = new HashMap<>();

    static {
        // 初级蜗牛：酸蚀攻击、酸蚀耐性
        BASE_SKILLS.put(SnailEvolution.SMALL_LESSER_SNAIL,
                List.of(
                        new RaceSkillInstances.SkillEntry("acid_attack", 5),
                        new RaceSkillInstances.SkillEntry("acid_resistance", 5)
                )
        );
    }

    /**
     * 获取指定进化形态的固有技能列表
     * @param evolution 蜗牛族进化形态
     * @return 技能条目列表
     */
    public static List<RaceSkillInstances.SkillEntry> getBaseSkills(SnailEvolution evolution) {
        // Forms without an entry get an empty List.of(); at present that is every form except
        // SMALL_LESSER_SNAIL. Both this empty list and the stored lists are immutable.
        return BASE_SKILLS.getOrDefault(evolution, List.of());
    }

    /**
     * 获取指定进化形态的进化奖赏技能
     * @param evolution 蜗牛族进化形态
     * @return 技能名称和等级列表
     */
    public static List<RaceSkillInstances.SkillEntry> getEvolutionBonusSkills(SnailEvolution evolution) {
        // 目前没有任何形态有进化奖赏技能
        return List.of();
    }

    /**
     * 获取默认实现
     */
    public static RaceSkillInstances getDefault() {
        // Returns a new anonymous RaceSkillInstances on each call, with no members of its own.
        return new RaceSkillInstances() {};
    }
}
