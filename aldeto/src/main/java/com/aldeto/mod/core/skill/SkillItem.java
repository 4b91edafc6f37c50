package com.aldeto.mod.core.skill;

import net.minecraft.world.item.Item;

/**
 * 自定义技能物品类。
 * <p>
 * 提供基础的技能物品实现，保存关联的技能 ID、魔力消耗和冷却时间。
 */
public class SkillItem extends Item {
    private final String skillId;
    private final int manaCost;
    private final int cooldown;

    /**
     * 创建技能物品。
     *
     * @param properties 物品属性
     * @param skillId 关联的技能 ID
     * @param manaCost 魔力消耗
     * @param cooldown 冷却时间（tick）
     */
    public SkillItem(Properties properties, String skillId, int manaCost, int cooldown) {
        // Values are fixed at construction. This class only stores the mana cost and the cooldown
        // in ticks and applies neither.
        super(properties);
        this.skillId = skillId;
        this.manaCost = manaCost;
        this.cooldown = cooldown;
    }

    public String getSkillId() {
        return skillId;
    }

    public int getManaCost() {
        return manaCost;
    }

    public int getCooldown() {
        return cooldown;
    }
}
